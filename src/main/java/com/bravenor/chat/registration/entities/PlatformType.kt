/*
 * Lists the device platforms a DeviceToken can name; ANDROID is the only value.
 */
package com.bravenor.chat.registration.entities

enum class PlatformType {
    ANDROID
}
