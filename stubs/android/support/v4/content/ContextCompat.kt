// Stand-in for the support library 27 class android.support.v4.content.ContextCompat: a small
// working replacement with only the members this app calls, forwarding to the API 27 Context.
package android.support.v4.content

import android.content.Context
import android.graphics.drawable.Drawable

object ContextCompat {

    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    @JvmStatic
    fun getColor(context: Context, id: Int): Int = context.getColor(id)

    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)
}
