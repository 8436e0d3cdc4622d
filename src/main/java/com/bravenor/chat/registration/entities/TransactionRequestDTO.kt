/*
 * Request that ties a user and a device to an advert id and the coins earned, given as a Float.
 */
package com.bravenor.chat.registration.entities

data class TransactionRequestDTO(val userId: Long, val advertId: String, val coinsEarned: Float, val deviceId: String)
