// Stand-in for the support library 27 class android.support.design.widget.BottomSheetDialogFragment:
// a small working replacement with only the members this app calls. Shown with show(manager, tag) it
// is a dialog along the bottom of the screen; added into a container it is an embedded fragment.
package android.support.design.widget

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window

open class BottomSheetDialogFragment : DialogFragment() {

    /**
     * Plain Dialog; the library's sheet can be swiped away.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = object : Dialog(activity) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        override fun onStart() {
            super.onStart()
            window.setGravity(Gravity.BOTTOM)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
