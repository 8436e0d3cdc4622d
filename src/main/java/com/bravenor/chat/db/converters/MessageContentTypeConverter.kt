/*
 * Maps MessageContentType to and from its enum name so Room can keep it in a text column. Stored
 * text matching none of NONE, JPEG, PNG or MPEG, for example "GIF", reads back as NONE.
 */
package com.bravenor.chat.db.converters

import androidx.room.TypeConverter

import com.bravenor.chat.util.MessageContentType

class MessageContentTypeConverter {

    @TypeConverter
    fun fromMessageContentType(messageContentType: MessageContentType): String {
        return messageContentType.name
    }

    @TypeConverter
    fun toMessageContentType(value: String): MessageContentType {
        return when (value) {
            MessageContentType.NONE.name -> MessageContentType.NONE
            MessageContentType.JPEG.name -> MessageContentType.JPEG
            MessageContentType.PNG.name -> MessageContentType.PNG
            MessageContentType.MPEG.name -> MessageContentType.MPEG
            else -> MessageContentType.NONE
        }
    }
}
