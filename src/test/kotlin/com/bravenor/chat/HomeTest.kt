/*
 * Checks the home screen for a signed-in user: the drawer header showing nickname, address and
 * balance, the bottom tabs that swap fragments in the container, the drawer items that start other
 * screens or a share intent, back closing the drawer before leaving, and logout. The home helper
 * starts the app, registers and signs in a fresh user, then starts HomeActivity through Host, so
 * every test begins from the same state. Started screens are read back through Host.nextIntent or
 * Host.next after each action.
 */
package com.bravenor.chat

import android.content.Intent
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.bravenor.chat.advert.EarnTokenFragment
import com.bravenor.chat.db.AppDatabase
import com.bravenor.chat.db.entities.User
import com.bravenor.chat.home.HomeActivity
import com.bravenor.chat.home.SettingFragment
import com.bravenor.chat.host.Host
import com.bravenor.chat.ieodashboard.IEODashboardActivity
import com.bravenor.chat.onetoone.list.ChatListFragment
import com.bravenor.chat.registration.EditProfileActivity
import com.bravenor.chat.registration.RegistrationActivity
import com.bravenor.chat.transactions.UserTransactionActivity
import com.bravenor.chat.util.UserManager
import com.bravenor.chat.wallet.ComingSoonActivity
import com.bravenor.chat.wallet.WalletFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class HomeTest : AppTest() {
    private fun home(walletBalance: Double = 0.0): HomeActivity {
        startApp()
        // The balance is set on the registered user before sign-in, so the header and wallet tab
        // show a known amount such as 12.5 as 12.50 XPC.
        signIn(registerOnServer(nickName = "gus_${System.nanoTime() % 100000}").apply { this.walletBalance = walletBalance })
        return Host.start(Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java))
    }

    private fun header(home: HomeActivity, id: Int) =
        home.findViewById<NavigationView>(R.id.navBar).getHeaderView(0).findViewById<TextView>(id).text.toString()

    /**
     * Selecting a bottom tab replaces the fragment in the container, which is returned for type
     * checks.
     */
    private fun tab(home: HomeActivity, id: Int): Any? {
        home.findViewById<BottomNavigationView>(R.id.bottomNavBar).selectedItemId = id
        Host.idleUntil { true }
        return home.supportFragmentManager.findFragmentById(R.id.container)
    }

    /**
     * Runs a drawer menu item as if tapped and returns the next intent the action started, or null
     * if it started none.
     */
    private fun drawerItem(home: HomeActivity, id: Int): Intent? {
        home.findViewById<NavigationView>(R.id.navBar).menu.performIdentifierAction(id, 0)
        return Host.nextIntent()
    }

    @Test
    fun homeShowsTheUserInTheDrawerAndATabForEachSection() {
        val home = home(walletBalance = 12.5)
        val user = UserManager.getUserDetails()
        assertEquals(user.nickName, header(home, R.id.title_drawer))
        assertEquals(user.blockChainAddr, header(home, R.id.tvBlockchainAddr))
        assertEquals("12.50 XPC", header(home, R.id.tvWalletBalance))

        assertTrue(home.supportFragmentManager.findFragmentById(R.id.container) is ChatListFragment)
        val wallet = tab(home, R.id.navigation_wallet) as WalletFragment
        assertEquals("12.50 XPC", wallet.requireView().findViewById<TextView>(R.id.tvWalletBalance).text)
        assertTrue(tab(home, R.id.navigation_earn_token) is EarnTokenFragment)
        val settings = tab(home, R.id.navigation_setting) as SettingFragment
        // The settings tab's root view is a single TextView holding the coming-soon text.
        assertEquals(string(R.string.str_coming_soon), (settings.requireView() as TextView).text)
        assertTrue(tab(home, R.id.navigation_chat) is ChatListFragment)
    }

    @Test
    fun drawerItemsOpenTheirScreens() {
        val home = home()
        // Maps each drawer item to the screen it should open; three different items share
        // ComingSoonActivity.
        val opened = mapOf(
            R.id.nav_edit_profile to EditProfileActivity::class.java,
            R.id.nav_transaction_history to UserTransactionActivity::class.java,
            R.id.nav_ieo_dashboard to IEODashboardActivity::class.java,
            R.id.nav_notifications to ComingSoonActivity::class.java,
            R.id.nav_offers to ComingSoonActivity::class.java,
            R.id.nav_settings to ComingSoonActivity::class.java
        )
        for ((item, screen) in opened) {
            assertEquals(screen.name, drawerItem(home, item)!!.component!!.className)
        }

        val share = drawerItem(home, R.id.nav_share)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals(string(R.string.str_share_message), share.getStringExtra(Intent.EXTRA_TEXT))

        val soon = Host.start<ComingSoonActivity>(Intent(home, ComingSoonActivity::class.java))
        // Once the app name, likely the toolbar title, is removed, the coming-soon text must be
        // the only text on the screen.
        assertEquals(listOf(string(R.string.str_coming_soon)), Host.screenText(soon).filter { it != string(R.string.app_name) })
    }

    @Test
    fun backClosesAnOpenDrawerBeforeLeavingHome() {
        val home = home()
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opened with no animation so the drawer is fully open before back is pressed.
        drawer.openDrawer(GravityCompat.START, false)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        home.onBackPressed()
        // The drawer slides shut as frames are drawn.
        assertTrue(Host.idleUntil { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) })
        assertFalse(home.isFinishing)

        // With the drawer shut, back leaves home instead.
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun logoutForgetsTheUserAndTheChatsAndShowsLogin() {
        val home = home()
        // A stored chat user is added so the test can check that logout empties the user table.
        AppDatabase.instance.userMasterDAO().insert(User(42, "hal", null, newAddress()))
        // The logout button sits inside the action view of the nav_logout menu item, not in the
        // menu item itself.
        val logout = home.findViewById<NavigationView>(R.id.navBar).menu.findItem(R.id.nav_logout).actionView!!
        logout.findViewById<android.view.View>(R.id.btn_logout).performClick()

        assertFalse(UserManager.isUserRegistered)
        assertTrue(home.isFinishing)
        assertNotNull(Host.next<RegistrationActivity>())
        // The table is cleared asynchronously, so the check polls instead of asserting at once.
        assertTrue(Host.idleUntil { AppDatabase.instance.userMasterDAO().loadAllUsers().isEmpty() })
    }
}
