// Stand-in for the GlideRequest class Glide 4's annotation processor generates for PictureGlideModule:
// the RequestBuilder whose options return GlideRequest, so chains keep this type.
package com.valrerex.pictureshow

import android.content.Context
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestListener

/**
 * Only the options this app calls are overridden, each returning this same GlideRequest as the
 * generated class does; that class also offers the other RequestOptions, such as centerCrop, which
 * this one lacks.
 */
class GlideRequest<TranscodeType>(context: Context) : RequestBuilder<TranscodeType>(context) {
    override fun load(model: Any?): GlideRequest<TranscodeType> = apply { super.load(model) }

    override fun override(width: Int, height: Int): GlideRequest<TranscodeType> = apply { super.override(width, height) }

    override fun override(size: Int): GlideRequest<TranscodeType> = apply { super.override(size) }

    override fun placeholder(resourceId: Int): GlideRequest<TranscodeType> = apply { super.placeholder(resourceId) }

    override fun listener(listener: RequestListener<TranscodeType>?): GlideRequest<TranscodeType> = apply { super.listener(listener) }

    override fun diskCacheStrategy(strategy: DiskCacheStrategy): GlideRequest<TranscodeType> = apply { super.diskCacheStrategy(strategy) }

    override fun thumbnail(sizeMultiplier: Float): GlideRequest<TranscodeType> = apply { super.thumbnail(sizeMultiplier) }

    override fun priority(priority: Priority): GlideRequest<TranscodeType> = apply { super.priority(priority) }
}
