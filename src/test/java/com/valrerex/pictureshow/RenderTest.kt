/*
 * Covers the fab menu of the main screen and the work it starts: saving a project, previewing as
 * an HLS playlist and rendering a video. Once AppHost has installed its ffmpeg runner after start,
 * the tests read the argument lines a run leaves in filesDir/ffmpeg.args to check the command the
 * app builds. A file named ffmpeg.fail in filesDir is expected to make the next run fail. The work
 * ends on other threads, so waitFor polls the looper, and nextActivity waits for the intent to be
 * started.
 */
package com.valrerex.pictureshow

import android.content.Intent
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Save, preview and render from the fabs of MainActivity. */
@RunWith(AppRunner::class)
class RenderTest {

    /**
     * Read after each run to see the arguments the app built.
     */
    private val args get() = File(AppHost.app.filesDir, "ffmpeg.args")

    /**
     * Checks the condition up to 301 times, running AppHost.idle(1) between checks, and fails the
     * test if it never holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        for (round in 0..300) if (condition()) return else AppHost.idle(1)
        fail("still waiting")
    }

    /**
     * Opens the fab menu, clicks the given action and lets the looper run.
     */
    private fun fabAction(activity: MainActivity, fab: Int) {
        activity.findViewById<View>(R.id.fab).performClick()
        activity.findViewById<View>(fab).performClick()
        AppHost.idle()
    }

    private fun nextActivity(activity: MainActivity): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so the loop keeps the first intent it
        // sees.
        waitFor { intent = shadowOf(activity).nextStartedActivity; intent != null }
        return intent!!
    }

    @Test
    fun fabMenuSavePreviewAndTheOnePictureToasts() {
        val store = FakeMediaStore.register()
        val files = (0..1).map { AppHost.jpeg("p$it.jpg") }
        // date_modified falls as the index grows, so p0 is the newer picture.
        files.forEachIndexed { i, f ->
            store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data" to f.path, "date_modified" to 1_500_000_000L - i,
                    "width" to 64, "height" to 36, "bucket_id" to 1, "bucket_display_name" to "Camera")
        }
        val activity = AppHost.start().get()
        AppHost.installFfmpegStandIn()
        val grid = activity.findViewById<RecyclerView>(R.id.rv_recent_picture)
        val rows = listOf(R.id.ll_preview, R.id.ll_render, R.id.ll_save_project).map { activity.findViewById<View>(it) }

        // One fab click shows the three action rows, and a second click hides them.
        activity.findViewById<View>(R.id.fab).performClick()
        assertTrue(rows.all { it.visibility == View.VISIBLE })
        activity.findViewById<View>(R.id.fab).performClick()
        AppHost.idle()
        assertTrue(rows.all { it.visibility == View.GONE })

        // With an empty timeline, saving only shows a toast.
        fabAction(activity, R.id.fab_save_project)
        assertEquals(activity.getString(R.string.nothing_save), ShadowToast.getTextOfLatestToast())

        // Index 0 of the grid is the date header.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.fl_root).performClick()
        AppHost.idle()
        // One picture is not enough for preview or render, and each shows its own toast.
        fabAction(activity, R.id.fab_preview)
        assertEquals(activity.getString(R.string.error_need_a_picture_to_preview), ShadowToast.getTextOfLatestToast())
        fabAction(activity, R.id.fab_render)
        assertEquals(activity.getString(R.string.error_need_a_picture_for_slideshow), ShadowToast.getTextOfLatestToast())

        grid.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.fl_root).performClick()
        AppHost.idle()
        fabAction(activity, R.id.fab_save_project)
        assertEquals(activity.getString(R.string.save_ok), ShadowToast.getTextOfLatestToast())
        // Exactly one project must be saved (single fails otherwise); its pictures keep tap order,
        // and its thumbnail is the first picture.
        val saved = Gson().fromJson(activity.getSharedPreferences("timeline", 0).all.values.single() as String, TimelineModel::class.java)
        assertEquals(files.map { it.path }, saved.pictures!!.map { it.dataUri })
        assertEquals(files[0].path, saved.thumbnail)

        fabAction(activity, R.id.fab_preview)
        val intent = nextActivity(activity)
        val playlist = intent.getStringExtra("path")
        // PreviewActivity, launched with the same intent, must end up playing the playlist path, a
        // file starting with #EXTM3U; the last three arguments are -hls_time, 2 and that path.
        val video = AppHost.launch(PreviewActivity::class.java, intent, null).get().findViewById<VideoView>(R.id.video_view)
        waitFor { shadowOf(video).videoPath == playlist }
        assertTrue(File(playlist).readText().startsWith("#EXTM3U"))
        assertEquals(listOf("-hls_time", "2", playlist), args.readLines().takeLast(3))
    }

    @Test
    fun renderRunsTheBuiltCommandAndIndexesTheVideoOrReportsFailure() {
        val files = (0..2).map { AppHost.jpeg("r$it.jpg") }
        val music = File(AppHost.app.cacheDir, "song.mp3").apply { writeBytes(ByteArray(64)) }
        val activity = AppHost.start().get()
        AppHost.installFfmpegStandIn()
        // A saved project with a text and a sticker on the first picture, opened from My projects.
        val fade = transitionsSource[2]
        val pictures = files.mapIndexed { i, f ->
            PictureModel(i, f.path, width = 64, height = 36,
                    texts = if (i == 0) arrayListOf(TextModel(text = "Hi", size = 20, font = fonts[0])) else null,
                    stickers = if (i == 0) arrayListOf(stickersSource[0].copy(x = 10f, y = 10f)) else null)
        }
        // The track lasts 4000 ms; the project is stored under key 7 and opened from the first row
        // of My projects.
        val project = TimelineModel(ArrayList(pictures), fade, MusicModel(1, "Song", music.path, duration = 4000), id = 7, updatedDate = 1)
        activity.getSharedPreferences("timeline", 0).edit().putString("7", Gson().toJson(project)).commit()
        activity.findViewById<ViewGroup>(R.id.navigation).getChildAt(1).performClick()
        AppHost.idle()
        activity.findViewById<RecyclerView>(R.id.rv_project).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        AppHost.idle()

        fabAction(activity, R.id.fab_render)
        val intent = nextActivity(activity)
        // The render intent carries an FFmpegModel whose output is the file the run must write.
        val output = (intent.getSerializableExtra("data") as FFmpegModel).output!!
        val render = AppHost.launch(RenderActivity::class.java, intent, null).get()
        waitFor { render.findViewById<TextView>(R.id.tv_status).text == render.getString(R.string.render_success, output) }

        val line = args.readLines()
        // Inputs in order: the three (scaled) pictures looped for 5 s, the sticker, the watermark, the music.
        val inputs = line.indices.filter { line[it] == "-i" }
        assertEquals(listOf(true, true, true, false, false, false), inputs.map { line[it - 2] == "-t" })
        // The first four inputs, the three pictures and the sticker, must be four distinct files
        // under RENDER_PICTURE_DIR.
        assertEquals(4, inputs.take(4).map { line[it + 1] }.filter { it.startsWith(RENDER_PICTURE_DIR) }.toSet().size)
        // Input 4 is myshow.png in the app's general directory, and input 5 is the music file.
        assertEquals(File(activity.getDir("general", 0), "myshow.png").path, line[inputs[4] + 1])
        assertEquals(music.path, line[inputs[5] + 1])
        val filter = line[line.indexOf("-filter_complex") + 1]
        val gl = "gltransition=duration=1:source=${fade.filePath}"
        // Each gltransition takes vtNs of one slide and vt(N+1)f of the next; three slides give
        // vtr1 and vtr2, and concat joins vt0f, both transitions and vt2s, so n=4.
        assertTrue(filter.contains("[vt0s][vt1f]$gl[vtr1];[vt1s][vt2f]$gl[vtr2];[vt0f][vtr1][vtr2][vt2s]concat=n=4"))
        // The sticker, input 3, is overlaid on the first slide, and its Hi text is drawn with
        // drawtext.
        assertTrue(filter.contains("[vss0][3:v]overlay=") && filter.contains(",drawtext=fontfile=") && filter.contains(":text=Hi:"))
        // Input 4 is overlaid at the bottom right corner: x is W-w and y is H-h.
        assertTrue(filter.contains("[wv];[wv][4:v]overlay=(W-w):(H-h)[v]"))
        // 15 s of slides over a 4 s track: looped 3 times plus 3 s of the track, encoded (not copied).
        assertTrue(filter.endsWith(";[5:0]atrim=0:3.0[a1];amovie=${music.path}:loop=3,asetpts=N/SR/TB[a2];[a2][a1]concat=v=0:a=1[outa]"))
        // The maps of [v] and [outa] follow the filter directly, so both streams come from the
        // filter graph, and the encoder preset comes next.
        assertEquals(listOf("-map", "[v]", "-map", "[outa]", "-preset"), line.subList(line.indexOf(filter) + 1, line.indexOf(filter) + 6))
        assertEquals(output, line.last())
        // The output must sit in DCIM/slideshow with a name starting VideoShow, hold what the run
        // wrote, and have been handed to the media scanner.
        assertTrue(File(output).parentFile.path.endsWith("DCIM/slideshow") && File(output).name.startsWith("VideoShow "))
        assertEquals("ffmpeg stand-in output\n", File(output).readText())
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output))

        // With ffmpeg.fail present, the next render must end with the render_failure status.
        File(AppHost.app.filesDir, "ffmpeg.fail").createNewFile()
        fabAction(activity, R.id.fab_render)
        val failed = AppHost.launch(RenderActivity::class.java, nextActivity(activity), null).get()
        waitFor { failed.findViewById<TextView>(R.id.tv_status).text == failed.getString(R.string.render_failure) }
    }
}
