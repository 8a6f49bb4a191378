/*
 * Shows one organization's events as a list of cards in two tabs, upcoming and past, read from the
 * local greenDAO tables. onResume registers a broadcast receiver, sets the tab and calls
 * loadEvents. loadEvents rebuilds the shared events list and badge counts, then tells the adapter
 * to redraw. EventHolder reads both collections when it binds a card. A card tap, or a successful
 * preview-code lookup in VerifyPreviewEventTask, goes to openEvent, which picks the next screen
 * from the event's local and API selection flags.
 */
package com.telrerix.eventsential.activity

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
import android.text.InputType
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.databinding.ActivityEventsBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.AlertDao
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.Formatter

import kotlin.math.min
import kotlin.math.roundToInt

import org.greenrobot.greendao.query.QueryBuilder
import org.greenrobot.greendao.query.WhereCondition
import org.json.JSONObject

import timber.log.Timber

/**
 * The tenant comes from the "TenantID" extra, and every query, broadcast check and preview result
 * is filtered against its id.
 */
class EventsActivity : BaseActivity() {

    /**
     * Created once in onCreate. It is registered in onResume and unregistered in onPause, so it
     * only gets broadcasts while the screen is in the foreground.
     */
    private var receiver: EventsUpdateReceiver? = null
    /**
     * 0 means the upcoming tab and 1 means the past tab. It is kept across onPause/onResume so
     * that returning to the screen restores the last tab.
     */
    private var activeTab: Int = 0

    /**
     * The adapter's backing list. loadEvents clears and refills it, and EventsAdapter reads it by
     * position, so it must only change on the main thread just before notifyDataSetChanged.
     */
    private val events: ArrayList<Event> = ArrayList()
    /**
     * Maps event id to badge count (unseen alerts plus unread messages, capped at 99). Entries are
     * overwritten on each load and never removed.
     */
    private val eventBadges: HashMap<Long, Int> = hashMapOf()

    /**
     * Holds the last preview lookup so that tryPreviewCode can ignore new codes while one is still
     * running.
     */
    private var verifyPreviewEventTask: VerifyPreviewEventTask? = null

    private lateinit var binding: ActivityEventsBinding
    private lateinit var tenant: Tenant

    private val adapter: EventsAdapter = EventsAdapter()

    /**
     * One StringBuilder-backed Formatter shared by every bound card. bindResult empties the
     * builder before each use so text from the previous card does not build up.
     */
    private val formatterSb: StringBuilder = StringBuilder()
    private val formatter: Formatter = Formatter(formatterSb)

    /**
     * The maximum width requested for event card logos. onResume replaces it with the current
     * screen width before the list is loaded.
     */
    private var logoWidth = 720

    /**
     * Loads the tenant, applies branding, chooses a list layout for the screen size and wires the
     * tab, login, avatar and preview controls. If no tenant matches the extra, the activity
     * finishes before any of this happens.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEventsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra falls back to id 0. The lookup then normally returns null, and the
        // branch below closes the screen.
        val tenant = ESApp.instance.daoSession.tenantDao.load(
            intent.getLongExtra("TenantID", 0)
        )
        if (tenant == null) {
            finish()
            return
        } else {
            this.tenant = tenant
        }

        setUpStatusBar(brandingColor)

        binding.backgroundColor.setBackgroundColor(brandingColor)
        binding.header.setBackgroundColor(brandingColor)
        binding.myOrganizations.setBackgroundColor(brandingColor)

        val logoUrl = tenant.logoUrl
        // A blank URL, or the literal text "null", counts as having no logo. The logo view is then
        // made invisible rather than hidden, so the header layout keeps its space.
        if (!logoUrl.isNullOrBlank() && logoUrl != "null") {
            Extensions.show(binding.orgLogo)
            binding.orgLogo.contentDescription = tenant.name
            binding.orgLogo.setBackgroundColor(Color.WHITE)
            val orgImageHeight = resources.getDimension(R.dimen.event_list_header_org_logo_height).roundToInt()
            // The header logo is requested at twice the dimen height, for example 48px tall gives
            // a 96px-wide request.
            val orgImageWidth = orgImageHeight * 2
            PicassoHttp.getInstance(applicationContext)?.load(
                logoUrl.withMaxSize(
                    orgImageWidth,
                    orgImageHeight
                )
            )?.into(binding.orgLogo)

        } else {
            Extensions.makeInvisible(binding.orgLogo)
        }

        receiver = EventsUpdateReceiver()

        // Uses the shorter screen side in dp, so orientation does not matter. For example,
        // 1200x1920px at density 2.0 gives min(600, 960) = 600dp, which is tablet mode.
        val display = windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        val ds = min(
            metrics.widthPixels / metrics.density,
            metrics.heightPixels / metrics.density
        )

        // This app-wide flag also drives EventsAdapter: in tablet mode the first card spans both
        // grid columns.
        ESApp.instance.isTabletMode = ds >= 550
        if (ESApp.instance.isTabletMode) {
            binding.events.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        } else {
            binding.events.layoutManager = LinearLayoutManager(this)
        }

        binding.events.setHasFixedSize(true)
        binding.events.adapter = adapter
        binding.events.itemAnimator = DefaultItemAnimator()

        binding.login.setOnClickListener {
            val linkIntent = Intent(this, AccountLoginMagicLinkActivity::class.java).apply {
                putExtra("TenantID", tenant.id)
            }
            startActivity(linkIntent)
        }

        binding.avatar.avatarLayout.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }

        Extensions.hide(binding.myOrganizations)

        binding.previewButton.setOnClickListener(::showPreviewPopup)

        // Tapping an already-checked ToggleButton unchecks it. The else branch checks it again so
        // that exactly one tab always stays selected, and a reload only happens when the tab
        // really changes.
        binding.tabUpcoming.setOnClickListener { v ->
            v as ToggleButton
            if (v.isChecked) {
                setActiveTab(0)
                loadEvents()
            } else {
                v.isChecked = true
            }
        }

        binding.tabPast.setOnClickListener { v ->
            v as ToggleButton
            if (v.isChecked) {
                setActiveTab(1)
                loadEvents()
            } else {
                v.isChecked = true
            }
        }

        // Clears any text transformation on the toggle labels so they display as given.
        binding.tabUpcoming.transformationMethod = null
        binding.tabPast.transformationMethod = null

        // Only an explicit false triggers a fetch of the full organization details. A null value
        // does not.
        if (tenant.isComplete == false) {
            Timber.v("Organization events list not complete, fetching full list")
            ESApp.instance.fetchOrganizationDetails(tenant.id!!, null)
        }

        // Makes sure the tenant has a SelectedTenant row, inserting one only when no row for this
        // tenant id exists yet.
        if (ESApp.instance.daoSession.selectedTenantDao.queryBuilder()
                .where(SelectedTenantDao.Properties.TenantId.eq(tenant.id))
                .unique() == null
        ) {
            ESApp.instance.daoSession.selectedTenantDao.insert(
                SelectedTenant(tenant.id, true, Date(), true, false)
            )
        }
    }

    override fun onStart() {
        super.onStart()
        Analytics.logEvent_organization_events_list_opened(tenant)
    }

    /**
     * Saves this tenant as the last one viewed and resets the last viewed event to 0. It then
     * shows either the profile avatar or the login button, and reloads the list so changes made on
     * other screens appear.
     */
    override fun onResume() {
        super.onResume()

        // Only broadcasts with this action reach EventsUpdateReceiver, which then filters them
        // further by tenant id.
        registerReceiver(receiver, IntentFilter("RD_Palermo_OrgLoaded"))

        // Clears the app-wide current event, because on this screen no event is open.
        ESApp.instance.selectedEvent = null
        SettingsManager.setLastViewedTenant(this, tenant.id)
        SettingsManager.setLastViewedTenantName(this, tenant.name)
        SettingsManager.setLastViewedEvent(this, 0L)

        val profile = ESAccountManager.getMyProfile(this)

        if (profile != null) {
            binding.avatar.avatarLayout.setAvatar(
                profile.displayPictureUrl,
                profile.givenName,
                profile.familyName,
                brandingColor
            )

            Extensions.show(binding.avatar.avatarLayout)
            Extensions.hide(binding.login)

        } else {
            Extensions.hide(binding.avatar.avatarLayout)
            Extensions.show(binding.login)
        }

        // Refreshed before loadEvents so that cards bound during this resume request logos at the
        // current screen width.
        logoWidth = Tools.getScreenWidth(this)

        setActiveTab(activeTab)
        loadEvents()
    }

    override fun onPause() {
        unregisterReceiver(receiver)
        super.onPause()
    }

    /**
     * Only 0 and 1 change the visuals. The active tab gets a white-tinted background and bold text
     * in the branding color, and the other tab gets normal text in the disabled color. Any other
     * value still updates activeTab but leaves the buttons as they are.
     */
    private fun setActiveTab(tabId: Int) {
        val disabledColor = ContextCompat.getColor(this, R.color.MaterialDisabledTextColorInverse)

        when (tabId) {
            0 -> {
                binding.tabUpcoming.isChecked = true
                binding.tabPast.isChecked = false

                binding.tabUpcoming.background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
                binding.tabPast.background.setColorFilter(null)

                binding.tabUpcoming.setTextColor(brandingColor)
                binding.tabUpcoming.setTypeface(null, Typeface.BOLD)
                binding.tabPast.setTextColor(disabledColor)
                binding.tabPast.setTypeface(null, Typeface.NORMAL)
            }
            1 -> {
                binding.tabUpcoming.isChecked = false
                binding.tabPast.isChecked = true

                binding.tabPast.background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
                binding.tabUpcoming.background.setColorFilter(null)

                binding.tabPast.setTextColor(brandingColor)
                binding.tabPast.setTypeface(null, Typeface.BOLD)
                binding.tabUpcoming.setTextColor(disabledColor)
                binding.tabUpcoming.setTypeface(null, Typeface.NORMAL)
            }
        }

        activeTab = tabId
    }

    /**
     * Queries the tenant's events for the active tab, shows an empty-state message if there are
     * none, and computes a badge count for each event before redrawing the list. If the tenant row
     * has gone from the database, the activity finishes instead.
     */
    private fun loadEvents() {
        // The tenant is reloaded and refreshed so the isActive check below uses the latest stored
        // value, not the copy loaded in onCreate.
        val org = ESApp.instance.daoSession.tenantDao.load(tenant.id)

        if (org == null) {
            Timber.e("Tenant ${tenant.id} was null; aborting")
            finish()
            return
        } else {
            org.refresh()
        }

        val eventDao = ESApp.instance.daoSession.eventDao

        var eQBuilder: QueryBuilder<Event>

        // Only an explicit false limits the list to selected events. If isActive is true or null,
        // events that are either active or selected are included.
        val withSelectedOnly = org.isActive == false

        // The cutoff is exactly 24 hours before now and is bound as epoch milliseconds. An event
        // that ended 12 hours ago is still "upcoming", while one that ended 30 hours ago is
        // "past".
        val yesterdayCalendar = Calendar.getInstance()
        yesterdayCalendar.add(Calendar.DAY_OF_YEAR, -1)
        val yesterday = yesterdayCalendar.time

        // Past events are ordered newest first by start date, then by end date, with ties broken
        // by name A to Z.
        if (activeTab == 1) {
            val where = if (withSelectedOnly)
                "TENANT_ID = ? AND END_DATE < ? AND IS_SELECTED = 1"
            else
                "TENANT_ID = ? AND END_DATE < ? AND (IS_ACTIVE = 1 OR IS_SELECTED = 1)"
            eQBuilder = eventDao
                .queryBuilder()
                .where(
                    WhereCondition.StringCondition(
                        where,
                        tenant.id,
                        yesterday.time
                    )
                ).orderDesc(EventDao.Properties.StartDate, EventDao.Properties.EndDate)
                .orderAsc(EventDao.Properties.Name)

        } else {
            // Upcoming events are ordered soonest first by start date, then end date, then name,
            // all ascending.
            val where = if (withSelectedOnly)
                "TENANT_ID = ? AND END_DATE >= ? AND IS_SELECTED = 1"
            else
                "TENANT_ID = ? AND END_DATE >= ? AND (IS_ACTIVE = 1 OR IS_SELECTED = 1)"
            eQBuilder = eventDao
                .queryBuilder()
                .where(
                    WhereCondition.StringCondition(
                        where,
                        tenant.id,
                        yesterday.time
                    )
                ).orderAsc(
                    EventDao.Properties.StartDate,
                    EventDao.Properties.EndDate,
                    EventDao.Properties.Name
                )
        }

        events.clear()
        events.addAll(eQBuilder.list())

        // The empty-state text depends on the tab, so an empty past tab and an empty upcoming tab
        // show different messages.
        if (events.isEmpty()) {
            Extensions.show(binding.noItemsText)
            if (activeTab == 1) {
                binding.noItemsText.setText(R.string.EventsNoPast)
            } else {
                binding.noItemsText.setText(R.string.EventsNoUpcoming)
            }
        } else {
            Extensions.hide(binding.noItemsText)
        }

        // Runs two count queries for each event on the main thread, so the cost grows with the
        // number of events listed.
        for (event in events) {
            val unseenAlertCount = ESApp.instance.daoSession.alertDao
                .queryBuilder()
                .where(
                    AlertDao.Properties.EventId.eq(event.id),
                    AlertDao.Properties.IsActive.isNotNull,
                    AlertDao.Properties.IsActive.eq(true),
                    AlertDao.Properties.Seen.eq(false)
                ).count()

            val unreadMessageCount = ESApp.instance.daoSession.messageDao
                .queryBuilder()
                .where(
                    MessageDao.Properties.EventId.eq(event.id),
                    MessageDao.Properties.IsRead.eq(false)
                )
                .count()

            // The sum is capped at 99 for display. For example, 120 unseen alerts plus 5 unread
            // messages gives a badge of 99.
            val totalCount = (unseenAlertCount + unreadMessageCount).toInt()
            var finalCount: Int
            try {
                finalCount = totalCount.coerceAtMost(99)
            } catch (ex: Exception) {
                Timber.e(ex, "Failed to convert long totals to int")
                finalCount = 0
            }

            // Uses the event's id as the key, so the event must already be saved (non-null id).
            // bindResult reads the count back with the same key.
            eventBadges[event.id!!] = finalCount
        }

        adapter.notifyDataSetChanged()
    }

    private fun openMyOrgs() {
        val myOrgsIntent = Intent(this, MyOrgsActivity::class.java)
        startActivity(myOrgsIntent)
    }

    /**
     * Chooses where a tapped event leads. Locally selected events open the loader or the main
     * screen. Events that are not selected locally but are selected in the API go to the loader.
     * All others go to the selection screen, with a shared-element logo transition when a logo
     * view is given.
     */
    private fun openEvent(
        eventId: Long?,
        isSelected: Boolean?,
        isSelectedInApi: Boolean?,
        transitionLogo: ImageView?
    ) {
        // For selected events the full Event object is taken from the current events list. If the
        // id is not in the list, for example a preview event from another query, the method logs
        // and does nothing.
        if (isSelected == true) {
            var event: Event? = null

            for (item in events) {
                if (item.id == eventId) {
                    event = item
                    break
                }
            }

            if (event == null) {
                Timber.e("Event couldn't be found in the list")
                return
            }

            // If the event has no nav menu items, its content is treated as not yet downloaded and
            // it is sent to EventLoaderActivity instead of the main screen.
            val numberOfNavMenuItems = ESApp.instance.daoSession.navMenuItemDao
                .queryBuilder()
                .where(NavMenuItemDao.Properties.EventId.eq(event.id))
                .count()

            if (numberOfNavMenuItems == 0L) {
                val eventLoadIntent = Intent(this, EventLoaderActivity::class.java).apply {
                    putExtra("EventID", eventId)
                    if (isSelectedInApi == false) {
                        // Force a schema update when the event is selected locally but not in the API
                        putExtra("SchemaChangeForceUpdate", true)
                    }
                }
                startActivity(eventLoadIntent)

            } else {
                // EventMainActivity receives only the id, while the full object is placed on the
                // app-wide selectedEvent.
                ESApp.instance.selectedEvent = event

                Analytics.logEvent_event_entered(event)

                val eventMainIntent = Intent(this, EventMainActivity::class.java).apply {
                    putExtra("EventID", eventId)
                }
                startActivity(eventMainIntent)
            }

        } else {
            // The event is selected on the server but not on this device, so the loader fetches it
            // without a forced schema update.
            if (isSelectedInApi == true) {
                val eventLoadIntent = Intent(this, EventLoaderActivity::class.java).apply {
                    putExtra("EventID", eventId)
                }
                startActivity(eventLoadIntent)

            } else {
                val intent = Intent(this, EventSelectionActivity::class.java)
                intent.putExtra("EventID", eventId)

                // Shared-element transitions need API 21. The name "logo" must match the
                // transitionName that EventHolder.openItem sets on the card's logo.
                if (Build.VERSION.SDK_INT >= 21 && transitionLogo != null) {
                    val o = ActivityOptions.makeSceneTransitionAnimation(
                        this,
                        transitionLogo,
                        "logo"
                    )
                    startActivity(intent, o.toBundle())
                } else {
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Shows the overflow menu from the preview button. Only the preview item is handled, and it
     * opens the code prompt.
     */
    private fun showPreviewPopup(view: View) {
        val popupMenu = PopupMenu(this, view)
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.preview -> {
                    this.showPreviewPrompt()
                    return@setOnMenuItemClickListener true
                }

                else -> return@setOnMenuItemClickListener false
            }
        }
        popupMenu.menuInflater.inflate(R.menu.events_context, popupMenu.menu)
        popupMenu.show()
    }

    /**
     * Asks for a preview code in a dialog, with caps lock on and suggestions off. The input is
     * trimmed of leading and trailing whitespace and control characters, and a blank result is
     * dropped before tryPreviewCode runs.
     */
    private fun showPreviewPrompt() {
        val context: Context = this
        val viewInflated = LayoutInflater.from(context)
            .inflate(R.layout.dialog_edittext, null)
        val editText: EditText = viewInflated.findViewById(R.id.editText)
        editText.inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.EventCodeDialogTitle))
            .setMessage(getString(R.string.EventCodeDialogMessage))
            .setView(viewInflated)
            .setPositiveButton(getString(R.string.Add)) { _, _ ->
                val previewCode = editText.text.toString().trim { it <= ' ' }
                if (previewCode.isNotBlank()) tryPreviewCode(previewCode)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .show()
    }

    /**
     * Accepts only codes that are exactly 8 characters long. A 7- or 9-character code shows the
     * no-match toast without any network call.
     */
    private fun tryPreviewCode(previewCode: String) {
        if (previewCode.isEmpty() || previewCode.length != 8) {
            toast(R.string.EventCodeNoMatch)
            return
        }

        // A new lookup starts only when none exists or the previous one is no longer running, so a
        // second submit during a lookup is silently ignored.
        if (verifyPreviewEventTask == null || verifyPreviewEventTask!!.status != AsyncTask.Status.RUNNING) {
            Timber.v("Performing lookup for preview code $previewCode")
            verifyPreviewEventTask = VerifyPreviewEventTask(WeakReference(this), previewCode)
            verifyPreviewEventTask!!.execute()
        }
    }

    /**
     * Binds one event card and sends taps on it to openEvent. Each holder keeps the last event
     * bound to it, so taps act on whatever the card currently shows.
     */
    private inner class EventHolder internal constructor(itemView: View) :
        RecyclerView.ViewHolder(
            itemView
        ) {
        /**
         * Null until bindResult runs. openItem returns early in that case.
         */
        private var event: Event? = null
        private val cardView: CardView = itemView.findViewById(R.id.card)
        private val logo: ImageView = itemView.findViewById(R.id.logo)
        private val status: ImageView = itemView.findViewById(R.id.status)
        private val caption: TextView = itemView.findViewById(R.id.caption)
        private val badge: TextView = itemView.findViewById(R.id.badge)

        init {

            this.cardView.setOnClickListener { openItem() }
        }

        /**
         * When the event has a logo URL, the logo view gets the "logo" transition name and is
         * passed as the shared element. Without a URL, the event opens with no transition view.
         */
        private fun openItem() {
            if (event == null) return

            val activity = this@EventsActivity

            val logoUrl = event!!.logoUrl
            if (!logoUrl.isNullOrBlank() && logoUrl != "null") {
                if (Build.VERSION.SDK_INT >= 21) {
                    logo.transitionName = "logo"
                }
                activity.openEvent(
                    event!!.id,
                    event!!.getIsSelected(),
                    event!!.getIsSelectedInApi(),
                    logo
                )

            } else {
                activity.openEvent(
                    event!!.id, event!!.getIsSelected(), event!!.getIsSelectedInApi(),
                    null
                )
            }
        }

        /**
         * Fills the card: logo or placeholder, a branded caption with name, date and location, a
         * status icon and the badge. It needs a non-null brandingColor on the event and reads the
         * eventBadges entries from the last loadEvents.
         */
        fun bindResult(newEvent: Event) {
            this.event = newEvent

            Extensions.show(logo)
            val logoUrl = event!!.logoUrl
            if (!logoUrl.isNullOrBlank() && logoUrl != "null") {
                // The logo is requested at no more than logoWidth pixels wide, which is the screen
                // width captured in onResume.
                PicassoHttp.getInstance(applicationContext)?.load(
                    event!!.logoUrl.withMaxSize(logoWidth)
                )?.into(logo)

            } else {
                // Cancels any logo load still pending for this recycled view, so an older image
                // cannot replace the placeholder later.
                PicassoHttp.getInstance(applicationContext)?.cancelRequest(logo)
                logo.setImageResource(R.drawable.event_card_placeholder)
            }

            caption.background = ColorDrawable(event!!.brandingColor!!)

            // The shared formatter appends to formatterSb, so it must be emptied here before the
            // date and location text for this card is built.
            formatterSb.setLength(0)
            // The name and date line are joined with an HTML line break and rendered as styled
            // text. The first adapter position passes 3 to the date helper and every other
            // position passes 1.
            caption.text = Tools.fromHtml(
                event!!.name
                        + "<br>"
                        + Tools.generateDateAndLocationStringForEvent(
                    this@EventsActivity,
                    formatter,
                    event!!,
                    if (adapterPosition == 0) 3 else 1
                )
            )

            caption.setTextColor(
                ContextCompat.getColor(
                    this@EventsActivity,
                    R.color.MaterialPrimaryTextColorInverse
                )
            )

            // Icon priority: selected on this device first, then selected in the API, then
            // protected by a non-blank authentication value (the text "null" counts as none).
            // Otherwise no icon is shown.
            run {
                if (event!!.isSelected == true) {
                    status.setImageResource(R.drawable.event_icon_selected_eventlist)
                    Extensions.show(status)
                } else if (event!!.isSelectedInApi == true) {
                    status.setImageResource(R.drawable.event_icon_download_eventlist)
                    Extensions.show(status)
                } else if (!event!!.authentication.isNullOrBlank()
                    && event!!.authentication != "null"
                ) {
                    status.setImageResource(R.drawable.event_icon_protected_eventlist)
                    Extensions.show(status)
                } else {
                    Extensions.hide(status)
                }
            }

            // The badge appears only for a count above zero. Events with no entry in eventBadges,
            // or with a zero count, have their badge hidden.
            if (eventBadges.containsKey(event!!.id)) {
                val count = eventBadges[event!!.id!!]
                if (count != null && count > 0) {
                    Extensions.show(badge)
                    badge.text = count.toString()
                } else {
                    Extensions.hide(badge)
                }

            } else {
                Extensions.hide(badge)
            }

            // Tags the status icon with the event id so the card can be matched to its event
            // through the view.
            status.setTag(R.id.eventListItemId, event!!.id)
        }
    }

    /**
     * Serves the events list to the RecyclerView. Item count and positions always match the list's
     * current contents.
     */
    private inner class EventsAdapter : RecyclerView.Adapter<EventHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventHolder {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.listitem_events, parent, false)
            return EventHolder(view)
        }

        /**
         * In tablet mode the first card spans both grid columns and all others take one column.
         * The flag is reset on every bind because holders are recycled between positions.
         */
        override fun onBindViewHolder(holder: EventHolder, position: Int) {
            if (ESApp.instance.isTabletMode && position == 0) {
                val layoutParams = holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
                layoutParams.isFullSpan = true
            } else if (ESApp.instance.isTabletMode) {
                val layoutParams = holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
                layoutParams.isFullSpan = false
            }

            val item = events[position]

            holder.bindResult(item)
        }

        /**
         * Uses the database id as the item id, which assumes every listed event has a non-null id.
         */
        override fun getItemId(position: Int): Long {
            return events[position].id!!
        }

        override fun getItemCount(): Int {
            return events.size
        }
    }

    /**
     * Looks up a preview code off the main thread. The result is opened only if it belongs to this
     * activity's tenant, and failures end in a toast.
     */
    private inner class VerifyPreviewEventTask(
        private val ctxRef: WeakReference<Context>,
        private val previewCode: String
    ) : AsyncTask<Void, Void, Event?>() {

        /**
         * The loading dialog is shown with a fixed tag so that onPostExecute can find and dismiss
         * it.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            // Display loading indicator
            val message = getString(R.string.DialogMessageLoading)
            LoadingDialogFragment
                .newInstance(message)
                .show(supportFragmentManager, "LoadingDialogFragment")
        }

        /**
         * Returns null when offline, when the context reference has been cleared, when the
         * response data is not a String, or when parsing throws. In each case onPostExecute shows
         * the error toast.
         */
        override fun doInBackground(vararg params: Void?): Event? {
            if (!ESApp.instance.isOnline) {
                Timber.v("Tried to add preview event but no internet connection was found")
                return null
            }

            val ctx = ctxRef.get() ?: return null

            try {
                val response = NetworkDelegate.verifyPreviewEvent(
                    ctx,
                    previewCode
                )
                val embeddedJson = (response.data as? String) ?: run {
                    Timber.e("Failed to parse API response")
                    return null
                }
                val eventJsonObject = JSONObject(embeddedJson)

                // If the response includes an organization, it is stored when not already present,
                // and a SelectedTenant row is added when missing. Failures here are logged but do
                // not stop the event from being parsed.
                if (eventJsonObject.has("organization")) {
                    try {
                        val embeddedTenant = ESApp.instance.parseOrganization(
                            eventJsonObject
                                .optJSONObject("organization")
                                ?.toString(),
                            null
                        )
                        if (embeddedTenant != null && embeddedTenant.id != null) {
                            // Ensure embedded organization exists
                            val org = ESApp.instance.daoSession.tenantDao
                                .load(embeddedTenant.id)
                            if (org == null) {
                                ESApp.instance.daoSession.tenantDao
                                    .insert(embeddedTenant)
                            }

                            if (ESApp.instance.daoSession.selectedTenantDao.queryBuilder()
                                    .where(SelectedTenantDao.Properties.TenantId.eq(embeddedTenant.id))
                                    .unique() == null
                            ) {
                                ESApp.instance.daoSession.selectedTenantDao
                                    .insert(
                                        SelectedTenant(
                                            embeddedTenant.id,
                                            true,
                                            Date(),
                                            true,
                                            false
                                        )
                                    )
                            }
                        }
                    } catch (ex: Exception) {
                        Timber.e(ex, "Failed to parse embedded organization details")
                    }
                }

                // optLong returns 0 when "organizationID" is missing, so the event is then parsed
                // with tenant id 0.
                return ESApp.instance.parseAbbreviatedEvent(
                    eventJsonObject,
                    eventJsonObject.optLong("organizationID")
                )

            } catch (e: Exception) {
                Timber.e(
                    e,
                    "Exception caught while attempting to parse preview event verification response",
                )
            }

            return null
        }

        /**
         * Dismisses the loading dialog when it is still attached, then opens the event only if its
         * tenant matches this screen's tenant. A mismatch is only logged, and a null result shows
         * a long toast.
         */
        override fun onPostExecute(event: Event?) {
            super.onPostExecute(event)

            // If the context reference has been cleared, the method returns without dismissing the
            // dialog or showing anything.
            val ctx = ctxRef.get() ?: return

            // Hide loading indicator
            val loadingDialog = supportFragmentManager
                .findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?

            if (loadingDialog?.lifecycleActivity != null) {
                loadingDialog.dismiss()
            }

            if (event != null) {
                // Passes null as the transition view, so a preview event always opens without the
                // shared logo animation.
                if (event.tenant.id == tenant.id) {
                    openEvent(
                        event.id,
                        event.getIsSelected(),
                        event.getIsSelectedInApi(),
                        null
                    )
                } else {
                    Timber.e("Preview event belonged to a different organization (${event.tenant.id}); not entering the event.")
                }
            } else {
                ctx.toast(R.string.ErrorUnableToLoadPreviewEvent, Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Reloads the list when an organization-loaded broadcast reports success for this activity's
     * tenant.
     */
    inner class EventsUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val tenantId = intent.getLongExtra("TenantID", 0)

            // A broadcast without a "TenantID" extra reads as 0 and is ignored unless this
            // tenant's id is 0.
            if (tenantId != tenant.id) return

            // A missing "Success" extra counts as failure, so no reload happens.
            val success = intent.getBooleanExtra("Success", false)
            if (success) loadEvents()
        }
    }
}
