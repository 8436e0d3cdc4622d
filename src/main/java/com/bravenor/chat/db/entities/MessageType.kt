/*
 * Kind of a chat message, stored by name through MessageTypeConverter.
 */
package com.bravenor.chat.db.entities

enum class MessageType {TEXT, AUDIO, VIDEO, IMAGE, META_MESSAGE}
