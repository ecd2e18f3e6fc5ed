// Stand-in for Firebase's com.google.firebase.storage.FirebaseStorage: a small working replacement that
// serves objects from a local folder, the system property "pictureshow.storage.dir" or else "storage"
// in the app's files dir.
package com.google.firebase.storage

import android.app.ActivityThread
import java.io.File

class FirebaseStorage private constructor() {
    val reference = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance() = instance

        internal val folder: File
            get() = System.getProperty("pictureshow.storage.dir")?.let { File(it) }
                ?: File(ActivityThread.currentApplication().filesDir, "storage")
    }
}
