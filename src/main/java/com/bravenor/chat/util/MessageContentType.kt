/*
 * The kinds of content a message can carry.
 */
package com.bravenor.chat.util

enum class MessageContentType {
    NONE,
    JPEG,
    PNG,
    MPEG
}
