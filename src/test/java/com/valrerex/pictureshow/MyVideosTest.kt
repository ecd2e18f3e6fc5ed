/*
 * Covers the My videos tab. Video rows are put into a fake MediaStore, the tab is opened, and the
 * test acts on rows through their option menus. It then checks both the list on screen and what
 * the store holds. Only the slideshow album rows are expected on screen, so the Camera row shows
 * that the list filters by album. A second test clears the store before recreating the activity,
 * so the list can only come back from saved state.
 */
package com.valrerex.pictureshow

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** My videos. */
@RunWith(AppRunner::class)
class MyVideosTest {
    private val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    /**
     * Writes a four-byte file and a video row whose datetaken is modified times 1000; the returned
     * path is compared later with the share and play intents.
     */
    private fun video(store: FakeMediaStore, name: String, album: String, modified: Long): String {
        val file = File(AppHost.app.cacheDir, "$name.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 24)) }
        store.add(videos, "_data" to file.absolutePath, "title" to name, "album" to album,
                "date_modified" to modified, "datetaken" to modified * 1000, "duration" to 65_000)
        return file.absolutePath
    }

    /** Taps the videos tab and runs the looper until the loader (a background thread) has listed [count] rows. */
    private fun openVideos(activity: MainActivity, count: Int): RecyclerView {
        activity.findViewById<BottomNavigationView>(R.id.navigation).getChildAt(2).performClick()
        AppHost.idle()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_video)
        AppHost.idleUntil(50) { rv.childCount >= count }
        return rv
    }

    /**
     * Reads every title in _id order straight from the store, so renames and deletes are checked
     * against the data and not only the screen; the sequence ends when moveToNext returns false,
     * and use closes the cursor.
     */
    private fun titles(store: FakeMediaStore) = store.query(videos, arrayOf("title"), null, null, "_id").use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
    }

    @Test
    fun videosOfTheAlbumListedRenamedDeletedSharedAndPlayed() {
        val store = FakeMediaStore.register()
        val older = video(store, "First show", "slideshow", 100)
        val newer = video(store, "Second show", "slideshow", 200)
        video(store, "Camera clip", "Camera", 300)
        val activity = AppHost.start().get()

        val rv = openVideos(activity, 2)
        // Newest date_modified comes first, 200 before 100, and Camera clip (300) is not listed.
        assertEquals(listOf("Second show", "First show"), (0 until rv.childCount).map {
            rv.getChildAt(it).findViewById<TextView>(R.id.tv_title).text.toString()
        })

        // Row 1 is First show; its new title replaces the old one in the store, in the same _id
        // position.
        AppHost.option(rv.getChildAt(1), R.id.action_rename)
        AppHost.answer("Trip")
        assertEquals("Trip", rv.getChildAt(1).findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(listOf("Trip", "Second show", "Camera clip"), titles(store))

        AppHost.option(rv.getChildAt(0), R.id.action_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "video/*", share.action to share.type)
        assertEquals(Uri.fromFile(File(newer)), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // Deleting row 0 (Second show) also removes its row from the store.
        AppHost.option(rv.getChildAt(0), R.id.action_delete)
        AppHost.answer()
        assertEquals(1, rv.childCount)
        assertEquals(listOf("Trip", "Camera clip"), titles(store))

        // Tapping the remaining row starts PreviewActivity with its path and a transition name
        // made of thumbnail followed by that path.
        rv.getChildAt(0).performClick()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, play.component!!.className)
        assertEquals(older, play.getStringExtra("path"))
        assertEquals("thumbnail$older", play.getStringExtra("transition1"))
    }

    /** A recreated screen (rotation) keeps its list from the saved state, and its tab stays selected. */
    @Test
    fun rotationKeepsTheVideosAndTheirTab() {
        val store = FakeMediaStore.register()
        video(store, "Only show", "slideshow", 100)
        val controller = AppHost.start()
        openVideos(controller.get(), 1)
        // Emptying the store before recreate means the title found afterwards can only come from
        // saved state.
        store.delete(videos, null, null)

        controller.recreate()
        AppHost.idle()
        val activity = controller.get()
        assertTrue(activity.fragment is MyVideoFragment)
        assertEquals(R.id.navigation_video, activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        val rv = activity.findViewById<RecyclerView>(R.id.rv_video)
        assertEquals("Only show", rv.getChildAt(0).findViewById<TextView>(R.id.tv_title).text.toString())
    }
}
