package com.valrerex.pictureshow

import java.io.Serializable

/**
 * resName names the vector drawable; path is the rendered PNG once scaleDownBitmap has run.
 */
data class StickerModel(
    var resName: String = "",
    var x: Float = 0f,
    var y: Float = 0f,
    var width: Int = 0,
    var height: Int = 0,
    var rotation: Float = 0f,
    var path: String = ""
) : Serializable
