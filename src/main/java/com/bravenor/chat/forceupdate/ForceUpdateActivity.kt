/*
 * Shows an update screen whose button opens the store page named by a string resource, using a
 * view intent. The action bar's up arrow is handled the same way as back.
 */
package com.bravenor.chat.forceupdate

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.bravenor.chat.R
import com.bravenor.chat.util.CrashManager

class ForceUpdateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_update)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        findViewById<Button>(R.id.btnUpdate).setOnClickListener {
            redirectToPlaystore(this)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId)
        {
            // The up arrow enabled in onCreate arrives with this id and is treated like the back
            // button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    private fun redirectToPlaystore(context: Context) {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.str_playstore_link))
            )
            context.startActivity(intent)
        } catch (e: Exception) {
            CrashManager.logError(e)
        }
    }
}
