// Stand-in for the support library 27 class android.support.animation.FlingAnimation: only the
// members this app calls. The app builds its flings but never gives them a velocity or starts them,
// so a started fling is at rest at once.
package android.support.animation

import android.util.Property
import android.view.View

class FlingAnimation(view: View, property: Property<View, Float>) :
    DynamicAnimation<FlingAnimation>(view, property) {

    @Suppress("UNUSED_PARAMETER")
    fun setFriction(friction: Float): FlingAnimation = this

    /**
     * Ends on its first step, unlike the library's fling, which slows under friction.
     */
    override fun step(dt: Float): Boolean = true
}
