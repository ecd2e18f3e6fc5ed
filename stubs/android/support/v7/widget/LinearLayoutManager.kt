// Stand-in for the support library 27 class android.support.v7.widget.LinearLayoutManager: a small
// working replacement with only the members this app calls. It holds the orientation and direction
// that RecyclerView lays its items out by, and finds the visible positions.
package android.support.v7.widget

import android.content.Context

open class LinearLayoutManager @JvmOverloads constructor(
        context: Context?, orientation: Int = VERTICAL, reverseLayout: Boolean = false
) : RecyclerView.LayoutManager() {

    var orientation = orientation
        set(value) {
            field = value
            requestLayout()
        }

    var reverseLayout = reverseLayout
        set(value) {
            field = value
            requestLayout()
        }

    internal open fun spanCountForLayout() = 1

    internal open fun spanSizeAt(position: Int) = 1

    fun findFirstVisibleItemPosition(): Int = visiblePositions().firstOrNull() ?: RecyclerView.NO_POSITION

    fun findLastVisibleItemPosition(): Int = visiblePositions().lastOrNull() ?: RecyclerView.NO_POSITION

    /** Adapter positions, in order, of the items showing at least partly inside the RecyclerView. */
    private fun visiblePositions(): List<Int> {
        val rv = recyclerView ?: return emptyList()
        return (0 until rv.childCount).map { rv.getChildAt(it) }
                .filter {
                    // Uses the whole view, padding included, while the library tests against the
                    // area inside the padding.
                    if (orientation == VERTICAL) it.bottom > 0 && it.top < rv.height
                    else it.right > 0 && it.left < rv.width
                }
                .map { rv.getChildAdapterPosition(it) }
                .sorted()
    }

    companion object {
        const val HORIZONTAL = 0
        const val VERTICAL = 1
    }
}
