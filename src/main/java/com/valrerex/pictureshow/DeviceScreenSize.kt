/*
 * Holds a width and height with data class equality.
 */
package com.valrerex.pictureshow

data class DeviceScreenSize(val width: Int, val height: Int)
