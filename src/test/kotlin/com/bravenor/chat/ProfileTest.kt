/*
 * Robolectric tests that drive the app's profile screens the way a user would: the password gate
 * in front of profile editing, saving a nickname, address and picture, the validation messages,
 * changing the password, and the dashboard's page menu. Each test calls startApp and signs in a
 * freshly registered account before it opens any screen. The helpers share one pattern: a click
 * posts work to the main looper, and Host.idleUntil runs that looper until the expected toast,
 * dialog state or finished activity appears. Checks the app makes on the phone are asserted at
 * once, while those that need a server reply are wrapped in idleUntil.
 */
package com.bravenor.chat

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.bravenor.chat.home.HomeActivity
import com.bravenor.chat.host.Host
import com.bravenor.chat.ieodashboard.IEODashboardActivity
import com.bravenor.chat.registration.EditProfileActivity
import com.bravenor.chat.registration.RegistrationRepository
import com.bravenor.chat.registration.entities.LoginRequestDTO
import com.bravenor.chat.registration.entities.UserResponseDTO
import com.bravenor.chat.util.UserManager
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class ProfileTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Computed anew on each read, so two mentions in one test give different numbers; the wes_
     * nicknames in the mistake cases are not the one that was registered.
     */
    private val unique get() = System.nanoTime() % 1000000

    /**
     * Fields are set in the order given; an id that the dialog lacks makes findViewById return
     * null and the test fails.
     */
    private fun fill(dialog: Dialog, vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> dialog.findViewById<EditText>(id).setText(text) }

    private fun submit(dialog: Dialog) {
        dialog.findViewById<View>(R.id.btnSubmit).performClick()
        // The condition is already true, so this runs a single 100 ms step of the looper: enough
        // for posted click handling, not for a network reply.
        Host.idleUntil { true }
    }

    /** Edit profile opened from the drawer, past its password gate. */
    private fun editProfile(home: HomeActivity): EditProfileActivity {
        // Chooses the drawer item as a tap would, without opening the drawer.
        home.findViewById<NavigationView>(R.id.navBar).menu.performIdentifierAction(R.id.nav_edit_profile, 0)
        // Host.next waits up to ten seconds for the requested activity and starts it through
        // onResume; the !! fails the test when nothing was asked for.
        val edit = Host.next<EditProfileActivity>()!!
        // The gate is the dialog the new activity showed while it was being created.
        val gate = ShadowDialog.getLatestDialog()
        fill(gate, R.id.etPassword to "secret1")
        submit(gate)
        // An accepted password closes the gate; waiting here lets the server's answer arrive
        // first.
        assertTrue(Host.idleUntil { !gate.isShowing })
        return edit
    }

    /**
     * Started directly, not via Host.next, so that its result can be delivered by hand later.
     */
    private fun home(): HomeActivity = Host.start(Intent(app, HomeActivity::class.java))

    /**
     * Talks to the web service directly and blocks for the reply; the server's login route
     * compares the stored password, so this shows which password is current.
     */
    private fun login(user: UserResponseDTO, password: String) =
        RegistrationRepository.registrationWebService.loginUser(LoginRequestDTO(password, user.blockChainAddr)).blockingGet()

    @Test
    fun passwordGateRefusesAWrongPassword() {
        startApp()
        signIn(registerOnServer(nickName = "tia_$unique"))
        // Opened without going through the drawer, so the gate is the latest dialog.
        val edit = Host.start<EditProfileActivity>(Intent(app, EditProfileActivity::class.java))
        val gate = ShadowDialog.getLatestDialog()
        // An empty field is refused on the phone, which is why this toast is asserted without
        // waiting.
        submit(gate)
        assertTrue(toastShows(R.string.please_enter_your_password))
        fill(gate, R.id.etPassword to "wrong1")
        submit(gate)
        assertTrue(Host.idleUntil { toastShows(R.string.str_invalid_password) })
        // A wrong password leaves the gate open for another attempt.
        assertTrue(gate.isShowing)

        gate.findViewById<View>(R.id.btnCancel).performClick()
        assertTrue(edit.isFinishing)
    }

    @Test
    fun savedProfileReturnsOkAndRefreshesTheDrawerThenAPictureIsUploaded() {
        startApp()
        signIn(registerOnServer(nickName = "uma_$unique"))
        val home = home()
        val edit = editProfile(home)
        // The nickname field starts out filled with the stored profile.
        assertEquals(UserManager.getUserDetails().nickName, edit.findViewById<EditText>(R.id.etNickName).text.toString())
        val nickName = "uma_new_$unique"
        val address = newAddress()
        type(edit, R.id.etNickName, nickName)
        type(edit, R.id.etBlockchainAddr, address)
        click(edit, R.id.btnSave)
        assertTrue(Host.idleUntil { edit.isFinishing })
        assertTrue(toastShows(R.string.str_profile_updated))
        // The result code is what Home's refresh depends on below.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertEquals(nickName, UserManager.getUserDetails().nickName)
        assertEquals(address, UserManager.getUserDetails().blockChainAddr)

        // Android hands the result back to Home, which rebuilds its drawer header.
        shadowOf(home).receiveResult(Intent(home, EditProfileActivity::class.java), Activity.RESULT_OK, null)
        // The first header view holds the nickname and address lines.
        val header = home.findViewById<NavigationView>(R.id.navBar).getHeaderView(0)
        assertEquals(nickName, header.findViewById<TextView>(R.id.title_drawer).text)
        assertEquals(address, header.findViewById<TextView>(R.id.tvBlockchainAddr).text)

        val again = editProfile(home)
        // A picture whose address gives no file, or a file that is no picture, stops the save with a message.
        pickPicture(again, Uri.parse("content://cloud.example/photos/1"))
        click(again, R.id.btnSave)
        assertTrue(toastShows(R.string.str_image_select))
        // Clears the toasts shown so far, so the next check cannot pass on the earlier message.
        ShadowToast.reset()
        // A file named .png that holds only text.
        pickPicture(again, Uri.fromFile(File(again.cacheDir, "notes.png").apply { writeText("no picture") }))
        click(again, R.id.btnSave)
        assertTrue(toastShows(R.string.str_image_select))
        assertFalse(again.isFinishing)
        pickPicture(again)
        click(again, R.id.btnSave)
        assertTrue(Host.idleUntil { again.isFinishing })
        // The server names every upload with a random name ending in .jpg, whatever type was sent.
        assertTrue(UserManager.getUserDetails().avtar.endsWith(".jpg"))
        assertEquals(nickName, UserManager.getUserDetails().nickName)

        // The refreshed header draws the uploaded red picture, from the message service, not the grey placeholder.
        shadowOf(home).receiveResult(Intent(home, EditProfileActivity::class.java), Activity.RESULT_OK, null)
        val avatar = header.findViewById<View>(R.id.profile_img)
        // Red above 200 with green below 60 rules out grey, whose channels are equal: a grey of
        // 210 has green 210, far above 60.
        assertTrue(Host.idleUntil { middleColour(avatar).let { Color.red(it) > 200 && Color.green(it) < 60 } })
    }

    /** The colour in the middle of what the view draws. */
    private fun middleColour(view: View): Int {
        // createBitmap throws on a zero width or height, so a view not yet laid out still gives a
        // 1×1 bitmap.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // For a 120×80 bitmap this reads pixel (60, 40).
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    @Test
    fun profileMistakesShowTheirMessages() {
        startApp()
        // Another account owns this nickname; only its name is kept.
        val taken = registerOnServer(nickName = "vic_$unique").nickName
        signIn(registerOnServer(nickName = "wes_$unique"))
        val edit = editProfile(home())
        // Each case breaks one rule, given as nickname, address and the message expected.
        val cases = listOf(
            Triple("", newAddress(), R.string.str_error_nickname),
            Triple("wes jr", newAddress(), R.string.str_error_valid_username),
            Triple("wes_$unique", "", R.string.str_error_blockchain_addr),
            Triple("wes_$unique", "0x1234", R.string.str_invalid_blockchain_addr)
        )
        for ((nickName, address, message) in cases) {
            type(edit, R.id.etNickName, nickName)
            type(edit, R.id.etBlockchainAddr, address)
            click(edit, R.id.btnSave)
            // Each of these is refused without a server reply, so the toast is checked at once.
            assertTrue(string(message), toastShows(message))
        }
        type(edit, R.id.etNickName, taken)
        type(edit, R.id.etBlockchainAddr, newAddress())
        click(edit, R.id.btnSave)
        // The server refuses a nickname that another account holds, comparing without case, so
        // this toast comes only after its reply.
        assertTrue(Host.idleUntil { toastShows(R.string.str_error_nickname_taken) })
        assertFalse(edit.isFinishing)
    }

    @Test
    fun changePasswordChecksItsFieldsThenChangesIt() {
        startApp()
        val user = signIn(registerOnServer(nickName = "xia_$unique"))
        val edit = editProfile(home())
        click(edit, R.id.tvChangePassword)
        val dialog = ShadowDialog.getLatestDialog()
        // Each case gives current, new and confirmation passwords. The four-letter case is refused
        // for length while five letters go on to later checks, so five is enough here.
        val cases = listOf(
            listOf("", "abcde", "abcde") to R.string.str_current_password,
            listOf("secret1", "", "abcde") to R.string.str_new_password,
            listOf("secret1", "abcde", "") to R.string.str_confirm_password,
            listOf("secret1", "ab cde", "ab cde") to R.string.str_error_pwd_invalid,
            listOf("secret1", "abcd", "abcd") to R.string.str_error_pwd_length,
            listOf("secret1", "abcde", "abcdf") to R.string.str_error_repass,
            listOf("wrong99", "abcde", "abcde") to R.string.str_error_changing_password
        )
        // The same dialog is used for every case, so a refusal must leave it open.
        for ((fields, message) in cases) {
            fill(dialog, R.id.etCurrentPassword to fields[0], R.id.etNewPassword to fields[1], R.id.etConfirmPassword to fields[2])
            submit(dialog)
            // Waiting is needed for the last case only, where the server compares the current
            // password and refuses a wrong one.
            assertTrue(string(message), Host.idleUntil { toastShows(message) })
        }
        fill(dialog, R.id.etCurrentPassword to "secret1", R.id.etNewPassword to "newpass", R.id.etConfirmPassword to "newpass")
        submit(dialog)
        assertTrue(Host.idleUntil { toastShows(R.string.str_password_changed) })
        assertFalse(dialog.isShowing)
        // Logging in with the new password returns the same account.
        assertEquals(user.userId, login(user, "newpass").userId)
    }

    @Test
    fun dashboardOpensLoginAndItsMenuLoadsEachPage() {
        startApp()
        signIn(registerOnServer(nickName = "yul_$unique"))
        val dashboard = Host.start<IEODashboardActivity>(Intent(app, IEODashboardActivity::class.java))
        val web = shadowOf(dashboard.findViewById<WebView>(R.id.wvXPrivateWebsite))
        assertEquals("https://dashboard.example/login", web.lastLoadedUrl)

        val menu = dashboard.findViewById<View>(R.id.llMenu)
        // The loaded-page label opens and closes the menu.
        click(dashboard, R.id.tvLoadedMenu)
        assertEquals(View.VISIBLE, menu.visibility)
        val entry = dashboard.findViewById<TextView>(R.id.buyToken)
        click(dashboard, R.id.buyToken)
        // Each menu entry keeps its page address in its tag.
        assertEquals(entry.tag, web.lastLoadedUrl)
        assertEquals(entry.text, dashboard.findViewById<TextView>(R.id.tvLoadedMenu).text)
        assertEquals(View.GONE, menu.visibility)
        click(dashboard, R.id.tvLoadedMenu)
        // Two taps open and then close the menu again.
        click(dashboard, R.id.tvLoadedMenu)
        assertEquals(View.GONE, menu.visibility)
    }
}
