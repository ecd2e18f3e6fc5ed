/*
 * Input dialog result: entered text plus the chosen DialogOptions value.
 */
package com.valrerex.pictureshow

data class OutputOptionDialog(var content: String,
                              var option: DialogOptions)
