// Stand-in for the support library 27 class android.support.v4.app.FragmentManager: the framework
// android.app.FragmentManager (Fragment.getChildFragmentManager is final there, so the type must be
// the same), plus SupportFragmentManager, what FragmentActivity.supportFragmentManager returns: the
// members the activities call, handing the app's support Fragments back with their own type.
package android.support.v4.app

import android.app.FragmentTransaction
import android.os.Bundle

typealias FragmentManager = android.app.FragmentManager

class SupportFragmentManager(private val fm: FragmentManager) {
    fun getFragment(bundle: Bundle, key: String): Fragment? = fm.getFragment(bundle, key) as Fragment?
    fun putFragment(bundle: Bundle, key: String, fragment: android.app.Fragment) = fm.putFragment(bundle, key, fragment)
    fun beginTransaction(): FragmentTransaction = fm.beginTransaction()
    fun findFragmentById(id: Int): android.app.Fragment? = fm.findFragmentById(id)
}
