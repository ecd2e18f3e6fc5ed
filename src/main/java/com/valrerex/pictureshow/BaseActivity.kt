/*
 * Keeps the window in immersive full screen for every activity that extends this one. After
 * creation, and each time the window regains focus, it waits 100 ms on the UI thread. It then sets
 * decor view flags that hide the status and navigation bars while laying content out beneath them.
 * showSystemUI keeps the stable full-screen layout but leaves the bars visible.
 */
package com.valrerex.pictureshow

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

open class BaseActivity : AppCompatActivity() {
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delayHideSystemUI(100)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Log.d("SlideTag", "onWindowFocusChanged: $hasFocus")
        if (hasFocus)
            // The hide is reapplied on regaining focus because the flags may have been cleared
            // while focus was away.
            delayHideSystemUI(100)
    }

    private fun delayHideSystemUI(delayMillis: Int) {
        // launch(UI) runs the block on the main thread, so delay suspends without blocking it, and
        // the window change happens on the thread that owns the view.
        launch(UI) {
            delay(delayMillis)
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    private fun showSystemUI() {
        window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }
}
