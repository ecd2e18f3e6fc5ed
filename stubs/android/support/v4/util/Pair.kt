// Stand-in for the support library 27 class android.support.v4.util.Pair: the framework
// android.util.Pair (same create, first, second).
package android.support.v4.util

typealias Pair<F, S> = android.util.Pair<F, S>
