// Stand-in for the support library 27 class android.support.animation.SpringForce: a small working
// replacement with only the members this app calls (a spring of unit mass).
package android.support.animation

class SpringForce {

    companion object {
        const val STIFFNESS_LOW = 200f
        private const val STIFFNESS_MEDIUM = 1500f
        private const val DAMPING_RATIO_MEDIUM_BOUNCY = 0.5f
    }

    /**
     * Unchecked here; the library rejects nonpositive stiffness.
     */
    var stiffness = STIFFNESS_MEDIUM
    var dampingRatio = DAMPING_RATIO_MEDIUM_BOUNCY
    var finalPosition = 0f

    /** Acceleration of a unit mass at value moving with velocity. */
    internal fun acceleration(value: Float, velocity: Float): Float =
        -stiffness * (value - finalPosition) - 2 * dampingRatio * Math.sqrt(stiffness.toDouble()).toFloat() * velocity
}
