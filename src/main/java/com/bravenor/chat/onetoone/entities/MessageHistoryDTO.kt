/*
 * One message as the history endpoints return it. The subject, description JSON and group id may
 * be null, and messageId is a string.
 */
package com.bravenor.chat.onetoone.entities

import com.bravenor.chat.db.entities.MessageType
import com.bravenor.chat.util.MessageContentType

class MessageHistoryDTO(
    val chatId: Long,
    val contentType: MessageContentType,
    val createdTime: Long,
    val messageBody: String,
    val messageDesciptionJSON: String?,
    val messageId: String,
    val messageSubject: String?,
    val messageType: MessageType,
    val receiverId: Long,
    val recipientGroupId: Long?,
    val senderId: Long
)
