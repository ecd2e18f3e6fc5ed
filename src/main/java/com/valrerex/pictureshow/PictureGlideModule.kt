/*
 * Glide application module whose options hook only calls the base implementation, so Glide's
 * builder settings are left unchanged.
 */
package com.valrerex.pictureshow

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.module.AppGlideModule

class PictureGlideModule : AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        super.applyOptions(context, builder)
    }
}
