/*
 * Hosts the main screen, which has a toolbar drawer with a profile header and menu, and a bottom
 * bar that swaps the chat, wallet, earn-token and settings fragments. onCreate wires the drawer
 * and bottom bar listeners and shows the chat list first. The drawer header is filled from
 * UserManager's user details and rebuilt after a successful edit-profile result; its wallet
 * balance is re-read on every resume. Logout clears the stored user data, empties the local
 * database off the main thread, and replaces this screen with registration.
 */
package com.bravenor.chat.home

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.bravenor.chat.R
import com.bravenor.chat.XPrivateChatApp
import com.bravenor.chat.advert.EarnTokenFragment
import com.bravenor.chat.db.AppDatabase
import com.bravenor.chat.ieodashboard.IEODashboardActivity
import com.bravenor.chat.network.XPrivateChatRestAdapter
import com.bravenor.chat.onetoone.list.ChatListFragment
import com.bravenor.chat.registration.EditProfileActivity
import com.bravenor.chat.registration.RegistrationActivity
import com.bravenor.chat.transactions.UserTransactionActivity
import com.bravenor.chat.util.CrashManager
import com.bravenor.chat.util.FragmentUtility
import com.bravenor.chat.util.TextUtility
import com.bravenor.chat.util.UserManager
import com.bravenor.chat.wallet.ComingSoonActivity
import com.bravenor.chat.wallet.WalletFragment
import de.hdodenhof.circleimageview.CircleImageView

class HomeActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Both views are lateinit and assigned in onCreate, so code that uses them, such as
     * navigateToEarnCoins and onResume, must run after it.
     */
    lateinit var btnNavView: BottomNavigationView
    lateinit var navView: NavigationView

    /**
     * Request code for the edit-profile launch; onActivityResult matches it to decide when to
     * rebuild the drawer header.
     */
    object RequestCode {
        const val EDIT_PROFILE = 100
    }

    private fun shareApp() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.str_share_message))
        shareIntent.type = "text/plain"
        startActivity(shareIntent)
    }

    /**
     * Setting the selected item programmatically goes through the bottom bar listener, which shows
     * the earn-token fragment unless that tab is already selected.
     */
    fun navigateToEarnCoins() {
        btnNavView.selectedItemId = R.id.navigation_earn_token
    }

    private val onNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            if (btnNavView.selectedItemId == item.itemId) return@OnNavigationItemSelectedListener true

            when (item.itemId) {
                R.id.navigation_chat -> {

                    FragmentUtility.showFragment(
                        this@HomeActivity,
                        null,
                        ChatListFragment.newInstance(Bundle()),
                        false
                    )
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_wallet -> {
                    FragmentUtility.showFragment(
                        this@HomeActivity,
                        null,
                        WalletFragment.newInstance(Bundle()),
                        false
                    )
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_earn_token -> {
                    FragmentUtility.showFragment(
                        this@HomeActivity,
                        null,
                        EarnTokenFragment.newInstance(Bundle()),
                        false
                    )
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_setting -> {
                    FragmentUtility.showFragment(
                        this@HomeActivity,
                        null,
                        SettingFragment.newInstance(Bundle()),
                        false
                    )
                    return@OnNavigationItemSelectedListener true

                }

            }
            return@OnNavigationItemSelectedListener false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //Initialize view
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        navView = findViewById(R.id.navBar)
        val toggle = ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        navView.setNavigationItemSelectedListener(this)
        btnNavView = findViewById(R.id.bottomNavBar)
        btnNavView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        // Marks chat as the current tab. If chat is already the selected item, the listener
        // returns early and shows nothing, which is why the chat list is also shown explicitly
        // below.
        btnNavView.selectedItemId = R.id.navigation_chat
        val headerView =
            navView.getHeaderView(0)
        setNavigationHeader(headerView)

        FragmentUtility.showFragment(
            this,
            null,
            ChatListFragment.newInstance(Bundle()),
            false
        )

        // The logout item's action view must be a RelativeLayout containing btn_logout, or this
        // cast or lookup fails during onCreate.
        val v = navView.menu.findItem(R.id.nav_logout).actionView as RelativeLayout
        val logoutButton = v.findViewById<Button>(R.id.btn_logout)
        logoutButton.setOnClickListener {
            onLogoutPressed()
        }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the balance is re-read from UserManager each time the screen
        // comes back to the front. Any exception is logged rather than crashing the activity.
        try {
            val headerView = navView.getHeaderView(0)
            headerView.findViewById<TextView>(R.id.tvWalletBalance).text =
                getString(R.string.str_wallet_balance, UserManager.getUserDetails().walletBalance)
        } catch (exp: Exception) {
            CrashManager.logError(exp)
        }
    }

    /**
     * Fills the drawer header from UserManager's user details. It is called from onCreate and
     * after a successful profile edit. An exception partway through is logged and leaves the
     * header partly filled.
     */
    private fun setNavigationHeader(headerView: View) {

        try {

            headerView.findViewById<TextView>(R.id.title_drawer).text =
                UserManager.getUserDetails().nickName
            headerView.findViewById<TextView>(R.id.tvBlockchainAddr).text =
                UserManager.getUserDetails().blockChainAddr

            headerView.findViewById<TextView>(R.id.tvWalletBalance).text =
                getString(R.string.str_wallet_balance, UserManager.getUserDetails().walletBalance)

            // The avatar is loaded only when a name is stored; otherwise the image view keeps what
            // its layout set. The URL appends the name to the REST base URL: for example, avatar
            // "a1.png" gives the base URL + "/users/download-avtar/a1.png". Both caches are
            // bypassed so that a new avatar at the same URL is fetched again.
            if (!TextUtility.isEmpty(UserManager.getUserDetails().avtar)) {
                Glide.with(XPrivateChatApp.xPrivateChatApp)
                    .load(
                        String.format(
                            XPrivateChatRestAdapter.xPrivateService.baseUrl().toString() + "/users/download-avtar/%s",
                            UserManager.getUserDetails().avtar
                        )
                    )
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .centerCrop()
                    .placeholder(R.drawable.user)
                    .into(headerView.findViewById<CircleImageView>(R.id.profile_img))
            }
        } catch (exp: Exception) {
            CrashManager.logError(exp)
        }

    }

    /**
     * Back first closes an open drawer; only when the drawer is closed does it fall through to the
     * default behaviour.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Edit profile is started for a result so the header can be rebuilt. Notifications, offers and
     * settings all open the same coming-soon screen. Any id, matched or not, closes the drawer and
     * is reported as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = item.itemId
        when (id) {
            R.id.nav_edit_profile -> {
                startActivityForResult(
                    Intent(this, EditProfileActivity::class.java),
                    RequestCode.EDIT_PROFILE
                )
            }
            R.id.nav_transaction_history -> {
                val intent = Intent(this, UserTransactionActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_share -> {
                shareApp()
            }
            R.id.nav_notifications -> startActivity(Intent(this, ComingSoonActivity::class.java))
            R.id.nav_offers -> startActivity(Intent(this, ComingSoonActivity::class.java))
            R.id.nav_settings -> startActivity(Intent(this, ComingSoonActivity::class.java))
            R.id.nav_ieo_dashboard -> startActivity(
                Intent(
                    this,
                    IEODashboardActivity::class.java
                )
            )
        }

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Clears the user data, then clears every database table on a background thread to keep that
     * work off the main thread. The registration screen starts and this activity finishes without
     * waiting for the tables to be cleared.
     */
    private fun onLogoutPressed() {
        UserManager.clearUserData()

        AsyncTask.execute {
            AppDatabase.instance.clearAllTables()

        }

        val intent = Intent(applicationContext, RegistrationActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful edit-profile result refreshes the header; cancelled edits and other
        // request codes leave it as it is.
        if (requestCode == RequestCode.EDIT_PROFILE && resultCode == Activity.RESULT_OK) {
            val headerView = navView.getHeaderView(0)
            setNavigationHeader(headerView)
        }
    }
}
