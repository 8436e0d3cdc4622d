/*
 * Reports errors to logcat and Crashlytics and attaches context keys to each report. logError
 * prints the stack trace, records the exception, then calls logCrashData, which adds user details
 * when registered, any caller extras, fixed server strings, the connection label and device
 * traffic totals. Every step in logCrashData runs inside a catch that discards failures, so
 * reporting never throws back to the caller.
 */
package com.bravenor.chat.util

import android.net.TrafficStats
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.bravenor.chat.XPrivateChatApp
import java.io.PrintWriter
import java.io.StringWriter
import java.util.HashMap

object CrashManager {

    /**
     * Any Throwable from the lookup yields an empty label.
     */
    private fun getNetworkTypeInfo(): String {
        var networkInfoString = ""
        try {
            networkInfoString = AppUtil.getNetworkConnectionType(XPrivateChatApp.xPrivateChatApp)
        } catch (e: Throwable) {
        }
        return networkInfoString
    }

    /**
     * Also records the exception with Crashlytics, not only formatting it as text.
     */
    fun getStackTrace(e: Throwable): String {
        Crashlytics.logException(e)
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        return sw.toString()
    }

    fun logError(e: Throwable) {
        Log.e("Error", getStackTrace(e))
        Crashlytics.logException(e)
        logCrashData()
    }

    fun logError(e: Throwable, extraInfo: HashMap<String, String>) {
        Log.e("ErrorReportProvider", "logError: " + getStackTrace(e))
        Crashlytics.logException(e)
        logCrashData(extraInfo)
    }

    /**
     * JvmOverloads gives Java callers a no-argument overload that passes null extras.
     */
    @JvmOverloads
    fun logCrashData(extraInfo: HashMap<String, String>? = null) {
        try {
            // The nickname is set only when non-empty, but the user ID and the address key are set
            // for every registered user.
            if (UserManager.isUserRegistered) {
                val userDetails = UserManager.getUserDetails()
                if (!TextUtility.isEmpty(userDetails.nickName)) {
                    Crashlytics.setUserName(userDetails.nickName)
                }

                Crashlytics.setUserIdentifier(userDetails.userId.toString())
                putCrashlyticsValue("blockchainAddress", userDetails.blockChainAddr)
            }

            // The caller's map is emptied by getExtraInfo, so it cannot be reused for a later
            // report.
            extraInfo?.let {
                getExtraInfo(it)
            }

            Crashlytics.setString("Server Domain", "https://messages.example/messageservice/")
            Crashlytics.setString("Advert Server Domain", "https://adverts.example/")
            Crashlytics.setString("Network Connection Type", getNetworkTypeInfo())
            putNetworkUsageDetails()

        } catch (e: Exception) {
            // return without logging errors
        }
    }

    /**
     * Copies each entry into a Crashlytics key and removes it through the iterator.
     */
    private fun getExtraInfo(extraInfo: HashMap<String, String>) {
        val iterator = extraInfo.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            Crashlytics.setString(entry.key, entry.value)
            iterator.remove() // avoids a ConcurrentModificationException
        }
    }

    /**
     * Skips the call when either the key or the value is null, so a missing address leaves any
     * earlier value in place.
     */
    private fun putCrashlyticsValue(key: String?, value: String?) {
        key?.let {
            value?.let {
                Crashlytics.setString(key, value)
            }
        }
    }

    /**
     * Byte counts cover the whole device since boot, not just this app.
     */
    private fun putNetworkUsageDetails(){
        try {
            Crashlytics.setLong("TotalRxBytes",TrafficStats.getTotalRxBytes())
            Crashlytics.setLong("TotalTxBytes",TrafficStats.getTotalTxBytes())
        } catch (e: Exception) {
        }
    }

    fun log(priority: Int, tag: String, log: String) {
        Crashlytics.log(priority, tag, log)
    }

}
