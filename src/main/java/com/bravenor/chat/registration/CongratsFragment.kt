package com.bravenor.chat.registration

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.bravenor.chat.BaseFragment
import com.bravenor.chat.R

/**
 * Shown when registration finishes on a new device; Continue leads on to the terms.
 */
class CongratsFragment : BaseFragment() {
    companion object {
        fun newInstance(bundle: Bundle) = CongratsFragment().apply { arguments = bundle }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setActivity(context as RegistrationActivity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_congrats, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.btnContinue).setOnClickListener {
            startActivity(Intent(getCurrentActivity(), TncActivity::class.java))
            getCurrentActivity().finish()
        }
    }
}
