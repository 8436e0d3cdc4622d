/*
 * Declares the one-to-one chat HTTP endpoints as a Retrofit interface. Each call returns a cold
 * RxJava Maybe or Single carrying DTOs from the entities package.
 */
package com.bravenor.chat.onetoone.api

import com.bravenor.chat.onetoone.entities.ChatMasterDTO
import com.bravenor.chat.onetoone.entities.ChatUserResponseDTO
import com.bravenor.chat.onetoone.entities.MessageHistoryDTO
import com.bravenor.chat.onetoone.entities.SendMessageDTO
import com.bravenor.chat.onetoone.entities.UserDetailsDTO

import io.reactivex.Maybe
import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface UserChatService {

    @GET("users/chat-user")
    fun getChatUserList(@Query("userId") userId: Long): Maybe<ChatUserResponseDTO>

    @GET("users/search")
    fun searchUser(@Query("userId") userId: Long, @Query("searchText") searchText: String,
                   @Query("page") page: Int, @Query("size") size: Int): Maybe<List<UserDetailsDTO>>

    /**
     * Shares its name with the two-id lookup below, and Kotlin picks by argument count. This one
     * lists the chat records for a single user.
     */
    @GET("chat/chat-master-list")
    fun getChatMasterDetails(@Query("chatUserId") userId: Long): Maybe<List<ChatMasterDTO>>

    @GET("chat/chat-master")
    fun getChatMasterDetails(@Query("chatUserOneId") chatUserOneId: Long, @Query("chatUserTwoId") chatUserTwoId: Long): Single<ChatMasterDTO>

    @POST("chat/send")
    fun sendChatMessage(@Body messageDTO: SendMessageDTO): Single<SendMessageDTO>

    /**
     * Both message ids bounding the requested range go as query strings, not longs.
     */
    @GET("chat/{chatId}/missing-messages")
    fun fetchMissingMessages(@Path("chatId") chatId: Long, @Query("fromMessageId") fromMessageId: String, @Query("toMessageId") toMessageId: String): Maybe<List<MessageHistoryDTO>>

    @GET("chat/{chatId}/recent-messages")
    fun getLatestMessages(@Path("chatId") chatId: Long, @Query("latestMessageId") messageId: String): Maybe<List<MessageHistoryDTO>>

    /**
     * Pages through one chat's history by an integer offset.
     */
    @GET("chat/{chatId}/history")
    fun fetchChatHistory(@Path("chatId") chatId: Long, @Query("offset") offset: Int): Maybe<List<MessageHistoryDTO>>
}
