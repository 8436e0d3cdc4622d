/*
 * Lists the meta actions a notification carries, with NONE meaning no action.
 */
package com.bravenor.chat.entities

enum class MetaMessageAction {
    SYNC_USER,
    CLEAR_USER,
    SYNC_CHAT,
    LOGOUT_USER,
    NONE
}
