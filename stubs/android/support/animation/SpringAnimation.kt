// Stand-in for the support library 27 class android.support.animation.SpringAnimation: a small
// working replacement with only the members this app calls. It moves the property along a damped
// spring towards spring.finalPosition and stops there.
package android.support.animation

import android.util.Property
import android.view.View

class SpringAnimation(view: View, property: Property<View, Float>) :
    DynamicAnimation<SpringAnimation>(view, property) {

    /**
     * Always set here; the library's starts null.
     */
    val spring = SpringForce()

    /** Retargets a running spring, or starts it towards finalPosition. */
    fun animateToFinalPosition(finalPosition: Float) {
        spring.finalPosition = finalPosition
        start()
    }

    override fun step(dt: Float): Boolean {
        velocity += spring.acceleration(value, velocity) * dt
        value += velocity * dt
        if (Math.abs(velocity) < 1f && Math.abs(value - spring.finalPosition) < 0.5f) {
            value = spring.finalPosition
            velocity = 0f
            return true
        }
        return false
    }
}
