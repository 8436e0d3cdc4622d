/*
 * Bundles the chat records and user details from the chat-user endpoint.
 */
package com.bravenor.chat.onetoone.entities

data class ChatUserResponseDTO(
    var chatDetails: List<ChatMasterDTO>,
    var userDetails: List<UserDetailsDTO>)
