// Stand-in for the support library 27 class android.support.v7.widget.RecyclerView: a small working
// replacement with only the members this app calls. It creates and binds one holder for every adapter
// position (no recycling), lays them out by its LinearLayoutManager / GridLayoutManager, honours item
// decoration offsets, and scrolls by touch, fling, scrollBy/scrollTo and (smooth)scrollToPosition.
package android.support.v7.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.OverScroller

open class RecyclerView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ViewGroup(context, attrs, defStyle) {

    var adapter: Adapter<*>? = null
        set(value) {
            field?.observers?.remove(this)
            field = value
            value?.observers?.add(this)
            onDataSetChanged()
        }

    var layoutManager: LayoutManager? = null
        set(value) {
            field?.recyclerView = null
            field = value
            value?.recyclerView = this
            requestLayout()
        }

    private val holders = ArrayList<ViewHolder>()
    private val decorations = ArrayList<ItemDecoration>()
    private val scrollListeners = ArrayList<OnScrollListener>()
    private val itemTouchListeners = ArrayList<OnItemTouchListener>()
    private var activeTouchListener: OnItemTouchListener? = null
    private val state = State()
    private val tmpRect = Rect()
    /** Distance scrolled from the first item along the layout direction. */
    private var offset = 0
    private var contentSize = 0
    private var pendingPosition = NO_POSITION
    private var pendingSmooth = false
    private val scroller = OverScroller(context)
    private var scrollerLast = 0
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minFling = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private val maxFling = ViewConfiguration.get(context).scaledMaximumFlingVelocity
    private var velocityTracker: VelocityTracker? = null
    private var downMain = 0f
    private var lastMain = 0f
    private var dragging = false

    /** Only a hint: this list measures all its items again after every change anyway. */
    @Suppress("UNUSED_PARAMETER")
    fun setHasFixedSize(hasFixedSize: Boolean) {}

    fun addItemDecoration(decor: ItemDecoration) {
        decorations.add(decor)
        requestLayout()
    }

    fun addOnScrollListener(listener: OnScrollListener) {
        scrollListeners.add(listener)
    }

    fun addOnItemTouchListener(listener: OnItemTouchListener) {
        itemTouchListeners.add(listener)
    }

    fun getChildViewHolder(child: View): ViewHolder =
            holders.firstOrNull { it.itemView === child } ?: throw IllegalArgumentException("View $child is not a direct child of $this")

    fun getChildAdapterPosition(child: View): Int =
            holders.firstOrNull { it.itemView === child }?.adapterPosition ?: NO_POSITION

    /**
     * Any position that has a holder returns it here, on screen or not, and a position out of
     * range returns null. The library returns null for positions that are not currently laid out
     * as children.
     */
    fun findViewHolderForAdapterPosition(position: Int): ViewHolder? = holders.getOrNull(position)

    fun findChildViewUnder(x: Float, y: Float): View? {
        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i)
            if (x >= child.left + child.translationX && x <= child.right + child.translationX &&
                    y >= child.top + child.translationY && y <= child.bottom + child.translationY) {
                return child
            }
        }
        return null
    }

    fun scrollToPosition(position: Int) {
        pendingPosition = position
        pendingSmooth = false
        requestLayout()
    }

    fun smoothScrollToPosition(position: Int) {
        pendingPosition = position
        pendingSmooth = true
        requestLayout()
    }

    override fun scrollBy(x: Int, y: Int) {
        scrollMain(if (isVertical()) y else x)
    }

    override fun scrollTo(x: Int, y: Int) {
        // This stub scrolls to the given offset along the layout direction, counted in screen
        // order even for a reversed layout. The library's RecyclerView does not scroll on
        // scrollTo; it only logs a warning, leaving scrollToPosition as the way to jump.
        scrollMain((if (isVertical()) y else x) - scrollTop())
    }

    // Adapter changes: holders stay in adapter order and know their position at once.

    internal fun onDataSetChanged() {
        holders.forEach { it.boundPosition = NO_POSITION }
        holders.clear()
        removeAllViews()
        adapter?.let { onItemRangeInserted(0, it.getItemCount()) }
        requestLayout()
    }

    internal fun onItemRangeInserted(start: Int, count: Int) {
        val a = adapter ?: return
        for (position in start until start + count) {
            // Holders are created and bound at once, inside the notify call. The library defers
            // creating and binding to its next layout pass, and does so only for items that come
            // into view.
            val holder = a.createViewHolder(this, a.getItemViewType(position))
            holders.add(position, holder)
            renumber()
            addView(holder.itemView, position)
            a.bindViewHolder(holder, position)
        }
        requestLayout()
    }

    internal fun onItemRangeRemoved(start: Int, count: Int) {
        repeat(count) {
            val holder = holders.removeAt(start)
            holder.boundPosition = NO_POSITION
            removeView(holder.itemView)
        }
        renumber()
        requestLayout()
    }

    internal fun onItemRangeChanged(start: Int, count: Int) {
        val a = adapter ?: return
        for (position in maxOf(0, start) until minOf(holders.size, start + count)) {
            if (a.getItemViewType(position) != holders[position].itemViewType) {
                onItemRangeRemoved(position, 1)
                onItemRangeInserted(position, 1)
            } else {
                a.bindViewHolder(holders[position], position)
            }
        }
        requestLayout()
    }

    internal fun onItemMoved(from: Int, to: Int) {
        val holder = holders.removeAt(from)
        holders.add(to, holder)
        renumber()
        detachViewFromParent(holder.itemView)
        attachViewToParent(holder.itemView, to, holder.itemView.layoutParams)
        requestLayout()
    }

    private fun renumber() {
        holders.forEachIndexed { index, holder -> holder.boundPosition = index }
    }

    // Measuring and layout

    private fun linear() = layoutManager as? LinearLayoutManager

    private fun isVertical() = linear()?.orientation != LinearLayoutManager.HORIZONTAL

    private fun mainPadding() = if (isVertical()) paddingTop + paddingBottom else paddingLeft + paddingRight

    private fun viewport() = (if (isVertical()) height else width) - mainPadding()

    private fun maxOffset() = maxOf(0, contentSize - viewport())

    /** Scroll position in screen direction; a reversed layout starts at its end. */
    private fun scrollTop() = if (linear()?.reverseLayout == true) maxOffset() - offset else offset

    private fun childSpec(available: Int, known: Boolean, dimension: Int, scrolling: Boolean): Int = when {
        dimension >= 0 -> MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY)
        !known || (scrolling && dimension == LayoutParams.WRAP_CONTENT) -> MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        dimension == LayoutParams.MATCH_PARENT -> MeasureSpec.makeMeasureSpec(maxOf(0, available), MeasureSpec.EXACTLY)
        else -> MeasureSpec.makeMeasureSpec(maxOf(0, available), MeasureSpec.AT_MOST)
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val lm = linear()
        if (lm == null) {
            setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthSpec), getDefaultSize(suggestedMinimumHeight, heightSpec))
            return
        }
        val vertical = isVertical()
        val crossSpec = if (vertical) widthSpec else heightSpec
        val mainSpec = if (vertical) heightSpec else widthSpec
        val crossPadding = if (vertical) paddingLeft + paddingRight else paddingTop + paddingBottom
        val crossKnown = MeasureSpec.getMode(crossSpec) != MeasureSpec.UNSPECIFIED
        val mainKnown = MeasureSpec.getMode(mainSpec) != MeasureSpec.UNSPECIFIED
        val cross = MeasureSpec.getSize(crossSpec) - crossPadding
        val main = MeasureSpec.getSize(mainSpec) - mainPadding()
        val spanCount = lm.spanCountForLayout()
        state.itemCount = holders.size

        var rowStart = 0
        var rowSize = 0
        var span = 0
        var maxCross = 0
        for (holder in holders) {
            val child = holder.itemView
            // A span size above the span count is clamped here, so the item fills a whole row. The
            // library's GridLayoutManager throws IllegalArgumentException for such an item.
            val spanSize = minOf(lm.spanSizeAt(holder.boundPosition), spanCount)
            if (span + spanSize > spanCount) {
                rowStart += rowSize
                rowSize = 0
                span = 0
            }
            holder.decorInsets.setEmpty()
            for (decor in decorations) {
                tmpRect.setEmpty()
                decor.getItemOffsets(tmpRect, child, this, state)
                holder.decorInsets.left += tmpRect.left
                holder.decorInsets.top += tmpRect.top
                holder.decorInsets.right += tmpRect.right
                holder.decorInsets.bottom += tmpRect.bottom
            }
            val lp = child.layoutParams as MarginLayoutParams
            val horizontalInset = holder.decorInsets.left + holder.decorInsets.right + lp.leftMargin + lp.rightMargin
            val verticalInset = holder.decorInsets.top + holder.decorInsets.bottom + lp.topMargin + lp.bottomMargin
            val crossInset = if (vertical) horizontalInset else verticalInset
            val mainInset = if (vertical) verticalInset else horizontalInset
            val cellStart = cross * span / spanCount
            val cellSize = cross * (span + spanSize) / spanCount - cellStart
            val crossChildSpec = childSpec(cellSize - crossInset, crossKnown, if (vertical) lp.width else lp.height, false)
            val mainChildSpec = childSpec(main - mainInset, mainKnown, if (vertical) lp.height else lp.width, true)
            if (vertical) child.measure(crossChildSpec, mainChildSpec) else child.measure(mainChildSpec, crossChildSpec)
            val childMain = (if (vertical) child.measuredHeight else child.measuredWidth) + mainInset
            val childCross = (if (vertical) child.measuredWidth else child.measuredHeight) + crossInset
            holder.layoutMain = rowStart
            holder.layoutCross = cellStart
            holder.layoutSize = childMain
            rowSize = maxOf(rowSize, childMain)
            maxCross = maxOf(maxCross, cellStart + childCross)
            span += spanSize
        }
        contentSize = rowStart + rowSize

        val crossSize = resolveSize(maxCross + crossPadding, crossSpec)
        val mainSize = resolveSize(contentSize + mainPadding(), mainSpec)
        if (vertical) setMeasuredDimension(crossSize, mainSize) else setMeasuredDimension(mainSize, crossSize)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        offset = offset.coerceIn(0, maxOffset())
        placeChildren()
        if (pendingPosition != NO_POSITION) {
            val holder = holders.getOrNull(pendingPosition)
            pendingPosition = NO_POSITION
            if (holder != null) {
                val view = holder.itemView
                val insets = holder.decorInsets
                val start = if (isVertical()) view.top - insets.top - paddingTop else view.left - insets.left - paddingLeft
                val end = if (isVertical()) view.bottom + insets.bottom - paddingTop else view.right + insets.right - paddingLeft
                val distance = if (start < 0 || end - start > viewport()) start else maxOf(0, end - viewport())
                if (pendingSmooth) startSettling(distance, false) else scrollMain(distance)
            }
        }
    }

    private fun placeChildren() {
        val lm = linear() ?: return
        val vertical = isVertical()
        val total = maxOf(contentSize, viewport())
        val top = scrollTop()
        for (holder in holders) {
            val child = holder.itemView
            val lp = child.layoutParams as MarginLayoutParams
            val main = if (lm.reverseLayout) total - holder.layoutMain - holder.layoutSize else holder.layoutMain
            val left: Int
            val topEdge: Int
            if (vertical) {
                left = paddingLeft + holder.layoutCross + holder.decorInsets.left + lp.leftMargin
                topEdge = paddingTop + main - top + holder.decorInsets.top + lp.topMargin
            } else {
                left = paddingLeft + main - top + holder.decorInsets.left + lp.leftMargin
                topEdge = paddingTop + holder.layoutCross + holder.decorInsets.top + lp.topMargin
            }
            child.layout(left, topEdge, left + child.measuredWidth, topEdge + child.measuredHeight)
        }
    }

    override fun checkLayoutParams(p: LayoutParams?) = p is MarginLayoutParams

    override fun generateDefaultLayoutParams(): LayoutParams =
            MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    // Scrolling

    /** Scrolls by [delta] pixels in screen direction within the content; returns what was used. */
    private fun scrollMain(delta: Int): Int {
        val top = scrollTop()
        val newTop = (top + delta).coerceIn(0, maxOffset())
        val consumed = newTop - top
        if (consumed == 0) return 0
        offset = if (linear()?.reverseLayout == true) maxOffset() - newTop else newTop
        placeChildren()
        awakenScrollBars()
        val dx = if (isVertical()) 0 else consumed
        val dy = if (isVertical()) consumed else 0
        // Listeners hear only scrolls that actually moved the content. The library also calls
        // onScrolled with 0, 0 after a layout changes the visible items, which this stub never
        // does.
        ArrayList(scrollListeners).forEach { it.onScrolled(this, dx, dy) }
        return consumed
    }

    private val settle = object : Runnable {
        override fun run() {
            if (scroller.computeScrollOffset()) {
                val delta = scroller.currX - scrollerLast
                scrollerLast = scroller.currX
                if (scrollMain(delta) != delta) scroller.abortAnimation()
            }
            if (!scroller.isFinished) postOnAnimation(this)
        }
    }

    private fun startSettling(amount: Int, fling: Boolean) {
        if (amount == 0) return
        scrollerLast = 0
        if (fling) {
            scroller.fling(0, 0, amount, 0, Int.MIN_VALUE / 2, Int.MAX_VALUE / 2, 0, 0)
        } else {
            scroller.startScroll(0, 0, amount, 0, 250)
        }
        postOnAnimation(settle)
    }

    private fun canScroll() = contentSize > viewport() && layoutManager != null

    private fun mainOf(e: MotionEvent) = if (isVertical()) e.y else e.x

    /** Hands the event to the item touch listener that claimed the gesture, or lets one claim it. */
    private fun dispatchToTouchListeners(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) activeTouchListener = null
        val active = activeTouchListener
        if (active != null) {
            active.onTouchEvent(this, e)
        } else {
            activeTouchListener = itemTouchListeners.firstOrNull { it.onInterceptTouchEvent(this, e) }
            if (activeTouchListener == null) return false
        }
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
            activeTouchListener = null
        }
        return true
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (dispatchToTouchListeners(e)) return true
        trackTouch(e)
        return dragging
    }


    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (dispatchToTouchListeners(e)) return true
        trackTouch(e)
        return true
    }

    private fun trackTouch(e: MotionEvent) {
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(e)
        val main = mainOf(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downMain = main
                lastMain = main
                // A touch during a fling catches the list and drags it on.
                dragging = !scroller.isFinished
                scroller.abortAnimation()
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && canScroll() && Math.abs(main - downMain) > touchSlop) {
                    dragging = true
                    lastMain = main
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging) {
                    val delta = (lastMain - main).toInt()
                    scrollMain(delta)
                    lastMain -= delta
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging && e.actionMasked == MotionEvent.ACTION_UP) {
                    tracker.computeCurrentVelocity(1000, maxFling.toFloat())
                    val velocity = -(if (isVertical()) tracker.yVelocity else tracker.xVelocity).toInt()
                    if (Math.abs(velocity) >= minFling) startSettling(velocity, true)
                }
                dragging = false
                tracker.recycle()
                velocityTracker = null
            }
        }
    }

    override fun computeVerticalScrollRange() = if (isVertical()) contentSize else super.computeVerticalScrollRange()

    override fun computeVerticalScrollOffset() = if (isVertical()) scrollTop() else 0

    override fun computeVerticalScrollExtent() = if (isVertical()) viewport() else super.computeVerticalScrollExtent()

    override fun computeHorizontalScrollRange() = if (isVertical()) super.computeHorizontalScrollRange() else contentSize

    override fun computeHorizontalScrollOffset() = if (isVertical()) 0 else scrollTop()

    override fun computeHorizontalScrollExtent() = if (isVertical()) super.computeHorizontalScrollExtent() else viewport()

    abstract class Adapter<VH : ViewHolder> {
        internal val observers = ArrayList<RecyclerView>()

        /** Same as [getItemCount], for callers reading it as a property. */
        val itemCount: Int
            @JvmName("itemCountProperty") get() = getItemCount()

        abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH

        abstract fun onBindViewHolder(holder: VH, position: Int)

        abstract fun getItemCount(): Int

        open fun getItemViewType(position: Int): Int = 0

        internal fun createViewHolder(parent: ViewGroup, viewType: Int): VH =
                onCreateViewHolder(parent, viewType).also { it.itemViewType = viewType }

        @Suppress("UNCHECKED_CAST")
        internal fun bindViewHolder(holder: ViewHolder, position: Int) = onBindViewHolder(holder as VH, position)

        fun notifyDataSetChanged() = ArrayList(observers).forEach { it.onDataSetChanged() }

        fun notifyItemChanged(position: Int) = notifyItemRangeChanged(position, 1)

        fun notifyItemRangeChanged(positionStart: Int, itemCount: Int) =
                ArrayList(observers).forEach { it.onItemRangeChanged(positionStart, itemCount) }

        fun notifyItemInserted(position: Int) = notifyItemRangeInserted(position, 1)

        fun notifyItemRangeInserted(positionStart: Int, itemCount: Int) =
                ArrayList(observers).forEach { it.onItemRangeInserted(positionStart, itemCount) }

        fun notifyItemRemoved(position: Int) = notifyItemRangeRemoved(position, 1)

        fun notifyItemRangeRemoved(positionStart: Int, itemCount: Int) =
                ArrayList(observers).forEach { it.onItemRangeRemoved(positionStart, itemCount) }

        fun notifyItemMoved(fromPosition: Int, toPosition: Int) =
                ArrayList(observers).forEach { it.onItemMoved(fromPosition, toPosition) }
    }

    abstract class ViewHolder(val itemView: View) {
        internal var boundPosition = NO_POSITION
        internal val decorInsets = Rect()
        internal var layoutMain = 0
        internal var layoutCross = 0
        internal var layoutSize = 0

        /**
         * Both positions return the same number and change as soon as a notify call runs. In the
         * library, the layout position keeps its old value until the next layout pass, so the two
         * can differ in between.
         */
        val adapterPosition: Int
            get() = boundPosition

        val layoutPosition: Int
            get() = boundPosition

        var itemViewType = 0
            internal set
    }

    abstract class LayoutManager {
        internal var recyclerView: RecyclerView? = null

        /** Every position has its view attached here, so this finds any bound position. */
        open fun findViewByPosition(position: Int): View? =
                recyclerView?.findViewHolderForAdapterPosition(position)?.itemView

        open fun scrollToPosition(position: Int) {
            recyclerView?.scrollToPosition(position)
        }

        fun requestLayout() {
            recyclerView?.requestLayout()
        }
    }

    class State {
        var itemCount = 0
            internal set
    }

    abstract class ItemDecoration {
        open fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {}
    }

    abstract class OnScrollListener {
        open fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {}
    }

    interface OnItemTouchListener {
        fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean

        fun onTouchEvent(rv: RecyclerView, e: MotionEvent)
    }

    companion object {
        const val NO_POSITION = -1
    }
}
