/*
 * Shows the StickerModel list from the "data" argument as a four-column grid. Each cell resolves
 * its drawable by name, and a click passes the sheet, the position and the sticker to the listener
 * found in onAttach. Unlike the duration sheet, a click does not dismiss this one; the listener
 * gets the fragment and can do so.
 */
package com.valrerex.pictureshow

import android.content.Context
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * A fragment that shows the sticker catalog as a modal bottom sheet.
 */
class StickerFragment : BottomSheetDialogFragment() {

    /**
     * Null when neither the parent fragment nor the host implements StickerListener; clicks are
     * then ignored.
     */
    private var mListener: StickerListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sticker_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        // Four columns: twelve stickers, for example, fill three rows.
        recyclerView.layoutManager = GridLayoutManager(context, 4)
        // Unchecked cast: the "data" argument must hold an ArrayList of StickerModel.
        val arr = arguments!!.getSerializable("data") as ArrayList<StickerModel>
        recyclerView.adapter = StickerItemAdapter(arr)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A parent fragment, when present, takes precedence over the host activity as listener.
        val parentFragment = parentFragment
        if (parentFragment != null) {
            // With a parent fragment present the activity is never tried.
            mListener = if (parentFragment is StickerListener) parentFragment else null
        } else {
            mListener = if (context is StickerListener) context else null
        }
    }

    override fun onDetach() {
        // Cleared before super, so clicks after detach reach nobody.
        mListener = null
        super.onDetach()
    }

    interface StickerListener {
        /**
         * The sheet itself goes along with the item, so the receiver can close it or tell several
         * sheets apart.
         */
        fun onStickerItemClicked(fragment: StickerFragment, position: Int, data: StickerModel)
    }

    private inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_sticker_list_dialog_item, parent, false)) {

        /**
         * Set in bindView before the row is clickable, which the !! in the click handler depends
         * on.
         */
        internal var data: StickerModel? = null
        internal val ivSticker: ImageView = itemView.findViewById(R.id.iv_sticker)

        init {
            itemView.setOnClickListener {
                // adapterPosition is RecyclerView.NO_POSITION (-1) if the item left the adapter
                // before layout.
                mListener?.onStickerItemClicked(this@StickerFragment, adapterPosition, data!!)
            }
        }

        fun bindView(item: StickerModel) {
            data = item
            // The sticker is a drawable named by resName; an unknown name yields 0, no image.
            val resId = resources.getIdentifier(item.resName, "drawable", context?.packageName)
            ivSticker.setImageResource(resId)
        }
    }

    /**
     * Uses the list from the arguments directly; changes to it need a notify call to show.
     */
    private inner class StickerItemAdapter internal constructor(private val mData: ArrayList<StickerModel>) : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bindView(mData[position])
        }

        override fun getItemCount(): Int {
            return mData.size
        }
    }

    companion object {

        fun newInstance(data: ArrayList<StickerModel>): StickerFragment {
            val frag = StickerFragment()
            val args = Bundle()
            // The list must be serializable; StickerModel is, and so is ArrayList.
            args.putSerializable("data", data)
            frag.arguments = args
            return frag
        }
    }
}
