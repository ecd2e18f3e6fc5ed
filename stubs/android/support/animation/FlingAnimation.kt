// Stand-in for the support library 27 class android.support.animation.FlingAnimation: a small
// working replacement with only the members this app calls. The start velocity decays exponentially
// with the friction until it is below about a pixel per frame.
package android.support.animation

import android.util.Property
import android.view.View

class FlingAnimation(view: View, property: Property<View, Float>) :
    DynamicAnimation<FlingAnimation>(view, property) {

    private var friction = 1f

    fun setFriction(friction: Float): FlingAnimation {
        this.friction = friction
        return this
    }

    override fun step(dt: Float): Boolean {
        value += velocity * dt
        velocity *= Math.exp(-4.2 * friction * dt).toFloat()
        return Math.abs(velocity) < 62.5f
    }
}
