/*
 * Shows the terms and conditions as a tappable HTML link and records the user's acceptance on the
 * server before opening the home screen. The agree button checks connectivity, shows a loading
 * dialog and observes the LiveData from saveTncDetails. A result without an error hides the dialog
 * and replaces this screen with HomeActivity, while a null or failed result hides it and shows a
 * toast.
 */
package com.bravenor.chat.registration

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bravenor.chat.R
import com.bravenor.chat.home.HomeActivity
import com.bravenor.chat.util.AlertUtil
import com.bravenor.chat.util.AppConstants
import com.bravenor.chat.util.AppUtil

class TncActivity : AppCompatActivity() {

    lateinit var registrationViewModel: RegistrationViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tnc)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Obtained through ViewModelProviders, so the same instance survives configuration changes
        // of this activity.
        registrationViewModel = ViewModelProviders.of(this).get(RegistrationViewModel::class.java)
        init()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Makes the action-bar up arrow behave like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }


    internal fun navigateToNextScreen() {
        startActivity(Intent(this, HomeActivity::class.java))
        // Finishing removes this screen from the back stack, so pressing back from home does not
        // return here.
        this.finish()
    }

    private fun init() {
        findViewById<Button>(R.id.btnIAgree).setOnClickListener {
            if(AppUtil.isNetworkAvailable()) {
                showLoadingDialog()
                // Sends "1" as the accepted terms version, and each tap calls saveTncDetails again
                // and observes what it returns.
                registrationViewModel.saveTncDetails("1").observe(this, Observer {
                    if (it != null && it.error == null) {
                        hideLoadingDialog()
                        navigateToNextScreen()
                    } else {
                        hideLoadingDialog()
                        showMessage(R.string.str_error_something_went_wrong)
                    }

                })
            } else{
                showMessage(R.string.internet_error)
            }
        }
        // Html.fromHtml with a flags argument exists only from API 24 (N), so older devices use
        // the single-argument form.
        val spannableText: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(AppConstants.Constants.TNCLINK, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(AppConstants.Constants.TNCLINK)
        }

        findViewById<TextView>(R.id.tvTNC).setText(spannableText)
        // Without LinkMovementMethod the links in the text would not respond to taps.
        findViewById<TextView>(R.id.tvTNC).movementMethod = LinkMovementMethod.getInstance()
    }

    internal fun showLoadingDialog() {
        AlertUtil.showLoadingDialog(this, getString(R.string.str_please_wait))
    }

    internal fun hideLoadingDialog() {
        AlertUtil.hideLoadingDialog()
    }

    internal fun showMessage(message: Int) {
        AlertUtil.showToast(this, message)
    }
}
