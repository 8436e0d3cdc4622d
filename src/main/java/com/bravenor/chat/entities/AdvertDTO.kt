package com.bravenor.chat.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * A website advert from the advert service; costPerView coins are earned by watching it for
 * advertiseTime seconds. Passed to WebsiteAdvertActivity as an Intent extra.
 */
data class AdvertDTO(
    val id: Long,
    val title: String?,
    val subtitle: String?,
    val costPerView: Float,
    val advertiseTime: Int,
    val advertiseLink: String,
    val visitedCount: Int,
    val logo: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeFloat(costPerView)
        parcel.writeInt(advertiseTime)
        parcel.writeString(advertiseLink)
        parcel.writeInt(visitedCount)
        parcel.writeString(logo)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AdvertDTO> {
        override fun createFromParcel(parcel: Parcel): AdvertDTO {
            return AdvertDTO(parcel)
        }

        override fun newArray(size: Int): Array<AdvertDTO?> {
            return arrayOfNulls(size)
        }
    }
}
