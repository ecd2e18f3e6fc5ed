// Stand-in for the support library 27 class android.support.transition.Slide: the framework
// android.transition.Slide.
package android.support.transition

typealias Slide = android.transition.Slide
