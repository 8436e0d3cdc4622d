/*
 * Supplies a fragment pager with four pages: chat list, wallet, earn token and settings at
 * positions 0 to 3. Each page is built fresh with an empty Bundle.
 */
package com.bravenor.chat.home

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.bravenor.chat.advert.EarnTokenFragment
import com.bravenor.chat.onetoone.list.ChatListFragment
import com.bravenor.chat.wallet.WalletFragment

class HomePageAdapter(fm: FragmentManager, behavior: Int) :
    FragmentPagerAdapter(fm, behavior) {


    /**
     * Any position outside 0 to 3 falls back to the chat list.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> ChatListFragment.newInstance(Bundle())
            1 -> WalletFragment.newInstance(Bundle())
            2 -> {
                EarnTokenFragment.newInstance(Bundle())
            }
            3 -> SettingFragment.newInstance(Bundle())
            else -> ChatListFragment.newInstance(Bundle())
        }
    }

    /**
     * Must match the number of position branches in getItem.
     */
    override fun getCount(): Int {
        return 4
    }
}
