/*
 * Lists the three kinds of chat message that a notification carries.
 */
package com.bravenor.chat.entities

enum class ChatMessageType {
    ONE_TWO_ONE,
    GROUP_MESSAGE,
    META_MESSAGE
}
