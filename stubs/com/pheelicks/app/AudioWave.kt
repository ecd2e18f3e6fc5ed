// Stand-in for the com.pheelicks.app.AudioWave library class: a small working replacement that plays a
// track with a MediaPlayer and feeds its waveform, through a Visualizer, to a VisualizerView.
package com.pheelicks.app

import android.content.Context
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.net.Uri
import com.pheelicks.visualizer.VisualizerView

class AudioWave {
    private var context: Context? = null
    private var visualizerView: VisualizerView? = null
    private var player: MediaPlayer? = null
    private var visualizer: Visualizer? = null

    fun iniAudioWave(context: Context?, visualizerView: VisualizerView?) {
        this.context = context
        this.visualizerView = visualizerView
    }

    /** Replaces the current track and starts it, looping; a track that cannot be opened plays nothing. */
    fun playMusic(uri: Uri?) {
        cleanUp()
        val player = MediaPlayer.create(context, uri) ?: return
        player.isLooping = true
        this.player = player
        visualizer = Visualizer(player.audioSessionId).apply {
            setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                override fun onWaveFormDataCapture(visualizer: Visualizer?, waveform: ByteArray?, samplingRate: Int) {
                    visualizerView?.updateVisualizer(waveform)
                }

                override fun onFftDataCapture(visualizer: Visualizer?, fft: ByteArray?, samplingRate: Int) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false)
            enabled = true
        }
        player.start()
    }

    fun isAudioPlaying() = player?.isPlaying == true

    /** Resumes the paused track. */
    fun startPressed() {
        player?.start()
    }

    /** Pauses the track; startPressed resumes it. */
    fun stopPressed() {
        player?.pause()
    }

    /** Stops the track and blanks the waveform. */
    fun clearPressed() {
        player?.stop()
        visualizerView?.updateVisualizer(null)
    }

    /** Releases the player and the visualizer. */
    fun cleanUp() {
        visualizer?.release()
        visualizer = null
        player?.release()
        player = null
    }
}
