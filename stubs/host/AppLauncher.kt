// Stand-in for starting the app on a phone, with Robolectric as the host: the stand-in server starts,
// Android creates XPrivateChatApp and starts SplashActivity from the launcher; when the splash timer
// runs out, the activity the app asks for is started, and so on while the app asks for more. Each
// screen's visible text is printed and its picture saved under target/screens/. Run through JUnit:
// see the README's start command.
package com.bravenor.chat.host

import android.app.Activity
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            println("Stand-in server: http://127.0.0.1:${Host.server.port}/")
        }
    }

    @Test
    fun launch() {
        var screen: Activity? = Host.launch()
        var count = 0
        while (screen != null) {
            Host.idleUntil(500) { false }
            count++
            println("== Screen $count: ${screen.javaClass.simpleName}")
            Host.screenText(screen).forEach { println("   $it") }
            val picture = File("target/screens/$count-${screen.javaClass.simpleName}.png")
            Host.screenshot(screen, picture)
            println("   (picture: $picture)")
            screen = Host.next(5_000)
        }
    }

    @After
    fun finish() = Host.finishAll()
}
