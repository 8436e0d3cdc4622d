/*
 * Room entity for one chat_master row, keyed by chat_id, that can also be passed through an
 * Android Parcel. The hand-written Parcel code writes and reads five fields in one fixed order.
 */
package com.bravenor.chat.db.entities

import android.os.Parcel
import android.os.Parcelable

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "chat_master",
    indices = [Index(value = ["chat_id"], unique = true)]
)
class ChatMaster constructor(
    @PrimaryKey
    @ColumnInfo(name = "chat_id") var chatId : Long,
    @ColumnInfo(name = "user_id") var userId : Long,
    @ColumnInfo(name = "entry_time") var entryTime : Long,
    @ColumnInfo(name = "is_history_fetched") var isHistoryFetched : Boolean,
    @ColumnInfo(name = "last_activity_time") var lastActivityTime : Long
) : Parcelable {
    /**
     * Reads the fields in the exact order writeToParcel writes them. Changing one order without
     * the other shifts every later value into the wrong field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readByte() != 0.toByte(),
        parcel.readLong()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(chatId)
        parcel.writeLong(userId)
        parcel.writeLong(entryTime)
        // The flag travels as one byte, 1 for true and 0 for false. The reading constructor treats
        // any nonzero byte as true.
        parcel.writeByte(if (isHistoryFetched) 1 else 0)
        parcel.writeLong(lastActivityTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds a Parcelable's creator under the name CREATOR, so this companion must keep
     * that name.
     */
    companion object CREATOR : Parcelable.Creator<ChatMaster> {
        override fun createFromParcel(parcel: Parcel): ChatMaster {
            return ChatMaster(parcel)
        }

        override fun newArray(size: Int): Array<ChatMaster?> {
            return arrayOfNulls(size)
        }
    }
}
