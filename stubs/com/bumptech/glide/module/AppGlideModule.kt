// Stand-in for Glide 4's com.bumptech.glide.module.AppGlideModule: the base of the app's Glide module;
// by default it changes no option.
package com.bumptech.glide.module

import android.content.Context
import com.bumptech.glide.GlideBuilder

abstract class AppGlideModule {
    open fun applyOptions(context: Context, builder: GlideBuilder) {
    }
}
