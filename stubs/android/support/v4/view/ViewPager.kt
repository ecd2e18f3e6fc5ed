// Stand-in for the support library 27 class android.support.v4.view.ViewPager: a small working
// replacement with only the members this app calls. It holds every page of its adapter, shows the
// current one, and a horizontal swipe moves to the next or previous page.
package android.support.v4.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * Unlike the library's ViewPager, which creates only the current page and its neighbours and
 * scrolls between them, this stub creates every page when the adapter is set and swaps pages at
 * once by hiding the rest.
 */
open class ViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val pages = ArrayList<Any>()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    var adapter: PagerAdapter? = null
        set(value) {
            field = value
            pages.clear()
            if (value != null) {
                for (i in 0 until value.getCount()) {
                    pages.add(value.instantiateItem(this, i))
                }
            }
            currentItem = 0
        }

    var currentItem = 0
        set(value) {
            field = value
            showCurrent()
        }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        showCurrent()
    }

    private fun showCurrent() {
        val current = pages.getOrNull(currentItem) ?: return
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.visibility = if (adapter!!.isViewFromObject(child, current)) View.VISIBLE else View.GONE
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = Math.abs(ev.x - downX)
                return dx > touchSlop && dx > 2 * Math.abs(ev.y - downY)
            }
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_UP) {
            val dx = ev.x - downX
            // The page changes only on lift, by distance alone, with no fling velocity.
            if (dx < -touchSlop && currentItem < pages.size - 1) {
                currentItem += 1
            } else if (dx > touchSlop && currentItem > 0) {
                currentItem -= 1
            }
        }
        return true
    }
}
