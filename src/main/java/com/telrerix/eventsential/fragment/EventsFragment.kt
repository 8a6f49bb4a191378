/*
 * Shows the selected organization's events as cards under an upcoming and a past tab, read from
 * the local greenDAO database, with a search box that filters the cards and can add a preview
 * event by its code. Each resume registers the update receiver, re-applies the active tab and
 * calls loadEvents. loadEvents queries the tab's events into unfilteredList, copies them into
 * filteredList, counts unseen items per event into eventBadges and swaps in a fresh EventsAdapter,
 * whose holders read those shared collections from the enclosing fragment. Card taps and finished
 * preview lookups both go through openEvent, which picks the next activity from the event's
 * selection flags. The view binding may only be used between onCreateView and onDestroyView.
 */
package com.telrerix.eventsential.fragment

import android.app.Activity
import android.app.ActivityOptions
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.EventLoaderActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.EventSelectionActivity
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.FragmentEventsBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.dao.AlertDao
import com.telrerix.eventsential.greendao.dao.BeaconMessageDao
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.layout.NPAGridLayoutManager
import com.telrerix.eventsential.layout.NPALinearLayoutManager
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Analytics.logEvent_event_entered
import com.telrerix.eventsential.util.Analytics.logEvent_organization_events_list_opened
import com.telrerix.eventsential.util.Extensions.dismissKeyboard
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.ProductBranding.getProductBrandingColor
import com.telrerix.eventsential.util.ProductBranding.getProductBrandingColorDark
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools.convertDipsIntoPx
import com.telrerix.eventsential.util.Tools.fromHtml
import com.telrerix.eventsential.util.Tools.generateDateAndLocationStringForEvent
import com.telrerix.eventsential.util.Tools.optString
import com.telrerix.eventsential.util.Tools.parseDateString
import org.greenrobot.greendao.query.QueryBuilder
import org.greenrobot.greendao.query.WhereCondition
import org.json.JSONObject
import timber.log.Timber
import java.io.Serializable
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Formatter
import java.util.Locale

/**
 * Fragment hosting the event list; the inner adapter, holder, task, receiver and comparator all
 * read and write its fields directly.
 */
class EventsFragment : BaseFragment() {
    private var _binding: FragmentEventsBinding? = null
    /**
     * Non-null view of _binding that throws if used before onCreateView or after onDestroyView, so
     * every caller must run while the view exists.
     */
    private val binding get() = _binding!!

    /**
     * Rows returned by the last loadEvents query for the active tab; search filtering always
     * starts again from this list.
     */
    private var unfilteredList: ArrayList<Event> = ArrayList()
    /**
     * Rows the adapter actually displays: a copy of unfilteredList after loading, or the subset
     * that matched the search query.
     */
    private val filteredList: ArrayList<Event> = ArrayList()
    /**
     * Unseen-item count per event id, capped at 99, filled by loadEvents and read by
     * EventHolder.bindResult.
     */
    private val eventBadges: HashMap<Long, Int> = HashMap()

    private var searchActionView: MenuItem? = null

    /**
     * 0 means upcoming and 1 means past; loadEvents, the comparator and the empty-list text all
     * branch on it.
     */
    private var activeTab: Int = 0
    private var adapter: EventsAdapter? = null
    private var receiver: EventsUpdateReceiver? = null

    /**
     * Backing buffer for formatter; bindResult empties it before each use so date text from one
     * card does not leak into the next.
     */
    private val formatterSb = StringBuilder()
    private val formatter = Formatter(formatterSb)

    /**
     * Pixel width passed to withMaxSize for logo URLs; onResume replaces the 720 default with 360
     * dp converted to pixels, e.g. 1080 px on a density-3 screen.
     */
    private var logoWidth = 720
    private var addEventTask: AddEventTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so the host calls onCreateOptionsMenu and the search item appears.
        setHasOptionsMenu(true)
        // One receiver instance is created per fragment and reused by every onResume and onPause
        // pair.
        receiver = EventsUpdateReceiver()
    }

    /**
     * Chooses the layout from the smallest screen side in dp and attaches a first adapter. For
     * example a 1080×1920 px screen at density 3 is 360×640 dp, so the smaller side 360 is under
     * 550 and the phone list is used; 1600×2560 px at density 2 is 800×1280 dp, so tablet mode
     * turns on.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = lifecycleActivity ?: return
        val selectedOrg = ESApp.instance.selectedOrg ?: return

        val display = activity.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        val dpHeight = outMetrics.heightPixels / density
        val dpWidth = outMetrics.widthPixels / density

        // Stored on the application object because EventsAdapter.onBindViewHolder also reads it to
        // decide full-span rows.
        ESApp.instance.isTabletMode = Math.min(dpWidth, dpHeight) >= 550

        if (ESApp.instance.isTabletMode) {
            // Two vertical columns in tablet mode; onBindViewHolder then makes the first card span
            // both.
            binding.recyclerView.layoutManager = NPAGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        }
        else {
            binding.recyclerView.layoutManager = NPALinearLayoutManager(activity)
        }

        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.itemAnimator = DefaultItemAnimator()

        adapter = EventsAdapter(activity)
        binding.recyclerView.adapter = adapter

        // isComplete is nullable, so != true treats both null and false as an incomplete list and
        // asks the application to fetch the organization details.
        if (selectedOrg.isComplete != true) {
            Timber.v("Organization events list not complete, fetching full list")
            ESApp.instance.fetchOrganizationDetails(selectedOrg.id, null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentEventsBinding.inflate(inflater, container, false)

        // A ToggleButton flips its checked state before this listener runs, so a tap on the
        // already active tab arrives unchecked; the else branch re-checks it so one tab stays
        // selected and no reload happens.
        binding.tabUpcoming.setOnClickListener {
            val button = it as ToggleButton

            if (button.isChecked) {
                setActiveTab(0)
                loadEvents()
            }
            else {
                button.isChecked = true
            }
        }

        // Same handling as the upcoming tab, selecting tab 1 instead.
        binding.tabPast.setOnClickListener {
            val button = it as ToggleButton

            if (button.isChecked) {
                setActiveTab(1)
                loadEvents()
            }
            else {
                button.isChecked = true
            }
        }

        // Clearing the transformation method shows the tab labels in their own case instead of the
        // button's default all-caps text.
        binding.tabUpcoming.transformationMethod = null
        binding.tabPast.transformationMethod = null

        return binding.root
    }

    /**
     * Every resume re-reads the database, so events changed while another screen was on top appear
     * without waiting for a broadcast.
     */
    override fun onResume() {
        super.onResume()

        val activity = lifecycleActivity ?: return
        val selectedOrg = ESApp.instance.selectedOrg ?: return

        // Reload the list when the events of this organization are updated
        activity.registerReceiver(receiver, IntentFilter("RD_Palermo_EventsUpdated"))

        // Clear the selected event while on the event list
        ESApp.instance.selectedEvent = null

        // Records this organization as the last one viewed and resets the last viewed event to 0
        // while the user is back on the list.
        SettingsManager.setLastViewedTenant(activity, selectedOrg.id)
        SettingsManager.setLastViewedTenantName(activity, selectedOrg.name)
        SettingsManager.setLastViewedEvent(activity, 0)

        logoWidth = convertDipsIntoPx(activity, 360)

        logEvent_organization_events_list_opened(selectedOrg)

        // Re-applies the remembered tab so checked state, tint and typeface match activeTab before
        // the list is loaded for it.
        setActiveTab(activeTab)
        loadEvents()
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
     * which happens after an onResume that returned early; that case is logged rather than
     * crashing.
     */
    override fun onPause() {
        try {
            lifecycleActivity?.unregisterReceiver(receiver)
        }
        catch (ex: IllegalArgumentException) {
            Timber.w(ex, "Events update receiver was not registered")
        }
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding and adapter here means a later filter call through the menu finds
        // adapter null and does nothing.
        _binding = null
        adapter = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.events, menu)

        try {
            // The search item's action view is looked up with a safe cast, and any failure while
            // wiring it is logged so the menu still inflates.
            searchActionView = menu.findItem(R.id.search)
            val searchView = searchActionView?.actionView as? SearchView

            searchView?.apply {
                queryHint = getString(R.string.MenuItemSearch)
                setOnQueryTextListener(object: SearchView.OnQueryTextListener {
                    // A submitted query of exactly 8 characters is treated as a preview event code
                    // and looked up on the thread pool by AddEventTask; other lengths only dismiss
                    // the keyboard. Returning true marks the submit as handled.
                    override fun onQueryTextSubmit(query: String): Boolean {
                        lifecycleActivity?.apply {
                            dismissKeyboard(this, binding.recyclerView)

                            // Preview event codes are 8 characters long
                            if (query.length == 8) {
                                addEventTask = AddEventTask(WeakReference(this), query)
                                addEventTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                            }
                        }

                        return true
                    }

                    // Filters live on every keystroke; returning false leaves the SearchView's
                    // default handling in place.
                    override fun onQueryTextChange(query: String): Boolean {
                        adapter?.filter(query)
                        return false
                    }
                })
            }

            searchActionView?.setOnActionExpandListener(object: MenuItem.OnActionExpandListener{
                // Closing the search box filters with an empty string, which restores every row of
                // unfilteredList.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    adapter?.filter("")
                    return true
                }

                override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                    return true
                }
            })
        }
        catch (ex: Exception) {
            Timber.e(ex, "Unable to set up search view")
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Marks one tab as checked and styles both: the checked tab's background is tinted with the
     * organization's branding color, or the product's dark branding color when the organization
     * has none, and gets white bold text, while the other loses its tint and gets the disabled
     * text color. A tabId other than 0 or 1 changes no styling but is still stored.
     */
    private fun setActiveTab(tabId: Int) {
        val activity = lifecycleActivity ?: return
        val selectedOrg = ESApp.instance.selectedOrg ?: return

        val inactiveTabTextColor = ContextCompat.getColor(activity, R.color.MaterialDisabledTextColor)

        val defaultBrandingColor = getProductBrandingColorDark(activity)
        var brandingColor = defaultBrandingColor
        if (selectedOrg.brandingColor != null) {
            brandingColor = selectedOrg.brandingColor!!
        }

        when (tabId) {
            0 -> {
                binding.tabUpcoming.isChecked = true
                binding.tabPast.isChecked = false

                binding.tabUpcoming.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                binding.tabPast.background.colorFilter = null

                binding.tabUpcoming.setTextColor(Color.WHITE)
                binding.tabUpcoming.setTypeface(null, Typeface.BOLD)

                binding.tabPast.setTextColor(inactiveTabTextColor)
                binding.tabPast.setTypeface(null, Typeface.NORMAL)
            }

            1 -> {
                binding.tabUpcoming.isChecked = false
                binding.tabPast.isChecked = true

                binding.tabPast.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                binding.tabUpcoming.background.colorFilter = null

                binding.tabPast.setTextColor(Color.WHITE)
                binding.tabPast.setTypeface(null, Typeface.BOLD)

                binding.tabUpcoming.setTextColor(inactiveTabTextColor)
                binding.tabUpcoming.setTypeface(null, Typeface.NORMAL)
            }
        }

        activeTab = tabId
    }

    /**
     * Rebuilds the list for the active tab from the database, refreshes the empty state, recounts
     * badges and installs a new adapter; it must run while the binding exists.
     */
    private fun loadEvents() {
        val activity = lifecycleActivity ?: return
        val selectedOrg = ESApp.instance.selectedOrg ?: return

        // For an organization that is not active, only events the user selected are listed;
        // otherwise active or selected events are listed.
        val availableOnly = !selectedOrg.isActive

        // Get the list of events that belong to this organizations and is either upcoming or past (by date) and is either active or selected (depending on if this organization has only available events)
        val eventsDao = ESApp.instance.daoSession.eventDao
        var query: QueryBuilder<Event>

        val today = Calendar.getInstance()
        // The cutoff is one day before now, so an event that ended within the last 24 hours still
        // counts as upcoming. For example, at 10:00 today an event that ended yesterday at 18:00
        // is after the cutoff of yesterday 10:00 and stays on the upcoming tab.
        today.add(Calendar.DAY_OF_YEAR, -1)

        if (activeTab == 1) {
            // Past events: end date before the cutoff, newest start date first, then newest end
            // date, then name ascending. The cutoff is bound as epoch milliseconds, matching how
            // greenDAO stores Date columns.
            val sqlCondition = if (availableOnly) "TENANT_ID = ? AND END_DATE < ? AND IS_SELECTED = 1" else "TENANT_ID = ? AND END_DATE < ? AND (IS_ACTIVE = 1 OR IS_SELECTED = 1)"
            query = eventsDao.queryBuilder()
                    .where(WhereCondition.StringCondition(sqlCondition, selectedOrg.id, today.time.time))
                    .orderDesc(EventDao.Properties.StartDate, EventDao.Properties.EndDate)
                    .orderAsc(EventDao.Properties.Name)
        }
        else {
            // Upcoming events: end date at or after the cutoff, ordered by start date, end date
            // and name, all ascending.
            val sqlCondition = if (availableOnly) "TENANT_ID = ? AND END_DATE >= ? AND IS_SELECTED = 1" else "TENANT_ID = ? AND END_DATE >= ? AND (IS_ACTIVE = 1 OR IS_SELECTED = 1)"
            query = eventsDao.queryBuilder()
                    .where(WhereCondition.StringCondition(sqlCondition, selectedOrg.id, today.time.time))
                    .orderAsc(EventDao.Properties.StartDate, EventDao.Properties.EndDate, EventDao.Properties.Name)
        }

        unfilteredList.clear()
        unfilteredList.addAll(query.list())

        filteredList.clear()
        filteredList.addAll(unfilteredList)

        // Both lists are refreshed before the empty state is chosen, so a search typed earlier is
        // replaced by the full list for the tab.
        if (unfilteredList.size > 0) {
            binding.noItemsIcon.hide()
            binding.noItemsText.hide()
            binding.recyclerView.show()
        }
        else {
            binding.noItemsIcon.show()
            binding.noItemsText.show()

            // The empty message names the tab that has no events.
            if (activeTab == 1) {
                binding.noItemsText.setText(R.string.EventsNoPast)
            }
            else {
                binding.noItemsText.setText(R.string.EventsNoUpcoming)
            }
        }

        // Get the badge counts for each event
        for (event in unfilteredList) {
            // Counts alerts for the event that are active and not yet seen; the isNotNull and
            // eq(true) conditions together exclude rows with a null flag.
            val unseenAlerts = ESApp.instance.daoSession.alertDao.queryBuilder()
                    .where(AlertDao.Properties.EventId.eq(event.id),
                            AlertDao.Properties.IsActive.isNotNull,
                            AlertDao.Properties.IsActive.eq(true),
                            AlertDao.Properties.Seen.eq(false))
                    .count()

            // Counts beacon messages for the event whose read flag is either null or false, so
            // messages never marked count as unread.
            val unseenBeaconMessages = ESApp.instance.daoSession.beaconMessageDao.queryBuilder()
                    .where(BeaconMessageDao.Properties.EventId.eq(event.id))
                    .whereOr(BeaconMessageDao.Properties.IsRead.isNull, BeaconMessageDao.Properties.IsRead.eq(false))
                    .count()

            // Counts messages for the event whose read flag is false; rows with a null flag are
            // not counted here.
            val unreadMessages = ESApp.instance.daoSession.messageDao.queryBuilder()
                    .where(MessageDao.Properties.EventId.eq(event.id),
                            MessageDao.Properties.IsRead.eq(false))
                    .count()

            // The three counts are Long values from greenDAO, summed and then converted to Int.
            val unseenItems = (unseenAlerts + unseenBeaconMessages + unreadMessages).toInt()

            val formattedBadge = try {
                // The badge is capped at 99, e.g. 40 alerts plus 70 messages gives 110 and is
                // shown as 99.
                Math.min(unseenItems, 99)
            }
            catch (ex: Exception) {
                Timber.e(ex, "Failed to convert long totals to int")
                0
            }

            eventBadges[event.id] = formattedBadge
        }

        // A new adapter is installed with swapAdapter removing the existing views, and the field
        // is replaced so search filtering works on the adapter now in use.
        adapter = EventsAdapter(activity)
        binding.recyclerView.swapAdapter(adapter, true)
    }

    override fun onSearchPressed() {
        searchActionView?.expandActionView()
    }

    /**
     * Routes a tapped or newly added event to the next screen. Events selected on this device open
     * EventMainActivity, or EventLoaderActivity when they have no nav menu items yet; unselected
     * events that are selected in the API go to EventLoaderActivity; all others go to
     * EventSelectionActivity, with the logo as a shared element when one is given.
     */
    private fun openEvent(eventId: Long?, isLocal: Boolean?, isAvailable: Boolean?, logoImageView: ImageView?) {
        // Selected events are opened directly unless they have no nav menu items
        if (isLocal == true) {
            var event: Event? = null

            // Only events present in the current tab's unfilteredList can be opened through this
            // branch; an id not found there is logged and nothing opens.
            for (i in unfilteredList) {
                if (i.id == eventId) {
                    event = i
                    break
                }
            }

            if (event == null) {
                Timber.e("Event couldn't be found in the list")
                return
            }

            // A selected event without nav menu items goes through the event loader
            if (ESApp.instance.daoSession.navMenuItemDao.queryBuilder().where(NavMenuItemDao.Properties.EventId.eq(event.id)).count() == 0L) {
                val eventLoaderIntent = Intent(lifecycleActivity, EventLoaderActivity::class.java)
                eventLoaderIntent.putExtra("EventID", eventId as Serializable?)
                eventLoaderIntent.putExtra("ContextEventID", eventId as Serializable?)

                if (isAvailable == false) {
                    eventLoaderIntent.putExtra("SchemaChangeForceUpdate", true)
                }

                startActivity(eventLoaderIntent)
            }
            else {
                // The event becomes the application's selected event before EventMainActivity
                // starts; onResume clears it again when the user returns to this list.
                ESApp.instance.selectedEvent = event
                logEvent_event_entered(event)

                val eventMainIntent = Intent(lifecycleActivity, EventMainActivity::class.java)
                eventMainIntent.putExtra("EventID", eventId as Serializable?)
                eventMainIntent.putExtra("ContextEventID", eventId as Serializable?)
                eventMainIntent.putExtra("OverrideTransition", "Slide")
                startActivity(eventMainIntent)
            }
        }
        else if (isAvailable == true) {
            val eventLoaderIntent = Intent(lifecycleActivity, EventLoaderActivity::class.java)
            eventLoaderIntent.putExtra("EventID", eventId as Serializable?)
            eventLoaderIntent.putExtra("ContextEventID", eventId as Serializable?)
            eventLoaderIntent.putExtra("OverrideTransition", "Slide")
            startActivity(eventLoaderIntent)
        }
        else {
            val eventSelectionIntent = Intent(lifecycleActivity, EventSelectionActivity::class.java)
            eventSelectionIntent.putExtra("EventID", eventId as Serializable?)
            eventSelectionIntent.putExtra("OverrideTransition", "Slide")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && logoImageView != null) {
                // The "logo" name must match the transitionName that EventHolder sets on the logo
                // view before calling openEvent.
                val options = ActivityOptions.makeSceneTransitionAnimation(lifecycleActivity as Activity?, logoImageView, "logo")
                startActivity(eventSelectionIntent, options.toBundle())
            }
            else {
                startActivity(eventSelectionIntent)
            }
        }
    }

    /**
     * Adapter over filteredList; it holds no data of its own, so every change to the fragment's
     * lists must be followed by a notify call or a new adapter.
     */
    private inner class EventsAdapter constructor(ctx: Context): RecyclerView.Adapter<EventHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventHolder {
            val view = inflater.inflate(R.layout.listitem_events, parent, false)
            return EventHolder(view)
        }

        /**
         * In tablet mode the first card spans both columns and every other card spans one; the
         * else branch resets recycled holders that were once at position 0.
         */
        override fun onBindViewHolder(holder: EventHolder, position: Int) {
            if (ESApp.instance.isTabletMode && position == 0) {
                val layoutParams = holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
                layoutParams.isFullSpan = true
            }
            else if (ESApp.instance.isTabletMode) {
                val layoutParams = holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
                layoutParams.isFullSpan = false
            }

            val item = filteredList[position]
            holder.bindResult(item)
        }

        override fun getItemId(position: Int): Long {
            // Uses the event's database id as the item id.
            return filteredList[position].id
        }

        override fun getItemCount(): Int {
            return filteredList.size
        }

        /**
         * Rebuilds filteredList from unfilteredList and re-sorts it in the tab's order. A row
         * matches when its toString text contains the query, both lowercased with the English
         * locale, so "Expo" and "expo" give the same result; a blank query restores every row.
         */
        fun filter(query: String) {
            if (adapter == null) {
                return
            }

            filteredList.clear()

            if (query.isBlank()) {
                filteredList.addAll(unfilteredList)
            }
            else {
                for (event in unfilteredList) {
                    if (event.toString().lowercase(Locale.ENGLISH).contains(query.lowercase(Locale.ENGLISH))) {
                        filteredList.add(event)
                    }
                }
            }

            // Sorting with the comparator keeps filtered rows in the same order the database query
            // used for the active tab.
            Collections.sort(filteredList, comparator)
            notifyDataSetChanged()

            // No matches swaps the list for the no-results message and icon; any match shows the
            // list again.
            if (filteredList.isEmpty()) {
                binding.noItemsText.setText(R.string.EventsNoResults)
                binding.noItemsText.show()
                binding.noItemsIcon.show()
                binding.recyclerView.hide()
            }
            else {
                binding.noItemsText.hide()
                binding.noItemsIcon.hide()
                binding.recyclerView.show()
            }
        }
    }

    /**
     * Holds one event card; the click listener is set once in init and reads the event field, so a
     * recycled holder always opens the event it was last bound to.
     */
    private inner class EventHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val card: CardView = itemView.findViewById(R.id.card)
        private val logo: ImageView = itemView.findViewById(R.id.logo)
        private val status: ImageView = itemView.findViewById(R.id.status)
        private val caption: TextView = itemView.findViewById(R.id.caption)
        private val badge: TextView = itemView.findViewById(R.id.badge)

        private var event: Event? = null
        /**
         * Weak reference to the fragment's context at creation; bindResult stops early when it has
         * been cleared.
         */
        private val ctxRef: WeakReference<Context?> = WeakReference(context)

        init {
            card.setOnClickListener {
                event?.apply {
                    // No logo, so no shared element transition
                    if (logoUrl == null || logoUrl!!.isBlank() || logoUrl == "null") {
                        openEvent(id, isSelected, isSelectedInApi, null)
                    }
                    // Use the logo for the shared element transition
                    else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Transition names exist only from Lollipop, matching the version
                            // check inside openEvent.
                            logo.transitionName = "logo"
                        }

                        openEvent(id, isSelected, isSelectedInApi, logo)
                    }
                }
            }
        }

        /**
         * Binds one event to the card. The event field is set before the context check, so clicks
         * keep working even if binding stops early.
         */
        fun bindResult(newEvent: Event) {
            event = newEvent

            val context = ctxRef.get() ?: return

            // Past Events placeholder row
            if (newEvent.id != null && newEvent.id == Constants.PAST_EVENTS) {
                logo.hide()

                caption.background = ColorDrawable(ContextCompat.getColor(context, R.color.CardContentBackgroundColor))
                caption.setText(R.string.EventListPastEvents)
                caption.setTextColor(ContextCompat.getColor(context, R.color.MaterialPrimaryTextColor))

                status.hide()
                badge.hide()
            }
            // Regular events
            else {
                logo.show()

                // Uses the same null, blank and "null" test as the click listener, asking for the
                // logo at most logoWidth pixels wide.
                if (newEvent.logoUrl != null && !newEvent.logoUrl!!.isBlank() && newEvent.logoUrl != "null") {
                    val picassoHttp = PicassoHttp.getInstance(context)
                    picassoHttp?.load(newEvent.logoUrl!!.withMaxSize(logoWidth))?.into(logo)
                }
                else {
                    // Cancelling any pending load keeps a recycled card from later receiving the
                    // previous event's logo over the placeholder.
                    PicassoHttp.getInstance(context)?.cancelRequest(logo)
                    logo.setImageResource(R.drawable.event_card_placeholder)
                }

                val brandingColor = newEvent.brandingColor ?: ContextCompat.getColor(context, R.color.BrandingPrimaryDark)
                caption.background = ColorDrawable(brandingColor)

                // Clears the shared buffer so the formatter writes only this event's date and
                // location, which are added under the name on a second line.
                formatterSb.setLength(0)
                caption.text = fromHtml(newEvent.name + "<br>" + generateDateAndLocationStringForEvent(context, formatter, newEvent, 3))

                // Only one status icon is shown, chosen in this priority: selected on the device,
                // then selected in the API, then protected by a non-blank authentication value
                // other than "null".
                when {
                    newEvent.isSelected == true -> {
                        status.setImageResource(R.drawable.event_icon_selected_eventlist)
                        status.show()
                    }
                    newEvent.isSelectedInApi == true -> {
                        status.setImageResource(R.drawable.event_icon_download_eventlist)
                        status.show()
                    }
                    newEvent.authentication != null && !newEvent.authentication!!.isBlank() && newEvent.authentication != "null" -> {
                        status.setImageResource(R.drawable.event_icon_protected_eventlist)
                        status.show()
                    }
                    else -> {
                        status.hide()
                    }
                }

                // The badge appears only for a stored count above zero; events missing from
                // eventBadges, or with zero, hide it.
                if (eventBadges.containsKey(newEvent.id)) {
                    val badgeCount = eventBadges[newEvent.id]

                    if (badgeCount != null && badgeCount > 0) {
                        badge.show()
                        badge.text = badgeCount.toString()
                    }
                    else {
                        badge.hide()
                    }
                }
                else {
                    badge.hide()
                }
            }

            // Tags the status view with the event id under R.id.eventListItemId.
            status.setTag(R.id.eventListItemId, newEvent.id)
        }
    }

    /**
     * Looks up a preview event by its code: onPreExecute shows a loading dialog and checks the
     * local database on the main thread, doInBackground verifies the code with the server and
     * builds an Event, and onPostExecute stores and opens it or shows an error toast.
     */
    private inner class AddEventTask constructor(private val ctxRef: WeakReference<Context?>, private val previewCode: String) : AsyncTask<Void?, Void?, Event?>() {
        private var event: Event? = null

        override fun onPreExecute() {
            super.onPreExecute()
            fragmentManager?.apply {
                val message = getString(R.string.DialogMessageLoading)
                LoadingDialogFragment.newInstance(message).show(this, "LoadingDialogFragment")
            }

            try {
                // Check for an existing event with a matching preview code
                val query: QueryBuilder<Event> = ESApp.instance.daoSession.eventDao.queryBuilder().where(EventDao.Properties.PreviewCode.eq(previewCode))
                // greenDAO's unique() returns null when nothing matches and throws when several
                // rows share the code; any exception leaves event null, so the task then builds a
                // new Event.
                event = query.unique()
            }
            catch (ex: Exception) {
                Timber.e(ex, "Exception caught while attempting to search for an existing event with the preview code $previewCode")
                event = null
            }
        }

        override fun doInBackground(vararg nothing: Void?): Event? {
            // Returns null right away when offline, which makes onPostExecute show the error
            // toast.
            if (!ESApp.instance.isOnline) {
                Timber.v("Tried to add preview event but no internet connection was found")
                return null
            }

            val context = ctxRef.get() ?: return null
            val networkResponse: NetworkResponse = NetworkDelegate.verifyPreviewEvent(context, previewCode)

            if (networkResponse.success) {
                try {
                    val jsonObject = JSONObject(networkResponse.data as String)
                    val organization = jsonObject.optJSONObject("organization")
                    val socialDefaults = jsonObject.optJSONObject("socialDefaults")

                    if (organization != null && organization.has("id")) {
                        // The organization block is parsed only when it carries an id.
                        ESApp.instance.parseOrganization(organization.toString(), null)
                    }

                    val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    // Dates are read as yyyy-MM-dd strings in the US locale, with the current time
                    // given as the third argument.
                    val eventStartDate = parseDateString(optString(jsonObject, "startDate"), dateFormatter, Date())
                    val eventEndDate = parseDateString(optString(jsonObject, "endDate"), dateFormatter, Date())

                    var brandingColor = getProductBrandingColor(context)
                    val brandingColorString = optString(jsonObject, "brandingColor")

                    // A missing leading '#' is added before parsing, e.g. "1A2B3C" becomes
                    // "#1A2B3C"; an unparsable value keeps the product branding color.
                    if (brandingColorString != null && brandingColorString != "null") {
                        brandingColor = try {
                            if (brandingColorString.startsWith("#")) {
                                Color.parseColor(brandingColorString)
                            }
                            else{
                                Color.parseColor("#$brandingColorString")
                            }
                        }
                        catch (ex: Exception) {
                            Timber.w("Unable to parse branding color: ${optString(jsonObject, "brandingColor")}")
                            brandingColor
                        }
                    }

                    var directoryOption = false
                    var messagingOption = false
                    var showEmail = false

                    if (socialDefaults != null) {
                        // optBoolean yields false for absent keys, so missing social defaults
                        // leave all three options off.
                        directoryOption = socialDefaults.optBoolean("directoryOption")
                        messagingOption = socialDefaults.optBoolean("messagingOption")
                        showEmail = socialDefaults.optBoolean("showEmail")
                    }

                    var searchKeywords = optString(jsonObject, "searchKeywords")
                    // Keywords are lowercased with the device locale; a null or blank value is
                    // kept as it is.
                    if (!searchKeywords.isNullOrBlank()) {
                        searchKeywords = searchKeywords.lowercase(Locale.getDefault())
                    }

                    // For an event already stored, each server value overrides the stored one,
                    // which is the fallback when the key is absent. Device-only fields such as
                    // isSelected, sync, sync versions and timeline settings keep their stored
                    // values, and the update time is set to now. selectedByUser true forces
                    // isSelectedInApi true; false keeps the stored value.
                    return if (event != null) {
                        val tmpEvent = Event(
                                jsonObject.optLong("id", event!!.id),
                                jsonObject.optLong("organizationID", event!!.tenantId),
                                optString(jsonObject, "name", event!!.name),
                                eventStartDate,
                                eventEndDate,
                                optString(jsonObject, "venue", event!!.venue),
                                optString(jsonObject, "locality", event!!.locality),
                                optString(jsonObject, "timeZoneName", event!!.timeZoneName),
                                optString(jsonObject, "aboutContent", event!!.aboutContent),
                                optString(jsonObject, "logoURL", event!!.logoUrl),
                                event!!.secondaryImageUrl,
                                event!!.hashtag,
                                event!!.twitterContentUrl,
                                brandingColor,
                                searchKeywords ?: event!!.searchKeywords,
                                optString(jsonObject, "authentication", event!!.authentication),
                                optString(jsonObject, "authInstructions", event!!.authInstructions),
                                optString(jsonObject, "externalAuthLoginURL", event!!.externalAuthLoginUrl),
                                jsonObject.optString("externalAuthSuccessURL", event!!.externalAuthSuccessUrl),
                                event!!.hasSessions,
                                event!!.hasExhibitors,
                                event!!.hasSpeakerArea,
                                event!!.hasTwitter,
                                event!!.hasConcierge,
                                event!!.conciergeEmail,
                                event!!.conciergeSms,
                                event!!.hasAdvertising,
                                event!!.adSpaceUrl,
                                event!!.hasMemberCentric,
                                event!!.memberCentricAppName,
                                event!!.memberCentricPackageId,
                                event!!.memberCentricTenantCode,
                                event!!.memberCentricLabel,
                                event!!.memberCentricIconUrl,
                                event!!.memberCentricPlayStoreUrl,
                                event!!.hasBeacons,
                                event!!.venueLatitude,
                                event!!.venueLongitude,
                                event!!.venueRegionRadius,
                                jsonObject.optBoolean("isActive", event!!.isActive),
                                event!!.lastVersion,
                                Date(),
                                event!!.isSelected,
                                event!!.syncEnabled,
                                optString(jsonObject, "eventCode", event!!.previewCode),
                                jsonObject.optBoolean("isPreview", event!!.isPreview),
                                event!!.defaultMap,
                                jsonObject.optBoolean("hasSocial", event!!.hasSocial),
                                directoryOption,
                                messagingOption,
                                showEmail,
                                event!!.socialDirectoryCustom1Label,
                                event!!.socialDirectoryCustom2Label,
                                event!!.sessionCustom1Label,
                                event!!.sessionCustom2Label,
                                event!!.speakerCustom1Label,
                                event!!.speakerCustom2Label,
                                event!!.exhibitorCustom1Label,
                                event!!.exhibitorCustom2Label,
                                if (jsonObject.optBoolean("selectedByUser")) true else event!!.isSelectedInApi,
                                event!!.twitterTimelineType,
                                event!!.twitterTimelineKeyword,
                                event!!.twitterTimelineResultsType,
                                event!!.twitterTimelineIncludeReplies,
                                event!!.twitterTimelineIncludeRetweets,
                                event!!.socialTimelinePageSize,
                                event!!.socialTimelineCursor,
                                event!!.lastSocialTimelineDiscontinuity,
                                event!!.lockedMenuInstructions,
                                event!!.lockedItemInstructions,
                                event!!.sessionResourceRequirementId,
                                event!!.speakerResourceRequirementId,
                                event!!.exhibitorResourceRequirementId,
                                event!!.sessionResourceAccessInstructions,
                                event!!.speakerResourceAccessInstructions,
                                event!!.exhibitorResourceAccessInstructions,
                                event!!.catchUpFrom,
                                event!!.caughtUpThrough,
                                optString(jsonObject, "childSessionsLabel", event!!.childSessionsLabel),
                                optString(jsonObject, "profileAccessRoleID", event!!.profileAccessRoleId),
                                event!!.lastDirectoryVersion,
                                event!!.themeIdentifier,
                                event!!.signaturePhotoIdentifier,
                                event!!.timeDisplay,
                                event!!.showExhibitorCustomSorting,
                                event!!.exhibitorCustomSortingLabel,
                                event!!.hideSectionsExhibitorCustomSorting)
                        tmpEvent
                    }
                    else {
                        // For an event not stored yet, only the values in the response are filled,
                        // the device-only fields are null, and isSelected and syncEnabled start
                        // false. With isSelected false, openEvent later sends it to the loader if
                        // selectedByUser was true, or to EventSelectionActivity otherwise.
                        Event(
                                jsonObject.optLong("id"),
                                jsonObject.optLong("organizationID"),
                                optString(jsonObject, "name"),
                                eventStartDate,
                                eventEndDate,
                                optString(jsonObject, "venue"),
                                optString(jsonObject, "locality"),
                                optString(jsonObject, "timeZoneName"),
                                optString(jsonObject, "aboutContent"),
                                optString(jsonObject, "logoURL"),
                                null,
                                null,
                                null,
                                brandingColor,
                                searchKeywords,
                                optString(jsonObject, "authentication"),
                                optString(jsonObject, "authInstructions"),
                                optString(jsonObject, "externalAuthLoginURL"),
                                optString(jsonObject, "externalAuthSuccessURL"),
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                jsonObject.optBoolean("isActive"),
                                null,
                                null,
                                false,
                                false,
                                optString(jsonObject, "eventCode"),
                                jsonObject.optBoolean("isPreview"),
                                null,
                                jsonObject.optBoolean("hasSocial"),
                                directoryOption,
                                messagingOption,
                                showEmail,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                jsonObject.optBoolean("selectedByUser"),
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                1,
                                null,
                                optString(jsonObject, "childSessionsLabel"),
                                optString(jsonObject, "profileAccessRoleID"),
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null)
                    }
                }
                catch (ex: Exception) {
                    Timber.e(ex, "Exception caught while attempting to parse preview event verification response")
                }
            }

            return null
        }

        /**
         * Runs on the main thread; it returns early when the context has been collected, leaving
         * the dialog and result unhandled.
         */
        override fun onPostExecute(event: Event?) {
            super.onPostExecute(event)

            val context = ctxRef.get() ?: return

            try {
                // The dialog is found by the tag used in onPreExecute and dismissed allowing state
                // loss, so dismissing after the host saved its state does not throw.
                fragmentManager?.findFragmentByTag("LoadingDialogFragment")?.apply {
                    if (this is LoadingDialogFragment && lifecycleActivity != null) {
                        dismissAllowingStateLoss()
                    }
                }
            }
            catch (ex: Exception) {
                Timber.e(ex, "Failed to dismiss loading dialog")
            }

            if (event != null) {
                // insertOrReplace overwrites any row with the same id, so a repeated lookup of the
                // same code updates the stored event instead of adding a copy.
                ESApp.instance.daoSession.eventDao.insertOrReplace(event)
                val selectedOrg = ESApp.instance.selectedOrg

                // The event is opened only when it belongs to the organization being shown;
                // otherwise it is stored but the list stays as is.
                if (selectedOrg != null && event.tenantId == selectedOrg.id) {
                    openEvent(event.id, event.isSelected, event.isSelectedInApi, null)
                }
            }
            else {
                context.toast(R.string.ErrorUnableToLoadPreviewEvent, Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Reloads the list when an update broadcast reports success for the organization currently
     * shown.
     */
    inner class EventsUpdateReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val selectedOrg = ESApp.instance.selectedOrg ?: return

            // A missing TenantID reads as 0, which does not match the organization id unless that
            // id is 0.
            val tenantId = intent.getLongExtra("TenantID", 0)
            if (tenantId != selectedOrg.id) {
                return
            }

            // Failed updates are ignored, so the list keeps what the database already held.
            if (intent.getBooleanExtra("Success", false)) {
                loadEvents()
            }
        }
    }

    /**
     * Mirrors the loadEvents orderings so filtering keeps the tab's order. Past: later start
     * first, then later end, then name ascending. Upcoming: earlier start first, then earlier end,
     * then name ascending. For two past events with equal dates, "Alpha" comes before "Beta".
     */
    private val comparator = Comparator<Event> { event, event1 ->
        if (activeTab == 1) {
            when {
                event1.startDate.compareTo(event.startDate) != 0 -> event1.startDate.compareTo(event.startDate)
                event1.endDate.compareTo(event.endDate) != 0 -> event1.endDate.compareTo(event.endDate)
                else -> {
                    event.name.compareTo(event1.name)
                }
            }
        }
        else {
            when {
                event.startDate.compareTo(event1.startDate) != 0 -> event.startDate.compareTo(event1.startDate)
                event.endDate.compareTo(event1.endDate) != 0 -> event.endDate.compareTo(event1.endDate)
                else -> {
                    event.name.compareTo(event1.name)
                }
            }
        }
    }
}
