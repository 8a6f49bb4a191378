/*
 * A horizontally scrolling control bar for a list screen, offering a search field, a filters
 * button with a count badge and removable filter chips, a sort popup, an agenda button that cycles
 * through states, and a notes toggle. The host must call configure() once the child views exist:
 * it looks up those views, tints them with the branding color, wires the listeners and marks the
 * panel configured. Most public getters and setters log an error and return a default until then.
 * Each user action updates private state and reports to a single callback with an event code, and
 * the host reads the resulting state back through the getters.
 */
package com.telrerix.eventsential.layout

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.telrerix.eventsential.R
import com.telrerix.eventsential.model.FilterListItem
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

import timber.log.Timber

class ListControlPanel : HorizontalScrollView {

    /**
     * Event codes passed as the first callback argument: EVENT_SORT_CHANGED carries the chosen
     * sort id (Int), EVENT_FILTER_REMOVED carries the removed filter's tag id (Long), and the
     * others pass null.
     */
    companion object {
        const val EVENT_DATA_CHANGED = 0
        const val EVENT_FILTER_PANEL_TOGGLED = 1
        const val EVENT_FILTER_REMOVED = 2
        const val EVENT_SORT_CHANGED = 3

        private const val MSG_NOT_CONFIGURED = "The control panel is not configured yet! You must call configure() on the control panel before attempting to use it."
    }

    /**
     * Receives (event code, payload); the panel only notifies, so after EVENT_DATA_CHANGED the
     * host reads the current search, agenda and notes state through the getters.
     */
    var callback: ((Int, Any?) -> Unit)? = null

    private var hasSearch = false
    /**
     * The setter shows or hides the filters button and reads the lateinit views, so assigning it
     * before configure() has looked them up throws.
     */
    var hasFilters = false
        set(value) {
            field = value
            setFilterButtonVisibility(value)
        }
    /**
     * The property setter already compiles to setHasFilters on the JVM, so this explicit function
     * is renamed to avoid the signature clash; Kotlin callers can use either form.
     */
    @JvmName("setHasFiltersValue") fun setHasFilters(value: Boolean) { hasFilters = value }
    var hasNotes = false

    /**
     * Applied as an SRC_ATOP color filter to backgrounds and icons, and as the text color of
     * unselected controls.
     */
    var brandingColor = Color.BLACK

    private var isConfigured = false
    private var isSearchExpanded = false

    /**
     * Pairs are (id, label); for sorting, the id doubles as the popup menu item id and is what
     * EVENT_SORT_CHANGED reports.
     */
    private var currentSortState: Pair<Int, String>? = null
    private var allSortStates = arrayListOf<Pair<Int, String>>()
    /**
     * The order matters: the first agenda state is the default, it is drawn unselected, it does
     * not count toward the badge, and cycling wraps back to it.
     */
    internal var allAgendaStates = arrayListOf<Pair<Int, String>>()
    /**
     * Always replaced with a new list, never mutated in place, so a list handed out by
     * getActiveFilters is not changed by later removals.
     */
    private var activeFilters: List<FilterListItem> = arrayListOf()

    private var currentNotesState = false
    private var currentAgendaState: Pair<Int, String>? = null

    private lateinit var container: LinearLayout
    private lateinit var searchContainer: LinearLayout
    private lateinit var searchIcon: ImageView
    private lateinit var search: EditText
    private lateinit var searchCancel: ImageView
    private lateinit var filtersContainer: LinearLayout
    private lateinit var filtersBadge: TextView
    private lateinit var filtersIcon: ImageView
    private lateinit var filtersLabel: TextView
    private lateinit var activeFiltersContainer: LinearLayout
    private lateinit var sortContainer: LinearLayout
    private lateinit var sortLabel: TextView
    private lateinit var sortIcon: ImageView
    private lateinit var agenda: TextView
    private lateinit var notes: TextView

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Views must be looked up before any of the fields below are assigned, because the hasFilters
     * setter and the tinting calls use them.
     */
    fun configure(callback: ((Int, Any?) -> Unit), brandingColor: Int, hasSearch: Boolean, hasFilters: Boolean, hasNotes: Boolean, sortStates: ArrayList<Pair<Int, String>>? = null, agendaStates: ArrayList<Pair<Int, String>>? = null) {
        this.container = findViewById(R.id.container)
        this.searchContainer = findViewById(R.id.searchContainer)
        this.searchIcon = findViewById(R.id.searchIcon)
        this.search = findViewById(R.id.search)
        this.searchCancel = findViewById(R.id.searchCancel)
        this.filtersContainer = findViewById(R.id.filtersContainer)
        this.filtersBadge = findViewById(R.id.filtersBadge)
        this.filtersIcon = findViewById(R.id.filtersIcon)
        this.filtersLabel = findViewById(R.id.filtersLabel)
        this.activeFiltersContainer = findViewById(R.id.activeFiltersContainer)
        this.sortContainer = findViewById(R.id.sortContainer)
        this.sortLabel = findViewById(R.id.sortLabel)
        this.sortIcon = findViewById(R.id.sortIcon)
        this.agenda = findViewById(R.id.agenda)
        this.notes = findViewById(R.id.notes)

        this.callback = callback
        this.brandingColor = brandingColor
        this.hasSearch = hasSearch
        // Goes through the hasFilters setter, which shows and tints the filters button; it relies
        // on brandingColor being assigned on the line above.
        this.hasFilters = hasFilters
        this.hasNotes = hasNotes

        if (hasSearch) {
            Extensions.show(searchContainer)
            this.searchContainer.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            this.searchIcon.setColorFilter(brandingColor)

            // Tapping the container only expands the search field; collapsing happens only through
            // searchCancel.
            this.searchContainer.setOnClickListener {
                if (!isSearchExpanded) {
                    isSearchExpanded = true
                    updateSearchUIState(true)
                }
            }
            this.search.setOnEditorActionListener { _, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event == null || event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    context?.run { Extensions.dismissKeyboard(this, search) }
                    this.callback?.invoke(EVENT_DATA_CHANGED, null)
                    true
                } else {
                    false
                }
            }
            // Cancel clears the text before notifying, so a host that reloads on this event reads
            // an empty query.
            this.searchCancel.setOnClickListener {
                isSearchExpanded = false
                Extensions.clear(search)
                search.clearFocus()
                updateSearchUIState(false)
                this.callback?.invoke(EVENT_DATA_CHANGED, null)
            }
        } else {
            Extensions.hide(searchContainer)
        }

        // With a null or empty list the sort button is hidden and currentSortState keeps its
        // previous value.
        if (sortStates.isNullOrEmpty().not()) {
            Extensions.show(this.sortContainer)
            this.sortContainer.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            this.sortIcon.setColorFilter(brandingColor)
            this.sortLabel.setTextColor(brandingColor)
            this.sortContainer.setOnClickListener {
                showSortOptions(it)
            }
            // The caller's list is stored by reference, not copied, so later changes to it alter
            // the popup's entries.
            this.allSortStates = sortStates!!
            this.currentSortState = sortStates.first()
        } else {
            Extensions.hide(this.sortContainer)
        }

        // Agenda starts at the first state, and no callback fires during configuration.
        if (agendaStates.isNullOrEmpty().not()) {
            this.allAgendaStates = agendaStates!!
            this.currentAgendaState = agendaStates.first()
            Extensions.show(this.agenda)
            this.agenda.setOnClickListener { selectNextAgendaState() }
            updateAgendaUIState(agendaStates.first())
        } else {
            Extensions.hide(this.agenda)
        }

        if (hasNotes) {
            Extensions.show(notes)
            this.notes.setOnClickListener {
                currentNotesState = currentNotesState.not()
                updateNotesUIState(currentNotesState)
                this.callback?.invoke(EVENT_DATA_CHANGED, null)
            }
            // The notes button starts drawn as unselected; currentNotesState itself is not reset
            // here.
            updateNotesUIState(false)
        } else {
            Extensions.hide(this.notes)
        }

        this.isConfigured = true
    }

    /**
     * A fresh PopupMenu is built on every tap: each sort state becomes an item whose id is the
     * sort id and whose order is its list index, so items appear in list order.
     */
    private fun showSortOptions(anchor: View) {
        context?.let {
            val menu = PopupMenu(it, anchor)
            menu.setOnMenuItemClickListener { menuItem ->
                val changed = allSortStates.firstOrNull { sortState -> sortState.first == menuItem.itemId }
                changed?.let { sort ->
                    currentSortState = sort
                    this.callback?.invoke(EVENT_SORT_CHANGED, sort.first)
                    true
                } ?: false
            }
            allSortStates.forEachIndexed { index, sortState ->
                menu.menu.add(0, sortState.first, index, sortState.second)
            }
            menu.show()
        }
    }

    /**
     * Expanding grows the container first and fades in the text field and cancel icon only after
     * the width animation ends; collapsing does the reverse, fading them out and then shrinking
     * the container to 48dp.
     */
    private fun updateSearchUIState(isGrowing: Boolean) {
        context?.run {
            if (isGrowing) {
                // Uses the measured width, or 48dp if the view has not been measured yet; adding
                // 232dp takes a 48dp container to 280dp.
                val currentWidth = if (searchContainer.measuredWidth > 0) searchContainer.measuredWidth else Tools.convertDipsIntoPx(this, 48)
                val newWidth = currentWidth + Tools.convertDipsIntoPx(this, 232)
                searchContainer.pivotX = 0f
                val growAnimation = ResizeWidthAnimation(searchContainer, newWidth)
                growAnimation.interpolator = FastOutSlowInInterpolator()
                growAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(p0: Animation?) {}
                    override fun onAnimationStart(p0: Animation?) {}
                    override fun onAnimationEnd(p0: Animation?) {
                        Extensions.show(search)
                        Extensions.show(searchCancel)
                        val fadeInSearch = ObjectAnimator.ofFloat(search, View.ALPHA, 0f, 1f)
                        val fadeInCancel = ObjectAnimator.ofFloat(searchCancel, View.ALPHA, 0f, 1f)
                        fadeInSearch.interpolator = DecelerateInterpolator()
                        fadeInCancel.interpolator = DecelerateInterpolator()
                        val fadeInSet = AnimatorSet()
                        fadeInSet.playTogether(fadeInSearch, fadeInCancel)
                        fadeInSet.start()
                    }
                })
                // The 500ms applies only to the width change; the fade-ins that follow use the
                // animator's default duration.
                growAnimation.duration = 500
                searchContainer.startAnimation(growAnimation)
            } else {
                val fadeOutSearch = ObjectAnimator.ofFloat(search, View.ALPHA, 1f, 0f)
                val fadeOutCancel = ObjectAnimator.ofFloat(searchCancel, View.ALPHA, 1f, 0f)
                fadeOutSearch.interpolator = DecelerateInterpolator()
                fadeOutCancel.interpolator = DecelerateInterpolator()
                val set = AnimatorSet()
                set.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(p0: Animator?) {}
                    override fun onAnimationCancel(p0: Animator?) {}
                    override fun onAnimationStart(p0: Animator?) {}
                    // Views are hidden only after the fade-out completes, and only then does the
                    // shrink begin, so the field never shows outside a narrowing box.
                    override fun onAnimationEnd(p0: Animator?) {
                        Extensions.hide(search)
                        Extensions.hide(searchCancel)
                        searchContainer.pivotX = 0f
                        val newWidth = Tools.convertDipsIntoPx(this@run, 48)
                        val shrinkAnimation = ResizeWidthAnimation(searchContainer, newWidth)
                        shrinkAnimation.interpolator = FastOutSlowInInterpolator()
                        shrinkAnimation.duration = 500
                        searchContainer.startAnimation(shrinkAnimation)
                    }
                })
                set.playTogether(fadeOutSearch, fadeOutCancel)
                set.start()
            }
        }
    }

    /**
     * Reattaches the click listener and retints on every call, so branding changes made before the
     * call take effect.
     */
    private fun setFilterButtonVisibility(displayButton: Boolean) {
        if (displayButton) {
            Extensions.show(filtersContainer)
            this.filtersContainer.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            this.filtersBadge.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            this.filtersIcon.setColorFilter(brandingColor)
            this.filtersLabel.setTextColor(brandingColor)
            this.filtersContainer.setOnClickListener {
                this.callback?.invoke(EVENT_FILTER_PANEL_TOGGLED, null)
            }
        } else {
            Extensions.hide(filtersContainer)
        }
    }

    /**
     * Rebuilds the chips from scratch and recomputes the badge. For example, 2 filters, an agenda
     * state other than the first, and notes on give a badge of 4. It runs only from
     * setActiveFilters, so agenda or notes changes alone do not refresh the badge.
     */
    private fun updateFiltersUIState(activeFilters: List<FilterListItem>) {
        context?.run {
            activeFiltersContainer.removeAllViews()
            var badgeCount = activeFilters.size
            // If the agenda state is not the default, add 1 to the badge count
            if (allAgendaStates.isNotEmpty() && currentAgendaState != allAgendaStates.first()) {
                badgeCount++
            }
            // If the notes toggle state is toggled, add 1 to the badge count
            if (currentNotesState) {
                badgeCount++
            }
            // Set the badge visibility and value
            if (badgeCount > 0) {
                Extensions.showText(filtersBadge, badgeCount.toString())
            } else {
                Extensions.hide(filtersBadge)
            }
            // Add a view for each active filter
            if (activeFilters.isNotEmpty()) {
                // If no inflater is available, the badge is already set but no chips are added.
                val layoutInflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
                for (activeFilter in activeFilters) {
                    // Inflated with attachToRoot false so the layout params come from the
                    // container, and the view is added explicitly below.
                    val textView = layoutInflater.inflate(R.layout.list_control_panel_item_selected, activeFiltersContainer, false) as TextView
                    textView.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                    textView.text = activeFilter.label
                    // The tag carries the filter id that removeFilter reads back when the chip is
                    // tapped.
                    textView.tag = activeFilter.tagId
                    textView.setOnClickListener(::removeFilter)
                    activeFiltersContainer.addView(textView)
                }
            }
        }
    }

    /**
     * Slides the tapped chip 48dp to the right while fading it out over 500ms, and only then drops
     * the filter and reports its id. The chip view stays in the container, invisible, until the
     * next setActiveFilters rebuilds the chips.
     */
    private fun removeFilter(selectedFilterView: View) {
        context?.run {
            // The tag is read as a Long; any other tag type gives null, and then nothing is
            // removed or reported.
            val filterTagId = selectedFilterView.tag as? Long

            val slideOut = ObjectAnimator.ofFloat(selectedFilterView, View.TRANSLATION_X, 0f, Tools.convertDipsIntoPx(this, 48).toFloat())
            val fadeOut = ObjectAnimator.ofFloat(selectedFilterView, View.ALPHA, 1f, 0f)
            slideOut.interpolator = AccelerateInterpolator()
            fadeOut.interpolator = AccelerateInterpolator()

            val set = AnimatorSet()
            set.duration = 500
            set.playTogether(slideOut, fadeOut)
            set.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(p0: Animator?) {}
                override fun onAnimationCancel(p0: Animator?) {}
                override fun onAnimationStart(p0: Animator?) {}
                override fun onAnimationEnd(p0: Animator?) {
                    if (filterTagId != null) {
                        activeFilters = activeFilters.filter { activeFilter -> activeFilter.tagId != filterTagId }
                        callback?.invoke(EVENT_FILTER_REMOVED, filterTagId)
                    }
                }
            })

            set.start()
        }
    }

    /**
     * States that are not in allAgendaStates are ignored, and the button keeps its previous look
     * and text. The first state gets the unselected background with branded text, and any other
     * state gets the selected background with inverse text.
     */
    private fun updateAgendaUIState(newAgendaState: Pair<Int, String>) {
        context?.run {
            if (allAgendaStates.isNotEmpty() && allAgendaStates.contains(newAgendaState)) {
                if (newAgendaState == allAgendaStates.first()) {
                    ContextCompat.getDrawable(this, R.drawable.filter_background_unselected)?.apply { agenda.background = this }
                    this@ListControlPanel.agenda.setTextColor(this@ListControlPanel.brandingColor)
                } else {
                    ContextCompat.getDrawable(this, R.drawable.filter_background_selected)?.apply { agenda.background = this }
                    this@ListControlPanel.agenda.setTextColor(ContextCompat.getColor(this, R.color.MaterialPrimaryTextColorInverse))
                }
                // The tint is reapplied after each background swap because the newly loaded
                // drawable carries no color filter.
                this@ListControlPanel.agenda.background.setColorFilter(this@ListControlPanel.brandingColor, PorterDuff.Mode.SRC_ATOP)
                this@ListControlPanel.agenda.text = newAgendaState.second
            }
        }
    }

    private fun updateNotesUIState(notesState: Boolean) {
        context?.run {
            if (notesState) {
                ContextCompat.getDrawable(this, R.drawable.filter_background_selected)?.apply { this@ListControlPanel.notes.background = this }
                this@ListControlPanel.notes.setTextColor(ContextCompat.getColor(this, R.color.MaterialPrimaryTextColorInverse))
            } else {
                ContextCompat.getDrawable(this, R.drawable.filter_background_unselected)?.apply { this@ListControlPanel.notes.background = this }
                this@ListControlPanel.notes.setTextColor(this@ListControlPanel.brandingColor)
            }
            this@ListControlPanel.notes.background.setColorFilter(this@ListControlPanel.brandingColor, PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Advances one position and wraps to the start. With 3 states, index 0 goes to 1 and index 2
     * goes to 0. A current state missing from the list (indexOf -1) goes to index 0, and a null
     * current state goes to index 1. This is reached only from the agenda click listener, which is
     * installed only when the list is non-empty.
     */
    private fun selectNextAgendaState() {
        val currentIndex = currentAgendaState?.run { allAgendaStates.indexOf(this) } ?: 0
        val nextIndex = currentIndex + 1
        val nextAgendaState = if (nextIndex >= 0 && nextIndex <= allAgendaStates.lastIndex) {
            allAgendaStates[nextIndex]
        } else {
            allAgendaStates.first()
        }
        // Goes through setAgendaState, so each tap also sends EVENT_DATA_CHANGED.
        setAgendaState(nextAgendaState)
    }

    /**
     * There is no configured check here; it uses the lateinit sort views, so it must run after
     * configure(). It also resets the current sort to the first entry.
     */
    fun setSortStates(sortStates: ArrayList<Pair<Int, String>>) {
        this.allSortStates = sortStates
        if (sortStates.isNotEmpty()) {
            Extensions.show(this.sortContainer)
            this.sortContainer.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            this.sortIcon.setColorFilter(brandingColor)
            this.sortLabel.setTextColor(brandingColor)
            this.sortContainer.setOnClickListener {
                showSortOptions(it)
            }
            this.allSortStates = sortStates
            this.currentSortState = sortStates.first()
        } else {
            Extensions.hide(this.sortContainer)
        }
    }

    /**
     * Same entry point as tapping the search container, available to the host after configure().
     */
    fun expandSearch() {
        if (!this@ListControlPanel.isConfigured) {
            Timber.e(MSG_NOT_CONFIGURED)
            return
        }
        if (!isSearchExpanded) {
            isSearchExpanded = true
            updateSearchUIState(true)
        }
    }

    /**
     * Kotlin properties given distinct JVM getter names so they do not clash with the explicit
     * getX functions below.
     */
    @get:JvmName("activeSearchValue") val activeSearch get() = getActiveSearch()
    @get:JvmName("agendaStateValue") val agendaState get() = getAgendaState()
    @get:JvmName("notesToggleStateValue") val notesToggleState get() = getNotesToggleState()

    /**
     * Returns the trimmed query, or "" when search is disabled or the panel is not configured.
     */
    fun getActiveSearch(): String {
        if (!this@ListControlPanel.isConfigured) {
            Timber.e(MSG_NOT_CONFIGURED)
            return ""
        }
        return if (hasSearch) {
            search.text.toString().trim()
        } else {
            ""
        }
    }

    fun getActiveFilters(): List<FilterListItem> {
        if (!this@ListControlPanel.isConfigured) {
            Timber.e(MSG_NOT_CONFIGURED)
            return arrayListOf()
        }
        return activeFilters
    }

    /**
     * Replaces the list and redraws the chips and badge; there is no configured check, so the
     * views must already be looked up.
     */
    fun setActiveFilters(filters: List<FilterListItem>) {
        this.activeFilters = filters
        updateFiltersUIState(filters)
    }

    /**
     * Falls back to (0, "") both before configuration and when no agenda states were given.
     */
    fun getAgendaState(): Pair<Int, String> {
        if (!this@ListControlPanel.isConfigured) {
            Timber.e(MSG_NOT_CONFIGURED)
            return Pair(0, "")
        }
        return currentAgendaState ?: Pair(0, "")
    }

    fun getAllAgendaStates(): List<Pair<Int, String>> {
        if (!this@ListControlPanel.isConfigured) {
            Timber.e(MSG_NOT_CONFIGURED)
            return arrayListOf()
        }
        return allAgendaStates
    }

    fun getNotesToggleState(): Boolean {
        if (!this@ListControlPanel.isConfigured) {
            Timber.e(MSG_NOT_CONFIGURED)
            return false
        }
        return currentNotesState
    }

    /**
     * An unknown state is logged but still stored; updateAgendaUIState then leaves the button
     * unchanged, so the stored state and the displayed one can differ.
     */
    fun setAgendaState(newState: Pair<Int, String>, notifyCallback: Boolean = true) {
        if (!this@ListControlPanel.isConfigured) {
            Timber.e(MSG_NOT_CONFIGURED)
            return
        }
        if (!allAgendaStates.contains(newState)) {
            Timber.e("Invalid agenda state: ${newState.first}, ${newState.second}")
        }
        currentAgendaState = newState
        updateAgendaUIState(newState)
        // Passing notifyCallback false lets the host restore a state without triggering its own
        // reload.
        if (notifyCallback) {
            callback?.invoke(EVENT_DATA_CHANGED, null)
        }
    }

    /**
     * Mirrors the notes button tap, but sets an explicit value instead of toggling.
     */
    fun setNotesState(enabled: Boolean, notifyCallback: Boolean = true) {
        if (!this@ListControlPanel.isConfigured) {
            Timber.e(MSG_NOT_CONFIGURED)
            return
        }
        currentNotesState = enabled
        updateNotesUIState(enabled)
        if (notifyCallback) {
            this.callback?.invoke(EVENT_DATA_CHANGED, null)
        }
    }
}
