/*
 * Holds one text item's content, position, rotation, colors, size and optional font as
 * serializable data.
 */
package com.valrerex.pictureshow

import java.io.Serializable
import java.util.Calendar

data class TextModel(
    val id: Long = Calendar.getInstance().timeInMillis,
    var text: String = "",
    var x: Float = 0f,
    var y: Float = 0f,
    var rotation: Float = 30f,
    var color: String = "#FFFFFF",
    var bgColor: String = "#000000",
    var size: Int = 0,
    var font: FontModel? = null
) : Serializable {
    // Copy that also duplicates the font instead of sharing it
    fun copy(): TextModel {
        // Reuses the original id rather than taking a new timestamp.
        return TextModel(id, text, x, y, rotation, color, bgColor, size,font?.copy())
    }
}
