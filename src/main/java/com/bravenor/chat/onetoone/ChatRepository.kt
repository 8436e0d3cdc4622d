/*
 * Bridges the chat REST service and the local database repositories, and hands results to callers
 * through LiveData or EventBus events. Each public method builds an RxJava chain that runs network
 * and database work on the io scheduler, turns server DTOs into User, ChatMaster and
 * ChatMessageMaster entities, saves them locally, and then switches to the main thread to publish.
 * The LiveData methods add their subscriptions to the CompositeDisposable passed in at
 * construction, so disposing it stops pending deliveries. All three history paths share
 * processChatHistory, which does the conversion and saving for them.
 */
package com.bravenor.chat.onetoone

import androidx.lifecycle.MutableLiveData
import com.bravenor.chat.db.entities.ChatMaster
import com.bravenor.chat.db.entities.ChatMessageMaster
import com.bravenor.chat.db.entities.User
import com.bravenor.chat.network.DataResult
import com.bravenor.chat.network.XPrivateChatRestAdapter
import com.bravenor.chat.onetoone.api.UserChatService
import com.bravenor.chat.onetoone.entities.ChatMasterDTO
import com.bravenor.chat.onetoone.entities.ChatUserResponseDTO
import com.bravenor.chat.onetoone.entities.MessageHistoryDTO
import com.bravenor.chat.onetoone.entities.SendMessageDTO
import com.bravenor.chat.onetoone.entities.UserDetailsDTO
import com.bravenor.chat.util.MessageStatus
import com.bravenor.chat.util.UserManager
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import java.util.Calendar

/**
 * The constructor is private, so instances come only from getInstance. Every instance shares the
 * companion's service and database repository.
 */
class ChatRepository private constructor(
    private val compositeDisposable: CompositeDisposable,
    ) {

    companion object {
        /**
         * This is created once, when the companion object is first initialised, and reused by
         * every ChatRepository.
         */
        val userChatService: UserChatService =
            XPrivateChatRestAdapter
                .xPrivateService.create(UserChatService::class.java)

        val chatDatabaseRepository = ChatMessageDatabaseRepository.getInstance()

        /**
         * Each call returns a new repository and not a cached one. The caller's
         * CompositeDisposable owns every subscription that instance adds.
         */
        fun getInstance(compositeDisposable: CompositeDisposable): ChatRepository {
            return ChatRepository(compositeDisposable)
        }

    }

    /**
     * Returns an empty LiveData at once and fills it later on the main thread. The mapping step
     * also saves the users and the current user's chat masters as side effects.
     */
    fun getChatUserList(): MutableLiveData<DataResult<List<User>>> {
        val resultLiveData: MutableLiveData<DataResult<List<User>>> = MutableLiveData()
        val userDetails = UserManager.getUserDetails()

        compositeDisposable.add(
            userChatService.getChatUserList(userDetails.userId)
                .subscribeOn(Schedulers.io())
                .map {
                    val chatUserList = ArrayList<User>()
                    val chatUserResponseDTO: ChatUserResponseDTO = it
                    val userDetailList: List<UserDetailsDTO> = chatUserResponseDTO.userDetails

                    for (userDetail in userDetailList) {
                        val user = User(
                            userDetail.userId,
                            nickName = userDetail.nickName,
                            avtar = userDetail.avtar,
                            blockChainAddr = userDetail.blockChainAddr
                        )
                        chatUserList.add(user)
                    }
                    //Save users to database
                    UserDatabaseRepository.getInstance().saveUsers(chatUserList)

                    val chatMastersList = ArrayList<ChatMaster>()

                    //ChatDetails
                    val chatDetails: List<ChatMasterDTO> = chatUserResponseDTO.chatDetails

                    for (chatDetail in chatDetails) {
                        // Only chats whose first participant is the current user are kept, and the
                        // other participant is taken from chatUserTwoId. A chat listing the
                        // current user as user two is skipped and never saved.
                        if (chatDetail.chatUserOneId == userDetails.userId) {
                            // Both timestamps are the device time at fetch, not server values. Two
                            // entries built in the same loop can therefore differ by a few
                            // milliseconds.
                            val chatMaster = ChatMaster(
                                chatDetail.id,
                                chatDetail.chatUserTwoId,
                                Calendar.getInstance().timeInMillis,
                                false,
                                Calendar.getInstance().timeInMillis,
                            )
                            chatMastersList.add(chatMaster)
                        }

                    }
                    //Save data to database
                    ChatMasterDatabaseRepository.getInstance()
                        .saveChatMasterDetails(chatMastersList)

                    // Only the user list leaves the map. The chat masters reach callers only
                    // through the database.
                    chatUserList
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ chatUserList: ArrayList<User> ->
                    resultLiveData.value = DataResult(
                        chatUserList,
                    )
                }, { throwable: Throwable ->
                    resultLiveData.value = DataResult(
                        error = throwable
                    )
                }, {
                    // If the source completes without emitting, observers still get a non-null
                    // empty list rather than no update.
                    resultLiveData.value = DataResult(emptyList())
                })
        )
        return resultLiveData
    }

    /**
     * Results pass through as DTOs, unconverted and unsaved. Paging values go to the server
     * unchanged.
     */
    fun searchUsers(
        searchText: String,
        page: Int,
        size: Int
    ): MutableLiveData<DataResult<List<UserDetailsDTO>>> {
        val resultLiveData: MutableLiveData<DataResult<List<UserDetailsDTO>>> = MutableLiveData()
        val userDetails = UserManager.getUserDetails()
        compositeDisposable.add(
            userChatService.searchUser(
                userDetails.userId,
                searchText, page, size
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ chatUserList: List<UserDetailsDTO> ->
                    resultLiveData.value = DataResult(
                        chatUserList,
                    )
                }, { throwable: Throwable ->
                    resultLiveData.value = DataResult(
                        error = throwable
                    )
                }, {
                    resultLiveData.value = DataResult(emptyList())
                })
        )
        return resultLiveData
    }

    /**
     * The local row keyed by sentMessageDTO.messageId is marked SENT only after the server call
     * succeeds. If the call fails, the stored status is left as it was and the LiveData carries
     * the error.
     */
    fun sendMessage(sentMessageDTO: SendMessageDTO):
            MutableLiveData<DataResult<SendMessageDTO>> {
        val resultLiveData: MutableLiveData<DataResult<SendMessageDTO>> = MutableLiveData()
        compositeDisposable.add(
            userChatService.sendChatMessage(
                sentMessageDTO
            )
                .subscribeOn(Schedulers.io())
                .map {
                    // blockingAwait waits on the io thread, so the status update finishes before
                    // success is posted. If the update itself throws, the error handler fires even
                    // though the server accepted the message.
                    ChatMessageDatabaseRepository.getInstance().updateMessageStatus(
                        MessageStatus.SENT,
                        sentMessageDTO.messageId
                    ).blockingAwait()
                    it
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ sentMessageDTO: SendMessageDTO ->
                    resultLiveData.value = DataResult(
                        sentMessageDTO,
                    )
                }, { throwable: Throwable ->
                    resultLiveData.value = DataResult(
                        error = throwable
                    )
                })
        )
        return resultLiveData
    }

    /**
     * Skips the local database and posts the converted list, possibly empty, on the default
     * EventBus as an ArrayList of ChatMessageMaster. The subscription is not added to
     * compositeDisposable, and failures reach an empty handler, so no event is posted then.
     */
    fun fetchChatHistoryFromServer(
        chatId: Long,
        offset: Int
    ) {
        userChatService.fetchChatHistory(chatId, offset)
            .subscribeOn(Schedulers.io())
            .map {
                if (it.isEmpty()) {
                    ArrayList()
                } else {
                    processChatHistory(it)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                EventBus.getDefault().post(result)
            }, {

            })
    }

    /**
     * Reads a local page of 50 at the given offset and asks the server for the same offset only
     * when that page is empty. For example, at offset 100 with no stored rows, the server page is
     * converted, saved as READ and returned. With 12 stored rows, those 12 are returned as they
     * are.
     */
    fun fetchChatHistory(
        chatId: Long,
        offset: Int
    ): MutableLiveData<DataResult<List<ChatMessageMaster>>> {
        val resultLiveData: MutableLiveData<DataResult<List<ChatMessageMaster>>> =
            MutableLiveData()
        // Falls back to the server when the local page is empty
        compositeDisposable.add(chatDatabaseRepository.getPagedChatMessages(chatId, offset, 50)
            .flatMap {
                if (it.size == 0) {
                    userChatService.fetchChatHistory(chatId, offset)
                } else {
                    Maybe.just(it)
                }
            }
            .subscribeOn(Schedulers.io())
            .map {
                if (it.isEmpty()) {
                    ArrayList()
                } else if (it[0] is MessageHistoryDTO) {
                    processChatHistory(it)
                } else {
                    it
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                resultLiveData.value = DataResult(result as List<ChatMessageMaster>)
            }, {
                resultLiveData.value = DataResult(error = it)
            }))
        return resultLiveData
    }

    /**
     * Converts server history DTOs into entities marked READ and saves them as one batch. Any
     * exception is caught and printed, and the list built so far is still returned. A failure
     * partway through therefore returns a partial, unsaved list, while a failure in the save
     * returns the full but unsaved list.
     */
    private fun processChatHistory(it: List<Any>): ArrayList<ChatMessageMaster> {
        val messageList = ArrayList<ChatMessageMaster>()
        try {
            // The cast is unchecked. A wrong element type throws ClassCastException when it is
            // read inside the loop, which the catch below handles.
            for (chatMessage in it as List<MessageHistoryDTO>) {
                val message = ChatMessageMaster(
                    chatMessage.messageId,
                    chatMessage.chatId,
                    chatMessage.contentType,
                    chatMessage.createdTime,
                    chatMessage.messageBody,
                    chatMessage.messageDesciptionJSON,
                    chatMessage.messageSubject,
                    chatMessage.messageType,
                    chatMessage.receiverId,
                    chatMessage.senderId,
                    MessageStatus.READ
                )
                messageList.add(message)
            }
            // Saving happens only after every element converts, so nothing is written for a batch
            // that fails partway.
            ChatMessageDatabaseRepository.getInstance().saveChatMessage(messageList)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return messageList
    }

    /**
     * The count and the latest-id lookups run synchronously on the calling thread. The empty
     * branch sets the value directly, and LiveData.setValue requires the main thread.
     */
    fun getLatestMessages(chatId: Long): MutableLiveData<DataResult<List<ChatMessageMaster>>> {
        val resultLiveData: MutableLiveData<DataResult<List<ChatMessageMaster>>> =
            MutableLiveData()
        // With no stored messages there is no anchor id to send, so an empty list is posted and
        // the server is not called.
        if (chatDatabaseRepository.getMessageCount(chatId) == 0) {
            val messageList = ArrayList<ChatMessageMaster>()
            resultLiveData.value = DataResult(messageList)
        } else {
            // The newest stored message id is sent with the chat id to select which messages the
            // server returns.
            val latestMessageId =
                chatDatabaseRepository.getLatestMessageId(chatId)
            compositeDisposable.add(
                userChatService.getLatestMessages(chatId, latestMessageId)
                    .subscribeOn(Schedulers.io())
                    .map {
                        val messageList = ArrayList<ChatMessageMaster>()
                        // This is the same conversion as processChatHistory but without its
                        // try/catch. A failure here, or in the save, reaches the error handler
                        // instead of being swallowed.
                        for (chatMessage in it) {
                            val message = ChatMessageMaster(
                                chatMessage.messageId,
                                chatMessage.chatId,
                                chatMessage.contentType,
                                chatMessage.createdTime,
                                chatMessage.messageBody,
                                chatMessage.messageDesciptionJSON,
                                chatMessage.messageSubject,
                                chatMessage.messageType,
                                chatMessage.receiverId,
                                chatMessage.senderId,
                                MessageStatus.READ
                            )
                            messageList.add(message)
                        }
                        ChatMessageDatabaseRepository.getInstance().saveChatMessage(messageList)
                        messageList
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result: ArrayList<ChatMessageMaster> ->
                        resultLiveData.value = DataResult(result)
                    }, { throwable: Throwable ->
                        resultLiveData.value = DataResult(error = throwable)
                    })
            )
        }
        return resultLiveData
    }

    /**
     * Asks the server for the messages between the two ids, then converts and saves them through
     * processChatHistory and posts the list on EventBus. The subscription is not tracked by
     * compositeDisposable.
     */
    fun getMissingMessages(chatId: Long, fromMessageId: String, toMessageId: String) {
        userChatService.fetchMissingMessages(
            chatId,
            fromMessageId,
            toMessageId
        )
            .subscribeOn(Schedulers.io())
            .map {
                if (it.isEmpty()) {
                    ArrayList()
                } else {
                    processChatHistory(it)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                EventBus.getDefault().post(result)
            }, {

            })
    }
}
