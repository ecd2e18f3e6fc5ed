package com.valrerex.pictureshow

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Leaves half the spacing around every item, so neighbours end up one spacing apart.
 */
class RecyclerItemDivider(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // An odd spacing loses a pixel. For example, 9 gives 4 on each side, so neighbours end up
        // 8 apart.
        val half = spacing / 2
        outRect.set(half, half, half, half)
    }
}
