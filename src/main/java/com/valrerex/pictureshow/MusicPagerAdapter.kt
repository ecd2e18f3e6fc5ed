/*
 * Supplies a two-page pager of caller-given fragments titled Local and Remote, and reads each page
 * straight from the data list by its position.
 */
package com.valrerex.pictureshow

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

class MusicPagerAdapter(fm: FragmentManager, val data: ArrayList<Fragment>) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return data[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> "Local"
            1 -> "Remote"
            else -> {
                super.getPageTitle(position)
            }
        }
    }

    /**
     * The count is fixed at two, so getItem needs data to hold at least two fragments.
     */
    override fun getCount(): Int = 2
}
