/*
 * Runs one organization's main screen: a navigation drawer built from the organization's stored
 * menu rows, a main fragment area and, on tablet layouts, a detail pane. onCreate resolves the
 * tenant, inflates the drawer's header and footer, builds the menu, picks an entry to show and
 * asks the server for fresh organization data. onResume registers three broadcast receivers, which
 * onPause unregisters, and applies intent extras that deep-link to a menu entry. selectItem routes
 * every choice by item type or href to a fragment. The alert, conversation and event badge counts
 * are recounted from the local database, stored on the adapter, and pushed to home-screen widgets
 * when they change.
 */
package com.telrerix.eventsential.activity

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.fragment.AboutThisAppFragment
import com.telrerix.eventsential.fragment.AccessDeniedFragment
import com.telrerix.eventsential.fragment.BaseFragment
import com.telrerix.eventsential.fragment.CommunityFragment
import com.telrerix.eventsential.fragment.ConversationDetailFragment
import com.telrerix.eventsential.fragment.CustomContentListFragment
import com.telrerix.eventsential.fragment.DashboardFragment
import com.telrerix.eventsential.fragment.DashboardWidgetInfoFragment
import com.telrerix.eventsential.fragment.EventsFragment
import com.telrerix.eventsential.fragment.FeedFragment
import com.telrerix.eventsential.fragment.FeedItemDetailFragment
import com.telrerix.eventsential.fragment.HelpFragment
import com.telrerix.eventsential.fragment.MyOrgsFragment
import com.telrerix.eventsential.fragment.OrgAlertDetailFragment
import com.telrerix.eventsential.fragment.OrgAlertsFragment
import com.telrerix.eventsential.fragment.OrgConversationsFragment
import com.telrerix.eventsential.fragment.OrgShortcutInfoFragment
import com.telrerix.eventsential.fragment.TwitterFragment
import com.telrerix.eventsential.fragment.WebViewFragment
import com.telrerix.eventsential.greendao.IdentitySource
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.TenantAlert
import com.telrerix.eventsential.greendao.TenantNavMenuItem
import com.telrerix.eventsential.greendao.TenantPushPreferences
import com.telrerix.eventsential.greendao.dao.AlertDao
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.IdentitySourceDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.OrgExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.TenantAlertDao
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao
import com.telrerix.eventsential.greendao.dao.UserRoleDao
import com.telrerix.eventsential.greendao.dao.WidgetDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.model.ESEmailAddress
import com.telrerix.eventsential.model.ICustomMenuItem
import com.telrerix.eventsential.model.OrgMenuItemContainer
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.isVisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools
import com.telrerix.eventsential.widget.DashboardWidgetProvider

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date

import org.greenrobot.greendao.query.Query
import org.json.JSONArray

import timber.log.Timber

/**
 * The drawer selection (_highlightedMenuItem), the menu list (_navItems) and the badge counts on
 * the adapter are shared state. Drawer clicks, lifecycle callbacks, back presses and broadcast
 * receivers all change them, and all of these run on the main thread.
 */
class OrgMainActivity : OrgBaseActivity() {
    /**
     * Current organization.
     */
    private var _tenant: Tenant? = null

    private lateinit var _adBanner: ImageView
    private lateinit var _alertsReceiver: AlertsUpdateReceiver
    private lateinit var _avatar: AvatarLayout
    private var _defaultMenuItem: OrgMenuItemContainer? = null
    private lateinit var _hero: LinearLayout
    private lateinit var _heroTitle: TextView
    private lateinit var _heroSubtitle: TextView
    private lateinit var _heroNameContainer: RelativeLayout
    private lateinit var _heroWarning: ImageView
    private lateinit var _lastUpdatedLabel: TextView
    private lateinit var _mDrawerContainer: RelativeLayout
    private lateinit var _mDrawerLayout: DrawerLayout
    private lateinit var _mDrawerList: ListView
    private lateinit var _mDrawerToggle: ActionBarDrawerToggle
    private var _messagesReceiver: MessagesUpdateReceiver? = null
    /**
     * Starts at 720 and is replaced in onCreate by the screen width. buildNavMenu passes it to
     * withMaxSize when it requests the organization logo.
     */
    private var _logoWidth = 720
    private var _adapter: NavItemAdapter? = null
    private lateinit var _orgLogo: ImageView
    /**
     * Built once, on the first call to calculateAlertsBadgeCount, and reused after that. The
     * tenant id is bound into the query when it is built, so the query only ever counts alerts for
     * that tenant.
     */
    private var _qryAlertsBadge: Query<TenantAlert>? = null
    private lateinit var _refresh: RelativeLayout
    /**
     * Kept so that fetchIdentities can avoid starting a second request while one is still RUNNING.
     */
    private var _fetchIdentitiesTask: FetchIdentitiesTask? = null
    /**
     * Set by selectItem before it routes to a screen. The adapter reads it to color the selected
     * row, onPause saves it per tenant, and onBackPressed compares it with the default entry.
     */
    private var _highlightedMenuItem: OrgMenuItemContainer? = null
    /**
     * Guards the unregister calls in onPause. onResume can finish early, before it registers
     * anything, and unregisterReceiver throws IllegalArgumentException for a receiver that was
     * never registered.
     */
    private var _receiversRegistered = false

    /**
     * Keep track of how many upcoming events the organization has.
     */
    private var _numUpcomingEvents: Long = 0

    /**
     * The fragment currently in view.
     */
    private var _activeFragment: BaseFragment? = null

    /**
     * Component used to refresh org menu and schedule info.
     */
    private lateinit var _orgUpdateReceiver: OrgDataUpdateReceiver

    /**
     * Button the user presses to check for data updates.
     */
    private lateinit var _updateButton: AppCompatButton

    /**
     * Spinner that replaces the update button when data is being updated in the background.
     */
    private lateinit var _updateSpinner: ProgressBar

    /**
     * Hold the last values passed to setTitle.
     */
    private var _subtitle: CharSequence? = null
    private var _title: CharSequence? = null

    /**
     * The adapter is built over this same list object. buildNavMenu clears and refills it in
     * place, and notifyDataSetChanged makes the drawer show the new contents. It holds both
     * group-header containers and item containers, in display order.
     */
    private val _navItems = ArrayList<OrgMenuItemContainer>()
    /**
     * Role ids the user holds in this tenant. buildNavMenu clears and refills it.
     * calculateAlertsBadgeCount fills it only when it is empty.
     */
    private val _userRoles = HashSet<String>()
    /**
     * Both views are found only in layouts that have a detail pane. onCreate sets
     * ESApp.isTabletMode only when both are non-null, and on other layouts the show and hide
     * helpers do nothing.
     */
    private var _detailStub: FrameLayout? = null
    private var _detailDivider: View? = null

    /**
     * Resolution order is: the cached field, then the app-wide selectedOrg, then a database lookup
     * by the "TenantID" intent extra. If all of these fail, every call logs, shows a toast, calls
     * finish() and returns null. Callers therefore bail out on null rather than assume a tenant
     * exists.
     */
    private val tenant: Tenant?
        get() {
            if (_tenant != null) {
                return _tenant
            }
            if (ESApp.instance.selectedOrg != null) {
                _tenant = ESApp.instance.selectedOrg
                return _tenant
            }
            // A missing extra reads as 0, and 0 means there is no id to look up.
            val eventId = intent.getLongExtra("TenantID", 0L)
            if (eventId != 0L) {
                try {
                    // The extra is removed before the query runs. A failed lookup is therefore not
                    // retried on later calls, which fall through to the error path below.
                    intent.removeExtra("TenantID")
                    _tenant = ESApp.instance.daoSession
                            .tenantDao
                            .queryBuilder()
                            .where(EventDao.Properties.Id.eq(eventId))
                            .unique()
                    // Publishing the result as selectedOrg lets the second branch above answer
                    // later calls, and lets other screens find the same tenant.
                    ESApp.instance.selectedOrg = _tenant
                    return _tenant
                } catch (e: Exception) {
                    Timber.e(e, "Unable to find organization in database")
                }
            }
            // Reached only when no source produced a tenant. finish() does not stop execution
            // here; the getter still returns null.
            Timber.e("Unable to load organization data")
            this@OrgMainActivity.toast(R.string.ErrorUnableToLoadOrg)
            finish()
            return null
        }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_root_org)
        // When either check fails, control skips to the finish() at the bottom of onCreate without
        // setting up anything. The lateinit views stay unset in that case.
        if (tenant != null && !contextInvalid) {
            _orgUpdateReceiver = OrgDataUpdateReceiver()
            _alertsReceiver = AlertsUpdateReceiver()
            _messagesReceiver = MessagesUpdateReceiver()

            // Use a slide transition if requested.
            if (intent.hasExtra("OverrideTransition") && intent.getStringExtra("OverrideTransition") == "Slide") {
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            }
            // The local copy allows smart casts below. The getter returns the cached field, so
            // this does not query again.
            val tenant = tenant
            if (tenant == null) {
                Timber.e("Unable to load organization, exiting.")
                finish()
                return
            }
            // Setup continues only when hasBologna is true. A null or false value falls through to
            // the log and finish() after this block.
            if (tenant.hasBologna != null && tenant.hasBologna!!) {
                val toolbar = findViewById<Toolbar>(R.id.toolbar)
                // The drawer toggle and home button are attached to this action bar, so without
                // one the screen cannot offer navigation and the activity closes.
                val ab = setUpActionBar(toolbar, brandingColor, false)
                if (ab == null) {
                    Timber.e("ActionBar not found; can't set up navigation.")
                    finish()
                    return
                }
                if (tenant.hasBologna != null && tenant.hasBologna!!) {
                    // Set up a default set of push preferences for this org if needed.
                    val prefsDao = ESApp.instance.daoSession
                            .tenantPushPreferencesDao
                    // Push preferences are keyed by tenant id. A default row with both flags TRUE
                    // is written only when none exists, and updateUAProperties runs only in that
                    // case.
                    var prefs = prefsDao.load(tenant.id)
                    if (prefs == null) {
                        Timber.v("No push preferences found for this organization; creating a default set")
                        prefs = TenantPushPreferences(tenant.id,
                                java.lang.Boolean.TRUE,
                                java.lang.Boolean.TRUE)
                        prefsDao.insertOrReplace(prefs)
                        ESApp.instance.updateUAProperties(this)
                    }
                }

                // Identify whether we have a detail pane for a list/detail interface.
                _detailStub = findViewById(R.id.detailFragmentStub)
                _detailDivider = findViewById(R.id.tabletDivider)
                // This flag is global on ESApp. selectItem reads it on every selection to decide
                // whether to fill and show the detail pane.
                ESApp.instance.isTabletMode = _detailStub != null && _detailDivider != null
                _logoWidth = Tools.getScreenWidth(this)

                // Selected organization details
                _title = tenant.name
                _subtitle = null

                // Set up the navigation drawer.
                _mDrawerLayout = findViewById(R.id.drawer_layout)
                _mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START)
                _mDrawerContainer = findViewById(R.id.drawerContainer)
                _mDrawerList = findViewById(R.id.nav_menu)

                // Add the items to the navigation drawer.
                _mDrawerList.choiceMode = ListView.CHOICE_MODE_SINGLE
                // The ListView counts the hero header as position 0, so the header count is
                // subtracted to index _navItems. With one header, tapping position 3 selects
                // _navItems[2]. The header and footer are added with isSelectable false, so their
                // taps do not reach this listener.
                _mDrawerList.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> selectItem(_navItems[position - _mDrawerList.headerViewsCount]) }
                _adapter = NavItemAdapter(this, _navItems)
                layoutInflater.apply {
                    // Inflated with the list as parent so layout params resolve, but not attached;
                    // addHeaderView attaches it below.
                    _hero = inflate(R.layout.navigation_menu_hero_org, _mDrawerList, false) as LinearLayout
                    _avatar = _hero.findViewById(R.id.avatar)
                    _orgLogo = _hero.findViewById(R.id.orgLogo)
                    _heroNameContainer = _hero.findViewById(R.id.nameContainer)
                    _heroTitle = _hero.findViewById(R.id.heroTitle)
                    _heroSubtitle = _hero.findViewById(R.id.heroSubtitle)
                    _heroWarning = _hero.findViewById(R.id.warning)
                }
                layoutInflater.apply {
                    _refresh = inflate(R.layout.navigation_menu_footer, _mDrawerList, false) as RelativeLayout
                    _updateButton = _refresh.findViewById(R.id.updateButton)
                    _updateSpinner = _refresh.findViewById(R.id.progress)
                    _lastUpdatedLabel = _refresh.findViewById(R.id.lastUpdatedLabel)
                }
                // The online check comes first, so an offline tap shows a toast and leaves the
                // button in place. On a request, the button is swapped for the spinner. Only
                // OrgDataUpdateReceiver swaps them back, and only when a matching broadcast
                // reports success.
                _updateButton.setOnClickListener {
                    val selectedOrg = ESApp.instance.selectedOrg
                    if (selectedOrg != null) {
                        // Make sure we have a data connection.
                        if (!ESApp.instance.isOnline()) {
                            this@OrgMainActivity.toast(R.string.ErrorNoConnection)
                            return@setOnClickListener
                        }
                        _updateSpinner.show()
                        _updateButton.hide()
                        // Uses the app-wide selectedOrg rather than this activity's tenant field,
                        // and does nothing when selectedOrg is null.
                        ESApp.instance.fetchOrganizationDetails(selectedOrg.id, null)
                    }
                }
                // The header and footer are added before the adapter is set, which older platform
                // versions require for ListView.
                _mDrawerList.addHeaderView(_hero, null, false)
                _mDrawerList.addFooterView(_refresh, null, false)
                _mDrawerList.adapter = _adapter
                ab.setDisplayHomeAsUpEnabled(true)
                ab.setHomeButtonEnabled(true)
                // The toggle is synced in onPostCreate and kept current in onConfigurationChanged.
                // onOptionsItemSelected lets it consume taps on the home button.
                _mDrawerToggle = ActionBarDrawerToggle(this@OrgMainActivity, _mDrawerLayout, R.string.drawer_open, R.string.drawer_close)
                _mDrawerToggle.setDrawerIndicatorEnabled(true)
                _mDrawerLayout.addDrawerListener(_mDrawerToggle)
                // A second listener refreshes the "last updated" label each time the drawer opens,
                // so the relative time shown is current when the user sees it.
                _mDrawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
                    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
                    override fun onDrawerOpened(drawerView: View) {
                        updateLastUpdatedTimestamp()
                    }

                    override fun onDrawerClosed(drawerView: View) {}
                    override fun onDrawerStateChanged(newState: Int) {}
                })

                // Build the navigation menu, including the user's roles for this organization.
                buildNavMenu()

                // Make sure we know what the default menu item is: the first entry item, if any.
                for (container in _navItems) {
                    val item = container.item
                    if (item?.isEntry == true) {
                        _defaultMenuItem = container
                        break
                    }
                }

                // Determine what navigation menu item was selected. This can be set by notifications and
                // other deep-linking behaviors, or if the user has manually navigated to a screen within
                // the app.
                if (_highlightedMenuItem == null) {
                    val hrefIntent = intent.getStringExtra("SelectedItemHref")
                    // onPause stores 0 for the community entry, so 0 also means there is nothing
                    // to restore.
                    val lastViewedMenuItem = SettingsManager.getLastViewedOrgMenuItem(this@OrgMainActivity, tenant.id!!)
                    if (!hrefIntent.isNullOrEmpty()) {
                        for (container in _navItems) {
                            if (!container.item?.href.isNullOrBlank()) {
                                if (container.item?.href.equals(hrefIntent, ignoreCase = true)) {
                                    _highlightedMenuItem = container
                                    break
                                }
                            }
                        }
                    } else if (lastViewedMenuItem != 0L) {
                        for (container in _navItems) {
                            if (container.item != null) {
                                if (container.item?.id == lastViewedMenuItem) {
                                    _highlightedMenuItem = container
                                    break
                                }
                            }
                        }
                    } else if (_defaultMenuItem != null) {
                        _highlightedMenuItem = _defaultMenuItem
                    }
                }

                // Select the highlighted item in the menu, if any.
                if (_highlightedMenuItem != null) {
                    // selectItem swaps in the fragment, sets the title, closes the drawer and
                    // refreshes the list.
                    selectItem(_highlightedMenuItem!!)
                }

                // Mark this organization as the most recent, and then keep fetching the org record so it
                // has the latest data.
                var selectedTenant = ESApp.instance
                        .daoSession
                        .selectedTenantDao
                        .queryBuilder()
                        .where(SelectedTenantDao.Properties.TenantId.eq(tenant.id))
                        .unique()
                if (selectedTenant == null) {
                    selectedTenant = SelectedTenant(tenant.id,
                            java.lang.Boolean.TRUE,
                            Date(),
                            java.lang.Boolean.FALSE,
                            java.lang.Boolean.FALSE)
                    ESApp.instance.daoSession
                            .selectedTenantDao
                            .insert(selectedTenant)
                }

                // Page background advertiser.
                _adBanner = findViewById(R.id.adbanner)
                loadBannerAd(null, tenant, _adBanner, "Schedule", "banner")

                // Initialize event count badge.
                calculateEventsBadgeCount()

                // Request the latest data from the server.
                if (intent.hasExtra("JustDownloaded")) {
                    intent.removeExtra("JustDownloaded")
                } else {
                    ESApp.instance.fetchOrganizationDetails(tenant.id!!, null)
                }
                // This return ends a successful setup. The lines after this block run only when
                // hasBologna is not true.
                return
            }
            Timber.e("Bologna is not enabled for this organization, exiting.")
            finish()
            return
        }
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Returning before registration leaves _receiversRegistered false, so onPause will not try
        // to unregister.
        if (contextInvalid) {
            finish()
            return
        }

        // Prepare receivers for the latest organization data.
        registerReceiver(_orgUpdateReceiver, IntentFilter("RD_Palermo_OrgLoaded"))
        registerReceiver(_alertsReceiver, IntentFilter("RD_Palermo_TenantAlertsUpdated"))
        registerReceiver(_messagesReceiver, IntentFilter("RD_Palermo_Messages"))
        _receiversRegistered = true
        // The receivers are already registered at this point, and the flag set above lets onPause
        // remove them even if this check finishes the activity.
        val tenant = tenant
        if (tenant == null || tenant.id == null) {
            Timber.e("Unable to load tenant, exiting.")
            finish()
            return
        }

        // Store information about this organization in shared preferences.
        SettingsManager.setLastViewedTenant(this, tenant.id!!)
        SettingsManager.setLastViewedTenantName(this, tenant.name)
        SettingsManager.setLastViewedEvent(this, null)
        ESApp.instance.selectedEvent = null

        // Identify the organization and user (if applicable) in the crash handler.
        val crashlytics = FirebaseCrashlytics.getInstance()
        val account = ESAccountManager.getAccountInfo(this)
        if (account != null && account.id != null) {
            crashlytics.setUserId(account.id!!)
        }
        crashlytics.setCustomKey("organizationId", tenant.id!!)

        // Set colors from this organization's branding.
        ViewCompat.setBackgroundTintList(_updateButton,
                ColorStateList.valueOf(brandingColor))
        _updateSpinner.indeterminateDrawable
                .setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        updateLastUpdatedTimestamp()

        // See if the nav menu needs to be redrawn.
        var reloadedMenu = false
        // The flag is set outside this activity and cleared before the rebuild, so each request
        // triggers one rebuild.
        if (ESApp.instance.isRebuildNavMenu) {
            ESApp.instance.isRebuildNavMenu = false
            buildNavMenu()
            reloadedMenu = true
        }

        // Intent extras can override the saved navigation menu item.
        val externalHref: String?
        val externalId = intent.getLongExtra("SelectedItemId", 0)
        externalHref = intent.getStringExtra("SelectedItemHref")
        if (externalHref != null) {
            intent.removeExtra("SelectedItemHref")
            // Links meant for the external browser are not matched to a menu entry here, so no
            // entry is selected from this extra.
            if (externalHref.startsWith("http") && Tools.shouldOpenUrlInExternalBrowser(externalHref)) {
                // URLs that will open in an external browser don't need any additional processing here.
            } else {
                // Find the selected item by its URL.
                for (container in _navItems) {
                    if (!container.item?.href.isNullOrBlank()) {
                        if (container.item?.href.equals(externalHref, ignoreCase = true)) {
                            selectItem(container)
                            reloadedMenu = true
                            break
                        }
                    }
                }
            }
        } else if (externalId != 0L) {
            // Find the selected item by its ID.
            intent.removeExtra("SelectedItemId")
            // If the entry with this id is an external-browser link, the loop stops without
            // selecting anything.
            for (container in _navItems) {
                if (container.item?.id == externalId) {
                    if (container.item?.href != null && container.item?.href!!.startsWith("http") && Tools.shouldOpenUrlInExternalBrowser(container.item?.href!!)) {
                        // URLs that will open in an external browser don't need any additional processing here.
                        break
                    }
                    selectItem(container)
                    reloadedMenu = true
                    break
                }
            }
        }

        // Select a default menu item if no other menu item is currently selected.
        if (_highlightedMenuItem == null) {
            for (container in _navItems) {
                if (container.item != null) {
                    selectItem(container)
                    reloadedMenu = true
                    break
                }
            }
        }

        // Initialize badge counts for alerts and conversations.
        calculateAlertsBadgeCount()
        calculateConversationsBadgeCount()
        if (!reloadedMenu) {
            _adapter?.notifyDataSetChanged()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        _mDrawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        _mDrawerToggle.syncState()
    }

    override fun onPause() {
        if (_receiversRegistered) {
            unregisterReceiver(_orgUpdateReceiver)
            unregisterReceiver(_alertsReceiver)
            unregisterReceiver(_messagesReceiver)
            _receiversRegistered = false
        }
        if (_highlightedMenuItem != null && _highlightedMenuItem!!.item != null) {
            // The item's own tenantId is used first, then the _tenant field. Reading the field
            // directly avoids the getter's toast-and-finish path.
            val savedTenantId = _highlightedMenuItem!!.item!!.tenantId ?: _tenant?.id
            if (savedTenantId == null) {
                // No organization to save the item under.
            } else if (_highlightedMenuItem!!.item!!.href.equals("screen://community", ignoreCase = true)) {
                // Saving 0 for the community entry means onCreate will not restore it later.
                // onCreate then falls back to the default entry.
                SettingsManager.setLastViewedOrgMenuItem(this@OrgMainActivity, savedTenantId, 0L)
            } else {
                SettingsManager.setLastViewedOrgMenuItem(this@OrgMainActivity, savedTenantId, _highlightedMenuItem!!.item!!.id!!)
            }
        }
        super.onPause()
    }

    /**
     * Builds the navigation menu using this organization's custom menu content.
     */
    private fun buildNavMenu() {
        // Every step below shares one try block. A failure anywhere logs the error and leaves
        // _navItems as it was before this call.
        val tenant = tenant ?: return
        try {

            // Keep track of all the user roles in the organization.
            _userRoles.clear()
            // Cleared and reloaded on each build, so roles removed since the last build no longer
            // grant access.
            for (role in ESApp.instance.daoSession
                    .userRoleDao
                    .queryBuilder()
                    .where(UserRoleDao.Properties.TenantId.eq(tenant.id))
                    .list()) {
                Timber.v("Found user role: " + role.roleId)
                _userRoles.add(role.roleId)
            }

            // Retrieve the menu items tied to this organization.
            val items = ESApp.instance.daoSession
                    .tenantNavMenuItemDao
                    .queryBuilder()
                    .where(TenantNavMenuItemDao.Properties.TenantId.eq(tenant.id))
                    .orderAsc(TenantNavMenuItemDao.Properties.SortOrder)
                    .list()
            val list = ArrayList<OrgMenuItemContainer>()
            // A group header is emitted whenever an item's groupId differs from the previous
            // non-null groupId. Items with a null groupId do not reset it. Group ids A, A, B, A
            // produce headers A, B and then A again. A header is added before its item is
            // filtered, which is why empty headers are pruned later.
            var lastGroupId: Long? = null

            // Loop through all the items, sorting them into groups and filtering out stock menu items that we
            // can't handle yet.
            for (item in items) {
                if (item.groupId != null && item.groupId != lastGroupId) {
                    lastGroupId = item.groupId
                    if (item.group != null) {
                        list.add(OrgMenuItemContainer(item.group))
                    }
                }
                val type = item.itemType
                val href = item.href
                // Items with a null type are skipped entirely. "feed", "html", "url" and "list"
                // are accepted as they are. "stock" items are kept only when their href starts
                // with one of the listed screen prefixes. Any other type is skipped.
                if (type != null) {
                    if (type == "feed"
                            || type == "html"
                            || type == "url"
                            || type == "list") {
                        // Ok that's fine.
                    } else if (type == "stock" && href != null) {
                        if (href.startsWith("screen://about")
                                || href.startsWith("screen://announcements")
                                || href.startsWith("screen://community")
                                || href.startsWith("screen://conversations")
                                || href.startsWith("screen://events")
                                || href.startsWith("screen://feed.info/")
                                || href.startsWith("screen://help")
                                || href.startsWith("screen://twitter")) {
                            // Ok, we know about this type.
                        } else {
                            continue
                        }
                    } else {
                        continue
                    }

                    // See if the item is visible to all.
                    var include = !(item.visibility != null && item.visibility.equals("Hidden", ignoreCase = true))

                    // If the item has access requirements, check if the user has those roles.
                    var hasAccess = true
                    // Role checks run only when visibility is set and is not "Visible".
                    // Requirements are role ids separated by "|". A non-blank string always splits
                    // into at least one entry. Any held role sets both flags, so a "Hidden" item
                    // appears when the user holds a listed role.
                    if (item.visibility != null && !item.visibility.equals("Visible", ignoreCase = true)) {
                        try {
                            val accessJson = item.accessRequirements
                            if (!accessJson.isNullOrBlank()) {
                                val requiredRoles = accessJson.split("|")
                                if (requiredRoles.isNotEmpty()) {
                                    hasAccess = false
                                    for (requiredRole in requiredRoles) {
                                        if (_userRoles.contains(requiredRole)) {
                                            include = true
                                            hasAccess = true
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Timber.e(e, "Failed to check user roles against restricted item " + item.name)
                        }
                    }
                    if (include) {
                        // An item included without a matching role keeps hasAccess false. The
                        // adapter then shows a lock, and selectItem routes it to the access-denied
                        // screen.
                        list.add(OrgMenuItemContainer(item, hasAccess))
                    }
                }
            }
            val profile = ESAccountManager.getMyProfile(this)
            // The logo is requested only when the URL is non-blank and is not the literal text
            // "null".
            if (!tenant.logoUrl.isNullOrBlank() && tenant.logoUrl != "null") {
                PicassoHttp.getInstance(this)?.load(tenant.logoUrl!!.withMaxSize(_logoWidth))
                        ?.into(_orgLogo)
            }
            if (profile != null) {
                _heroTitle.text = profile.name
                _heroSubtitle.text = profile.emailAddress
                _avatar.setAvatar(profile.displayPictureUrl,
                        profile.givenName,
                        profile.familyName,
                        resources.getDimension(R.dimen.default_initials_text_size)
                                .toInt(),
                        brandingColor,
                        false)

                // Show a warning if the profile's email address isn't among the user's verified addresses.
                val emailAddresses = ESAccountManager.getEmailAddresses()
                // The warning shows only when the user has at least one email address and none of
                // them both matches the profile address (ignoring case) and is verified. With
                // addresses [a@x unverified] and profile a@x, the warning shows. With no addresses
                // at all, it stays hidden.
                _heroWarning.showIf(emailAddresses.any()
                        && emailAddresses.none { email: ESEmailAddress ->
                            profile.emailAddress.equals(email.emailAddress,
                                    ignoreCase = true)
                                    && email.isVerified
                        })
                ViewCompat.setBackgroundTintList(_heroWarning,
                        ColorStateList.valueOf(ContextCompat.getColor(this,
                                R.color.SystemRed)))
                _heroNameContainer.setOnClickListener {
                    startActivity(Intent(this@OrgMainActivity,
                            ProfileActivity::class.java))
                }
            } else {
                _heroTitle.text = getString(R.string.NavDrawerLoggedOutTitle)
                _heroSubtitle.text = getString(R.string.NavDrawerLoggedOutSubtitle)
                _avatar.setAvatar(R.drawable.nophoto)
                _heroWarning.hide()
                // Signed-out users tap the header to reach the login screen, which receives this
                // tenant's id.
                _heroNameContainer.setOnClickListener {
                    val i = Intent(this@OrgMainActivity, AccountLoginMagicLinkActivity::class.java)
                    i.putExtra("TenantID", tenant.id!!)
                    startActivity(i)
                }
            }

            // Add custom items from the ESApp object.
            for (item in ESApp.instance.customOrgMenuItems) {
                try {
                    if (item.menuItem.tenantId != null && item.menuItem.tenantId != tenant.id) {
                        // This item is for another organization; ignore.
                        continue
                    }
                    // The index starts as the list size, so an unknown position type, or an href
                    // that matches nothing, appends the item at the end.
                    var index = list.size
                    when (item.listPositionType) {
                        ICustomMenuItem.ListPositionType.RELATIVE_TO_END -> {
                            // The offset is added to the size, so an offset of -1 on a five-entry
                            // list gives index 4, just before the last entry.
                            index = list.size + item.listPositionOffset
                        }

                        ICustomMenuItem.ListPositionType.RELATIVE_TO_START -> {
                            index = item.listPositionOffset
                        }

                        ICustomMenuItem.ListPositionType.RELATIVE_TO_HREF -> {
                            // Only item containers are compared. The first href match, ignoring
                            // case, decides the index, and the offset is added to that match's
                            // position.
                            for (i in 0..list.size - 1) {
                                val container = list[i]
                                if (container.isItem) {
                                    if ((container.item?.href != null) && container.item?.href.equals(item.listPositionHref, ignoreCase = true)) {
                                        index = i + item.listPositionOffset
                                        break
                                    }
                                }
                            }
                        }

                        else -> {
                        }
                    }
                    // The index is clamped to 0..size so that add() cannot throw. An offset of -3
                    // with RELATIVE_TO_START becomes 0. Items are inserted one after another, so
                    // each insertion shifts the positions used by later custom items.
                    if (index < 0) {
                        index = 0
                    } else if (index > list.size) {
                        index = list.size
                    }
                    list.add(index, OrgMenuItemContainer(item.menuItem))
                } catch (e: Exception) {
                    Timber.e(e, "Unable to add custom menu item")
                }
            }

            // Add the dashboard widget onboarding item.
            val dashboardItem = TenantNavMenuItem(-2L,
                    tenant.id,
                    getString(R.string.MainMenuDashboardWidgetLabel).replace("[appName]",
                            getString(R.string.app_name)),
                    null,
                    "screen://widget-dashboard",
                    null,
                    null,
                    null,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    false, null)
            list.add(OrgMenuItemContainer(dashboardItem))

            // Prevent a group header in the navigation menu if one has no items under it.
            _navItems.clear()
            try {
                // A group is dropped when the next entry is another group or when it is the last
                // entry. [G1, G2, i1, G3] becomes [G2, i1]: G1 is followed by a group and G3 has
                // nothing after it.
                for (i in 0..list.size - 1) {
                    val first = list[i]
                    val second = if (i < list.size - 1) list[i + 1] else null

                    // If this is a group whose next entry isn't an item, it's empty; don't add it to the list.
                    val isFirstGroup = first.group != null
                    val isSecondItem = second != null && second.group == null
                    if (isFirstGroup && !isSecondItem) {
                        Timber.d("Empty group '" + first.group?.name + "' detected; omitting from menu.")
                        continue
                    }
                    _navItems.add(first)
                }
            } catch (e: Exception) {
                Timber.e(e, "Exception caught while attempting to look for empty menu groups")
                _navItems.clear()
                _navItems.addAll(list)
            }

            // Keep track of how many upcoming events exist.
            val cal = Calendar.getInstance()
            cal.add(Calendar.DAY_OF_YEAR, -1)
            val yesterday = cal.time
            _numUpcomingEvents = ESApp.instance.daoSession
                    .eventDao
                    .queryBuilder()
                    .where(EventDao.Properties.TenantId.eq(tenant.id),
                            EventDao.Properties.IsActive.eq(java.lang.Boolean.TRUE),
                            EventDao.Properties.IsPreview.notEq(java.lang.Boolean.TRUE),
                            EventDao.Properties.EndDate.ge(yesterday.time))
                    .count()
            updateLastUpdatedTimestamp()

            // Show the menu.
            _adapter?.notifyDataSetChanged()
            // Clearing the flag here also covers rebuilds started from OrgDataUpdateReceiver.
            ESApp.instance.isRebuildNavMenu = false
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to set up menu")
        }
    }

    /**
     * Selects an item in the navigation menu.
     * @param menuItem The item to be selected.
     */
    private fun selectItem(menuItem: OrgMenuItemContainer) {
        val tenant = tenant ?: return
        // Group headers have no item, so selecting one does nothing.
        val item = menuItem.item ?: return
        val isCommunity = item.href.equals("screen://community", ignoreCase = true)

        // An external link is an http href that Tools.shouldOpenUrlInExternalBrowser accepts.
        // Those links and the community entry may hand off to another app, so the previous
        // selection is kept for restoring.
        val isExternalLink = item.href != null && item.href!!.startsWith("http") && Tools.shouldOpenUrlInExternalBrowser(item.href!!)

        // Community items may open an external app and links may open an external browser; remember the
        // previously highlighted item so it can be restored. Community items leave the title alone.
        val lastHighlightedMenuItem = if (isCommunity || isExternalLink) _highlightedMenuItem else null
        // The community entry starts with the title left alone. Its in-app fallback turns title
        // updates back on.
        var shouldUpdateTitle = !isCommunity
        // The highlight moves before routing, so the adapter colors this row and onPause saves it,
        // even when a branch below returns early.
        _highlightedMenuItem = menuItem

        // Make sure the user has access to this item.
        if (!menuItem.hasAccess()) {
            val accessDeniedFragment: BaseFragment = AccessDeniedFragment()
            _activeFragment = accessDeniedFragment
            val args = Bundle()
            args.putString("Title", item.name)
            args.putString("Subtitle", tenant.lockedMenuInstructions)
            accessDeniedFragment.arguments = args
            val transaction = supportFragmentManager
                    .beginTransaction()
            transaction.replace(R.id.mainFragmentStub,
                    accessDeniedFragment,
                    "AccessDeniedFragment")
            if (ESApp.instance.isTabletMode) {
                transaction.replace(R.id.detailFragmentStub, BaseFragment())
                hideDetailPane()
            }
            // commitAllowingStateLoss lets this run after the state has been saved, for example
            // from a broadcast. The cost is that the change may be missing when the activity is
            // restored.
            transaction.commitAllowingStateLoss()
            if (shouldUpdateTitle) {
                setTitle(item.name!!, tenant.name)
            }
            _mDrawerList.refreshDrawableState()
            _mDrawerLayout.closeDrawer(_mDrawerContainer)
            _adapter?.notifyDataSetChanged()
            return
        }
        // Custom types are routed by itemType, and stock entries (or entries with no type) by
        // href. The "stock" comparison ignores case.
        if (item.itemType != null && !item.itemType.equals("stock", ignoreCase = true)) {
            val args = Bundle()
            if (item.itemType.equals("feed", ignoreCase = true)) {
                // Custom feed
                ContentStash.activeFeedJson = item.content
                val frag = FeedFragment()
                _activeFragment = frag
                args.putLong("id", item.id!!)
                frag.arguments = args
                val transaction = supportFragmentManager
                        .beginTransaction()
                transaction.replace(R.id.mainFragmentStub,
                        frag,
                        "FeedFragment")
                // Feeds pair the list with a detail fragment in tablet mode and show the pane.
                // Most other screens empty and hide it.
                if (ESApp.instance.isTabletMode) {
                    transaction.replace(R.id.detailFragmentStub,
                            FeedItemDetailFragment(),
                            "FeedItemDetailFragment")
                    showDetailPane()
                }
                transaction.commitAllowingStateLoss()
            } else if (item.itemType.equals("html", ignoreCase = true)) {
                // Custom HTML
                val frag = WebViewFragment()
                _activeFragment = frag
                args.putString("ContentType", "HTML")
                // HTML content also travels through ContentStash. The arguments carry only the
                // "HTML" content type.
                ContentStash.activeTextBlob = item.content
                frag.arguments = args
                val transaction = supportFragmentManager
                        .beginTransaction()
                transaction.replace(R.id.mainFragmentStub,
                        frag,
                        "WebViewFragment")
                if (ESApp.instance.isTabletMode) {
                    transaction.replace(R.id.detailFragmentStub, BaseFragment())
                    hideDetailPane()
                }
                transaction.commitAllowingStateLoss()
                Analytics.logView_htmlContent(ESApp.instance.selectedOrg,
                        null,
                        item.id!!)
            } else if (item.itemType.equals("url", ignoreCase = true)) {
                // Custom URL
                val frag = WebViewFragment()
                _activeFragment = frag
                var url = item.href
                // The gateway token is appended only for items flagged isGateway, and such items
                // must have a non-null href.
                if (item.isGateway == true) {
                    url = Tools.appendGatewayToken(this, url!!)
                }
                args.putString("URL", url)
                frag.arguments = args
                val transaction = supportFragmentManager
                        .beginTransaction()
                transaction.replace(R.id.mainFragmentStub,
                        frag,
                        "WebViewFragment")
                if (ESApp.instance.isTabletMode) {
                    transaction.replace(R.id.detailFragmentStub, BaseFragment())
                    hideDetailPane()
                }
                transaction.commitAllowingStateLoss()
            } else if (item.itemType.equals("list", ignoreCase = true)) {
                // Custom content list
                val frag = CustomContentListFragment()
                _activeFragment = frag
                args.putString("id", item.listDefinitionId)
                frag.arguments = args
                val transaction = supportFragmentManager
                        .beginTransaction()
                transaction.replace(R.id.mainFragmentStub,
                        frag,
                        "CustomListFragment")
                // Custom lists use ConversationDetailFragment as their tablet detail, tagged
                // "CustomListDetailFragment".
                if (ESApp.instance.isTabletMode) {
                    transaction.replace(R.id.detailFragmentStub,
                            ConversationDetailFragment(),
                            "CustomListDetailFragment")
                    showDetailPane()
                }
                transaction.commitAllowingStateLoss()
            } else {
                // The early return skips the title update and closing the drawer, but the
                // highlight has already moved to this entry.
                Timber.e("Unrecognized custom navigation item type: " + item.itemType)
                return
            }
        } else if (item.href.equals("screen://events", ignoreCase = true)) {
            // Events
            val eventsFragment = EventsFragment()
            _activeFragment = eventsFragment
            val transaction = supportFragmentManager
                    .beginTransaction()
            transaction.replace(R.id.mainFragmentStub,
                    eventsFragment,
                    "EventsFragment")
            if (ESApp.instance.isTabletMode) {
                transaction.replace(R.id.detailFragmentStub, BaseFragment())
                hideDetailPane()
            }
            transaction.commitAllowingStateLoss()
        } else if (item.href != null && item.href!!.startsWith("screen://conversations")) {
            // Conversations
            val convoFragment = OrgConversationsFragment()
            _activeFragment = convoFragment
            val transaction = supportFragmentManager
                    .beginTransaction()
            transaction.replace(R.id.mainFragmentStub,
                    convoFragment,
                    "ConversationsFragment")
            if (ESApp.instance.isTabletMode) {
                transaction.replace(R.id.detailFragmentStub, BaseFragment())
                hideDetailPane()
            }
            transaction.commitAllowingStateLoss()
        } else if (item.href.equals("screen://announcements", ignoreCase = true)) {
            // Alerts
            val alertsFragment = OrgAlertsFragment()
            _activeFragment = alertsFragment
            // The alert id extra is consumed once and forwarded only when it is positive, so
            // reopening the alerts screen later does not repeat it.
            val alertId = intent.getLongExtra("InResponseToAlertId", 0L)
            if (alertId > 0L) {
                val args = Bundle()
                args.putLong("InResponseToAlertId", alertId)
                alertsFragment.arguments = args
                intent.removeExtra("InResponseToAlertId")
            }
            val transaction = supportFragmentManager
                    .beginTransaction()
            transaction.replace(R.id.mainFragmentStub,
                    alertsFragment,
                    "OrgAlertDetailFragment")
            if (ESApp.instance.isTabletMode) {
                transaction.replace(R.id.detailFragmentStub,
                        OrgAlertDetailFragment(),
                        "OrgAlertDetailFragment")
                showDetailPane()
            }
            transaction.commitAllowingStateLoss()
        } else if (item.href.equals("screen://community", ignoreCase = true)) {
            // Community: see whether the MemberCentric app is installed.
            var installed = false
            try {
                installed = packageManager.getInstalledPackages(0).any { p: PackageInfo ->
                    p.packageName == tenant.memberCentricPackageId
                }
            } catch (e: Exception) {
                Timber.e(e, "Exception caught while attempting to search for MemberCentric on the device")
            }
            if (installed) {
                val appName = tenant.memberCentricAppName
                val appPackage = tenant.memberCentricPackageId
                val tenantCode = tenant.memberCentricTenantCode
                try {
                    Analytics.logEvent_memberCentric_launched(tenant,
                            null,
                            appName!!)
                    val pm = packageManager
                    if (pm != null) {
                        val launcher = pm.getLaunchIntentForPackage(appPackage!!)
                        if (launcher != null) {
                            launcher.action = Intent.ACTION_MAIN
                            launcher.addCategory(Intent.CATEGORY_LAUNCHER)
                            // The other app starts in a new task, clearing any task it already
                            // had, and is launched as its main launcher entry.
                            launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

                            // Pass through the tenant code if we have it.
                            if (!tenantCode.isNullOrBlank()) {
                                launcher.putExtra("TenantCode", tenantCode)
                            }
                            startActivity(launcher)
                        }
                    }

                    // Restore the previously selected menu item.
                    if (lastHighlightedMenuItem != null) {
                        selectItem(lastHighlightedMenuItem)
                    }
                    return
                } catch (e: Exception) {
                    Timber.e(e, "Unable to launch MemberCentric")
                    var msg = resources.getString(R.string.ErrorUnableToLaunchMemberCentric)
                    msg = msg.replace("[AppName]", appName!!)
                    toast(msg)
                }
            } else {
                // MemberCentric isn't installed.
                val communityFragment: BaseFragment = CommunityFragment()
                _activeFragment = communityFragment
                val transaction = supportFragmentManager
                        .beginTransaction()
                transaction.replace(R.id.mainFragmentStub,
                        communityFragment,
                        "CommunityFragment")
                if (ESApp.instance.isTabletMode) {
                    transaction.replace(R.id.detailFragmentStub, BaseFragment())
                    hideDetailPane()
                }
                transaction.commitAllowingStateLoss()
                // The in-app community screen is the only case where the community entry sets the
                // title.
                shouldUpdateTitle = true
            }
        } else if (item.href.equals("screen://twitter", ignoreCase = true)) {
            // Twitter news feed
            val twitterFragment = TwitterFragment()
            _activeFragment = twitterFragment
            val transaction = supportFragmentManager
                    .beginTransaction()
            transaction.replace(R.id.mainFragmentStub,
                    twitterFragment,
                    "TwitterFragment")
            if (ESApp.instance.isTabletMode) {
                transaction.replace(R.id.detailFragmentStub, BaseFragment())
                hideDetailPane()
            }
            transaction.commitAllowingStateLoss()
        } else if (item.href.equals("screen://about", ignoreCase = true)) {
            // About this app
            val frag: BaseFragment = AboutThisAppFragment()
            _activeFragment = frag
            val args = Bundle()
            // The about screen always receives this fixed product flavor string.
            args.putString("ProductFlavor", "Engagefully")
            frag.arguments = args
            val transaction = supportFragmentManager
                    .beginTransaction()
            transaction.replace(R.id.mainFragmentStub,
                    frag,
                    "AboutThisAppFragment")
            if (ESApp.instance.isTabletMode) {
                transaction.replace(R.id.detailFragmentStub, BaseFragment())
                hideDetailPane()
            }
            transaction.commitAllowingStateLoss()
        } else if (item.href != null && item.href!!.startsWith("screen://dashboard")) {
            // Dashboard
            val dashboardFragment = DashboardFragment()
            _activeFragment = dashboardFragment
            val transaction = supportFragmentManager
                    .beginTransaction()
            transaction.replace(R.id.mainFragmentStub,
                    dashboardFragment,
                    "DashboardFragment")
            if (ESApp.instance.isTabletMode) {
                transaction.replace(R.id.detailFragmentStub, BaseFragment())
                hideDetailPane()
            }
            transaction.commitAllowingStateLoss()
        } else if (item.href != null && item.href!!.startsWith("http")) {
            // Arbitrary URLs
            val frag = WebViewFragment()
            _activeFragment = frag
            var url = item.href
            if (item.isGateway == true) {
                url = Tools.appendGatewayToken(this, url!!)
            }
            val args = Bundle()
            args.putString("URL", url)
            args.putString("Title", item.name)
            frag.arguments = args
            val transaction = supportFragmentManager
                    .beginTransaction()
            transaction.replace(R.id.mainFragmentStub,
                    frag,
                    "WebViewFragment")
            if (ESApp.instance.isTabletMode) {
                transaction.replace(R.id.detailFragmentStub, BaseFragment())
                hideDetailPane()
            }
            transaction.commitAllowingStateLoss()

            // Open external browser links, then restore the last highlighted menu item. The web
            // fragment is replaced before it loads, so the link is opened here.
            if (Tools.shouldOpenUrlInExternalBrowser(item.href!!)) {
                if (lastHighlightedMenuItem != null && lastHighlightedMenuItem != menuItem) {
                    try {
                        // Opens the URL with the gateway token, if one was appended. A missing
                        // handler shows a toast, and the previous entry is restored anyway.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to open URL: $url")
                        toast(R.string.ErrorMissingFeature)
                    }
                    selectItem(lastHighlightedMenuItem)
                    shouldUpdateTitle = false
                }
            }
        } else if (item.href.equals("screen://my-organizations", ignoreCase = true)) {
            // My organizations
            val frag = MyOrgsFragment()
            _activeFragment = frag
            val transaction = supportFragmentManager
                    .beginTransaction()
            transaction.replace(R.id.mainFragmentStub,
                    frag,
                    "MyOrgsFragment")
            if (ESApp.instance.isTabletMode) {
                transaction.replace(R.id.detailFragmentStub, BaseFragment())
                hideDetailPane()
            }
            transaction.commitAllowingStateLoss()
            // The organizations list is titled with no subtitle, so the shared tail is turned off.
            setTitle(item.name!!, null)
            shouldUpdateTitle = false
        } else if (item.href.equals("screen://widget-dashboard", ignoreCase = true)) {
            // Dashboard widget info
            val f = DashboardWidgetInfoFragment()
            _activeFragment = f
            val transaction = supportFragmentManager
                    .beginTransaction()
            transaction
                    .replace(R.id.mainFragmentStub, f, "WidgetInfoFragment")
            if (ESApp.instance.isTabletMode) {
                transaction.replace(R.id.detailFragmentStub, BaseFragment())
                hideDetailPane()
            }
            transaction.commitAllowingStateLoss()
        } else if (item.href.equals("screen://org-shortcut", ignoreCase = true)) {
            // Home screen shortcut
            val f = OrgShortcutInfoFragment()
            _activeFragment = f
            val transaction = supportFragmentManager
                    .beginTransaction()
            transaction
                    .replace(R.id.mainFragmentStub, f, "OrgShortcutInfoFragment")
            if (ESApp.instance.isTabletMode) {
                transaction.replace(R.id.detailFragmentStub, BaseFragment())
                hideDetailPane()
            }
            transaction.commitAllowingStateLoss()
        } else if (item.href.equals("screen://help", ignoreCase = true)) {
            // Help
            val f = HelpFragment()
            _activeFragment = f
            val transaction = supportFragmentManager
                    .beginTransaction()
            transaction.replace(R.id.mainFragmentStub,
                    f,
                    "HelpFragment")
            if (ESApp.instance.isTabletMode) {
                transaction.replace(R.id.detailFragmentStub, BaseFragment())
                hideDetailPane()
            }
            transaction.commitAllowingStateLoss()
        } else if (item.href != null && item.href!!.startsWith("class://")) {
            // Custom class
            val className = item.href!!.substring(8)
            try {
                val clazz = Class.forName(className)
                val newObject = clazz.newInstance() as BaseFragment
                _activeFragment = newObject
                val transaction = supportFragmentManager
                        .beginTransaction()
                transaction.replace(R.id.mainFragmentStub, newObject, "CustomFragment")
                if (ESApp.instance.isTabletMode) {
                    transaction.replace(R.id.detailFragmentStub, BaseFragment())
                    hideDetailPane()
                }
                transaction.commitAllowingStateLoss()
            } catch (e: Exception) {
                Timber.e(e, "Unable to instantiate custom class: $className")
            }
        }
        // Runs for every branch that does not return early: title, drawer and row colors.
        if (shouldUpdateTitle) {
            // Update the title here instead of in the if-else chain if the destination page doesn't do it itself.
            setTitle(item.name!!, tenant.name)
        }
        _mDrawerContainer.refreshDrawableState()
        _mDrawerLayout.closeDrawer(_mDrawerContainer)
        _adapter?.notifyDataSetChanged()

        // See if the user needs to log in again.
        if (ESAccountManager.shouldShowReloginPrompt(this)) {
            ESAccountManager.setShouldShowReloginPrompt(this, false)
            val i = Intent(this, AccountLoginMagicLinkActivity::class.java)
            i.putExtra("IsReloginPrompt", true)
            startActivity(i)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Search is forwarded only when a fragment is active; otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (_activeFragment != null) {
                _activeFragment!!.onSearchPressed()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Back is handled in this order: close the drawer, step back in the web view's history, return
     * to the default entry, return to the first entry, and only then leave the activity.
     */
    override fun onBackPressed() {
        // If the drawer is open, close it.
        if (_mDrawerLayout.isDrawerOpen(_mDrawerContainer)) {
            _mDrawerLayout.closeDrawer(_mDrawerContainer)
            return
        }

        // Give web view fragments a chance to navigate back so users don't fall back to the previous page every time
        // they attempt to go back a page.
        if (_activeFragment?.tag.equals("WebViewFragment")) {
            try {
                val wvf = supportFragmentManager.findFragmentByTag("WebViewFragment") as WebViewFragment?
                if (wvf != null && wvf.canGoBack()) {
                    wvf.goBack()
                    return
                }
            } catch (e: Exception) {
                Timber.e(e, "Couldn't send back notification to Twitter fragment")
            }
        }

        // Navigate back to the default navigation item if one is set.
        if (_defaultMenuItem != null && _highlightedMenuItem != null && _highlightedMenuItem != _defaultMenuItem) {
            if (_defaultMenuItem != null) {
                selectItem(_defaultMenuItem!!)
            }
            return
        }

        // No default item is set; fall back to the first menu entry.
        if (_defaultMenuItem == null && _highlightedMenuItem != null && _navItems.isNotEmpty() && _highlightedMenuItem != _navItems[0]) {
            selectItem(_navItems[0])
            return
        }
        super.onBackPressed()
    }

    /**
     * Method invoked whenever new alerts are detected.
     */
    fun calculateAlertsBadgeCount() {
        if (_adapter != null) {
            val tenantId = tenant?.id ?: return
            // Counts active, unseen alerts for the tenant. The query is built once and reused;
            // only list() runs on later calls.
            if (_qryAlertsBadge == null) {
                _qryAlertsBadge = ESApp.instance.daoSession
                        .tenantAlertDao
                        .queryBuilder()
                        .where(TenantAlertDao.Properties.TenantId.eq(tenantId),
                                TenantAlertDao.Properties.IsActive.isNotNull(),
                                TenantAlertDao.Properties.IsActive.eq(true),
                                TenantAlertDao.Properties.Seen.eq(false))
                        .build()
            }

            // Get user roles.
            if (_userRoles.isEmpty()) {
                for (role in ESApp.instance.daoSession
                        .userRoleDao
                        .queryBuilder()
                        .where(UserRoleDao.Properties.TenantId.eq(tenantId))
                        .list()) {
                    _userRoles.add(role.roleId)
                }
            }
            var count: Long = 0
            val oldCount = _adapter!!.alertsBadgeCount
            val alerts = _qryAlertsBadge!!.list()
            if (alerts != null) {
                for (a in alerts) {
                    // Does the user have a role that can see this alert?
                    var hasAccess = true
                    val requirements = a.accessRequirements
                    if (requirements != null) {
                        // Here the access requirements are a JSON array of role ids, unlike the
                        // "|"-separated text on menu items. An alert counts when it has no
                        // requirements, an empty array, or a role the user holds. Tools.optString
                        // reads each array entry.
                        val requiredRoles = JSONArray(requirements)
                        if (requiredRoles.length() > 0) {
                            hasAccess = false
                            for (r in 0..requiredRoles.length() - 1) {
                                val requiredRole = Tools.optString(requiredRoles,
                                        r)
                                if (_userRoles.contains(requiredRole)) {
                                    hasAccess = true
                                    break
                                }
                            }
                        }
                    }
                    if (hasAccess) {
                        count++
                    }
                }
            }
            // The count is capped at 99. With 120 qualifying alerts, the badge shows 99.
            if (count > 99) count = 99
            // The adapter and widgets are updated only when the capped count changes.
            if (oldCount != count) {
                _adapter!!.alertsBadgeCount = count
                _adapter!!.notifyDataSetChanged()

                // Update widgets.
                updateWidgets()
            }
        }
    }

    fun calculateConversationsBadgeCount() {
        if (_adapter != null) {
            val tenantId = tenant?.id ?: return
            val convos = ESAccountManager.getConversationsForOrg(tenantId)
            var count = 0
            // Counts conversations that have unread messages, not the messages themselves.
            // Conversations with 5, 0 and 2 unread give a count of 2.
            for (c in convos) {
                if (c.unreadMessageCount > 0) {
                    count++
                }
            }
            if (count > 99) count = 99
            if (_adapter!!.conversationsBadgeCount != count.toLong()) {
                _adapter!!.conversationsBadgeCount = count.toLong()
                _adapter!!.notifyDataSetChanged()
                // A change in conversations also triggers an events recount.
                calculateEventsBadgeCount()

                // Update widgets.
                updateWidgets()
            }
        }
    }

    fun calculateEventsBadgeCount() {
        if (_adapter != null) {
            val tenantId = tenant?.id ?: return
            // Counts distinct events of this tenant that have at least one active, unseen alert or
            // one unread message. The eventIds set is used to filter both queries.
            val eventIds = HashSet<Long?>()
            for (e in ESApp.instance
                    .daoSession
                    .eventDao
                    .queryBuilder()
                    .where(EventDao.Properties.TenantId.eq(tenantId))
                    .list()) {
                eventIds.add(e.id)
            }
            val newIds = HashSet<Long?>()
            for (a in ESApp.instance
                    .daoSession
                    .alertDao
                    .queryBuilder()
                    .where(AlertDao.Properties.EventId.`in`(eventIds),
                            AlertDao.Properties.IsActive.isNotNull(),
                            AlertDao.Properties.IsActive.eq(true),
                            AlertDao.Properties.Seen.eq(false))
                    .list()) {
                newIds.add(a.eventId)
            }
            for (m in ESApp.instance
                    .daoSession
                    .messageDao
                    .queryBuilder()
                    .where(MessageDao.Properties.EventId.`in`(eventIds),
                            MessageDao.Properties.IsRead.eq(false))
                    .list()) {
                newIds.add(m.eventId)
            }
            // Event A with two alerts and event B with one message give a count of 2, because the
            // set holds event ids.
            var count = newIds.size.toLong()
            if (count > 99) count = 99
            if (_adapter!!.eventsBadgeCount != count) {
                _adapter!!.eventsBadgeCount = count
                _adapter!!.notifyDataSetChanged()

                // Update widgets.
                updateWidgets()
            }
        }
    }

    /**
     * Pings widgets hosted by this organization to force them to update themselves.
     */
    private fun updateWidgets() {
        val tenant = tenant ?: return
        // Each stored widget row for this tenant is rebuilt at its current minimum width. The row
        // id is the platform's widget id, converted to Int.
        for (w in ESApp.instance.daoSession
                .widgetDao
                .queryBuilder()
                .where(WidgetDao.Properties.TenantId.eq(tenant.id))
                .list()) {
            val widgetId = w.id!!.toInt()
            val appWidgetManager = AppWidgetManager.getInstance(this)
            val widgetOptions = appWidgetManager.getAppWidgetOptions(widgetId)
            val minWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            appWidgetManager.updateAppWidget(widgetId,
                    DashboardWidgetProvider.buildRemoteViews(this,
                            minWidth,
                            widgetId))
        }
    }

    /**
     * Sets the "Last Updated xyz" label in the navigation drawer.
     */
    private fun updateLastUpdatedTimestamp() {
        val tenant = tenant ?: return
        if (tenant.lastUpdated != null) {
            val now = Date()
            // The time span has one-second resolution and the abbreviated relative format. It
            // replaces "[t]" in the label.
            val lastUpdated = DateUtils.getRelativeTimeSpanString(tenant.lastUpdated!!.time,
                    now.time,
                    1000L,
                    DateUtils.FORMAT_ABBREV_RELATIVE)
                    .toString()
            val label = getString(R.string.LastUpdatedLabel)
            _lastUpdatedLabel.text = label.replace("[t]", lastUpdated)
        } else {
            // Without a timestamp, the label string is shown without substitution.
            _lastUpdatedLabel.text = getString(R.string.LastUpdatedLabel)
        }
    }

    /**
     * Converts a raw icon name into an acceptable icon name for Android.
     * <br></br><br></br>
     * Plain icons are loaded by prefixing the traditional name with "nav_".
     * Custom icons are loaded by replacing "-" with "_", keeping them in the "cus_" prefix.
     */
    private fun getIconName(icon: String?): String? {
        // Names starting with "cus-" have every "-" replaced, so "cus-star-big" becomes
        // "cus_star_big". Other names get the "nav_" prefix unless they already have it, so
        // "calendar" becomes "nav_calendar". The adapter looks the result up among drawable
        // resources.
        if (icon == null) {
            return null
        }
        var name = icon
        if (name.startsWith("cus-")) {
            name = name.replace("-", "_")
        } else if (!name.startsWith("nav_")) {
            name = "nav_$name"
        }
        return name
    }

    /**
     * Shows a prompt asking the user if he/she wants to set up their organization identities.
     */
    private fun showIdentityLinkPrompt(identitySource: IdentitySource) {
        // The prompt is marked as shown before anything else, so each tenant prompts at most once,
        // even when the check below skips the dialog.
        SettingsManager.setHasShownOrgAccountLinkPrompt(this,
                identitySource.tenantId!!,
                true)

        // Make sure the user doesn't already have one or more identities configured.
        val count = ESApp.instance.daoSession
                .orgExternalIdentityDao
                .queryBuilder()
                .where(OrgExternalIdentityDao.Properties.TenantId.eq(identitySource.tenantId),
                        OrgExternalIdentityDao.Properties.IsActive.eq(true))
                .count()
        // Any active external identity for this tenant means the dialog is skipped.
        if (count > 0) {
            Timber.i("User already has active external identities configured for this organization; not showing the setup dialog")
            SettingsManager.setHasShownOrgAccountLinkPrompt(this,
                    identitySource.tenantId!!,
                    true)
            return
        }

        // Show a dialog to let the user connect the current source.
        val yesButtonTextId = R.string.ProfileEditAccountLinkSetUp
        val noButtonTextId = R.string.ProfileEditAccountLinkDismiss
        val dialog = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putInt("iconId", 0)
        args.putString("title",
                identitySource.profileCardTitle ?: getString(R.string.ProfileEditAccountLinkTitle))
        // Uses the source's own description when it has one. Otherwise the text depends on whether
        // the source supports authentication.
        args.putString("message",
                identitySource.cardDescriptionUnlinked ?.let {
                    it
                } ?: if (identitySource.supportsAuthentication == true) {
                    getString(R.string.ProfileEditAccountLinkBodyInactiveAuth)
                } else {
                    getString(R.string.ProfileEditAccountLinkBodyInactiveEmail)
                } )
        args.putString("yesButtonText", getString(yesButtonTextId))
        args.putString("noButtonText", getString(noButtonTextId))
        dialog.arguments = args
        dialog.listener = object : MultiButtonDialogFragmentListener {
            // Only the positive action does anything: it opens the profile screen.
            override fun onPositiveActionSelected() {
                startActivity(Intent(this@OrgMainActivity,
                        ProfileActivity::class.java))
            }

            override fun onNegativeActionSelected() {}
            override fun onNeutralActionSelected() {}
        }
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home-button taps go to the drawer toggle first.
        return if (_mDrawerToggle.onOptionsItemSelected(item)) {
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Sets custom titles for this activity. The actionbar will be updated as well.
     */
    fun setTitle(mainTitle: CharSequence, subTitle: CharSequence?) {
        // The values are stored even when there is no action bar to show them.
        _title = mainTitle
        _subtitle = subTitle
        val ab = supportActionBar
        if (ab != null) {
            ab.title = _title
            ab.subtitle = _subtitle
        }
    }

    /**
     * Hides the detail pane on tablets.
     */
    private fun hideDetailPane() {
        // On layouts without a detail pane, both views are null and this does nothing.
        if (_detailStub != null) {
            _detailStub!!.hide()
        }
        if (_detailDivider != null) {
            _detailDivider!!.hide()
        }
    }

    /**
     * Shows the detail pane on tablets.
     */
    private fun showDetailPane() {
        if (_detailStub != null) {
            _detailStub!!.show()
        }
        if (_detailDivider != null) {
            _detailDivider!!.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results to the fragment on screen, even though this activity started the
        // request.
        _activeFragment?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Kicks off a background task to fetch user identities.
     */
    private fun fetchIdentities(orgId: Long) {
        // A new task starts when none exists or when the previous one is no longer RUNNING. A task
        // that is still running is left alone.
        if (_fetchIdentitiesTask == null || _fetchIdentitiesTask!!.status != AsyncTask.Status.RUNNING) {
            _fetchIdentitiesTask = FetchIdentitiesTask(WeakReference(this), orgId)
            _fetchIdentitiesTask!!.execute()
        }
    }

    /**
     * Shares _navItems with the activity by reference. The activity sets the three badge counts,
     * and the counts are read in getView.
     */
    private inner class NavItemAdapter(private val ctx: Context,
                                       items: List<OrgMenuItemContainer>) : ArrayAdapter<OrgMenuItemContainer?>(ctx,
            R.layout.navigation_menu_item,
            items) {
        private val r: Resources = resources
        var alertsBadgeCount: Long = 0
        var conversationsBadgeCount: Long = 0
        var eventsBadgeCount: Long = 0
        /**
         * Rows with no item (group headers) are disabled, so they cannot be clicked or selected.
         */
        override fun isEnabled(position: Int): Boolean {
            val menuItem = getItem(position)
            return menuItem?.item != null
        }

        override fun getView(position: Int,
                             convertView: View?,
                             parent: ViewGroup): View {
            var row = convertView
            val menuItem = getItem(position)
            if (row == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                row = inflater.inflate(R.layout.navigation_menu_item,
                        parent,
                        false)
            } else if (row !is FrameLayout) {
                // A recycled view that is not a FrameLayout is not reused; an empty FrameLayout is
                // returned in its place.
                return FrameLayout(ctx)
            }
            if (menuItem == null) {
                return row!!
            }

            // See if we're caching the layout.
            val v: NavItemViewHolder
            val content: RelativeLayout
            val header: LinearLayout
            val icon: ImageView
            val lock: ImageView
            val label: TextView
            val label2: TextView
            val headerTitle: TextView
            val headerDivider: View
            val badge: TextView
            val divider: View
            val statusContainer: FrameLayout
            // The view holder is stored under its own tag key, separate from the plain tag that
            // holds the item id. Recycled rows therefore skip the findViewById lookups.
            if (row!!.getTag(R.id.viewHolder) != null) {
                v = row.getTag(R.id.viewHolder) as NavItemViewHolder
                content = v.content
                header = v.header
                icon = v.icon
                lock = v.lock
                label = v.label
                label2 = v.label2
                headerTitle = v.headerTitle
                headerDivider = v.headerDivider
                badge = v.badge
                divider = v.divider
                statusContainer = v.statusContainer
            } else {
                content = row.findViewById(R.id.content)
                header = row.findViewById(R.id.header)
                icon = row.findViewById(R.id.icon)
                lock = row.findViewById(R.id.lock)
                label = row.findViewById(R.id.label)
                label2 = row.findViewById(R.id.label2)
                headerTitle = row.findViewById(R.id.headerTitle)
                headerDivider = row.findViewById(R.id.headerDivider)
                badge = row.findViewById(R.id.badgeLabel)
                divider = row.findViewById(R.id.divider)
                statusContainer = row.findViewById(R.id.statusContainer)
                row.setTag(R.id.viewHolder,
                        NavItemViewHolder(content,
                                header,
                                icon,
                                lock,
                                label,
                                label2,
                                headerTitle,
                                headerDivider,
                                badge,
                                divider,
                                statusContainer))
            }
            if (menuItem.isGroup) {
                if (menuItem.group == null) {
                    return row
                }
                content.hide()
                header.show()
                row.setTag(null)

                // If the item has a title, display it. If it doesn't, the item is at the top of the list and
                // the divider is unnecessary; if it is not the top item and the title is blank, use an empty space
                // to create whitespace above the header itself.
                if (!menuItem.group?.name.isNullOrBlank()) {
                    headerTitle.showText(menuItem.group?.name)
                } else if (menuItem.group?.id == _navItems[0].group?.id) {
                    headerTitle.hide()
                } else {
                    headerTitle.show()
                    headerTitle.text = ""
                }
            } else if (menuItem.isItem) {
                if (menuItem.item == null) {
                    return row
                }
                content.show()
                header.hide()
                row.setTag(menuItem.item!!.id)
                label.text = menuItem.item!!.name
                if (menuItem.item!!.icon != null) {
                    // Any exception while resolving the drawable clears the icon instead.
                    try {
                        val iconName = getIconName(menuItem.item!!.icon)
                        icon.setImageDrawable(AppCompatResources.getDrawable(context,
                                r.getIdentifier(iconName,
                                        "drawable",
                                        packageName)))
                    } catch (e: Exception) {
                        Timber.e(e, "Unable to load menu item icon: " + menuItem.item!!.icon)
                        icon.setImageResource(0)
                    }
                } else {
                    icon.setImageResource(0)
                }
                if (!menuItem.hasAccess()) {
                    lock.show()
                } else {
                    lock.hide()
                }
                // At most one badge is shown, chosen by href, and only on entries the user can
                // open. A count of 0 hides it.
                if (menuItem.hasAccess()
                        && menuItem.item!!.href != null
                        && menuItem.item!!.href
                                .equals("screen://announcements", ignoreCase = true)
                        && alertsBadgeCount > 0) {
                    badge.text = alertsBadgeCount.toString()
                    badge.background
                            .setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                    badge.show()
                } else if (menuItem.hasAccess()
                        && menuItem.item!!.href != null
                        && menuItem.item!!.href
                                .equals("screen://conversations", ignoreCase = true)
                        && conversationsBadgeCount > 0) {
                    badge.text = conversationsBadgeCount.toString()
                    badge.background
                            .setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                    badge.show()
                } else if (menuItem.hasAccess()
                        && menuItem.item!!.href != null
                        && menuItem.item!!.href
                                .equals("screen://events", ignoreCase = true)
                        && eventsBadgeCount > 0) {
                    badge.text = eventsBadgeCount.toString()
                    badge.background
                            .setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                    badge.show()
                } else {
                    badge.hide()
                }

                // Display the number of upcoming events if this is the events menu item.
                if (menuItem.item!!.href != null && menuItem.item!!.href
                                .equals("screen://events", ignoreCase = true)
                        && _numUpcomingEvents > 0) {
                    label2.show()
                    val wording = getString(R.string.OrgEventsNavLabelUpcoming)
                    label2.text = wording.replace("[n]", _numUpcomingEvents.toString())
                } else {
                    label2.hide()
                }
                if (_highlightedMenuItem?.item != null) {
                    // Rows are matched to the selection by item id, so the highlight still works
                    // when the containers are new objects after a rebuild.
                    if (menuItem.item!!.id == _highlightedMenuItem?.item?.id) {
                        label.setTextColor(brandingColor)
                        label2.setTextColor(brandingColor)
                        content.setBackgroundColor(ContextCompat.getColor(ctx,
                                R.color.MaterialSelectedNavigationItemBackgroundColor))
                    } else {
                        label.setTextColor(ContextCompat.getColor(ctx,
                                R.color.MaterialPrimaryTextColor))
                        label2.setTextColor(ContextCompat.getColor(ctx,
                                R.color.MaterialSecondaryTextColor))
                        content.setBackgroundColor(Color.TRANSPARENT)
                    }
                } else {
                    label.setTextColor(ContextCompat.getColor(ctx,
                            R.color.MaterialPrimaryTextColor))
                    label2.setTextColor(ContextCompat.getColor(ctx,
                            R.color.MaterialSecondaryTextColor))
                    content.setBackgroundColor(Color.TRANSPARENT)
                }

                // Apply the branding color to icons.
                if (icon.isVisible()) {
                    icon.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                }
                if (lock.isVisible()) {
                    lock.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                }
                // The status area is shown only when a badge or a lock is visible.
                statusContainer.showIf(badge.isVisible() || lock.isVisible())
            }
            return row
        }
    }

    private class NavItemViewHolder(val content: RelativeLayout,
                                    val header: LinearLayout,
                                    val icon: ImageView,
                                    val lock: ImageView,
                                    val label: TextView,
                                    val label2: TextView,
                                    val headerTitle: TextView,
                                    val headerDivider: View,
                                    val badge: TextView,
                                    val divider: View,
                                    val statusContainer: FrameLayout)

    /**
     * Receives notifications that organization data has been loaded.
     */
    inner class OrgDataUpdateReceiver : BroadcastReceiver() {
        /**
         * Ignores broadcasts for other tenants and failed loads. On success it restores the
         * refresh button, updates the label and events badge, may start the identity check, then
         * reloads the tenant entity and rebuilds the menu.
         */
        override fun onReceive(context: Context, data: Intent) {
            val tenantId = data.getLongExtra("TenantID", 0)
            if (tenant != null) {
                if (tenant!!.id != null && tenantId == tenant!!.id) {
                    val success = data.getBooleanExtra("Success", false)
                    if (success) {
                        _updateButton.show()
                        _updateSpinner.hide()
                        updateLastUpdatedTimestamp()
                        calculateEventsBadgeCount()

                        // If the organization has identities, see if one of them should be used to set up the
                        // user's account for convenience.
                        val tenant = tenant
                        // The identity check runs only for tenants where the user has identities,
                        // and only if the link prompt has not been shown for this tenant yet.
                        if (tenant!!.userHasIdentities == true &&
                                !SettingsManager.hasShownOrgAccountLinkPrompt(context,
                                        tenantId)) {
                            fetchIdentities(tenantId)
                        }

                        // Refresh the tenant object and rebuild the nav menu.
                        if (_tenant != null) {
                            try {
                                // refresh() reloads the cached entity from the database, so
                                // buildNavMenu sees the newly loaded fields.
                                _tenant!!.refresh()
                                buildNavMenu()
                            } catch (e: Exception) {
                                Timber.e(e, "Unable to refresh tenant object")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Background task that fetches the user's identities for an organization.
     */
    private inner class FetchIdentitiesTask(val ctxRef: WeakReference<Context>,
                                            val orgId: Long) : AsyncTask<Void?, Void?, NetworkResponse>() {
        /**
         * When offline, it returns a failure with status -999 and makes no request. It also fails
         * if the context is gone.
         */
        override fun doInBackground(vararg voids: Void?): NetworkResponse {
            if (ESApp.instance.isOnline()) {
                val ctx = ctxRef.get() ?: return NetworkResponse(false)
                return ESAccountManager.getOrganizationIdentities(ctx, orgId)
            }
            return NetworkResponse(false, -999)
        }

        /**
         * Runs on the main thread. It does nothing once the context has been collected. On success
         * it prompts for the first identity source stored for the organization.
         */
        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            ctxRef.get() ?: return
            if (resp.success) {
                Timber.v("Fetched user identities successfully")

                // Show a prompt for the first identity configured in this tenant.
                val identitySource = ESApp.instance.daoSession
                        .identitySourceDao
                        .queryBuilder()
                        .where(IdentitySourceDao.Properties.TenantId.eq(orgId))
                        .limit(1)
                        .list()
                        .firstOrNull()
                if (identitySource != null) {
                    showIdentityLinkPrompt(identitySource)
                }
            } else {
                Timber.e("Failed to fetch user identities: " + resp.statusCode)
            }
        }
    }

    inner class AlertsUpdateReceiver : BroadcastReceiver() {
        /**
         * Recounts alert badges only for successful updates for this tenant.
         */
        override fun onReceive(context: Context, data: Intent) {
            val tenantId = data.getLongExtra("TenantID", 0)
            if (tenant != null) {
                if (tenant!!.id != null && tenantId == tenant!!.id) {
                    val success = data.getBooleanExtra("Success", false)
                    if (success) {
                        calculateAlertsBadgeCount()
                    }
                }
            }
        }
    }

    inner class MessagesUpdateReceiver : BroadcastReceiver() {
        /**
         * Recounts conversation badges only for successful updates for this tenant. A change there
         * also recounts events.
         */
        override fun onReceive(context: Context, data: Intent) {
            val tenantId = data.getLongExtra("TenantID", 0)
            if (tenant != null) {
                if (tenant!!.id != null && tenantId == tenant!!.id) {
                    val success = data.getBooleanExtra("Success", false)
                    if (success) {
                        calculateConversationsBadgeCount()
                    }
                }
            }
        }
    }
}
