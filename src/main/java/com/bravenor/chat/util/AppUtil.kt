/*
 * Static helpers used across the app for the soft keyboard, device and push identifiers,
 * connectivity checks, message timestamp labels and input validation. Several helpers reach system
 * services through the application instance XPrivateChatApp.xPrivateChatApp rather than a passed
 * context, so they need that instance to be initialised first. Identifier results are handed to
 * UserManager.saveDeviceId or saveDeviceToken rather than returned. Most helpers catch their own
 * exceptions, report them through CrashManager.logError, and fall back to an empty string, null or
 * a random UUID.
 */
package com.bravenor.chat.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.bravenor.chat.XPrivateChatApp
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

class AppUtil {
    companion object {
        const val NETWORK_TYPE_EHRPD = 14
        const val NETWORK_TYPE_EVDO_B = 12
        const val NETWORK_TYPE_HSPAP = 15
        const val NETWORK_TYPE_IDEN = 11
        const val NETWORK_TYPE_LTE = 13


        /**
         * Hides the keyboard for whichever view in the activity has focus; if nothing has focus,
         * the !! throws and the exception is only logged through CrashManager, so callers never
         * see it.
         */
        fun hideSoftKeyboard(activity: AppCompatActivity) {
            try {
                val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                val currentFocus = activity.currentFocus
                inputMethodManager.hideSoftInputFromWindow(
                    currentFocus!!.windowToken,
                    0
                )
            } catch (e: Exception) {
                CrashManager.logError(e)
            }

        }

        /**
         * A null view is silently ignored; the window token of the given view, not the focused
         * one, decides which window loses its keyboard.
         */
        fun hideSoftKeyboard(view: View?, context: Context) {
            if (view != null) {
                val inputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }

        /**
         * SHOW_IMPLICIT lets the system decline to show the keyboard, so this call is a request
         * rather than a guarantee.
         */
        fun showSoftKeyboard(view: View?, context: Context) {
            if (view != null) {
                val inputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
        }

        /**
         * Builds an underscore-joined string of ten fields: manufacturer, model, build serial,
         * IMEI, MEID, Android ID, SIM serial, subscriber ID, MAC address, random serial. Without
         * READ_PHONE_STATE, the phone fields stay empty, so manufacturer M, model X, Android ID A
         * and MAC m give "M_X____A___m_<uuid>". With the permission, the last field is empty and
         * the string ends in "_".
         */
        fun getSerialNumber(context: Activity): String {
            var meid = "";
            var imei = "";
            var buildSerial = "";
            var simSerialNumber = "";
            var serial: String = "";
            var subscriberId: String = "";
            try {
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    val telephonyManager = XPrivateChatApp.xPrivateChatApp.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // Build.getSerial, getImei and getMeid exist only from API 26. Before that,
                    // buildSerial and meid stay empty and getDeviceId supplies imei.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        buildSerial = Build.getSerial()
                        imei = telephonyManager.getImei() ?: ""
                        meid = telephonyManager.getMeid() ?: "";
                    } else {
                        imei = telephonyManager.getDeviceId() ?: ""
                    }
                    simSerialNumber = telephonyManager.getSimSerialNumber() ?: "";
                    subscriberId = telephonyManager.getSubscriberId() ?: "";

                } else {
                    // Runs only when the permission is missing, so results from this branch differ
                    // on every call.
                    serial = UUID.randomUUID().toString()
                }

                val androidId = Settings.Secure.getString(XPrivateChatApp.xPrivateChatApp.contentResolver, Settings.Secure.ANDROID_ID)

                val wifiManager = XPrivateChatApp.xPrivateChatApp.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
                val info = wifiManager.getConnectionInfo()
                val macAddr = info.getMacAddress()

                return StringBuilder()
                    .append(manufacturer).append("_")
                    .append(model).append("_")
                    .append(buildSerial).append("_")
                    .append(imei).append("_")
                    .append(meid).append("_")
                    .append(androidId).append("_")
                    .append(simSerialNumber).append("_")
                    .append(subscriberId).append("_").append(macAddr)
                    .append("_").append(serial).toString()

            } catch (e: Throwable) {
                CrashManager.logError(e)
            }
            // Reached only after a Throwable, including a SecurityException from the telephony
            // calls; the result is then a fresh random UUID, unrelated to earlier results.
            return UUID.randomUUID().toString()
        }

        fun fetchUniqueDeviceId() {
            // getAdvertisingId blocks, so it runs on the io scheduler and the save runs on the
            // main thread. In RxJava 2, a null from fromCallable is delivered as an error, and the
            // error callback also saves a random UUID.
            Observable.fromCallable { getAdvertisingId() }
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ adId ->
                    adId?.let {
                        UserManager.saveDeviceId(adId)
                    } ?: kotlin.run {
                        UserManager.saveDeviceId(UUID.randomUUID().toString())
                    }
                }, { e ->
                    UserManager.saveDeviceId(UUID.randomUUID().toString())
                })
        }

        /**
         * The listener is registered against the activity, so the Tasks API drops it when the
         * activity stops and a late token is then not saved. Failures have no listener and leave
         * the stored token unchanged.
         */
        fun getFCMToken(activity: AppCompatActivity) {
            FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(activity, (object : OnSuccessListener<InstanceIdResult> {
                    override fun onSuccess(instanceIdResult: InstanceIdResult) {
                        val newToken = instanceIdResult.getToken()
                        android.util.Log.e("newToken", newToken)
                        UserManager.saveDeviceToken(newToken)
                    }
                }))
        }

        /**
         * Must be called off the main thread, because getAdvertisingIdInfo blocks and refuses to
         * run there. Returns null when the lookup throws an Exception, after logging it.
         */
        internal fun getAdvertisingId(): String? {
            var adId: String? = null
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(XPrivateChatApp.xPrivateChatApp)
                adId = adInfo.id
            } catch (e: Exception) {
                CrashManager.logError(e)
            }

            return adId

        }

        /**
         * Uses the application context and answers false when there is no active network or it is
         * not yet connected.
         */
        fun isNetworkAvailable(): Boolean {
            val connectivityManager = XPrivateChatApp.xPrivateChatApp.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val activeNetworkInfo = connectivityManager!!.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }

        /**
         * Labels a millisecond timestamp relative to the device's current day and time zone. For
         * example, a timestamp from this morning gives "Today, 9:05 AM", one from the day before
         * gives "Yesterday, …", and any other day, including future ones, gives a medium date such
         * as "Mar 3, 2021".
         */
        fun getMessageDisplayDateTime(time: Long): String {
            var returnValue: String = ""
            try {
                val cal = Calendar.getInstance()
                cal.timeInMillis = time

                val curCal = Calendar.getInstance()
                val yesterdayCal = Calendar.getInstance()
                // Subtracting a day through Calendar rolls the year over, so on 1 January the
                // yesterday check compares against 31 December of the previous year.
                yesterdayCal.add(Calendar.DAY_OF_YEAR, -1)
                when {
                    curCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && curCal.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR) -> //today
                        returnValue = "Today, " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(cal.time)
                    yesterdayCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && yesterdayCal.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR) -> //yesterday
                        returnValue = "Yesterday, " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(cal.time)
                    else ->
                        returnValue = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(cal.time).toString()
                }
            } catch (e: Exception) {
                CrashManager.logError(e)
            }

            // Empty only if formatting threw.
            return returnValue
        }

        /**
         * Requires the whole input to be "0x" followed by exactly 40 hex digits of either case; 41
         * digits or a missing prefix fail.
         */
        fun validateInputAddress(address: String): Boolean {
            return Pattern.compile("^0x[a-fA-F0-9]{40}\$").matcher(address).matches()
        }

        /**
         * matches() must cover the whole string, so "john.doe_1" passes, "john doe" fails, and an
         * empty string fails because of the "+".
         */
        fun validateUsername(nickName: String): Boolean {
            return Pattern.compile("[A-Za-z0-9._-]+\$").matcher(nickName).matches()
        }

        /**
         * Returns the label from isConnectionFast, the fixed "No NetWork Access" text when nothing
         * is connected, or an empty string if the lookup threw.
         */
        fun getNetworkConnectionType(context: Context): String {
            var networkInfoString = ""
            try {

                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = connectivityManager.activeNetworkInfo
                if (activeNetwork != null && activeNetwork.isConnected) {
                    networkInfoString = isConnectionFast(activeNetwork.type, activeNetwork.subtype)
                } else {
                    networkInfoString = "No NetWork Access"
                }
            } catch (e: Exception) {
                CrashManager.logError(e)
            }
            return networkInfoString
        }

        /**
         * Despite the name, returns a display label rather than a flag: one text for Wi-Fi, a
         * per-subtype text for mobile, and an empty string for every other transport.
         */
        fun isConnectionFast(type: Int, subType: Int): String {
            if (type == ConnectivityManager.TYPE_WIFI) {
                println("CONNECTED VIA WIFI")
                return "CONNECTED VIA WIFI"
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                // Mobile subtypes missing from this list fall through to the empty string, the
                // same result as a non-mobile transport.
                return when (subType) {
                    TelephonyManager.NETWORK_TYPE_1xRTT ->
                        "NETWORK TYPE 1xRTT"
                    TelephonyManager.NETWORK_TYPE_CDMA ->
                        "NETWORK TYPE CDMA (3G) Speed: 2 Mbps"
                    TelephonyManager.NETWORK_TYPE_EDGE ->
                        "NETWORK TYPE EDGE (2.75G) Speed: 100-120 Kbps"
                    TelephonyManager.NETWORK_TYPE_EHRPD -> "NETWORK TYPE EHRPD"
                    TelephonyManager.NETWORK_TYPE_EVDO_0 ->
                        "NETWORK TYPE EVDO_0"
                    TelephonyManager.NETWORK_TYPE_EVDO_A ->
                        "NETWORK TYPE EVDO_A"
                    TelephonyManager.NETWORK_TYPE_GPRS ->
                        "NETWORK TYPE GPRS (2.5G) Speed: 40-50 Kbps"
                    TelephonyManager.NETWORK_TYPE_HSDPA ->
                        "NETWORK TYPE HSDPA (4G) Speed: 2-14 Mbps"
                    TelephonyManager.NETWORK_TYPE_HSPA ->
                        "NETWORK TYPE HSPA (4G) Speed: 0.7-1.7 Mbps"
                    TelephonyManager.NETWORK_TYPE_HSUPA ->
                        "NETWORK TYPE HSUPA (3G) Speed: 1-23 Mbps"
                    TelephonyManager.NETWORK_TYPE_UMTS ->
                        "NETWORK TYPE UMTS (3G) Speed: 0.4-7 Mbps"
                    TelephonyManager.NETWORK_TYPE_EVDO_B -> "NETWORK_TYPE_EVDO_B"
                    TelephonyManager.NETWORK_TYPE_HSPAP ->
                        "NETWORK TYPE HSPA+ (4G) Speed: 10-20 Mbps"
                    TelephonyManager.NETWORK_TYPE_IDEN -> "NETWORK TYPE IDEN"
                    TelephonyManager.NETWORK_TYPE_LTE ->
                        "NETWORK TYPE LTE (4G) Speed: 10+ Mbps"
                    TelephonyManager.NETWORK_TYPE_UNKNOWN -> "NETWORK TYPE UNKNOWN"
                    else -> ""
                }
            } else {
                return ""
            }
        }

    }
}
