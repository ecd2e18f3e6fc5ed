/*
 * Holds app-wide constants and mutable globals: the intent extra keys, the loader ids, the default
 * video size, the preference names and the shared lists of fonts, transitions and stickers. The
 * lateinit values must be assigned before they are first read, or that read throws.
 */
package com.valrerex.pictureshow

import com.google.firebase.analytics.FirebaseAnalytics
import java.text.SimpleDateFormat

const val ACTIVITY_REQUEST_CODE_EDITACTIVITY = 0x01

const val DATA = "data"

const val FROM = "from"

const val POSITION = "position"


const val DEFAULT_VIDEO_WIDTH = 640

const val DEFAULT_VIDEO_HEIGHT = 360


const val ID_LOADER_IMAGE = 1

const val ID_LOADER_MUSIC = 2

const val ID_LOADER_MOVIE = 3

const val ID_LOADER_ALBUM = 4


lateinit var VERSION_NAME: String

var VERSION_CODE = 0


val globalDateFormat = SimpleDateFormat.getDateInstance()

val globalDateTimeFormat = SimpleDateFormat.getDateTimeInstance()


const val TIMELINE_PREFERENCE_NAME = "timeline"

const val RATING_PREFERENCE_NAME = "rating"

var fonts: ArrayList<FontModel> = ArrayList()

var transitionsSource: ArrayList<TransitionModel> = ArrayList()

var stickersSource: ArrayList<StickerModel> = ArrayList()

lateinit var RENDER_PICTURE_DIR: String

lateinit var MUSIC_DIR: String

lateinit var analytics: FirebaseAnalytics
