// Stand-in for the support library 27 class android.support.v4.app.DialogFragment: a small working
// replacement with only the members this app calls. Like the library's, it is a support Fragment:
// shown with show(manager, tag) it puts its view into a Dialog; added into a container it is a plain
// embedded fragment.
package android.support.v4.app

import android.app.Dialog
import android.os.Bundle

open class DialogFragment : Fragment() {

    private var dialog: Dialog? = null

    open fun show(manager: FragmentManager, tag: String?) {
        manager.beginTransaction().add(this, tag).commit()
    }

    open fun dismiss() {
        val shown = dialog
        dialog = null
        shown?.dismiss()
        // This allows state loss; the library's dismiss() uses commit() and throws once state is
        // saved.
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }

    open fun onCreateDialog(savedInstanceState: Bundle?): Dialog = Dialog(activity)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Added without a container (id 0) means shown as a dialog, as the library decides it.
        if (id == 0) {
            dialog = onCreateDialog(savedInstanceState).apply {
                view?.let { setContentView(it) }
                setOnDismissListener { if (dialog != null) this@DialogFragment.dismiss() }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.show()
    }

    override fun onStop() {
        super.onStop()
        dialog?.hide()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val shown = dialog
        dialog = null
        shown?.dismiss()
    }
}
