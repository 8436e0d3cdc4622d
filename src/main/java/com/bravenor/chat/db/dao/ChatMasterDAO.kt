/*
 * Room access to chat_master rows through single or batch inserts and a lookup by user. Both
 * inserts use IGNORE, so a row whose chat_id already exists keeps its stored values.
 */
package com.bravenor.chat.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.bravenor.chat.db.entities.ChatMaster

import kotlin.jvm.JvmSuppressWildcards

@Dao
interface ChatMasterDAO {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    @JvmSuppressWildcards
    fun insert(chatMaster: ChatMaster)

    /**
     * Returns null when no row has this user_id.
     */
    @Query("SELECT * FROM chat_master WHERE user_id=:userId")
    fun getChatDetails(userId: Long): ChatMaster?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    @JvmSuppressWildcards
    fun insert(chatMaster: List<ChatMaster>)

}
