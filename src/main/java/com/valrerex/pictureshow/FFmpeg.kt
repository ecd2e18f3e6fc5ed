/*
 * Builds an ffmpeg command line that turns a list of still pictures into a slideshow video and
 * runs it through the libffmpeg wrapper. createRenderCommand orders the inputs as all pictures,
 * then each picture's stickers, then the optional watermark and music. It builds one
 * filter_complex graph that scales or rotates each picture and overlays its stickers and text. The
 * graph then splits each picture into a body and a one-second tail, joins neighbours with
 * gltransition and concatenates the pieces. render and preview first stop any running ffmpeg
 * process, then append their own output arguments to that shared command and execute it with the
 * caller's handler.
 */
package com.valrerex.pictureshow

import android.content.Context
import android.media.ExifInterface
import android.util.Log
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg as LibFFmpeg

class FFmpeg private constructor(){
    companion object {
        private fun randomTransition(): TransitionModel? {
            // Skips the first two entries of transitionsSource and hands the rest to
            // getRandomAnElement. The result is nullable, and callers fall back to a plain
            // gltransition with no source when it is null.
            return transitionsSource.filterIndexed { index, _ -> index != 0 && index != 1 }.getRandomAnElement()
        }

        // Escapes a value for the filter option level and then for the filtergraph level
        private fun escapeFilterValue(value: Any?): String {
            // Runs two passes. The first escapes backslash, quote and colon for the option value;
            // the second escapes backslash, quote, brackets, comma and semicolon for the graph.
            // For example a:b becomes a\:b and then a\\:b, because the second pass doubles the
            // backslash added by the first.
            val optionValue = value.toString().replace(Regex("[\\\\':]")) { "\\" + it.value }
            return optionValue.replace(Regex("[\\\\'\\[\\],;]")) { "\\" + it.value }
        }

        // Escapes drawtext expansion characters so the text is drawn literally
        private fun escapeDrawText(value: Any?): String {
            // Percent and backslash are escaped before the two filter passes, so 100% becomes
            // 100\% here and leaves escapeFilterValue as 100\\\\%.
            return escapeFilterValue(value.toString().replace(Regex("[\\\\%]")) { "\\" + it.value })
        }

        /**
         * Demo script:
         * ffmpeg -hide_banner \
         * -loop 1 -t 5 -i dog.jpg \
         * -loop 1 -t 5 -i bg.jpg \
         * -filter_complex "\
         * [0:v]setsar=1/1,scale={w:1080,h:1920}:force_original_aspect_ratio=decrease,pad={w:1080,h:1920}:(ow-iw)/2:(oh-ih)/2,setsar=1/1,trim=0:4[dog];\
         * [1:v]setsar=1/1,scale={w:1080,h:1920}:force_original_aspect_ratio=increase,crop={w:1080,h:1920},trim=0:5[bg];\
         * [bg][dog]overlay=0:0:enable='between(t,1,3)'[v];\
         * amovie=100.mp3:loop=2,asetpts=N/SR/TB[audio]" \
         * -map "[v]" -map "[audio]" \
         * -map_metadata -1 -preset ultrafast -tune stillimage -y out_zoom.mp4
         */
        private fun createRenderCommand(
            context: Context?,
            data: FFmpegModel?
        ): ArrayList<String> {
            val commandList = ArrayList<String>()

            // A null model or picture list returns the empty list at once, so the caller receives
            // no input or filter arguments.
            val pictures = data?.pictures ?: return commandList

            // Input parse
            val inputArgs = ArrayList<String>()
            // Sticker inputs are gathered separately and appended after every picture input.
            // Pictures therefore take indexes 0 to pictures.size-1 and stickers follow in picture
            // order, and the filter code below relies on that layout.
            val inputStickerArgs = ArrayList<String>()
            // Counts pictures plus stickers. After the loop it equals the index of the watermark
            // input, or of the music input when there is no watermark.
            var inputIndex = 0
            for (picture in pictures) {
                // -loop 1 repeats the still image and -t cuts it to existTime seconds.
                inputArgs.addAll(listOf("-loop", "1", "-t", "${picture.existTime}", "-i", "${picture.dataUri}"))
                inputIndex++
                picture.stickers?.forEach { sticker ->
                    inputStickerArgs.addAll(listOf("-i", "${sticker.path}"))
                    inputIndex++
                }
            }
            inputArgs.addAll(inputStickerArgs)
            data.watermark?.let {
                inputArgs.addAll(listOf("-i", it))
            }

            var filterCmd = ""
            // Total slideshow length in seconds, the sum of every existTime. The music code
            // multiplies it by 1000 to compare it with the music duration in milliseconds.
            var duration = 0L
            // Sticker inputs follow all picture inputs
            var stickerInputIndex = pictures.size
            var trimCmd = ""
            var transitionCmd = ""
            var concatCmd = ""
            // Text filter
            val textFilterCmdArray = Array(pictures.size) { "" }
            val videoSizeFilterCmdArray = Array(pictures.size) { "" }
            pictures.forEachIndexed { index, picture ->
                duration += picture.existTime.toLong()

                // Text filter
                textFilterCmdArray[index] = ""
                picture.texts?.forEach { text ->
                    textFilterCmdArray[index] += ",drawtext=fontfile=${escapeFilterValue(text.font?.path)}:" +
                            "text=${escapeDrawText(text.text)}:fontcolor=${text.color}:fontsize=${text.size}:" +
                            "box=1:boxcolor=${text.bgColor}:boxborderw=5:" +
                            "x=${text.x}:y=${text.y}"
                }

                // Video size filter
                videoSizeFilterCmdArray[index] = ""

                // Only the three EXIF rotations set a transpose prefix. Any other orientation
                // value leaves the prefix empty and takes the padded path below.
                when (picture.orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> {
                        // transpose dir=1 turns the picture 90 degrees clockwise and dir=2 turns
                        // it counter-clockwise, so 180 degrees is two clockwise turns.
                        videoSizeFilterCmdArray[index] = "transpose=dir=1,"
                    }
                    ExifInterface.ORIENTATION_ROTATE_180 -> {
                        videoSizeFilterCmdArray[index] = "transpose=dir=1,transpose=dir=1,"
                    }
                    ExifInterface.ORIENTATION_ROTATE_270 -> {
                        videoSizeFilterCmdArray[index] = "transpose=dir=2,"
                    }
                    ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_UNDEFINED -> {
                        videoSizeFilterCmdArray[index] = ""
                    }
                }
                // Unrotated pictures are scaled down to fit videoW by videoH and padded so they
                // sit centred.
                if (videoSizeFilterCmdArray[index].isEmpty()) {
                    filterCmd += "[$index:v]${videoSizeFilterCmdArray[index]}scale=${data.videoW}:${data.videoH}:force_original_aspect_ratio=decrease," +
                            "setdar=16/9,format=yuv420p,pad=${data.videoW}:${data.videoH}:(ow-iw)/2:(oh-ih)/2,setsar=1/1"
                } else {
                    // Rotated pictures are split into two copies. One is scaled up, blurred and
                    // cropped to fill the frame; the other is rotated, scaled to fit and overlaid
                    // centred on the blurred copy. The overlay output is left unlabeled so the
                    // sticker and text filters can continue it.
                    filterCmd += "[$index:v]split[blur][vmain];" +
                            "[blur]scale=${data.videoW}:${data.videoH}:force_original_aspect_ratio=increase,boxblur=8,crop=${data.videoW}:${data.videoH}," +
                            "setdar=16/9,format=yuv420p,setsar=1/1[blurred];" +
                            "[vmain]${videoSizeFilterCmdArray[index]}scale=${data.videoW}:${data.videoH}:force_original_aspect_ratio=decrease," +
                            "setdar=16/9,format=yuv420p,setsar=1/1[vsb$index];" +
                            "[blurred][vsb$index]overlay=(W-w)/2:(H-h)/2"
                }

                // Sticker filter
                picture.stickers?.let { stickers ->
                    if (stickers.isNotEmpty()) {
                        // Labels the picture chain so the first sticker overlay can take it as its
                        // base.
                        filterCmd += "[vss$index];"
                        // Overlays are chained: sticker k reads the output of sticker k-1,
                        // labelled vss plus picture index plus k-1. The last overlay is left
                        // unlabeled so the text filters and the vs label attach to it. For picture
                        // 1 with three stickers the labels run vss1, vss10, vss11.
                        stickers.forEachIndexed { stickerIndex, sticker ->
                            when {
                                // First sticker
                                stickerIndex == 0 -> {
                                    // A non-zero rotation first rotates the sticker input with
                                    // c=none, so no colour fills the uncovered corners, into a
                                    // rotation label that the overlay then reads.
                                    if (sticker.rotation != 0f) {
                                        filterCmd += "[${stickerInputIndex + stickerIndex}:v]rotate=${sticker.rotation}:c=none[rotation];" +
                                                "[vss${index}][rotation]overlay=${sticker.x}:${sticker.y}"
                                    } else {
                                        filterCmd += "[vss${index}][${stickerInputIndex + stickerIndex}:v]overlay=${sticker.x}:${sticker.y}"
                                    }
                                    // A single sticker's output stays unlabeled, just like the
                                    // last sticker's.
                                    if (stickers.size > 1) {
                                        filterCmd += "[vss$index$stickerIndex];"
                                    }
                                }
                                // Last sticker
                                stickerIndex == stickers.size - 1 -> {
                                    if (sticker.rotation != 0f) {
                                        filterCmd += "[${stickerInputIndex + stickerIndex}:v]rotate=${sticker.rotation}:c=none[rotation];" +
                                                "[vss$index${stickerIndex - 1}][rotation]overlay=${sticker.x}:${sticker.y}"
                                    } else {
                                        filterCmd += "[vss$index${stickerIndex - 1}][${stickerInputIndex + stickerIndex}:v]overlay=${sticker.x}:${sticker.y}"
                                    }
                                }
                                // Stickers in between
                                else -> {
                                    if (sticker.rotation != 0f) {
                                        filterCmd += "[${stickerInputIndex + stickerIndex}:v]rotate=${sticker.rotation}:c=none[rotation];" +
                                                "[vss$index${stickerIndex - 1}][rotation]overlay=${sticker.x}:${sticker.y}[vss$index$stickerIndex];"
                                    } else {
                                        filterCmd += "[vss$index${stickerIndex - 1}][${stickerInputIndex + stickerIndex}:v]overlay=${sticker.x}:${sticker.y}[vss$index$stickerIndex];"
                                    }
                                }
                            }
                        }
                        // Advances past this picture's stickers so the next picture's first
                        // sticker maps to the right input index.
                        stickerInputIndex += stickers.size
                    }
                }

                // Ends the picture's chain with its text overlays and names the result vs plus the
                // index. Each text overlay begins with a comma, so it continues the last filter.
                filterCmd += "${textFilterCmdArray[index]}[vs$index];"

                // Transition calculate
                trimCmd += "[vs$index]split[vp${index}f][vp${index}s];" +
                        "[vp${index}f]trim=0:${picture.existTime - 1}[vt${index}f];" +
                        "[vp${index}s]trim=${picture.existTime - 1}:${picture.existTime}[vt${index}t];" +
                        "[vt${index}t]setpts=PTS-STARTPTS[vt${index}s];"

                // Each picture is split into a body of existTime-1 seconds (vtNf) and a one-second
                // tail whose timestamps are reset (vtNs). From the second picture on, the previous
                // tail and this body feed a one-second gltransition whose output is vtrN.
                if (index > 0) {
                    var transition = "gltransition=duration=1"
                    // The picture's own transition wins over the model-wide one; with neither set,
                    // a plain gltransition without a source is used. An id of -2 draws a random
                    // transition, -1 gives the plain one, and any other id uses that transition's
                    // filePath.
                    if (picture.transition != null) {
                        transition = if (picture.transition?.id == -2) {
                            val randomTransition = randomTransition()
                            if (randomTransition != null) {
                                "gltransition=duration=1:source=" + escapeFilterValue(randomTransition.filePath)
                            } else {
                                "gltransition=duration=1"
                            }
                        } else if (picture.transition?.id == -1) {
                            "gltransition=duration=1"
                        } else {
                            "gltransition=duration=1:source=" + escapeFilterValue(picture.transition?.filePath)
                        }
                    } else if (data.transition != null) {
                        // Applies the same id rules to data.transition. With id -2, each picture
                        // draws its own random transition.
                        transition = if (data.transition?.id == -2) {
                            val randomTransition = randomTransition()
                            if (randomTransition != null) {
                                "gltransition=duration=1:source=" + escapeFilterValue(randomTransition.filePath)
                            } else {
                                "gltransition=duration=1"
                            }
                        } else if (data.transition?.id == -1) {
                            "gltransition=duration=1"
                        } else {
                            "gltransition=duration=1:source=" + escapeFilterValue(data.transition?.filePath)
                        }
                    }
                    transitionCmd += "[vt${index - 1}s][vt${index}f]${transition}[vtr$index];"
                }

                // The concat inputs are the first body, each transition output and the last tail.
                // For three pictures this gives [vt0f][vtr1][vtr2][vt2s]concat=n=4, so n is
                // pictures.size plus one.
                concatCmd += if (index == 0) {
                    "[vt${index}f]"
                } else if (index == pictures.size - 1) {
                    "[vtr$index][vt${index}s]concat=n=${pictures.size + 1}"
                } else {
                    "[vtr$index]"
                }
            }
            // Appends all trim, transition and concat parts after the per-picture chains. The
            // concat output is still unnamed here and is labelled next.
            filterCmd += trimCmd + transitionCmd + concatCmd
            // With a watermark, the watermark input at inputIndex is overlaid on the concat output
            // in the bottom-right corner. Either way the final video is labelled v, which
            // mapOption maps.
            filterCmd += if (data.watermark != null) {
                "[wv];[wv][$inputIndex:v]overlay=(W-w):(H-h)[v]"
            } else {
                "[v]"
            }
            var musicInput: String? = null
            var mapOption = "-map [v]"
            var musicOption = ""
            var audioFilterCmd = ""
            data.music?.let {
                // Music is used only when its id is not -1, its duration is set and its dataUri is
                // not empty.
                if (it.id != -1 && it.duration != null && it.dataUri?.isEmpty() != true) {
                    // The music input comes after the watermark input, if there is one
                    if (data.watermark != null) {
                        // Skips the watermark's index so inputIndex points at the music input,
                        // which is added after inputArgs.
                        inputIndex++
                    }
                    musicInput = it.dataUri
                    // Shorter music is repeated to cover the slideshow. The remainder is trimmed
                    // from the music input and concatenated after a copy that amovie loads with
                    // loop set to the computed count, giving outa.
                    if (it.duration < duration * 1000) {
                        // Example: a 20 s slideshow with 6000 ms of music gives loop 3 and
                        // remainder 2000 ms, which atrim takes in seconds: 2.0.
                        val loop = duration * 1000 / it.duration
                        val trim = duration * 1000 % it.duration
                        audioFilterCmd =
                            ";[$inputIndex:0]atrim=0:${trim / 1000.0}[a1];amovie=${escapeFilterValue(it.dataUri)}:loop=$loop," +
                                    "asetpts=N/SR/TB[a2];[a2][a1]concat=v=0:a=1[outa]"
                        // Filtered audio is encoded; it cannot be stream-copied.
                        mapOption += " -map [outa]"
                    } else {
                        // Music at least as long as the video is stream-copied, and -shortest ends
                        // the output when the video ends.
                        mapOption += " -map $inputIndex:0 -c:a copy"
                        musicOption += "-shortest "
                    }
                }
            }

            // The audio part starts with a semicolon, so it joins the graph after the v label.
            filterCmd += audioFilterCmd

            // Argument order matters here. Picture, sticker and watermark inputs come first and
            // music after them, so the indexes computed above line up; the options follow, and
            // callers append the output path last.
            commandList.add("-hide_banner")
            commandList.addAll(inputArgs)
            musicInput?.let {
                commandList.add("-i")
                commandList.add(it)
            }
            commandList.add("-filter_complex")
            commandList.add(filterCmd)
            // Splitting on spaces yields separate arguments such as -map and [v]. musicOption
            // carries its own trailing space so the joined string stays single-spaced.
            commandList.addAll(mapOption.split(" "))
            commandList.addAll(
                "${musicOption}-preset ultrafast -tune stillimage -y".split(
                    " "
                )
            )
            return commandList
        }

        fun render(
            context: Context?,
            data: FFmpegModel?,
            listener: ExecuteBinaryResponseHandler
        ) {
            // Any ffmpeg command still running on the library instance is killed before this one
            // starts.
            if (isRunning(context)) {
                killFFmpeg(context)
            }

            val commandList = createRenderCommand(context, data)
            // The output path must be the last argument. A null data or output throws a
            // NullPointerException here.
            commandList.add(data?.output!!)
            Log.d("DevLog", "Command: $commandList")

            LibFFmpeg.getInstance(context).execute(commandList.toTypedArray(), listener)
        }

        fun preview(
            context: Context?,
            data: FFmpegModel?,
            listener: ExecuteBinaryResponseHandler?
        ) {
            if (isRunning(context)) {
                killFFmpeg(context)
            }

            val commandList = createRenderCommand(context, data)
            // Preview encodes H.264 with closed GOPs of 60 frames and two-second HLS segments,
            // then writes to previewPath.
            commandList.addAll("-c:v h264 -flags +cgop -g 60 -hls_time 2".split(" "))
            commandList.add(data?.previewPath!!)
            Log.d("Command", commandList.toString())

            LibFFmpeg.getInstance(context).execute(commandList.toTypedArray(), listener)
        }

        fun preview1(
            context: Context?,
            data: FFmpegModel?,
            listener: ExecuteBinaryResponseHandler
        ) {
        }

        fun isRunning(context: Context?): Boolean {
            // Reads the running state from the library's shared instance, the same one render and
            // preview use.
            return LibFFmpeg.getInstance(context).isFFmpegCommandRunning
        }

        fun killFFmpeg(context: Context?): Boolean {
            // Returns the library's result from killRunningProcesses.
            return LibFFmpeg.getInstance(context).killRunningProcesses()
        }
    }
}
