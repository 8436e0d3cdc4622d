/*
 * Application class that publishes itself through a static field and registers the high-importance
 * chat notification channel on API 26 and later. It then starts the remote config manager and
 * Crashlytics, and finally wraps the default uncaught-exception handler. The static field must be
 * set before the channel is created, since channel creation reads it.
 */
package com.bravenor.chat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.bravenor.chat.firebase.FirebaseConfigManager
import com.bravenor.chat.util.CrashManager
import io.fabric.sdk.android.Fabric

class XPrivateChatApp : MultiDexApplication() {
    /**
     * Starts at -1; nothing in this class changes it.
     */
    var activeChatUser: Long = -1

    override fun onCreate() {
        super.onCreate()
        xPrivateChatApp = this
        createNotificationChannel()
        FirebaseConfigManager.getInstance().init()

        val crashlyticsKit = Crashlytics()

        Fabric.with(
            Fabric.Builder(this)
                .kits(crashlyticsKit)
                .debuggable(false)
                .build()
        )
        // Runs after Fabric is set up, so the handler captured inside is whichever default was
        // installed by then, including any set during the earlier setup.
        setMainThreadUncaughtExceptionHandler()
    }

    private fun setMainThreadUncaughtExceptionHandler() {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            val data: HashMap<String, String> =
                HashMap()
            data["severity"] = "Crash"
            CrashManager.logError(ex, data)
            // The previous handler may be null; when present it still receives the crash after it
            // is logged, so normal crash handling goes on.
            defaultHandler?.uncaughtException(thread, ex)
        }
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "CHANNEL_NOTIFICATION",
                "Chat Notification",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = "One to One chat messages"
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
                .build()
            channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                audioAttributes
            )
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager =
                xPrivateChatApp.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {
        /**
         * Set in onCreate; reading it before then throws UninitializedPropertyAccessException.
         */
        lateinit var xPrivateChatApp: XPrivateChatApp
    }
}
