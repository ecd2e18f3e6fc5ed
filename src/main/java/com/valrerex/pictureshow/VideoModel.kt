/*
 * Holds one video's metadata: id, title, raw and displayed duration, data URI, thumbnail, and raw
 * and displayed update date. Serializable, so instances can go through Java serialization.
 */
package com.valrerex.pictureshow

import java.io.Serializable

/**
 * Every property is mutable and has a default, so a blank instance can be built and then filled
 * in.
 */
data class VideoModel(var id: Int = 0,
                          var title: String = "",
                          var duration: Long = 0,
                          var displayedDuration: String = "",
                          var dataUri: String = "",
                          var thumbnail: String = "",
                          var updatedDate: Long = 0,
                          var displayedDate: String = "") : Serializable
