/*
 * Receives drag moves and swipe dismissals from SimpleItemTouchHelperCallback, by adapter
 * position.
 */
package com.valrerex.pictureshow

interface ItemTouchHelperAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

    fun onItemDismiss(position: Int)
}
