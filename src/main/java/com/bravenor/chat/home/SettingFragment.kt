package com.bravenor.chat.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bravenor.chat.R

/**
 * Settings tab: a coming-soon page for now, as the drawer's Settings item is.
 */
class SettingFragment : Fragment() {
    companion object {
        fun newInstance(bundle: Bundle) = SettingFragment().apply { arguments = bundle }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_coming_soon, container, false)
    }
}
