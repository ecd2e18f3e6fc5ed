/*
 * Drives the picture screen through a fake MediaStore of small JPEG rows. It covers the recent
 * grid with its date headers, the album page of the pager, the timeline filled by tapped pictures,
 * and the orientation and transition controls. Loading runs off the main thread, so the tests wait
 * with idleUntil on child counts. swipe builds real touch streams, so paging, pull-to-refresh,
 * drag reordering and swipe removal all go through the views' own touch handling. Grids are read
 * through cells: a header's text, or # for each picture.
 */
package com.valrerex.pictureshow

import android.os.SystemClock
import android.provider.MediaStore
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.DateFormat
import java.util.Calendar

@RunWith(AppRunner::class)
class PictureScreenTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own registered store, and
     * rows must be added before AppHost.start.
     */
    private val store = FakeMediaStore.register()

    /** A JPEG made here and its MediaStore row, modified at [millis]. */
    private fun picture(name: String, album: String, millis: Long) {
        val file = AppHost.jpeg("$name.jpg", 40, 30)
        // date_modified is stored in seconds and datetaken in milliseconds of the same instant;
        // bucket_id is the hashCode of the album name, so pictures with one album name share a
        // bucket.
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data" to file.path, "date_modified" to millis / 1000,
                "datetaken" to millis, "width" to 40, "height" to 30, "bucket_id" to album.hashCode(), "bucket_display_name" to album)
    }

    /**
     * Gives a local time on one fixed day of the given year at hour:minute with seconds 0; the
     * milliseconds of the current time stay, because set does not clear them.
     */
    private fun jan10(year: Int, hour: Int, minute: Int) =
            Calendar.getInstance().apply { set(year, Calendar.JANUARY, 10, hour, minute, 0) }.timeInMillis

    private fun children(v: View) = (0 until (v as RecyclerView).childCount).map { v.getChildAt(it) }

    /** What a picture grid shows: header texts, and "#" for a picture. */
    private fun cells(rv: View) = children(rv).map { (it as? TextView)?.text?.toString() ?: "#" }

    /** A finger on [v] from one point to another; [held] runs while it is down. */
    private fun swipe(v: View, x0: Float, y0: Float, x1: Float, y1: Float, held: () -> Unit = {}) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        held()
        // Five MOVE events step evenly from start to end, 10 ms apart, then UP follows at 60 ms
        // and the looper runs.
        for (i in 1..5) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0))
        AppHost.idle()
    }

    private fun centerX(v: View) = (v.left + v.right) / 2f
    private fun centerY(v: View) = (v.top + v.bottom) / 2f

    @Test
    fun recentPicturesUnderDateHeadersAndAnAlbumOpenedThenBack() {
        val now = System.currentTimeMillis()
        picture("a", "Camera", now)
        picture("b", "Trips", jan10(2017, 23, 50))
        picture("c", "Trips", jan10(2017, 0, 10))
        picture("d", "Trips", jan10(2016, 12, 0))
        val controller = AppHost.start()
        val activity = controller.get()
        val date = { year: Int -> DateFormat.getDateInstance().format(jan10(year, 12, 0)) }

        // 00:10 and 23:50 are one day; the same date a year earlier is another.
        val recent = activity.findViewById<View>(R.id.rv_recent_picture)
        // Seven cells: Today with picture a, one header for the two pictures at 00:10 and 23:50 of
        // the later year, and one header for the earlier year.
        AppHost.idleUntil { children(recent).size == 7 }
        assertEquals(listOf("Today", "#", date(2017), "#", "#", date(2016), "#"), cells(recent))

        val pager = activity.findViewById<View>(R.id.vp_picture)
        // A right-to-left swipe across the pager brings up the album page.
        swipe(pager, pager.width - 50f, 300f, 50f, 300f)
        val albums = activity.findViewById<View>(R.id.rv_album)
        AppHost.idleUntil { children(albums).size == 2 }
        assertEquals(listOf("Camera (1)", "Trips (3)"), AppHost.texts(albums))

        // Opening Trips shows its three pictures under two date headers, with the album name in
        // the header bar.
        children(albums)[1].performClick()
        AppHost.idleUntil { children(albums).size == 5 }
        assertEquals("Trips", activity.findViewById<TextView>(R.id.tv_album_header).text.toString())
        assertEquals(listOf(date(2017), "#", "#", date(2016), "#"), cells(albums))

        // Back hides the album header and shows the album list again.
        activity.findViewById<View>(R.id.iv_back).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_album_header).visibility)
        assertEquals(listOf("Camera (1)", "Trips (3)"), AppHost.texts(albums))

        // The test swipes back to the recent page, adds picture e and pulls the refresh layout
        // down from y 10 to 600; e then joins the Today group, giving eight cells.
        swipe(pager, 50f, 300f, pager.width - 50f, 300f)
        picture("e", "Camera", now)
        swipe(activity.findViewById(R.id.refreshRecentPicture), 100f, 10f, 100f, 600f)
        AppHost.idleUntil { children(recent).size == 8 }
        assertEquals(listOf("Today", "#", "#", date(2017), "#", "#", date(2016), "#"), cells(recent))

        // A picture taken meanwhile shows up by itself, in both lists.
        picture("f", "Holiday", now + 1000)
        AppHost.idleUntil { children(recent).size == 9 }
        assertEquals(listOf("Today", "#", "#", "#", date(2017), "#", "#", date(2016), "#"), cells(recent))
        // Holiday, the newest, heads the album list, and Camera now counts 2.
        assertEquals(listOf("Holiday (1)", "Camera (2)", "Trips (3)"), AppHost.texts(albums))
        // Loaded again on rotation, not carried in the saved state.
        val rotated = controller.recreate().get()
        val recentAgain = rotated.findViewById<View>(R.id.rv_recent_picture)
        AppHost.idleUntil { children(recentAgain).size == 9 }
        assertEquals(9, children(recentAgain).size)
        // With every picture gone, a refresh empties the grid and stops.
        store.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null)
        val refreshAgain = rotated.findViewById<SwipeRefreshLayout>(R.id.refreshRecentPicture)
        swipe(refreshAgain, 100f, 10f, 100f, 600f)
        AppHost.idleUntil { children(recentAgain).isEmpty() }
        assertEquals(listOf<String>(), cells(recentAgain))
        // The refresh indicator must be off even though the query came back empty.
        assertFalse(refreshAgain.isRefreshing)
    }

    @Test
    fun tappedPicturesFillTheTimelineThenReorderSwipeAndMenuDelete() {
        val now = System.currentTimeMillis()
        picture("a", "Camera", now)
        picture("b", "Camera", now - 1000)
        val activity = AppHost.start().get()
        val recent = activity.findViewById<View>(R.id.rv_recent_picture)
        val timeline = activity.findViewById<RecyclerView>(R.id.rv_timeline)
        val hint = activity.findViewById<View>(R.id.tv_timeline_description)
        // Maps the adapter's data to file names, so the order checks read the data rather than the
        // views.
        val shown = { (timeline.adapter as TimelineAdapter).mData!!.map { File(it.dataUri).name } }
        AppHost.idleUntil { children(recent).size == 3 }

        // Index 0 is the Today header; children 1 and 2 are a and b, which join the timeline in
        // tap order.
        children(recent)[1].performClick()
        AppHost.idle()
        children(recent)[2].performClick()
        AppHost.idle()
        assertEquals(listOf("a.jpg", "b.jpg"), shown())
        assertEquals(View.GONE, hint.visibility)

        // A long press picks the first up; dragged over the second, they change places.
        val (first, second) = children(timeline)
        // held sends the long press after DOWN and before the moves, so the drag picks up the
        // first row.
        swipe(timeline, centerX(first), centerY(first), centerX(second), centerY(second)) { first.performLongClick() }
        assertEquals(listOf("b.jpg", "a.jpg"), shown())

        // Swiped across the timeline, the first goes.
        val item = children(timeline)[0]
        // Moving the row down by its own height is treated as a swipe out and removes it.
        swipe(timeline, centerX(item), centerY(item), centerX(item), centerY(item) + item.height)
        assertEquals(listOf("a.jpg"), shown())
        // The hint stays hidden while one picture remains.
        assertEquals(View.GONE, hint.visibility)
        // A tap on the row on its way out does nothing.
        item.findViewById<View>(R.id.fl_root).performClick()
        assertEquals(listOf("a.jpg"), shown())

        // The options button opens a popup, and its delete item is invoked directly through the
        // listener the shadow records.
        children(timeline)[0].findViewById<View>(R.id.btn_options).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_delete))
        AppHost.idle()
        assertEquals(listOf<String>(), shown())
        // An empty timeline shows the hint again.
        assertEquals(View.VISIBLE, hint.visibility)
    }

    @Test
    fun orientationTogglesAndAChosenTransitionShowsInTheFeatureRow() {
        val activity = AppHost.start().get()
        val orientation = activity.findViewById<TextView>(R.id.tv_orientation_name)

        // The first orientation click shows the feature row, sets Portrait and warns with a toast;
        // the icon then switches it to Landscape.
        activity.findViewById<View>(R.id.tv_orientation).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_features).visibility)
        assertEquals("Portrait", orientation.text.toString())
        assertEquals(activity.getString(R.string.message_warning_portrait_mode), ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.iv_orientation).performClick()
        assertEquals("Landscape", orientation.text.toString())

        activity.findViewById<View>(R.id.tv_transition).performClick()
        AppHost.idle()
        // Opening the transition sheet moves it up by its own height; choosing a transition brings
        // it back to 0.
        val sheet = activity.findViewById<View>(R.id.ll_bottom_sheet)
        assertEquals(-sheet.height.toFloat(), sheet.translationY)
        val list = activity.findViewById<View>(R.id.fl_sheet_content).findViewById<View>(R.id.list)
        val chosen = children(list)[2]
        chosen.performClick()
        AppHost.idle()
        assertEquals(0f, sheet.translationY)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_transition_group).visibility)
        // The transition group repeats the texts of the chosen row, here the third.
        assertEquals(AppHost.texts(chosen), AppHost.texts(activity.findViewById(R.id.ll_transition_group)))
    }
}
