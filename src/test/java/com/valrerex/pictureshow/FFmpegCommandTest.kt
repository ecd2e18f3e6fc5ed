/*
 * Renders four pictures with different EXIF orientations, one carrying a text, through
 * FFmpeg.render with the binary AppHost installs. It then reads back the arguments that binary
 * received from ffmpeg.args in the files dir. It checks the -filter_complex graph for rotation,
 * blur, padding and text escaping, and that the output path comes last. AppHost.device must run
 * first: it clears the library's static instance, so this test's files dir is used.
 */
package com.valrerex.pictureshow

import android.media.ExifInterface
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** The rules of the command FFmpeg.render builds, read back from the renderer stand-in. */
@RunWith(AppRunner::class)
class FFmpegCommandTest {

    @Test
    fun rotatedPicturesAreTransposedOverABlurAndTextIsEscaped() {
        AppHost.device()
        AppHost.installFfmpegStandIn()
        // A colon in the font path, plus an apostrophe, percent sign and colon in the text,
        // exercise each escaping rule.
        val text = TextModel(text = "It's 50%: ok", font = FontModel("a", "/f/a:b.ttf", "a"))
        val model = FFmpegModel(pictures = arrayListOf(
                PictureModel(0, "/p/a.jpg", orientation = ExifInterface.ORIENTATION_ROTATE_90, texts = arrayListOf(text)),
                PictureModel(1, "/p/b.jpg", orientation = ExifInterface.ORIENTATION_ROTATE_180),
                PictureModel(2, "/p/c.jpg", orientation = ExifInterface.ORIENTATION_ROTATE_270),
                PictureModel(3, "/p/d.jpg")),
                output = File(AppHost.app.cacheDir, "out.mp4").path)
        var finished = false
        FFmpeg.render(AppHost.app, model, object : ExecuteBinaryResponseHandler() {
            override fun onFinish() { finished = true }
        })
        // Waits up to 300 idle rounds for onFinish. If it never comes, the args file may be
        // missing and readLines throws.
        AppHost.idleUntil(300) { finished }

        val args = File(AppHost.app.filesDir, "ffmpeg.args").readLines()
        val filter = args[args.indexOf("-filter_complex") + 1]
        // Index i ties each picture to its transpose chain: ROTATE_90 to one dir=1, ROTATE_180 to
        // two, ROTATE_270 to dir=2. Each picture is scaled over a blurred copy of itself.
        listOf("transpose=dir=1,", "transpose=dir=1,transpose=dir=1,", "transpose=dir=2,").forEachIndexed { i, turn ->
            assertTrue(filter.contains("[$i:v]split[blur][vmain];[blur]scale=640:360:force_original_aspect_ratio=increase,boxblur=8,crop=640:360,"))
            assertTrue(filter.contains("[vmain]${turn}scale=640:360:force_original_aspect_ratio=decrease,setdar=16/9,format=yuv420p,setsar=1/1[vsb$i];[blurred][vsb$i]overlay=(W-w)/2:(H-h)/2"))
        }
        // The picture without an orientation is padded to 640:360 rather than overlaid on a blur.
        assertTrue(filter.contains("[3:v]scale=640:360:force_original_aspect_ratio=decrease,setdar=16/9,format=yuv420p,pad=640:360:(ow-iw)/2:(oh-ih)/2,setsar=1/1"))
        // ':' and "'" escaped for the option and again for the graph; '%' first for drawtext.
        assertTrue(filter.contains("""drawtext=fontfile=/f/a\\:b.ttf:text=It\\\'s 50\\\\%\\: ok:fontcolor=#FFFFFF"""))
        assertEquals(model.output, args.last())
    }
}
