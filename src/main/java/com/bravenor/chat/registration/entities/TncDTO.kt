/*
 * Pairs a user id with a tncVersion string.
 */
package com.bravenor.chat.registration.entities

data class TncDTO(val userId: Long, val tncVersion: String)
