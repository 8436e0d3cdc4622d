/*
 * Turns FCM data payloads into stored one-to-one chat messages and system notifications.
 * processData parses the payload's message entry. processOneToOneMessage keeps only messages for
 * the current user, stores an unknown sender, and asks ChatRepository for history or missing
 * messages when the local chat is empty or has a gap, then saves the message. After the save
 * completes on the main thread, showNotification runs unless that sender's chat is open, and the
 * message is posted on the default EventBus for listeners.
 */
package com.bravenor.chat.firebase

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory

import androidx.core.app.NotificationCompat

import com.bravenor.chat.R
import com.bravenor.chat.XPrivateChatApp
import com.bravenor.chat.db.entities.ChatMessageMaster
import com.bravenor.chat.db.entities.User
import com.bravenor.chat.entities.ChatMessageDTO
import com.bravenor.chat.entities.ChatMessageType
import com.bravenor.chat.entities.MessageNotificationDTO
import com.bravenor.chat.onetoone.ChatMessageDatabaseRepository
import com.bravenor.chat.onetoone.ChatRepository
import com.bravenor.chat.onetoone.UserDatabaseRepository
import com.bravenor.chat.splash.SplashActivity
import com.bravenor.chat.util.CrashManager
import com.bravenor.chat.util.JSONParser
import com.bravenor.chat.util.MessageStatus
import com.bravenor.chat.util.UserManager

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

import org.greenrobot.eventbus.EventBus

class NotificationDataProcessor {
    companion object {
        /**
         * Nothing happens for an unregistered user. The payload's message entry must hold JSON for
         * MessageNotificationDTO; a payload without it throws on the non-null assertion. Only
         * ONE_TWO_ONE messages are handled, and others are dropped.
         */
        fun processData(notificationData: Map<String, String>) {
            if (CloudTokenHelper.cloudTokenHelper.isUserRegistered()) {
                val message = notificationData["message"]
                val notificationDTO = JSONParser.jsonParser
                    .getFromJSON(message!!, MessageNotificationDTO::class.java)
                when (notificationDTO.chatMessageType) {
                    ChatMessageType.ONE_TWO_ONE -> processOneToOneMessage(notificationDTO.chatMessageDTO)
                    else -> {}
                }
            }
        }

        private fun processOneToOneMessage(chatMessageDTO: ChatMessageDTO) {

            try {
                // Messages addressed to another user id are ignored, so nothing is stored or
                // shown.
                if (chatMessageDTO.receiverId != UserManager.getUserDetails().userId) {
                    return
                }

                // The lookup runs on the calling thread. Only when the sender is missing is the
                // User built and saved on the io scheduler, after which the stored row is read
                // back and posted on EventBus so screens can pick up the new contact.
                if (UserDatabaseRepository.getInstance()
                        .getUserDetails(chatMessageDTO.senderUserDetails.userId) == null

                ) {
                    Completable.fromAction {
                        val user =
                            User(
                                chatMessageDTO.senderUserDetails.userId,

                                nickName = chatMessageDTO.senderUserDetails.nickName,
                                avtar = chatMessageDTO.senderUserDetails.avtar,
                                blockChainAddr = chatMessageDTO.senderUserDetails.blockChainAddr
                            )
                        UserDatabaseRepository.getInstance().saveUser(user)

                        EventBus.getDefault().post(
                            UserDatabaseRepository.getInstance()
                                .getUserDetails(
                                    user.userId
                                )!!
                        )
                    }
                        .subscribeOn(
                            Schedulers.io()
                        )
                        .observeOn(
                            AndroidSchedulers.mainThread()
                        )
                        .subscribe(object : Action {
                            // Nothing to do on completion; the posting already happens inside
                            // fromAction.
                            override fun run() {

                            }
                        })
                }

                // The new message is stored with status RECEIVED, and its sender is taken from
                // senderUserDetails.
                val msgMaster =
                    ChatMessageMaster(
                        chatMessageDTO.messageId,
                        chatMessageDTO.chatId,

                        chatMessageDTO.contentType,
                        chatMessageDTO.createdTime,
                        chatMessageDTO.messageBody,
                        chatMessageDTO.messageDescriptionJSON,
                        chatMessageDTO.messageSubject,
                        chatMessageDTO.messageType,
                        chatMessageDTO.receiverId,
                        chatMessageDTO.senderUserDetails.userId,
                        MessageStatus
                            .RECEIVED
                    )

                // An empty local chat has no history yet, so the whole history is fetched from
                // offset 0 instead of filling a gap.
                if (ChatMessageDatabaseRepository.getInstance()
                        .getMessageCount(chatMessageDTO.chatId) == 0
                ) {
                    getChatHistory(
                        0,
                        chatMessageDTO.chatId
                    )
                } else {
                    // Both checks run before this message is saved, so the count and the latest id
                    // describe what was stored earlier. A blank previousMessageId gives nothing to
                    // compare and skips the gap check. If the sender says the message before this
                    // one was m7 but the newest stored id is m5, the messages between this message
                    // and m5 are requested.
                    if (!chatMessageDTO.previousMessageId.isNullOrBlank()) {
                        val latestMessageId = ChatMessageDatabaseRepository.getInstance()
                            .getLatestMessageId(chatMessageDTO.chatId)
                        if (chatMessageDTO.previousMessageId != latestMessageId) {
                            getMissingMessages(
                                chatMessageDTO.chatId,
                                chatMessageDTO.messageId,
                                latestMessageId
                            )
                        }
                    }
                }

                // Saving runs on the io scheduler. The callback runs on the main thread, where the
                // notification is built and EventBus subscribers receive the message.
                ChatMessageDatabaseRepository.getInstance().saveChatMessage(msgMaster)
                    .subscribeOn(
                        Schedulers.io()
                    )
                    .observeOn(
                        AndroidSchedulers.mainThread()
                    )
                    .subscribe(object : Action {
                        override fun run() {
                            try {
                                // No notification appears while the sender's chat is the active
                                // one. A failure while notifying is logged, so the EventBus post
                                // below still happens.
                                if (XPrivateChatApp.xPrivateChatApp.activeChatUser != msgMaster.senderId) {
                                    showNotification(chatMessageDTO)
                                }
                            } catch (exception: Exception) {
                                CrashManager
                                    .logError(exception)
                            }
                            EventBus.getDefault().post(msgMaster)
                        }
                    })
            } catch (exception: Throwable) {
                // Any exception thrown synchronously while checking, building or subscribing is
                // logged rather than propagated to the messaging service.
                CrashManager
                    .logError(exception)
            }
        }

        /**
         * Each call hands ChatRepository a new CompositeDisposable and starts a fetch from the
         * given offset; nothing is returned to the caller.
         */
        private fun getChatHistory(offset: Int, chatId: Long) {
            ChatRepository.getInstance(
                CompositeDisposable()
            ).fetchChatHistoryFromServer(
                chatId, offset
            )
        }

        /**
         * Asks ChatRepository for the messages between the newly received message id and the
         * newest stored id of the chat.
         */
        private fun getMissingMessages(
            chatId: Long,
            fromMessageId: String,
            toMessageId: String
        ) {
            ChatRepository.getInstance(
                CompositeDisposable()
            ).getMissingMessages(
                chatId,
                fromMessageId,
                toMessageId
            )
        }

        /**
         * Builds a high-priority notification on the CHANNEL_NOTIFICATION channel, titled with the
         * sender's nickname and showing the message body. Tapping it clears the task and restarts
         * at SplashActivity, and auto-cancel removes it afterwards.
         */
        internal fun showNotification(chatMessageDTO: ChatMessageDTO) {
            val intent = Intent(XPrivateChatApp.xPrivateChatApp, SplashActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

            // With request code 0 and flags 0, every notification shares a PendingIntent of the
            // same identity, and each one opens SplashActivity.
            val pendingIntent = PendingIntent.getActivity(
                XPrivateChatApp.xPrivateChatApp,
                0,
                intent,
                0
            )

            val builder =
                NotificationCompat.Builder(
                    XPrivateChatApp.xPrivateChatApp,
                    "CHANNEL_NOTIFICATION"
                )
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            XPrivateChatApp.xPrivateChatApp.resources,
                            R.mipmap.ic_launcher
                        )
                    )
                    .setContentTitle(chatMessageDTO.senderUserDetails.nickName)
                    .setContentText(chatMessageDTO.messageBody)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent)

                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)

            val notificationManager =
                XPrivateChatApp.xPrivateChatApp
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val cal = Calendar.getInstance()

            // toInt keeps the low 32 bits of the millisecond clock, so notifications posted a few
            // milliseconds apart get different ids and do not replace each other.
            notificationManager.notify(
                cal.getTimeInMillis().toInt(), // unique int for every call
                builder.build()
            )


        }
    }
}
