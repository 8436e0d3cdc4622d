package com.bravenor.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bravenor.chat.db.AppDatabase
import com.bravenor.chat.host.Host
import com.bravenor.chat.registration.RegistrationRepository
import com.bravenor.chat.registration.entities.RegisterRequestDTO
import com.bravenor.chat.registration.entities.TncDTO
import com.bravenor.chat.registration.entities.UpdateUserRequestDTO
import com.bravenor.chat.registration.entities.UserResponseDTO
import com.bravenor.chat.util.UserManager
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import java.io.File
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Each test starts the app as a fresh install against the stand-in server, after publishing the
 * remote config values it needs.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    private val published = ArrayList<String>()

    companion object {
        private var lastAddress = System.nanoTime()

        @JvmStatic
        @BeforeClass
        fun startServer() {
            Host.server
        }

        /** A blockchain address no test used before in this run: 0x and 40 hex digits. */
        fun newAddress() = "0x%040x".format(++lastAddress)
    }

    /** A user registered on the stand-in server through the app's own web service. */
    fun registerOnServer(nickName: String? = null, password: String = "secret1", acceptTerms: Boolean = nickName != null,
                         deviceId: String = "device-${++lastAddress}"): UserResponseDTO {
        val service = RegistrationRepository.registrationWebService
        var user = service.registerUser(RegisterRequestDTO(password, newAddress(), deviceId)).blockingGet()
        if (nickName != null) {
            user = service.updateUserDetails(UpdateUserRequestDTO(user.userId, nickName, "", user.blockChainAddr)).blockingGet()
        }
        if (acceptTerms) {
            user.tncVersion = service.saveTncDetails(TncDTO(user.userId, "1")).blockingGet().tncVersion
        }
        return user
    }

    /** The state a login leaves: the user stored on this device. */
    fun signIn(user: UserResponseDTO): UserResponseDTO = user.also { UserManager.saveUserDetails(it) }

    fun type(screen: Activity, id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    fun click(screen: Activity, id: Int) = screen.findViewById<View>(id).performClick()

    /** Taps a button of the dialog in front: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    fun tapDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        Host.idleUntil { true }
    }

    fun dialogMessage(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /** Taps the avatar and hands back the picked address, by default a new picture, a red one, as the gallery's result. */
    fun pickPicture(screen: Activity, picked: Uri? = null) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        click(screen, R.id.ivAvtar)
        val picker = shadowOf(screen).nextStartedActivityForResult
        val picture = File(screen.cacheDir, "picked.png")
        val red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        picture.outputStream().use { red.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked ?: Uri.fromFile(picture)))
    }

    fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    /** Waits for the toast with that message; false if another one, or none, shows. */
    fun toastShows(id: Int): Boolean = Host.idleUntil { ShadowToast.getLatestToast() != null } &&
        ShadowToast.getTextOfLatestToast() == string(id)

    /**
     * Publishes the settings, then Android creates XPrivateChatApp, which fetches and activates them.
     * Room's database outlives the app between tests of one run, so its tables are emptied.
     */
    fun startApp(vararg settings: Pair<String, String>) {
        settings.forEach { (key, value) -> System.setProperty(key, value).also { published.add(key) } }
        RuntimeEnvironment.getApplication()
        Host.idleUntil { true }
        AppDatabase.instance.clearAllTables()
    }

    @After
    fun finish() {
        Host.finishAll()
        published.forEach { System.clearProperty(it) }
    }
}
