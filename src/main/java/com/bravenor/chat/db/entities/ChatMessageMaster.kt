/*
 * Room entity for one chat message in chat_message_master, keyed by the string message_id. Each of
 * the three enum fields names its own converter, which stores the value as its enum name. As a
 * data class, it gives value equality and copy over all eleven fields.
 */
package com.bravenor.chat.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

import com.bravenor.chat.db.converters.MessageContentTypeConverter
import com.bravenor.chat.db.converters.MessageStatusConverter
import com.bravenor.chat.db.converters.MessageTypeConverter
import com.bravenor.chat.util.MessageContentType
import com.bravenor.chat.util.MessageStatus

@Entity(
    tableName = "chat_message_master", indices = [
        Index(value = ["message_id"], unique = true)
    ]
)
/**
 * ChatMessageMasterDAO uses created_time to order pages and to pick the latest message. A REPLACE
 * insert with an existing message_id overwrites every column here.
 */
data class ChatMessageMaster(
    @PrimaryKey
    @ColumnInfo(name = "message_id")
    var messageId: String,
    @ColumnInfo(name = "chat_id") var chatId: Long,

    @TypeConverters(MessageContentTypeConverter::class)
    @ColumnInfo(name = "message_content_type")
    var messageContentType: MessageContentType,

    @ColumnInfo(name = "created_time") var createdTime: Long,
    @ColumnInfo(name = "message_body") var messageBody: String,
    @ColumnInfo(name = "message_description_json") var messageDescriptionJSON: String?,
    @ColumnInfo(name = "message_subject") var messageSubject: String?,

    @TypeConverters(MessageTypeConverter::class)
    @ColumnInfo(name = "message_type")
    var messageType: MessageType,

    @ColumnInfo(name = "receiver_id") var receiverId: Long,
    @ColumnInfo(name = "sender_id") var senderId: Long,

    @TypeConverters(MessageStatusConverter::class)
    @ColumnInfo(name = "message_status")
    var messageStatus: MessageStatus
)
