/*
 * Shows a grid of transitions in a modal bottom sheet and reports which one the user taps.
 * newInstance stores the list and a column-mode flag in the fragment arguments. onViewCreated
 * reads both, chooses the column count and installs the adapter. onAttach finds the listener that
 * each item click calls with this fragment, the position and the model. Both values are read from
 * the arguments with !!, so the fragment has to be created through newInstance.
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
import android.widget.TextView

/**
 * A fragment that shows a list of transitions as a modal bottom sheet.
 */
class TransitionFragment : BottomSheetDialogFragment() {

    /**
     * Assigned in onAttach and cleared in onDetach. While it is null, taps do nothing.
     */
    private var mListener: TransitionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_transition_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        // When "from" is true the grid uses the fixed column integer resource; otherwise it uses
        // the default one.
        val columns = if (arguments!!.getBoolean("from")) {
            resources.getInteger(R.integer.bottom_transition_column_fixed)
        } else {
            resources.getInteger(R.integer.bottom_transition_column)
        }
        recyclerView.layoutManager = GridLayoutManager(context, columns)
        // Casts the entry to the ArrayList that newInstance stored under "data".
        val arr = arguments!!.getSerializable("data") as ArrayList<TransitionModel>
        recyclerView.adapter = FilterItemAdapter(arr)
    }

    /**
     * The parent fragment wins over the host context. If a parent exists but does not implement
     * TransitionListener, the listener stays null even when the activity implements it.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        val parentFragment = parentFragment
        if (parentFragment != null) {
            mListener = if (parentFragment is TransitionListener) parentFragment else null
        } else {
            mListener = if (context is TransitionListener) context else null
        }
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    interface TransitionListener {
        fun onTransitionItemClicked(fragment: TransitionFragment,
                                    position: Int, data: TransitionModel)
    }

    private inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_transition_list_dialog_item, parent, false)) {

        /**
         * Set by bindView. The click handler reads it with !!, so a holder has to be bound before
         * a tap reaches it.
         */
        internal var data: TransitionModel? = null
        internal val tvName: TextView = itemView.findViewById(R.id.text)
        internal val ivThumb: ImageView = itemView.findViewById(R.id.ivThumb)

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener?.onTransitionItemClicked(this@TransitionFragment, adapterPosition, data!!)
                    }
                }
            })
        }

        fun bindView(item: TransitionModel) {
            data = item
            tvName.text = item.name

            // Looks up the thumbnail string as a drawable name in this package. getIdentifier
            // returns 0 when no drawable has that name, and that 0 is what gets passed to
            // setImageResource.
            val resId = resources.getIdentifier(data?.thumbnail, "drawable", context?.packageName)
            ivThumb.setImageResource(resId)
        }
    }

    private inner class FilterItemAdapter internal constructor(private val mData: ArrayList<TransitionModel>) : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = mData[position]
            holder.bindView(item)
        }

        override fun getItemCount(): Int {
            return mData.size
        }
    }

    companion object {

        /**
         * fromPictureFragment selects the fixed column count. The list is stored as a
         * Serializable, so TransitionModel must stay Serializable.
         */
        fun newInstance(data: ArrayList<TransitionModel>, fromPictureFragment: Boolean = false): TransitionFragment {
            val frag = TransitionFragment()
            val args = Bundle()
            args.putSerializable("data", data)
            args.putBoolean("from", fromPictureFragment)
            frag.arguments = args
            return frag
        }
    }
}
