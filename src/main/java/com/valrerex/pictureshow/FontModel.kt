package com.valrerex.pictureshow

import java.io.Serializable

/**
 * A font copied from the assets: its file name, its path on storage and the name shown to users.
 */
data class FontModel(
    var name: String = "",
    var path: String = "",
    var displayName: String = ""
) : Serializable
