// Stand-in for the support library 27 class android.support.v4.app.FragmentStatePagerAdapter: a small
// working replacement with only the members this app calls. Each page is the adapter's fragment,
// added into the pager (its container id) through the given FragmentManager.
package android.support.v4.app

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

abstract class FragmentStatePagerAdapter(private val fm: FragmentManager) : PagerAdapter() {

    abstract fun getItem(position: Int): Fragment

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = getItem(position)
        // A fragment restored by the manager is already added into the pager.
        if (!fragment.isAdded) {
            // Committed at once; the library batches adds until finishUpdate.
            fm.beginTransaction().add(container.id, fragment).commitAllowingStateLoss()
        }
        return fragment
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = (`object` as Fragment).view === view
}
