// Stand-in for the support library 27 class android.support.transition.TransitionManager: the
// framework android.transition.TransitionManager (beginDelayedTransition).
package android.support.transition

typealias TransitionManager = android.transition.TransitionManager
