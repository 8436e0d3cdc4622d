/*
 * Logs a user in with a blockchain address and password through RegistrationViewModel and, on
 * success, opens HomeActivity. onCreate starts fetching the device id and FCM token if either is
 * missing, so they may already be stored when navigateToHomeScreen checks whether the token must
 * be sent to the server. A sign-up link switches to RegisterFragment. registrationViewModel is
 * assigned in onActivityCreated, before any click can reach it.
 */
package com.bravenor.chat.registration

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bravenor.chat.BaseFragment
import com.bravenor.chat.R
import com.bravenor.chat.firebase.CloudTokenHelper
import com.bravenor.chat.home.HomeActivity
import com.bravenor.chat.network.DataResult
import com.bravenor.chat.registration.entities.UserResponseDTO
import com.bravenor.chat.util.AppUtil
import com.bravenor.chat.util.FragmentUtility
import com.bravenor.chat.util.TextUtility
import com.bravenor.chat.util.UserManager

/**
 * Accept user login credentials and perform login
 *
 */
class LoginFragment : BaseFragment() {

    companion object {
        /**
         * The factory attaches the given bundle as the fragment's arguments.
         */
        public fun newInstance(bundle: Bundle): LoginFragment {
            val fragment = LoginFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    internal lateinit var registrationViewModel: RegistrationViewModel

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host activity is not a RegistrationActivity.
        setActivity(context as RegistrationActivity)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The ViewModel is scoped to this fragment, so it is separate from the one
        // FinishRegistrationFragment gets.
        registrationViewModel = ViewModelProviders.of(this).get(RegistrationViewModel::class.java)
    }

    internal fun navigateToHomeScreen() {
        // The token is sent only if the user is registered, it is not yet on the server, and both
        // device id and token are non-empty; navigation to home happens either way.
        if (CloudTokenHelper.cloudTokenHelper.isUserRegistered() && !CloudTokenHelper.cloudTokenHelper.isTokenRegisteredToServer()
            && !TextUtility.isEmpty(UserManager.getDeviceId()) && !TextUtility.isEmpty(UserManager.getDeviceToken())
        ) {
            CloudTokenHelper.cloudTokenHelper.registerTokenToServer(UserManager.getDeviceToken(), UserManager.getDeviceId())
        }
        startActivity(Intent(getCurrentActivity(), HomeActivity::class.java))
        // Finishing the registration activity keeps the back button from returning to login.
        getCurrentActivity().finish();
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each value is fetched only when it is empty, so revisiting this screen does not refetch
        // stored values.
        if (TextUtility.isEmpty(UserManager.getDeviceId())) {
            AppUtil.fetchUniqueDeviceId()
        }

        if (TextUtility.isEmpty(UserManager.getDeviceToken())) {
            AppUtil.getFCMToken(getCurrentActivity())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // The etUsername field holds the blockchain address; both inputs are trimmed, so
            // whitespace-only entries count as empty.
            val blockAddress: String = view.findViewById<EditText>(R.id.etUsername).text.toString().trim()
            val password: String = view.findViewById<EditText>(R.id.etPassword).text.toString().trim()
            // Input is validated before the network check, so empty fields are reported even when
            // offline.
            if (validateInput(blockAddress, password)) {
                if (AppUtil.isNetworkAvailable()) {
                    showLoadingDialog()
                    // A null result or any non-null error shows the same generic login error
                    // message.
                    registrationViewModel.loginUser(blockAddress, password).observe(this,
                        Observer { userResponse: DataResult<UserResponseDTO>? ->
                            if (userResponse != null && userResponse.error == null) {
                                hideLoadingDialog()
                                navigateToHomeScreen()
                            } else {
                                hideLoadingDialog()
                                showMessage(R.string.str_error_login)
                            }
                        }
                    )
                } else {
                    showMessage(R.string.internet_error)
                }

            }

        }
        view.findViewById<TextView>(R.id.tvSignUp).setOnClickListener {
            // RegisterFragment is shown with the final flag true, where FinishRegistrationFragment
            // passes false for its next screen.
            FragmentUtility.showFragment(
                getCurrentActivity(),
                this@LoginFragment,
                RegisterFragment.newInstance(Bundle()), true
            )
        }
    }

    /**
     * The address is checked before the password, so only the first empty field's message appears.
     */
    internal fun validateInput(blockChainAddr: String, password: String): Boolean {
        if (TextUtility.isEmpty(blockChainAddr)) {
            showMessage(R.string.str_error_blockchain_addr)
            return false
        }
        if (TextUtility.isEmpty(password)) {
            showMessage(R.string.str_error_pwd)
            return false
        }
        return true
    }
}
