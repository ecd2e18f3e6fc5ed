/*
 * Shows a list of music entries read from the bundled asset music.json. onViewCreated parses the
 * file with Gson into MusicModel objects and gives them to MusicModelAdapter. Each ViewHolder
 * shows a title and an optional duration. Tapping a row sends its position and model to the
 * listener.
 */
package com.valrerex.pictureshow

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.ArrayList


/**
 * A simple [Fragment] subclass.
 * Use the [RemoteMusicFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class RemoteMusicFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Read at tap time, so it can be set at any point before the user taps a row.
     */
    var listener: MusicListFragment.MusicListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_remote_music, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(requireView().findViewById<RecyclerView>(R.id.list)) {
            layoutManager = LinearLayoutManager(this@RemoteMusicFragment.context)
            adapter = MusicModelAdapter(detectRemoteMusic())
        }
    }

    private fun detectRemoteMusic(): ArrayList<MusicModel> {
        val inputStream = context?.assets?.open("music.json")
        val text = Common.readFile(inputStream)
        val gson = GsonBuilder().create()
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // MusicModel objects rather than maps.
        val type = object : TypeToken <List<MusicModel>>() {}.type
        // For a List type, Gson creates an ArrayList by default, which matches the declared return
        // type.
        return gson.fromJson<ArrayList<MusicModel>>(text, type)
    }

    private inner class MusicModelAdapter(private val mData:
                                          ArrayList<MusicModel>):
        RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return ViewHolder(inflater, parent)
        }

        /**
         * Binding replaces all of the holder's state, so recycled holders show the correct row.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val musicModel = mData[position]
            holder.bind(musicModel)
        }

        /**
         * The list is fixed once parsed; nothing here changes it later.
         */
        override fun getItemCount() = mData.size

    }

    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_music_list_dialog_item, parent, false)) {
        internal val tvName: TextView = itemView.findViewById(R.id.tv_name)
        internal val tvDuration: TextView = itemView.findViewById(R.id.tv_duration)
        /**
         * Updated on every bind, so a click always reports the model currently shown, even after
         * the holder has been recycled.
         */
        var music: MusicModel? = null

        init {
            itemView.setOnClickListener {
                listener?.apply {
                    // adapterPosition is the row's current adapter position when the tap happens,
                    // not the position it had when it was bound.
                    onMusicItemClicked(adapterPosition, music ?: throw NullPointerException())
                }
            }
        }

        fun bind(musicModel: MusicModel) {
            music = musicModel
            tvName.text = musicModel.title
            // A zero or negative duration shows blank text; setting the text explicitly also
            // clears a recycled holder's previous value.
            tvDuration.text = if (musicModel.duration > 0) {
                musicModel.duration.formatTime()
            } else {
                ""
            }
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment RemoteMusicFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            RemoteMusicFragment().apply {
                // Read back in onCreate, so the values are restored when the fragment is
                // recreated.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
