/*
 * Response that gives a user's wallet balance as a Double.
 */
package com.bravenor.chat.registration.entities

data class TransactionResponseDTO(val userId: Long, val walletBalance: Double)
