// Stand-in for the support library 27 class android.support.v4.app.LoaderManager: a small working
// replacement that runs the loaders on the framework android.app.LoaderManager it wraps.
package android.support.v4.app

import android.content.Loader
import android.os.Bundle
import java.io.FileDescriptor
import java.io.PrintWriter

class LoaderManager(private val lm: android.app.LoaderManager) : android.app.LoaderManager() {

    interface LoaderCallbacks<D> : android.app.LoaderManager.LoaderCallbacks<D>

    override fun <D> initLoader(id: Int, args: Bundle?, callback: android.app.LoaderManager.LoaderCallbacks<D>): Loader<D> =
            lm.initLoader(id, args, callback)

    override fun <D> restartLoader(id: Int, args: Bundle?, callback: android.app.LoaderManager.LoaderCallbacks<D>): Loader<D> =
            lm.restartLoader(id, args, callback)

    override fun destroyLoader(id: Int) = lm.destroyLoader(id)

    override fun <D> getLoader(id: Int): Loader<D>? = lm.getLoader(id)

    override fun dump(prefix: String?, fd: FileDescriptor?, writer: PrintWriter?, args: Array<out String>?) = lm.dump(prefix, fd, writer, args)
}
