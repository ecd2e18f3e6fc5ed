/*
 * Starts and tears down the activity 21 times to find when the rating prompt appears. The first
 * prompt is answered with rate, which must open the store app on this app's page. Later prompts
 * are answered with the neutral button.
 */
package com.valrerex.pictureshow

import android.app.AlertDialog
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(AppRunner::class)
class RatingTest {

    @Test
    fun promptAfterTenLaunchesEveryFifthRateOpensTheStoreNeverEndsIt() {
        val asked = ArrayList<Int>()
        var last: AlertDialog? = null
        for (launch in 1..21) {
            val controller = AppHost.start()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // The latest dialog may be left over from an earlier launch, so only a showing dialog
            // that differs from the last one counts as a new prompt.
            if (dialog != null && dialog !== last && dialog.isShowing) {
                last = dialog
                asked.add(launch)
                if (asked.size == 1) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                    AppHost.idle()
                    val store = shadowOf(controller.get()).nextStartedActivity
                    assertEquals(Intent.ACTION_VIEW, store.action)
                    assertEquals("com.android.vending", store.`package`)
                    assertEquals("https://play.google.com/store/apps/details?id=com.valrerex.pictureshow", store.dataString)
                } else {
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
                    AppHost.idle()
                }
            }
            // Each launch runs its full lifecycle down to destroy before the next start.
            controller.pause().stop().destroy()
        }
        // Launch 11 finds ten launches counted; then every fifth asks, until "never".
        assertEquals(listOf(11, 16), asked)
    }
}
