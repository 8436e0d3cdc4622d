/*
 * Lets Room keep a MessageType as its enum name and rebuild it by matching that name. Each of the
 * five MessageType names round-trips, and any other text reads back as TEXT.
 */
package com.bravenor.chat.db.converters

import androidx.room.TypeConverter

import com.bravenor.chat.db.entities.MessageType

class MessageTypeConverter {

    @TypeConverter
    fun fromMessageType(messageType: MessageType): String {
        return messageType.name
    }

    @TypeConverter
    fun toMessageType(value: String): MessageType {
        return when (value) {
            MessageType.TEXT.name -> MessageType.TEXT
            MessageType.AUDIO.name -> MessageType.AUDIO
            MessageType.VIDEO.name -> MessageType.VIDEO
            MessageType.IMAGE.name -> MessageType.IMAGE
            MessageType.META_MESSAGE.name -> MessageType.META_MESSAGE
            else -> MessageType.TEXT
        }
    }
}
