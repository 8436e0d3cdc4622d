/*
 * Carries one two-user chat record from the chat-master endpoints.
 */
package com.bravenor.chat.onetoone.entities

class ChatMasterDTO(
    val chatUserOneId: Long,
    val chatUserTwoId: Long,
    val createdTime: Long,
    val isAllowedReply: Boolean,
    val id: Long)
