/*
 * Shows the project popup menu anchored on the tapped view, using the holder's adapter context,
 * and routes item picks to ProjectMenuClickListener.
 */
package com.valrerex.pictureshow

import android.support.v7.widget.PopupMenu
import android.view.View

class ProjectClickListener(val project: MyProjectAdapter.ViewHolderProject) :
    View.OnClickListener {
    override fun onClick(view: View) {
        val context = project.adapter.context!!
        val menu = PopupMenu(context, view)
        menu.inflate(R.menu.menu_project)
        menu.setOnMenuItemClickListener(ProjectMenuClickListener(this))
        menu.show()
    }
}
