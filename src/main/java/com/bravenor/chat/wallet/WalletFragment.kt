package com.bravenor.chat.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bravenor.chat.R
import com.bravenor.chat.util.UserManager

/**
 * Wallet tab: the stored wallet balance, read again each time the tab shows.
 */
class WalletFragment : Fragment() {
    companion object {
        fun newInstance(bundle: Bundle) = WalletFragment().apply { arguments = bundle }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wallet, container, false)
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<TextView>(R.id.tvWalletBalance).text =
            getString(R.string.str_wallet_balance, UserManager.getUserDetails().walletBalance)
    }
}
