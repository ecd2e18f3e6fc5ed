package com.valrerex.pictureshow

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * The music sheet: a pager whose "Local" page is a MusicListFragment made with page = true, listing
 * the tracks it is given, and whose "Remote" page is a RemoteMusicFragment. Clicks on either page
 * reach the sheet's parent fragment (or else its activity) as MusicListener.
 */
class MusicListFragment : BottomSheetDialogFragment() {

    // Set by the sheet on its pages; not kept in the saved state.
    var listener: MusicListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // One class serves as both the sheet and its local page. The arguments must come from
        // newInstance, or the !! throws.
        val layout = if (arguments!!.getBoolean("page")) R.layout.fragment_music_list else R.layout.fragment_music_list_dialog
        return inflater.inflate(layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Unchecked cast: the "data" argument must hold an ArrayList of MusicModel.
        val musics = arguments!!.getSerializable("data") as ArrayList<MusicModel>
        if (arguments!!.getBoolean("page")) {
            val recyclerView = view.findViewById<RecyclerView>(R.id.list)
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = MusicAdapter(musics)
        } else {
            // The parent fragment is tried first, then the activity. If neither is a
            // MusicListener, clicks on both pages go unreported.
            listener = (parentFragment ?: activity) as? MusicListener
            // Reusing this class with page = true makes the local page show the list instead of
            // another pager.
            val localPage = newInstance(musics, true)
            localPage.listener = listener
            val remotePage = RemoteMusicFragment.newInstance("", "")
            remotePage.listener = listener
            view.findViewById<ViewPager>(R.id.pager).adapter =
                    MusicPagerAdapter(childFragmentManager, arrayListOf<Fragment>(localPage, remotePage))
        }
    }

    interface MusicListener {
        fun onMusicItemClicked(position: Int, music: MusicModel)
    }

    private inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_music_list_dialog_item, parent, false)) {

        internal var music: MusicModel? = null
        internal val tvName: TextView = itemView.findViewById(R.id.tv_name)
        internal val tvDuration: TextView = itemView.findViewById(R.id.tv_duration)

        init {
            itemView.setOnClickListener {
                // music is set by bind before the row can be clicked. adapterPosition is -1 while
                // the row is being removed.
                listener?.onMusicItemClicked(adapterPosition, music!!)
            }
        }

        fun bind(item: MusicModel) {
            music = item
            tvName.text = item.title
            // "No music" has no duration and shows none.
            tvDuration.text = if (item.duration > 0) item.duration.formatTime() else ""
        }
    }

    private inner class MusicAdapter(private val mData: ArrayList<MusicModel>) : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(mData[position])
        }

        override fun getItemCount(): Int = mData.size
    }

    companion object {

        /**
         * musics are the local tracks, "No music" first; page = true makes the local list page of
         * the sheet instead of the sheet itself.
         */
        fun newInstance(musics: ArrayList<MusicModel>, page: Boolean = false): MusicListFragment {
            val frag = MusicListFragment()
            val args = Bundle()
            // The list travels serialised in the arguments, so every MusicModel must stay
            // Serializable.
            args.putSerializable("data", musics)
            args.putBoolean("page", page)
            frag.arguments = args
            return frag
        }
    }
}
