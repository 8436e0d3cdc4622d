package com.bravenor.chat.db.entities

import android.os.Parcel
import android.os.Parcelable

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A user this one chats with. Passed to ChatActivity as an Intent extra; as a data class, lists
 * compare users by value.
 */
@Entity(tableName = "users")
data class User(
    @PrimaryKey
    @ColumnInfo(name = "user_id") var userId: Long,
    @ColumnInfo(name = "nick_name") var nickName: String?,
    @ColumnInfo(name = "avtar") var avtar: String?,
    @ColumnInfo(name = "block_chain_addr") var blockChainAddr: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(userId)
        parcel.writeString(nickName)
        parcel.writeString(avtar)
        parcel.writeString(blockChainAddr)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(parcel)
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }
}
