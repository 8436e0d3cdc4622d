/*
 * Replaces whatever fragment is in the activity's R.id.container, tagging the new one with its
 * class name and optionally pushing the old one's class name onto the back stack.
 */
package com.bravenor.chat.util

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.bravenor.chat.R

interface FragmentUtility {
    companion object {
        fun showFragment(activity: AppCompatActivity?, fromFrag: Fragment?, toFragment: Fragment, isAddToBackStack: Boolean?): Int {
            if (activity == null) {
                return -1
            }
            val fragmentManager = activity.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(R.id.container, toFragment, toFragment.javaClass.name)
            if (isAddToBackStack!! && fromFrag != null) {
                transaction.addToBackStack(fromFrag.javaClass.name)
            }
            // Returns the back stack entry id, or a negative number when nothing was added.
            return transaction.commitAllowingStateLoss()
        }
    }
}
