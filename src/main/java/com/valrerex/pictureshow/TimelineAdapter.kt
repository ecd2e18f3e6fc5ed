/*
 * Shows a list of PictureModel entries as a RecyclerView timeline of thumbnails, all loaded
 * through one shared Glide request builder. Each holder reports clicks and long clicks to the
 * adapter through OnHolderClicked. The adapter then records the selection, opens a popup menu, or
 * passes the event to the OnViewClicked listener set with setListener. Dragging swaps entries
 * through onItemMove. A placeholder entry with id -1 can be inserted, moved and removed. Every
 * change to mData is followed by the matching notify call, so RecyclerView positions stay in step
 * with the list.
 */
package com.valrerex.pictureshow

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.support.v4.view.ViewCompat
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.RequestBuilder
import java.util.Collections

class TimelineAdapter(
        private val mContext: Context, private val thumbnailRequest: RequestBuilder<Drawable>, data: ArrayList<PictureModel>?,
        private val dragListener: PictureFragment.DragListenerForTimelineItem?
) : RecyclerView.Adapter<TimelineAdapter.ViewHolderPicture>(), ItemTouchHelperAdapter {

    /**
     * A null constructor argument becomes an empty list, and setData clears the list rather than
     * storing null, so the many !! reads depend on this field never being set to null elsewhere.
     */
    var mData: ArrayList<PictureModel>?
    private var mListener: OnViewClicked? = null
    /**
     * -1 means nothing is selected; onBindViewHolder compares it with each bound position to build
     * the selected flag.
     */
    var mSelectedPos = -1

    init {
        mData = data
        if (mData == null) {
            mData = ArrayList()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderPicture {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_timeline_item, parent, false)
        // The callback is created once per holder but reads mData and mListener when the tap
        // happens, so it sees data replaced after creation.
        return ViewHolderPicture(view, dragListener, object : ViewHolderPicture.OnHolderClicked {
            override fun onPictureClicked(v: View, iv: ImageView?, holder: ViewHolderPicture, pos: Int) {
                when (v.id) {
                    R.id.fl_root, R.id.tv_micro_enlarge_icon -> {
                        mSelectedPos = pos
                        mListener?.onViewClicked(v, iv, pos, mData!![pos])
                    }
                    R.id.btn_options -> {
                        // The menu is anchored to the options button, and its item listener
                        // reports the pos captured at tap time; returning true marks the item
                        // click as handled.
                        val popupMenu = PopupMenu(mContext, v)
                        popupMenu.inflate(R.menu.menu_timeline)
                        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(item: MenuItem): Boolean {
                                mListener?.onPopupMenuItemClicked(item, iv, pos, mData!![pos])
                                return true
                            }

                        })
                        popupMenu.show()
                    }
                }
            }

            // Only the holder is forwarded; pos and the view are not passed on.
            override fun onPictureLongClicked(v: View?, holder: ViewHolderPicture, pos: Int) {
                mListener?.onViewLongClicked(holder)
            }

        })
    }

    override fun onBindViewHolder(holder: ViewHolderPicture, position: Int) {
        holder.bind(thumbnailRequest, mData!![position], mSelectedPos == position)
    }

    override fun getItemCount(): Int {
        return mData!!.size
    }

    /**
     * Swaps two entries rather than removing and reinserting. During a drag this is called once
     * per step, e.g. 2→3, then 3→4.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        Collections.swap(mData, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    /**
     * The entry is not removed here; mData changes only if the listener does it, for example
     * through removeData.
     */
    override fun onItemDismiss(position: Int) {
        mListener?.onItemDismissed(position)
    }

    // Moves the fake placeholder item (id -1) to the given position
    fun addFakeItem(pos: Int) {
        // Any existing placeholder is removed first, so at most one stays in the list. Example:
        // placeholder at 1, addFakeItem(4): index 1 is removed, later rows shift up, and the new
        // one goes to index 4 of the shortened list.
        val idx = mData!!.indexOf(PictureModel(-1, "file:///a.b.c"))
        if (idx > -1) {
            mData!!.removeAt(idx)
            notifyItemRemoved(idx)
        }

        mData!!.add(pos, PictureModel(-1, "file:///a.b.c"))
        notifyItemInserted(pos)
    }

    /**
     * With a null pos the placeholder is looked up; otherwise the entry at pos is removed whatever
     * its id.
     */
    fun removeFakeItem(pos: Int?) {
        if (pos == null) {
            val idx = mData!!.indexOf(PictureModel(-1, "file:///a.b.c"))
            if (idx > -1) {
                mData!!.removeAt(idx)
                notifyItemRemoved(idx)
            }
        } else {
            mData!!.removeAt(pos)
            notifyItemRemoved(pos)
        }
    }

    fun setListener(listener: OnViewClicked) {
        mListener = listener
    }

    fun setData(items: ArrayList<PictureModel>?) {
        if (items == null) {
            mData!!.clear()
        } else {
            mData = items
        }
        notifyDataSetChanged()
    }

    /**
     * The placeholder is searched for after the insert. Example: placeholder at 2, insertData(p,
     * 2): the placeholder moves to 3 and is removed, leaving p at 2.
     */
    fun insertData(picture: PictureModel, pos: Int) {
        mData!!.add(pos, picture)
        notifyItemInserted(pos)
        val idx = mData!!.indexOf(PictureModel(-1, "file:///a.b.c"))
        if (idx > -1) {
            mData!!.removeAt(idx)
            notifyItemRemoved(idx)
        }
    }

    fun replaceData(pos: Int, newItem: PictureModel) {
        mData!![pos] = newItem
        notifyItemChanged(pos)
        // Neighbours are rebound too, e.g. pos 7 refreshes rows 2 through 11.
        notifyItemRangeChanged(pos - 5, 10)
    }

    fun removeData(pos: Int) {
        mData!!.removeAt(pos)
        notifyItemRemoved(pos)
        // Rows after pos shift up by one, so nearby rows are rebound to refresh their
        // position-based labels and tags.
        notifyItemRangeChanged(pos - 5, 10)
    }

    interface OnViewClicked {
        fun onViewClicked(root: View, iv: ImageView?, pos: Int, picture: PictureModel)
        fun onViewLongClicked(holder: ViewHolderPicture)
        fun onPopupMenuItemClicked(menuItem: MenuItem, iv: ImageView?, pos: Int, picture: PictureModel)
        fun onItemDismissed(pos: Int)
    }

    class ViewHolderPicture(
            private val root: View,
            private val dragListener: PictureFragment.DragListenerForTimelineItem?,
            private val mCallback: OnHolderClicked
    ) : RecyclerView.ViewHolder(root), View.OnClickListener, View.OnLongClickListener {

        private var picture: PictureModel? = null
        /**
         * Prefix for the root tag and the image transition name, e.g. "timeline3", or
         * "timelinefake3" for the placeholder.
         */
        private val TAG_PREFIX = "timeline"


        /**
         * Listeners are attached once per holder, not per bind; the drag listener may be null.
         */
        init {
            root.findViewById<FrameLayout>(R.id.fl_root).setOnDragListener(dragListener)
            root.findViewById<FrameLayout>(R.id.fl_root).setOnClickListener(this)
            root.findViewById<FrameLayout>(R.id.fl_root).setOnLongClickListener(this)
            root.findViewById<View>(R.id.tv_micro_enlarge_icon).setOnClickListener(this)
            root.findViewById<ImageView>(R.id.btn_options).setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition is NO_POSITION (-1) while an update is pending or the item is being
            // removed; such a tap is dropped.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            mCallback.onPictureClicked(v, root.findViewById<FrameLayout>(R.id.fl_root).findViewById<ImageView>(R.id.iv_picture), this, adapterPosition)
        }

        /**
         * Returning true consumes the long press, so no click follows it.
         */
        override fun onLongClick(v: View?): Boolean {
            mCallback.onPictureLongClicked(v, this, adapterPosition)
            return true
        }

        interface OnHolderClicked {
            fun onPictureClicked(v: View, iv: ImageView?, holder: ViewHolderPicture, pos: Int)
            fun onPictureLongClicked(v: View?, holder: ViewHolderPicture, pos: Int)
        }

        fun bind(request: RequestBuilder<Drawable>, pic: PictureModel, selected: Boolean) {
            picture = pic
            // Entries with a negative id are treated as the placeholder: a "fake" tag and a hidden
            // index label.
            if (picture?.id!! >= 0) {
                root.findViewById<FrameLayout>(R.id.fl_root).tag = TAG_PREFIX + adapterPosition
                root.findViewById<TextView>(R.id.tv_index).visibility = View.VISIBLE
            } else {
                root.findViewById<FrameLayout>(R.id.fl_root).tag = TAG_PREFIX + "fake" + adapterPosition
                root.findViewById<TextView>(R.id.tv_index).visibility = View.GONE
            }

            // The transition name is based on the position, so it changes if the holder is rebound
            // at another position.
            ViewCompat.setTransitionName(root.findViewById<FrameLayout>(R.id.fl_root).findViewById<ImageView>(R.id.iv_picture), TAG_PREFIX + adapterPosition)

            request.load("file://${picture?.dataUri}")
                    .into(root.findViewById<ImageView>(R.id.iv_picture))

            root.findViewById<FrameLayout>(R.id.fl_root).contentDescription = "$adapterPosition"
            // The label is 1-based and the description 0-based, e.g. position 0 shows "1" and
            // describes "0".
            root.findViewById<TextView>(R.id.tv_index).text = "${adapterPosition + 1}"

            root.findViewById<TextView>(R.id.tv_index).setTypeface(null, Typeface.BOLD);
        }

        /**
         * Updates position-dependent text and tags without reloading the image; it must be called
         * after bind, because it dereferences picture.
         */
        fun updateIndexLabel() {
            root.findViewById<TextView>(R.id.tv_index).text = "${adapterPosition + 1}"
            root.findViewById<FrameLayout>(R.id.fl_root).contentDescription = "$adapterPosition"

            if (picture?.id!! >= 0) {
                root.findViewById<FrameLayout>(R.id.fl_root).tag = TAG_PREFIX + adapterPosition
            } else {
                root.findViewById<FrameLayout>(R.id.fl_root).tag = TAG_PREFIX + "fake" + adapterPosition
            }
        }
    }
}
