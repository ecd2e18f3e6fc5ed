// Stand-in for the support library 27 class android.support.v4.view.ViewConfigurationCompat: a small
// working replacement with only the members this app calls, forwarding to the API 27 class.
package android.support.v4.view

import android.content.Context
import android.view.ViewConfiguration

object ViewConfigurationCompat {

    @JvmStatic
    fun getScaledVerticalScrollFactor(config: ViewConfiguration, context: Context): Float = config.scaledVerticalScrollFactor
}
