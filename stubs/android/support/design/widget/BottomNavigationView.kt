// Stand-in for the support library 27 class android.support.design.widget.BottomNavigationView: a
// small working replacement with only the members this app calls. It inflates app:menu and shows one
// tappable item (icon over title) per menu item; the checked item is drawn opaque, the others faded.
package android.support.design.widget

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import com.valrerex.pictureshow.R

open class BottomNavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface OnNavigationItemSelectedListener {
        fun onNavigationItemSelected(item: MenuItem): Boolean
    }

    companion object {
        // Lets Kotlin callers write OnNavigationItemSelectedListener { item -> ... } as they would
        // for the library's Java interface.
        fun OnNavigationItemSelectedListener(block: (MenuItem) -> Boolean): OnNavigationItemSelectedListener =
            object : OnNavigationItemSelectedListener {
                override fun onNavigationItemSelected(item: MenuItem) = block(item)
            }
    }

    // PopupMenu is only used to get a framework Menu to inflate into.
    val menu: Menu = PopupMenu(context, this).menu
    private var listener: OnNavigationItemSelectedListener? = null
    // Keeps the items' look in step with the menu when a caller checks an item directly.
    private val syncChecked = ViewTreeObserver.OnPreDrawListener {
        // Selection shows only as opacity, 1 against 0.6; the library tints the icon and text.
        for (i in 0 until childCount) getChildAt(i).alpha = if (menu.getItem(i).isChecked) 1f else 0.6f
        true
    }

    var selectedItemId: Int
        get() = (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.isChecked }?.itemId ?: 0
        set(value) {
            menu.findItem(value)?.let { select(it) }
        }

    init {
        orientation = HORIZONTAL
        val a = context.obtainStyledAttributes(attrs, R.styleable.BottomNavigationView)
        val menuRes = a.getResourceId(R.styleable.BottomNavigationView_menu, 0)
        a.recycle()
        // There is no limit here; the library throws when the menu holds more than five items.
        if (menuRes != 0) MenuInflater(context).inflate(menuRes, menu)
        menu.setGroupCheckable(0, true, true)
        if (menu.size() > 0) menu.getItem(0).isChecked = true
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            addView(LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER
                addView(ImageView(context).apply { setImageDrawable(item.icon) })
                addView(TextView(context).apply { text = item.title })
                setOnClickListener { select(item) }
            }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
    }

    fun setOnNavigationItemSelectedListener(listener: OnNavigationItemSelectedListener?) {
        this.listener = listener
    }

    private fun select(item: MenuItem) {
        if (listener?.onNavigationItemSelected(item) != false) item.isChecked = true
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnPreDrawListener(syncChecked)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnPreDrawListener(syncChecked)
        super.onDetachedFromWindow()
    }

    // Like the library, the selected item survives a recreation (rotation) without calling the listener.
    override fun onSaveInstanceState(): Parcelable =
        Bundle().apply { putParcelable("super", super.onSaveInstanceState()); putInt("selected", selectedItemId) }

    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState((state as Bundle).getParcelable("super"))
        menu.findItem(state.getInt("selected"))?.isChecked = true
    }
}
