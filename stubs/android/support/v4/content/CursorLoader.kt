// Stand-in for the support library 27 class android.support.v4.content.CursorLoader: the framework
// android.content.CursorLoader (same constructors), run by our LoaderManager.
package android.support.v4.content

typealias CursorLoader = android.content.CursorLoader
