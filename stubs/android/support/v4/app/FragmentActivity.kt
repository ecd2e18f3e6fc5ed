// Stand-in for the support library 27 class android.support.v4.app.FragmentActivity: a small
// working replacement with only the members this app calls, on top of the framework Activity.
package android.support.v4.app

import android.app.Activity

open class FragmentActivity : Activity() {

    val supportFragmentManager by lazy { SupportFragmentManager(fragmentManager) }
}
