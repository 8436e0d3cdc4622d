/*
 * Carries one chat message as a data class, with a nullable subject, previous-message link and
 * description JSON.
 */
package com.bravenor.chat.entities

import com.bravenor.chat.db.entities.MessageType
import com.bravenor.chat.onetoone.entities.UserDetailsDTO
import com.bravenor.chat.util.MessageContentType

/**
 * As a data class, its equals, hashCode and copy cover all eleven constructor fields.
 */
data class ChatMessageDTO (
    val messageId: String,
    val previousMessageId: String?,
    val messageSubject: String?,
    val messageBody: String,
    val receiverId: Long,
    val createdTime: Long,
    val messageType: MessageType,
    val contentType: MessageContentType,
    val messageDescriptionJSON: String?,
    val senderUserDetails: UserDetailsDTO,
    val chatId: Long
){}
