// Stand-in for the support library 27 class android.support.v7.widget.GridLayoutManager: a small
// working replacement with only the members this app calls. RecyclerView fills rows of spanCount
// cells, each item taking the cells its SpanSizeLookup gives.
package android.support.v7.widget

import android.content.Context

open class GridLayoutManager @JvmOverloads constructor(
        context: Context?, spanCount: Int, orientation: Int = VERTICAL, reverseLayout: Boolean = false
) : LinearLayoutManager(context, orientation, reverseLayout) {

    var spanCount = spanCount
        set(value) {
            field = value
            requestLayout()
        }

    var spanSizeLookup: SpanSizeLookup = object : SpanSizeLookup() {
        override fun getSpanSize(position: Int) = 1
    }
        set(value) {
            field = value
            requestLayout()
        }

    /**
     * Span counts below 1 lay out as one span here, while the library's setSpanCount throws.
     */
    override fun spanCountForLayout() = maxOf(1, spanCount)

    override fun spanSizeAt(position: Int) = spanSizeLookup.getSpanSize(position)

    abstract class SpanSizeLookup {
        abstract fun getSpanSize(position: Int): Int
    }

    companion object {
        const val HORIZONTAL = LinearLayoutManager.HORIZONTAL
        const val VERTICAL = LinearLayoutManager.VERTICAL
    }
}
