// Stand-in for the support library 27 class android.support.v4.widget.SwipeRefreshLayout: a small
// working replacement with only the members this app calls. Pulling down while the content is at its
// top starts a refresh (a ring is drawn at the top while isRefreshing).
package android.support.v4.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.valrerex.pictureshow.R

/**
 * Unlike the library's SwipeRefreshLayout, no spinner follows the finger and the ring drawn while
 * isRefreshing stays still; a refresh starts only on lifting after a pull of more than 64dp.
 */
open class SwipeRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface OnRefreshListener {
        fun onRefresh()
    }

    private var listener: OnRefreshListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val pullDistance = 64 * resources.displayMetrics.density
    private var downY = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
        color = context.resources.getColor(R.color.colorPrimary, null)
    }

    var isRefreshing = false
        set(value) {
            field = value
            invalidate()
        }

    fun setOnRefreshListener(listener: OnRefreshListener?) {
        this.listener = listener
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_MOVE -> return !isRefreshing && ev.y - downY > touchSlop &&
                    getChildAt(0)?.canScrollVertically(-1) != true
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_UP -> if (!isRefreshing && ev.y - downY > pullDistance) {
                isRefreshing = true
                listener?.onRefresh()
            }
        }
        return true
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (isRefreshing) {
            val radius = 12 * resources.displayMetrics.density
            canvas.drawCircle(width / 2f, radius * 2, radius, paint)
        }
    }
}
