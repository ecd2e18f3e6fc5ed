/*
 * Pager adapter with exactly two pages, taken from a fragment list the caller passes in and titled
 * Recent Date and Album. The adapter writes into that list as pages are created, so callers
 * holding the list see the fragments the pager uses.
 */
package com.valrerex.pictureshow

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.ViewGroup

class PicturePagerAdapter(fm: FragmentManager,
                          val data: ArrayList<Fragment>) : FragmentStatePagerAdapter(fm) {
    /**
     * Position must be a valid index into data.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val obj = super.instantiateItem(container, position)
        // Keep the instance the pager actually uses (it may be a restored one).
        data[position] = obj as Fragment
        return obj
    }

    override fun getItem(position: Int): Fragment {
        return data[position]
    }

    /**
     * Positions past 1 fall back to the base title, which is null.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        when (position) {
            0 -> return "Recent Date"
            1 -> return "Album"
        }
        return super.getPageTitle(position)
    }

    /**
     * Stays at two whatever the size of data, so data must hold at least two fragments.
     */
    override fun getCount(): Int {
        return 2
    }
}
