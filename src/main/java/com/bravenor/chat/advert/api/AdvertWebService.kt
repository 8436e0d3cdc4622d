/*
 * Retrofit declarations for two form-encoded POST calls, relative to the service base URL: one
 * fetches the advert list for a user and device, and one reports an advert as viewed by them.
 */
package com.bravenor.chat.advert.api

import com.bravenor.chat.entities.AdvertDTO

import io.reactivex.Maybe
import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AdvertWebService {

    @POST("xpcadvertlist")
    @FormUrlEncoded
    fun getAdvertList(@Field("app_user_id")app_user_id: Long,
                      @Field("device_id")device_id: String)
            : Maybe<List<AdvertDTO>>

    /**
     * The reply comes back as a raw ResponseBody, so the caller has to read and parse it itself.
     */
    @POST("xpcmarkadvertview")
    @FormUrlEncoded
    fun markAdvertViewed(@Field("add_id")add_id: Long,
                      @Field("user_id")user_id: Long,
                      @Field("device_id")device_id: String)
            : Single<ResponseBody>

}
