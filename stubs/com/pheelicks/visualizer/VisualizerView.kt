// Stand-in for the com.pheelicks.visualizer.VisualizerView library view: a small working replacement
// that draws the last captured waveform as a line across the view.
package com.pheelicks.visualizer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class VisualizerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var bytes: ByteArray? = null
    private val paint = Paint().apply {
        color = Color.WHITE
        strokeWidth = 2f
    }

    constructor(context: Context) : this(context, null)

    /** Takes unsigned 8-bit samples, as Visualizer captures them; null clears the view. */
    fun updateVisualizer(bytes: ByteArray?) {
        this.bytes = bytes
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val samples = bytes ?: return
        if (samples.size < 2) return
        val points = FloatArray((samples.size - 1) * 4)
        for (i in 0 until samples.size - 1) {
            points[i * 4] = width * i / (samples.size - 1f)
            points[i * 4 + 1] = height / 2f + ((samples[i] + 128).toByte() * (height / 2f) / 128)
            points[i * 4 + 2] = width * (i + 1) / (samples.size - 1f)
            points[i * 4 + 3] = height / 2f + ((samples[i + 1] + 128).toByte() * (height / 2f) / 128)
        }
        canvas.drawLines(points, paint)
    }
}
