/*
 * Body posted to chat/send and echoed back. Unlike the history form, every field is non-null,
 * subject and description included.
 */
package com.bravenor.chat.onetoone.entities

import com.bravenor.chat.db.entities.MessageType
import com.bravenor.chat.util.MessageContentType

class SendMessageDTO(
    val messageId: String,
    val messageSubject: String,
    val messageBody: String,
    val senderId: Long,
    val receiverId: Long,
    val createdTime: Long,
    val messageType: MessageType,
    val messageContentType: MessageContentType,
    val messageDescriptionJSON: String
)
