/*
 * Predicate that is true when a picture's dataUri names no existing file.
 */
package com.valrerex.pictureshow

import java.io.File

internal object MissingPictureFilter : (PictureModel) -> Boolean {
    override fun invoke(model: PictureModel): Boolean {
        return !File(model.dataUri).exists()
    }
}
