// Stand-in for the support library 27 class android.support.v4.view.ViewCompat: a small working
// replacement with only the members this app calls, forwarding to the API 27 View.
package android.support.v4.view

import android.view.View

object ViewCompat {

    @JvmStatic
    fun setTransitionName(view: View, transitionName: String?) {
        view.transitionName = transitionName
    }
}
