package com.valrerex.pictureshow

/**
 * Argument keys for this fragment's arguments Bundle.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
