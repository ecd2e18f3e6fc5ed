// Stand-in for the support library 27 class android.support.v7.widget.helper.ItemTouchHelper: a small
// working replacement with only the members this app calls. A dragged item follows the finger and
// reports onMove each time it passes over a neighbour; an item swiped across half its size, or flung,
// in a direction its flags allow reports onSwiped.
package android.support.v7.widget.helper

import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration

class ItemTouchHelper(private val callback: Callback) : RecyclerView.ItemDecoration() {

    private var recyclerView: RecyclerView? = null
    private var selected: RecyclerView.ViewHolder? = null
    private var actionState = ACTION_STATE_IDLE
    private var initialX = 0f
    private var initialY = 0f
    private var startLeft = 0
    private var startTop = 0
    private var velocityTracker: VelocityTracker? = null
    private var gestureDetector: GestureDetector? = null

    fun attachToRecyclerView(recyclerView: RecyclerView?) {
        // A null argument returns early and keeps the current list. The library detaches from the
        // current list on null, and it removes its decoration and touch listener from an old list
        // before attaching to a new one; this stub does neither.
        if (recyclerView == null || recyclerView === this.recyclerView) return
        this.recyclerView = recyclerView
        recyclerView.addItemDecoration(this)
        recyclerView.addOnItemTouchListener(touchListener)
        gestureDetector = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                val child = recyclerView.findChildViewUnder(e.x, e.y) ?: return
                if (callback.isLongPressDragEnabled()) startDrag(recyclerView.getChildViewHolder(child))
            }
        })
    }

    fun startDrag(viewHolder: RecyclerView.ViewHolder) {
        val rv = recyclerView ?: return
        if (selected == null && dragFlags(rv, viewHolder) != 0) select(viewHolder, ACTION_STATE_DRAG)
    }

    private fun dragFlags(rv: RecyclerView, holder: RecyclerView.ViewHolder) =
            absolute(callback.getMovementFlags(rv, holder) shr (ACTION_STATE_DRAG * DIRECTION_FLAG_COUNT) and ALL_DIRECTIONS)

    private fun swipeFlags(rv: RecyclerView, holder: RecyclerView.ViewHolder) =
            callback.getMovementFlags(rv, holder) shr (ACTION_STATE_SWIPE * DIRECTION_FLAG_COUNT) and ALL_DIRECTIONS

    /** Turns START / END into LEFT / RIGHT for the list's layout direction. */
    private fun absolute(flags: Int): Int {
        val rtl = recyclerView?.layoutDirection == View.LAYOUT_DIRECTION_RTL
        var result = flags and (START or END).inv()
        if (flags and START != 0) result = result or (if (rtl) RIGHT else LEFT)
        if (flags and END != 0) result = result or (if (rtl) LEFT else RIGHT)
        return result
    }

    private fun select(holder: RecyclerView.ViewHolder, state: Int) {
        selected = holder
        actionState = state
        startLeft = holder.itemView.left
        startTop = holder.itemView.top
        recyclerView?.parent?.requestDisallowInterceptTouchEvent(true)
        callback.onSelectedChanged(holder, state)
    }

    private fun release(swipeDirection: Int) {
        val holder = selected ?: return
        val rv = recyclerView ?: return
        selected = null
        actionState = ACTION_STATE_IDLE
        // Here onSwiped and clearView run at once, with no animation, before
        // onSelectedChanged(null, ...). The library reports onSelectedChanged first, animates the
        // item away or back, and calls onSwiped and clearView when that animation ends.
        if (swipeDirection != 0) callback.onSwiped(holder, swipeDirection)
        callback.clearView(rv, holder)
        callback.onSelectedChanged(null, ACTION_STATE_IDLE)
    }

    private fun onMoveEvent(rv: RecyclerView, holder: RecyclerView.ViewHolder, e: MotionEvent) {
        val view = holder.itemView
        var dx = e.x - initialX
        var dy = e.y - initialY
        val flags = if (actionState == ACTION_STATE_DRAG) dragFlags(rv, holder) else absolute(swipeFlags(rv, holder))
        if (flags and LEFT == 0) dx = maxOf(0f, dx)
        if (flags and RIGHT == 0) dx = minOf(0f, dx)
        if (flags and UP == 0) dy = maxOf(0f, dy)
        if (flags and DOWN == 0) dy = minOf(0f, dy)
        view.translationX = startLeft + dx - view.left
        view.translationY = startTop + dy - view.top
        if (actionState != ACTION_STATE_DRAG) return
        // The finger is over another item: step the dragged one there a slot at a time.
        val target = (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull {
            it !== view && e.x >= it.left && e.x < it.right && e.y >= it.top && e.y < it.bottom
        } ?: return
        val to = rv.getChildAdapterPosition(target)
        while (holder.adapterPosition != to && holder.adapterPosition != RecyclerView.NO_POSITION) {
            val step = if (to > holder.adapterPosition) 1 else -1
            val next = rv.findViewHolderForAdapterPosition(holder.adapterPosition + step) ?: return
            // Each neighbour passed gets its own onMove call. The library calls onMove once, with
            // the single target it picks, which need not be adjacent.
            if (!callback.onMove(rv, holder, next)) return
        }
    }

    private fun swipeDirection(rv: RecyclerView, holder: RecyclerView.ViewHolder): Int {
        val view = holder.itemView
        val tracker = velocityTracker ?: return 0
        tracker.computeCurrentVelocity(1000)
        val escape = ESCAPE_VELOCITY_DP * rv.resources.displayMetrics.density
        val flags = swipeFlags(rv, holder)
        val horizontal = Math.abs(view.translationX) > Math.abs(view.translationY)
        val distance = if (horizontal) view.translationX else view.translationY
        val velocity = if (horizontal) tracker.xVelocity else tracker.yVelocity
        val size = if (horizontal) view.width else view.height
        if (distance == 0f || !(Math.abs(distance) >= size * SWIPE_THRESHOLD ||
                        (Math.abs(velocity) >= escape && Math.signum(velocity) == Math.signum(distance)))) return 0
        val direction = if (horizontal) (if (distance > 0) RIGHT else LEFT) else (if (distance > 0) DOWN else UP)
        if (absolute(flags) and direction == 0) return 0
        // Report START / END when the callback asked for them.
        if (flags and direction == 0) {
            val rtl = rv.layoutDirection == View.LAYOUT_DIRECTION_RTL
            return if ((direction == LEFT) != rtl) START else END
        }
        return direction
    }

    private val touchListener = object : RecyclerView.OnItemTouchListener {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            gestureDetector?.onTouchEvent(e)
            val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
            if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                tracker.clear()
                initialX = e.x
                initialY = e.y
            }
            tracker.addMovement(e)
            if (selected == null && e.actionMasked == MotionEvent.ACTION_MOVE && callback.isItemViewSwipeEnabled()) {
                val child = rv.findChildViewUnder(initialX, initialY) ?: return false
                val holder = rv.getChildViewHolder(child)
                val flags = absolute(swipeFlags(rv, holder))
                val dx = e.x - initialX
                val dy = e.y - initialY
                val slop = ViewConfiguration.get(rv.context).scaledTouchSlop
                val direction = when {
                    Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) -> if (dx > 0) RIGHT else LEFT
                    Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx) -> if (dy > 0) DOWN else UP
                    else -> 0
                }
                if (direction != 0 && flags and direction != 0) select(holder, ACTION_STATE_SWIPE)
            }
            if (selected != null && e.actionMasked == MotionEvent.ACTION_MOVE) {
                onMoveEvent(rv, selected!!, e)
            }
            return selected != null
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            gestureDetector?.onTouchEvent(e)
            velocityTracker?.addMovement(e)
            val holder = selected ?: return
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> onMoveEvent(rv, holder, e)
                MotionEvent.ACTION_UP ->
                    release(if (actionState == ACTION_STATE_SWIPE) swipeDirection(rv, holder) else 0)
                MotionEvent.ACTION_CANCEL -> release(0)
            }
        }

    }

    abstract class Callback {
        abstract fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int

        abstract fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean

        abstract fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int)

        open fun isLongPressDragEnabled() = true

        open fun isItemViewSwipeEnabled() = true

        open fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {}

        open fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            viewHolder.itemView.translationX = 0f
            viewHolder.itemView.translationY = 0f
        }

        companion object {
            /** Idle flags in the lowest byte, then swipe flags, then drag flags. */
            @JvmStatic
            fun makeMovementFlags(dragFlags: Int, swipeFlags: Int) =
                    (swipeFlags or dragFlags) or (swipeFlags shl (ACTION_STATE_SWIPE * DIRECTION_FLAG_COUNT)) or
                            (dragFlags shl (ACTION_STATE_DRAG * DIRECTION_FLAG_COUNT))
        }
    }

    companion object {
        const val UP = 1
        const val DOWN = 1 shl 1
        const val LEFT = 1 shl 2
        const val RIGHT = 1 shl 3
        const val START = LEFT shl 2
        const val END = RIGHT shl 2
        const val ACTION_STATE_IDLE = 0
        const val ACTION_STATE_SWIPE = 1
        const val ACTION_STATE_DRAG = 2
        private const val DIRECTION_FLAG_COUNT = 8
        private const val ALL_DIRECTIONS = (1 shl DIRECTION_FLAG_COUNT) - 1
        private const val ESCAPE_VELOCITY_DP = 120f
        private const val SWIPE_THRESHOLD = 0.5f
    }
}
