/*
 * Collects shared helpers: reading text from a path or a stream, decoding an image downsampled
 * toward a target size, reading the screen size, and showing dialogs that suspend until the user
 * answers. The bitmap path runs in two passes: it first reads only the image bounds, then
 * calculateInSampleSize picks a power-of-two factor, then it decodes the pixels with that factor.
 * Each dialog helper converts its button and cancel callbacks into one resume of its continuation.
 * The dialog helpers build and show views, so callers run them inside a coroutine on the UI
 * thread, such as one started by launchAsync.
 */
package com.valrerex.pictureshow

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.annotation.StringRes
import android.util.DisplayMetrics
import android.widget.EditText
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import kotlin.coroutines.experimental.suspendCoroutine
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class Common{
    companion object {
        /**
         * Reads the whole file into memory in one string; a missing or unreadable file throws
         * instead of returning null.
         */
        fun readFile(filePath: String):String{
            return File(filePath).readText()
        }

        /**
         * A null stream gives null; use closes the reader, and with it the stream, even when
         * reading throws.
         */
        fun readFile(inputStream: InputStream?):String?{
            return inputStream?.bufferedReader()?.use(BufferedReader::readText)
        }

        fun decodeSampledBitmap(path: String, reqWidth: Int, reqHeight: Int): Bitmap {

            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
            // outHeight, which calculateInSampleSize reads.
            BitmapFactory.decodeFile(path, options)

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

            // Decode bitmap with inSampleSize set
            return options.run {
                // This flag has to be reset here, or the second decode would also return only
                // bounds and no pixels.
                inJustDecodeBounds = false
                BitmapFactory.decodeFile(path, this)
            }
        }

        /**
         * Example: for a 4000x3000 source and a 1000x750 request, the halves are 2000x1500. The
         * factor goes 1 to 2 (2000>=1000, 1500>=750), then 2 to 4 (1000>=1000, 750>=750). It stops
         * at 4 (500<1000), so the decoded bitmap is 1000x750.
         */
        fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            // Raw height and width of image
            val (height: Int, width: Int) =  options.outHeight to options.outWidth
            var inSampleSize = 1

            // An image that already fits in both dimensions keeps a factor of 1 and is decoded at
            // full size.
            if (height > reqHeight || width > reqWidth) {
                val halfHeight: Int = height / 2
                val halfWidth: Int = width / 2

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // half height and half width at least the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight &&
                        (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }

        fun getDeviceScreenSize(activity: Activity?): DeviceScreenSize {
            val displayMetrics = DisplayMetrics()
            // With a null activity the metrics keep their default zeros, so the result is 0x0.
            activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

            return DeviceScreenSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
        }

        /**
         * Suspends until one of the three buttons is pressed, or back cancels the dialog, which
         * resumes with CANCEL like "later".
         */
        suspend fun showDialog3Options(context: Context): DialogOptions =
                suspendCoroutine { continuation ->
                    AlertDialog.Builder(context).run {
                        // The title and message are fixed rating strings; the context supplies
                        // only the window and theme.
                        setTitle(R.string.dialog_title_rating)
                        setMessage(R.string.dialog_message_rating)
                        setPositiveButton(R.string.dialog_option_rate) { dialog: DialogInterface?, _ ->
                            dialog?.dismiss()
                            // Calling dismiss() does not fire the cancel listener, so each way of
                            // closing resumes the continuation once.
                            continuation.resume(DialogOptions.OK)
                        }
                        setNegativeButton(R.string.dialog_option_later) { dialog: DialogInterface?, _ ->
                            dialog?.dismiss()
                            continuation.resume(DialogOptions.CANCEL)
                        }
                        setNeutralButton(R.string.dialog_option_never) { dialog: DialogInterface?, _ ->
                            dialog?.dismiss()
                            continuation.resume(DialogOptions.NEVER)
                        }
                        setOnCancelListener { continuation.resume(DialogOptions.CANCEL) }

                        create().apply {
                            // Touching outside does not close the dialog; only a button or back
                            // does.
                            setCanceledOnTouchOutside(false)
                            show()
                        }

                    }
                }


        /**
         * Back press or an outside touch cancels this dialog, which resumes with CANCEL.
         */
        suspend fun showConfirmDialog(context: Context, @StringRes message: Int): DialogOptions =
                suspendCoroutine { continuation ->
                    AlertDialog.Builder(context).run {
                        // Only a message is set and no title, so the caller's string resource is
                        // the whole prompt.
                        setMessage(message)
                        setPositiveButton(R.string.yes) { dialog: DialogInterface?, _ ->
                            dialog?.dismiss()
                            continuation.resume(DialogOptions.OK)
                        }
                        setNegativeButton(R.string.no) { dialog: DialogInterface?, _ ->
                            dialog?.dismiss()
                            continuation.resume(DialogOptions.CANCEL)
                        }
                        setOnCancelListener { continuation.resume(DialogOptions.CANCEL) }

                        create().show()
                    }
                }

        /**
         * The typed text is returned for both buttons and for a cancel by back or an outside
         * touch, and the caller tells them apart by the option.
         */
        suspend fun showInputDialog(context: Activity, currentName: String?, @StringRes message: Int): OutputOptionDialog =
                suspendCoroutine { continuation ->
                    AlertDialog.Builder(context).run {
                        // The view is inflated with no parent, and the layout has to contain an
                        // EditText with id edt_name.
                        val view = context.layoutInflater.inflate(R.layout.dialog_edit_name, null)
                        val edtName = view.findViewById<EditText>(R.id.edt_name)
                        // The field is pre-filled only when a name is given; otherwise it starts
                        // with whatever the layout defines.
                        currentName?.let {
                            edtName.setText(it)
                        }
                        setView(view)
                        setMessage(message)
                        setPositiveButton(R.string.yes) { dialog: DialogInterface?, _ ->
                            dialog?.dismiss()
                            // The text is read when the button is pressed, so it includes any
                            // edits the user made.
                            continuation.resume(OutputOptionDialog(edtName.text.toString(), DialogOptions.OK))
                        }
                        setNegativeButton(R.string.no) { dialog: DialogInterface?, _ ->
                            dialog?.dismiss()
                            continuation.resume(OutputOptionDialog(edtName.text.toString(), DialogOptions.CANCEL))
                        }
                        setOnCancelListener { continuation.resume(OutputOptionDialog(edtName.text.toString(), DialogOptions.CANCEL)) }

                        create().show()
                    }
                }
    }
}

// Runs the block as a coroutine on the UI thread.
fun launchAsync(block:suspend CoroutineScope.()->Unit): Job{
    // The UI dispatcher runs the block on the Android main thread, and the returned Job lets the
    // caller cancel it.
    return launch(UI){
        block()
    }
}
