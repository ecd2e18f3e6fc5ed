package com.valrerex.pictureshow

import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.google.firebase.storage.FirebaseStorage

import java.io.File

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

/**
 * Renders the "data" FFmpegModel into its output file: the pictures are scaled down, the music is
 * fetched, then FFmpeg runs with its progress shown. A rendered video is indexed by the media
 * scanner and can be played in PreviewActivity.
 */
class RenderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_render)

        val data = intent.getSerializableExtra("data") as FFmpegModel
        val tvStatus = findViewById<TextView>(R.id.tv_status)
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        val btnPlay = findViewById<Button>(R.id.btn_play)
        btnPlay.setOnClickListener {
            val intent = Intent(this, PreviewActivity::class.java)
            intent.putExtra("path", data.output)
            startActivity(intent)
        }

        // The coroutine runs on the UI thread, and only the file work moves to CommonPool. The
        // views below are therefore touched from the UI thread.
        launch(UI) {
            withContext(CommonPool) {
                // Created first because the scaled pictures are made right after this.
                File(RENDER_PICTURE_DIR).mkdirs()
                data.scaleDownBitmap(this@RenderActivity)
            }
            // A false result stops here, before FFmpeg starts, with the failure text shown.
            if (!data.downloadMusic(this@RenderActivity, FirebaseStorage.getInstance().reference)) {
                tvStatus.setText(R.string.render_failure)
                return@launch
            }
            // FFmpeg reports its position as "time=hh:mm:ss.xx" on each progress line.
            val totalSeconds = data.getTotalTime()
            val timeRegex = Regex("time=(\\d+):(\\d+):(\\d+)")
            FFmpeg.render(this@RenderActivity, data, object : ExecuteBinaryResponseHandler() {
                override fun onProgress(message: String?) {
                    val time = timeRegex.find(message ?: "")?.groupValues ?: return
                    // Fractions of a second are ignored. For example, time=00:01:05.40 gives 65
                    // seconds, and with a 130 s total that is 50 percent.
                    val seconds = time[1].toInt() * 3600 + time[2].toInt() * 60 + time[3].toInt()
                    // max(1, …) avoids dividing by zero when the total is 0. min caps the result
                    // at 100 when the output runs past the total.
                    val percent = Math.min(100, seconds * 100 / Math.max(1, totalSeconds))
                    progressBar.progress = percent
                    tvStatus.text = getString(R.string.render_progress, percent)
                }

                override fun onSuccess(message: String?) {
                    // The file lies in DCIM/slideshow, so once scanned it is listed in My videos.
                    MediaScannerConnection.scanFile(this@RenderActivity, arrayOf(data.output), arrayOf("video/mp4"), null)
                    progressBar.progress = 100
                    tvStatus.text = getString(R.string.render_success, data.output)
                    // Shown only after success, so play never opens a partial file.
                    btnPlay.visibility = View.VISIBLE
                }

                override fun onFailure(message: String?) {
                    tvStatus.setText(R.string.render_failure)
                }
            })
        }
    }
}
