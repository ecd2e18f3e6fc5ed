package com.valrerex.pictureshow

// the fragment initialization parameters
internal const val ARG_PARAM1 = "param1"
/**
 * These keys must match the ones newInstance writes and onCreate reads.
 */
internal const val ARG_PARAM2 = "param2"
