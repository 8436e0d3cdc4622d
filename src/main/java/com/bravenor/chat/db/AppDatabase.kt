/*
 * Room database holding users, chat messages and chats, with type converters for message content
 * type, message type and message status columns. The companion builds a single instance for the
 * whole process on first access, and callers reach the DAOs through AppDatabase.instance. Room
 * generates the DAO implementations. Changing the entities requires raising DATABASE_VERSION and
 * adding a migration, or Room will not open an existing database file.
 */
package com.bravenor.chat.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.bravenor.chat.XPrivateChatApp
import com.bravenor.chat.db.converters.MessageContentTypeConverter
import com.bravenor.chat.db.converters.MessageStatusConverter
import com.bravenor.chat.db.converters.MessageTypeConverter
import com.bravenor.chat.db.dao.ChatMasterDAO
import com.bravenor.chat.db.dao.ChatMessageMasterDAO
import com.bravenor.chat.db.dao.UserMasterDAO
import com.bravenor.chat.db.entities.ChatMaster
import com.bravenor.chat.db.entities.ChatMessageMaster
import com.bravenor.chat.db.entities.User

@Database(entities = [User::class, ChatMessageMaster::class, ChatMaster::class], version = AppDatabase.DATABASE_VERSION)
@TypeConverters(MessageContentTypeConverter::class, MessageTypeConverter::class, MessageStatusConverter::class)
abstract class AppDatabase: RoomDatabase() {

    companion object {

        /**
         * Name of the database file in the app's databases directory.
         */
        private const val DATABASE_NAME = "APP_DB.db"
        const val DATABASE_VERSION = 1

        /**
         * Volatile is needed for double-checked locking, so that any thread reading a non-null
         * value sees the fully built database.
         */
        @Volatile
        private var appDatabase: AppDatabase? = null

        // Lazily builds the shared database with double-checked locking
        val instance: AppDatabase
            get() {
                if (appDatabase == null) {
                    synchronized(AppDatabase::class) {
                        // Checked again inside the lock so that two threads that both passed the
                        // first check build only one database.
                        if (appDatabase == null) {
                            // allowMainThreadQueries lets DAO calls run on the UI thread instead
                            // of making Room throw.
                            appDatabase =
                                    Room.databaseBuilder(
                                            XPrivateChatApp.xPrivateChatApp,
                                            AppDatabase::class.java,
                                            DATABASE_NAME)
                                            .allowMainThreadQueries()
                                            .build()
                        }
                    }
                }

                // The field is never reset, so it is non-null here, and the !! only narrows its
                // nullable type.
                return appDatabase!!
            }
    }

    abstract fun userMasterDAO(): UserMasterDAO

    abstract fun chatMessageMasterDAO(): ChatMessageMasterDAO

    abstract fun chatMasterDAO(): ChatMasterDAO

}
