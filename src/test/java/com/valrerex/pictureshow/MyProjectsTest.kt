/*
 * Covers the My projects tab, the bottom navigation and the shared dialogs. Projects are seeded as
 * Gson JSON in the timeline SharedPreferences, keyed by id, before the activity starts. The tests
 * switch tabs by clicking the navigation's children, then check which fragment the activity shows,
 * what the list rows say and which keys remain in the preferences. The dialog test awaits each
 * dialog in a coroutine and closes it with back.
 */
package com.valrerex.pictureshow

import android.content.Context
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAlertDialog

/** My projects and the bottom navigation. */
@RunWith(AppRunner::class)
class MyProjectsTest {
    private val prefs get() = AppHost.app.getSharedPreferences("timeline", Context.MODE_PRIVATE)

    /**
     * Each picture is an 8x8 JPEG made by AppHost, and all of them share id 0.
     */
    private fun picture(name: String) = PictureModel(0, AppHost.jpeg(name, 8, 8).absolutePath)

    /**
     * Stores the project JSON under its id as a string; commit writes synchronously, so the
     * activity can read it when it starts.
     */
    private fun save(project: TimelineModel) = prefs.edit().putString(project.id.toString(), Gson().toJson(project)).commit()

    /**
     * Clicks the child at index of the navigation view and lets the looper run; the tests use 0
     * for home, 1 for my projects and 2 for my videos.
     */
    private fun tab(activity: MainActivity, index: Int) {
        activity.findViewById<BottomNavigationView>(R.id.navigation).getChildAt(index).performClick()
        AppHost.idle()
    }

    private fun rows(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.rv_project)

    @Test
    fun projectsListedNewestFirstRenamedDeletedAndOpened() {
        FakeMediaStore.register()
        save(TimelineModel(arrayListOf(picture("a.jpg")), name = "Old", id = 11, updatedDate = 1000))
        save(TimelineModel(arrayListOf(picture("b.jpg"), picture("c.jpg")), name = "New", id = 22, updatedDate = 2000))
        val activity = AppHost.start().get()

        tab(activity, 1)
        assertTrue(activity.fragment is MyProjectFragment)
        val rv = rows(activity)
        // Rows follow updatedDate, so project 22 (2000) comes before project 11 (1000); the first
        // text of a row is its name.
        assertEquals(listOf("New", "Old"), (0 until rv.childCount).map { AppHost.texts(rv.getChildAt(it))[0] })

        AppHost.option(rv.getChildAt(0), R.id.action_rename)
        AppHost.answer("Holiday")
        assertEquals("Holiday", AppHost.texts(rv.getChildAt(0))[0])
        // Renaming keeps the same two keys, so project 22 is rewritten in place rather than stored
        // as a new entry.
        assertEquals(setOf("11", "22"), prefs.all.keys)
        assertEquals("Holiday", Gson().fromJson(prefs.getString("22", null), TimelineModel::class.java).name)

        // Row 1 is now Old (id 11); deleting it removes both its row and its key.
        AppHost.option(rv.getChildAt(1), R.id.action_delete)
        AppHost.answer()
        assertEquals(1, rv.childCount)
        assertEquals(setOf("22"), prefs.all.keys)

        // Opening the remaining project switches to the picture screen, selects the home tab and
        // fills the timeline with its two pictures.
        rv.getChildAt(0).performClick()
        AppHost.idle()
        assertTrue(activity.fragment is PictureFragment)
        assertEquals(R.id.navigation_home, activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertEquals(2, activity.fragment.view!!.findViewById<RecyclerView>(R.id.rv_timeline).childCount)
    }

    /** The rating, delete and rename dialogs closed with back: their caller goes on with CANCEL. */
    @Test
    fun dialogsClosedWithBackResumeTheirCallerWithCancel() {
        val activity = AppHost.start().get()
        val answers = ArrayList<DialogOptions>()
        // The input dialog returns a result whose option is compared; the other two dialogs return
        // the option directly.
        val dialogs = listOf<suspend () -> DialogOptions>(
                { Common.showDialog3Options(activity) },
                { Common.showConfirmDialog(activity, R.string.dialog_message_confirm_delete_project) },
                { Common.showInputDialog(activity, "Old", R.string.dialog_message_input_project_name).option })
        // idle(1) lets the dialog show, back closes it, and a second idle(1) lets the coroutine
        // resume and record its answer before the next dialog opens.
        for (dialog in dialogs) {
            launchAsync { answers.add(dialog()) }
            AppHost.idle(1)
            ShadowAlertDialog.getLatestAlertDialog().onBackPressed()
            AppHost.idle(1)
        }
        assertEquals(listOf(DialogOptions.CANCEL, DialogOptions.CANCEL, DialogOptions.CANCEL), answers)
    }

    /** The tabs switch screens, the fab shows only on the picture screen; the empty state of my projects. */
    @Test
    fun navigationSwitchesScreensAndEmptyProjectsLeadHome() {
        FakeMediaStore.register()
        val activity = AppHost.start().get()
        val fab = activity.findViewById<View>(R.id.fab)

        tab(activity, 2)
        assertTrue(activity.fragment is MyVideoFragment)
        // The fab is hidden on the videos tab and returns at full scale on home.
        assertEquals(View.GONE, fab.visibility)
        tab(activity, 0)
        assertTrue(activity.fragment is PictureFragment)
        assertEquals(View.VISIBLE to 1f, fab.visibility to fab.scaleX)

        tab(activity, 1)
        assertTrue(activity.fragment is MyProjectFragment)
        // With no saved project, the empty view shows instead of the list, and a tap on it leads
        // to the home tab.
        val empty = activity.fragment.view!!.findViewById<View>(R.id.ll_no_content)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(View.GONE, rows(activity).visibility)

        empty.performClick()
        AppHost.idle()
        assertTrue(activity.fragment is PictureFragment)
        assertEquals(R.id.navigation_home, activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
    }
}
