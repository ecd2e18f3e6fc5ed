/*
 * Starts MainActivity on the host with the storage and audio permissions granted or denied. With
 * them granted, it checks that the picture screen shows. It also checks that fonts, transitions
 * and stickers were loaded and myshow.png was written to the "general" dir. With them denied, it
 * checks the permission description and its retry button, the exit hint on back, and that the
 * description comes back after a recreate.
 */
package com.valrerex.pictureshow

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AppRunner::class)
class MainActivityTest {

    @Test
    fun startWithPermissionsShowsPictureScreenAndLoadsAssets() {
        val activity = AppHost.start().get()

        assertTrue(activity.fragment is PictureFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fab).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.navigation).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_permission_description).visibility)
        assertTrue(fonts.isNotEmpty() && fonts.all { java.io.File(it.path).length() > 0 })
        // The first two transitions carry ids -1 and -2; the third must have its file on disk.
        assertEquals(listOf(-1, -2), transitionsSource.take(2).map { it.id })
        assertTrue(java.io.File(transitionsSource[2].filePath).exists())
        assertTrue(stickersSource.isNotEmpty())
        assertTrue(java.io.File(activity.getDir("general", 0), "myshow.png").exists())
        // the analytics user is the guest of this install
        assertEquals("guest_" + com.google.firebase.iid.FirebaseInstanceId.getInstance().id, analytics.userId)
    }

    @Test
    fun deniedPermissionsShowTheDescriptionAndRetry() {
        val controller = AppHost.start(granted = false)
        var activity = controller.get()
        val permissions = arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO)
        // Request code 1 with -1 for both results, which is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(1, permissions, intArrayOf(-1, -1))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_permission_description).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_request).visibility)

        // Back with no screen set yet gives the exit hint, and a rotation keeps the description.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.text_double_back_exit), ShadowToast.getTextOfLatestToast())
        // recreate gives a new activity instance, so the denial is delivered to it again before
        // the check.
        activity = controller.recreate().get()
        activity.onRequestPermissionsResult(1, permissions, intArrayOf(-1, -1))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_permission_description).visibility)
    }
}
