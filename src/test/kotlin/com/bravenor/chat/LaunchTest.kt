/*
 * Covers what happens at launch: the splash screen's path to login, resuming registration until
 * terms are accepted, and the maintenance and forced-update gates. Settings are passed to startApp
 * as key and value pairs, and Host.launch starts the splash. Each test then reads the screen the
 * app moved to with Host.next or Host.nextIntent. One test instead checks that uncaught errors
 * still reach the handler installed before the app started.
 */
package com.bravenor.chat

import android.content.Intent
import android.widget.TextView
import com.bravenor.chat.forceupdate.ForceUpdateActivity
import com.bravenor.chat.home.HomeActivity
import com.bravenor.chat.host.Host
import com.bravenor.chat.registration.FinishRegistrationFragment
import com.bravenor.chat.registration.LoginFragment
import com.bravenor.chat.registration.MaintenanceActivity
import com.bravenor.chat.registration.RegistrationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

class LaunchTest : AppTest() {
    @Test
    fun freshInstallGoesFromSplashToLogin() {
        startApp()
        val splash = Host.launch()
        // The splash shows the app's version name.
        assertEquals("1.0.2", splash.findViewById<TextView>(R.id.tvVersionName).text)

        val registration = Host.next<RegistrationActivity>()!!
        assertTrue(registration.supportFragmentManager.findFragmentById(R.id.container) is LoginFragment)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun storedUserResumesRegistrationUntilTermsAreAccepted() {
        startApp()
        val user = signIn(registerOnServer())
        Host.launch()
        val registration = Host.next<RegistrationActivity>()!!
        // A stored user whose terms version is not yet set is sent to registration with
        // param_target set to finish registration.
        assertEquals("target_finish_reg", registration.intent.getStringExtra("param_target"))
        assertTrue(registration.supportFragmentManager.findFragmentById(R.id.container) is FinishRegistrationFragment)

        // Once tncVersion is 1, the same stored user goes straight to home.
        signIn(user.apply { tncVersion = "1" })
        Host.launch()
        assertNotNull(Host.next<HomeActivity>())
    }

    @Test
    fun anUncaughtErrorIsHandedOnToTheHandlerBeforeTheApps() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = ArrayList<Throwable>()
        // A recording handler is installed before startApp, so the app's own handler is the one
        // that must pass each error on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> handedOn.add(error) }
        try {
            startApp()
            val error = IllegalStateException("broken")
            thread { throw error }.join()
            assertEquals(listOf(error), handedOn)
        } finally {
            // The earlier handler is put back even if an assertion fails, so later tests are not
            // left with the recording one.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun maintenanceComesBeforeEverythingAndOkClosesIt() {
        // A forced version of 99 is also set, to show that maintenance is checked first and stops
        // the launch there.
        startApp("key_is_maintenance" to "true", "key_maintenance_message" to "Back at noon", "key_force_version" to "99")
        Host.launch()
        val maintenance = Host.next<MaintenanceActivity>()!!
        // No second screen follows, so the update check never runs while in maintenance.
        assertNull(Host.nextIntent())
        assertEquals("Back at noon", maintenance.findViewById<TextView>(R.id.tvMessage).text)

        click(maintenance, R.id.btnOK)
        assertTrue(maintenance.isFinishing)
    }

    @Test
    fun versionBelowPublishedMinimumForcesUpdateThroughTheStore() {
        // A published minimum of 4 is expected to be above the installed version code.
        startApp("key_force_version" to "4")
        Host.launch()
        val forceUpdate = Host.next<ForceUpdateActivity>()!!
        assertNull(Host.nextIntent())

        click(forceUpdate, R.id.btnUpdate)
        val store = Host.nextIntent()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(string(R.string.str_playstore_link), store.dataString)

        // With no app to open the link, the failure is only logged and the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        click(forceUpdate, R.id.btnUpdate)
        // The second tap starts nothing, and the failure leaves the update screen open.
        assertNull(Host.nextIntent())
        assertFalse(forceUpdate.isFinishing)
    }
}
