/*
 * Room access to the users table. Both inserts use IGNORE, so a user that clashes with an existing
 * row on a unique key leaves that row as it is. getUser returns null when no row has the given
 * user_id.
 */
package com.bravenor.chat.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.bravenor.chat.db.entities.User

import kotlin.jvm.JvmSuppressWildcards

@Dao
interface UserMasterDAO {
    @Query("SELECT * FROM users")
    fun loadAllUsers(): List<User>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    @JvmSuppressWildcards
    fun insert(userMaster: User)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    @JvmSuppressWildcards
    fun insertUsers(userList: List<User>)

    @Query("SELECT * FROM users where user_id=:userId")
    fun getUser(userId: Long): User?
}
