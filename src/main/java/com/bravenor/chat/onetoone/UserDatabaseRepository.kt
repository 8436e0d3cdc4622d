/*
 * Forwards user inserts and reads to the user DAO from AppDatabase.instance; each getInstance call
 * makes a new wrapper. All calls return plain values and run on the caller's thread.
 */
package com.bravenor.chat.onetoone

import com.bravenor.chat.db.AppDatabase
import com.bravenor.chat.db.dao.UserMasterDAO
import com.bravenor.chat.db.entities.User

class UserDatabaseRepository private constructor() {

    private val userMasterDao: UserMasterDAO

    init {
        this.userMasterDao = AppDatabase.instance.userMasterDAO()
    }

    companion object {

        fun getInstance(): UserDatabaseRepository {
            return UserDatabaseRepository()
        }

    }

    fun saveUsers(userMasterList: List<User>) {
        userMasterDao.insertUsers(userMasterList)
    }

    fun saveUser(user: User) {
        userMasterDao.insert(user)
    }

    fun getAllUsers(): List<User> {
        return userMasterDao.loadAllUsers()
    }

    /**
     * Null when the DAO finds no user with this id.
     */
    fun getUserDetails(userId: Long): User? {
        return userMasterDao.getUser(userId)
    }

}
