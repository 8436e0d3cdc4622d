/*
 * Forwards ChatMaster inserts and a lookup by user id straight to the DAO from
 * AppDatabase.instance; each getInstance call builds a new wrapper, so instances share nothing but
 * the database.
 */
package com.bravenor.chat.onetoone

import com.bravenor.chat.db.AppDatabase
import com.bravenor.chat.db.dao.ChatMasterDAO
import com.bravenor.chat.db.entities.ChatMaster

class ChatMasterDatabaseRepository private constructor() {

    private val chatMasterDAO : ChatMasterDAO

    init {
        this.chatMasterDAO = AppDatabase.instance.chatMasterDAO()
    }

    companion object {

        fun getInstance() : ChatMasterDatabaseRepository {
            return ChatMasterDatabaseRepository()
        }
    }

    fun saveChatMaster(chatMaster : ChatMaster) {
        chatMasterDAO.insert(chatMaster)
    }

    fun saveChatMasterDetails(chatMaster : List<ChatMaster>) {
        chatMasterDAO.insert(chatMaster)
    }

    /**
     * Returns null when the DAO finds no record; both callers shown pass the receiver id here.
     */
    fun getChatDetails(userId : Long) : ChatMaster? {
        return chatMasterDAO.getChatDetails(userId)
    }
}
