package com.valrerex.pictureshow

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.graphics.Bitmap
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * The host's part of a run: the simulated device, its permissions and the ffmpeg stand-in.
 */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun device(granted: Boolean = true) {
        // A fixed ABI, so code that reads Build.CPU_ABI takes the same path on every host.
        ReflectionHelpers.setStaticField(Build::class.java, "CPU_ABI", "x86")
        // The ffmpeg library keeps its first caller's context in a static instance. A device gives
        // each run a new process; the host gives each test a new app (files dir) in the same one.
        ReflectionHelpers.setStaticField(com.github.hiteshsondhi88.libffmpeg.FFmpeg::class.java, "instance", null)
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        if (granted) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
    }

    fun start(granted: Boolean = true): ActivityController<MainActivity> {
        device(granted)
        // Read before setup, because the copy put back after setup must predate the library's
        // write to the flags.
        val flags = app.applicationInfo.flags
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // The ffmpeg library's isDebug writes `flags &= FLAG_DEBUGGABLE` into the app's
        // ApplicationInfo. A device's package manager keeps its own copy; the host shares this one,
        // so without the flags back no further activity of the app resolves.
        app.applicationInfo.flags = flags
        return controller
    }

    /**
     * Starts an activity as a device does from a recorded start: the intent crosses the process
     * boundary (parceled), and the scene transition of the launch options reaches the new activity
     * (the host's launch drops it, so its shared-element transition would never run or end).
     */
    fun <T : android.app.Activity> launch(type: Class<T>, intent: android.content.Intent, options: android.os.Bundle?): ActivityController<T> {
        val controller = Robolectric.buildActivity(type, parceled(intent), options)
        // Set before setup, because setup runs onCreate, and onCreate is where the activity reads
        // its scene transition.
        if (options != null) ReflectionHelpers.setField(controller.get(), "mSceneTransitionInfo",
                ReflectionHelpers.callInstanceMethod<Any>(android.app.ActivityOptions.fromBundle(options), "getSceneTransitionInfo"))
        controller.setup()
        if (options != null) {
            idle()
            // The host draws nothing, so no view counts as drawn and invalidate() asks for no frame;
            // a device draws the next frame, on whose pre-draw the shared-element transition starts.
            controller.get().window.decorView.requestLayout()
            idle()
        }
        return controller
    }

    /** The intent as the receiving process gets it: a copy, serializable extras included. */
    fun parceled(intent: android.content.Intent): android.content.Intent {
        val parcel = android.os.Parcel.obtain()
        intent.writeToParcel(parcel, 0)
        // Rewound so that the read starts at the intent's first byte and not at the end of what
        // was written.
        parcel.setDataPosition(0)
        return android.content.Intent.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    /**
     * Runs the main looper, its clock moving on 100 ms a round, while the background work the app
     * started comes back.
     */
    fun idle(rounds: Int = 20) {
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The wait gives real time to background threads, whose results arrive as main-looper
            // messages. Twenty rounds move the clock 2 s and take about 0.4 s of real time.
            Thread.sleep(20)
        }
    }

    /** Runs idle rounds until [done] holds (a background query came back), at most [rounds] of them. */
    fun idleUntil(rounds: Int = 100, done: () -> Boolean) {
        // The condition is checked before each round, so a condition that already holds costs no
        // round. The clock moves at most rounds × 100 ms, which is 10 s at the default.
        repeat(rounds) { if (done()) return; idle(1) }
    }

    /** A small JPEG made for the test, in the app's cache. */
    fun jpeg(name: String, width: Int = 64, height: Int = 36): File = File(app.cacheDir, name).apply {
        // The default 64×36 is 16:9.
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Taps the row's option icon, then the menu item, as the user would. */
    fun option(row: View, itemId: Int) {
        row.findViewById<View>(R.id.iv_option).performClick()
        // The latest popup is the one the click on the option icon just opened.
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(itemId))
        idle()
    }

    /** Answers the dialog on screen with its positive button, [text] typed into its name field first. */
    fun answer(text: String? = null) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // A null text leaves the field as the dialog filled it.
        text?.let { dialog.findViewById<EditText>(R.id.edt_name).setText(it) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Puts the renderer stand-in where the ffmpeg library runs its binary. */
    fun installFfmpegStandIn(): File {
        val binary = File(app.filesDir, "ffmpeg")
        // The path is relative to the test process's working directory.
        File("stubs/ffmpeg").copyTo(binary, overwrite = true)
        // copyTo keeps no file attributes, so the execute bit has to be set again.
        binary.setExecutable(true)
        return binary
    }

    /**
     * Collects the non-empty texts of the visible tree, depth first in child order. A view that is
     * not VISIBLE hides its whole subtree, even where its children are visible.
     */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = if (view is TextView && view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
        return own + if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
    }
}
