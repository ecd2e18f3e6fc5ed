package com.valrerex.pictureshow

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import android.widget.VideoView

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler

/**
 * Plays the video in "path". With "preview" = true the "data" FFmpegModel is first turned into the
 * HLS playlist "path" by FFmpeg.preview. The views take the transition names passed as
 * "transition1" and "transition2".
 */
class PreviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)

        // play takes a non-null String, so a missing "path" extra fails as soon as playback is
        // attempted.
        val path = intent.getStringExtra("path")
        val videoView = findViewById<VideoView>(R.id.video_view)
        val btnPlay = findViewById<ImageButton>(R.id.btn_play)
        videoView.transitionName = intent.getStringExtra("transition1")
        btnPlay.transitionName = intent.getStringExtra("transition2")

        btnPlay.setOnClickListener { play(path) }
        // The button comes back at the end of playback so the video can be replayed.
        videoView.setOnCompletionListener { btnPlay.visibility = View.VISIBLE }

        if (intent.getBooleanExtra("preview", false)) {
            // Nothing to play until the playlist is written.
            btnPlay.visibility = View.GONE
            FFmpeg.preview(this, intent.getSerializableExtra("data") as FFmpegModel, object : ExecuteBinaryResponseHandler() {
                override fun onSuccess(message: String?) {
                    // Plays only after FFmpeg has finished writing the playlist.
                    play(path)
                }

                override fun onFailure(message: String?) {
                    // The play button stays hidden, so there is nothing to play after a failure.
                    Toast.makeText(this@PreviewActivity, R.string.preview_failure, Toast.LENGTH_SHORT).show()
                }
            })
        } else {
            play(path)
        }
    }

    private fun play(path: String) {
        val videoView = findViewById<VideoView>(R.id.video_view)
        // Hidden during playback; the completion listener shows it again.
        findViewById<ImageButton>(R.id.btn_play).visibility = View.GONE
        videoView.setVideoPath(path)
        videoView.start()
    }
}
