/*
 * Makes a floating action button draggable by touch, kept inside its parent, with an optional
 * listener told each new position. Every constructor runs init, which makes the button its own
 * touch listener and prepares the slop config and fling animations. On a down event it records the
 * pointer's raw coordinates and the pointer-to-view offset. Each move adds that offset to the new
 * raw position and clamps the result. On up, travel under the touch slop on both axes counts as a
 * click. Other actions go to the default touch handling.
 */
package com.valrerex.pictureshow.widget

import android.content.Context
import android.support.animation.DynamicAnimation
import android.support.animation.FlingAnimation
import android.support.design.widget.FloatingActionButton
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration

class MovableFloatingActionButton : FloatingActionButton, View.OnTouchListener {

    /**
     * Receives the clamped X and Y after every move.
     */
    interface FloatingActionButtonListener {
        fun onFloatingButtonMoving(x: Float, y: Float)
    }
    /**
     * When null, moves happen with no notification.
     */
    var listener: FloatingActionButtonListener? = null

    constructor(context: Context): super(context) {
        init()
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Raw screen position at down; compared with the up position to tell a click from a drag.
     */
    private var downRawX: Float = 0f
    private var downRawY: Float = 0f
    /**
     * Offset from pointer to view edge, so the grab point stays under the finger. For example,
     * view.x 100 and rawX 300 give dX -200; a pointer at 350 then puts the view at 150.
     */
    private var dX: Float = 0f
    private var dY: Float = 0f
    /**
     * Lives from down to up and is recycled on up.
     */
    private var velocityTracker: VelocityTracker? = null
    private lateinit var vc: ViewConfiguration
    private lateinit var flingX: FlingAnimation
    private lateinit var flingY: FlingAnimation

    private fun init() {
        setOnTouchListener(this)
        // Supplies scaledTouchSlop for the click test on up.
        vc = ViewConfiguration.get(context)
        // Fling animations on the X and Y properties, each with friction 1.1.
        flingX = FlingAnimation(this, DynamicAnimation.X).setFriction(1.1f)
        flingY = FlingAnimation(this, DynamicAnimation.Y).setFriction(1.1f)
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {

        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = motionEvent.rawX
                downRawY = motionEvent.rawY
                dX = view.x - downRawX
                dY = view.y - downRawY

                // A tracker left by a cancelled gesture goes back to the pool first.
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain()

                return true
            }

            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(motionEvent)
                // 1000 makes velocities pixels per second.
                velocityTracker?.computeCurrentVelocity(1000)

                val viewWidth = view.width
                val viewHeight = view.height
                // The parent must be a View, since its width and height set the bounds.
                val viewParent = view.parent as View
                val parentWidth = viewParent.width
                val parentHeight = viewParent.height
                val newX = motionEvent.rawX + dX
                val left = 0f
                val right = parentWidth - viewWidth.toFloat()
                val newY = motionEvent.rawY + dY
                val top = 0f
                val bottom = parentHeight - viewHeight.toFloat()
                // Keep the button inside the parent's bounds
                val finalX = Math.min(right, Math.max(left, newX))
                // For example, a parent width of 1080 and a button width of 168 give right = 912.
                // A newX of 1000 becomes 912, and -20 becomes 0.
                val finalY = Math.min(bottom, Math.max(top, newY))
                // Zero duration moves the button at once, with no easing.
                view.animate().x(finalX).y(finalY).setDuration(0).start()
                listener?.onFloatingButtonMoving(finalX, finalY)
                return true
            }

            MotionEvent.ACTION_UP -> {

                val velocityX = velocityTracker?.xVelocity
                val velocityY = velocityTracker?.yVelocity


                // Clearing the field lets the next down obtain a fresh tracker.
                velocityTracker?.recycle()
                velocityTracker = null

                val upRawX = motionEvent.rawX
                val upRawY = motionEvent.rawY
                // A drag beyond the slop skips performClick and still returns true, consuming the
                // event.
                var isClick = true

                val upDX = upRawX - downRawX
                val upDY = upRawY - downRawY

                // Movement within the touch slop counts as a click
                if (Math.abs(upDX) < vc.scaledTouchSlop && Math.abs(upDY) < vc.scaledTouchSlop) {
                    // Returns true only if a click listener handled it.
                    isClick = performClick()
                }

               return isClick
            }

            else -> return super.onTouchEvent(motionEvent)
        }
    }
}
