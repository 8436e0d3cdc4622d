/*
 * Shows a one-to-one chat screen with the peer user passed in the intent extras. onCreate sets up
 * a bottom-anchored message list, then asks the view model for the chat record between the current
 * user and the peer. Only after that record arrives does it load the first history page and the
 * latest messages, because both requests need its chatId. Sent messages come back through
 * savedMessage, and older pages load when the user scrolls up near the top. EventBus events,
 * received only between onStart and onStop, append or reload the peer's messages, and the app-wide
 * activeChatUser holds the peer's id while the screen is started and -1 otherwise.
 */
package com.bravenor.chat.onetoone.userchat

import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bravenor.chat.R
import com.bravenor.chat.XPrivateChatApp
import com.bravenor.chat.db.entities.ChatMaster
import com.bravenor.chat.db.entities.ChatMessageMaster
import com.bravenor.chat.db.entities.MessageType
import com.bravenor.chat.db.entities.User
import com.bravenor.chat.network.DataResult
import com.bravenor.chat.network.XPrivateChatRestAdapter
import com.bravenor.chat.onetoone.ChatViewModel
import com.bravenor.chat.util.AlertUtil
import com.bravenor.chat.util.AppUtil
import com.bravenor.chat.util.CrashManager
import com.bravenor.chat.util.MessageContentType
import com.bravenor.chat.util.TextUtility
import com.bravenor.chat.util.UserManager
import kotlinx.android.synthetic.main.activity_chat.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatActivity : AppCompatActivity() {

    lateinit var chatViewModel: ChatViewModel
    /**
     * Threshold for paging: when scrolling up and the first visible position is at or below this
     * value, an older page is requested; e.g. moving from position 14 to 9 triggers a load, moving
     * from 30 to 25 does not.
     */
    val DIFFERENCE_COUNT = 10;
    private lateinit var chatAdapter: ChatAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setupActionbar()

        chatViewModel = ViewModelProviders.of(this).get(ChatViewModel::class.java)
        // The cast is to a non-null User, so a missing extra or one of another type throws here.
        chatViewModel.chatUser = intent.extras?.get(STR_CHAT_USER) as User
        // Marks this peer as the open chat. onStop resets it to -1 and onStart marks it again.
        XPrivateChatApp.xPrivateChatApp.activeChatUser = chatViewModel.chatUser.userId

        setChatActionDetails()
        val layoutManager = LinearLayoutManager(this)
        // Stacking from the end keeps a short list anchored at the bottom, so the newest messages
        // stay in view.
        layoutManager.setStackFromEnd(true)

        rvChatList.layoutManager = layoutManager
        rvChatList.addOnScrollListener(RVScrollListener())
        chatAdapter = ChatAdapter(ArrayList<ChatMessageMaster>())
        rvChatList.adapter = chatAdapter


        //Listen for new message
        chatViewModel.savedMessage.observe(this, Observer {
            // The saved message is appended locally instead of being refetched; the input is
            // cleared only when this emission arrives, not when the button is tapped.
            chatAdapter.chatMessageMasterList.add(it)
            chatAdapter.notifyDataSetChanged()
            rvChatList.scrollToPosition(chatAdapter.itemCount - 1)
            etMessage.setText("")
        })

        //Handling send message button click.
        btnSend.setOnClickListener(View.OnClickListener {

            //Validate message.
            val message = etMessage.editableText.toString()
            // An empty message shows a toast and nothing is sent.
            if (!validateInputs(message)) {
                return@OnClickListener
            }

            //Check for network.
            if (!AppUtil.isNetworkAvailable()) {
                showMessage(R.string.internet_error)
                return@OnClickListener
            }

            //Send message.
            chatViewModel.sendMessage(
                "", message,
                UserManager.getUserId(), chatViewModel.chatUser.userId,
                MessageType.TEXT, MessageContentType.NONE, "",
                chatViewModel.chatMaster.chatId
            )
        })


        //Initialize chat
        val myId = UserManager.getUserId()
        // chatMaster is assigned in this observer, and both history loading and latest-message
        // loading read its chatId, so they are started only from here.
        chatViewModel.getChatUserDetails(
            myId, chatViewModel.chatUser.userId
        )
            .observe(this, Observer<DataResult<ChatMaster>> {

                // A missing DataResult or a missing result is treated as a network failure and
                // closes the screen.
                if (it?.result == null) {
                    showMessage(R.string.internet_error)
                    finish()
                } else {
                    chatViewModel.chatMaster = it.result!!
                    // Offset 0 asks for the first page; later pages pass the current list size.
                    getChatHistory(0)
                    getLatestMessages()
                }

            })

    }

    private fun setupActionbar() {
        setSupportActionBar(findViewById(R.id.toolbar_chats))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        }
    }

    private fun setChatActionDetails() {
        //Set user image
        if (!TextUtility.isEmpty(chatViewModel.chatUser.avtar)) {
            // The URL is the REST adapter's base URL plus a fixed download path, with the avatar
            // value substituted for %s.
            val url = String.format(
                XPrivateChatRestAdapter.xPrivateService.baseUrl().toString() + "/users/download-avtar/%s",
                chatViewModel.chatUser.avtar
            )
            // When the avatar is empty no load is made and chat_photo keeps whatever the layout
            // gives it.
            Glide.with(XPrivateChatApp.xPrivateChatApp)
                .load(url)
                .centerCrop()
                .placeholder(R.drawable.user)
                .into(chat_photo)
        }
        tvChatUser.text = chatViewModel.chatUser.nickName
    }

    /**
     * The toolbar's up arrow closes the screen; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return when (id) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Works out the scroll direction by comparing the first visible position with the one seen on
     * the previous scroll callback.
     */
    private inner class RVScrollListener : RecyclerView.OnScrollListener() {
        private var mPreviousFirstVisibleItem: Int = 0
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

            // While a page is loading or the list is empty this returns early, and the stored
            // previous position is not updated.
            if (!checkIfOnScrollActionRequired(layoutManager.itemCount)) {
                return
            }
            if (mPreviousFirstVisibleItem < firstVisibleItem) {
                Log.i("SCROLLING DOWN", "TRUE")
            }
            if (mPreviousFirstVisibleItem > firstVisibleItem) {
                Log.i("SCROLLING UP", "TRUE")
                // Only upward scrolling close to the top starts a load; downward scrolling is only
                // logged.
                if (firstVisibleItem <= DIFFERENCE_COUNT) {
                    //Load data
                    if (!chatViewModel.isLazyLoadingInProgress) {
                        // The offset is the number of messages already held; e.g. with 40 loaded,
                        // the next request starts at 40.
                        getChatHistory(chatAdapter.chatMessageMasterList.size)
                    }
                }
            }
            // Stored only after the checks above, so the next callback compares against this
            // position.
            mPreviousFirstVisibleItem = firstVisibleItem;
        }

        private fun checkIfOnScrollActionRequired(totalItemCount: Int): Boolean {
            if (chatViewModel.isLazyLoadingInProgress) {
                return false
            }
            // With zero items there is nothing to page from, so no action is taken.
            return totalItemCount != 0
        }

    }

    private fun getLatestMessages() {

        chatViewModel.getLatestMessages(chatViewModel.chatMaster.chatId)
            .observe(this, Observer<DataResult<List<ChatMessageMaster>>> {
                if (it.error == null && it.result != null) {
                    // New messages are appended to the end of the list, then the view scrolls to
                    // the last item.
                    chatAdapter.chatMessageMasterList.addAll(it.result as List<ChatMessageMaster>)
                    refreshChatList()
                }
            })
    }

    /**
     * Returns false and shows a prompt when the text is empty; the caller then skips sending.
     */
    private fun validateInputs(msg: String): Boolean {
        if (TextUtility.isEmpty(msg)) {
            showMessage(R.string.str_enter_msg)
            return false
        }
        return true
    }

    private fun showLoadingDialog() {
        AlertUtil.showLoadingDialog(this, getString(R.string.str_please_wait))
    }

    private fun hideLoadingDialog() {
        AlertUtil.hideLoadingDialog()
    }

    private fun showMessage(strId: Int) {
        AlertUtil.showToast(this, strId)
    }

    private fun getChatHistory(offset: Int) {
        // The flag is set before the request and cleared as soon as any response arrives, success
        // or not, so the scroll listener cannot start a second page load while this one is
        // pending.
        chatViewModel.isLazyLoadingInProgress = true
        chatViewModel.loadChatHistory(chatViewModel.chatMaster.chatId, offset)
            .observe(this, Observer<DataResult<List<ChatMessageMaster>>> {
                chatViewModel.isLazyLoadingInProgress = false
                if (it.error == null && it.result != null) {
                    // Results are appended to the end of the current list.
                    chatAdapter.chatMessageMasterList.addAll(it.result!!)
                    chatAdapter.notifyDataSetChanged()
                }
            })

    }

    private fun refreshChatList() {
        chatAdapter.notifyDataSetChanged()
        // The last index is itemCount - 1; with 12 messages the list scrolls to position 11.
        rvChatList.scrollToPosition(chatAdapter.itemCount - 1)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChatMessageMaster(chatMessageMaster: ChatMessageMaster) {
        // Only messages whose sender matches the chat's userId are shown; events from other
        // senders are ignored.
        if (chatMessageMaster.senderId == chatViewModel.chatMaster.userId) {
            chatAdapter.chatMessageMasterList.add(chatMessageMaster)
            refreshChatList()
            playReceivedMessageSound()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChatMessageMaster(chatMessageMaster: ArrayList<ChatMessageMaster>) {
        if (chatMessageMaster.size != 0) {
            if (chatMessageMaster.get(0).senderId == chatViewModel.chatMaster.userId) {
                chatAdapter.chatMessageMasterList.clear()
                chatAdapter.notifyDataSetChanged()
                getChatHistory(0)
                playReceivedMessageSound()
            }
        }
    }

    private fun playReceivedMessageSound(){
        // Any failure to look up or play the default notification sound is logged and not
        // rethrown.
        try{
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification)
            ringtone.play()
        }
        catch (ex:Exception){
            CrashManager.logError(ex)
        }

    }

    override fun onStop() {
        super.onStop()
        // Unregistering here means events posted while the screen is stopped are not delivered to
        // it.
        EventBus.getDefault().unregister(this)
        // -1 marks that no chat screen is currently active.
        XPrivateChatApp.xPrivateChatApp.activeChatUser = -1
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        // onStart runs after onCreate, so chatUser is already set here.
        XPrivateChatApp.xPrivateChatApp.activeChatUser = chatViewModel.chatUser.userId
    }

    companion object {
        /**
         * Extra key under which callers must put the peer User read in onCreate.
         */
        const val STR_CHAT_USER = "str_chat_user"
    }
}
