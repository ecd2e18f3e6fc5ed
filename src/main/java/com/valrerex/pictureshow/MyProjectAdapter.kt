/*
 * Adapts a mutable list of TimelineModel to project cards. Each holder keeps its adapter, which
 * gives it the shared Glide request for thumbnails and the current listener at click time.
 * setData, update and delete change the list and then send the matching notify call, so the list
 * and RecyclerView stay in step.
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
 * Grid of saved projects (thumbnail, name, last update). A tap opens the project; the option icon
 * opens the rename / delete menu.
 */
class MyProjectAdapter(
    val context: Context?,
    private var mData: ArrayList<TimelineModel>,
    private val glideRequest: GlideRequest<Drawable>
) : RecyclerView.Adapter<MyProjectAdapter.ViewHolderProject>() {

    interface Listener {
        fun onProjectClicked(project: TimelineModel)
        fun onProjectOptionClicked(viewId: Int, project: TimelineModel, pos: Int)
    }

    /**
     * Read at click time, so it can be set or replaced after the holders exist.
     */
    var listener: Listener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderProject {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.rv_project_item, parent, false)
        return ViewHolderProject(view, this)
    }

    override fun getItemCount(): Int = mData.size

    override fun onBindViewHolder(holder: ViewHolderProject, position: Int) {
        holder.bind(mData[position])
    }

    fun setData(data: ArrayList<TimelineModel>) {
        // Keeps the caller's list itself; later changes made through update or delete alter that
        // same list.
        mData = data
        notifyDataSetChanged()
    }

    fun update(project: TimelineModel, pos: Int) {
        // pos must be an existing index; anything else throws IndexOutOfBoundsException.
        mData[pos] = project
        notifyItemChanged(pos)
    }

    fun delete(pos: Int) {
        mData.removeAt(pos)
        // notifyItemRemoved shifts the following holders, so their adapterPosition values drop by
        // one.
        notifyItemRemoved(pos)
    }

    class ViewHolderProject(view: View, val adapter: MyProjectAdapter) : RecyclerView.ViewHolder(view) {
        /**
         * Set by bind before the holder is shown, so the click handlers can rely on it.
         */
        var project: TimelineModel? = null

        init {
            itemView.setOnClickListener { adapter.listener?.onProjectClicked(project!!) }
            // The option click handler gets this holder, through which it reaches the project, its
            // position and the adapter's listener.
            itemView.findViewById<ImageView>(R.id.iv_option).setOnClickListener(ProjectClickListener(this))
        }

        fun bind(project: TimelineModel) {
            this.project = project
            // The shared request keeps the same Glide options for every card and loads the
            // thumbnail path stored in the project.
            adapter.glideRequest.load(project.thumbnail).into(itemView.findViewById<ImageView>(R.id.iv_thumbnail))
            itemView.findViewById<TextView>(R.id.tv_name).text = project.name
            itemView.findViewById<TextView>(R.id.tv_date).text = project.updatedDate.formatDate()
        }
    }
}
