package com.bravenor.chat.util

import android.app.ProgressDialog
import android.content.Context
import android.widget.Toast

/**
 * One loading dialog at a time, shared by every screen, and short toasts.
 */
object AlertUtil {
    private var loadingDialog: ProgressDialog? = null

    fun showLoadingDialog(context: Context, message: String) {
        hideLoadingDialog()
        loadingDialog = ProgressDialog.show(context, null, message, true, false)
    }

    fun hideLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    fun showToast(context: Context, messageId: Int) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show()
    }
}
