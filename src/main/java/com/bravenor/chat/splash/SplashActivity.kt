/*
 * Shows a fullscreen splash screen with a fixed version label and then decides which screen comes
 * next. In onCreate it starts clearing Glide's disk cache on a background thread, makes sure a
 * device id and an FCM token are stored, and registers the token with the server when a registered
 * user has not sent it yet. A Timer task then runs once after 2000 ms. It reads remote config for
 * a maintenance flag and a required version code, starts at most one next activity and finishes
 * the splash. onDestroy cancels the timer, so the task does not run once the splash is gone.
 */
package com.bravenor.chat.splash

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.bravenor.chat.R
import com.bravenor.chat.firebase.CloudTokenHelper
import com.bravenor.chat.firebase.FirebaseConfigManager
import com.bravenor.chat.forceupdate.ForceUpdateActivity
import com.bravenor.chat.home.HomeActivity
import com.bravenor.chat.registration.MaintenanceActivity
import com.bravenor.chat.registration.RegistrationActivity
import com.bravenor.chat.util.AppUtil
import com.bravenor.chat.util.CrashManager
import com.bravenor.chat.util.TextUtility
import com.bravenor.chat.util.UserManager
import java.util.Timer
import java.util.TimerTask

class SplashActivity : AppCompatActivity() {
    private val timer = Timer()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before setContentView below, because Android rejects window features
        // requested after the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        clearCache()
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash)
        val textViewVersionName = findViewById<TextView>(R.id.tvVersionName)
        val versionName = "1.0.2"
        textViewVersionName.text = versionName
        //if device id is null, generate new one
        if (TextUtility.isEmpty(UserManager.getDeviceId())) AppUtil.fetchUniqueDeviceId()
        // The device id is checked first, so the token registration below sees whatever both calls
        // have stored in UserManager by then.
        if (TextUtility.isEmpty(UserManager.getDeviceToken())) AppUtil.getFCMToken(this)

        // The token is sent only for a registered user whose token is not yet marked as
        // registered, and only when both the device id and the token are non-empty.
        if (CloudTokenHelper.cloudTokenHelper.isUserRegistered() && !CloudTokenHelper.cloudTokenHelper.isTokenRegisteredToServer() &&
                !TextUtility.isEmpty(UserManager.getDeviceId()) && !TextUtility.isEmpty(UserManager.getDeviceToken())
        ) {
            CloudTokenHelper.cloudTokenHelper.registerTokenToServer(UserManager.getDeviceToken(), UserManager.getDeviceId())
        }

        // Runs once after 2000 ms on the Timer's background thread, not the main thread, unless the
        // splash is destroyed first. Remote config values are whatever is active at that moment.
        timer.schedule(object : TimerTask() {
            override fun run() {
                val forceUpdate: Boolean
                try {
                    val requiredVersionCode = FirebaseRemoteConfig.getInstance().getLong(FirebaseConfigManager.ConfigKeys.KEY_FORCE_VERSION)
                    val isMaintenance = FirebaseRemoteConfig.getInstance().getBoolean(FirebaseConfigManager.ConfigKeys.KEY_IS_MAINTENANCE)
                    val packageInfo = packageManager.getPackageInfo(packageName, 0)

                    val currentVersionCode: Long
                    // longVersionCode exists only from API 28 (P); older devices fall back to the
                    // int versionCode. For example, a current code of 4 against a required code of
                    // 5 leads to ForceUpdateActivity.
                    currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        packageInfo.longVersionCode
                    } else {
                        packageInfo.versionCode.toLong()
                    }


                    // Maintenance is checked before the version comparison. Both the maintenance
                    // and force-update branches set forceUpdate to true, which blocks every
                    // registration and home branch below, so only one screen is started.
                    forceUpdate = if (isMaintenance) {
                        val intent = Intent(applicationContext, MaintenanceActivity::class.java)
                        startActivity(intent)
                        true
                    } else {
                        if (currentVersionCode < requiredVersionCode) {
                            val intent = Intent(applicationContext, ForceUpdateActivity::class.java)
                            startActivity(intent)
                            true
                        } else false
                    }

                    //start registration activity on if user is not already registered
                    if (!UserManager.isUserRegistered && !forceUpdate) {
                        startActivity(
                                Intent(applicationContext, RegistrationActivity::class.java)
                        )
                    } else if (UserManager.isUserRegistered && !UserManager.isRegistrationCompleted && !forceUpdate) {
                        // A user who is registered but has not completed registration goes back to
                        // RegistrationActivity, with a target extra that asks it to finish
                        // registration.
                        val intent = Intent(applicationContext, RegistrationActivity::class.java)
                        intent.putExtra(RegistrationActivity.Param.PARAM_TARGET, RegistrationActivity.Param.TARGET_FINISH_REG)
                        startActivity(intent)

                    } else if (UserManager.isUserRegistered && !forceUpdate) {
                        startActivity(
                                Intent(applicationContext, HomeActivity::class.java)
                        )
                    }

                    // The splash is closed after any outcome, including maintenance and force
                    // update. If getPackageInfo throws, the catch below only logs the error, and
                    // the splash stays open without starting a next screen.
                    finish()
                } catch (ex: PackageManager.NameNotFoundException) {
                    CrashManager.logError(ex)

                }

            }
        }, 2000)


    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here drops the pending 2000 ms task, so it cannot start another activity or
        // call finish on a destroyed splash.
        timer.cancel()
    }

    /**
     * Glide's clearDiskCache has to run off the main thread, so it runs on a plain new Thread. Any
     * exception is logged and does not reach the caller.
     */
    private fun clearCache() {

        Thread {
            try {
                Glide.get(this@SplashActivity).clearDiskCache()
            } catch (ex: Exception) {
                CrashManager.logError(ex)
            }
        }.start()

    }
}
