// Stand-in for the support library 27 class android.support.v4.view.PagerAdapter: a small working
// replacement with only the members this app calls; ViewPager asks it for every page once.
package android.support.v4.view

import android.view.View
import android.view.ViewGroup

abstract class PagerAdapter {

    abstract fun getCount(): Int

    /** Puts the page for position into container and returns the object that stands for it. */
    abstract fun instantiateItem(container: ViewGroup, position: Int): Any

    abstract fun isViewFromObject(view: View, `object`: Any): Boolean

    open fun getPageTitle(position: Int): CharSequence? = null
}
