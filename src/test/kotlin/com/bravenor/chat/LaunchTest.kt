package com.bravenor.chat

import android.widget.TextView
import com.bravenor.chat.host.Host
import com.bravenor.chat.registration.LoginFragment
import com.bravenor.chat.registration.RegistrationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTest() {
    @Test
    fun freshInstallGoesFromSplashToLogin() {
        val splash = Host.launch()
        assertEquals("1.0.2", splash.findViewById<TextView>(R.id.tvVersionName).text)

        val registration = Host.next<RegistrationActivity>()!!
        assertTrue(registration.supportFragmentManager.findFragmentById(R.id.container) is LoginFragment)
        assertTrue(splash.isFinishing)
    }
}
