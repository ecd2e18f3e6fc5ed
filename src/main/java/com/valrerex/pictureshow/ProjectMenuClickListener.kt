package com.valrerex.pictureshow

import android.support.v7.widget.PopupMenu
import android.view.MenuItem

/**
 * Hands the chosen menu item of a project to the adapter's listener with the project and its position.
 */
class ProjectMenuClickListener(private val clickListener: ProjectClickListener) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // The position is read at click time, so it matches the row even after earlier rows moved
        // or were deleted.
        val holder = clickListener.project
        holder.adapter.listener?.onProjectOptionClicked(item.itemId, holder.project!!, holder.adapterPosition)
        // Returning true marks the menu click as handled.
        return true
    }
}
