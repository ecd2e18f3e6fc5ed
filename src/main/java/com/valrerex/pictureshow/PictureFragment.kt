/*
 * Runs the slideshow editor screen: a pager of picture sources feeds a timeline list that the user
 * fills by tapping or dragging, and a bottom sheet lets them pick a transition or a music track.
 * The project lives in `timeline`, while the ordered pictures live in the timeline adapter's mData
 * and are copied into `timeline` before saving, previewing or saving instance state. Setup has to
 * follow a fixed order: onCreate reads the arguments, onViewCreated builds the pager, the adapter
 * and the listeners (and starts the music loader on a fresh start), and onActivityCreated creates
 * AudioWave and calls loadProject, which needs those views and the adapter. Saving writes the
 * timeline as Gson JSON into SharedPreferences. done and doFastPreview turn the timeline into an
 * FFmpegModel, scaling text and sticker positions to video pixels, and then start RenderActivity
 * or PreviewActivity.
 */
package com.valrerex.pictureshow

import android.animation.LayoutTransition
import android.app.Activity
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.PorterDuff
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.Fragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.ContextCompat
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v4.view.ViewConfigurationCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.Log
import android.util.TypedValue
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.gson.GsonBuilder
import com.pheelicks.app.AudioWave
import com.pheelicks.visualizer.VisualizerView

import java.io.File
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

/**
 * The fragment itself takes clicks, music-loader callbacks and the bottom-sheet child fragments'
 * selections, so every one of those paths ends up changing the same `timeline`, `musics` and
 * bottom-sheet state held here.
 */
class PictureFragment : Fragment()
        , View.OnClickListener
        , LoaderManager.LoaderCallbacks<Cursor>
        , TransitionFragment.TransitionListener
        , MusicListFragment.MusicListener {

    // The current project. It can be null between onCreate and onActivityCreated; loadProject sets
    // it to null when it holds no pictures, and onActivityCreated then replaces it with an empty
    // TimelineModel.
    private var timeline: TimelineModel? = null
    private var mParam2: String? = null

    // A base Glide request built in onViewCreated; the timeline adapter gets it with HIGH priority
    // and a white square placeholder added.
    private var glideRequest: GlideRequest<Drawable>? = null

    // Its mData list is the working order of pictures; timeline.pictures is only brought in line
    // with it at save, preview and instance-state time.
    private var mAdapterTimeline: TimelineAdapter? = null
    // Attached to the timeline RecyclerView; drags start from
    // TimelineAdapterListener.onViewLongClicked.
    private var mItemTouchHelper: ItemTouchHelper? = null

    // Holds one JSON entry per saved project, keyed by the project id as a string.
    private var preferences: SharedPreferences? = null
    // Root of Firebase Storage; remote tracks are read from the "music/" child using
    // MusicModel.remoteName.
    private var storageRef: StorageReference? = null

    // Created in onActivityCreated because it needs the visualizer view, and released in
    // onDestroy; it plays the chosen track and backs the play/pause toggle.
    private var audioWave: AudioWave? = null

    // Whichever of TransitionFragment or MusicListFragment was last put into fl_sheet_content;
    // onClick checks its type to decide between swapping content and closing the sheet.
    private var bottomSheetFragment: Fragment? = null
    // Filled by onLoadFinished or restored from saved state, and handed to MusicListFragment; once
    // tracks exist, index 0 holds a "No music" entry whose id is -1.
    private var musics: ArrayList<MusicModel> = ArrayList()

    // Passed to Glide's single-value override, which decodes images at that size in both
    // dimensions.
    private val imageWidthPixels = 128
    private val imageHeightPixels = 128
    // Pattern for the timestamp in rendered video file names: year, month, day, an underscore,
    // then hour, minute, second.
    private val formatDateTime = SimpleDateFormat("yyyyMMdd_HHmmss")

    // Reused buffers for getLocationOnScreen in onPictureItemClicked; index 0 is screen x and
    // index 1 is screen y.
    private val locationsOfSource = IntArray(2)
    private val locationsOfDes = IntArray(2)

    // Absolute path of the most recent render target, set by done() before RenderActivity starts.
    var tempCurrentOutput: String? = null
    // Whether the bottom sheet counts as open; onBackPressed and onClick read it to decide between
    // closing, swapping and opening.
    var showBottom = false

    // The safe cast leaves timeline null when the argument is absent or not a TimelineModel;
    // onActivityCreated covers that case.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            timeline = it.getSerializable(TIMELINE) as? TimelineModel?
            mParam2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_picture, container, false)
    }

    // Restores or creates the two pager pages, then wires the timeline list, its layout
    // orientation, drag and touch helpers, the sheet size and the click targets.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pages for the ViewPager; if the restore branch adds none, fresh pages are created
        // further down.
        val adapterConfig = ArrayList<Fragment>()
        if (savedInstanceState == null) {
            // Music is queried only on a fresh start. onLoadFinished appends to `musics`, so
            // running it again after a restore would add a second copy of every track on top of
            // the restored list.
            loaderManager.initLoader(ID_LOADER_MUSIC, null, this)
        } else {
            musics = savedInstanceState.getSerializable("musics") as ArrayList<MusicModel>
            timeline = savedInstanceState.getSerializable(TIMELINE) as? TimelineModel?
            val size = savedInstanceState.getInt("pager_size")
            // Keys "pager0" and "pager1" match those written in onSaveInstanceState; index 0 is
            // the recent-date page and 1 the album page, the same order they are added on a fresh
            // start. Sizes beyond 2 fall through the when untouched.
            for (i in 0 until size) {
                when (i) {
                    0 -> {
                        // The fragment manager hands back re-created instances, so their listener
                        // and scroll fields are set again here to point at this fragment.
                        val f = childFragmentManager.getFragment(savedInstanceState, "pager$i")
                                as PictureRecentDateFragment
                        f.listener = OnRecentPictureListener()
                        f.onScrollListener = OnScrollListenerForNavigation()
                        adapterConfig.add(f)
                    }
                    1 -> {
                        val f = childFragmentManager.getFragment(savedInstanceState, "pager$i")
                                as PictureAlbumFragment
                        f.listener = OnAlbumPictureListener()
                        f.onScrollListener = OnScrollListenerForNavigation()
                        adapterConfig.add(f)
                    }
                }

            }
        }

        storageRef = FirebaseStorage.getInstance().reference
        preferences = context?.getSharedPreferences(TIMELINE_PREFERENCE_NAME, Context.MODE_PRIVATE)

        // RESOURCE caches the decoded, transformed image, and thumbnail(0.1f) shows a tenth-size
        // version first while the full one loads.
        glideRequest = GlideApp.with(this)
                .asDrawable()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .thumbnail(0.1f)
                .override(imageWidthPixels)

        val root = view.findViewById<ConstraintLayout>(R.id.root)
        // CHANGING makes the root animate size changes of children that stay attached, such as
        // ll_features switching between GONE and VISIBLE in updateFeatureSection.
        root.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)

        if (adapterConfig.size == 0) {
            val recentFragment = PictureRecentDateFragment.newInstance("", "")
            recentFragment.listener = OnRecentPictureListener()
            recentFragment.onScrollListener = OnScrollListenerForNavigation()

            val albumFragment = PictureAlbumFragment.newInstance("", "")
            albumFragment.listener = OnAlbumPictureListener()
            albumFragment.onScrollListener = OnScrollListenerForNavigation()

            adapterConfig.add(recentFragment)
            adapterConfig.add(albumFragment)
        }

        val vpPicture = view.findViewById<ViewPager>(R.id.vp_picture)
        vpPicture.adapter = PicturePagerAdapter(childFragmentManager, adapterConfig)

        // DragListenerForTimelineItem goes to every timeline item view, so drags over an item can
        // insert or replace at that position.
        mAdapterTimeline = TimelineAdapter(
                activity!!,
                glideRequest!!.priority(Priority.HIGH).placeholder(R.drawable.ic_square_solid_white),
                null,
                DragListenerForTimelineItem())
        mAdapterTimeline?.setListener(TimelineAdapterListener())

        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_timeline)
        recyclerView.adapter = mAdapterTimeline

        // Horizontal is the default; only the two landscape rotations switch the timeline to a
        // vertical column, and any other value keeps horizontal.
        var orientation = LinearLayoutManager.HORIZONTAL
        val llm = LinearLayoutManager(context)
        when (activity!!.getDefaultDisplay().rotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> {
                orientation = LinearLayoutManager.HORIZONTAL
            }
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                orientation = LinearLayoutManager.VERTICAL
            }
            else -> {
            }
        }
        llm.orientation = orientation

        view.findViewById<RecyclerView>(R.id.rv_timeline).layoutManager = llm
        // A list-level listener handles drops on empty space and a drag leaving the list, which
        // the per-item listener never sees.
        val dragListener = DragListenerForTimeline()
        view.findViewById<RecyclerView>(R.id.rv_timeline).setOnDragListener(dragListener)

        // The touch callback gets the same orientation as the layout manager, so its drag axis
        // follows the list.
        val callback = SimpleItemTouchHelperCallback(mAdapterTimeline!!, orientation)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper!!.attachToRecyclerView(view.findViewById<RecyclerView>(R.id.rv_timeline))

        // In the portrait rotations the sheet is set to two-thirds of the screen height, e.g. 1920
        // px tall gives 1280 px; in landscape the layout height is kept.
        val params = view.findViewById<LinearLayout>(R.id.ll_bottom_sheet).layoutParams as ConstraintLayout.LayoutParams
        when (activity!!.getDefaultDisplay().rotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> {
                params.height = Common.getDeviceScreenSize(activity as Activity).height * 2 / 3
            }
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
            }
            else -> {
            }
        }
        view.findViewById<LinearLayout>(R.id.ll_bottom_sheet).layoutParams = params

        // Text and icon of each feature button share one handler; the safe calls let a layout
        // leave any of them out.
        view.findViewById<TextView>(R.id.tv_orientation)?.setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_transition)?.setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_music)?.setOnClickListener(this)
        view.findViewById<ImageView>(R.id.iv_orientation)?.setOnClickListener(this)
        view.findViewById<ImageView>(R.id.iv_transition)?.setOnClickListener(this)
        view.findViewById<ImageView>(R.id.iv_music)?.setOnClickListener(this)

        // Tapping the music summary group toggles playback through switchMusic.
        view.findViewById<LinearLayout>(R.id.ll_music_group).setOnClickListener(this)
    }

    // Runs after onViewCreated, so the visualizer view, the adapter and the feature views that
    // loadProject uses already exist.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        audioWave = AudioWave()
        audioWave?.iniAudioWave(context, view!!.findViewById<VisualizerView>(R.id.visualizerView))

        // loadProject may reset timeline to null when no pictures remain, so the null check has to
        // come after it.
        loadProject()
        if (timeline == null) {
            timeline = TimelineModel()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases AudioWave's playback and visualizer resources when the fragment is destroyed.
        audioWave?.cleanUp()
    }

    // Copies the adapter's pictures into timeline first so the saved copy matches the list on
    // screen, then stores the pager pages by reference for onViewCreated to fetch back under the
    // same "pager" keys.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (timeline != null) {
            timeline!!.pictures = mAdapterTimeline?.mData
        }
        outState.putSerializable(TIMELINE, timeline)

        val vpPicture = view!!.findViewById<ViewPager>(R.id.vp_picture)
        val pictureAdapter = vpPicture.adapter as PicturePagerAdapter
        val pageFragments = pictureAdapter.data
        outState.putInt("pager_size", pageFragments.size)
        for (i in pageFragments.indices) {
            childFragmentManager.putFragment(outState, "pager$i", pageFragments[i])
        }

        outState.putSerializable("musics", musics)
    }

    // Returns true when it consumed the back press by closing the sheet; on false the caller
    // handles back itself.
    fun onBackPressed(): Boolean {
        if (showBottom) {
            showBottom = false
            showBottomSheet(showBottom)
            return true
        }
        return false
    }

    // EditActivity returns the edited picture and the position openEdittext sent, and the edited
    // picture replaces the old one at that index in mData.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == ACTIVITY_REQUEST_CODE_EDITACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                val newPicture = data?.getSerializableExtra("data") as PictureModel
                val position = data.getIntExtra("data_position", -1)
                mAdapterTimeline?.mData!!.set(position, newPicture)
            }
        }
    }

    // Each sheet button opens its sheet when closed, closes it when its own content is showing,
    // and swaps content when the other one is showing. A swap first slides the sheet out, then
    // after 200 ms (the animation length in showBottomSheet) replaces the child fragment and
    // slides it back in.
    override fun onClick(v: View) {

        when (v.id) {
            R.id.tv_orientation, R.id.iv_orientation -> {
                if (showBottom) {
                    showBottomSheet(false)
                    // The flag stays true until the 200 ms close animation ends, so clicks during
                    // the slide still see an open sheet.
                    Handler().postDelayed({ showBottom = false }, 200)
                } else {
                    // Toggles the project orientation and warns when switching to portrait; a null
                    // viewPort goes to the else branch and becomes LANDSCAPE.
                    if (timeline?.viewPort == ViewPort.LANDSCAPE) {
                        timeline?.viewPort = ViewPort.PORTRAIT
                        activity?.let {
                            val toast = Toast.makeText(it, R.string.message_warning_portrait_mode, Toast.LENGTH_SHORT)
                            toast.show()
                        }

                    } else {
                        timeline?.viewPort = ViewPort.LANDSCAPE
                    }
                    updateFeatureSection("orientation", viewport = timeline?.viewPort)
                }
            }
            R.id.tv_transition, R.id.iv_transition -> {
                if (showBottom) {
                    // Transition content is already showing when the check fails, so the else
                    // branch just closes the sheet.
                    if (bottomSheetFragment is MusicListFragment) {
                        showBottomSheet(false)
                        Handler().postDelayed({
                            bottomSheetFragment = TransitionFragment.newInstance(transitionsSource, true)
                            childFragmentManager
                                    .beginTransaction()
                                    .replace(R.id.fl_sheet_content, bottomSheetFragment!!, "transition")
                                    .commit()

                            // The title row shows for transitions and is hidden for music.
                            view!!.findViewById<TextView>(R.id.tv_sheet_title).visibility = View.VISIBLE
                            view!!.findViewById<TextView>(R.id.tv_sheet_title).text = resources.getString(R.string.text_transition)

                            // showBottomSheet greys both feature buttons, so the transition button
                            // is tinted primary only after that call.
                            showBottom = true
                            showBottomSheet(showBottom)

                            view!!.findViewById<LinearLayout>(R.id.ll_main_function).findViewById<TextView>(R.id.tv_transition)?.setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
                            view!!.findViewById<LinearLayout>(R.id.ll_main_function).findViewById<ImageView>(R.id.iv_transition)?.setColorFilter(ContextCompat.getColor(context!!, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
                        }, 200)
                    } else {
                        showBottom = false
                        showBottomSheet(showBottom)
                    }
                } else {
                    bottomSheetFragment = TransitionFragment.newInstance(transitionsSource, true)
                    childFragmentManager
                            .beginTransaction()
                            .replace(R.id.fl_sheet_content, bottomSheetFragment!!, "transition")
                            .commit()

                    view!!.findViewById<TextView>(R.id.tv_sheet_title).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.tv_sheet_title).text = resources.getString(R.string.text_transition)

                    showBottom = true
                    showBottomSheet(showBottom)

                    view!!.findViewById<LinearLayout>(R.id.ll_main_function).findViewById<TextView>(R.id.tv_transition)?.setTextColor(resources.getColor(R.color.colorPrimary))
                    view!!.findViewById<LinearLayout>(R.id.ll_main_function).findViewById<ImageView>(R.id.iv_transition)?.setColorFilter(ContextCompat.getColor(context!!, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
                }
            }
            R.id.tv_music, R.id.iv_music -> {
                if (showBottom) {
                    // Mirror of the transition branch: swap from transition content to the music
                    // list, or close if the music list is already showing.
                    if (bottomSheetFragment is TransitionFragment) {
                        showBottomSheet(false)
                        Handler().postDelayed({
                            bottomSheetFragment = MusicListFragment.newInstance(musics)
                            childFragmentManager
                                    .beginTransaction()
                                    .replace(R.id.fl_sheet_content, bottomSheetFragment!!, "music")
                                    .commit()

                            // The music sheet hides the title row while still setting its text.
                            view!!.findViewById<TextView>(R.id.tv_sheet_title).visibility = View.GONE
                            view!!.findViewById<TextView>(R.id.tv_sheet_title).text = resources.getString(R.string.text_music)

                            showBottom = true
                            showBottomSheet(showBottom)

                            view!!.findViewById<LinearLayout>(R.id.ll_main_function).findViewById<TextView>(R.id.tv_music)?.setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
                            view!!.findViewById<LinearLayout>(R.id.ll_main_function).findViewById<ImageView>(R.id.iv_music)?.setColorFilter(ContextCompat.getColor(context!!, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
                        }, 200)
                    } else {
                        showBottom = false
                        showBottomSheet(showBottom)
                    }
                } else {
                    bottomSheetFragment = MusicListFragment.newInstance(musics)
                    childFragmentManager
                            .beginTransaction()
                            .replace(R.id.fl_sheet_content, bottomSheetFragment!!, "music")
                            .commit()

                    view!!.findViewById<TextView>(R.id.tv_sheet_title).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.tv_sheet_title).text = resources.getString(R.string.text_music)

                    // As for transitions, the music button is highlighted after showBottomSheet
                    // has reset both buttons to grey.
                    showBottom = true
                    showBottomSheet(showBottom)

                    view!!.findViewById<LinearLayout>(R.id.ll_main_function).findViewById<TextView>(R.id.tv_music)?.setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
                    view!!.findViewById<LinearLayout>(R.id.ll_main_function).findViewById<ImageView>(R.id.iv_music)?.setColorFilter(ContextCompat.getColor(context!!, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
                }
            }
            // The music summary group toggles play/pause rather than opening the sheet.
            R.id.ll_music_group -> switchMusic()
        }
    }

    // In the portrait rotations the sheet slides up by its own height, e.g. a 1280 px tall sheet
    // gets translationY -1280; in the landscape rotations it slides left by its width. Hiding
    // returns the translation to 0, and any other rotation value leaves it where it is. Both
    // feature buttons are reset to grey either way.
    fun showBottomSheet(show: Boolean) {
        when (activity!!.getDefaultDisplay().rotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> {
                if (show) {
                    val animHeight = view!!.findViewById<LinearLayout>(R.id.ll_bottom_sheet).height.toFloat()
                    view!!.findViewById<LinearLayout>(R.id.ll_bottom_sheet).animate().translationY(-animHeight).setDuration(200L).start()
                } else {
                    view!!.findViewById<LinearLayout>(R.id.ll_bottom_sheet).animate().translationY(0f).setDuration(200L).start()
                }
            }
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                if (show) {
                    val animWidth = view!!.findViewById<LinearLayout>(R.id.ll_bottom_sheet).width.toFloat()
                    view!!.findViewById<LinearLayout>(R.id.ll_bottom_sheet).animate().translationX(-animWidth).setDuration(200L).start()
                } else {
                    view!!.findViewById<LinearLayout>(R.id.ll_bottom_sheet).animate().translationX(0f).setDuration(200L).start()
                }
            }
            else -> {
            }
        }
        view!!.findViewById<LinearLayout>(R.id.ll_main_function).findViewById<TextView>(R.id.tv_transition)?.setTextColor(ContextCompat.getColor(context!!, R.color.colorGrey))
        view!!.findViewById<LinearLayout>(R.id.ll_main_function).findViewById<TextView>(R.id.tv_music)?.setTextColor(ContextCompat.getColor(context!!, R.color.colorGrey))
        view!!.findViewById<LinearLayout>(R.id.ll_main_function).findViewById<ImageView>(R.id.iv_transition)?.setColorFilter(ContextCompat.getColor(context!!, R.color.colorGrey), PorterDuff.Mode.SRC_IN)
        view!!.findViewById<LinearLayout>(R.id.ll_main_function).findViewById<ImageView>(R.id.iv_music)?.setColorFilter(ContextCompat.getColor(context!!, R.color.colorGrey), PorterDuff.Mode.SRC_IN)
    }

    // Transition Callback -----------------------------------------
    override fun onTransitionItemClicked(fragment: TransitionFragment, position: Int, transition: TransitionModel) {
        // Records the chosen transition, closes the sheet and shows the choice in the feature
        // strip.
        timeline?.transition = transition

        showBottom = false
        showBottomSheet(showBottom)

        updateFeatureSection(feature = "transition", transition = transition)
    }

    // Music Callback -----------------------------------------
    override fun onMusicItemClicked(position: Int, music: MusicModel) {
        // Id -1 is the "No music" entry: it clears the project track and stops audio. Any other
        // track plays from its local file if that exists, otherwise from the cached copy under
        // MUSIC_DIR, otherwise it streams from Firebase while the same file is downloaded into the
        // cache.
        if (music.id == -1) {
            timeline?.music = music
            audioWave?.clearPressed()
            audioWave?.cleanUp()
        } else {
            if (File(music.dataUri).exists()) {
                view!!.findViewById<ImageView>(R.id.iv_play_music).setImageResource(R.drawable.avd_anim_pause_to_play)
                audioWave?.playMusic(Uri.parse(music.dataUri))
            } else if (music.remoteName.isNotEmpty()) {
                val path = MUSIC_DIR + music.remoteName
                val musicFile = File(path)
                // A zero-length cache file counts as missing, so the empty placeholder created
                // before a download that never filled it leads to a fresh download.
                if (musicFile.length() > 0) {
                    view!!.findViewById<ImageView>(R.id.iv_play_music).setImageResource(R.drawable.avd_anim_pause_to_play)
                    audioWave?.playMusic(Uri.parse(path))
                } else {
                    // The folder has to exist first, because createNewFile throws an IOException
                    // when the parent directory is missing.
                    File(MUSIC_DIR).mkdirs()
                    musicFile.createNewFile()

                    val pathReference = storageRef!!.child("music/" + music.remoteName)
                    // Playback starts from the download URL without waiting for the local file to
                    // arrive.
                    pathReference.downloadUrl.addOnSuccessListener { uri ->
                        view!!.findViewById<ImageView>(R.id.iv_play_music).setImageResource(R.drawable.avd_anim_pause_to_play)
                        audioWave?.playMusic(uri)
                    }

                    // When the download finishes, dataUri points at the cached file. The same
                    // object is stored in timeline just below, so a later save records the local
                    // path and the next selection plays from disk.
                    pathReference.getFile(musicFile)
                            .addOnSuccessListener { music.dataUri = path }
                            .addOnFailureListener { it.printStackTrace() }
                }
            }
            // Set even when the track has neither a local file nor a remoteName, in which case
            // nothing is played.
            timeline?.music = music
        }

        showBottom = false
        showBottomSheet(showBottom)

        updateFeatureSection(feature = "music", music = music)
    }

    // Greys both sheet buttons, then updates only the group named by `feature`; if the matching
    // argument is null, nothing beyond the greying happens. The strip ll_features becomes GONE
    // only when the music and transition groups are both INVISIBLE, and the orientation group is
    // not checked.
    private fun updateFeatureSection(feature: String, viewport: ViewPort? = null, transition: TransitionModel? = null, music: MusicModel? = null) {
        view!!.findViewById<LinearLayout>(R.id.ll_main_function).findViewById<TextView>(R.id.tv_transition)?.setTextColor(ContextCompat.getColor(context!!, R.color.colorGrey))
        view!!.findViewById<LinearLayout>(R.id.ll_main_function).findViewById<TextView>(R.id.tv_music)?.setTextColor(ContextCompat.getColor(context!!, R.color.colorGrey))
        view!!.findViewById<LinearLayout>(R.id.ll_main_function).findViewById<ImageView>(R.id.iv_transition)?.setColorFilter(ContextCompat.getColor(context!!, R.color.colorGrey), PorterDuff.Mode.SRC_IN)
        view!!.findViewById<LinearLayout>(R.id.ll_main_function).findViewById<ImageView>(R.id.iv_music)?.setColorFilter(ContextCompat.getColor(context!!, R.color.colorGrey), PorterDuff.Mode.SRC_IN)

        when {
            // A real track shows its title; the id -1 entry hides the music group and collapses
            // the strip if transition is hidden too.
            feature == "music" && music != null -> if (music.id != -1) {
                view!!.findViewById<LinearLayout>(R.id.ll_features).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.ll_features).findViewById<LinearLayout>(R.id.ll_music_group).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.ll_features).findViewById<TextView>(R.id.tv_music_name).text = music.title
            } else {
                view!!.findViewById<LinearLayout>(R.id.ll_features).findViewById<LinearLayout>(R.id.ll_music_group).visibility = View.INVISIBLE
                if (view!!.findViewById<LinearLayout>(R.id.ll_features).findViewById<LinearLayout>(R.id.ll_transition_group).visibility == View.INVISIBLE) {
                    view!!.findViewById<LinearLayout>(R.id.ll_features).visibility = View.GONE
                }
            }
            feature == "orientation" && viewport != null -> {
                view!!.findViewById<LinearLayout>(R.id.ll_features).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.ll_features).findViewById<LinearLayout>(R.id.ll_orientation_group).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.ll_features).findViewById<TextView>(R.id.tv_orientation_name).text = getString(if (viewport == ViewPort.LANDSCAPE) R.string.text_landscape else R.string.text_portrait)
                view!!.findViewById<LinearLayout>(R.id.ll_features).findViewById<ImageView>(R.id.iv_orientation_thumbnail).setImageResource(if (viewport == ViewPort.LANDSCAPE) R.drawable.ic_landscape_mode else R.drawable.ic_portrait_mode)
            }
            // The thumbnail is a drawable looked up by the name in transition.thumbnail;
            // getIdentifier returns 0 when no drawable has that name.
            feature == "transition" && transition != null -> if (transition.id != -1) {
                view!!.findViewById<LinearLayout>(R.id.ll_features).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.ll_features).findViewById<LinearLayout>(R.id.ll_transition_group).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.ll_features).findViewById<TextView>(R.id.tv_transition_name).text = transition.name
                val imgRes = resources.getIdentifier(transition.thumbnail, "drawable", context?.packageName)
                view!!.findViewById<LinearLayout>(R.id.ll_features).findViewById<LinearLayout>(R.id.ll_transition_group).findViewById<ImageView>(R.id.iv_transition_thumbnail).setImageResource(imgRes)
            } else {
                view!!.findViewById<LinearLayout>(R.id.ll_features).findViewById<LinearLayout>(R.id.ll_transition_group).visibility = View.INVISIBLE
                if (view!!.findViewById<LinearLayout>(R.id.ll_features).findViewById<LinearLayout>(R.id.ll_music_group).visibility == View.INVISIBLE) {
                    view!!.findViewById<LinearLayout>(R.id.ll_features).visibility = View.GONE
                }
            }
        }
    }

    // For the music loader, asks MediaStore for external audio whose MIME type matches mp3, aac or
    // m4a, as MimeTypeMap reports them, newest modified first. Any other id gets a CursorLoader
    // with no query set.
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        when (id) {
            ID_LOADER_MUSIC -> {
                val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                val MIME_TYPE_MP3 = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp3")
                val MIME_TYPE_AAC = MimeTypeMap.getSingleton().getMimeTypeFromExtension("aac")
                val MIME_TYPE_M4A = MimeTypeMap.getSingleton().getMimeTypeFromExtension("m4a")
                val selection = MediaStore.Audio.Media.MIME_TYPE + " in (?,?,?)"
                val selectionArgs = arrayOf(MIME_TYPE_MP3, MIME_TYPE_AAC, MIME_TYPE_M4A)
                val sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC"
                return CursorLoader(activity!!, uri, null, selection, selectionArgs, sortOrder)
            }
        }
        return CursorLoader(activity!!)
    }

    // Reads path, title and duration from each row into a new MusicModel with id 0 and an empty
    // remote name, appending them to musics. It then inserts the id -1 "No music" entry at the
    // front. A cursor with no rows only logs, leaving musics as it was.
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        if (data!!.isClosed) {
            return
        }
        when (loader.id) {
            ID_LOADER_MUSIC -> {
                if (data.moveToFirst()) {
                    val columnDataURI = data.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                    val columnTitle = data.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                    val columnDuration = data.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                    do {
                        val uri = data.getString(columnDataURI)
                        val title = data.getString(columnTitle)
                        val duration = data.getLong(columnDuration)
                        val music = MusicModel(0, title, uri, "", duration)
                        musics.add(music)
                    } while (data.moveToNext())
                    data.close()
                    // At this point the loop has added at least one track, so with rows present
                    // the "No music" entry is inserted.
                    if (!musics.isEmpty()) {
                        val music = MusicModel()
                        music.id = -1
                        music.title = "No music"
                        musics.add(0, music)
                    }
                } else {
                    // empty
                    Log.e("SlideDev", "No music......")
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }

    // Needs at least two pictures, e.g. a size of 1 only shows the error toast. It saves the
    // project, builds the FFmpeg data and reserves an output file under DCIM/slideshow. On the UI
    // coroutine it stops music and 250 ms later starts RenderActivity, unless FFmpeg reports a job
    // already running.
    fun done() {
        val size = mAdapterTimeline?.mData?.size!!
        if (size < 2) {
            Toast.makeText(context, R.string.error_need_a_picture_for_slideshow, Toast.LENGTH_SHORT).show()
        } else {
            // saveProject also copies the adapter's pictures into timeline, so the conversion
            // below sees the current list.
            saveProject()
            val ffmpegData = convertTimelineToFFmpegData()
            val outputFile = getRenderStorageDir(context!!, "VideoShow")
            tempCurrentOutput = outputFile.absolutePath
            ffmpegData.output = tempCurrentOutput

            launch(UI) {
                stopMusic()
                delay(250)
                if (FFmpeg.isRunning(activity)) {
                    activity?.let {
                        val toast = Toast.makeText(it, R.string.ffmpeg_processing, Toast.LENGTH_SHORT)
                        toast.show()
                    }
                } else {
                    val intent = Intent(activity, RenderActivity::class.java)
                    intent.putExtra("data", ffmpegData)
                    startActivity(intent)
                }
            }
        }
    }

    // Same gate and flow as done(), but nothing is saved: pictures are copied into timeline by
    // hand, and output goes to a fresh m3u8 playlist in the preview folder instead of DCIM.
    fun doFastPreview() {
        val size = mAdapterTimeline?.mData?.size!!
        if (size < 2) {
            Toast.makeText(context, R.string.error_need_a_picture_to_preview, Toast.LENGTH_SHORT).show()
        } else {
            if (timeline != null) {
                timeline!!.pictures = mAdapterTimeline?.mData
            }
            val ffmpegData = convertTimelineToFFmpegData()
            val file = getPreviewStorageDir(context!!, "preview")
            ffmpegData.previewPath = file.absolutePath

            launch(UI) {
                stopMusic()
                delay(250)
                if (FFmpeg.isRunning(activity)) {
                    activity?.let {
                        val toast = Toast.makeText(it, R.string.ffmpeg_processing, Toast.LENGTH_SHORT)
                        toast.show()
                    }
                } else {
                    openPreview(ffmpegData)
                }
            }
        }
    }

    // PreviewActivity gets the whole model, the playlist path again as "path", and the flag
    // "preview" set to true.
    private fun openPreview(ffmpegData: FFmpegModel) {
        val intent = Intent(context, PreviewActivity::class.java)
        intent.putExtra("data", ffmpegData)
        intent.putExtra("path", ffmpegData.previewPath)
        intent.putExtra("preview", true)
        startActivity(intent)
    }

    // Saves only when the adapter holds pictures. The first save stamps version info, sets id to
    // the current epoch millis and builds a name from the same clock, so later saves overwrite the
    // same preferences entry. The thumbnail is the first picture's dataUri. apply() writes
    // asynchronously, and messageRes, when given, is shown as a toast.
    fun saveProject(messageRes: Int? = null) {
        if (mAdapterTimeline != null && mAdapterTimeline?.mData != null && mAdapterTimeline?.mData!!.size != 0) {
            if (timeline?.id == 0L) {
                timeline?.versionCode = VERSION_CODE
                timeline?.versionName = VERSION_NAME

                timeline?.id = Calendar.getInstance().timeInMillis
                timeline?.name = "Project " + Calendar.getInstance().timeInMillis.formatDate()
            }
            timeline?.pictures = mAdapterTimeline?.mData
            timeline?.thumbnail = mAdapterTimeline?.mData?.get(0)?.dataUri
            timeline?.updatedDate = Calendar.getInstance().timeInMillis

            val gson = GsonBuilder().create()
            val timelineJson = gson.toJson(timeline)

            val editor = preferences?.edit()
            // The key is the id as a string, e.g. an id of 1500000000000 is stored under
            // "1500000000000".
            editor?.putString(timeline?.id.toString(), timelineJson)
            editor?.apply()

            if (messageRes != null) {
                activity?.let {
                    val toast = Toast.makeText(it, messageRes, Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        } else {
            activity?.let {
                val toast = Toast.makeText(it, R.string.nothing_save, Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    // Drops pictures whose files are gone (with a toast). If any remain, it restores the
    // transition, music and orientation strip, resumes the saved track, hides the empty-timeline
    // hint and gives the list to the adapter. If none remain, timeline becomes null so
    // onActivityCreated starts a blank project.
    private fun loadProject() {
        if (timeline != null) {
            var showWarning = timeline!!.pictures?.any {
                !File(it.dataUri).exists()
            } ?: false
            if (showWarning) {
                activity?.let {
                    val toast = Toast.makeText(it, R.string.message_photo_missing, Toast.LENGTH_SHORT)
                    toast.show()
                }
                timeline!!.pictures?.removeAll { !File(it.dataUri).exists() }
            }

            if (timeline!!.pictures != null && !timeline!!.pictures!!.isEmpty()) {
                updateFeatureSection(feature = "transition", transition = timeline!!.transition)
                updateFeatureSection(feature = "music", music = timeline!!.music)
                updateFeatureSection(feature = "orientation", viewport = timeline!!.viewPort)

                // With no music saved the first test passes, but the null dataUri check then skips
                // playback; the id -1 "No music" entry is skipped outright.
                if (timeline!!.music == null || timeline!!.music?.id != -1) {
                    if (timeline!!.music?.dataUri != null && timeline!!.music?.dataUri!!.isNotEmpty()) {
                        audioWave?.playMusic(Uri.parse(timeline!!.music?.dataUri))
                    }
                }

                view!!.findViewById<TextView>(R.id.tv_timeline_description).visibility = View.GONE
                mAdapterTimeline?.setData(timeline!!.pictures)
            } else {
                timeline = null
            }
        }
    }

    // Copies transition, music and orientation into a new FFmpegModel, picks the frame size and
    // maps each text and sticker from screen pixels to video pixels. Positions are shifted by half
    // the label icon size and sizes reduced by it before scaling. If timeline is null, an
    // otherwise empty model comes back.
    private fun convertTimelineToFFmpegData(): FFmpegModel {
        val borderWidthPx = resources.getDimensionPixelSize(R.dimen.square_label_icon) / 2
        val ffmpegData = FFmpegModel()
        val currentTimeline = timeline?.copy()
        if (currentTimeline != null) {
            // The watermark path is an app-private "general" folder plus myshow.png; only the path
            // is set here.
            val fileWatermark = context!!.getDir("general", Context.MODE_PRIVATE)
            val watermarkPath = File(fileWatermark, "myshow.png").absolutePath
            ffmpegData.watermark = watermarkPath

            ffmpegData.transition = currentTimeline.transition
            ffmpegData.music = currentTimeline.music
            ffmpegData.viewPort = currentTimeline.viewPort
            // A downloaded track has no local path yet, point it at the music folder
            if (ffmpegData.music != null && ffmpegData.music?.id != -1) {
                if (ffmpegData.music?.dataUri!!.isEmpty()) {
                    ffmpegData.music?.dataUri = MUSIC_DIR + ffmpegData.music?.remoteName
                }
            }
            // Landscape uses the DEFAULT_VIDEO constants, portrait a fixed 360×640 frame.
            when (currentTimeline.viewPort) {
                ViewPort.LANDSCAPE -> {
                    ffmpegData.videoW = DEFAULT_VIDEO_WIDTH
                    ffmpegData.videoH = DEFAULT_VIDEO_HEIGHT
                }
                ViewPort.PORTRAIT -> {
                    ffmpegData.videoW = 360
                    ffmpegData.videoH = 640
                }
            }

            // Screen width is the reference for all scaling below, so picture overlays must have
            // been placed on a preview as wide as the device screen.
            ffmpegData.pictures = currentTimeline.pictures!!
            val deviceSize = Common.getDeviceScreenSize(activity as Activity)
            for (picture in ffmpegData.pictures) {
                picture.texts?.let {
                    for (text in it) {
                        when (ffmpegData.viewPort) {
                            ViewPort.LANDSCAPE -> {
                                when(picture.getViewport()) {
                                    ViewPort.LANDSCAPE -> {
                                        // Landscape picture in a landscape video: the preview
                                        // height is taken as 9/16 of the screen width, e.g. 1080
                                        // px wide gives 607 px in integer math.
                                        text.x = (text.x + borderWidthPx) * ffmpegData.videoW / deviceSize.width
                                        text.y = (text.y + borderWidthPx) * ffmpegData.videoH / (deviceSize.width * 9 / 16)
                                        text.size = text.size * ffmpegData.videoW / deviceSize.width
                                    }
                                    ViewPort.PORTRAIT -> {
                                        // Portrait picture in a landscape video: the picture spans
                                        // videoH×9/16 in width and is centred, so x starts after
                                        // marginDiff and is scaled to that narrower width.
                                        val marginDiff = (ffmpegData.videoW - ffmpegData.videoH * 9 / 16 ) / 2
                                        text.x = marginDiff + ((text.x + borderWidthPx) * (ffmpegData.videoH * 9 / 16) / deviceSize.width)
                                        text.y = (text.y + borderWidthPx) * ffmpegData.videoH / (deviceSize.width * 16 / 9)
                                        text.size = text.size * (ffmpegData.videoH * 9 / 16) / deviceSize.width
                                    }
                                }
                            }
                            ViewPort.PORTRAIT -> {
                                when(picture.getViewport()) {
                                    ViewPort.LANDSCAPE -> {
                                        // Landscape picture in a portrait video: with 360×640,
                                        // marginDiff is (640 − 3240/16)/2 = (640 − 202)/2 = 219,
                                        // and y is pushed down by it.
                                        val marginDiff = (ffmpegData.videoH - ffmpegData.videoW * 9 / 16)  / 2
                                        text.x = (text.x + borderWidthPx) * ffmpegData.videoW / deviceSize.width
                                        text.y = marginDiff + ((text.y + borderWidthPx) * ffmpegData.videoH / (deviceSize.width * 16 / 9))
                                        text.size = text.size * ffmpegData.videoW / deviceSize.width
                                    }
                                    ViewPort.PORTRAIT -> {
                                        // Portrait picture in a portrait video, e.g. screen width
                                        // 1080, border 20 and text at (100, 280): x = 120×360/1080
                                        // = 40 and y = 300×640/1920 = 100.
                                        text.x = (text.x + borderWidthPx) * ffmpegData.videoW / deviceSize.width
                                        text.y = (text.y + borderWidthPx) * ffmpegData.videoH / (deviceSize.width * 16 / 9)
                                        text.size = text.size * ffmpegData.videoW / deviceSize.width
                                    }
                                }
                            }
                        }
                    }
                }
                // Stickers follow the same four mappings as texts, with width and height reduced
                // by the border before scaling.
                picture.stickers?.let {
                    for (sticker in it) {
                        when (ffmpegData.viewPort) {
                            ViewPort.LANDSCAPE -> {
                                when(picture.getViewport()) {
                                    ViewPort.LANDSCAPE -> {
                                        sticker.x = (sticker.x + borderWidthPx) * ffmpegData.videoW / deviceSize.width
                                        sticker.y = (sticker.y + borderWidthPx) * ffmpegData.videoH / (deviceSize.width * 9 / 16)
                                        sticker.width = (sticker.width - borderWidthPx) * ffmpegData.videoW / deviceSize.width
                                        sticker.height = (sticker.height - borderWidthPx) * ffmpegData.videoH / (deviceSize.width * 9 / 16)
                                        // Rotation is converted from degrees to radians, e.g. 90
                                        // becomes about 1.5708.
                                        sticker.rotation = (sticker.rotation * Math.PI / 180).toFloat()
                                    }
                                    ViewPort.PORTRAIT -> {
                                        val marginDiff = (ffmpegData.videoW - ffmpegData.videoH * 9 / 16 ) / 2
                                        sticker.x = marginDiff + ((sticker.x + borderWidthPx) * (ffmpegData.videoH * 9 / 16) / deviceSize.width)
                                        sticker.y = (sticker.y + borderWidthPx) * ffmpegData.videoH / (deviceSize.width * 16/ 9)
                                        sticker.width = (sticker.width - borderWidthPx) * (ffmpegData.videoH * 9 / 16) / deviceSize.width
                                        sticker.height = (sticker.height - borderWidthPx) * ffmpegData.videoH / (deviceSize.width * 16/ 9)
                                        sticker.rotation = (sticker.rotation * Math.PI / 180).toFloat()
                                    }
                                }
                            }
                            ViewPort.PORTRAIT -> {
                                when(picture.getViewport()) {
                                    ViewPort.LANDSCAPE -> {
                                        val marginDiff = (ffmpegData.videoH - ffmpegData.videoW * 9 / 16)  / 2
                                        sticker.x = (sticker.x + borderWidthPx) * ffmpegData.videoW / deviceSize.width
                                        sticker.y = marginDiff + ((sticker.y + borderWidthPx) * ffmpegData.videoH / (deviceSize.width * 16 / 9))
                                        sticker.width = (sticker.width - borderWidthPx) * ffmpegData.videoW / deviceSize.width
                                        sticker.height = (sticker.height - borderWidthPx) * ffmpegData.videoH / (deviceSize.width * 16 / 9)
                                        sticker.rotation = (sticker.rotation * Math.PI / 180).toFloat()
                                    }
                                    ViewPort.PORTRAIT -> {
                                        sticker.x = (sticker.x + borderWidthPx) * ffmpegData.videoW / deviceSize.width
                                        sticker.y = (sticker.y + borderWidthPx) * ffmpegData.videoH / (deviceSize.width * 16 / 9)
                                        sticker.width = (sticker.width - borderWidthPx) * ffmpegData.videoW / deviceSize.width
                                        sticker.height = (sticker.height - borderWidthPx) * ffmpegData.videoH / (deviceSize.width * 16 / 9)
                                        sticker.rotation = (sticker.rotation * Math.PI / 180).toFloat()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return ffmpegData
    }

    // The icon animation is picked from the state before toggling: playing shows pause-to-play and
    // stops, paused shows play-to-pause and starts.
    private fun switchMusic() {
        if (audioWave == null) {
            return
        }
        val drawableRes = if (audioWave?.isAudioPlaying() == true) R.drawable.avd_anim_pause_to_play else R.drawable.avd_anim_play_to_pause
        val drawable = ContextCompat.getDrawable(context!!, drawableRes)
        view!!.findViewById<ImageView>(R.id.iv_play_music).setImageDrawable(drawable)
        (drawable as AnimatedVectorDrawable).start()

        if (audioWave?.isAudioPlaying() == true) {
            audioWave?.stopPressed()
        } else {
            audioWave?.startPressed()
        }
    }

    // Only acts when audio is playing, so it can be called before leaving for render or preview
    // without starting playback.
    private fun stopMusic() {
        if (audioWave == null) {
            return
        }
        if (audioWave?.isAudioPlaying() == true) {
            val drawable = ContextCompat.getDrawable(context!!, R.drawable.avd_anim_pause_to_play)
            view!!.findViewById<ImageView>(R.id.iv_play_music).setImageDrawable(drawable)
            (drawable as AnimatedVectorDrawable).start()
            audioWave?.stopPressed()
        }
    }

    private fun getPreviewStorageDir(context: Context, albumName: String): File {
        // Start from an empty preview folder in the app's external movies directory.
        val preview = File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "preview/m3u8")
        // Removing the whole folder first discards the playlist and segment files left by any
        // earlier preview.
        preview.deleteRecursively()
        if (!preview.mkdirs()) {
            Log.e("SlideDev", "Directory not created")
        }
        val timestamp = Calendar.getInstance().timeInMillis
        // The millisecond timestamp makes each playlist name distinct, e.g. "preview_" followed by
        // the current epoch millis and ".m3u8".
        val playlistFileName = "${albumName}_$timestamp" + ".m3u8"
        val file = File(preview, playlistFileName)
        file.createNewFile()
        return file
    }

    private fun getRenderStorageDir(context: Context, albumName: String): File {
        // Rendered videos go to the public DCIM/slideshow folder.
        val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        val rootDir = File(dcimDir, "slideshow")
        // mkdirs also returns false when the folder already exists, so this log line does not by
        // itself mean failure.
        if (!rootDir.mkdirs()) {
            Log.e("SlideDev", "Directory not created")
        }
        val timestamp = Calendar.getInstance().timeInMillis.formatDate(formatDateTime)
        // The name is the album name, a space, the formatted timestamp and ".mp4", so two renders
        // started in the same second get the same name.
        val videoFileName = "${albumName} $timestamp" + ".mp4"
        val file = File(rootDir, videoFileName)
        file.createNewFile()
        return file
    }

    // Plays a fly-in before appending. A copy of the tapped thumbnail is put in the root at the
    // thumbnail's screen position, above other views, then after 300 ms it moves over 200 ms to
    // just past the last visible timeline item, scaled to that item's width. At the end the copy
    // is removed, the picture is appended at the end of the list and the list scrolls to it.
    fun onPictureItemClicked(v: ImageView, picture: PictureModel) {
        // Add picture to timeline adapter, then scroll timeline to the position
        v.getLocationOnScreen(locationsOfSource)
        // Add clone
        val replica = ImageView(context)
        replica.id = View.generateViewId()
        replica.layoutParams = ConstraintLayout.LayoutParams(v.width, v.height)
        replica.scaleType = ImageView.ScaleType.FIT_XY
        replica.setImageDrawable(v.drawable)
        replica.x = locationsOfSource[0].toFloat()
        replica.y = locationsOfSource[1].toFloat()
        replica.translationZ = 1001f
        view!!.findViewById<ConstraintLayout>(R.id.root).addView(replica)

        // Move clone
        val llm = view!!.findViewById<RecyclerView>(R.id.rv_timeline).layoutManager as LinearLayoutManager
        // With an empty list this is -1, findViewByPosition gives null, and the list's own origin
        // becomes the target at scale 1.
        val pos = llm.findLastVisibleItemPosition()
        val view = this@PictureFragment.view!!.findViewById<RecyclerView>(R.id.rv_timeline).layoutManager!!.findViewByPosition(pos)
        val scale: Float
        if (view == null) {
            this@PictureFragment.view!!.findViewById<RecyclerView>(R.id.rv_timeline).getLocationOnScreen(locationsOfDes)
            scale = 1f

        } else {
            // E.g. a 96 px timeline item and a 192 px thumbnail give a scale of 0.5.
            scale = view.width.toFloat() / v.width
            view.getLocationOnScreen(locationsOfDes)
            when (activity!!.getDefaultDisplay().rotation) {
                Surface.ROTATION_0, Surface.ROTATION_180 -> {
                    // from left to right, if last item is visible, its location is at the left position of the item
                    // then it should plus item width

                    locationsOfDes[0] += view.width
                }
                Surface.ROTATION_90, Surface.ROTATION_270 -> {
                    // In the vertical layout the next slot is below the last item, so its height
                    // is added to y instead.
                    locationsOfDes[1] += view.height
                }
                else -> {
                }
            }
        }

        val animator = replica.animate()
                .x(locationsOfDes[0].toFloat())
                .y(locationsOfDes[1].toFloat())
                .scaleX(scale)
                .scaleY(scale)
                .withEndAction {
                    // Remove clone
                    this@PictureFragment.view!!.findViewById<ConstraintLayout>(R.id.root).removeView(replica)

                    // Adjust adapter and scroll timeline
                    adjustTimeline(picture, mAdapterTimeline!!.itemCount, false)
                    this@PictureFragment.view!!.findViewById<RecyclerView>(R.id.rv_timeline).smoothScrollToPosition(mAdapterTimeline!!.itemCount - 1)
                }.setDuration(200)
        animator.startDelay = 300
    }

    // Only PictureModel items are handled and anything else is ignored. Any insert or replace
    // hides the empty-timeline hint.
    private fun adjustTimeline(item: Any, pos: Int, replacing: Boolean = false) {
        when (item) {
            is PictureModel -> {
                if (view!!.findViewById<TextView>(R.id.tv_timeline_description).visibility != View.GONE) {
                    view!!.findViewById<TextView>(R.id.tv_timeline_description).visibility = View.GONE
                }
                if (replacing) {
                    mAdapterTimeline?.replaceData(pos, item)
                } else {
                    mAdapterTimeline?.insertData(item, pos)
                }
            }
        }
    }

    // Converts dp to px with the display density, e.g. 16 dp at density 2.0 gives 32 px.
    private fun getPixelsFromDPs(dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
    }

    // The position travels with the picture so onActivityResult can put the edited copy back at
    // the same index; iv's transitionName drives the shared-element transition.
    private fun openEdittext(pos: Int, picture: PictureModel, iv: ImageView) {
        val intent = Intent(context, EditActivity::class.java)
        intent.putExtra("data", picture)
        intent.putExtra("data_position", pos)
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_EDITACTIVITY,
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!, iv, iv.transitionName).toBundle())
    }

    // Both picture-source pages forward taps to onPictureItemClicked, so either page plays the
    // same fly-in and append.
    private inner class OnRecentPictureListener : PictureRecentDateFragment.OnRecentPictureFragmentListener, Serializable {
        override fun onPictureClicked(iv: ImageView, picture: PictureModel) {
            onPictureItemClicked(iv, picture)
        }
    }

    private inner class OnAlbumPictureListener : PictureAlbumFragment.OnFragmentAlbumListener {
        override fun onPictureClicked(iv: ImageView, picture: PictureModel) {
            onPictureItemClicked(iv, picture)
        }
    }

    private inner class MyPictureAdapterListener : PictureAdapter.OnAdapterListener {
        override fun onAdapterPictureClicked(view: View, pos: Int, picture: PictureModel) {
            // The adapter reports the whole item view, so the thumbnail inside it is looked up
            // before forwarding.
            val iv = view.findViewById<ImageView>(R.id.iv_picture)

            onPictureItemClicked(iv, picture)
        }
    }

    // Drag drop listener for timeline
    inner class DragListenerForTimeline : View.OnDragListener {
        /**
         * Handles drags at list level and only acts on plain-text clips over the RecyclerView. A
         * drop on empty space appends at the end. A drop on a child takes the position from its
         * contentDescription and replaces when its tag contains "fake", the placeholder added by
         * DragListenerForTimelineItem. Leaving the list removes any placeholder. It returns true
         * for every event.
         */
        override fun onDrag(v: View?, event: DragEvent?): Boolean {
            when (event?.action) {
                DragEvent.ACTION_DRAG_ENTERED -> Log.d("SlideDev", "DragListenerForTimeline ACTION_DRAG_ENTERED")
                DragEvent.ACTION_DROP -> {
                    Log.d("SlideDev", "DragListenerForTimeline ACTION_DROP")
                    if (event.clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                            && v is RecyclerView) {

                        var position: Int
                        var replacing: Boolean
                        val childView = v.findChildViewUnder(event.x, event.y)

                        if (childView == null) {
                            // Both branches come to the item count, since a count of 0 gives
                            // position 0 either way.
                            if (mAdapterTimeline!!.itemCount > 0) {
                                position = mAdapterTimeline!!.itemCount
                            } else {
                                position = 0
                            }
                            replacing = false
                        } else {
                            position = childView.contentDescription.toString().toInt()
                            if (childView.tag.toString().contains("fake")) {
                                replacing = true
                            } else {
                                replacing = false
                            }
                        }

                        // The dragged picture travels as the "data" extra of the intent in the
                        // clip's first item.
                        val dragItem = event.clipData.getItemAt(0)
                        val pic = dragItem.intent.getSerializableExtra("data") as PictureModel
                        adjustTimeline(pic, position, replacing)
                    }
                }
                DragEvent.ACTION_DRAG_EXITED -> {
                    Log.d("SlideDev", "DragListenerForTimeline ACTION_DRAG_EXITED")
                    if (event.clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                            && v is RecyclerView) {
                        mAdapterTimeline?.removeFakeItem(null)
                    }
                }
                else -> {
                }
            }
            return true
        }
    }

    // Drag drop listener for timeline picture item
    inner class DragListenerForTimelineItem : View.OnDragListener {
        /**
         * Set when ENTERED has just inserted a placeholder, so the next EXITED on a timeline item
         * keeps it and only clears the flag; a later exit removes the placeholder at that view's
         * position.
         */
        var justAddFake = false

        /**
         * Per-item drag handler. Answering false to DRAG_STARTED for clips that are not plain text
         * means this view receives no further events for that drag, and unknown actions also
         * return false.
         */
        override fun onDrag(v: View, event: DragEvent): Boolean {
            when (event.action) {
                DragEvent.ACTION_DRAG_STARTED -> // Determines if this View can accept the dragged data.
                    return if (event.clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        true
                    } else false
                DragEvent.ACTION_DRAG_ENTERED -> {
                    if (event.clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                            && v.tag.toString().startsWith("timeline")) {
                        Log.d("SlideDev", "ACTION_DRAG_ENTERED v.tag: ${v.tag}")
                        // Each timeline item stores its adapter position as text in
                        // contentDescription, and the placeholder goes in at that position.
                        val position = v.contentDescription.toString().toInt()
                        mAdapterTimeline?.addFakeItem(position)
                        justAddFake = true
                    }
                    return true
                }
                DragEvent.ACTION_DRAG_LOCATION -> return true
                DragEvent.ACTION_DRAG_EXITED -> {
                    if (event.clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                            && v.tag.toString().startsWith("timeline")) {
                        Log.d("SlideDev", "ACTION_DRAG_EXITED v.tag: ${v.tag}")
                        if (!justAddFake) {
                            val position = v.contentDescription.toString().toInt()
                            mAdapterTimeline?.removeFakeItem(position)
                        }
                        justAddFake = false
                    }
                    return true
                }
                DragEvent.ACTION_DROP -> {
                    // Replace the timeline item under the drop with the dragged picture.
                    Log.d("SlideDev", "ACTION_DROP v.tag: ${v.tag}")
                    if (event.clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                            && v.tag.toString().startsWith("timeline")) {
                        val position = v.contentDescription.toString().toInt()
                        val dragItem = event.clipData.getItemAt(0)
                        // The extra is passed untyped; adjustTimeline ignores it unless it is a
                        // PictureModel.
                        val pic = dragItem.intent.getSerializableExtra("data")
                        adjustTimeline(pic, position, true)
                    }
                    return true
                }
                DragEvent.ACTION_DRAG_ENDED -> {
                    Log.d("SlideDev", "ACTION_DRAG_ENDED v.tag: ${v.tag} - ${event.result}")

                    if (event.result) {

                    } else {

                    }
                    return true
                }
                else -> {
                    // An unknown action type was received.
                    Log.e("DragDrop Example", "Unknown action type received by OnDragListener.")
                    return false
                }
            }
        }
    }

    inner class TimelineAdapterListener : TimelineAdapter.OnViewClicked {
        /**
         * Only the enlarge icon is handled, and it opens the editor for that picture.
         */
        override fun onViewClicked(root: View, iv: ImageView?, pos: Int, picture: PictureModel) {
            when (root.id) {
                R.id.tv_micro_enlarge_icon -> openEdittext(pos, picture, iv!!)
            }
        }

        /**
         * "Add text" opens the editor; delete removes the item and brings back the empty-timeline
         * hint once the list is empty.
         */
        override fun onPopupMenuItemClicked(menuItem: MenuItem, iv: ImageView?, pos: Int, picture: PictureModel) {
            when (menuItem.itemId) {
                R.id.action_add_text -> openEdittext(pos, picture, iv!!)
                R.id.action_delete -> {
                    mAdapterTimeline?.removeData(pos)
                    if (mAdapterTimeline != null &&
                            mAdapterTimeline?.mData != null &&
                            mAdapterTimeline?.mData!!.size == 0) {
                        if (view!!.findViewById<TextView>(R.id.tv_timeline_description).visibility != View.VISIBLE) {
                            view!!.findViewById<TextView>(R.id.tv_timeline_description).visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        override fun onViewLongClicked(holder: TimelineAdapter.ViewHolderPicture) {
            // Long-press hands the holder to the ItemTouchHelper so it can be reordered.
            mItemTouchHelper!!.startDrag(holder)
        }

        /**
         * A swipe-dismissed item is removed the same way as the delete menu action, including the
         * empty-list hint.
         */
        override fun onItemDismissed(pos: Int) {
            mAdapterTimeline?.removeData(pos)
            if (mAdapterTimeline != null &&
                    mAdapterTimeline?.mData != null &&
                    mAdapterTimeline?.mData!!.size == 0) {
                if (view!!.findViewById<TextView>(R.id.tv_timeline_description).visibility != View.VISIBLE) {
                    view!!.findViewById<TextView>(R.id.tv_timeline_description).visibility = View.VISIBLE
                }
            }
        }
    }

    // Hides MainActivity's bottom navigation on downward scrolls and shows it on upward ones, but
    // only when the step is larger than the touch slop or the scaled vertical scroll factor. E.g.
    // if the slop were 24 px, a 30 px downward step hides it. A dy of 0 lands in the else branch
    // but passes neither check.
    inner class OnScrollListenerForNavigation : RecyclerView.OnScrollListener(), Serializable {
        /**
         * Read when the listener is built, so the fragment must have a context at that point.
         */
        val vc = ViewConfiguration.get(context)
        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
            if (recyclerView == null) { return }

            super.onScrolled(recyclerView, dx, dy)
            when {
                dy > 0 -> {
                    if (dy > vc.scaledTouchSlop || dy.toFloat() > ViewConfigurationCompat.getScaledVerticalScrollFactor(vc, context!!)) {
                        val act = activity
                        if (act != null && act is MainActivity) {
                            act.showBottomNavigation(false)
                        }
                    }
                }
                else -> {
                    if (Math.abs(dy) > vc.scaledTouchSlop || Math.abs(dy).toFloat() > ViewConfigurationCompat.getScaledVerticalScrollFactor(vc, context!!)) {
                        val act = activity
                        if (act != null && act is MainActivity) {
                            act.showBottomNavigation(true)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The same key serves for the constructor argument and for the saved-state timeline.
         */
        private const val TIMELINE = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * A null timeline is allowed and stored as null; onActivityCreated then starts a blank
         * project.
         */
        fun newInstance(param1: TimelineModel? = null, param2: String = "") = PictureFragment().apply {
            arguments = Bundle().apply {
                putSerializable(TIMELINE, param1)
                putString(ARG_PARAM2, param2)
            }
        }
    }
}
