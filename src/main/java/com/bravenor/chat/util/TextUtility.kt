package com.bravenor.chat.util

object TextUtility {
    fun isEmpty(text: String?): Boolean {
        return text == null || text.isEmpty()
    }
}
