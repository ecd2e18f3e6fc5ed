// Stand-in for the support library 27 class android.support.v4.app.ActivityCompat: a small working
// replacement with only the members this app calls, forwarding to the API 27 Activity.
package android.support.v4.app

import android.app.Activity

object ActivityCompat {

    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
