/*
 * Lists the app's exported videos from MediaStore in a grid and lets the user preview, rename,
 * delete or share them. On first creation a CursorLoader queries external videos in two fixed
 * albums. onLoadFinished turns each row into a VideoModel and either fills the adapter or shows an
 * empty placeholder. When the fragment is recreated, the list saved under "data" in
 * onSaveInstanceState is restored in place of a new query. Rename and delete change the adapter
 * first and then the matching MediaStore row, found by its file path.
 */
package com.valrerex.pictureshow

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.Fragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v4.util.Pair
import android.support.v4.view.ViewConfigurationCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.LinearLayout

import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.io.File
import java.io.Serializable
import java.util.ArrayList

/**
 * The id passed to initLoader and matched in both onCreateLoader and onLoadFinished.
 */
private const val LOADER_MOVIE = 3

class MyVideoFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor>, MyVideoAdapter.Listener {
    private var param1: String? = null
    private var param2: String? = null
    private lateinit var adapter: MyVideoAdapter
    private lateinit var glideRequest: GlideRequest<Drawable>

    /**
     * A positive dy hides the bottom navigation and a negative one shows it, but only when the
     * step beats the touch slop or the vertical scroll factor; dy 0 never does.
     */
    inner class OnScrollListenerForNavigation : RecyclerView.OnScrollListener() {
        val vc = ViewConfiguration.get(context)
        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (dy > 0) {
                if (dy > vc.scaledTouchSlop || dy > ViewConfigurationCompat.getScaledVerticalScrollFactor(vc, context!!)) {
                    (activity as? MainActivity)?.showBottomNavigation(false)
                }
            } else {
                if (Math.abs(dy) > vc.scaledTouchSlop || Math.abs(dy) > ViewConfigurationCompat.getScaledVerticalScrollFactor(vc, context!!)) {
                    (activity as? MainActivity)?.showBottomNavigation(true)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup thumbnail loader
        glideRequest = GlideApp.with(this@MyVideoFragment)
            .asDrawable()
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .placeholder(R.drawable.ic_photo_white_24dp)
            .thumbnail(0.1f)
            .override(128)


        // The adapter starts empty; it is filled either by the loader or from saved state.
        adapter = MyVideoAdapter(context, ArrayList(), glideRequest)
        adapter.listener = this@MyVideoFragment

        val columnNumberInRow = resources.getInteger(R.integer.my_show_column)
        val layoutManager =
            GridLayoutManager(context, columnNumberInRow)

        // view is set by now because onViewCreated runs after onCreateView returns it.
        this.view!!.findViewById<RecyclerView>(R.id.rv_video).layoutManager = layoutManager
        this.view!!.findViewById<RecyclerView>(R.id.rv_video).adapter = adapter
        this.view!!.findViewById<RecyclerView>(R.id.rv_video).setHasFixedSize(true)
        this.view!!.findViewById<RecyclerView>(R.id.rv_video).addOnScrollListener(OnScrollListenerForNavigation())

        // Only a fresh start queries MediaStore; after recreation the saved list is reused as it
        // was, without a reload.
        if(savedInstanceState == null) {
            loaderManager.initLoader(LOADER_MOVIE, null, this)
        }
        else {
            adapter.setData(savedInstanceState.getSerializable("data") as ArrayList<VideoModel>)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The cast requires adapter.getData() to return a Serializable list such as ArrayList,
        // otherwise it throws ClassCastException.
        outState.putSerializable("data", adapter.getData() as Serializable)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Pairs the thumbnail and play button with their transition names for a shared-element
     * animation. The names are also sent as extras beside the file path, so PreviewActivity can
     * give its own views the same names.
     */
    override fun onVideoClicked(video: VideoModel, v: View) {
        val sharedView: View = v.findViewById<View>(R.id.iv_video_thumbnail)
        val sharedView2: View = v.findViewById<View>(R.id.tv_play_btn)

        val pair1 = Pair.create<View, String>(sharedView, sharedView.transitionName)
        val pair2 = Pair.create<View, String>(sharedView2, sharedView2.transitionName)
        val intent = Intent(context, PreviewActivity::class.java)
        intent.putExtra("path", video.dataUri)
        intent.putExtra("transition1", sharedView.transitionName)
        intent.putExtra("transition2", sharedView2.transitionName)

        // activity!! requires the fragment to be attached when the click arrives.
        val options: ActivityOptionsCompat =
            ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity!!,
                pair1,
                pair2
            )
        startActivity(intent, options.toBundle())
    }

    /**
     * viewId is the popup menu item and pos the adapter row; each dialog action runs inside
     * launchAsync.
     */
    override fun onVideoOptionClicked(viewId: Int, video: VideoModel, pos: Int) {
        when (viewId) {
            R.id.action_delete -> {
                launchAsync {
                    val res: DialogOptions = Common.showConfirmDialog(this@MyVideoFragment.context!!,R.string.dialog_message_confirm_delete_video)
                    when (res) {
                        DialogOptions.OK -> {
                            // The row is removed from the list first, then every MediaStore video
                            // row with the same DATA path is deleted.
                            adapter.delete(pos)
                            deleteVideo(video)
                        }
                    }
                }
            }
            R.id.action_rename -> {
                launchAsync {
                    // The input dialog is prefilled with the current title; only OK applies the
                    // new text.
                    val result: OutputOptionDialog = Common.showInputDialog(activity!!, video.title, R.string.dialog_message_input_project_name)
                    when(result.option) {
                        DialogOptions.OK -> {
                            // The VideoModel is changed in place, so the adapter row and the
                            // MediaStore update both see the new title.
                            video.title = result.content
                            adapter.update(video, pos)
                            updateVideoName(video)

                        }
                    }
                }
            }
            R.id.action_share -> {
                shareVideo(video)
            }
        }
    }

    /**
     * For LOADER_MOVIE it queries all columns of external videos whose album is one of two fixed
     * names, newest DATE_MODIFIED first; any other id gets a CursorLoader with no query set.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {

        var loader: Loader<Cursor>
        val sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC"
        when(id) {
            LOADER_MOVIE -> {
                loader = CursorLoader(
                    activity!!,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null,
                    "album in (?,?)",
                    arrayOf("slideshow", "Alex Sample"),
                    sortOrder
                )
            }
            else -> {
                loader = CursorLoader(activity!!)
            }
        }
        return loader
    }

    /**
     * A null cursor throws at data!!, and a closed one is ignored, which leaves the adapter
     * unchanged.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        data!!
        if (data.isClosed) return
        when (loader.id) {
            LOADER_MOVIE -> {
                var videos : ArrayList<VideoModel> = ArrayList<VideoModel>()
                // moveToFirst is false for an empty cursor, so videos stays empty and the
                // placeholder is shown.
                if(data.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when a column is
                    // missing from the result.
                    val dataUriColumn = data.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                    // updatedDate is filled from DATE_TAKEN, while the query sorts by
                    // DATE_MODIFIED.
                    val dateUpdatedColumn = data.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN)
                    val titleColumn = data.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)
                    val durationColumn = data.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                    do {
                        val dataUri = data.getString(dataUriColumn)
                        val updatedDate = data.getLong(dateUpdatedColumn)
                        val title = data.getString(titleColumn)
                        val duration = data.getLong(durationColumn)
                        val videoModel = VideoModel()
                        videoModel.dataUri = dataUri
                        videoModel.updatedDate = updatedDate
                        videoModel.title = title
                        videoModel.duration = duration
                        videos.add(videoModel)
                    } while (data.moveToNext())
                    data.close()
                }

                // With no matching videos, the grid is hidden and the placeholder is shown;
                // tapping it selects the home tab and opens a fresh PictureFragment.
                if(videos.isEmpty()) {
                    view!!.findViewById<RecyclerView>(R.id.rv_video).visibility = View.GONE
                    view!!.findViewById<LinearLayout>(R.id.ll_no_content).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.ll_no_content).setOnClickListener(object: View.OnClickListener{
                        override fun onClick(v: View?) {
                            (activity as? MainActivity)?.updateUIBottomNav(R.id.navigation_home, true)
                            (activity as? MainActivity)?.openFragment(PictureFragment.newInstance())
                        }

                    })
                }
                else {
                    // Replaces the adapter contents with the rows in query order.
                    adapter.setData(videos)
                }
            }
        }
    }

    /**
     * The adapter keeps its own list, so nothing needs clearing here.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        //No reset method
    }

    /**
     * Both strings go into the arguments Bundle, which onCreate reads back into param1 and param2.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MyVideoFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    /**
     * Matches rows by exact DATA path and does nothing when no context is attached.
     */
    private fun deleteVideo(video: VideoModel) {
        context?.contentResolver?.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.DATA + "=?", arrayOf(video.dataUri))
    }

    /**
     * Only the TITLE column is written; the DATA path used to find the row stays the same.
     */
    private fun updateVideoName(video: VideoModel){
        val values = ContentValues()
        values.put(MediaStore.Video.Media.TITLE, video.title)
        context?.contentResolver?.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values,
            MediaStore.Video.Media.DATA + "=?", arrayOf(video.dataUri))
    }

    private fun shareVideo(video: VideoModel) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(video.dataUri)))
        shareIntent.type = "video/*"
        startActivity(
            Intent.createChooser(
                shareIntent,
                resources.getText(R.string.app_name).toString() + " Sharing"
            )
        )
    }
}
