// Stand-in for the support library 27 class android.support.v4.content.Loader: the framework
// android.content.Loader, which the framework LoaderManager behind our LoaderManager runs.
package android.support.v4.content

typealias Loader<D> = android.content.Loader<D>
