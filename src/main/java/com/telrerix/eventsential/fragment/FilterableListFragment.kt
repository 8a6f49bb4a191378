/*
 * Base fragment behaviour for a filter panel that slides up over a list and shows headings and
 * checkbox toggles. A subclass calls assignFilterPanelViews first, then setUpFilterControls, then
 * addStateTogglesToFilterList to fill filterListItems, and then createFilterPanelAdapter to attach
 * the adapter. Selection lives in two places: ordinary toggles sit in the adapter's selectedItems
 * map keyed by tagId, while agenda and notes choices live in the ListControlPanel states. A tap
 * sets filterOptionsHaveChanged, and closing the panel turns that into reinitAdapter before
 * calling the subclass's loadData.
 */
package com.telrerix.eventsential.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.telrerix.eventsential.R
import com.telrerix.eventsential.layout.FilterPanelContainer
import com.telrerix.eventsential.layout.ListControlPanel
import com.telrerix.eventsential.model.FilterListItem
import com.telrerix.eventsential.model.FilterListItem.RowType
import com.telrerix.eventsential.model.FilterListItem.StockItemType
import com.telrerix.eventsential.util.Extensions

import timber.log.Timber

/**
 * Represents a base fragment type that shows a filter panel displaying category and other
 * toggle controls to filter the contents of the main list.
 *
 * Extend this class to define a list that can use the control panel states and filter controls.
 */
abstract class FilterableListFragment: BaseFragment() {
    companion object {
        /**
         * Duration in milliseconds, shared by the opening and closing slide animations.
         */
        private const val ANIMATION_DURATION = 300L
    }

    /**
     * Adapter that shows the headings and toggles of the filter panel list.
     */
    protected inner class FilterPanelAdapter(
            private val ctx: Context,
            private val resource: Int,
            items: ArrayList<FilterListItem>
    ) : ArrayAdapter<FilterListItem>(ctx, resource, items) {

        private val inflater: LayoutInflater =
                ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Selected ordinary toggles keyed by tagId. getView consults it only for rows that are
         * neither AGENDA nor NOTES, whose checked state comes from the control panel instead.
         */
        val selectedItems = hashMapOf<Long, FilterListItem>()

        /**
         * Only ITEM rows are enabled, so the ListView fires no item clicks for headings. Any
         * exception from getItem is logged and treated as a disabled row.
         */
        override fun isEnabled(position: Int): Boolean {
            return try {
                val item = getItem(position)
                item?.rowType == RowType.ITEM
            } catch (exception: Exception) {
                Timber.e(exception, "Exception caught in filter panel adapter isEnabled()")
                false
            }
        }

        override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
        ): View {
            // A failing lookup returns a bare empty View rather than throwing out of the adapter.
            val item: FilterListItem? = try {
                getItem(position)
            } catch (npe: NullPointerException) {
                Timber.e(npe, "List item was null (position: $position)")
                return View(ctx)
            } catch (ioobe: IndexOutOfBoundsException) {
                Timber.e(ioobe, "Index out of bounds")
                return View(ctx)
            } catch (exception: Exception) {
                Timber.e(exception, "Unknown exception")
                return View(ctx)
            }

            // New rows wrap the inflated layout in a FrameLayout so recycled views can be
            // type-checked. A recycled view that is not a FrameLayout, such as the empty View
            // returned on error, is replaced by another empty View.
            val contentLayout: FrameLayout = if (convertView == null) {
                val layout = FrameLayout(context)
                inflater.inflate(resource, layout, true)
                layout
            } else {
                convertView as? FrameLayout ?: return View(ctx)
            }

            if (item == null) return contentLayout

            val labelText: TextView
            val checkBox: CheckBox

            // The tag under R.id.viewHolder caches both child views, so findViewById runs only the
            // first time a row view is built.
            if (contentLayout.getTag(R.id.viewHolder) != null) { //use ViewHolder
                val fvh = contentLayout.getTag(R.id.viewHolder) as FilterViewHolder
                labelText = fvh.heading
                checkBox = fvh.checkBox
            } else { // use findViewById and set ViewHolder
                labelText = contentLayout.findViewById(R.id.headingLabel)
                checkBox = contentLayout.findViewById(R.id.checkBox)
                contentLayout.setTag(R.id.viewHolder, FilterViewHolder(labelText, checkBox))
            }

            // Bind views to item received
            when (item.rowType) {
                RowType.HEADING -> {
                    Extensions.show(labelText)
                    Extensions.hide(checkBox)
                    labelText.text = item.label
                }
                RowType.ITEM -> {
                    Extensions.hide(labelText)
                    Extensions.show(checkBox)
                    Extensions.setColor(checkBox, brandingColor)
                    val userIsIn = item.tagId
                    checkBox.text = item.label
                    // An AGENDA row is checked when its tagId equals the id of the current agenda
                    // state; for example, state (3, label) checks the item with tagId 3. NOTES
                    // mirrors notesToggleState and is false with no control panel. Any other row
                    // is checked when its tagId is in selectedItems.
                    val isChecked = when {
                        item.stockItemType == StockItemType.AGENDA ->
                            item.tagId == controlPanel?.agendaState?.first?.toLong()
                        item.stockItemType == StockItemType.NOTES ->
                            controlPanel?.notesToggleState ?: false
                        else ->
                            if (userIsIn != null) selectedItems.containsKey(userIsIn) else false
                    }
                    checkBox.isChecked = isChecked
                }
            }

            return contentLayout
        }
    }

    /* Class methods */

    /**
     * Assigns views relevant to the filter panel to their member referents.
     */
    protected fun assignFilterPanelViews(fragmentView: View) {
        // Assign views to their member properties here so that they can be referenced across
        // multiple fragment lifecycle methods
        controlPanel = fragmentView.findViewById(R.id.controlPanel)
        filterPanel = fragmentView.findViewById(R.id.filterPanelContent)
        filterListView = fragmentView.findViewById(R.id.filterListView)
        filterPanelClose = fragmentView.findViewById(R.id.filterCloseButton)
        filterPanelClearAll = fragmentView.findViewById(R.id.filterClearButton)
        filterPanelTopBar = fragmentView.findViewById(R.id.filterTopBar)
    }

    /**
     * Sets up the filter panel controls. Requires assignFilterPanelViews() to have been called.
     */
    protected fun setUpFilterControls() {
        // Set up filter panel controls
        filterPanelClose.setOnClickListener {
            closeFilterPanel()
        }

        // Clear all empties the selection, resets agenda to the first state and turns notes off,
        // then marks a change and closes, which reloads the data.
        filterPanelClearAll.setOnClickListener {
            filterPanelAdapter?.selectedItems?.clear()
            filterPanelAdapter?.notifyDataSetChanged()
            controlPanel?.apply {
                allAgendaStates.firstOrNull()?.let { setAgendaState(it, false) }
                setNotesState(false, false)
            }
            filterOptionsHaveChanged = true
            closeFilterPanel()
        }

        // The top bar takes the branding colour, like the item checkboxes in getView.
        filterPanelTopBar.setBackgroundColor(brandingColor)

        // The isEnabled check limits handling to ITEM rows.
        filterListView.setOnItemClickListener { _, view, position, _ ->
            if (filterPanelAdapter?.isEnabled(position) == true) {
                val item = filterPanelAdapter?.getItem(position) ?: return@setOnItemClickListener
                val userIsIn = item.tagId
                val cb = view.findViewById<View>(R.id.checkBox) as? CheckBox

                // Rows without a tagId are ignored unless they are the NOTES toggle, which never
                // has one.
                if (userIsIn == null && item.stockItemType != StockItemType.NOTES)
                    return@setOnItemClickListener

                if (item.stockItemType == StockItemType.AGENDA) {
                    controlPanel?.apply {
                        // update control panel
                        val oldState: Int = agendaState.first
                        // A tap on a different agenda state makes it current. For example, with
                        // state 2 current, tapping 5 selects 5; tapping 5 again resets to the
                        // first state and unchecks it.
                        if (item.tagId == null || oldState != item.tagId?.toInt()
                                || allAgendaStates.isEmpty()) {
                            // The tapped toggle is not the current state: make it the new state
                            setAgendaState(Pair(item.tagId?.toInt() ?: 0, item.label!!), false)
                            cb?.isChecked = true
                        } else {
                            // User wants to deselect the current agenda state. Reset control panel
                            // to the first agenda state
                            allAgendaStates.firstOrNull()?.let { setAgendaState(it, false) }
                            cb?.isChecked = false
                        }
                    }
                    // AGENDA items are mutually exclusive, so remove all other agenda items
                    // from the selection
                    val toRemove = hashMapOf<Long, FilterListItem>()
                    for (entry in filterPanelAdapter!!.selectedItems) {
                        if (entry.value.stockItemType == StockItemType.AGENDA
                                && entry.value.tagId != item.tagId) {
                            toRemove[entry.key] = entry.value
                        }
                    }
                    for (tag in toRemove) {
                        filterPanelAdapter!!.selectedItems.remove(tag.key)
                    }
                } else if(item.stockItemType == StockItemType.NOTES)  {
                    // Notes flips the control panel state. The checkbox is set at once so the
                    // tapped row shows the result before the rebind.
                    val notesState = controlPanel?.notesToggleState ?: false
                    Timber.v("Current notes state: $notesState")
                    controlPanel?.setNotesState(!notesState, false)
                    cb?.isChecked = !notesState
                } else {
                    // other toggles are not mutually exclusive
                    if (filterPanelAdapter!!.selectedItems.containsKey(userIsIn)) {
                        filterPanelAdapter!!.selectedItems.remove(userIsIn)
                        cb?.isChecked = filterPanelAdapter!!.selectedItems.containsKey(userIsIn)
                    } else if (userIsIn != null) {
                        filterPanelAdapter!!.selectedItems[userIsIn] = item
                        cb?.isChecked = filterPanelAdapter!!.selectedItems.containsKey(userIsIn)
                    }
                }

                // Every handled tap marks a change. notifyDataSetChanged rebinds all rows, so
                // unchecked agenda siblings update too.
                filterOptionsHaveChanged = true
                filterPanelAdapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Appends agenda and notes toggles to filterListItems. drop(1) skips the first agenda state,
     * which serves as the reset default for clear-all and deselect. Calling this twice appends
     * duplicates.
     */
    protected fun addStateTogglesToFilterList() {
        // populate agenda states from control panel
        controlPanel?.getAllAgendaStates()?.drop(1)?.forEach {
            filterListItems.add(
                    FilterListItem(
                            it.second,
                            RowType.ITEM,
                            StockItemType.AGENDA,
                            it.first.toLong(),
                            null
                    )
            )
        }

        if (controlPanel?.hasNotes == true) {
            filterListItems.add(
                    FilterListItem(
                            getString(R.string.ListNotesLabel),
                            RowType.ITEM,
                            StockItemType.NOTES,
                            null,
                            null
                    )
            )
        }

        // The heading goes to index 0 whenever the list is non-empty, counting any items it held
        // before this call.
        if (filterListItems.isNotEmpty()) {
            filterListItems.add(
                    0,
                    FilterListItem(
                            getString(R.string.FilterPanelToggleGroupHeading),
                            RowType.HEADING,
                            null,
                            null,
                            null
                    )
            )
        }
    }

    /**
     * FilterListItems must be populated before using this method.
     */
    protected fun createFilterPanelAdapter(ctx: Context,
                                         items: ArrayList<FilterListItem>) {
        // Needs filterListView to have been assigned. The adapter uses the given list, so later
        // changes to it show only after notifyDataSetChanged.
        filterPanelAdapter = FilterPanelAdapter(ctx, R.layout.listitem_filter, items)
        filterListView.adapter = filterPanelAdapter
    }

    protected fun openFilterPanel() {
        // With no activity this does nothing, leaving filterPanelOpen unchanged.
        val activity = lifecycleActivity ?: return

        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels

        Extensions.show(filterPanel)
        // The rebind refreshes the checkboxes from the current control panel state each time the
        // panel opens.
        filterPanelAdapter?.notifyDataSetChanged()

        filterPanelOpen = true
        // The panel starts one full screen height below its resting place and slides up to 0 with
        // a decelerating curve.
        filterPanel.translationY = height.toFloat()

        val animation = ObjectAnimator.ofFloat(
            filterPanel, View.TRANSLATION_Y, height.toFloat(), 0f
        )
        animation.interpolator = DecelerateInterpolator()
        animation.duration = ANIMATION_DURATION
        animation.start()
    }

    protected fun closeFilterPanel() {
        // With no activity nothing happens, including the loadData call below.
        val activity = lifecycleActivity ?: return

        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels

        // The flag flips before the animation starts, so it reads false while the panel is still
        // sliding out.
        filterPanelOpen = false

        val animation = ObjectAnimator.ofFloat(
            filterPanel, View.TRANSLATION_Y, 0f, height.toFloat()
        )
        animation.interpolator = AccelerateInterpolator()
        animation.duration = ANIMATION_DURATION
        // The panel is hidden only when the slide ends, so it stays visible during the 300 ms
        // animation.
        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                Extensions.hide(filterPanel)
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {}
        })
        animation.start()

        // reinitAdapter becomes true only if a toggle changed since the last close. It is never
        // cleared in this class.
        if (filterOptionsHaveChanged) {
            reinitAdapter = true
            filterOptionsHaveChanged = false
        }

        // loadData runs on every close, whether or not options changed, and starts without waiting
        // for the animation to finish.
        loadData()
    }

    /**
     * Implement to customize the loading of filtered data.
     */
    protected abstract fun loadData()

    /**
     * Holds the heading and checkbox of a row, cached as a view tag by getView.
     */
    protected class FilterViewHolder(val heading: TextView, val checkBox: CheckBox)

    // Properties
    private lateinit var filterListView: ListView
    private lateinit var filterPanelClose: AppCompatButton
    private lateinit var filterPanelClearAll: AppCompatButton
    private lateinit var filterPanelTopBar: FrameLayout
    protected lateinit var filterPanel: FilterPanelContainer
    protected var filterPanelAdapter: FilterPanelAdapter? = null
    /**
     * Tracks the last open or close request, not the animation's progress.
     */
    protected var filterPanelOpen = false
    private var filterOptionsHaveChanged = false
    protected var filterListItems: ArrayList<FilterListItem> = arrayListOf()
    protected var controlPanel: ListControlPanel? = null
    protected var reinitAdapter = false
    protected var menu: Menu? = null
}
