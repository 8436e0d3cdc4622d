/*
 * Two content placements, INLINE and EXLINE, which a notification records for its message.
 */
package com.bravenor.chat.entities

enum class MessageContent {
    INLINE,
    EXLINE
}
