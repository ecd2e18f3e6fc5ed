/*
 * Collects extension helpers for the slideshow: random picks, time and date text, bitmap saving,
 * and preparing an FFmpegModel's media for rendering. FFmpegModel.scaleDownBitmap walks each
 * picture, re-encodes it at the video size under RENDER_PICTURE_DIR and points its dataUri and
 * renderUri at the new file. Each picture then turns its stickers into PNG files. downloadMusic
 * separately makes sure the music track is on disk. The save helpers recycle the bitmap they
 * write, so each decoded bitmap is used once. The remaining helpers hide the keyboard, run a
 * counted rating prompt kept in shared preferences, open the store listing and fetch the default
 * display.
 */
package com.valrerex.pictureshow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.VectorDrawable
import android.net.Uri
import android.support.media.ExifInterface
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import com.google.firebase.storage.StorageReference

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random
import java.util.concurrent.TimeUnit

import kotlin.coroutines.experimental.suspendCoroutine

import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

/**
 * Yields start until endInclusive minus one, so 0..5 gives 0 to 4; a range whose ends are equal
 * makes nextInt(0) throw.
 */
fun IntRange.random() = Random().nextInt(endInclusive - start) + start

/**
 * IntRange(0, size) with random() gives 0 to size minus one, so every index is valid; an empty
 * list gives null.
 */
fun <T> List<T>.getRandomAnElement() = if (size > 0) get(IntRange(0, size).random()) else null

fun View.hideSoftKeyboard() {
    (context.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(this.windowToken, 0)
}

/**
 * Example: 3725000 ms is 1 h, then 125000 ms leaves 2 min, then 5 s, giving "01:02:05"; 100 or
 * more hours print more than two digits.
 */
fun Long.formatTime(): String {
    val hours = TimeUnit.MILLISECONDS.toHours(this)
    val minute = TimeUnit.MILLISECONDS.toMinutes(this - (hours * 60 * 60 * 1000))
    val seconds = TimeUnit.MILLISECONDS.toSeconds(this - (60 * minute * 1000) - (hours * 60 * 60 * 1000))
    return String.format("%02d:%02d:%02d", hours, minute, seconds)
}

/**
 * Falls back to the shared globalDateFormat when no format is given.
 */
fun Long.formatDate(format: SimpleDateFormat? = null) = format?.format(this) ?: globalDateFormat.format(this)

fun Long.formatDateTime(format: SimpleDateFormat? = null) = format?.format(this) ?: globalDateTimeFormat.format(this)

/**
 * Recycles the bitmap right after compressing, so the caller must not draw or save it again.
 */
fun Bitmap.saveWithQuality(path: String, quality: Int){
    val fos = FileOutputStream(path)
    compress(Bitmap.CompressFormat.JPEG, quality, fos)
    recycle()
    fos.flush()
    fos.close()
}

/**
 * PNG is lossless, so Android ignores quality here.
 */
fun Bitmap.savePng(path: String, quality: Int){
    val fos = FileOutputStream(path)
    compress(Bitmap.CompressFormat.PNG, quality, fos)
    recycle()
    fos.flush()
    fos.close()
}

/**
 * Sums every picture's existTime; no pictures gives 0.
 */
fun FFmpegModel.getTotalTime(): Int{
    var totalTime = 0
    pictures.forEach {
        totalTime += it.existTime
    }
    return totalTime
}

// Resolves to true after a short delay when there is no music to fetch or it is already on disk;
// otherwise downloads it into the music cache and resolves with the download outcome.
suspend fun FFmpegModel.downloadMusic(context: Context, musicRef: StorageReference) : Boolean{
    return suspendCoroutine { continuation ->
        val musicLocalPath = "$MUSIC_DIR${music?.remoteName}"
        // An id of -1 is treated like no music and takes the same quick true path below.
        if (music != null && music!!.id != -1){
            val musicFile = File(music!!.dataUri)
            if (musicFile.length() > 0){
                launch {
                    delay(200)
                    continuation.resume(true)
                }
                return@suspendCoroutine
            }else{
                val cachedFile = File(musicLocalPath)
                if (cachedFile.length() > 0){
                    launch {
                        delay(200)
                        continuation.resume(true)
                    }
                    return@suspendCoroutine
                }
                val newFile = File(musicLocalPath)
                // Creates the music directory first so createNewFile has a parent to write into.
                File(MUSIC_DIR).mkdirs()
                newFile.createNewFile()
                val musicPathRef = musicRef.child("music/${music?.remoteName}")
                Log.d("SlideshowDebug", "FFmpegModel download...........: $musicLocalPath")
                // The download fills newFile asynchronously; exactly one of the two listeners
                // resumes the coroutine.
                musicPathRef.getFile(newFile)
                        .addOnSuccessListener {
                            Log.d("SlideshowDebug", "FFmpegModel download music success: $musicLocalPath")
                            continuation.resume(true)
                        }.addOnFailureListener{
                            Log.d("SlideshowDebug", "FFmpegModel download music fail: $it")
                            continuation.resume(false)
                        }
            }
        }else{
            launch {
                delay(200)
                continuation.resume(true)
            }
        }
    }
}

fun FFmpegModel.scaleDownBitmap(context: Context){
    (0 until pictures.size).forEach { index ->
        val pathOut = RENDER_PICTURE_DIR + Calendar.getInstance().timeInMillis
        pictures[index].scaleDownBitmap(context,pathOut, videoW, videoH, index)
    }
}

fun PictureModel.scaleDownBitmap(context: Context, outpath: String, reqWidth: Int, reqHeight: Int, index: Int) : Int{
    // Orientation is read from the source before dataUri is replaced, because Bitmap.compress
    // writes no EXIF data into the new JPEG.
    val orientation = ExifInterface(Uri.decode(dataUri)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    Common.decodeSampledBitmap(dataUri,reqWidth,reqHeight).saveWithQuality(outpath, 80)
    renderUri = outpath
    dataUri = outpath
    this.orientation = orientation
    // Stickers are rendered after the picture; the returned index is the one passed in.
    stickers?.forEach { st ->
        st.scaleDownBitmap(context)
    }
    return index
}

fun PictureModel.getViewport() : ViewPort{
    val orientation = ExifInterface(Uri.decode(dataUri)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    if (width > height) {
        // EXIF 6 and 8 mean a 90 or 270 degree rotation, so a 4000x3000 bitmap tagged 6 shows as
        // portrait.
        return if (orientation == 6 || orientation == 8){
            ViewPort.PORTRAIT
        }else {
            ViewPort.LANDSCAPE
        }
    }
    // Likewise a tall stored bitmap rotated by 90 degrees is shown as landscape.
    if (width < height && (orientation == 6 || orientation == 8)) {
        return ViewPort.LANDSCAPE
    }
    // Square bitmaps, and tall ones without such a rotation, end here.
    return ViewPort.PORTRAIT
}

fun StickerModel.scaleDownBitmap(context: Context){
    // Resolves the drawable by its resource name; the cast fails if the resource is not a
    // VectorDrawable.
    val drawable = ContextCompat.getDrawable(context, context.resources.getIdentifier(resName, "drawable", context.packageName))
    val bitmap = (drawable as VectorDrawable).getBitmap(width, height)
    val newPath = RENDER_PICTURE_DIR + Calendar.getInstance().timeInMillis
    bitmap.savePng(newPath, 100)
    path = newPath
}

fun VectorDrawable.getBitmap(width: Int, height: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Bounds cover the whole canvas, so the vector scales to fill width by height.
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap
}

fun AppCompatActivity.showRating(){
    val rating = getSharedPreferences(RATING_PREFERENCE_NAME, Context.MODE_PRIVATE)
    if (rating.getBoolean("never", false)) return
    val time = rating.getInt("times", 0)
    // After the first ten calls, this matches every multiple of five: 15 % 10 is 5, and 5 % 5 is
    // 0.
    if (time >= 10 && (time % 10) % 5 == 0) {
        launchAsync {
            when (Common.showDialog3Options(this@showRating)) {
                DialogOptions.OK -> showPlayStore()
                // Any other dialog result leaves the preferences unchanged, so the prompt returns
                // at the next multiple.
                DialogOptions.NEVER -> rating.edit().run {
                    putBoolean("never", true)
                    apply()
                }
            }
        }
    }
    // The count rises on every call that gets past the never flag, including calls that show the
    // dialog.
    rating.edit().run {
        putInt("times", time + 1)
        apply()
    }
}

fun AppCompatActivity.showPlayStore(){
    val rateIntent = Intent(Intent.ACTION_VIEW).apply {
        this.data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
        // Limits the intent to the Play Store app; without that app installed, startActivity
        // throws ActivityNotFoundException.
        setPackage("com.android.vending")
    }

    startActivity(rateIntent)
}

fun Activity.getDefaultDisplay() : Display {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    return wm.defaultDisplay
}
