// Stand-in for Firebase's com.google.firebase.storage.StorageReference: a small working replacement
// where the object at a path is the file at that path under FirebaseStorage's local folder. The copy is
// made on the calling thread; listeners hear about it on the main looper.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import java.io.File
import java.io.FileNotFoundException

class StorageReference internal constructor(private val path: String) {
    private val file get() = File(FirebaseStorage.folder, path)

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Task(Uri.fromFile(file), null) else Task(null, FileNotFoundException("No object at $path"))

    fun child(pathString: String) = StorageReference(if (path.isEmpty()) pathString else "$path/$pathString")

    fun getFile(destinationFile: File): FileDownloadTask = try {
        file.copyTo(destinationFile, true)
        FileDownloadTask(null)
    } catch (e: Exception) {
        FileDownloadTask(e)
    }
}
