/*
 * Plain Serializable record of one music track's local and remote details, with a default for
 * every field.
 */
package com.valrerex.pictureshow

import java.io.Serializable

data class MusicModel(
    var id: Int = 0,
    var title: String = "",
    var dataUri: String = "",
    var thumbnail: String = "",
    var duration: Long = 0L,
    var remoteUrl: String = "",
    var remoteName: String = ""
) : Serializable
