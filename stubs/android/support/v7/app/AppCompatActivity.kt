// Stand-in for the support library 27 class android.support.v7.app.AppCompatActivity: a small working
// replacement with only the members this app calls (a FragmentActivity on the framework Activity).
package android.support.v7.app

import android.support.v4.app.FragmentActivity

/**
 * Adds nothing to FragmentActivity, unlike the library class.
 */
open class AppCompatActivity : FragmentActivity()
