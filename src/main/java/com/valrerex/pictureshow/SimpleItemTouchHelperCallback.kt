/*
 * Forwards ItemTouchHelper callbacks to an ItemTouchHelperAdapter as adapter positions; the
 * adapter alone decides what a move or a dismissal does to the data.
 */
package com.valrerex.pictureshow

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

/**
 * Items are dragged along the list's orientation and swiped away across it. Drags are started by
 * the adapter's long press, not by the helper itself.
 */
class SimpleItemTouchHelperCallback(
    private val adapter: ItemTouchHelperAdapter,
    private val orientation: Int
) : ItemTouchHelper.Callback() {

    /**
     * A drag has to be started explicitly through ItemTouchHelper.startDrag.
     */
    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = true

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return if (orientation == LinearLayoutManager.HORIZONTAL) {
            // Horizontal list: dragging runs left or right and swiping up or down. Any other
            // orientation value gets the vertical mapping.
            makeMovementFlags(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, ItemTouchHelper.UP or ItemTouchHelper.DOWN)
        } else {
            makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
        }
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // The adapter's result tells the helper whether the move happened.
        return adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The position is taken at swipe time, after any earlier moves.
        adapter.onItemDismiss(viewHolder.adapterPosition)
    }
}
