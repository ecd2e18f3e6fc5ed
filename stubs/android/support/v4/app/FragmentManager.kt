// Stand-in for the support library 27 class android.support.v4.app.FragmentManager: the framework
// android.app.FragmentManager (Fragment.getChildFragmentManager is final there, so the type must be
// the same), plus SupportFragmentManager, what FragmentActivity.supportFragmentManager returns: it
// hands the app's support Fragments back with their own type.
package android.support.v4.app

import android.app.FragmentTransaction
import android.os.Bundle
import java.io.FileDescriptor
import java.io.PrintWriter

typealias FragmentManager = android.app.FragmentManager

class SupportFragmentManager(private val fm: FragmentManager) : FragmentManager() {
    override fun getFragment(bundle: Bundle, key: String): Fragment = fm.getFragment(bundle, key) as Fragment
    override fun putFragment(bundle: Bundle, key: String, fragment: android.app.Fragment) = fm.putFragment(bundle, key, fragment)
    override fun beginTransaction(): FragmentTransaction = fm.beginTransaction()
    override fun executePendingTransactions() = fm.executePendingTransactions()
    override fun findFragmentById(id: Int): android.app.Fragment? = fm.findFragmentById(id)
    override fun findFragmentByTag(tag: String?): android.app.Fragment? = fm.findFragmentByTag(tag)
    override fun popBackStack() = fm.popBackStack()
    override fun popBackStackImmediate() = fm.popBackStackImmediate()
    override fun popBackStack(name: String?, flags: Int) = fm.popBackStack(name, flags)
    override fun popBackStackImmediate(name: String?, flags: Int) = fm.popBackStackImmediate(name, flags)
    override fun popBackStack(id: Int, flags: Int) = fm.popBackStack(id, flags)
    override fun popBackStackImmediate(id: Int, flags: Int) = fm.popBackStackImmediate(id, flags)
    override fun getBackStackEntryCount() = fm.backStackEntryCount
    override fun getBackStackEntryAt(index: Int): BackStackEntry = fm.getBackStackEntryAt(index)
    override fun addOnBackStackChangedListener(listener: OnBackStackChangedListener) = fm.addOnBackStackChangedListener(listener)
    override fun removeOnBackStackChangedListener(listener: OnBackStackChangedListener) = fm.removeOnBackStackChangedListener(listener)
    override fun getFragments(): List<android.app.Fragment> = fm.fragments
    override fun saveFragmentInstanceState(f: android.app.Fragment): android.app.Fragment.SavedState? = fm.saveFragmentInstanceState(f)
    override fun isDestroyed() = fm.isDestroyed
    override fun registerFragmentLifecycleCallbacks(cb: FragmentLifecycleCallbacks, recursive: Boolean) = fm.registerFragmentLifecycleCallbacks(cb, recursive)
    override fun unregisterFragmentLifecycleCallbacks(cb: FragmentLifecycleCallbacks) = fm.unregisterFragmentLifecycleCallbacks(cb)
    override fun getPrimaryNavigationFragment(): android.app.Fragment? = fm.primaryNavigationFragment
    override fun dump(prefix: String?, fd: FileDescriptor?, writer: PrintWriter?, args: Array<out String>?) = fm.dump(prefix, fd, writer, args)
    override fun isStateSaved() = fm.isStateSaved
}
