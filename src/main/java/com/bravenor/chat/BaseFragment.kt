/*
 * Base for fragments that shows a loading dialog and toasts through AlertUtil, using an activity
 * that subclasses must hand in first through setActivity.
 */
package com.bravenor.chat

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.bravenor.chat.util.AlertUtil

abstract class BaseFragment : Fragment() {
    /**
     * Must be set before getCurrentActivity, showLoadingDialog or showMessage runs, or reading it
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: AppCompatActivity

    protected fun setActivity(activity: AppCompatActivity) {
        this.activity = activity
    }

    fun getCurrentActivity(): AppCompatActivity {
        return activity
    }

    fun showLoadingDialog() {
        val message = getString(R.string.str_please_wait)
        AlertUtil.showLoadingDialog(activity, message)
    }

    fun hideLoadingDialog() {
        AlertUtil.hideLoadingDialog()
    }

    fun showMessage(messageId: Int) {
        AlertUtil.showToast(activity, messageId)
    }
}
