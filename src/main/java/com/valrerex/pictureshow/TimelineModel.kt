/*
 * Serializable data class holding one slideshow timeline: its pictures, transition, music,
 * thumbnail, name, id, view port, version fields and update time. The no-argument copy() builds a
 * new timeline with its own picture list.
 */
package com.valrerex.pictureshow

import java.io.Serializable

data class TimelineModel(var pictures: ArrayList<PictureModel>? = null,
                         var transition: TransitionModel? = null,
                         var music: MusicModel? = null,
                         var thumbnail: String? = null,
                         var name: String? = null,
                         var id: Long = 0,
                         var viewPort: ViewPort = ViewPort.LANDSCAPE,
                         var versionCode: Int = 0,
                         var versionName: String = "",
                         var updatedDate: Long = 0) : Serializable {
    /**
     * Fills a fresh list with each picture's copy() and also calls copy() on the music. A null
     * pictures list becomes an empty list. The transition and all other values are passed to the
     * new timeline as they are.
     */
    fun copy(): TimelineModel {
        val newPictures = ArrayList<PictureModel>().apply {
            pictures?.forEach { add(it.copy()) }
        }
        return TimelineModel(
                newPictures,
                transition,
                music?.copy(),
                thumbnail,
                name,
                id,
                viewPort,
                versionCode,
                versionName,
                updatedDate)
    }
}
