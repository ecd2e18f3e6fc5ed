/*
 * Lists the seconds from the duration_seconds integer array in a vertical RecyclerView, through an
 * inner adapter whose rows each remember their own value. The listener is looked up once in
 * onAttach and cleared in onDetach, so a row click only reports to whoever was attached then.
 * Nothing is passed in as arguments.
 */
package com.valrerex.pictureshow

import android.content.Context
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * A fragment that shows the choosable durations of a picture, in seconds, as a modal bottom
 * sheet. A click reports the seconds and closes the sheet.
 */
class DurationListDialogFragment : BottomSheetDialogFragment() {

    /**
     * Stays null when neither the parent fragment nor the host implements Listener; a row click
     * then only dismisses the sheet.
     */
    private var mListener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_duration_list_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The values come from resources on each view creation, so nothing has to be saved across
        // recreation.
        recyclerView.adapter = DurationAdapter(resources.getIntArray(R.array.duration_seconds))
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A parent fragment, when present, takes precedence over the host activity as listener.
        val parentFragment = parentFragment
        if (parentFragment != null) {
            // With a parent fragment present the host activity is never tried, even if only the
            // activity implements Listener.
            mListener = if (parentFragment is Listener) parentFragment else null
        } else {
            mListener = if (context is Listener) context else null
        }
    }

    override fun onDetach() {
        // Cleared before super so that no click after detach reaches a stale listener.
        mListener = null
        super.onDetach()
    }

    interface Listener {
        fun onDurationClicked(value: Int)
    }

    private inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_duration_list_dialog_item, parent, false)) {

        /**
         * Rebound whenever the holder is recycled; the click handler reads the current value, not
         * the one from creation.
         */
        internal var seconds = 0
        internal val text: TextView = itemView.findViewById(R.id.text)

        init {
            itemView.setOnClickListener {
                mListener?.onDurationClicked(seconds)
                // Dismissed after reporting, so the listener sees the value while the sheet is
                // still attached.
                dismiss()
            }
        }

        fun bindView(item: Int) {
            seconds = item
            // For example, 5 is shown through the text_duration_seconds format string with 5 as
            // its argument.
            text.text = getString(R.string.text_duration_seconds, item)
        }
    }

    private inner class DurationAdapter internal constructor(private val mData: IntArray) : RecyclerView.Adapter<ViewHolder>() {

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

        /**
         * Takes no arguments because the choices come from resources.
         */
        fun newInstance(): DurationListDialogFragment {
            return DurationListDialogFragment()
        }
    }
}
