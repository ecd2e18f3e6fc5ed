// Stand-in for Glide 4's com.bumptech.glide.request.target.Target: where a load puts its result.
package com.bumptech.glide.request.target

import android.graphics.drawable.Drawable

interface Target<R> {
    fun onResourceReady(resource: R)

    fun onLoadFailed(errorDrawable: Drawable?)
}
