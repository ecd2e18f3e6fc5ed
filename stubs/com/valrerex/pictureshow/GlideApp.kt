// Stand-in for the GlideApp class Glide 4's annotation processor generates for PictureGlideModule:
// the entry point that starts requests.
package com.valrerex.pictureshow

import android.app.Fragment
import android.content.Context
import android.view.View

object GlideApp {
    @JvmStatic
    fun with(context: Context) = GlideRequests(context)

    @JvmStatic
    fun with(fragment: Fragment) = GlideRequests(fragment.context)

    @JvmStatic
    fun with(view: View) = GlideRequests(view.context)
}
