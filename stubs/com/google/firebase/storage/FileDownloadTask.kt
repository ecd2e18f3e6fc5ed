// Stand-in for Firebase's com.google.firebase.storage.FileDownloadTask: the finished download of
// StorageReference.getFile.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task

class FileDownloadTask internal constructor(exception: Exception?) :
    Task<FileDownloadTask.TaskSnapshot>(if (exception == null) TaskSnapshot() else null, exception) {

    class TaskSnapshot internal constructor()
}
