/*
 * Shows a maintenance notice and lets the user leave the screen. The text comes from Firebase
 * Remote Config under the maintenance-message key and is read once, when the screen is created.
 * Both the OK button and the action-bar up arrow close it.
 */
package com.bravenor.chat.registration

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.bravenor.chat.R
import com.bravenor.chat.firebase.FirebaseConfigManager

class MaintenanceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maintenance)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // init looks views up with findViewById, so it has to run after setContentView has
        // inflated the layout.
        init()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The up arrow behaves exactly like the system back button.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun init() {
        // The value is read only here, so a Remote Config fetch that finishes later does not
        // change the text already shown.
        val message = FirebaseRemoteConfig.getInstance().getString(FirebaseConfigManager.ConfigKeys.KEY_MAINTENANCE_MESSAGE)
        val tvMessage: TextView = findViewById(R.id.tvMessage)
        tvMessage.text = message
        val btnOk: Button = findViewById(R.id.btnOK)
        btnOk.setOnClickListener {
            finish()
        }
    }
}
