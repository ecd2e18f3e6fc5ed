/*
 * Describes a single transition. Gson maps the JSON keys file_name, file_path, icon_name and
 * display_name to fileName, filePath, thumbnail and name. Because it is Serializable, a list of
 * transitions can be passed through a Bundle.
 */
package com.valrerex.pictureshow

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TransitionModel(var id: Int = 0,
                           @SerializedName("file_name")
                           var fileName: String = "",
                           @SerializedName("file_path")
                           var filePath: String = "",
                           @SerializedName("icon_name")
                           var thumbnail: String = "",
                           @SerializedName("display_name")
                           var name: String = "") : Serializable
