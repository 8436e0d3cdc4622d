/*
 * Delivery states of a message, each with a fixed integer code.
 */
package com.bravenor.chat.util

enum class MessageStatus(val value: Int) {
    CREATED(0),
    SENT(1),
    FAILED(2),
    RECEIVED(3),
    READ(4)
}
