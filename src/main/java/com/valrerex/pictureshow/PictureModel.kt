/*
 * Serializable, mutable record of one picture: its file path, size, rotation, display timing,
 * transition, text and sticker overlays, and an entry type.
 */
package com.valrerex.pictureshow

import java.io.Serializable

data class PictureModel(
        var id: Int,
        var dataUri: String,
        var dateModified: Long = 0L,
        var width: Int = 0,
        var height: Int = 0,
        var displayRotation: ViewPort = ViewPort.LANDSCAPE,
        var renderUri: String = "",
        var displayedDate: String = "",
        var orientation: Int = 1,
        var existTime: Int = 5,
        var transition: TransitionModel? = null,
        var texts: ArrayList<TextModel>? = null,
        var stickers: ArrayList<StickerModel>? = null,
        var uiType: UiType = UiType.IMAGE_NORMAL) : Serializable {
    /**
     * Calling copy() with no arguments picks this overload rather than the generated one. Texts
     * and stickers are copied element by element, while transition is the same object. Null texts
     * or stickers become empty lists, not null.
     */
    fun copy(): PictureModel {
        val frameTexts = ArrayList<TextModel>()
        val frameStickers = ArrayList<StickerModel>()
        texts?.forEach { frameTexts.add(it.copy()) }
        stickers?.forEach {frameStickers.add(it.copy()) }
        return PictureModel(
                id,
                dataUri,
                dateModified,
                width,
                height,
                displayRotation,
                renderUri,
                displayedDate,
                orientation,
                existTime,
                transition,
                frameTexts,
                frameStickers,
                uiType)
    }

    fun getFilePath(): String {
        return ("file://" + dataUri)
    }

    /**
     * Separates ordinary picture entries from date header entries.
     */
    enum class UiType {
        IMAGE_NORMAL,
        DATE_HEADER
    }
}
