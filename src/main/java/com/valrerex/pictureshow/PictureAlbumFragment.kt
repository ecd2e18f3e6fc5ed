/*
 * Shows the device's images grouped by MediaStore bucket in a grid. Tapping a bucket switches the
 * same RecyclerView to a grid of that bucket's pictures, with date headers between days. Two
 * cursor loaders drive this: ID_LOADER_ALBUM fills AlbumAdapter with one row per bucket, and
 * ID_LOADER_IMAGE, started from OnAlbumListener with the bucket's display name, builds
 * PictureModel rows for PictureAdapter. The back button and a restored state both put the album
 * adapter and its grid back and hide the header. Picture taps go out through
 * OnFragmentAlbumListener.
 */
package com.valrerex.pictureshow

import android.database.Cursor
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore.Images.Media
import android.support.v4.app.Fragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.io.Serializable
import java.util.ArrayList
import java.util.Date

// the fragment initialization parameters
internal const val ARG_PARAM1 = "param1"
internal const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [PictureAlbumFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class PictureAlbumFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private var param1: String? = null
    private var param2: String? = null
    private lateinit var adapter: AlbumAdapter
    /**
     * Shared Glide builder set in onViewCreated: it caches the transformed resource on disk, loads
     * a thumbnail at 0.1 of full size first and overrides the size to 128. Album cells get it at
     * NORMAL priority, picture cells get it unchanged.
     */
    private lateinit var glideRequest: GlideRequest<Drawable>
    /**
     * Created on the first image load and reused after that, so later bucket taps only replace its
     * data; isInitialized is checked before use.
     */
    private lateinit var adapterPicture: PictureAdapter
    /**
     * Receives picture taps; while null, taps are dropped.
     */
    var listener:OnFragmentAlbumListener?=null
    /**
     * Attached to rv_album only in onViewCreated, so it must be assigned before the view is
     * created to take effect.
     */
    var onScrollListener: RecyclerView.OnScrollListener?=null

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
        return inflater.inflate(R.layout.fragment_picture_album, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // At this point this.view is the view onCreateView returned, so the non-null assertion
        // holds.
        this.view!!.findViewById<ImageView>(R.id.iv_back).setOnClickListener(this@PictureAlbumFragment)
        glideRequest = GlideApp.with(this@PictureAlbumFragment).asDrawable()
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .thumbnail(0.1f)
            .override(128)
        // Album thumbnails load at NORMAL priority; the adapter's listener starts the image query
        // for a tapped bucket.
        adapter = AlbumAdapter(context!!,glideRequest.priority(Priority.NORMAL)).apply {
            listener = OnAlbumListener()
        }
        this.view!!.findViewById<RecyclerView>(R.id.rv_album).adapter = adapter
        // album_column is an integer resource, so the column count can differ by configuration.
        val spanCount = resources.getInteger(R.integer.album_column)
        this.view!!.findViewById<RecyclerView>(R.id.rv_album).layoutManager = GridLayoutManager(context,spanCount)

        this.view!!.findViewById<RecyclerView>(R.id.rv_album).addItemDecoration(RecyclerItemDivider(resources.getDimensionPixelSize(R.dimen.recyclerview_picture_item_spacing)))
        // Added only if a listener was assigned before the view was built.
        if(onScrollListener!=null)this.view!!.findViewById<RecyclerView>(R.id.rv_album).addOnScrollListener(onScrollListener!!)
        // On a fresh start, MediaStore is queried. On recreation, the saved album list is shown
        // instead of reloading, in album mode.
        if (savedInstanceState == null) {
            loaderManager.initLoader(ID_LOADER_ALBUM, null, this)
        } else {
            // Expects the list that onSaveInstanceState stored under the same "data" key.
            adapter.setData(savedInstanceState.getSerializable("data") as ArrayList<AlbumModel>)
            this.view!!.findViewById<RecyclerView>(R.id.rv_album).adapter = adapter
            val spanCount = resources.getInteger(R.integer.album_column)
            this.view!!.findViewById<RecyclerView>(R.id.rv_album).layoutManager = GridLayoutManager(context,spanCount)
            // Hidden header and plain white background are the album-mode look, matching the back
            // button.
            this.view!!.findViewById<LinearLayout>(R.id.ll_album_header).visibility = View.GONE
            this.view!!.findViewById<LinearLayout>(R.id.ll_album_root).setBackgroundResource(android.R.color.white)
        }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the album list is saved; an open bucket's picture list is not, so recreation
        // returns to the album grid.
        outState.putSerializable("data",adapter.mData as Serializable )
    }
    override fun onClick(v: View?) {
        when(v?.id) {
            // Returns to album mode. It reattaches the album adapter with a new grid of
            // album_column columns, which also drops the picture grid's span lookup.
            R.id.iv_back -> {
                view!!.findViewById<RecyclerView>(R.id.rv_album).adapter = adapter
                val spanCount = resources.getInteger(R.integer.album_column)
                view!!.findViewById<RecyclerView>(R.id.rv_album).layoutManager = GridLayoutManager(context,spanCount)
                view!!.findViewById<LinearLayout>(R.id.ll_album_header).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.ll_album_root).setBackgroundResource(android.R.color.white)
            }
        }
    }
    /**
     * The loader id picks the query; an unknown id gets a CursorLoader with no URI or projection.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> = when (id) {
        ID_LOADER_ALBUM -> {
            // The query groups by the first two columns, bucket_id and bucket_display_name. amount
            // is the per-bucket image count read back in onLoadFinished, and the sort order puts
            // the bucket with the newest taken image first.
            val projection = arrayOf("bucket_id","bucket_display_name", "datetaken", "_data", "COUNT(*) AS amount")
            // The selection closes the WHERE clause early to group the images by bucket
            CursorLoader(activity!!,
                Media.EXTERNAL_CONTENT_URI,
                projection,
                "1) GROUP BY 1,(2",
                null,
                "MAX(datetaken) DESC")
        }
        ID_LOADER_IMAGE -> {
            val projection = arrayOf(Media.DATA,
                Media.BUCKET_DISPLAY_NAME, Media.DATE_MODIFIED,Media.WIDTH,Media.HEIGHT)
            val selection = Media.BUCKET_DISPLAY_NAME + " = ?"
            // A missing bundle or key becomes the text "null" through toString, and that text is
            // used as the selection argument.
            val selectionArgs = arrayOf(args?.getString("album_name").toString())
            // Rows come out newest modified first. The header logic in onLoadFinished relies on
            // this, because a day's rows must be adjacent.
            CursorLoader(activity!!,
                Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                Media.DATE_MODIFIED + " DESC")
        }
        else -> CursorLoader(activity!!)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // The cursor must be non-null; a cursor already closed is ignored.
        if (data!!.isClosed) {
            return
        }
        when (loader.id) {
            // An empty result leaves the adapter's current list untouched.
            ID_LOADER_ALBUM -> if (data.moveToFirst()) {
                val list:ArrayList<AlbumModel> = ArrayList<AlbumModel>()
                // getColumnIndex looks up the projection names, including the amount alias; a name
                // not present gives -1.
                val columnBucketDisplayName = data.getColumnIndex("bucket_display_name")
                val columnDateTaken = data.getColumnIndex("datetaken")
                val columnData = data.getColumnIndex("_data")
                val columnBucketId = data.getColumnIndex("bucket_id")
                val columnAmount = data.getColumnIndex("amount")

                do {
                    val bucketId = data.getLong(columnBucketId)
                    val bucketDisplayName = data.getString(columnBucketDisplayName)
                    val dateTaken = data.getLong(columnDateTaken)
                    val internalUriPath = data.getString(columnData)
                    val amount = data.getInt(columnAmount)
                    list.add(AlbumModel(bucketId,bucketDisplayName,dateTaken,internalUriPath,amount))
                } while (data.moveToNext())
                // The cursor stays open: the loader owns it and reloads when MediaStore changes.
                adapter.setData(list)
            }
            ID_LOADER_IMAGE ->{
                val list:ArrayList<PictureModel> =  ArrayList<PictureModel>()
                // With no rows, nothing changes and the album grid stays.
                if (data.moveToFirst()) {
                    // Read once from the first row. Every row has this name because the selection
                    // filters on it.
                    val displayName = data.getString(data.getColumnIndex(Media.BUCKET_DISPLAY_NAME))
                    val dataColumn = data.getColumnIndexOrThrow(Media.DATA)
                    val dateModifiedColumn = data.getColumnIndexOrThrow(Media.DATE_MODIFIED)
                    val widthColumn = data.getColumnIndexOrThrow(Media.WIDTH)
                    val heightColumn  = data.getColumnIndexOrThrow(Media.HEIGHT)
                    // prevImageDate holds the day of the last header written; it is set at the first
                    // row, so its initial value is never compared.
                    var prevImageDate = Date()
                    do {
                        val dataPath = data.getString(dataColumn)
                        // DATE_MODIFIED is in seconds and Date wants milliseconds, so for example
                        // 60 becomes 60000.
                        val dateModified = data.getLong(dateModifiedColumn).times(1000L)
                        val width = data.getInt(widthColumn)
                        val height = data.getInt(heightColumn)
                        val imageDate = Date(dateModified)
                        // The first row always opens with a header. That header reads the today
                        // string when the day is today; later headers always use formatDate.
                        if(list.size == 0){
                            // Header rows carry -1 and an empty path; image rows carry 0 and the
                            // file path.
                            val pictureModel = PictureModel(-1, "")
                            pictureModel.uiType = PictureModel.UiType.DATE_HEADER
                            pictureModel.displayedDate = if(DateUtils.isToday(imageDate))getString(R.string.text_today) else dateModified.formatDate()
                            list.add(pictureModel)
                            prevImageDate=imageDate
                        }else if (!DateUtils.isSameDay(prevImageDate,imageDate)){
                            // Inserts a header when the day changes between consecutive rows. For
                            // example, days 5, 5, 4 give header, image, image, header, image.
                            val pictureModel = PictureModel(-1, "")
                            pictureModel.uiType = PictureModel.UiType.DATE_HEADER
                            pictureModel.displayedDate = dateModified.formatDate()
                            prevImageDate=imageDate
                            list.add(pictureModel)
                        }
                        list.add(PictureModel(0,dataPath,dateModified,width,height))
                    } while (data.moveToNext())
                    data.close()
                    // Switches to picture mode: album background, and a visible header showing the
                    // bucket name.
                    view!!.findViewById<LinearLayout>(R.id.ll_album_root).setBackgroundResource(R.drawable.background_album)
                    view!!.findViewById<LinearLayout>(R.id.ll_album_header).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.tv_album_header).text = displayName
                    if(::adapterPicture.isInitialized){
                        adapterPicture.setData(list)
                    }else{
                        adapterPicture = PictureAdapter(context!!,glideRequest,list,null)
                    }
                    val spanCount = resources.getInteger(R.integer.picture_column)
                    val layoutManager =  GridLayoutManager(activity, spanCount)
                    // Images take one column and headers take the full width. With picture_column
                    // 3, a header spans 3 and sits alone on its row.
                    layoutManager.spanSizeLookup = object:GridLayoutManager.SpanSizeLookup(){
                        override fun getSpanSize(position: Int): Int {
                            return if (adapterPicture.getItemViewType(position) ==PictureModel.UiType.IMAGE_NORMAL.ordinal) 1 else spanCount
                        }
                    }
                    // Set on every load, so both a new and a reused adapter report taps.
                    adapterPicture.mListener = PictureAdapterListener()
                    view!!.findViewById<RecyclerView>(R.id.rv_album).layoutManager = layoutManager
                    view!!.findViewById<RecyclerView>(R.id.rv_album).adapter = adapterPicture
                }

            }
        }
    }

    /**
     * Nothing is held here to release; the adapters keep their own lists.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
    }
    /**
     * The first tap uses initLoader and later taps use restartLoader, because initLoader on an
     * existing id keeps the old arguments and would show the previous bucket again.
     */
    private inner class OnAlbumListener: AlbumAdapter.AlbumListener {
        override fun onAlbumItemClicked(v: View, album: AlbumModel) {
            val bundle = Bundle()
            // The selection matches by display name, so every bucket with this name is included.
            bundle.putString("album_name",album.displayName)
            if(loaderManager.getLoader<Cursor>(ID_LOADER_IMAGE) == null)
                loaderManager.initLoader(ID_LOADER_IMAGE, bundle, this@PictureAlbumFragment)
            else{
                loaderManager.restartLoader(ID_LOADER_IMAGE, bundle, this@PictureAlbumFragment)
            }
        }
    }
    private inner class PictureAdapterListener:PictureAdapter.OnAdapterListener{
        override fun onAdapterPictureClicked(view: View, pos: Int, picture: PictureModel) {
            if(listener!=null){
                // Passes the cell's iv_picture view together with the tapped model.
                listener?.onPictureClicked(view.findViewById(R.id.iv_picture),picture)
            }
        }

    }
    /**
     * Implemented by the host and assigned to listener to receive picture taps.
     */
    interface OnFragmentAlbumListener{
        fun onPictureClicked(iv:ImageView,picture:PictureModel)
    }
    companion object {
        /**
         * Both values go into arguments, so they survive recreation; onCreate reads them back into
         * param1 and param2.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            PictureAlbumFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
