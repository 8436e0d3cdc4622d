/*
 * Receives Firebase Cloud Messaging callbacks for the app. A new token is stored through
 * CloudTokenHelper with the server-registration flag cleared. Data messages are handed to
 * NotificationDataProcessor, while notification payloads are only logged.
 */
package com.bravenor.chat.firebase

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class XPrivateChatMessagingService : FirebaseMessagingService() {


    val TAG: String = XPrivateChatMessagingService::class.java.canonicalName

    /**
     * Called if the FCM registration token is updated.
     */
    override fun onNewToken(token: String?) {
        // The non-null assertion throws if the platform passes a null token.
        val refreshedToken = token!!
        Log.d(TAG, "Refreshed token received")

        sendRegistrationToServer(refreshedToken)
    }

    private fun sendRegistrationToServer(token: String) {
        // Clearing the flag first makes isTokenRegisteredToServer report false until the flag is
        // set back to true.
        CloudTokenHelper.cloudTokenHelper.setDeviceRegistrationStatus(false)
        CloudTokenHelper.cloudTokenHelper.saveDeviceToken(token)
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {



        Log.d(TAG, "From: " + remoteMessage!!.from!!)

        val data = remoteMessage.data
        // Only a non-empty data map is processed; a message carrying just a notification payload
        // stores nothing.
        if (!data.isEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
            NotificationDataProcessor.processData(data)
        }


        if (remoteMessage.notification != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification!!.body!!)
        }

    }
}
