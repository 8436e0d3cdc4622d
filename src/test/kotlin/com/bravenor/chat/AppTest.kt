package com.bravenor.chat

import com.bravenor.chat.db.AppDatabase
import com.bravenor.chat.host.Host
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test runs the app as a fresh install against the stand-in server. Room's database outlives
 * the app between tests of one run, so its tables are emptied first.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            Host.server
        }
    }

    @Before
    fun emptyDatabase() = AppDatabase.instance.clearAllTables()

    @After
    fun finishActivities() = Host.finishAll()
}
