// Stand-in for AdMob's com.google.android.gms.ads.MobileAds: shows no ads; initialize only logs the app id.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, applicationCode: String) {
        Log.d("MobileAds", "initialized for $applicationCode")
    }
}
