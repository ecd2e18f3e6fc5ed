/*
 * Shows the video popup menu anchored on the tapped view, using the holder's adapter context, and
 * routes picks to VideoMenuClickListener.
 */
package com.valrerex.pictureshow

import android.support.v7.widget.PopupMenu
import android.view.View

class VideoClickListener(val video: MyVideoAdapter.ViewHolderVideo) :
    View.OnClickListener {
    override fun onClick(view: View) {
        val context = video.adapter.context!!
        val menu = PopupMenu(context, view)
        menu.inflate(R.menu.menu_video)
        menu.setOnMenuItemClickListener(VideoMenuClickListener(this))
        menu.show()
    }
}
