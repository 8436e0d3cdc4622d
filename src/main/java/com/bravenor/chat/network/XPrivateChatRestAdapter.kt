/*
 * Builds two Retrofit clients on first use and shares them across the process: one for the app's
 * REST API and one for the advert API. Both use RxJava 2 call adapters, Gson conversion, basic
 * HTTP logging and a Stetho network interceptor. Each reads its base URL from Firebase Remote
 * Config when it is first built. Only the main API client adds per-request headers with the user
 * id, access token, platform and device details. Once built, a client keeps its base URL and
 * settings for the life of the process.
 */
package com.bravenor.chat.network

import com.facebook.stetho.okhttp3.StethoInterceptor
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.bravenor.chat.firebase.FirebaseConfigManager
import com.bravenor.chat.registration.entities.PlatformType
import com.bravenor.chat.util.UserManager
import android.os.Build
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

interface XPrivateChatRestAdapter {

    companion object {
        lateinit var mXprivateService: Retrofit

        lateinit var mAdvertService: Retrofit

        val xPrivateService: Retrofit
            get() {

                // The client is built on first access under a lock on the interface class, so
                // Remote Config must already hold APP_BASE_URL at that point. Later changes to
                // that value are not picked up, and a malformed value makes baseUrl throw
                // IllegalArgumentException.
                if (!::mXprivateService.isInitialized) {
                    synchronized(XPrivateChatRestAdapter::class.java) {
                        val httpClient = OkHttpClient.Builder()
                            .addInterceptor(headerInterceptor())
                            .addInterceptor(loggingInterceptor)
                            .addNetworkInterceptor(StethoInterceptor())
                            .build()

                        mXprivateService = Retrofit.Builder()
                            .baseUrl(FirebaseRemoteConfig.getInstance().getString(FirebaseConfigManager.ConfigKeys.APP_BASE_URL))
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .addConverterFactory(GsonConverterFactory.create())
                            .client(httpClient)
                            .build()
                    }
                }
                return mXprivateService
            }

        val advertService: Retrofit
            get() {

                // Reads ADVERT_BASE_URL the same way on first access, but this client sends no
                // auth or device headers.
                if (!::mAdvertService.isInitialized) {
                    synchronized(XPrivateChatRestAdapter::class.java) {
                        val httpClient = OkHttpClient.Builder()
                            .addInterceptor(loggingInterceptor)
                            .addNetworkInterceptor(StethoInterceptor())
                            .build()

                        mAdvertService = Retrofit.Builder()
                            .baseUrl(FirebaseRemoteConfig.getInstance().getString(FirebaseConfigManager.ConfigKeys.ADVERT_BASE_URL))
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .addConverterFactory(GsonConverterFactory.create())
                            .client(httpClient)
                            .build()
                    }
                }
                return mAdvertService
            }

        /**
         * This is a getter, so each access creates a new interceptor, and the two clients each get
         * their own instance.
         */
        private val loggingInterceptor: Interceptor
            get() {
                val interceptor = HttpLoggingInterceptor()
                // Headers carry the access token, so they are not logged
                interceptor.level = HttpLoggingInterceptor.Level.BASIC
                return interceptor
            }

        private fun headerInterceptor(): Interceptor {
            // Runs for every request on the main client, so the user id and token are read from
            // UserManager when each request is sent, not when the client was built.
            return Interceptor {
                val original = it.request()

                // The rebuilt request keeps the original method and body. addHeader appends rather
                // than replaces, so a header already set on a call would be sent twice.
                val request = original.newBuilder()
                    .addHeader("access-key", UserManager.getUserId().toString())
                    .addHeader("access-token",UserManager.accessToken)
                    .addHeader("x-source", PlatformType.ANDROID.name)
                    .addHeader("x-os-version", Build.VERSION.RELEASE)
                    .addHeader("x-device-model", Build.MODEL)
                    .addHeader("x-brand", Build.BRAND)
                    .method(original.method(), original.body())
                    .build()

                it.proceed(request)
            }
        }
    }
}
