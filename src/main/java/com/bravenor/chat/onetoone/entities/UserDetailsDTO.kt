/*
 * A user from the user endpoints, made Parcelable so it can travel in an Intent or Bundle.
 */
package com.bravenor.chat.onetoone.entities

import android.os.Parcel
import android.os.Parcelable

data class UserDetailsDTO(
    val userId: Long,
    val nickName: String?,
    val blockChainAddr: String,
    val avtar: String?): Parcelable {
    /**
     * Reads in the exact order writeToParcel writes, because Parcel works by position. A null
     * address makes the assertion throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString()) {
    }

    /**
     * Keep this order in step with the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(userId)
        parcel.writeString(nickName)
        parcel.writeString(blockChainAddr)
        parcel.writeString(avtar)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserDetailsDTO> {
        override fun createFromParcel(parcel: Parcel): UserDetailsDTO {
            return UserDetailsDTO(parcel)
        }

        override fun newArray(size: Int): Array<UserDetailsDTO?> {
            return arrayOfNulls(size)
        }
    }

}
