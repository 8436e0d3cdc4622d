/*
 * Sets up Firebase Remote Config and keeps its values current. getInstance hands out one lazily
 * created manager, and init configures the shared FirebaseRemoteConfig with developer mode off and
 * in-app XML defaults, then starts a fetch. fetchConfig activates whatever a successful fetch
 * returns. init must run before fetchConfig, because fetchConfig reads the lateinit field.
 */
package com.bravenor.chat.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.bravenor.chat.R

class FirebaseConfigManager {
    private lateinit var mFirebaseRemoteConfig: FirebaseRemoteConfig

    companion object {
        private var configurationManager: FirebaseConfigManager? = null


        /**
         * The null check and the creation both happen under the class lock, so concurrent first
         * calls create only one manager.
         */
        fun getInstance(): FirebaseConfigManager {
            synchronized(FirebaseConfigManager::class.java) {
                if (configurationManager == null) {
                    configurationManager = FirebaseConfigManager()
                }
            }
            return configurationManager!!
        }
    }


    fun init(): FirebaseRemoteConfig {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setDeveloperModeEnabled(false)
            .build()
        mFirebaseRemoteConfig.setConfigSettings(configSettings)
        // Defaults from the XML resource answer every lookup until fetched values are activated.
        mFirebaseRemoteConfig.setDefaults(R.xml.xprivate_firebase_config)

        fetchConfig()
        return mFirebaseRemoteConfig

    }

    fun fetchConfig(): Task<Void> {
        // Because init turns developer mode off, this stays 3600 in practice, so a fetch within an
        // hour of the last one is answered from the cache.
        var cacheExpiration: Long = 3600 // 1 hour in seconds
        // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (mFirebaseRemoteConfig.info.configSettings.isDeveloperModeEnabled) {
            cacheExpiration = 0
        }

        val task = mFirebaseRemoteConfig.fetch(cacheExpiration)
            .addOnCompleteListener(OnCompleteListener {
                if (it.isSuccessful) {
                    // After config data is successfully fetched, it must be activated before newly fetched
                    // values are returned.
                    mFirebaseRemoteConfig.activateFetched()

                }
            })
        return task
    }

    /**
     * Parameter names to look up in the config returned by init.
     */
    object ConfigKeys {
        val KEY_FORCE_VERSION = "key_force_version"
        val APP_BASE_URL = "app_base_url"
        val ADVERT_BASE_URL = "advert_base_url"
        val KEY_MAINTENANCE_MESSAGE = "key_maintenance_message"
        val KEY_IS_MAINTENANCE = "key_is_maintenance"
    }
}
