/*
 * Hosts the user search screen: it sets the search layout and hands the work to a new
 * SearchUserFragment, given an empty Bundle, through FragmentUtility.
 */
package com.bravenor.chat.onetoone.search

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bravenor.chat.R
import com.bravenor.chat.util.FragmentUtility

class SearchUserActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_user)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        FragmentUtility.showFragment(
            this,
            null,
            SearchUserFragment.newInstance(Bundle()),
            false
        )
    }
}
