/*
 * Gives the one-to-one chat screen LiveData for message history, the chat user list, user search,
 * sending messages and the chat record with a receiver. Each call delegates to the repositories
 * built in init; where local data exists it is served first, otherwise the server is asked. The
 * network repositories get this model's CompositeDisposable, and onCleared disposes it.
 */
package com.bravenor.chat.onetoone

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bravenor.chat.db.entities.ChatMaster
import com.bravenor.chat.db.entities.ChatMessageMaster
import com.bravenor.chat.db.entities.MessageType
import com.bravenor.chat.db.entities.User
import com.bravenor.chat.network.DataResult
import com.bravenor.chat.onetoone.entities.SendMessageDTO
import com.bravenor.chat.onetoone.entities.UserDetailsDTO
import com.bravenor.chat.util.MessageContentType
import com.bravenor.chat.util.MessageStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.UUID

class ChatViewModel : ViewModel() {

    private var compositeDisposable: CompositeDisposable = CompositeDisposable()

    private val chatMasterRepository: ChatMasterRepository
    private var chatRepository: ChatRepository
    private var chatDatabaseRepository: ChatMessageDatabaseRepository
    private var chatMasterDatabaseRepository: ChatMasterDatabaseRepository

    /**
     * Set on the main thread with the locally saved message as soon as its insert completes,
     * before the server send finishes.
     */
    val savedMessage = MutableLiveData<ChatMessageMaster>()

    lateinit var chatUser: User
    var isLazyLoadingInProgress: Boolean = false
    lateinit var chatMaster: ChatMaster

    init {
        this.chatMasterRepository = ChatMasterRepository.getInstance(compositeDisposable)
        this.chatRepository = ChatRepository.getInstance(compositeDisposable)
        this.chatDatabaseRepository = ChatMessageDatabaseRepository.getInstance()
        this.chatMasterDatabaseRepository = ChatMasterDatabaseRepository.getInstance()
    }

    fun loadChatHistory(chatId: Long, offset: Int): MutableLiveData<DataResult<List<ChatMessageMaster>>> {
        return chatRepository.fetchChatHistory(chatId, offset)
    }

    fun getLatestMessages(chatId: Long): MutableLiveData<DataResult<List<ChatMessageMaster>>> {
        return chatRepository.getLatestMessages(chatId)
    }

    /**
     * Reads users on the calling thread and wraps them in a MediatorLiveData with no sources, so
     * it holds that one snapshot and never updates.
     */
    fun getChatListFromDB(): MediatorLiveData<List<User>> {
        val chatUsersFromDB = UserDatabaseRepository.getInstance().getAllUsers()
        val chatUsers = MediatorLiveData<List<User>>()
        chatUsers.value = chatUsersFromDB
        return chatUsers
    }

    fun getChatList(): MutableLiveData<DataResult<List<User>>> {
        val chatUsersFromDB = UserDatabaseRepository.getInstance().getAllUsers()

        val chatUserResult = MediatorLiveData<DataResult<List<User>>>()
        // A non-empty local list is returned at once with no request; for example, 3 stored users
        // give DataResult of those 3. Only an empty list calls getChatUserList.
        if (!chatUsersFromDB.isEmpty()) {
            chatUserResult.value = DataResult(chatUsersFromDB)
            return chatUserResult
        } else {
            return chatRepository.getChatUserList()
        }
    }

    fun getChatListFromServer(): MutableLiveData<DataResult<List<User>>> {
        return chatRepository.getChatUserList()
    }

    fun searchUser(searchText: String, page: Int, size: Int): LiveData<DataResult<List<UserDetailsDTO>>> {
        return chatRepository.searchUsers(searchText, page, size)
    }

    fun sendMessage(messageSubject: String, messageBody: String, senderId: Long, receiverId: Long, messageType: MessageType, messageContentType: MessageContentType, messageDescriptionJSON: String, chatId: Long): MutableLiveData<DataResult<SendMessageDTO>> {

        val sendMessageDTOResult = MediatorLiveData<DataResult<SendMessageDTO>>()

        // The message gets a random UUID id and status CREATED; the same id and createdTime go
        // into the SendMessageDTO, so the server request and the local row share them.
        val chatMessageMaster = ChatMessageMaster(UUID.randomUUID().toString(), chatId, messageContentType, Calendar.getInstance().timeInMillis, messageType = messageType, messageBody = messageBody, senderId = senderId, receiverId = receiverId, messageDescriptionJSON = messageDescriptionJSON, messageStatus = MessageStatus.CREATED, messageSubject = messageSubject)

        // A failed insert skips the send and yields DataResult(error = it).
        compositeDisposable.add(chatDatabaseRepository.saveChatMessage(chatMessageMaster).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            savedMessage.value = chatMessageMaster
            val sendMessageDTO = SendMessageDTO(chatMessageMaster.messageId, messageSubject, messageBody, senderId, receiverId, chatMessageMaster.createdTime, messageType, messageContentType, messageDescriptionJSON)
            // sendMessage is called only inside the insert's success callback; addSource copies
            // each of its results into the returned LiveData.
            sendMessageDTOResult.addSource(chatRepository.sendMessage(sendMessageDTO)) { sendMessageDTODataResult -> sendMessageDTOResult.setValue(sendMessageDTODataResult) }
        }, { sendMessageDTOResult.value = DataResult(error = it) }))
        // This is returned empty and is filled only after the insert and the send, or with the
        // insert's error.
        return sendMessageDTOResult
    }

    fun getChatUserDetails(sender: Long, receiver: Long): MutableLiveData<DataResult<ChatMaster>> {
        var chatMasterLiveData = MutableLiveData<DataResult<ChatMaster>>()
        // The local lookup runs on the calling thread; a stored record skips the network.
        val chatMaster = ChatMasterDatabaseRepository.getInstance().getChatDetails(receiver)
        if (chatMaster == null) {
            // Replaces the local LiveData with the repository's own, so the caller observes the
            // one that receives the server result.
            chatMasterLiveData = chatMasterRepository.getChatMasterDetails(sender, receiver)
        } else {
            // postValue hands the value to the main thread, so observers see it after this method
            // returns.
            chatMasterLiveData.postValue(DataResult(chatMaster))
        }
        return chatMasterLiveData
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels every subscription still in the container, including unfinished inserts and
        // fetches added through ChatMasterRepository, so their LiveData gets no further value.
        compositeDisposable.dispose()
    }
}
