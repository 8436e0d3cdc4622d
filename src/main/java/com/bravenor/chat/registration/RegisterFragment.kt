/*
 * Registration screen. It collects an address and a password entered twice, checks them locally,
 * then asks RegistrationViewModel to register and moves on to FinishRegistrationFragment on
 * success. onCreate starts fetching a device id and an FCM token when UserManager has none stored.
 * Tapping Register first opens a confirmation dialog, and only its positive button calls
 * registerUser. That method validates the input, checks the network, shows a loading dialog and
 * observes the view model's result. registerUser relies on the view model created in
 * onActivityCreated.
 */
package com.bravenor.chat.registration

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bravenor.chat.BaseFragment
import com.bravenor.chat.R
import com.bravenor.chat.util.AppConstants
import com.bravenor.chat.util.AppUtil
import com.bravenor.chat.util.FragmentUtility
import com.bravenor.chat.util.TextUtility
import com.bravenor.chat.util.UserManager

class RegisterFragment : BaseFragment() {

    companion object {
        /**
         * The bundle becomes the fragment's arguments, so it survives when the system recreates
         * the fragment.
         */
        fun newInstance(bundle: Bundle): RegisterFragment {
            val fragment = RegisterFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if this fragment is attached to any activity other
        // than RegistrationActivity.
        setActivity(context as RegistrationActivity)
    }

    private lateinit var registrationViewModel: RegistrationViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Passing this fragment scopes the view model to the fragment rather than to the hosting
        // activity.
        registrationViewModel = ViewModelProviders.of(this).get(RegistrationViewModel::class.java)
    }

    private fun navigateToFinishRegistration() {
        // Passes this fragment as the current one and an empty argument bundle for the next
        // screen.
        FragmentUtility.showFragment(getCurrentActivity(), this, FinishRegistrationFragment.newInstance(Bundle()), false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each fetch starts only when the stored value is missing, so revisiting this screen does
        // not repeat work that already succeeded.
        if (TextUtility.isEmpty(UserManager.getDeviceId())) {
            AppUtil.fetchUniqueDeviceId()
        }
        if (TextUtility.isEmpty(UserManager.getDeviceToken())) {
            AppUtil.getFCMToken(getCurrentActivity())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Registration only starts after the user confirms the password dialog
        requireView().findViewById<Button>(R.id.btnRegister).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AlertDialog.Builder(getCurrentActivity())
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.if_password_dialog)
                        .setPositiveButton(R.string.str_continue, object : DialogInterface.OnClickListener{
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                registerUser()
                            }
                        })
                        .show()
            }
        })

        // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists from API 24 (N). Older
        // devices fall back to the deprecated one-argument overload.
        val styledText: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(AppConstants.Constants.TNCLINK, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(AppConstants.Constants.TNCLINK)
        }
        val tvTnc = requireView().findViewById<TextView>(R.id.tvTNC)
        tvTnc.text = styledText
        // Without LinkMovementMethod the links in the terms text would be displayed but could not
        // be tapped.
        tvTnc.movementMethod = LinkMovementMethod.getInstance()
    }

    internal fun registerUser() {
        // All three fields are trimmed, so leading and trailing spaces are dropped before
        // validation. A space inside the password is still rejected.
        val chainAddr = requireView().findViewById<EditText>(R.id.etUsername).text.toString().trim()
        val password = requireView().findViewById<EditText>(R.id.etPassword).text.toString().trim()
        val repass = requireView().findViewById<EditText>(R.id.etReenterPassword).text.toString().trim()

        if (!validateInput(chainAddr, password, repass)) {
            return
        }

        if (!AppUtil.isNetworkAvailable()) {
            showMessage(R.string.internet_error)
            return
        }
        showLoadingDialog()
        // Each call adds an observer tied to this fragment's lifecycle. A null result and a result
        // carrying a non-null error are both treated as failure, and the loading dialog is hidden
        // in either case.
        registrationViewModel.registerUser(chainAddr, password).observe(this, Observer { userData ->
            if (userData != null && userData.error == null) {
                hideLoadingDialog()
                navigateToFinishRegistration()
            } else {
                hideLoadingDialog()
                showMessage(R.string.str_error_register)
            }
        })
    }

    /**
     * Checks run in a fixed order, and the first failing check shows its message and returns
     * false. For example, "ab cd" fails the space check before length is tested, and "abcd" fails
     * the length check. "abcde" passes as long as the re-entered value matches.
     */
    private fun validateInput(chainAddr: String, password: String, repass: String): Boolean {
        if (TextUtility.isEmpty(chainAddr)) {
            showMessage(R.string.str_error_blockchain_addr)
            return false
        }

        if (!AppUtil.validateInputAddress(chainAddr)) {
            showMessage(R.string.str_invalid_blockchain_addr)
            return false
        }

        if (TextUtility.isEmpty(password)) {
            showMessage(R.string.str_error_pwd)
            return false
        }

        if (password.contains(" ")) {
            showMessage(R.string.str_error_pwd_invalid)
            return false
        }

        // The minimum is five characters, counted after trimming.
        if (password.length <5) {
            showMessage(R.string.str_error_pwd_length)
            return false
        }

        if (password != repass) {
            showMessage(R.string.str_error_repass)
            return false
        }


        return true
    }

}
