/*
 * Passes calls straight through to the chat message DAO. The list insert, the time bounds, the
 * count and the latest id return plain values, so they run on the calling thread. The single
 * insert and the status update return Completable, and the paged read returns Maybe; none of these
 * does any work until subscribed.
 */
package com.bravenor.chat.onetoone

import com.bravenor.chat.db.AppDatabase
import com.bravenor.chat.db.dao.ChatMessageMasterDAO
import com.bravenor.chat.db.entities.ChatMessageMaster
import com.bravenor.chat.util.MessageStatus
import io.reactivex.Completable
import io.reactivex.Maybe

/**
 * getInstance returns a fresh repository each time, wrapping the DAO from
 * AppDatabase.instance.
 */
class ChatMessageDatabaseRepository private constructor() {

    val chatMessageMasterDAO: ChatMessageMasterDAO

    init {
        this.chatMessageMasterDAO = AppDatabase.instance.chatMessageMasterDAO()
    }

    companion object {

        fun getInstance(): ChatMessageDatabaseRepository {
            return ChatMessageDatabaseRepository()
        }

    }

    fun saveChatMessage(chatMessageMasterList: List<ChatMessageMaster>) {
        chatMessageMasterDAO.insertChatMessage(chatMessageMasterList)
    }

    /**
     * ChatViewModel.sendMessage subscribes to this on an io thread and calls the server only after
     * it completes.
     */
    fun saveChatMessage(chatMessageMaster: ChatMessageMaster): Completable {
        return chatMessageMasterDAO.insertChatMessage(chatMessageMaster)
    }

    fun updateMessageStatus(messageStatus: MessageStatus, messageId: String): Completable {
        return chatMessageMasterDAO.updateMessageStatus(messageStatus, messageId)
    }

    /**
     * Nullable, so callers must handle the case where the DAO yields no time.
     */
    fun getLastMessageTime(): Long? {
        return chatMessageMasterDAO.getLastMessageTime()
    }

    fun getFirstMessageTime(): Long? {
        return chatMessageMasterDAO.getFirstMessageTime()
    }

    /**
     * Maybe: a subscriber gets the list, or completion with no value if the DAO emits none.
     */
    fun getPagedChatMessages(chatId: Long, offset: Int, size: Int): Maybe<List<ChatMessageMaster>> {
         return chatMessageMasterDAO.getPagedChatMessagesByChatId(chatId, offset, size)
    }

    /**
     * Runs on the calling thread, so calling it from the main thread blocks it for the query.
     */
    fun getMessageCount(chatId: Long): Int {
        return chatMessageMasterDAO.getMessageCount(chatId)
    }

    fun getLatestMessageId(chatId: Long) : String {
        return chatMessageMasterDAO.getLatestMessageId(chatId)
    }

}
