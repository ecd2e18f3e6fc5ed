// Stand-in for core-ktx 0.3 androidx.core.animation.doOnEnd: runs the action when the framework
// Animator ends.
package androidx.core.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

fun Animator.doOnEnd(action: (animator: Animator) -> Unit): Animator.AnimatorListener {
    val listener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animator: Animator) = action(animator)
    }
    addListener(listener)
    return listener
}
