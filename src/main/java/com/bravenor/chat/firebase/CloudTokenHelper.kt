/*
 * Gives Firebase messaging code one shared entry point for device-token bookkeeping. Registration
 * flags and the stored token are read and written through UserManager, while registerTokenToServer
 * passes the token and device id to RegistrationRepository; the private constructor leaves the
 * companion's cloudTokenHelper as the only instance.
 */
package com.bravenor.chat.firebase

import com.bravenor.chat.registration.RegistrationRepository
import com.bravenor.chat.util.UserManager

import io.reactivex.disposables.CompositeDisposable

class CloudTokenHelper private constructor() {
    companion object {
        val cloudTokenHelper = CloudTokenHelper()
    }

    fun isUserRegistered(): Boolean {
        return UserManager.isUserRegistered
    }

    fun isTokenRegisteredToServer(): Boolean {
        return UserManager.getDeviceRegistrationStatus()
    }

    fun setDeviceRegistrationStatus(status: Boolean) {
        UserManager.setDeviceRegistrationStatus(status)
    }

    fun registerTokenToServer(token: String, deviceId: String) {
        RegistrationRepository.getInstance(CompositeDisposable())
            .registerDeviceDetails(token, deviceId)
    }

    fun saveDeviceToken(token: String) {
        UserManager.saveDeviceToken(token)
    }
}
