/*
 * Hosts UserTransactionFragment under an action bar that shows the transactions-history title and
 * an up arrow. The up arrow is handled like the back button.
 */
package com.bravenor.chat.transactions

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.bravenor.chat.R
import com.bravenor.chat.util.FragmentUtility

class UserTransactionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_user)
        var actionBar = this.supportActionBar

        actionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }
        this.supportActionBar?.setTitle(R.string.str_transactions_history)
        // The fragment is created with an empty argument bundle.
        FragmentUtility.showFragment(this, null, UserTransactionFragment.newInstance(Bundle()), false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow goes through onBackPressed, so it pops or closes exactly as the system
            // back button does.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
