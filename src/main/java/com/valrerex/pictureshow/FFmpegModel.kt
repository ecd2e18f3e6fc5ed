package com.valrerex.pictureshow

import java.io.Serializable

/**
 * Everything FFmpeg needs to build one render or preview command.
 */
data class FFmpegModel(
    var pictures: ArrayList<PictureModel> = ArrayList(),
    var transition: TransitionModel? = null,
    var music: MusicModel? = null,
    var watermark: String? = null,
    var videoW: Int = DEFAULT_VIDEO_WIDTH,
    var videoH: Int = DEFAULT_VIDEO_HEIGHT,
    var output: String? = null,
    var previewPath: String? = null,
    var viewPort: ViewPort = ViewPort.LANDSCAPE
) : Serializable
