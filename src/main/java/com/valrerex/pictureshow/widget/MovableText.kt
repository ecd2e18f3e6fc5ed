/*
 * A movable text label: an EditText framed by a delete handle and a rotation handle, both hidden
 * until enableOptions is called. onInterceptTouchEvent records the ACTION_DOWN point and decides
 * whether the gesture is a rotation or, past the touch slop, a move; onTouchEvent then animates
 * the frame, and on ACTION_UP writes x, y or rotation into textModel and calls afterMoving.
 * textModel is shared both ways: typing writes its text, and updateItSelf pushes all of it back
 * into the view. Each change is reported through listener, which may be null.
 */
package com.valrerex.pictureshow.widget

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.valrerex.pictureshow.R
import com.valrerex.pictureshow.TextModel

class MovableText : FrameLayout {
    /**
     * The raw screen point of ACTION_DOWN, used only to measure the drag distance against the
     * touch slop.
     */
    private var startX: Float = 0F
    private var startY: Float = 0F
    /**
     * Rotation points in raw screen coordinates: the current finger, the frame centre and the
     * finger at ACTION_DOWN. They are set only when the down lands on the rotation handle.
     */
    private var pointRotation: PointF? = null
    private var pointCenter: PointF? = null
    private var pointRotationStart: PointF? = null
    /**
     * Each move sets rotationStart plus the angle swept since the down, so small steps do not add
     * up errors.
     */
    private var rotationStart: Float = 0F
    /**
     * Offset from the finger to the view's x and y at ACTION_DOWN, so a drag keeps the grab point
     * under the finger.
     */
    private var dX = 0f
    private var dY = 0f

    /**
     * At most one is true per gesture, because a rotation returns before isMoving can be set;
     * ACTION_DOWN resets both.
     */
    private var isRotation = false
    private var isMoving = false

    var listener: MovableTextListener? = null

    private lateinit var et: EditText
    private lateinit var ivDelete: ImageView
    private lateinit var ivRotation: ImageView
    private var vc: ViewConfiguration? = null
    /**
     * Handle side in pixels; half of it is the margin around the text, so the handles overlap the
     * text's corners.
     */
    private var sizeTSquare = 0
    /**
     * Replacing the model does not refresh the view; updateItSelf has to follow.
     */
    var textModel: TextModel = TextModel()

    interface MovableTextListener {
        fun onRemoveText(movableText: MovableText)
        fun onFocusText(movableText: MovableText, hasFocus: Boolean)
        fun afterMoving(movableText: MovableText)
        fun onContentChanged(movableText: MovableText)
    }

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    /**
     * Same frame as MovableSticker: the editable text sits inside half-handle margins, the delete
     * handle on the top start corner and the rotation handle on the top end corner.
     */
    private fun init() {
        vc = ViewConfiguration.get(context)
        sizeTSquare = resources.getDimensionPixelSize(R.dimen.square_label_icon)
        et = EditText(context)
        et.onFocusChangeListener =
            OnFocusChangeListener { v, hasFocus ->
                listener?.onFocusText(this@MovableText, hasFocus)
            }
        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // This also runs for the setText in updateItSelf, so the listener hears changes
                // made in code as well.
                textModel.text = s.toString()
                listener?.onContentChanged(this@MovableText)
            }
        })

        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(sizeTSquare / 2, sizeTSquare / 2, sizeTSquare / 2, sizeTSquare / 2)
        addView(et, layoutParams)

        //IV delete
        ivDelete = ImageView(context)
        ivDelete.setOnClickListener { listener?.onRemoveText(this@MovableText) }
        ivDelete.setBackgroundResource(R.drawable.solid_circle)
        ivDelete.setImageResource(R.drawable.ic_close_white_24dp)
        val paramsIvDelete = LayoutParams(sizeTSquare, sizeTSquare, Gravity.TOP or Gravity.START)
        addView(ivDelete, paramsIvDelete)

        //IV rotation
        ivRotation = ImageView(context)
        ivRotation.setOnClickListener {

        }
        ivRotation.setBackgroundResource(R.drawable.solid_circle)
        ivRotation.setImageResource(R.drawable.ic_loop_white_24dp)
        val paramsIvRotation = LayoutParams(sizeTSquare, sizeTSquare, Gravity.TOP or Gravity.END)
        addView(ivRotation, paramsIvRotation)
        // The handles start hidden, and while hidden they cannot start a rotation.
        disableOptions()
    }

    fun disableOptions() {
        ivRotation.visibility = View.GONE
        ivDelete.visibility = View.GONE
    }

    fun enableOptions() {
        ivRotation.visibility = View.VISIBLE
        ivDelete.visibility = View.VISIBLE
    }

    /**
     * Applies the model: text, colours, size in pixels (the unit the renderer draws with), font
     * file, then glides to the stored position and rotation.
     */
    fun updateItSelf() {
        // setText would fire the text watcher again and move the cursor, so an unchanged text is
        // left as it is.
        if (et.text.toString() != textModel.text) {
            et.setText(textModel.text)
        }
        // Color.parseColor throws IllegalArgumentException on a colour string it cannot parse.
        et.setTextColor(Color.parseColor(textModel.color))
        et.setBackgroundColor(Color.parseColor(textModel.bgColor))
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, textModel.size.toFloat())
        // With no font the current typeface stays.
        textModel.font?.let {
            et.typeface = Typeface.createFromFile(it.path)
        }
        // A 100 ms glide to the stored position and angle; x and y are in the parent's
        // coordinates.
        animate().x(textModel.x).y(textModel.y).rotation(textModel.rotation).setDuration(100).start()
    }

    /**
     * A touch on the rotation handle is stolen on the first move; a plain drag only after the
     * touch slop, so taps still reach the text (editing) and the delete handle.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isMoving = false
                startX = ev.rawX
                startY = ev.rawY
                // Example: view x = 100 and rawX = 350 give dX = -250; the finger at rawX = 400
                // then places x at 150.
                dX = x - ev.rawX
                dY = y - ev.rawY

                isRotation = touchDownOnView(ev, ivRotation)
                if (isRotation) {
                    val location = IntArray(2)
                    (parent as View).getLocationOnScreen(location)
                    // The frame centre in raw screen coordinates (parent origin plus position plus
                    // half size), the same space as rawX and rawY, around which the default pivot
                    // turns.
                    val centerX = location[0] + x + width / 2
                    val centerY = location[1] + y + height / 2
                    pointCenter = PointF(centerX, centerY)
                    pointRotationStart = PointF(ev.rawX, ev.rawY)
                    pointRotation = PointF(ev.rawX, ev.rawY)
                    rotationStart = rotation
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // A rotation is stolen on the first move, so the EditText never sees it.
                if (isRotation)
                    return true
                val distanceMove =
                    Math.sqrt(
                        (Math.pow(
                            (ev.rawX - startX).toDouble(),
                            2.0
                        ) + Math.pow((ev.rawY - startY).toDouble(), 2.0))
                    )
                val touchSlop = vc?.scaledTouchSlop
                // Example: slop 24 px with the finger moved 15 right and 20 down gives a distance
                // of 25, and the move starts.
                if (distanceMove > touchSlop!!) {
                    isMoving = true
                    return true
                }
            }
        }

        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.actionMasked) {
            // The model is written back only on release.
            MotionEvent.ACTION_UP -> {
                // Only the gesture that just ended is written; a tap leaves the model untouched.
                if (isMoving) {
                    textModel.x = x
                    textModel.y = y
                    listener?.afterMoving(this)
                }
                if (isRotation) {
                    textModel.rotation = rotation
                    listener?.afterMoving(this)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (isRotation) {
                    pointRotation?.set(event.rawX, event.rawY)
                    // The angle from the centre-to-start line to the centre-to-finger line.
                    val degree = angleBetweenLines(
                        pointRotationStart!!.x,
                        pointRotationStart!!.y,
                        pointCenter!!.x, pointCenter!!.y,
                        pointRotation!!.x,
                        pointRotation!!.y,
                        pointCenter!!.x,
                        pointCenter!!.y
                    )
                    // Duration 0 applies the angle at once, through the same animator as
                    // updateItSelf.
                    animate().rotation(rotationStart + degree).setDuration(0).start()
                    return true
                } else if (isMoving) {
                    val parent = parent as View
                    val parentWidth = parent.width
                    val parentHeight = parent.height
                    var newX =
                        Math.max(0F - sizeTSquare / 2, event.rawX + dX)
                    newX = Math.min((parentWidth - width + sizeTSquare / 2).toFloat(), newX)
                    var newY =
                        Math.max(0F - sizeTSquare / 2, event.rawY + dY)
                    newY = Math.min((parentHeight - height + sizeTSquare / 2).toFloat(), newY)
                    animate().x(newX).y(newY).setDuration(0).start()
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Hit test in raw screen coordinates, against the handle's visible rect on screen.
     */
    private fun touchDownOnView(ev: MotionEvent, view: View): Boolean {
        // A hidden handle keeps its last bounds, so it must be visible to count.
        val outRect = Rect()
        return view.visibility == View.VISIBLE && view.getGlobalVisibleRect(outRect) &&
                outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }

    /**
     * Returns the signed angle in degrees from the first line (s to f) to the second (ns to nf).
     * With y pointing down, a positive value means clockwise, which matches View.rotation.
     */
    private fun angleBetweenLines(
        fX: Float,
        fY: Float,
        sX: Float,
        sY: Float,
        nfX: Float,
        nfY: Float,
        nsX: Float,
        nsY: Float
    ): Float {
        val angle1 = Math.atan2((fY - sY).toDouble(), (fX - sX).toDouble())
        val angle2 = Math.atan2((nfY - nsY).toDouble(), (nfX - nsX).toDouble())

        // Example: angle1 = 170 and angle2 = -170 give -340, which becomes 20 after adding 360,
        // the short way round.
        var angle = Math.toDegrees(angle2 - angle1).toFloat() % 360
        if (angle < -180.0f) angle += 360.0f
        if (angle > 180.0f) angle -= 360.0f
        return angle
    }
}
