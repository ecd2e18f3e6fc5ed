package com.valrerex.pictureshow

/**
 * The button a dialog was closed with.
 */
enum class DialogOptions {
    OK,
    CANCEL,
    /**
     * Distinct from CANCEL, so a caller can react to it separately.
     */
    NEVER
}
