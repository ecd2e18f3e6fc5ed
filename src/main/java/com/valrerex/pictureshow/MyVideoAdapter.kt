/*
 * Adapts a mutable list of VideoModel to video cards. Each holder keeps its adapter, which gives
 * it the shared Glide request and the current listener at click time. setData, update and delete
 * change the list and then send the matching notify call. getData hands out the live list, not a
 * copy, so edits made to it bypass these notifications.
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

/**
 * Grid of rendered videos (thumbnail, play sign, title, duration, date). A tap plays the video; the
 * option icon opens the rename / delete / share menu.
 */
class MyVideoAdapter(
    val context: Context?,
    private var mData: ArrayList<VideoModel>,
    private val glideRequest: GlideRequest<Drawable>
) : RecyclerView.Adapter<MyVideoAdapter.ViewHolderVideo>() {

    interface Listener {
        fun onVideoClicked(video: VideoModel, v: View)
        fun onVideoOptionClicked(viewId: Int, video: VideoModel, pos: Int)
    }

    /**
     * Read at click time, so it can be set after the holders exist.
     */
    var listener: Listener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderVideo {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.rv_video_item, parent, false)
        return ViewHolderVideo(view, this)
    }

    override fun getItemCount(): Int = mData.size

    override fun onBindViewHolder(holder: ViewHolderVideo, position: Int) {
        holder.bind(mData[position])
    }

    /**
     * Returns the adapter's own list; changing it needs a notify call from the caller.
     */
    fun getData() = mData

    fun setData(data: ArrayList<VideoModel>) {
        // Keeps the caller's list itself rather than copying it.
        mData = data
        notifyDataSetChanged()
    }

    fun update(video: VideoModel, pos: Int) {
        // pos must be an existing index, otherwise IndexOutOfBoundsException.
        mData[pos] = video
        notifyItemChanged(pos)
    }

    fun delete(pos: Int) {
        mData.removeAt(pos)
        // The following holders shift up, so their adapterPosition values drop by one.
        notifyItemRemoved(pos)
    }

    class ViewHolderVideo(view: View, val adapter: MyVideoAdapter) : RecyclerView.ViewHolder(view) {
        /**
         * Set by bind before the holder is shown, which the click handlers rely on.
         */
        var video: VideoModel? = null

        init {
            // The item view goes along so that the receiver can find the thumbnail and play views
            // that carry the transition names set in bind.
            itemView.setOnClickListener { adapter.listener?.onVideoClicked(video!!, itemView) }
            itemView.findViewById<ImageView>(R.id.iv_option).setOnClickListener(VideoClickListener(this))
        }

        fun bind(video: VideoModel) {
            this.video = video
            // Names unique per video, so the shared element transition finds the tapped item.
            itemView.findViewById<ImageView>(R.id.iv_video_thumbnail).transitionName = "thumbnail" + video.dataUri
            // Shares the same dataUri suffix as the thumbnail, so both views of one card form a
            // matching pair.
            itemView.findViewById<TextView>(R.id.tv_play_btn).transitionName = "play" + video.dataUri
            // Glide loads a frame from the video's data uri as the thumbnail.
            adapter.glideRequest.load(video.dataUri).into(itemView.findViewById<ImageView>(R.id.iv_video_thumbnail))
            itemView.findViewById<TextView>(R.id.tv_title).text = video.title
            itemView.findViewById<TextView>(R.id.tv_duration).text = video.duration.formatTime()
            itemView.findViewById<TextView>(R.id.tv_date).text = video.updatedDate.formatDate()
        }
    }
}
