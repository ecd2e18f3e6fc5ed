// Stand-in for the support library 27 class android.support.v4.app.ActivityOptionsCompat: a small
// working replacement with only the members this app calls, holding a framework ActivityOptions.
package android.support.v4.app

import android.app.Activity
import android.app.ActivityOptions
import android.os.Bundle
import android.support.v4.util.Pair
import android.view.View

open class ActivityOptionsCompat(private val options: ActivityOptions) {

    open fun toBundle(): Bundle? = options.toBundle()

    companion object {
        @JvmStatic
        fun makeSceneTransitionAnimation(activity: Activity, sharedElement: View, sharedElementName: String): ActivityOptionsCompat =
                ActivityOptionsCompat(ActivityOptions.makeSceneTransitionAnimation(activity, sharedElement, sharedElementName))

        @JvmStatic
        fun makeSceneTransitionAnimation(activity: Activity, vararg sharedElements: Pair<View, String>): ActivityOptionsCompat =
                ActivityOptionsCompat(ActivityOptions.makeSceneTransitionAnimation(activity, *sharedElements))
    }
}
