/*
 * Shows the one-to-one chat partners by filling a single adapter list from three sources: the
 * local database, a server request and User events posted on EventBus. The view-model is fetched
 * in onAttach, and the list and server observer are set up in onViewCreated. Each onStart
 * registers for events and observes the database, and onStop unregisters. Each source changes the
 * adapter's userList, calls notifyDataSetChanged and switches between the list and an empty
 * message. Tapping a row opens ChatActivity with the chosen User as an extra.
 */
package com.bravenor.chat.onetoone.list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.bravenor.chat.BaseFragment
import com.bravenor.chat.R
import com.bravenor.chat.db.entities.User
import com.bravenor.chat.home.HomeActivity
import com.bravenor.chat.network.DataResult
import com.bravenor.chat.onetoone.ChatViewModel
import com.bravenor.chat.onetoone.search.SearchUserActivity
import com.bravenor.chat.onetoone.userchat.ChatActivity
import kotlinx.android.synthetic.main.fragment_chat_list.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A simple [Fragment] subclass.
 * Use the [ChatListFragment.newInstance] factory method to
 * create an instance of this fragment.
 */

class ChatListFragment : BaseFragment() {
    private lateinit var chatListAdapter: ChatListAdapter
    private lateinit var chatViewModel: ChatViewModel

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host is anything other than HomeActivity.
        setActivity(context as HomeActivity)
        chatViewModel = ViewModelProviders.of(this).get(ChatViewModel::class.java)

    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this@ChatListFragment)
        loadDataFromDB()
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_chat_list, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().rvChatList.layoutManager = LinearLayoutManager(getCurrentActivity())
        chatListAdapter = ChatListAdapter(ArrayList(), onChatUserSelected())
        requireView().rvChatList.adapter = chatListAdapter

        requireView().tvGoToEarnSection.setOnClickListener {
            (getCurrentActivity() as? HomeActivity)?.navigateToEarnCoins()
        }


        requireView().pbLoading.visibility = View.VISIBLE
        chatViewModel.getChatListFromServer().observe(this, Observer<DataResult<List<User>>> { result ->
            requireView().pbLoading.visibility = View.GONE
            if (result != null && result.error == null) {
                // The result's list is force-unwrapped whenever error is null. The empty message
                // appears only when the server returned nothing and no rows are showing yet, for
                // example from the database.
                if (result.result!!.isNullOrEmpty() && chatListAdapter.itemCount == 0) {
                    showEmptyMessage()
                } else {
                    chatListAdapter.userList.clear()
                    chatListAdapter.userList.addAll(result.result!!)

                    chatListAdapter.notifyDataSetChanged()
                    hideEmptyMessage()
                }
            } else {
                // On a null or failed result, rows that are already loaded stay on screen, and the
                // empty message is shown only if there are none.
                if (chatListAdapter.itemCount == 0) {
                    showEmptyMessage()
                }
            }
        })

        requireView().fabSearch.setOnClickListener {
            startActivity(Intent(getCurrentActivity(), SearchUserActivity::class.java))
        }
    }

    private fun loadDataFromDB() {
        chatViewModel.getChatListFromDB().observe(this@ChatListFragment, Observer {
            // Null or empty database data changes nothing, so it never clears rows or hides the
            // list.
            if (it != null && !it.isNullOrEmpty()) {
                chatListAdapter.userList.clear()
                chatListAdapter.userList.addAll(it)
                chatListAdapter.notifyDataSetChanged()

                hideEmptyMessage()
            }
        })
    }

    /**
     * The returned callback reads the adapter's list when the tap happens, so the position maps to
     * whatever list the adapter holds at that moment.
     */
    private fun onChatUserSelected(): (Int) -> Unit {
        return {
            // The position comes from the holder's adapterPosition, which ChatListAdapter has
            // already checked against NO_POSITION.
            val user = chatListAdapter.userList[it]
            val intent = Intent(getCurrentActivity(), ChatActivity::class.java).apply {
                putExtra(ChatActivity.STR_CHAT_USER, user)
            }
            startActivity(intent)
        }
    }

    /**
     * Replaces the adapter's backing list with the given one rather than copying into the existing
     * list.
     */
    private fun showChatListOnUI(result: ArrayList<User>) {
        hideEmptyMessage()
        chatListAdapter.userList = result
        chatListAdapter.notifyDataSetChanged()
    }

    private fun showEmptyMessage() {
        requireView().rvChatList.visibility = View.GONE
        requireView().tvEmptyChatMessage.visibility = View.VISIBLE
    }

    private fun hideEmptyMessage() {
        requireView().rvChatList.visibility = View.VISIBLE
        requireView().tvEmptyChatMessage.visibility = View.GONE
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment with the given arguments.
         *
         * @param bundle Arguments of the fragment.
         * @return A new instance of fragment ChatListFragment.
         */
        fun newInstance(
            bundle: Bundle
        ) = ChatListFragment().apply {
            arguments = bundle
        }
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the register call in onStart, so events are delivered only while the fragment
        // is started.
        EventBus.getDefault().unregister(this@ChatListFragment)
    }

    /**
     * Runs on the main thread because it changes the adapter's list and the views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUser(user: User) {
        // Duplicates are detected through User's equals; a new user is added at the end of the
        // list.
        if(!chatListAdapter.userList.contains(user)){
            chatListAdapter.userList.add(user)
            chatListAdapter.notifyDataSetChanged()

            hideEmptyMessage()
        }
    }
}
