/*
 * Declares the Retrofit endpoints for user accounts, device tokens and transactions, each resolved
 * against the base URL of the Retrofit instance that creates it. Most calls return an RxJava
 * Single that emits one response body or an error. Transaction history returns a Maybe, which can
 * complete without a value. Request DTOs are written as bodies by that instance's converter, while
 * the avatar upload sends a multipart file part with the user id as a query parameter.
 */
package com.bravenor.chat.registration.api

import com.bravenor.chat.registration.entities.ChangePasswordDTO
import com.bravenor.chat.registration.entities.DeviceToken
import com.bravenor.chat.registration.entities.LoginRequestDTO
import com.bravenor.chat.registration.entities.RegisterRequestDTO
import com.bravenor.chat.registration.entities.TncDTO
import com.bravenor.chat.registration.entities.TransactionRequestDTO
import com.bravenor.chat.registration.entities.TransactionResponseDTO
import com.bravenor.chat.registration.entities.UpdateUserRequestDTO
import com.bravenor.chat.registration.entities.UploadAvtarResponseDTO
import com.bravenor.chat.registration.entities.UserResponseDTO
import com.bravenor.chat.transactions.entities.TransactionHistoryDTO
import io.reactivex.Maybe
import io.reactivex.Single
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

interface RegistrationWebService {

    @POST("users/register")
    fun registerUser(@Body registerRequestDTO: RegisterRequestDTO): Single<UserResponseDTO>

    @POST("users/login")
    fun loginUser(@Body loginRequestDTO: LoginRequestDTO): Single<UserResponseDTO>

    @Multipart
    @POST("users/upload-avtar")
    fun uploadImage(@Part file: MultipartBody.Part, @Query("userID") userId: Long): Single<UploadAvtarResponseDTO>

    @PUT("users")
    fun updateUserDetails(@Body updateUserRequestDTO: UpdateUserRequestDTO): Single<UserResponseDTO>

    @POST("users/tnc")
    fun saveTncDetails(@Body tncDTO: TncDTO): Single<TncDTO>

    @POST("users/change-password")
    fun changePassword(@Body changePasswordDTO: ChangePasswordDTO): Single<ChangePasswordDTO>

    /**
     * Page size defaults to 20 when a caller omits it, and the query key here is userId while the
     * upload uses userID.
     */
    @GET("users/transaction-history")
    fun getUserTransactionHistory(@Query("userId") userId:Long,@Query("page") page:Int,@Query("size") size:Int = 20): Maybe<List<TransactionHistoryDTO>>

    @POST("device")
    fun registerDevice(@Body user: DeviceToken): Single<DeviceToken>

    @POST("users/save-transaction")
    fun saveTransactionDetails(@Body transactionDTO: TransactionRequestDTO):Single<TransactionResponseDTO>
}
