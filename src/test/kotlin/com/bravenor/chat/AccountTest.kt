package com.bravenor.chat

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.bravenor.chat.firebase.XPrivateChatMessagingService
import com.bravenor.chat.home.HomeActivity
import com.bravenor.chat.host.Host
import com.bravenor.chat.registration.CongratsFragment
import com.bravenor.chat.registration.FinishRegistrationFragment
import com.bravenor.chat.registration.RegisterFragment
import com.bravenor.chat.registration.RegistrationActivity
import com.bravenor.chat.registration.TncActivity
import com.bravenor.chat.registration.entities.UserResponseDTO
import com.bravenor.chat.util.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class AccountTest : AppTest() {
    private fun loginScreen(): RegistrationActivity {
        Host.launch()
        return Host.next()!!
    }

    private fun fragment(screen: RegistrationActivity) = screen.supportFragmentManager.findFragmentById(R.id.container)

    private fun registerScreen(): RegistrationActivity = loginScreen().also {
        click(it, R.id.tvSignUp)
        Host.idleUntil { fragment(it) is RegisterFragment }
    }

    /** Fills the sign-up form and confirms the password dialog. */
    private fun register(screen: RegistrationActivity, address: String, password: String, again: String = password) {
        type(screen, R.id.etUsername, address)
        type(screen, R.id.etPassword, password)
        type(screen, R.id.etReenterPassword, again)
        click(screen, R.id.btnRegister)
        Host.idleUntil { true }
        assertEquals(string(R.string.if_password_dialog), dialogMessage())
        tapDialog(DialogInterface.BUTTON_POSITIVE)
    }

    /** The finish-registration step of a user just registered on this device. */
    private fun finishRegistrationScreen(): RegistrationActivity {
        signIn(registerOnServer())
        Host.launch()
        return Host.next()!!
    }

    @Test
    fun loginWithAddressAndPasswordOpensHome() {
        startApp()
        val user = registerOnServer(nickName = "alice${System.nanoTime() % 100000}")
        val login = loginScreen()
        type(login, R.id.etUsername, user.blockChainAddr)
        type(login, R.id.etPassword, "secret1")
        click(login, R.id.btnLogin)

        assertNotNull(Host.next<HomeActivity>())
        assertEquals(user.userId, UserManager.getUserId())
        assertEquals(user.nickName, UserManager.getUserDetails().nickName)
    }

    @Test
    fun loginMistakesShowTheirMessages() {
        startApp()
        val login = loginScreen()
        click(login, R.id.btnLogin)
        assertTrue(toastShows(R.string.str_error_blockchain_addr))

        type(login, R.id.etUsername, registerOnServer().blockChainAddr)
        click(login, R.id.btnLogin)
        assertTrue(toastShows(R.string.str_error_pwd))

        type(login, R.id.etPassword, "wrong1")
        click(login, R.id.btnLogin)
        assertTrue(Host.idleUntil { toastShows(R.string.str_error_login) })
        assertFalse(UserManager.isUserRegistered)
    }

    @Test
    fun registerStoresTheUserAndGoesOnToFinishRegistration() {
        startApp()
        val screen = registerScreen()
        val address = newAddress()
        register(screen, address, "abcde")

        assertTrue(Host.idleUntil { fragment(screen) is FinishRegistrationFragment })
        assertEquals(address, UserManager.getUserDetails().blockChainAddr)
        assertFalse(UserManager.isRegistrationCompleted)
    }

    @Test
    fun registerRulesShowTheirMessagesAndARefusalShowsTheError() {
        startApp()
        val screen = registerScreen()
        val address = newAddress()
        val cases = listOf(
            Triple("", "abcde", R.string.str_error_blockchain_addr),
            Triple("0x12", "abcde", R.string.str_invalid_blockchain_addr),
            Triple(address, "", R.string.str_error_pwd),
            Triple(address, "ab cde", R.string.str_error_pwd_invalid),
            Triple(address, "abcd", R.string.str_error_pwd_length)
        )
        for ((addr, password, message) in cases) {
            register(screen, addr, password)
            assertTrue(string(message), toastShows(message))
        }
        register(screen, address, "abcde", "abcdf")
        assertTrue(toastShows(R.string.str_error_repass))

        register(screen, registerOnServer().blockChainAddr, "abcde")
        assertTrue(Host.idleUntil { toastShows(R.string.str_error_register) })
        assertTrue(fragment(screen) is RegisterFragment)
    }

    @Test
    fun finishRegistrationWithNicknameOnNewDeviceCongratulatesThenAsksForTerms() {
        startApp()
        val screen = finishRegistrationScreen()
        type(screen, R.id.etNickName, "bob_${System.nanoTime() % 100000}")
        click(screen, R.id.btnSave)
        assertTrue(Host.idleUntil { fragment(screen) is CongratsFragment })

        click(screen, R.id.btnContinue)
        assertNotNull(Host.next<TncActivity>())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun finishRegistrationUploadsTheGalleryPictureAndWarnsOfAKnownDevice() {
        startApp()
        val screen = registerScreen()
        // This device's id is already registered with another account.
        assertTrue(Host.idleUntil { UserManager.getDeviceId().isNotEmpty() })
        registerOnServer(deviceId = UserManager.getDeviceId())
        register(screen, newAddress(), "abcde")
        assertTrue(Host.idleUntil { fragment(screen) is FinishRegistrationFragment })
        pickPicture(screen, Uri.parse("content://cloud.example/photos/1"))
        click(screen, R.id.btnSave)
        assertTrue(toastShows(R.string.str_image_select))
        pickPicture(screen)

        val nickName = "carol_${System.nanoTime() % 100000}"
        type(screen, R.id.etNickName, nickName)
        click(screen, R.id.btnSave)
        assertTrue(Host.idleUntil { UserManager.getUserDetails().nickName == nickName })
        assertTrue(UserManager.getUserDetails().avtar.endsWith(".jpg"))
        assertEquals(string(R.string.device_already_registered), dialogMessage())
        tapDialog(DialogInterface.BUTTON_POSITIVE)
        assertNotNull(Host.next<TncActivity>())
    }

    @Test
    fun nicknameMistakesShowTheirMessages() {
        startApp()
        val taken = "dave_${System.nanoTime() % 100000}"
        registerOnServer(nickName = taken)
        val screen = finishRegistrationScreen()
        for ((nickName, message) in listOf("" to R.string.str_error_nickname, "dave smith" to R.string.str_error_valid_username)) {
            type(screen, R.id.etNickName, nickName)
            click(screen, R.id.btnSave)
            assertTrue(toastShows(message))
        }
        type(screen, R.id.etNickName, taken)
        click(screen, R.id.btnSave)
        assertTrue(Host.idleUntil { toastShows(R.string.str_error_nickname_taken) })
        assertTrue(fragment(screen) is FinishRegistrationFragment)
    }

    @Test
    fun acceptingTermsStoresTheirVersionAndOpensHome() {
        startApp()
        signIn(registerOnServer(nickName = "erin_${System.nanoTime() % 100000}", acceptTerms = false))
        val terms = Host.start<TncActivity>(Intent(RuntimeEnvironment.getApplication(), TncActivity::class.java))
        click(terms, R.id.btnIAgree)

        assertNotNull(Host.next<HomeActivity>())
        assertEquals("1", UserManager.getUserDetails().tncVersion)
        assertTrue(UserManager.isRegistrationCompleted)
    }

    @Test
    fun termsRefusedByTheServerShowTheError() {
        startApp()
        signIn(UserResponseDTO(987654321, "nobody", newAddress(), "token", "", "", 0.0, false))
        val terms = Host.start<TncActivity>(Intent(RuntimeEnvironment.getApplication(), TncActivity::class.java))
        click(terms, R.id.btnIAgree)
        assertTrue(Host.idleUntil { toastShows(R.string.str_error_something_went_wrong) })
        assertFalse(UserManager.isRegistrationCompleted)
    }

    @Test
    fun newPushTokenIsStoredThenSentByTheNextLaunchOfARegisteredUser() {
        startApp()
        signIn(registerOnServer(nickName = "fay_${System.nanoTime() % 100000}"))
        Robolectric.buildService(XPrivateChatMessagingService::class.java).create().get().onNewToken("push-token-1")
        assertEquals("push-token-1", UserManager.getDeviceToken())
        assertFalse(UserManager.getDeviceRegistrationStatus())

        Host.launch()
        Host.next<HomeActivity>()
        assertTrue(Host.idleUntil { UserManager.getDeviceId().isNotEmpty() })
        assertFalse(UserManager.getDeviceRegistrationStatus())

        Host.launch()
        assertTrue(Host.idleUntil { UserManager.getDeviceRegistrationStatus() })
    }
}
