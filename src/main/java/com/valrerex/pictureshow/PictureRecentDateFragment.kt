/*
 * Shows the device's images in a grid, newest first, with a date header row before each day's
 * pictures. onViewCreated sets up the Glide request, the adapter, the grid and swipe-to-refresh,
 * then starts the MediaStore loader. onCreateLoader describes the query, and onLoadFinished turns
 * the cursor into header and picture models, passes them to the adapter and stops the refresh
 * spinner. A tap on a picture goes through RecentPictureAdapterListener to the public listener,
 * along with the tapped ImageView.
 */
package com.valrerex.pictureshow

import android.database.Cursor
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.valrerex.pictureshow.PictureModel.UiType
import java.io.Serializable
import java.util.ArrayList
import java.util.Date


class PictureRecentDateFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {

    private var param1: String? = null
    private var param2: String? = null
    var listener: OnRecentPictureFragmentListener? = null
    /**
     * Only attached in onViewCreated, so it must be assigned before the view is created; assigning
     * it later has no effect on the list.
     */
    var onScrollListener: RecyclerView.OnScrollListener? = null

    private var mAdapterRecentPicture: PictureAdapter? = null

    /**
     * Assigned in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var glideRequest: GlideRequest<Drawable>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_picture_recent_date, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Caches the decoded resource on disk, shows a 10% thumbnail first and caps the target at
        // 128 pixels, which keeps grid cells cheap to load.
        glideRequest = GlideApp.with(this)
            .asDrawable()
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .thumbnail(0.1f)
            .override(128)
        // Throws if the fragment is not attached, because of context!!.
        mAdapterRecentPicture = PictureAdapter(context!!, glideRequest.priority(Priority.NORMAL), null, null)
        mAdapterRecentPicture?.mListener = RecentPictureAdapterListener()

        requireView().findViewById<RecyclerView>(R.id.rv_recent_picture).apply {
            this.adapter = mAdapterRecentPicture
            val spanCount = resources.getInteger(R.integer.picture_column)

            this.layoutManager =
                GridLayoutManager(activity, spanCount).apply {
                    this.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            // Normal pictures take one column and every other type, such as date
                            // headers, fills the row. With spanCount 3, a header occupies all
                            // three columns and the pictures below it sit three to a row.
                            return if (mAdapterRecentPicture?.getItemViewType(position) ==
                                UiType.IMAGE_NORMAL.ordinal) {
                                1
                            } else {
                                spanCount
                            }
                        }

                    }
                }

            this.addItemDecoration(RecyclerItemDivider(resources.getDimensionPixelSize(
                R.dimen.recyclerview_picture_item_spacing)))
            onScrollListener?.let { addOnScrollListener(it) }
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshRecentPicture).apply {
            setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // Runs a fresh query; the spinner is turned off when onLoadFinished runs.
                    loaderManager.restartLoader(ID_LOADER_IMAGE, null, this@PictureRecentDateFragment)
                }
            })
        }

        // On recreation the loader delivers the list again; it is not kept in the saved state,
        // which could not carry thousands of pictures.
        loaderManager.initLoader(ID_LOADER_IMAGE, null, this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT
        )
        // Newest first is required by onLoadFinished, which adds a header only when the day
        // changes between consecutive rows; unsorted rows would produce repeated headers for the
        // same day.
        val sortOrder = "${MediaStore.Images.Media.DATE_MODIFIED} DESC"
        return CursorLoader(activity!!, collection, projection, null, null, sortOrder)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        data ?: throw NullPointerException()
        // A closed cursor is ignored, leaving the adapter's data unchanged and the spinner still
        // showing.
        if (data.isClosed) {
            return
        }
        val pictures = ArrayList<PictureModel>()
        data.apply {
            // An empty cursor gives an empty list.
            if (moveToFirst()) {
                val dataColumn = getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                val dateModifiedColumn = getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
                val widthColumn = getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH)
                val heightColumn = getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT)
                // Placeholder only; the first row overwrites it before any comparison.
                var prevImageDate = Date()

                do {
                    val dataPath = getString(dataColumn)
                    val width = getInt(widthColumn)
                    val height = getInt(heightColumn)
                    // DATE_MODIFIED is stored in seconds, but Date expects milliseconds. For
                    // example, 1,500,000,000 becomes 1,500,000,000,000.
                    val dateModified = getLong(dateModifiedColumn) * 1000
                    val imageDate = Date(dateModified)

                    // Only the first header can show the localized "today" text; every later
                    // header shows the formatted date.
                    if (pictures.size == 0) {
                        pictures.add(PictureModel(-1, "").apply {
                            uiType = UiType.DATE_HEADER
                            displayedDate = if (DateUtils.isToday(imageDate)) {
                                this@PictureRecentDateFragment.getString(R.string.text_today)
                            } else {
                                dateModified.formatDate()
                            }
                        })
                        prevImageDate = imageDate
                    } else if (!DateUtils.isSameDay(prevImageDate, imageDate)) {
                        pictures.add(PictureModel(-1, "").apply {
                            uiType = UiType.DATE_HEADER
                            displayedDate = dateModified.formatDate()
                        })

                        prevImageDate = imageDate
                    }

                    // Headers use id -1 and an empty path, while pictures use id 0 and their real
                    // file path.
                    pictures.add(PictureModel(0, dataPath, dateModified, width, height))
                } while (moveToNext())
            }

            // The cursor stays open: the loader owns it and reloads when MediaStore changes.
            mAdapterRecentPicture?.apply {
                // The list holds copied values, not cursor references, so it stays valid after the
                // loader replaces the cursor.
                setData(pictures)
            }

            requireView().findViewById<SwipeRefreshLayout>(R.id.refreshRecentPicture).apply {
                isRefreshing = false
            }
        }
    }

    /**
     * Nothing to release, because the adapter holds no cursor references.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
    }

    private inner class RecentPictureAdapterListener: PictureAdapter.OnAdapterListener {
        override fun onAdapterPictureClicked(view: View, pos: Int, picture: PictureModel) {
            listener?.apply {
                // Passes the picture's ImageView rather than the whole item view.
                val imageView = view.findViewById<ImageView>(R.id.iv_picture)
                this.onPictureClicked(imageView, picture)
            }
        }

    }

    interface OnRecentPictureFragmentListener: Serializable {
        fun onPictureClicked(iv: ImageView, picture: PictureModel)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment PictureRecentDateFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                PictureRecentDateFragment().apply {
                    // Stored in arguments so the values survive recreation; onCreate reads them
                    // back.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
