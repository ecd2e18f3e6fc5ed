// Stand-in for Glide 4's com.bumptech.glide.RequestBuilder: a small working replacement with only the
// members this app calls. into() decodes the picture (or a video's first frame) synchronously on the
// calling thread, sampled down to the override size, and shows the placeholder when that fails.
package com.bumptech.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Keeps the options in fields and acts on them only inside into(), so, unlike Glide, the request
 * runs once at that call and is not restarted or cleared later with the view or its lifecycle.
 */
open class RequestBuilder<TranscodeType>(private val context: Context) {
    private var model: Any? = null
    private var width = 0
    private var height = 0
    private var placeholderId = 0
    private var requestListener: RequestListener<TranscodeType>? = null

    /** A path, a "file://" or content uri string, a Uri or a File. */
    open fun load(model: Any?): RequestBuilder<TranscodeType> = apply { this.model = model }

    open fun override(width: Int, height: Int): RequestBuilder<TranscodeType> = apply {
        this.width = width
        this.height = height
    }

    open fun override(size: Int): RequestBuilder<TranscodeType> = override(size, size)

    open fun placeholder(resourceId: Int): RequestBuilder<TranscodeType> = apply { placeholderId = resourceId }

    open fun listener(listener: RequestListener<TranscodeType>?): RequestBuilder<TranscodeType> = apply { requestListener = listener }

    // Caching, thumbnails and priority only make Glide faster; a synchronous load has no use for them.
    open fun diskCacheStrategy(strategy: DiskCacheStrategy): RequestBuilder<TranscodeType> = this

    open fun thumbnail(sizeMultiplier: Float): RequestBuilder<TranscodeType> = this

    open fun priority(priority: Priority): RequestBuilder<TranscodeType> = this

    @Suppress("UNCHECKED_CAST")
    fun into(view: ImageView): Target<TranscodeType> {
        val target = object : Target<TranscodeType> {
            override fun onResourceReady(resource: TranscodeType) = view.setImageDrawable(resource as Drawable)

            override fun onLoadFailed(errorDrawable: Drawable?) = view.setImageDrawable(errorDrawable)
        }
        val placeholder = if (placeholderId != 0) context.getDrawable(placeholderId) else null
        view.setImageDrawable(placeholder)
        // Without an override the view's size, when it is laid out, bounds the decoding.
        val bitmap = try {
            // Glide waits for layout to learn an unknown view size; here a view not yet laid out
            // gives 0, which skips the sampling loop and decodes at full size.
            decode(if (width > 0) width else view.width, if (height > 0) height else view.height)
        } catch (e: Exception) {
            null
        }
        if (bitmap == null) {
            if (requestListener?.onLoadFailed(GlideException("Failed to load $model"), model, target, true) != true)
                target.onLoadFailed(placeholder)
        } else {
            val resource = BitmapDrawable(context.resources, bitmap) as TranscodeType
            if (requestListener?.onResourceReady(resource, model, target, DataSource.LOCAL, true) != true)
                target.onResourceReady(resource)
        }
        return target
    }

    private fun decode(targetWidth: Int, targetHeight: Int): Bitmap? {
        val source = model
        val uri = when (source) {
            is Uri -> source
            is File -> Uri.fromFile(source)
            is String -> if (source.contains("://")) Uri.parse(source) else Uri.fromFile(File(source))
            else -> return null
        }
        val path = if (uri.scheme == "file") uri.path else null
        if (path != null && !File(path).isFile) return null
        val open = { if (path != null) FileInputStream(path) else context.contentResolver.openInputStream(uri) as InputStream }

        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        open().use { BitmapFactory.decodeStream(it, null, options) }
        if (options.outWidth <= 0 || options.outHeight <= 0) return if (path != null) videoFrame(path) else null

        options.inJustDecodeBounds = false
        options.inSampleSize = 1
        // Only power-of-two sampling, where Glide scales further to the requested size: a
        // 4000x3000 picture with target 500x500 stops at inSampleSize 4, since 3000/8 is 375,
        // giving 1000x750.
        while (targetWidth > 0 && targetHeight > 0 &&
            options.outWidth / (options.inSampleSize * 2) >= targetWidth &&
            options.outHeight / (options.inSampleSize * 2) >= targetHeight)
            options.inSampleSize *= 2
        return open().use { BitmapFactory.decodeStream(it, null, options) }
    }

    private fun videoFrame(path: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            return retriever.frameAtTime
        } finally {
            retriever.release()
        }
    }
}
