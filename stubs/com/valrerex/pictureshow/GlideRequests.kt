// Stand-in for the GlideRequests class Glide 4's annotation processor generates for PictureGlideModule:
// starts GlideRequest chains for a context.
package com.valrerex.pictureshow

import android.content.Context
import android.graphics.drawable.Drawable

class GlideRequests(private val context: Context) {
    fun asDrawable() = GlideRequest<Drawable>(context)

    fun load(model: Any?) = asDrawable().load(model)
}
