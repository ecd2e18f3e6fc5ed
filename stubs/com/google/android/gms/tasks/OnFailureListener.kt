// Stand-in for Play services' com.google.android.gms.tasks.OnFailureListener.
package com.google.android.gms.tasks

interface OnFailureListener {
    fun onFailure(exception: Exception)
}
