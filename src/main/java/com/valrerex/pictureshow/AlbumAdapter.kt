/*
 * Feeds a RecyclerView with albums, each row showing a thumbnail loaded through the shared Glide
 * request and a "name (amount)" label. setData replaces the whole list and rebinds every row. A
 * tap on a row goes to the optional listener with the album that row last bound.
 */
package com.valrerex.pictureshow

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class AlbumAdapter(
    val context: Context,
    val glideRequest: GlideRequest<Drawable>
) :
    RecyclerView.Adapter<AlbumAdapter.AlbumHolder>() {
    /**
     * Stays null until setData is first called; getItemCount then reports 0, so onBindViewHolder
     * never reads the null list.
     */
    var mData: ArrayList<AlbumModel>? = null

    interface AlbumListener {
        fun onAlbumItemClicked(v: View, album: AlbumModel)
    }

    var listener: AlbumListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumHolder {
        val inflater = LayoutInflater.from(parent.context)

        return AlbumHolder(inflater, parent)
    }

    override fun getItemCount(): Int {
        return mData?.size ?: 0
    }

    override fun onBindViewHolder(holder: AlbumHolder, position: Int) {
        val album = mData!![position]
        holder.bindView(album)
    }

    fun setData(data: ArrayList<AlbumModel>) {
        this.mData = data
        notifyDataSetChanged()
    }

    inner class AlbumHolder(inflater: LayoutInflater, val parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.rv_album_item, parent, false)) {
        private val ivThumbnail: ImageView = itemView.findViewById(R.id.iv_thumbnail)
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        /**
         * The click handler reads this with !!, so it relies on bindView having run for this row.
         */
        var album: AlbumModel? = null

        init {
            itemView.setOnClickListener { view ->
                listener?.onAlbumItemClicked(view, album!!)
            }
        }

        fun bindView(album: AlbumModel) {
            this.album = album
            // For example, displayName "Camera" with amount 12 shows "Camera (12)".
            tvName.text = album.displayName + " (" + album.amount + ")"

            glideRequest.load(album.filePath).into(ivThumbnail)
        }
    }
}
