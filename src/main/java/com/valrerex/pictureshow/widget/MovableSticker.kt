/*
 * Shows a sticker image with three round handles (delete, scale, rotate) and lets the user drag,
 * resize or turn it by touch while keeping a StickerModel in step. On ACTION_DOWN,
 * onInterceptTouchEvent checks whether the press landed on a handle, using raw screen coordinates,
 * and saves the starting state. On ACTION_MOVE it takes the gesture for a handle at once, or for a
 * drag once the finger passes touch slop. onTouchEvent then applies the live change, and on
 * ACTION_UP writes the final value into model and calls afterAnAction. update() works the other
 * way, pushing model into the views, and the touch fields only hold valid data after an
 * intercepted ACTION_DOWN.
 */
package com.valrerex.pictureshow.widget

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import com.valrerex.pictureshow.R
import com.valrerex.pictureshow.StickerModel

class MovableSticker : FrameLayout {
    /**
     * Raw screen position of the finger at ACTION_DOWN; the scale offset and the drag slop are
     * both measured from it.
     */
    private var startX:Float = 0F
    private var startY:Float = 0F
    /**
     * Image layout size at the press, captured only when the scale handle is hit.
     */
    private var startW = 0
    private var startH = 0
    /**
     * Rotation points in raw screen coordinates: pointCenter is the pivot, pointRotationStart the
     * press and pointRotation the current finger.
     */
    private var pointRotation:PointF? = null
    private var pointCenter: PointF? = null
    private var pointRotationStart:PointF? = null
    /**
     * Rotation at the press; the gesture's angle is added to it, so turning is relative to the
     * start.
     */
    private var rotationStart: Float = 0F
    /**
     * Offset from finger to view origin, so the grab point stays under the finger: view x 100 and
     * rawX 150 give -50, and the finger at 200 puts x at 150.
     */
    private  var dX = 0f
    private  var dY = 0f

    /**
     * Each flag is reset at every ACTION_DOWN; onTouchEvent checks scaling before rotation, and
     * isMoving only becomes true when no handle was hit.
     */
    private var isScaling = false
    private var isRotation = false
    private var isMoving = false

    var listener: MovableStickerListener? = null

    private lateinit var iv: ImageView
    private lateinit var ivDelete: ImageView
    private lateinit var ivScale: ImageView
    private lateinit var ivRotation: ImageView
    private var vc: ViewConfiguration? = null
    /**
     * Handle size in pixels; the image gets half of it as margin, so each handle sits centred on
     * an image corner.
     */
    private var sizeTSquare = 0
    private var sizeSquarePadding = 0
    /**
     * Read by update() and written at the end of each gesture.
     */
    var model: StickerModel = StickerModel()

    interface MovableStickerListener {
        fun onFocusSticker(movableSticker: MovableSticker, hasFocus: Boolean)
        fun onRemoveSticker(movableSticker: MovableSticker)
        fun afterAnAction(movableSticker: MovableSticker)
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
     * The image is added first so FrameLayout draws the handles on top of it; the handles start
     * hidden until enableOptions.
     */
    private fun init() {
        vc = ViewConfiguration.get(context)
        sizeTSquare = resources.getDimensionPixelSize(R.dimen.square_label_icon)
        sizeSquarePadding = resources.getDimensionPixelSize(R.dimen.square_padding)
        iv = ImageView(context)
        iv.isFocusable = true
        iv.isFocusableInTouchMode = true
        // Focus changes of the image are how the listener learns the sticker was selected or
        // deselected.
        iv.onFocusChangeListener =
            OnFocusChangeListener { v, hasFocus ->
                listener?.onFocusSticker(this@MovableSticker, hasFocus)
            }

        // Setting a click listener makes the image clickable, so it consumes ACTION_DOWN and the
        // rest of the gesture still passes through onInterceptTouchEvent.
        iv.setOnClickListener {

        }

        iv.setBackgroundResource(R.drawable.bg_sticker)
        iv.scaleType = ImageView.ScaleType.FIT_XY

        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(sizeTSquare / 2, sizeTSquare / 2, sizeTSquare / 2, sizeTSquare / 2)
        addView(iv, layoutParams)

        //IV delete
        ivDelete = ImageView(context)
        ivDelete.setOnClickListener { listener?.onRemoveSticker(this@MovableSticker) }
        ivDelete.setBackgroundResource(R.drawable.solid_circle)
        ivDelete.setImageResource(R.drawable.ic_close_white_24dp)
        // Delete sits top-start, scale bottom-end and rotation top-end, matching the corners the
        // touch code hit-tests.
        val paramsIvDelete = LayoutParams(sizeTSquare, sizeTSquare, Gravity.TOP or Gravity.START)
        addView(ivDelete, paramsIvDelete)

        //IV scale
        ivScale = ImageView(context)
        ivScale.setOnClickListener {

        }
        ivScale.setBackgroundResource(R.drawable.solid_circle)
        ivScale.setImageResource(R.drawable.ic_expand_1)
        val paramsIvScale = LayoutParams(sizeTSquare, sizeTSquare, Gravity.BOTTOM or Gravity.END)
        addView(ivScale, paramsIvScale)
        // Only the scale handle gets inner padding.
        ivScale.setPadding(
            sizeSquarePadding,
            sizeSquarePadding,
            sizeSquarePadding,
            sizeSquarePadding
        )

        //IV rotation
        ivRotation = ImageView(context)
        ivRotation.setOnClickListener {

        }
        ivRotation.setBackgroundResource(R.drawable.solid_circle)
        ivRotation.setImageResource(R.drawable.ic_loop_white_24dp)
        val paramsIvRotation = LayoutParams(sizeTSquare, sizeTSquare, Gravity.TOP or Gravity.END)
        addView(ivRotation, paramsIvRotation)
        disableOptions()
    }

    fun disableOptions() {
        ivRotation.visibility = View.GONE
        ivScale.visibility = View.GONE
        ivDelete.visibility = View.GONE
    }

    fun enableOptions() {
        ivRotation.visibility = View.VISIBLE
        ivScale.visibility = View.VISIBLE
        ivDelete.visibility = View.VISIBLE
    }

    fun update() {
        val resources = context.resources
        // Finds the drawable by its resource name in model; getIdentifier returns 0 when no
        // drawable has that name.
        val resId = resources.getIdentifier(model.resName, "drawable", context.packageName)

        iv.setImageResource(resId)
        // The cast holds because the image was added with FrameLayout.LayoutParams in init.
        val params = iv.layoutParams as LayoutParams
        params.width = model.width
        params.height = model.height
        iv.layoutParams = params
        // Position and rotation animate over 100 ms, while the size change applies on the next
        // layout.
        animate().x(model.x).y(model.y).rotation(model.rotation).setDuration(100).start()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isMoving = false
                startX = ev.rawX
                startY = ev.rawY
                dX = x - ev.rawX
                dY = y - ev.rawY

                // check touch on scale
                isScaling = touchDownOnView(ev, ivScale)
                if (isScaling) {
                    startW = iv.layoutParams.width
                    startH = iv.layoutParams.height
                }
                // check touch on rotation
                isRotation = touchDownOnView(ev, ivRotation)
                if (isRotation) {
                    val location = IntArray(2)
                    (parent as View).getLocationOnScreen(location)
                    // The centre is taken from the screen location of the parent plus this
                    // container's unrotated position, in the same raw coordinate space as the
                    // event, so the angle math can compare them directly. Rotation turns the view
                    // about its centre, so the centre does not move with it.
                    val centerX = location[0] + x + width / 2
                    val centerY = location[1] + y + height / 2
                    pointCenter = PointF(centerX, centerY)
                    pointRotationStart =
                        PointF(ev.rawX, ev.rawY)
                    pointRotation = PointF(ev.rawX, ev.rawY)
                    rotationStart = rotation
                }
            }
            MotionEvent.ACTION_UP -> {

            }
            MotionEvent.ACTION_MOVE -> {
                // Returning true takes the gesture from the child, so later events go to
                // onTouchEvent.
                if (isScaling || isRotation)
                    return true
                // Straight-line distance from the press: a move of 6 px across and 8 px down gives
                // 10.
                var distanceMove =
                    Math.sqrt(
                        (Math.pow(
                            (ev.rawX - startX).toDouble(),
                            2.0
                        ) + Math.pow((ev.rawY - startY).toDouble(), 2.0))
                    )
                val touchSlop = vc?.scaledTouchSlop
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
            MotionEvent.ACTION_DOWN -> {

            }
            MotionEvent.ACTION_UP -> {
                // The change is only written to model and reported once the finger lifts.
                if (isMoving) {
                    model.x = x
                    model.y = y
                    listener?.afterAnAction(this)
                }
                if (isScaling) {
                    // Stores the laid-out size of the image rather than the layout params.
                    model.width = iv.width
                    model.height = iv.height
                    listener?.afterAnAction(this)
                }
                if (isRotation) {
                    model.rotation = rotation
                    listener?.afterAnAction(this)
                }

            }
            MotionEvent.ACTION_MOVE -> {
                if (isScaling) {
                    // New size is the size at press plus the raw finger offset, e.g. start width
                    // 200 and finger moved 50 px right gives width 250; a drag far enough left or
                    // up stops at one pixel.
                    val newWidth = startW + (event.rawX - startX)
                    val newHeight = startH + (event.rawY - startY)
                    Log.d("StickerDebug", "newWidth: $newWidth")
                    val layoutParams = iv.layoutParams as LayoutParams
                    layoutParams.width = newWidth.toInt().coerceAtLeast(1)
                    layoutParams.height = newHeight.toInt().coerceAtLeast(1)
                    iv.layoutParams = layoutParams
                    return true
                } else if (isRotation) {
                    pointRotation?.set(event.rawX, event.rawY)
                    // Angle between the press and the current finger, both seen from the centre.
                    val degree = angleBetweenLines(
                        pointRotationStart!!.x,
                        pointRotationStart!!.y,
                        pointCenter!!.x, pointCenter!!.y,
                        pointRotation!!.x,
                        pointRotation!!.y,
                        pointCenter!!.x,
                        pointCenter!!.y
                    )
                    // A zero duration applies the rotation at once on each move.
                    animate().rotation(rotationStart + degree).setDuration(0).start()
                    return true
                } else if (isMoving) {
                    // Keeps the image inside the parent while letting the handles overhang by half
                    // their size: a parent 1000 wide, a sticker 300 wide and a handle of 40 allow
                    // x from -20 to 720. The bounds use the unrotated width and height.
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
     * The int cast truncates the raw point before the containment check.
     */
    private fun touchDownOnView(ev: MotionEvent, view: View): Boolean {
        val outRect = Rect()
        view.getGlobalVisibleRect(outRect)
        return outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }

    /**
     * Returns how far the second line's direction is turned from the first's, in degrees within
     * -180 to 180. With y growing downward, a positive result is clockwise, the same sense as View
     * rotation. For example, (1,0) to (0,1) from the centre gives 0° and 90°, so the result is 90.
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

        var angle = Math.toDegrees(angle2 - angle1).toFloat() % 360
        // The remainder lies between -360 and 360, and these steps fold it into the half turn, so
        // -270 becomes 90.
        if (angle < -180.0f) angle += 360.0f
        if (angle > 180.0f) angle -= 360.0f
        return angle
    }
}
