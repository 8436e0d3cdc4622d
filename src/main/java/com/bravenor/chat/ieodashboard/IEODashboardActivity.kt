/*
 * Hosts a web dashboard in a WebView, with a menu of text items that can be shown or hidden.
 * onCreate makes the header label toggle the menu, sets the activity as the click listener for
 * nine menu items, turns on JavaScript and DOM storage, and loads the login page. Picking an item
 * loads the URL in that item's tag, hides the menu and puts the item's label in the header. Links
 * followed inside the page open in the same WebView.
 */
package com.bravenor.chat.ieodashboard

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bravenor.chat.R

class IEODashboardActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Shared handler for the nine menu items. Each item must be a TextView whose tag holds a URL
     * string, because both casts depend on that.
     */
    override fun onClick(view: View?) {
        val webview = findViewById<WebView>(R.id.wvXPrivateWebsite)
        webview.loadUrl(view?.tag as String?)

        val menu = findViewById<LinearLayout>(R.id.llMenu)
        menu.visibility = View.GONE

        val loadedMenu = findViewById<TextView>(R.id.tvLoadedMenu)
        loadedMenu.text = (view as TextView).text
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ieodashboard_activity)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Tapping the header switches the menu between visible and gone, so the same label reopens
        // the menu after an item has hidden it.
        findViewById<TextView>(R.id.tvLoadedMenu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val menu = findViewById<LinearLayout>(R.id.llMenu)
                menu.visibility = if (menu.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }

        })

        findViewById<TextView>(R.id.dashboard).setOnClickListener(this)
        findViewById<TextView>(R.id.account).setOnClickListener(this)
        findViewById<TextView>(R.id.kycApp).setOnClickListener(this)
        findViewById<TextView>(R.id.buyToken).setOnClickListener(this)
        findViewById<TextView>(R.id.marketingTools).setOnClickListener(this)
        findViewById<TextView>(R.id.referral).setOnClickListener(this)
        findViewById<TextView>(R.id.transactions).setOnClickListener(this)
        findViewById<TextView>(R.id.changePassword).setOnClickListener(this)
        findViewById<TextView>(R.id.logout).setOnClickListener(this)

        // These settings are applied before the first loadUrl, so the login page already runs with
        // JavaScript and DOM storage on.
        val webSettings = findViewById<WebView>(R.id.wvXPrivateWebsite)!!.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true

        findViewById<WebView>(R.id.wvXPrivateWebsite).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            }

            override fun onPageFinished(view: WebView, url: String) {

            }// End of onPageFinished

            // This older overload and the API 23 overload below handle load errors the same way.
            // Each only writes a debug log line and shows nothing to the user.
            override fun onReceivedError(view: WebView, errorCode: Int,
                                         description: String, failingUrl: String) {

                Log.d("", "")

            }// End of onReceivedError

            @TargetApi(android.os.Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, request: WebResourceRequest,
                                         error: WebResourceError) {

                Log.d("", "")
            }

            // Loading the URL here and returning true keeps every followed link inside this
            // WebView instead of passing it to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }
        }// End of Webclient
        findViewById<WebView>(R.id.wvXPrivateWebsite).loadUrl("https://dashboard.example/login")
    }// End of onCreate

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in onCreate acts as back, and the item is reported as handled.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)

            }
        }
    }
}
