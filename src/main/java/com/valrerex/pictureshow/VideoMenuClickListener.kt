package com.valrerex.pictureshow

import android.support.v7.widget.PopupMenu
import android.view.MenuItem

/**
 * Hands the chosen menu item of a video to the adapter's listener with the video and its position.
 */
class VideoMenuClickListener(private val clickListener: VideoClickListener) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // The position is read at click time, so it matches the row even after earlier rows moved
        // or were deleted.
        val holder = clickListener.video
        holder.adapter.listener?.onVideoOptionClicked(item.itemId, holder.video!!, holder.adapterPosition)
        // Returning true marks the menu click as handled.
        return true
    }
}
