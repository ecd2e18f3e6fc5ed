// Stand-in for the support library 27 class android.support.design.widget.FloatingActionButton: a
// small working replacement with only the members this app calls. A round 56dp ImageButton in the
// accent colour (unless the layout gives a background) that shows and hides with a scale animation.
package android.support.design.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import com.valrerex.pictureshow.R

open class FloatingActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageButton(context, attrs, defStyleAttr) {

    init {
        if (background == null) {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(context.resources.getColor(R.color.colorAccent, null))
            }
        }
        scaleType = ScaleType.CENTER
        // Only a minimum of 56dp, with no shadow, unlike the library, which also has a 40dp mini
        // size.
        val size = (56 * resources.displayMetrics.density).toInt()
        minimumWidth = size
        minimumHeight = size
    }

    fun show() {
        visibility = View.VISIBLE
        animate().scaleX(1f).scaleY(1f).start()
    }

    fun hide() {
        animate().scaleX(0f).scaleY(0f).withEndAction { visibility = View.GONE }.start()
    }
}
