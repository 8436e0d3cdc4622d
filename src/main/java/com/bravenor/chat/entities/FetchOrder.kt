/*
 * Names the two fetch directions, forward and reverse, as enum constants.
 */
package com.bravenor.chat.entities

enum class FetchOrder {
    ORDER_FORWARD,
    ORDER_REVERSE
}
