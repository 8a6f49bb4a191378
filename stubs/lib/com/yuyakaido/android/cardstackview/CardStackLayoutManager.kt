// Stand-in for CardStackView's CardStackLayoutManager: the real library is not served. It lays out the
// top card and up to visibleCount - 1 cards behind it, each one smaller by scaleInterval and (StackFrom.Top)
// showing translationInterval dp above the next; it swipes the top card away (the next position comes to
// the top) and tells the CardStackListener.
package com.yuyakaido.android.cardstackview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign

/**
 * Stacks the adapter's cards from topPosition on each layout, and drag, release and
 * swipeAutomatically move or remove the top card, reporting to the listener. The setters only
 * store values that the next layout or gesture reads. The field appeared makes onCardAppeared fire
 * once per top position, however often layout runs.
 */
class CardStackLayoutManager(context: Context, private val listener: CardStackListener) : RecyclerView.LayoutManager() {

    private val density = context.resources.displayMetrics.density
    private var stackFrom: StackFrom? = null
    private var visibleCount = 3
    private var directions = Direction.HORIZONTAL
    private var canScrollHorizontal = true
    private var canScrollVertical = true
    private var swipeableMethod = SwipeableMethod.AutomaticAndManual
    private var scaleInterval = 0.95f
    private var translationInterval = 8f
    private var maxDegree = 20f
    private var swipeThreshold = 0.3f
    private var topPosition = 0
    private var appeared = -1

    fun setStackFrom(stackFrom: StackFrom) { this.stackFrom = stackFrom }
    fun setVisibleCount(visibleCount: Int) { this.visibleCount = visibleCount }
    fun setDirections(directions: List<Direction>) { this.directions = directions }
    fun setCanScrollHorizontal(can: Boolean) { canScrollHorizontal = can }
    fun setCanScrollVertical(can: Boolean) { canScrollVertical = can }
    fun setSwipeableMethod(method: SwipeableMethod) { swipeableMethod = method }
    fun setScaleInterval(interval: Float) { scaleInterval = interval }
    fun setTranslationInterval(interval: Float) { translationInterval = interval }
    fun setMaxDegree(degree: Float) { maxDegree = degree }
    fun setSwipeThreshold(threshold: Float) { swipeThreshold = threshold }

    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun isAutoMeasureEnabled() = true

    override fun onAdapterChanged(oldAdapter: RecyclerView.Adapter<*>?, newAdapter: RecyclerView.Adapter<*>?) {
        topPosition = 0
        appeared = -1
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        val shown = min(visibleCount, state.itemCount - topPosition)
        val step = if (stackFrom == StackFrom.Top) translationInterval * density else 0f
        // the deepest card first, so that the top card is drawn last
        for (depth in shown - 1 downTo 0) {
            val view = recycler.getViewForPosition(topPosition + depth)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val top = paddingTop + ((shown - 1 - depth) * step).toInt()
            layoutDecoratedWithMargins(view, paddingLeft, top,
                paddingLeft + getDecoratedMeasuredWidth(view), top + getDecoratedMeasuredHeight(view))
            val scale = scaleInterval.pow(depth)
            view.scaleX = scale
            view.scaleY = scale
            view.translationX = 0f
            view.translationY = 0f
            view.rotation = 0f
        }
        if (shown > 0 && appeared != topPosition) {
            appeared = topPosition
            listener.onCardAppeared(topView(), topPosition)
        }
    }

    private fun topView(): View? = if (childCount > 0) getChildAt(childCount - 1) else null

    private fun swipe(direction: Direction) {
        val view = topView() ?: return
        listener.onCardDisappeared(view, topPosition)
        // The card leaves at once and the next layout raises the next one, with no swipe
        // animation, unlike the library, which animates the card off screen.
        topPosition++
        listener.onCardSwiped(direction)
        requestLayout()
    }

    internal fun swipeAutomatically() {
        if (swipeableMethod == SwipeableMethod.AutomaticAndManual && directions.isNotEmpty()) swipe(directions.first())
    }

    internal fun drag(dx: Float, dy: Float) {
        val view = topView() ?: return
        val direction = if (dx < 0) Direction.Left else Direction.Right
        if (swipeableMethod == SwipeableMethod.None || !canScrollHorizontal || direction !in directions) return
        val ratio = min(abs(dx) / width, 1f)
        view.translationX = dx
        if (canScrollVertical) view.translationY = dy
        view.rotation = maxDegree * ratio * sign(dx)
        listener.onCardDragging(direction, ratio)
    }

    internal fun release(dx: Float) {
        if (swipeableMethod == SwipeableMethod.None) return
        val direction = if (dx < 0) Direction.Left else Direction.Right
        if (canScrollHorizontal && direction in directions && abs(dx) > swipeThreshold * width) {
            swipe(direction)
        } else {
            topView()?.apply { translationX = 0f; translationY = 0f; rotation = 0f }
            listener.onCardCanceled()
        }
    }
}
