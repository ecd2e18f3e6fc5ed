/*
 * Adapts one list of PictureModel into picture cells and date header rows, choosing the view type
 * from each item's uiType ordinal. The same thumbnail request serves both binding and Glide
 * preloading. A picture click records the selected position and forwards the item to mListener. A
 * long press starts a drag whose ClipData carries the item inside an Intent extra.
 */
package com.valrerex.pictureshow

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import java.io.Serializable

@Suppress("DEPRECATION")
class PictureAdapter(private val mContext: Context, private val thumbnailRequest: RequestBuilder<Drawable>,
                     data: ArrayList<PictureModel>?,
                     private val mDragListener: View.OnDragListener?
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    ListPreloader.PreloadModelProvider<PictureModel> {

    /**
     * Optional listener; when it is null, picture clicks only update mSelectedPos.
     */
    var mListener: OnAdapterListener? = null
    /**
     * -1 means nothing is selected; a click sets it and bind receives it as the selected flag.
     */
    private var mSelectedPos = -1
    /**
     * Set to a non-null list at construction; setData(null) clears that list in place instead of
     * nulling it.
     */
    var mData: ArrayList<PictureModel>? = data ?: arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // IMAGE_NORMAL gets a picture cell, while DATE_HEADER and any other type get a header cell
        // with the same header layout.
        return if (viewType == PictureModel.UiType.IMAGE_NORMAL.ordinal) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_picture_item, parent, false)
            ViewHolderPicture(view, mDragListener, object : ViewHolderPicture.OnHolderClicked {

                override fun onPictureClicked(v: View, holder: ViewHolderPicture, pos: Int) {
                    mSelectedPos = pos
                    mListener?.onAdapterPictureClicked(v, pos, mData!![pos])
                }

                override fun onPictureLongClicked(v: View, holder: ViewHolderPicture, pos: Int) {
                }
            })
        } else if (viewType == PictureModel.UiType.DATE_HEADER.ordinal) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_picture_header_item, parent, false)
            ViewHolderHeader(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_picture_header_item, parent, false)
            ViewHolderHeader(view)
        }
    }

    /**
     * The returned ordinal must match the UiType checks in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return mData!![position].uiType.ordinal
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolderPicture) {
            holder.bind(thumbnailRequest, mData!![position], mSelectedPos == position)
        } else if (holder is ViewHolderHeader) {
            holder.bind(mData!![position])
        }
    }

    override fun getItemCount(): Int {
        return mData!!.size
    }

    /**
     * One model per position, which is all Glide needs to preload that cell.
     */
    override fun getPreloadItems(position: Int): List<PictureModel> = listOf(mData!![position])

    /**
     * Uses the same request as bind, so preloaded and displayed loads share settings and cache
     * entries.
     */
    override fun getPreloadRequestBuilder(item: PictureModel): RequestBuilder<*> = thumbnailRequest.load(item.getFilePath())

    /**
     * A null argument empties the current list; a non-null one replaces the reference, so the
     * caller's list is used without copying. Both paths redraw everything.
     */
    fun setData(items: ArrayList<PictureModel>?) {
        if (items == null) {
            mData!!.clear()
        } else {
            mData = items
        }
        notifyDataSetChanged()
    }

    interface OnAdapterListener {
        fun onAdapterPictureClicked(view: View, pos: Int, picture: PictureModel)
    }

    class ViewHolderHeader(private val root: View) : RecyclerView.ViewHolder(root) {

        fun bind(picture: PictureModel) {
            val view = root.findViewById<TextView>(R.id.tv_header)
            view.text = picture.displayedDate
        }
    }

    class ViewHolderPicture(private val root: View, dragListener: View.OnDragListener?,
                            private val mCallback: OnHolderClicked) : RecyclerView.ViewHolder(root), View.OnClickListener, View.OnLongClickListener {

        /**
         * Combined with the bind-time position, e.g. "picture5" for row 5, and reused as the drag
         * ClipData label.
         */
        private val TAG_PREFIX = "picture"
        private var data: PictureModel? = null

        /**
         * Both listeners sit on the root layout, so a tap anywhere in the cell counts.
         */
        init {
            root.findViewById<ConstraintLayout>(R.id.fl_root).setOnClickListener(this)
            root.findViewById<ConstraintLayout>(R.id.fl_root).setOnLongClickListener(this)
        }

        fun bind(request: RequestBuilder<Drawable>, picture: PictureModel, selected: Boolean) {
            // Stored so that onLongClick can pack the current item.
            data = picture

            root.findViewById<ConstraintLayout>(R.id.fl_root).tag = TAG_PREFIX + adapterPosition

            request.load(picture.getFilePath())
                .into(root.findViewById<ImageView>(R.id.iv_picture))
        }

        override fun onClick(v: View) {
            mCallback.onPictureClicked(v, this, this.adapterPosition)
        }

        /**
         * Packs the bound model into an Intent extra "data", which needs PictureModel to be
         * Serializable. It then starts a text/plain drag labelled with the cell tag and a default
         * shadow, and notifies the callback. Returning true consumes the press, so no click
         * follows.
         */
        override fun onLongClick(v: View?): Boolean {
            if (v == null) {
                return false
            }

            val intent = Intent()
            intent.putExtra("data", data as Serializable)
            val item = ClipData.Item(intent)

            v.startDrag(ClipData(v.tag.toString(), arrayOf("text/plain"), item), View.DragShadowBuilder(v), null, 0)
            mCallback.onPictureLongClicked(v, this, this.adapterPosition)

            return true
        }

        interface OnHolderClicked {

            fun onPictureClicked(v: View, holder: ViewHolderPicture, pos: Int)
            fun onPictureLongClicked(v: View, holder: ViewHolderPicture, pos: Int)
        }
    }


}
