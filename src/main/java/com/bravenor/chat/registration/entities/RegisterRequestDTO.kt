/*
 * Registration input holding a password, a blockchain address and a device id, all as private
 * properties.
 */
package com.bravenor.chat.registration.entities

data class RegisterRequestDTO(private val password: String, private val blockChainAddr: String, private val deviceId: String)
