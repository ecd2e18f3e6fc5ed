// Stand-in for the support library 27 class android.support.animation.DynamicAnimation: a small
// working replacement with only the members this app calls. A frame clock (TimeAnimator) steps the
// physics of the subclass and writes the value into the view property until it comes to rest.
package android.support.animation

import android.animation.TimeAnimator
import android.util.Property
import android.view.View

abstract class DynamicAnimation<T : DynamicAnimation<T>>(
    private val view: View,
    private val property: Property<View, Float>
) {

    companion object {
        /**
         * These are the framework View properties; the library's X and Y are its own ViewProperty
         * type.
         */
        @JvmField val X: Property<View, Float> = View.X
        @JvmField val Y: Property<View, Float> = View.Y
    }

    protected var value = 0f
    protected var velocity = 0f
    private var clock: TimeAnimator? = null

    open fun start() {
        if (clock != null) return
        value = property.get(view)
        clock = TimeAnimator().apply {
            setTimeListener { _, _, deltaTime ->
                // Small fixed steps keep stiff springs stable whatever the frame time is.
                var left = deltaTime / 1000f
                var done = false
                while (left > 0f && !done) {
                    val dt = Math.min(left, 0.004f)
                    done = step(dt)
                    left -= dt
                }
                property.set(view, value)
                if (done) this@DynamicAnimation.cancel()
            }
            start()
        }
    }

    fun cancel() {
        clock?.cancel()
        clock = null
    }

    /** Advances the value and velocity by dt seconds; true once the animation has come to rest. */
    protected abstract fun step(dt: Float): Boolean
}
