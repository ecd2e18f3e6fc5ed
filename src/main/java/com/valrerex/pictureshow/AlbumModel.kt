/*
 * Serializable album record; the defaults give an empty album.
 */
package com.valrerex.pictureshow

import java.io.Serializable

data class AlbumModel(
    var id: Long = 0,
    var displayName: String = "",
    var date: Long = 0,
    var dataUri: String = "",
    var amount: Int = 0
) : Serializable {
    val filePath: String
        get() = "file://$dataUri"
}
