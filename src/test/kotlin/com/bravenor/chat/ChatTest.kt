package com.bravenor.chat

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.bravenor.chat.advert.EarnTokenFragment
import com.bravenor.chat.db.AppDatabase
import com.bravenor.chat.db.entities.MessageType
import com.bravenor.chat.db.entities.User
import com.bravenor.chat.entities.ChatMessageDTO
import com.bravenor.chat.entities.ChatMessageType
import com.bravenor.chat.entities.MessageContent
import com.bravenor.chat.entities.MessageNotificationDTO
import com.bravenor.chat.entities.MetaMessageAction
import com.bravenor.chat.firebase.XPrivateChatMessagingService
import com.bravenor.chat.home.HomeActivity
import com.bravenor.chat.host.Host
import com.bravenor.chat.onetoone.ChatRepository
import com.bravenor.chat.onetoone.entities.SendMessageDTO
import com.bravenor.chat.onetoone.entities.UserDetailsDTO
import com.bravenor.chat.onetoone.list.ChatListAdapter
import com.bravenor.chat.onetoone.search.SearchUserActivity
import com.bravenor.chat.onetoone.userchat.ChatActivity
import com.bravenor.chat.onetoone.userchat.ChatAdapter
import com.bravenor.chat.registration.entities.UserResponseDTO
import com.bravenor.chat.util.JSONParser
import com.bravenor.chat.util.MessageContentType
import com.bravenor.chat.util.MessageStatus
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import kotlin.concurrent.thread

class ChatTest : AppTest() {
    private val service get() = ChatRepository.userChatService
    private val app get() = RuntimeEnvironment.getApplication()
    private val unique get() = System.nanoTime() % 1000000

    private fun named(prefix: String) = registerOnServer(nickName = "${prefix}_$unique")

    private fun asUser(user: UserResponseDTO) = User(user.userId, user.nickName, user.avtar, user.blockChainAddr)

    private fun send(from: UserResponseDTO, to: UserResponseDTO, body: String): SendMessageDTO = service.sendChatMessage(
        SendMessageDTO(UUID.randomUUID().toString(), "", body, from.userId, to.userId, System.currentTimeMillis(), MessageType.TEXT, MessageContentType.NONE, "")
    ).blockingGet()

    private fun chatWith(user: User): ChatActivity =
        Host.start(Intent(app, ChatActivity::class.java).putExtra(ChatActivity.STR_CHAT_USER, user))

    private fun messages(chat: ChatActivity) = (chat.findViewById<RecyclerView>(R.id.rvChatList).adapter as ChatAdapter).chatMessageMasterList

    private fun home(): HomeActivity = Host.start(Intent(app, HomeActivity::class.java))

    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
        else -> null
    }

    /** Taps the search icon in the action bar when the field is not open yet, then submits the text. */
    private fun search(screen: SearchUserActivity, text: String): RecyclerView {
        val field = { find(screen.window.decorView, SearchView::class.java) }
        if (field() == null) {
            Host.idleUntil { screen.findViewById<View>(R.id.searchView) != null }
            click(screen, R.id.searchView)
            Host.idleUntil { field() != null }
        }
        field()!!.setQuery(text, true)
        return screen.findViewById(R.id.rvSearchResult)
    }

    private fun footer(list: RecyclerView): String? = list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)
        ?.itemView?.findViewById<TextView>(R.id.tvErrorMessage)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    private fun push(message: ChatMessageDTO) {
        val data = JSONParser.jsonParser.getToJSON(MessageNotificationDTO(ChatMessageType.ONE_TWO_ONE, MessageContent.INLINE, MetaMessageAction.NONE, message))
        val remote = RemoteMessage(Bundle().apply { putString("from", "push-service"); putString("message", data) })
        val messaging = Robolectric.buildService(XPrivateChatMessagingService::class.java).create().get()
        thread { messaging.onMessageReceived(remote) }.join()
    }

    private fun pushOf(sent: SendMessageDTO, from: UserResponseDTO, chatId: Long, previous: String?) = ChatMessageDTO(
        sent.messageId, previous, "", sent.messageBody, sent.receiverId, sent.createdTime, MessageType.TEXT, MessageContentType.NONE, "",
        UserDetailsDTO(from.userId, from.nickName, from.blockChainAddr, from.avtar), chatId
    )

    private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun chatListShowsTheServersChatsAndLeadsOn() {
        startApp()
        val me = signIn(named("ann"))
        val friend = named("ben")
        service.getChatMasterDetails(me.userId, friend.userId).blockingGet()
        val home = home()
        val list = home.findViewById<RecyclerView>(R.id.rvChatList)
        assertTrue(Host.idleUntil { (list.adapter as ChatListAdapter).itemCount == 1 })
        assertEquals(friend.nickName, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvNickName).text)
        assertEquals(friend.nickName, AppDatabase.instance.userMasterDAO().getUser(friend.userId)!!.nickName)
        assertEquals(friend.userId, AppDatabase.instance.chatMasterDAO().getChatDetails(friend.userId)!!.userId)

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val open = Host.nextIntent()!!
        assertEquals(asUser(friend), open.getParcelableExtra<User>(ChatActivity.STR_CHAT_USER))
        click(home, R.id.fabSearch)
        assertEquals(SearchUserActivity::class.java.name, Host.nextIntent()!!.component!!.className)
        click(home, R.id.tvGoToEarnSection)
        assertTrue(Host.idleUntil { home.supportFragmentManager.findFragmentById(R.id.container) is EarnTokenFragment })
    }

    @Test
    fun chatListWithoutChatsSaysSo() {
        startApp()
        signIn(named("cy"))
        val home = home()
        assertTrue(Host.idleUntil { home.findViewById<View>(R.id.tvEmptyChatMessage).visibility == View.VISIBLE })
    }

    @Test
    fun searchFindsAUserPageByPageAndOpensTheChat() {
        startApp()
        signIn(named("dee"))
        val prefix = "crowd$unique"
        val crowd = (1..25).map { registerOnServer(nickName = "${prefix}_$it") }
        val screen = Host.start<SearchUserActivity>(Intent(app, SearchUserActivity::class.java))
        val list = search(screen, prefix)
        assertTrue(Host.idleUntil { list.adapter!!.itemCount == 20 })
        list.scrollToPosition(19)
        assertTrue(Host.idleUntil { list.adapter!!.itemCount == 25 })

        list.scrollToPosition(0)
        Host.idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val chat = Host.next<ChatActivity>()!!
        assertEquals(crowd[0].userId, chat.intent.getParcelableExtra<User>(ChatActivity.STR_CHAT_USER)!!.userId)
        assertEquals(crowd[0].nickName, AppDatabase.instance.userMasterDAO().getUser(crowd[0].userId)!!.nickName)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun searchFooterTellsOfNoResultAndOfAFailureThatRetryMends() {
        startApp()
        signIn(named("eve"))
        val screen = Host.start<SearchUserActivity>(Intent(app, SearchUserActivity::class.java))
        val list = search(screen, "nobody-$unique")
        assertTrue(Host.idleUntil { footer(list) == "No result found" })

        // A user the server does not know yet: its searches are refused until it registers.
        val nextId = registerOnServer().userId + 1
        signIn(UserResponseDTO(nextId, "", newAddress(), "", "", "1", 0.0, false))
        search(screen, "eve")
        assertTrue(Host.idleUntil { footer(list) == "Something went wrong. Please try again." })
        registerOnServer()
        list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView.findViewById<View>(R.id.btnRetry).performClick()
        assertTrue(Host.idleUntil { list.adapter!!.itemCount > 0 && footer(list) == null })
    }

    @Test
    fun chatShowsHistorySendsAndStoresMessages() {
        startApp()
        val me = signIn(named("flo"))
        val friend = named("gil")
        send(friend, me, "hi there")
        send(friend, me, "how are you")
        val chat = chatWith(asUser(friend))
        assertTrue(Host.idleUntil { messages(chat).size == 2 })
        assertEquals(friend.nickName, chat.findViewById<TextView>(R.id.tvChatUser).text)
        assertEquals(listOf("hi there", "how are you"), messages(chat).map { it.messageBody })

        type(chat, R.id.etMessage, "fine, thanks")
        click(chat, R.id.btnSend)
        assertTrue(Host.idleUntil { messages(chat).size == 3 && chat.findViewById<TextView>(R.id.etMessage).text.isEmpty() })
        val sent = messages(chat).last()
        assertEquals(me.userId, sent.senderId)
        assertTrue(Host.idleUntil { AppDatabase.instance.chatMessageMasterDAO().getLatestMessageId(sent.chatId) == sent.messageId })
        assertTrue(Host.idleUntil {
            AppDatabase.instance.chatMessageMasterDAO().getPagedChatMessagesByChatId(sent.chatId, 2, 1).blockingGet()[0].messageStatus == MessageStatus.SENT
        })
        assertEquals("fine, thanks", service.fetchChatHistory(sent.chatId, 0).blockingGet().last().messageBody)

        // Opened again, the stored messages come first and the newer ones from the server follow.
        send(friend, me, "great")
        val again = chatWith(asUser(friend))
        assertTrue(Host.idleUntil { messages(again).map { it.messageBody } == listOf("hi there", "how are you", "fine, thanks", "great") })
    }

    @Test
    fun scrollingUpLoadsTheOlderPageWithoutSkippingAMessage() {
        startApp()
        val me = signIn(named("hal"))
        val friend = named("ida")
        repeat(60) { send(friend, me, "message $it") }
        val chat = chatWith(asUser(friend))
        val list = chat.findViewById<RecyclerView>(R.id.rvChatList)
        assertTrue(Host.idleUntil { messages(chat).size == 50 })

        // Down to the newest, then back up to the top.
        list.scrollToPosition(50)
        Host.idleUntil(500) { false }
        list.scrollToPosition(0)
        assertTrue(Host.idleUntil { messages(chat).size >= 59 })
        Host.idleUntil(1_000) { false }
        assertEquals((0 until 60).map { "message $it" }.toSet(), messages(chat).map { it.messageBody }.toSet())
    }

    @Test
    fun chatMistakesShowTheirMessages() {
        startApp()
        signIn(named("jo"))
        val chat = chatWith(asUser(named("kim")))
        Host.idleUntil { messages(chat).isEmpty() && chat.findViewById<View>(R.id.btnSend).isEnabled }
        click(chat, R.id.btnSend)
        assertTrue(toastShows(R.string.str_enter_msg))

        val stranger = chatWith(User(99_999_999, "nobody", null, newAddress()))
        assertTrue(Host.idleUntil { stranger.isFinishing })
        assertTrue(toastShows(R.string.internet_error))
    }

    @Test
    fun pushedMessageStoresTheSenderAndTheWholeHistoryAndNotifies() {
        startApp()
        val me = signIn(named("lea"))
        val friend = named("max")
        val home = home()
        assertTrue(Host.idleUntil { home.findViewById<View>(R.id.tvEmptyChatMessage).visibility == View.VISIBLE })
        val first = send(friend, me, "first")
        val second = send(friend, me, "second")
        val chatId = service.getChatMasterDetails(me.userId, friend.userId).blockingGet().id

        push(pushOf(second, friend, chatId, first.messageId))
        val list = home.findViewById<RecyclerView>(R.id.rvChatList)
        assertTrue(Host.idleUntil { (list.adapter as ChatListAdapter).userList == listOf(asUser(friend)) })
        val stored = { AppDatabase.instance.chatMessageMasterDAO().getPagedChatMessagesByChatId(chatId, 0, 10).blockingGet() }
        assertTrue(Host.idleUntil { stored().map { it.messageBody } == listOf("first", "second") })
        assertEquals(friend.nickName, AppDatabase.instance.userMasterDAO().getUser(friend.userId)!!.nickName)
        assertTrue(Host.idleUntil { notifications().isNotEmpty() })
        assertEquals("second", notifications().last().extras.getString("android.text"))
        assertEquals(friend.nickName, notifications().last().extras.getString("android.title"))
    }

    @Test
    fun pushedMessageReachesTheOpenChatWithoutNotifyingAlsoAfterTheUserCameBack() {
        startApp()
        val me = signIn(named("ned"))
        val friend = named("oda")
        send(friend, me, "earlier")
        val chat = chatWith(asUser(friend))
        assertTrue(Host.idleUntil { messages(chat).size == 1 })
        val chatId = messages(chat)[0].chatId
        // The user leaves the app and comes back to the open chat.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnStop(chat); callActivityOnRestart(chat); callActivityOnStart(chat) }

        val later = send(friend, me, "later")
        push(pushOf(later, friend, chatId, messages(chat)[0].messageId))
        assertTrue(Host.idleUntil { messages(chat).map { it.messageBody } == listOf("earlier", "later") })
        assertEquals(MessageStatus.RECEIVED, AppDatabase.instance.chatMessageMasterDAO().getPagedChatMessagesByChatId(chatId, 1, 1).blockingGet()[0].messageStatus)
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun pushedMessageAfterAGapFetchesTheMissedMessages() {
        startApp()
        val me = signIn(named("ola"))
        val friend = named("pat")
        val first = send(friend, me, "one")
        val chatId = service.getChatMasterDetails(me.userId, friend.userId).blockingGet().id
        push(pushOf(first, friend, chatId, null))
        val stored = { AppDatabase.instance.chatMessageMasterDAO().getPagedChatMessagesByChatId(chatId, 0, 10).blockingGet().map { it.messageBody } }
        assertTrue(Host.idleUntil { stored() == listOf("one") })

        val missed = send(friend, me, "two")
        push(pushOf(send(friend, me, "three"), friend, chatId, missed.messageId))
        assertTrue(Host.idleUntil { stored() == listOf("one", "two", "three") })
    }

    @Test
    fun pushForAnotherUserOrWithNobodySignedInIsDropped() {
        startApp()
        val friend = named("pia")
        val other = named("quin")
        val sent = send(friend, other, "not for you")
        val chatId = service.getChatMasterDetails(friend.userId, other.userId).blockingGet().id
        push(pushOf(sent, friend, chatId, null))
        signIn(named("rex"))
        push(pushOf(sent, friend, chatId, null))
        Host.idleUntil(1_000) { false }
        assertEquals(0, AppDatabase.instance.chatMessageMasterDAO().getMessageCount(chatId))
        assertTrue(AppDatabase.instance.userMasterDAO().loadAllUsers().isEmpty())
        assertTrue(notifications().isEmpty())
    }
}
