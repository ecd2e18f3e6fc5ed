// Stand-in for the support library 27 class android.support.v4.app.Fragment: a small working
// replacement with only the members this app calls, on top of the framework android.app.Fragment.
package android.support.v4.app

import android.app.Activity
import android.view.View

open class Fragment : android.app.Fragment() {

    /**
     * A fresh wrapper on each call, unlike the library.
     */
    override fun getLoaderManager(): LoaderManager = LoaderManager(super.getLoaderManager())

    fun requireActivity(): Activity = activity ?: throw IllegalStateException("Fragment $this not attached to an activity.")

    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
}
