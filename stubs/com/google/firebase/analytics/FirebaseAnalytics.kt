// Stand-in for Firebase's com.google.firebase.analytics.FirebaseAnalytics: nothing is sent anywhere;
// the user id is kept and logged.
package com.google.firebase.analytics

import android.content.Context
import android.util.Log

class FirebaseAnalytics private constructor() {
    var userId: String? = null
        private set

    fun setUserId(id: String?) {
        userId = id
        Log.d("FirebaseAnalytics", "user id: $id")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
