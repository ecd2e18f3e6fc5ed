// Stand-in for the support library 27 class android.support.v7.widget.PopupMenu: the framework
// PopupMenu, which has every member this app calls. Kotlin does not reach the framework's nested
// listener through this subclass, so the listener type is named here too.
package android.support.v7.widget

import android.content.Context
import android.view.View

open class PopupMenu(context: Context, anchor: View) : android.widget.PopupMenu(context, anchor) {

    interface OnMenuItemClickListener : android.widget.PopupMenu.OnMenuItemClickListener
}
