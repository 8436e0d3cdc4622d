/*
 * Room access to stored chat messages: inserts, paged reads per chat, status updates, and queries
 * for the count, the latest id and the time range. Inserts use REPLACE, so a message whose
 * message_id already exists overwrites the stored row. Calls returning Completable or Maybe run
 * only when subscribed.
 */
package com.bravenor.chat.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.bravenor.chat.db.entities.ChatMessageMaster
import com.bravenor.chat.util.MessageStatus

import io.reactivex.Completable
import io.reactivex.Maybe

import kotlin.jvm.JvmSuppressWildcards

@Dao
interface ChatMessageMasterDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertChatMessage(messageMaster: ChatMessageMaster): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    @JvmSuppressWildcards
    fun insertChatMessage(messageMasterList: List<ChatMessageMaster>)

    /**
     * Pages oldest first. With offset 20 and size 20, it returns the 21st to 40th oldest messages
     * of the chat.
     */
    @Query("SELECT * FROM chat_message_master WHERE chat_id = :chatId ORDER BY created_time ASC LIMIT :size OFFSET :offset")
    fun getPagedChatMessagesByChatId(chatId: Long, offset: Int, size: Int): Maybe<List<ChatMessageMaster>>

    @Query("UPDATE chat_message_master set message_status = :messageStatus where message_id= :messageId")
    fun updateMessageStatus(messageStatus: MessageStatus, messageId: String): Completable

    @Query("UPDATE chat_message_master SET message_status= :messageStatus")
    fun markMessagesRead(messageStatus: MessageStatus): Completable

    @Query("SELECT COUNT(*) FROM chat_message_master WHERE chat_id = :chatId")
    fun getMessageCount(chatId: Long): Int

    @Query("SELECT message_id FROM chat_message_master WHERE chat_id = :chatId ORDER BY created_time DESC LIMIT 1")
    fun getLatestMessageId(chatId: Long): String

    /**
     * Spans every chat, not one, and returns null when the table is empty.
     */
    @Query("SELECT MIN(created_time) FROM chat_message_master")
    fun getFirstMessageTime(): Long?

    @Query("SELECT MAX(created_time) FROM chat_message_master")
    fun getLastMessageTime(): Long?

}
