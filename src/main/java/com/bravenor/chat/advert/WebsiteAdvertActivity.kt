/*
 * Shows an advert page in a WebView and runs a countdown that starts once the first page load
 * finishes without a redirect. When the countdown ends, the activity asks AdvertViewModel to mark
 * the advert watched, which credits tokens. The WebViewClient's flags gate when startTimer runs.
 * Each tick saves the remaining time in timerInMilli, so a restart from onResume or from the
 * not-watched dialog's "no" button continues where it stopped. onStop and the not-watched dialog
 * cancel the timer, and the back and Up actions set RESULT_OK only once isAdvertWatched is true.
 */
package com.bravenor.chat.advert

import android.annotation.TargetApi
import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders

import com.bravenor.chat.R
import com.bravenor.chat.entities.AdvertDTO
import com.bravenor.chat.network.DataResult
import com.bravenor.chat.registration.entities.TransactionResponseDTO
import com.bravenor.chat.util.AlertUtil

import kotlinx.android.synthetic.main.activity_website_advert.*

class WebsiteAdvertActivity : AppCompatActivity() {
    // Key under which the launching Intent must put the Parcelable AdvertDTO.
    object PARAM_CONSTANT {
        const val PARAM_ADVERT = "param_advert"
    }

    private lateinit var advertDTO: AdvertDTO
    private var isTimerStarted = false
    // Set true when the countdown finishes and reset to false if crediting fails; it decides how
    // back behaves and whether onResume restarts the timer.
    var isAdvertWatched = false
    // Remaining countdown in milliseconds, starting at advertiseTime seconds times 1000 (30 gives
    // 30000). Each tick overwrites it, so the next startTimer resumes from the last tick.
    var timerInMilli: Long = 0
    var timer: CountDownTimer? = null
    private lateinit var advertViewModel: AdvertViewModel
    // Set when a new navigation starts before the previous load finished, so the onPageFinished
    // for that interrupted load does not start the timer.
    var redirect: Boolean = false
    var loadingFinished = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_website_advert)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        advertViewModel = ViewModelProviders.of(this).get(AdvertViewModel::class.java)

        // The !! throws if the activity is started without the advert extra.
        advertDTO =
            intent?.extras?.getParcelable<AdvertDTO>(PARAM_CONSTANT.PARAM_ADVERT)!!

        timerInMilli = (advertDTO.advertiseTime.toLong() * 1000)

        tvTimer.text = getString(R.string.str_loading_advert)
        // A false tag makes taps on tvTimer do nothing. onFinish sets it true, and after that a
        // tap closes the screen.
        tvTimer.tag = false
        wvAdvert.settings.javaScriptEnabled = true
        tvTimer.visibility = View.VISIBLE
        tvTimer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (tvTimer.tag == true) {
                    finish()
                }
            }
        })

        wvAdvert.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
                // Load errors cause no UI change; the timer still starts only through
                // onPageFinished.
                Log.d("", "")
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                Log.d("", "")
            }

            // Every link loads inside this WebView. If the previous load has not finished, the new
            // navigation is flagged as a redirect.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!loadingFinished) {
                    redirect = true
                }
                loadingFinished = false
                view.loadUrl(url)
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                loadingFinished = false
            }

            // On a plain load, onPageStarted clears loadingFinished and this sets it back to true,
            // so the timer starts once. If a redirect happened mid-load, this call only clears
            // redirect, and a later finish can start the timer.
            override fun onPageFinished(view: WebView, url: String) {
                if (!redirect) {
                    loadingFinished = true
                }
                if (loadingFinished && !redirect && !isTimerStarted) {
                    isTimerStarted = true
                    startTimer()
                } else {
                    redirect = false
                }
            }
        }

        if (advertDTO.advertiseLink.startsWith("http", true)) {
            wvAdvert.loadUrl(advertDTO.advertiseLink)
        } else {
            val urlAdvert = "http://" + advertDTO.advertiseLink
            wvAdvert.loadUrl(urlAdvert)
        }
    }

    fun startTimer() {
        // Cancels any running countdown so two timers never tick at once.
        timer?.cancel()
        timer = object : CountDownTimer(timerInMilli, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                timerInMilli = millisUntilFinished
                // With millisUntilFinished 12400, integer division shows 12 seconds; costPerView
                // is shown with two decimals.
                tvTimer.text =
                    String.format(
                        "Earn %.2f XPC in %d Sec",
                        advertDTO.costPerView,
                        millisUntilFinished / 1000
                    )
            }

            override fun onFinish() {
                tvTimer.setText(R.string.click_here_to_earn_tokens)
                tvTimer.tag = true
                isAdvertWatched = true
                creditCoins()

            }
        }.start()
    }

    private fun creditCoins() {
        // Skips the network call and dialogs if the timer fires after the activity was destroyed.
        if (!this.isDestroyed) {
            showLoadingDialog()
            // The LiveData is observed with this activity's lifecycle; a non-null result whose
            // error is null counts as success.
            advertViewModel.markAdvertWatched(
                advertDTO.id,
                advertDTO.costPerView
            ).observe(this, object : androidx.lifecycle.Observer<DataResult<TransactionResponseDTO>> {
                override fun onChanged(result: DataResult<TransactionResponseDTO>?) {
                    hideLoadingDialog()
                    if (result != null && result.error == null) {
                        showAdvertWatchedDialog()
                    } else {
                        // Clearing the flag makes back show the not-watched dialog again instead
                        // of returning RESULT_OK.
                        isAdvertWatched = false
                        showMessage(R.string.str_error_something_went_wrong)
                    }
                }
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home ->
                // Respond to the action bar's Up/Home button
                onBackPressed()
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Restarts only after the page-load trigger has fired and before the advert counts as
        // watched, continuing from timerInMilli.
        if (isTimerStarted && !isAdvertWatched) {
            startTimer()
        }
    }

    override fun onBackPressed() {
        // Until the advert is watched, back opens a dialog: "yes" finishes without setting a
        // result, and "no" resumes the countdown.
        if (isAdvertWatched) {
            setResult(Activity.RESULT_OK)
            super.onBackPressed()
        } else {
            showAdvertNotWatchedDialog()
        }
    }

    private fun showAdvertWatchedDialog() {
        if (!this.isDestroyed) {
            androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.str_congrats)
                .setMessage(getString(R.string.str_token_earned_msg, advertDTO.costPerView))
                .setPositiveButton(
                    R.string.str_ok
                ) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        }
    }

    private fun showAdvertNotWatchedDialog() {
        // Pauses the countdown so it cannot finish while the user is deciding.
        if (timer != null) {
            timer!!.cancel()
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setMessage(getString(R.string.str_coin_msg))
            .setTitle(R.string.action_not_complete)
            .setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                    finish()
                }
            })
            .setNegativeButton(R.string.no, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                    startTimer()
                }
            })
            .show()
    }

    override fun onStop() {
        super.onStop()
        // Stops ticking while the screen is hidden; timerInMilli keeps the last remaining value
        // for onResume.
        if (timer != null) {
            timer!!.cancel()
        }
    }

    private fun showLoadingDialog() {
        AlertUtil.showLoadingDialog(this, getString(R.string.str_please_wait))
    }

    private fun hideLoadingDialog() {
        AlertUtil.hideLoadingDialog()
    }

    private fun showMessage(messageResId: Int) {
        AlertUtil.showToast(this, messageResId)
    }
}
