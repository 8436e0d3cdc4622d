/*
 * Describes one user's device and its push token, with app version, manufacturer, model, platform
 * and OS name and version.
 */
package com.bravenor.chat.registration.entities

data class DeviceToken(
        val appVersionCode: String, val deviceId: String, val deviceManufacturer: String,
        val deviceModel: String, val devicePlatform: PlatformType, val deviceToken: String,
        val osname: String, val osversion: String, val userId: Long)
