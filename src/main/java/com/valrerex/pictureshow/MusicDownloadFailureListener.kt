/*
 * Logs a failed music download under the DemoDev debug tag and does nothing else.
 */
package com.valrerex.pictureshow

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

internal object MusicDownloadFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.d("DemoDev", "download music fail: $exception")
    }

}
