/*
 * Holds the fields needed to update a user's profile.
 */
package com.bravenor.chat.registration.entities

/**
 * The blockchain address defaults to null when omitted.
 */
data class UpdateUserRequestDTO(private val userId:Long, private val nickName: String,
                                private val avtar: String?, private val blockChainAddress:String?=null)
