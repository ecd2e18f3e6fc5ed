/*
 * Serializable named colour whose code is a hex string for Color.parseColor; defaults to white.
 */
package com.valrerex.pictureshow

import java.io.Serializable

data class ColorModel(var name: String = "White", var code: String = "#FFFFFF") : Serializable
