// Stand-in for Play services' com.google.android.gms.tasks.OnSuccessListener.
package com.google.android.gms.tasks

interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult?)
}
