package com.valrerex.pictureshow

import android.Manifest
import android.app.Application
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * The host's part of a run: the simulated device, its permissions and the ffmpeg stand-in.
 */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun device(granted: Boolean = true) {
        ReflectionHelpers.setStaticField(Build::class.java, "CPU_ABI", "x86")
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        if (granted) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
    }

    fun start(granted: Boolean = true): ActivityController<MainActivity> {
        device(granted)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    /**
     * Runs the main looper, its clock moving on 100 ms a round, while the background work the app
     * started comes back.
     */
    fun idle(rounds: Int = 20) {
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Puts the renderer stand-in where the ffmpeg library runs its binary. */
    fun installFfmpegStandIn(): File {
        val binary = File(app.filesDir, "ffmpeg")
        File("stubs/ffmpeg").copyTo(binary, overwrite = true)
        binary.setExecutable(true)
        return binary
    }

    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = if (view is TextView && view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
        return own + if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
    }
}
