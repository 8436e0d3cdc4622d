/*
 * Returns a user's profile, auth token, terms version and wallet state.
 */
package com.bravenor.chat.registration.entities

/**
 * Only the terms version, wallet balance and device flag are mutable.
 */
data class UserResponseDTO(val userId:Long, val nickName: String, val blockChainAddr: String, val authToken: String,
                           val avtar: String,var tncVersion: String, var walletBalance: Double,
                           var deviceAlreadyRegistered:Boolean)
