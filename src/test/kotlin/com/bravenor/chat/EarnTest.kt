/*
 * Drives the earning flow end to end against the app as started by the AppTest helpers: the Earn
 * tab's advert list and its empty and error messages, the advert screen's countdown and wallet
 * credit, and the paged transaction history. Helpers start a screen through Host, then poll with
 * Host.idleUntil until a view shows the awaited state, so every assertion runs only after the
 * asynchronous work it depends on. Each test calls startApp before signing in, and signs in before
 * opening a screen, because the screens read the signed-in user from UserManager.
 */
package com.bravenor.chat

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravenor.chat.advert.WebsiteAdvertActivity
import com.bravenor.chat.entities.AdvertDTO
import com.bravenor.chat.home.HomeActivity
import com.bravenor.chat.host.Host
import com.bravenor.chat.registration.RegistrationRepository
import com.bravenor.chat.registration.entities.TransactionRequestDTO
import com.bravenor.chat.registration.entities.UserResponseDTO
import com.bravenor.chat.transactions.UserTransactionActivity
import com.bravenor.chat.util.UserManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

class EarnTest : AppTest() {
    /**
     * A getter rather than a stored value, so every use reads the application of the current
     * Robolectric run.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Home with the Earn tab chosen, once its advert list has answered. */
    private fun earnTab(): HomeActivity {
        val home = Host.start<HomeActivity>(Intent(app, HomeActivity::class.java))
        home.findViewById<BottomNavigationView>(R.id.bottomNavBar).selectedItemId = R.id.navigation_earn_token
        // Waits until the empty-state view exists and the spinner is gone, because only then has
        // the list's request finished, whether it succeeded, came back empty or failed.
        Host.idleUntil { home.findViewById<View>(R.id.tvNoAdvert) != null && home.findViewById<View>(R.id.pbLoading).visibility == View.GONE }
        return home
    }

    /**
     * Returns the message only while it is visible and null otherwise, so a test can tell a shown
     * message from a hidden one that still holds old text.
     */
    private fun noAdvertText(home: HomeActivity) = home.findViewById<TextView>(R.id.tvNoAdvert).takeIf { it.visibility == View.VISIBLE }?.text

    /**
     * Works only for rows already laid out; the double-bang fails the test if the position has no
     * view holder yet.
     */
    private fun row(list: RecyclerView, position: Int, id: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id)

    /**
     * The nanoTime remainder gives a suffix from 0 to 99999, so nicknames from separate tests
     * seldom clash on the same server.
     */
    private fun signedIn(): UserResponseDTO = signIn(registerOnServer(nickName = "sam_${System.nanoTime() % 100000}"))

    /** The advert screen with its page loaded, as the WebView reports it. */
    private fun watch(advert: AdvertDTO): WebsiteAdvertActivity {
        val screen = Host.start<WebsiteAdvertActivity>(Intent(app, WebsiteAdvertActivity::class.java).putExtra("param_advert", advert))
        val web = shadowOf(screen.findViewById<WebView>(R.id.wvAdvert))
        // The page load is finished by hand through the shadow's WebViewClient, since the
        // countdown is expected to start only after onPageFinished.
        web.webViewClient.onPageFinished(screen.findViewById(R.id.wvAdvert), web.lastLoadedUrl)
        return screen
    }

    /**
     * Reads the countdown label as plain text so tests can compare it with prefixes or earlier
     * readings.
     */
    private fun timer(screen: WebsiteAdvertActivity) = screen.findViewById<TextView>(R.id.tvTimer).text.toString()

    @Test
    fun earnTabListsTheAdvertsAndOpensOne() {
        startApp()
        signedIn()
        val list = earnTab().findViewById<RecyclerView>(R.id.rvChatList)
        // Three adverts are expected from the server's default data; polling covers the gap before
        // the adapter is filled.
        assertTrue(Host.idleUntil { list.adapter!!.itemCount == 3 })
        assertEquals("Bravenor Wallet", row(list, 0, R.id.tvAdvertTitle).text)
        assertEquals("Keep your XPC safe", row(list, 0, R.id.tvAdvertSubtitle).text)
        // A costPerView of 1.5f is shown with two decimals as 1.50, on three lines with the words
        // around it.
        assertEquals("Earn\n1.50\nXPC", row(list, 0, R.id.tvCoins).text)
        assertEquals("10 Sec", row(list, 0, R.id.tvWatchLength).text)
        // The second advert has no subtitle, and its subtitle view is expected to be GONE rather
        // than left empty.
        assertEquals(View.GONE, row(list, 1, R.id.tvAdvertSubtitle).visibility)

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping a row starts the advert screen with the chosen AdvertDTO as a parcelable extra
        // under the key param_advert.
        val advert = Host.nextIntent()!!.getParcelableExtra<AdvertDTO>("param_advert")!!
        assertEquals(1L, advert.id)
        assertEquals(1.5f, advert.costPerView)
    }

    @Test
    fun earnTabSaysWhenThereAreNoAdvertsOrTheyCannotLoad() {
        // A temporary file holding an empty JSON array is given to startApp so the advert list
        // comes back with no entries.
        val empty = File.createTempFile("adverts", ".json").apply { writeText("[]") }
        startApp("stub.adverts" to empty.path)
        signedIn()
        assertEquals(string(R.string.there_are_no_adverts_at_the_movement), noAdvertText(earnTab()))

        // A made-up user, not created through registerOnServer, is signed in; the test expects the
        // advert request to fail for them and the error text to replace the empty-list message.
        signIn(UserResponseDTO(88_888_888, "ghost", newAddress(), "", "", "1", 0.0, false))
        assertEquals(string(R.string.advert_internet_error), noAdvertText(earnTab()))
    }

    @Test
    fun watchingTheWholeAdvertCreditsTheWallet() {
        startApp()
        signedIn()
        val screen = watch(AdvertDTO(1, "Bravenor Wallet", "", 1.5f, 10, "wallet.example/welcome", 0, null))
        assertEquals("http://wallet.example/welcome", shadowOf(screen.findViewById<WebView>(R.id.wvAdvert)).lastLoadedUrl)
        assertTrue(Host.idleUntil { timer(screen).startsWith("Earn 1.50 XPC in") })

        // After the 10-second countdown the wallet should hold exactly the cost per view, 1.5,
        // starting from a zero balance.
        assertTrue(Host.idleUntil { UserManager.getUserDetails().walletBalance == 1.5 })
        assertEquals(string(R.string.click_here_to_earn_tokens), timer(screen))
        assertTrue(Host.idleUntil { dialogMessage() == app.getString(R.string.str_token_earned_msg, 1.5f) })

        val home = Host.start<HomeActivity>(Intent(app, HomeActivity::class.java))
        val header = home.findViewById<NavigationView>(R.id.navBar).getHeaderView(0)
        // A newly started home screen reads the updated balance, so the credit is expected to be
        // saved in UserManager and not only on the advert screen.
        assertEquals("1.50 XPC", header.findViewById<TextView>(R.id.tvWalletBalance).text)
    }

    @Test
    fun leavingEarlyAsksAndNoResumesTheCountdown() {
        startApp()
        signedIn()
        val screen = watch(AdvertDTO(2, "Crypto News Daily", "", 0.75f, 20, "https://news.example/", 0, null))
        assertEquals("https://news.example/", shadowOf(screen.findViewById<WebView>(R.id.wvAdvert)).lastLoadedUrl)
        // A 20-second advert shows a count that starts with 1 while between 10 and 19 seconds
        // remain, so the countdown has begun and is still running.
        assertTrue(Host.idleUntil { timer(screen).startsWith("Earn 0.75 XPC in 1") })

        screen.onBackPressed()
        assertEquals(string(R.string.str_coin_msg), dialogMessage())
        val paused = timer(screen)
        // The condition never holds, so this only idles for the full span, letting a running timer
        // tick if the dialog had not paused it.
        Host.idleUntil(300) { false }
        assertEquals(paused, timer(screen))
        tapDialog(DialogInterface.BUTTON_NEGATIVE)
        // Answering No is expected to let the countdown go on from where it stopped.
        assertTrue(Host.idleUntil { timer(screen) != paused })
        assertFalse(screen.isFinishing)

        screen.onBackPressed()
        tapDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(screen.isFinishing)
        // Leaving before the countdown ends with Yes closes the screen and credits nothing.
        assertEquals(0.0, UserManager.getUserDetails().walletBalance, 0.0)
    }

    @Test
    fun answeringNoBeforeThePageLoadsStillCreditsOnce() {
        startApp()
        signedIn()
        val screen = Host.start<WebsiteAdvertActivity>(Intent(app, WebsiteAdvertActivity::class.java)
            .putExtra("param_advert", AdvertDTO(1, "Bravenor Wallet", "", 1.5f, 10, "wallet.example/welcome", 0, null)))
        screen.onBackPressed()
        tapDialog(DialogInterface.BUTTON_NEGATIVE)
        Host.idleUntil(300) { false }
        val web = screen.findViewById<WebView>(R.id.wvAdvert)
        // The page finishes only after the dialog was answered No; the test then checks that the
        // reward is paid once and not twice.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)

        assertTrue(Host.idleUntil { UserManager.getUserDetails().walletBalance > 0 })
        // Extra idling gives time for a second credit to show up; the balance must stay at 1.5.
        Host.idleUntil(1_500) { false }
        assertEquals(1.5, UserManager.getUserDetails().walletBalance, 0.0)
    }

    @Test
    fun aCreditTheServerRefusesSaysSoAndLeavesTheAdvertUnwatched() {
        startApp()
        signedIn()
        // Advert id 99 with a 2-second length is one the server is expected to refuse to credit.
        val screen = watch(AdvertDTO(99, "Withdrawn", "", 1f, 2, "gone.example", 0, null))
        assertTrue(toastShows(R.string.str_error_something_went_wrong))
        screen.onBackPressed()
        // After the refused credit, back still asks for confirmation, so the advert is treated as
        // not yet watched.
        assertEquals(string(R.string.str_coin_msg), dialogMessage())
    }

    @Test
    fun transactionHistoryListsTheCreditsPageByPage() {
        startApp()
        val user = signedIn()
        val service = RegistrationRepository.registrationWebService
        // Twenty-five credits of 0.5 are saved straight through the web service, with references 1
        // to 25, so the history has more than one page.
        repeat(25) { service.saveTransactionDetails(TransactionRequestDTO(user.userId, "${it + 1}", 0.5f, "device")).blockingGet() }
        val screen = Host.start<UserTransactionActivity>(Intent(app, UserTransactionActivity::class.java))
        val list = screen.findViewById<RecyclerView>(R.id.rvUserTransactions)
        // The first page is expected to hold 20 rows.
        assertTrue(Host.idleUntil { list.adapter!!.itemCount == 20 })
        assertEquals("Advert Watched", row(list, 0, R.id.tvTransactionReference).text)
        // The newest credit, reference 25, comes first, so the list is sorted newest first.
        assertEquals("Ref. ID: 25", row(list, 0, R.id.tvTransactionReferenceId).text)
        assertEquals("+0.50 XPC", row(list, 0, R.id.tvCoins).text)
        assertTrue(row(list, 0, R.id.tvTransactionTime).text.startsWith("Today, "))

        list.scrollToPosition(19)
        // Scrolling to the last row of the first page is expected to fetch the remaining 5 rows,
        // bringing the total to 25.
        assertTrue(Host.idleUntil { list.adapter!!.itemCount == 25 })
    }

    @Test
    fun transactionHistoryFooterTellsOfNoRowsAndOfAFailureThatRetryMends() {
        startApp()
        signedIn()
        val empty = Host.start<UserTransactionActivity>(Intent(app, UserTransactionActivity::class.java))
        // A new user with no credits gets a footer reading No result found instead of rows.
        assertTrue(Host.idleUntil { "No result found" in Host.screenText(empty) })

        // The id one past the newest registration is expected to have no account yet, so the
        // history request for it fails.
        val nextId = registerOnServer().userId + 1
        signIn(UserResponseDTO(nextId, "", newAddress(), "", "", "1", 0.0, false))
        val failed = Host.start<UserTransactionActivity>(Intent(app, UserTransactionActivity::class.java))
        assertTrue(Host.idleUntil { "Something went wrong. Please try again." in Host.screenText(failed) })
        // The next registration is expected to take that id, so Retry now finds an account with no
        // credits.
        registerOnServer()
        click(failed, R.id.btnRetry)
        assertTrue(Host.idleUntil { "No result found" in Host.screenText(failed) })
    }
}
