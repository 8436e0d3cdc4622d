package com.bravenor.chat

import com.bravenor.chat.home.HomeActivity
import com.bravenor.chat.host.Host
import com.bravenor.chat.registration.RegistrationActivity
import com.bravenor.chat.util.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {
    private fun loginScreen(): RegistrationActivity {
        Host.launch()
        return Host.next()!!
    }

    @Test
    fun loginWithAddressAndPasswordOpensHome() {
        val user = registerOnServer(nickName = "alice${System.nanoTime() % 100000}")
        val login = loginScreen()
        type(login, R.id.etUsername, user.blockChainAddr)
        type(login, R.id.etPassword, "secret1")
        click(login, R.id.btnLogin)

        assertTrue(Host.next<HomeActivity>() != null)
        assertEquals(user.userId, UserManager.getUserId())
        assertEquals(user.nickName, UserManager.getUserDetails().nickName)
    }
}
