package com.valrerex.pictureshow

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.provider.MediaStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: `mvn -B test -Dtest=StartApp` opens the app in its host (Robolectric), writes
 * target/start.png and prints the texts on screen. Not part of the test run. The host's MediaStore
 * holds a few pictures made here, taken today and the day before.
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        // The pictures go into the store before the activity starts, so they are there from its
        // first frame.
        val store = FakeMediaStore.register()
        val now = System.currentTimeMillis()
        for (i in 0 until 8) {
            val file = java.io.File(AppHost.app.cacheDir, "picture$i.jpg")
            val picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
            Canvas(picture).apply {
                // Hue i * 45 gives eight different colours, from 0 to 315 degrees.
                drawColor(Color.HSVToColor(floatArrayOf(i * 45f, 0.5f, 0.9f)))
                drawCircle(160f, 120f, 80f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
            }
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // In seconds, as date_modified is. Pictures 0 to 3 are i seconds old and 4 to 7 a day
            // more (86_400_000 ms), so i = 5 gives (now - 5_000 - 86_400_000) / 1000. datetaken
            // turns it back into milliseconds.
            val modified = (now - i * 1000 - (if (i < 4) 0 else 86_400_000L)) / 1000
            store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data" to file.path, "date_modified" to modified,
                    "datetaken" to modified * 1000, "width" to 320, "height" to 240, "bucket_id" to 1, "bucket_display_name" to "Camera")
        }
        val activity = AppHost.start().get()
        AppHost.idle()
        val decor = activity.window.decorView
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out here.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
        AppHost.texts(decor).forEach { println("  $it") }
    }
}
