/*
 * Login input pairing a password with a blockchain address; both properties are private.
 */
package com.bravenor.chat.registration.entities

data class LoginRequestDTO(private val password: String, private val blockChainAddr: String)
