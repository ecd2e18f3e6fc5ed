/*
 * Drives the music sheet of the picture screen under Robolectric. Local tracks are seeded into a
 * fake MediaStore and registered with ShadowMediaPlayer so that playback can start. The activity
 * is then started, and the tests open the sheet, pick rows and read back the player state and the
 * music group on screen. startWithTracks must run first, because it sets activity, and picture and
 * audio read activity on every access. openSheet must come before page, row or choose, since those
 * walk the sheet's pager; remote tracks are on the next pager page, reached with swipeLeft.
 */
package com.valrerex.pictureshow

import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import com.pheelicks.app.AudioWave
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(AppRunner::class)
class MusicTest {

    private lateinit var activity: MainActivity
    private val picture get() = activity.fragment as PictureFragment
    /**
     * Reads the private audioWave field of the current fragment by reflection on every access, so
     * it always follows the fragment now shown.
     */
    private val audio get() = ReflectionHelpers.getField<AudioWave>(picture, "audioWave")

    /** Two local tracks in the host's MediaStore (the older one first in the table), then the picture screen. */
    private fun startWithTracks() {
        val store = FakeMediaStore.register()
        // Each file gets 64 bytes and a ShadowMediaPlayer entry before its row is added, so
        // choosing it can start playback; date_modified 2000 against 1000 is what puts newer above
        // older in the sheet.
        listOf("older.mp3" to 1000L, "newer.aac" to 2000L).forEach { (name, modified) ->
            val file = File(AppHost.app.cacheDir, name).apply { writeBytes(ByteArray(64) { it.toByte() }) }
            playable(Uri.parse(file.path))
            store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data" to file.path, "title" to name.substringBefore('.'),
                    "date_modified" to modified, "duration" to 65000, "mime_type" to if (name.endsWith("mp3")) "audio/mpeg" else "audio/aac")
        }
        activity = AppHost.start().get()
        // The audio query runs on a loader thread: wait, bounded, for its rows to come back.
        AppHost.idleUntil(50) { ReflectionHelpers.getField<List<*>>(picture, "musics").isNotEmpty() }
    }

    /**
     * Registers a 65000 ms duration for the uri so the shadow player can prepare it; the rows show
     * that length as 00:01:05.
     */
    private fun playable(uri: Uri) =
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.app, uri), ShadowMediaPlayer.MediaInfo(65000, 0))

    /**
     * Clicks the music entry, lets the looper run, then finds the sheet by its fragment tag and
     * returns its pager; the tests call it again to reopen the sheet after each choice.
     */
    private fun openSheet(): ViewPager {
        activity.findViewById<View>(R.id.tv_music).performClick()
        AppHost.idle()
        val sheet = picture.childFragmentManager.findFragmentByTag("music") as MusicListFragment
        return sheet.view!!.findViewById(R.id.pager)
    }

    /**
     * Takes the list from the one pager child whose visibility is VISIBLE; single fails the test
     * if there is not exactly one.
     */
    private fun page(pager: ViewPager) =
            (0 until pager.childCount).map { pager.getChildAt(it) }.single { it.visibility == View.VISIBLE }
                    .findViewById<RecyclerView>(R.id.list)

    /**
     * Finds the row whose texts contain the title; single fails if no row or several rows match.
     */
    private fun row(list: RecyclerView, title: String): View =
            (0 until list.childCount).map { list.getChildAt(it) }.single { title in AppHost.texts(it) }

    private fun choose(pager: ViewPager, title: String) {
        row(page(pager), title).performClick()
        AppHost.idle()
    }

    /**
     * A drag from x 600 to x 100 at mid-height, with all four events sharing one timestamp, is
     * expected to move the pager to the page of remote tracks.
     */
    private fun swipeLeft(pager: ViewPager) {
        val t = SystemClock.uptimeMillis()
        val y = pager.height / 2f
        listOf(MotionEvent.ACTION_DOWN to 600f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 100f)
                .forEach { (action, x) -> pager.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0)) }
        AppHost.idle()
    }

    private fun featureRow() = activity.findViewById<View>(R.id.ll_features)
    private fun musicGroup() = activity.findViewById<View>(R.id.ll_music_group)

    @Test
    fun sheetListsLocalTracksNewestFirstAndChoosingOnePlaysItAndNamesIt() {
        startWithTracks()
        val pager = openSheet()

        // The first row is the No music entry, then the tracks newest first by date_modified, each
        // followed by its 65000 ms length formatted.
        assertEquals(listOf("No music", "newer", "00:01:05", "older", "00:01:05"), AppHost.texts(page(pager)))

        choose(pager, "older")
        assertTrue(audio.isAudioPlaying())
        assertEquals(View.VISIBLE, featureRow().visibility)
        assertEquals(View.VISIBLE, musicGroup().visibility)
        // Choosing a track makes both the feature row and the music group visible, and the group
        // shows only the chosen title.
        assertEquals(listOf("older"), AppHost.texts(musicGroup()))
    }

    @Test
    fun musicGroupTogglesPlaybackAndNoMusicStopsItAndHidesTheGroup() {
        startWithTracks()
        choose(openSheet(), "newer")

        // One click on the group pauses playback and a second click resumes it.
        musicGroup().performClick()
        assertFalse(audio.isAudioPlaying())
        musicGroup().performClick()
        assertTrue(audio.isAudioPlaying())

        // Choosing No music stops playback; the group becomes INVISIBLE while the whole feature
        // row goes GONE.
        choose(openSheet(), "No music")
        assertFalse(audio.isAudioPlaying())
        assertEquals(View.INVISIBLE, musicGroup().visibility)
        assertEquals(View.GONE, featureRow().visibility)
    }

    @Test
    fun remoteTrackDownloadsFromStorageIntoMusicDirAndAMissingOneLeavesAnEmptyFile() {
        startWithTracks()
        // The bytes under filesDir/storage/music are what the remote row should copy into
        // MUSIC_DIR when it is chosen.
        val stored = File(AppHost.app.filesDir, "storage/music/morning_walk.mp3")
        stored.parentFile.mkdirs()
        stored.writeBytes(ByteArray(128) { (it * 3).toByte() })
        playable(Uri.fromFile(stored))

        val pager = openSheet()
        swipeLeft(pager)
        // The second page lists the remote tracks with their lengths of 30, 45 and 60 s.
        assertEquals(listOf("Morning Walk", "00:00:30", "Quiet Piano", "00:00:45", "Summer Drive", "00:01:00"), AppHost.texts(page(pager)))

        val remote = page(pager)
        choose(pager, "Morning Walk")
        val downloaded = File(MUSIC_DIR + "morning_walk.mp3")
        assertTrue(stored.readBytes().contentEquals(downloaded.readBytes()))
        // After the copy, the model behind the row points at the local file in MUSIC_DIR.
        assertEquals(downloaded.path, (remote.getChildViewHolder(row(remote, "Morning Walk")) as RemoteMusicFragment.ViewHolder).music!!.dataUri)
        assertTrue(audio.isAudioPlaying())
        assertEquals(listOf("Morning Walk"), AppHost.texts(musicGroup()))

        // System.err is swapped for a buffer so the error printed for the missing track can be
        // checked; finally restores it even when an assertion fails.
        val err = System.err
        val log = java.io.ByteArrayOutputStream()
        System.setErr(java.io.PrintStream(log, true))
        try {
            val pager2 = openSheet()
            swipeLeft(pager2)
            val remote2 = page(pager2)
            choose(pager2, "Quiet Piano")
            // Quiet Piano has no stored file: choosing it still leaves an existing file of length
            // 0, and the dataUri of its row is left empty.
            assertEquals(0L, File(MUSIC_DIR + "quiet_piano.mp3").run { assertTrue(exists()); length() })
            assertEquals("", (remote2.getChildViewHolder(row(remote2, "Quiet Piano")) as RemoteMusicFragment.ViewHolder).music!!.dataUri)
        } finally {
            System.setErr(err)
        }
        // The captured error output must name the missing path music/quiet_piano.mp3.
        assertTrue(log.toString(), log.toString().contains("music/quiet_piano.mp3"))
    }
}
