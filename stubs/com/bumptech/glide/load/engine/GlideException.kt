// Stand-in for Glide 4's com.bumptech.glide.load.engine.GlideException: the failure given to RequestListener.onLoadFailed.
package com.bumptech.glide.load.engine

class GlideException(message: String, cause: Throwable? = null) : Exception(message, cause)
