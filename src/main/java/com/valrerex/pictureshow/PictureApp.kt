/*
 * Runs once per process at startup. It sets the version globals, cache folder paths for rendered
 * pictures and music, Firebase Analytics with a guest user id built from the instance id, and
 * Mobile Ads.
 */
package com.valrerex.pictureshow

import android.app.Application

import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId

class PictureApp:Application() {
    override fun onCreate() {
        super.onCreate()
        VERSION_CODE = 3
        VERSION_NAME = "2.0"
        // externalCacheDir is null when external storage is unavailable; the internal cache then
        // holds these folders.
        RENDER_PICTURE_DIR = "${(externalCacheDir ?: cacheDir).absolutePath}/render_picture/"
        // Both paths end with a slash, so file names can be appended directly.
        MUSIC_DIR = "${(externalCacheDir ?: cacheDir).absolutePath}/music/"
        analytics = FirebaseAnalytics.getInstance(this)
        val instanceId = FirebaseInstanceId.getInstance()
        analytics.setUserId("guest_${instanceId.id}")
        MobileAds.initialize(this, getString(R.string.admob_app_id))
    }
}
