/*
 * Checks two pure helpers against worked numbers: the bitmap sample size and the time formatter.
 */
package com.valrerex.pictureshow

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Rules under the picture screen's jobs; date headers across days are in PictureScreenTest. */
@RunWith(AppRunner::class)
class PictureRulesTest {

    @Test
    fun inSampleSizeIsTheLargestPowerOfTwoKeepingBothSidesAtLeastTheRequest() {
        val sample = { width: Int, height: Int, reqWidth: Int, reqHeight: Int ->
            Common.calculateInSampleSize(BitmapFactory.Options().apply { outWidth = width; outHeight = height }, reqWidth, reqHeight)
        }
        // For 4000x1000 against 1000x250, a sample of 4 gives exactly 1000x250, while 8 would drop
        // below the request, so the result is 4.
        assertEquals(4, sample(4000, 1000, 1000, 250))
        assertEquals(1, sample(800, 600, 1000, 750))
        // For 4000x600 against 1000x750, the height is already below the request, so there is no
        // sampling and the result is 1.
        assertEquals(1, sample(4000, 600, 1000, 750))
    }

    @Test
    fun formatTimeShowsHoursMinutesSeconds() {
        assertEquals("01:02:05", 3_725_000L.formatTime())
        // 59,999 ms shows 00:00:59, because the partial second is dropped.
        assertEquals("00:00:59", 59_999L.formatTime())
        // Hours do not wrap at 24: 90,000,000 ms is 25 hours.
        assertEquals("25:00:00", 90_000_000L.formatTime())
    }
}
