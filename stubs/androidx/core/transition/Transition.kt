// Stand-in for core-ktx 0.3 androidx.core.transition.addListener: adds to a framework
// android.transition.Transition (the type of Window.sharedElementEnterTransition and of the support
// stand-ins) a listener made of the given lambdas.
package androidx.core.transition

import android.transition.Transition

fun Transition.addListener(
        onEnd: (transition: Transition) -> Unit = {},
        onStart: (transition: Transition) -> Unit = {},
        onCancel: (transition: Transition) -> Unit = {},
        onResume: (transition: Transition) -> Unit = {},
        onPause: (transition: Transition) -> Unit = {}
): Transition.TransitionListener {
    val listener = object : Transition.TransitionListener {
        override fun onTransitionEnd(transition: Transition) = onEnd(transition)
        override fun onTransitionStart(transition: Transition) = onStart(transition)
        override fun onTransitionCancel(transition: Transition) = onCancel(transition)
        override fun onTransitionResume(transition: Transition) = onResume(transition)
        override fun onTransitionPause(transition: Transition) = onPause(transition)
    }
    addListener(listener)
    return listener
}
