// Stand-in for the Android host's part, with Robolectric playing the phone: it starts the stand-in
// server and publishes its address through the remote-config settings, starts SplashActivity as the
// launcher does, starts each activity that the app asks for, runs the main looper while the app's
// background work comes back, and reads what a screen shows.
package com.bravenor.chat.host

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.bravenor.chat.splash.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import java.io.File
import java.time.Duration

object Host {
    /** Started once, before the app reads its settings: on -Dserver.port, else on any free port. */
    val server: StubServer by lazy {
        StubServer.start(Integer.getInteger("server.port", 0)).also {
            System.setProperty("app_base_url", "http://127.0.0.1:${it.port}/messageservice/")
            System.setProperty("advert_base_url", "http://127.0.0.1:${it.port}/advertservice/")
        }
    }

    private val controllers = ArrayList<ActivityController<out Activity>>()

    /**
     * Runs the main looper, its clock moving on ten times as fast as real time, until the condition
     * holds; false when it still doesn't after the timeout (real time).
     */
    fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    /** Starts the app from the launcher, once the start-up work that Application.onCreate posted has run. */
    fun launch(): Activity {
        val application = RuntimeEnvironment.getApplication()
        idleUntil { true }
        return start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(application, SplashActivity::class.java.name))
    }

    /** Creates, starts and resumes the activity that the intent names, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): T {
        val type = Class.forName(intent.component!!.className) as Class<T>
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers.add(controller)
        return controller.get()
    }

    /** The next activity the app asked for, started; null when it asks for none within the timeout. */
    fun <T : Activity> next(timeoutMillis: Long = 10_000): T? {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        idleUntil(timeoutMillis) { application.nextStartedActivity.also { intent = it } != null }
        return intent?.let { if (it.component == null) null else start<T>(it) }
    }

    /** Intents the app sent to other apps (share, store link) are not started: the caller reads them. */
    fun nextIntent(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Ends every activity started here, so none keeps listening after a run. */
    fun finishAll() {
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        controllers.clear()
    }

    /** The visible texts of the activity, or of the dialog in front of it: hints in brackets. */
    fun screenText(activity: Activity): List<String> {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val root = dialog?.window?.decorView ?: activity.window.decorView
        return texts(root)
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is EditText && view.text.isEmpty() -> listOfNotNull(view.hint?.let { "[$it]" })
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }

    /** Saves the screen as a PNG; only Robolectric's native graphics draw it. */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
