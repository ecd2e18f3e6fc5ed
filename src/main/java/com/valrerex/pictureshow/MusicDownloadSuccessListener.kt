/*
 * On a successful download, logs the cache path and stores it as the given music model's dataUri,
 * changing that model in place. The snapshot is not read and may be null.
 */
package com.valrerex.pictureshow

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.FileDownloadTask

internal class MusicDownloadSuccessListener(private val cachePath: String,
                                         private val music: MusicModel) : OnSuccessListener<FileDownloadTask.TaskSnapshot> {
    override fun onSuccess(snapshot: FileDownloadTask.TaskSnapshot?) {
        Log.d("DemoDev", "download music success: $cachePath")
        music.dataUri = cachePath
    }

}
