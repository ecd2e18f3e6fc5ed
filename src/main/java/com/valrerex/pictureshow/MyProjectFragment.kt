/*
 * Shows saved projects as a grid of thumbnails and lets the user open, rename or delete them. Each
 * project is stored as a JSON string in one SharedPreferences file, keyed by its id. onViewCreated
 * sets up the shared Glide request, adapter and grid first, then fills the list from a main-thread
 * coroutine. When the list is empty, a placeholder that leads to the picture screen is shown
 * instead. Adapter callbacks come back through the Listener methods, and a scroll listener hides
 * or shows the activity's bottom navigation.
 */
package com.valrerex.pictureshow

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewConfigurationCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.LinearLayout

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.GsonBuilder

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class MyProjectFragment : Fragment(), MyProjectAdapter.Listener {
    private var param1: String? = null
    private var param2: String? = null
    private lateinit var adapter: MyProjectAdapter
    private lateinit var glideRequest: GlideRequest<Drawable>
    /**
     * This stays null until onViewCreated runs, or when no context is attached; every read and
     * write uses ?. so those paths then do nothing.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Assigned only inside the coroutine started in onViewCreated; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var timelines: ArrayList<TimelineModel>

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
        return inflater.inflate(R.layout.fragment_my_project, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All projects share this file: the key is the project id as a string and the value is its
        // Gson JSON. loadProjects and both option handlers rely on that layout.
        preferences = context?.getSharedPreferences(TIMELINE_PREFERENCE_NAME, Context.MODE_PRIVATE)

        // The adapter uses this one request for every cell. It caches decoded resources on disk,
        // shows a 0.1-scale thumbnail first and sizes loads to 128 px.
        glideRequest = GlideApp.with(this)
            .asDrawable()
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .thumbnail(0.1f)
            .override(128)

        // The adapter starts empty and is filled only after loadProjects returns in the coroutine
        // below.
        adapter = MyProjectAdapter(context, arrayListOf(), glideRequest)
        adapter.listener = this

        // The column count comes from resources, so it can differ by screen configuration.
        val column = resources.getInteger(R.integer.my_studio_column)
        val layoutManager = GridLayoutManager(context, column)

        requireView().findViewById<RecyclerView>(R.id.rv_project).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_project).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_project).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rv_project).addOnScrollListener(OnScrollListenerForNavigation())
        // The block is posted to the main thread, so the grid is attached before any data arrives;
        // requireView throws if the view is gone by then.
        launch(UI) {
            timelines = loadProjects()
            // With no saved projects, the grid is hidden and the placeholder is shown; tapping it
            // selects the home tab and opens a fresh PictureFragment.
            if (timelines.isEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.rv_project).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_no_content).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.ll_no_content).setOnClickListener {
                    (activity as? MainActivity)?.updateUIBottomNav(R.id.navigation_home, true)
                    (activity as? MainActivity)?.openFragment(PictureFragment.newInstance())
                }
            } else {
                adapter.setData(timelines)
            }
        }

    }

    /**
     * Opens a PictureFragment built from the tapped project and marks the home tab as selected.
     */
    override fun onProjectClicked(project: TimelineModel) {
        val fragment = PictureFragment.newInstance(project)
        (activity as? MainActivity)?.updateUIBottomNav(R.id.navigation_home, true)
        (activity as? MainActivity)?.openFragment(fragment)
    }

    /**
     * viewId is the chosen popup menu item and pos is the adapter row, used for the in-place
     * update or removal.
     */
    override fun onProjectOptionClicked(viewId: Int, project: TimelineModel, pos: Int) {
        when (viewId) {
            // Rename opens an input dialog prefilled with the current name; only OK applies it.
            // The project object is changed in place, its row is redrawn, and its JSON is
            // rewritten under the same id key, so the old entry is replaced rather than
            // duplicated.
            R.id.action_rename -> launchAsync {
                val oDialog = Common.showInputDialog(activity!!, project.name, R.string.dialog_message_input_project_name)
                when (oDialog.option) {
                    DialogOptions.OK -> {
                        project.name = oDialog.content
                        adapter.update(project, pos)
                        val gson = GsonBuilder().create()
                        val json = gson.toJson(project)
                        preferences?.let {
                            val editor = it.edit()
                            editor.putString(project.id.toString(), json)
                            editor.apply()
                        }
                    }
                }
            }
            // Delete asks for confirmation; on OK the row at pos is dropped and the project's
            // preference key is removed, while any other answer changes nothing.
            R.id.action_delete -> launchAsync {
                val dialogResult = Common.showConfirmDialog(this@MyProjectFragment.context!!, R.string.dialog_message_confirm_delete_project)
                when (dialogResult) {
                    DialogOptions.OK -> {
                        adapter.delete(pos)
                        preferences?.let {
                            val editor = it.edit()
                            editor.remove(project.id.toString())
                            editor.apply()
                        }
                    }
                }
            }

        }
    }

    /**
     * Parses every non-empty string value in the preference file with Gson, skipping nulls and
     * other types, then sorts newest updatedDate first; for example dates 5, 9, 2 come out as 9,
     * 5, 2. When preferences is null it returns an empty list.
     */
    private fun loadProjects(): ArrayList<TimelineModel> {
        val timelines = arrayListOf<TimelineModel>()
        val list = preferences?.all
        if (list != null) {
            val gson = GsonBuilder().create()
            for ((k, v) in list) {
                if (v != null && v is String && v.isNotEmpty()) {
                    // A string that is not valid project JSON makes fromJson throw here, which
                    // ends the whole load.
                    timelines.add(gson.fromJson(v, TimelineModel::class.java))
                }
            }
            timelines.sortByDescending { it.updatedDate }
        }
        return timelines
    }

    // Hides the bottom navigation while scrolling down and shows it while scrolling up.
    inner class OnScrollListenerForNavigation : RecyclerView.OnScrollListener() {
        /**
         * Captured once when the listener is built, from the fragment's context at that moment.
         */
        val vc = ViewConfiguration.get(context)
        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // A positive dy hides the bar only when the step beats the touch slop or the scroll
            // factor; for example, with a slop of 24, dy 30 hides it. In the else branch, dy 0
            // never beats either threshold, so nothing changes.
            if (dy > 0) {
                if (dy > vc.scaledTouchSlop || dy > ViewConfigurationCompat.getScaledVerticalScrollFactor(vc, context!!)) {
                    (activity as? MainActivity)?.showBottomNavigation(false)
                }
            } else if (Math.abs(dy) > vc.scaledTouchSlop || Math.abs(dy) > ViewConfigurationCompat.getScaledVerticalScrollFactor(vc, context!!)) {
                (activity as? MainActivity)?.showBottomNavigation(true)
            }
        }
    }

    /**
     * Both strings go into the arguments Bundle, which onCreate reads back into param1 and param2.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MyProjectFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
