// Stand-in for Play services' com.google.android.gms.tasks.Task: a small working replacement for a task
// whose outcome is already known. Each listener is called on the main looper after it is added, so
// listeners added at any time are told. Kotlin 1.2 has no SAM conversion for Kotlin interfaces, so
// lambdas get their own overloads.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

open class Task<TResult>(private val result: TResult?, private val exception: Exception?) {
    private val handler = Handler(Looper.getMainLooper())

    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> = apply {
        if (exception == null) handler.post { listener.onSuccess(result) }
    }

    fun addOnSuccessListener(listener: (TResult) -> Unit): Task<TResult> = apply {
        @Suppress("UNCHECKED_CAST")
        if (exception == null) handler.post { listener(result as TResult) }
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> = addOnFailureListener(listener::onFailure)

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<TResult> = apply {
        if (exception != null) handler.post { listener(exception) }
    }
}
