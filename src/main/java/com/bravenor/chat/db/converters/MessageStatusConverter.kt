/*
 * Stores MessageStatus as its enum name in a text column and reads it back by matching that name.
 * Text matching none of CREATED, FAILED, SENT, RECEIVED or READ, such as "PENDING", reads back as
 * READ.
 */
package com.bravenor.chat.db.converters

import androidx.room.TypeConverter

import com.bravenor.chat.util.MessageStatus

class MessageStatusConverter {

    @TypeConverter
    fun fromMessageStatus(messageStatus: MessageStatus): String {
        return messageStatus.name
    }

    @TypeConverter
    fun toMessageStatus(value: String): MessageStatus {
        return when (value) {
            MessageStatus.CREATED.name -> MessageStatus.CREATED
            MessageStatus.FAILED.name -> MessageStatus.FAILED
            MessageStatus.SENT.name -> MessageStatus.SENT
            MessageStatus.RECEIVED.name -> MessageStatus.RECEIVED
            MessageStatus.READ.name -> MessageStatus.READ
            else -> MessageStatus.READ
        }
    }
}
