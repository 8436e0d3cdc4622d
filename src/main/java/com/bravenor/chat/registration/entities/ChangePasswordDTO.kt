/*
 * Holds a user id with the current and new password; all three properties are private.
 */
package com.bravenor.chat.registration.entities

data class ChangePasswordDTO(private val userId: Long, private val currentPassword: String, private val newPassword: String)
