/*
 * Two-value orientation choice: landscape or portrait.
 */
package com.valrerex.pictureshow

enum class ViewPort {
    LANDSCAPE,
    PORTRAIT
}
