/*
 * Bundles a chat message with its kind, content placement and meta action.
 */
package com.bravenor.chat.entities

class MessageNotificationDTO(
    val chatMessageType: ChatMessageType,
    val messageContent: MessageContent,
    val metaMessageAction: MetaMessageAction,
    val chatMessageDTO: ChatMessageDTO
) {
}
