/*
 * Hosts the registration flow and chooses its first fragment from the PARAM_TARGET intent extra.
 * When the extra is absent, the flow starts at LoginFragment. Any non-null value, not only
 * TARGET_FINISH_REG, opens FinishRegistrationFragment directly. The action-bar up arrow acts as
 * the back button.
 */
package com.bravenor.chat.registration

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.bravenor.chat.R
import com.bravenor.chat.util.FragmentUtility

class RegistrationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Inside run, this is the nullable extra string. That is why the fragment calls need
        // this@RegistrationActivity to refer to the activity.
        intent?.extras?.getString(Param.PARAM_TARGET).run {
            if (this == null) {
                FragmentUtility.showFragment(this@RegistrationActivity, null, LoginFragment.newInstance(Bundle()), false)
            } else {
                FragmentUtility.showFragment(this@RegistrationActivity, null, FinishRegistrationFragment.newInstance(Bundle()), false)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Keys and values for the intent extras that decide where registration starts.
     */
    object Param {
        const val PARAM_TARGET = "param_target"
        const val TARGET_FINISH_REG = "target_finish_reg"
    }
}
