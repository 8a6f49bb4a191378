/*
 * Drives an event's home screen. onCreate resolves the event, themes both headers, builds the
 * drawer menu from the event's NavMenuItem rows (filtered by the user's roles, some shown locked)
 * and selects a first item; selectItem maps each item's href to a fragment placed in the main
 * stub. navItems, lockedItemIds, defaultMenuItem and highlightedMenuItem are shared state that
 * NavItemAdapter reads when drawing rows. Two receivers, registered only between onResume and
 * onPause, rebuild the menu when a fetchEventDetails update completes and refresh the
 * announcements badge when alerts change.
 */
package com.telrerix.eventsential.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.ActivityRootEventBinding
import com.telrerix.eventsential.databinding.DynamicHeaderContentBinding
import com.telrerix.eventsential.databinding.NavigationMenuEventBinding
import com.telrerix.eventsential.databinding.NavigationMenuFooterBinding
import com.telrerix.eventsential.databinding.NavigationMenuHeroEventBinding
import com.telrerix.eventsential.databinding.NavigationMenuItemBinding
import com.telrerix.eventsential.databinding.NavigationMenuItemContentBinding
import com.telrerix.eventsential.databinding.NavigationMenuItemHeaderBinding
import com.telrerix.eventsential.fragment.AboutThisAppFragment
import com.telrerix.eventsential.fragment.AccessDeniedFragment
import com.telrerix.eventsential.fragment.BaseFragment
import com.telrerix.eventsential.fragment.CommunityFragment
import com.telrerix.eventsential.fragment.CustomContentListFragment
import com.telrerix.eventsential.fragment.DashboardFragment
import com.telrerix.eventsential.fragment.DirectoryFragment
import com.telrerix.eventsential.fragment.EventAlertsFragment
import com.telrerix.eventsential.fragment.EventConversationsFragment
import com.telrerix.eventsential.fragment.EventDetailsFragment
import com.telrerix.eventsential.fragment.ExhibitorsFragment
import com.telrerix.eventsential.fragment.FeedFragment
import com.telrerix.eventsential.fragment.HelpFragment
import com.telrerix.eventsential.fragment.LeaderboardFragment
import com.telrerix.eventsential.fragment.MapsFragment
import com.telrerix.eventsential.fragment.ScheduleFragment
import com.telrerix.eventsential.fragment.SpeakersFragment
import com.telrerix.eventsential.fragment.TimelineFragment
import com.telrerix.eventsential.fragment.TwitterFragment
import com.telrerix.eventsential.fragment.WebViewFragment
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.NavMenuItem
import com.telrerix.eventsential.greendao.dao.AlertDao
import com.telrerix.eventsential.greendao.dao.BeaconMessageDao
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.model.DynamicHeaderViewHolder
import com.telrerix.eventsential.model.ESEmailAddress
import com.telrerix.eventsential.model.HeaderTheme
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.isVisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools

import java.util.Date

import org.json.JSONArray

import timber.log.Timber

/**
 * Event home screen: a navigation drawer of the event's menu items hosting one main fragment. The
 * event twin of OrgMainActivity. Its layout has no detail pane, so it always runs in phone mode.
 */
class EventMainActivity : EventBaseActivity() {
    /**
     * Current event: the "EventID" extra, else ESApp's selectedEvent. Cached once found.
     */
    private var _event: Event? = null
    /**
     * An id of 0 counts as no extra. A null result is not cached, so each read repeats the lookup
     * until an event is found; EventDataUpdateReceiver overwrites the cached value directly after
     * an update.
     */
    private val event: Event?
        get() {
            if (_event == null) {
                val eventId = intent.getLongExtra("EventID", 0L)
                _event = if (eventId != 0L) {
                    ESApp.instance.daoSession.eventDao.load(eventId)
                } else {
                    ESApp.instance.selectedEvent
                }
            }
            return _event
        }

    private lateinit var binding: ActivityRootEventBinding
    private lateinit var menuBinding: NavigationMenuEventBinding
    private lateinit var heroBinding: NavigationMenuHeroEventBinding
    private lateinit var footerBinding: NavigationMenuFooterBinding
    /**
     * These are set in onCreate and stay uninitialized when it finishes early;
     * onConfigurationChanged and onPostCreate check drawerToggle with isInitialized for that
     * reason.
     */
    private lateinit var drawerToggle: ActionBarDrawerToggle
    /**
     * Null until the drawer is built; calculateUnreadAlerts returns early while it is null.
     */
    private var adapter: NavItemAdapter? = null

    /**
     * Given to NavItemAdapter, which reads it directly: change it in place, never reassign it.
     */
    private val navItems = ArrayList<NavMenuItem>()

    /**
     * Ids of the items shown with a lock; selecting one opens AccessDeniedFragment.
     */
    private val lockedItemIds = HashSet<Long>()
    /**
     * Role ids the user holds in this event, refilled by buildNavMenu and matched against each
     * item's accessRequirements.
     */
    private val userRoles = HashSet<String>()
    /**
     * The first item with isEntry true, else the first included item. It is the fallback for the
     * first selection, for back presses and after an update drops the highlighted item.
     */
    private var defaultMenuItem: NavMenuItem? = null
    /**
     * The item drawn highlighted in the drawer. selectItem sets it before choosing a fragment and
     * puts the old value back when the href is not recognized.
     */
    private var highlightedMenuItem: NavMenuItem? = null

    /**
     * The fragment currently in view.
     */
    private var activeFragment: BaseFragment? = null

    private val eventUpdateReceiver = EventDataUpdateReceiver()
    private val alertsReceiver = AlertsUpdateReceiver()
    /**
     * Set true only after both receivers are registered, so onPause unregisters them exactly once
     * and not at all when onResume returned early.
     */
    private var receiversRegistered = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRootEventBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Reading event runs the lookup; the local copy lets the null check smart-cast for the
        // rest of onCreate.
        val event = event
        if (contextInvalid || event == null) {
            if (event == null) {
                Timber.e("Unable to load event data")
                toast(R.string.ErrorUnableToLoadEvent)
            }
            finish()
            return
        }

        // Use a slide transition if requested.
        if (intent.getStringExtra("OverrideTransition") == "Slide") {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
        // Stored on ESApp before any fragment is created; onResume stores it again each time the
        // screen returns.
        ESApp.instance.selectedEvent = event
        // activity_root_event has no detail pane, so list fragments open their details as
        // activities.
        ESApp.instance.isTabletMode = false

        // The drawer toggle and the titles both depend on an action bar, so without one the screen
        // closes.
        val ab = setUpActionBar(binding.toolbar, brandingColor, false)
        if (ab == null) {
            Timber.e("ActionBar not found; can't set up navigation.")
            finish()
            return
        }

        // Set up the navigation drawer: the hero above the menu items, the update footer below.
        binding.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START)
        // The ListView is taken from the root layout, and the binding only wraps it.
        menuBinding = NavigationMenuEventBinding.bind(binding.root.findViewById<ListView>(R.id.nav_menu))
        heroBinding = NavigationMenuHeroEventBinding.inflate(layoutInflater, menuBinding.navMenu, false)
        footerBinding = NavigationMenuFooterBinding.inflate(layoutInflater, menuBinding.navMenu, false)
        adapter = NavItemAdapter(this, navItems)
        menuBinding.navMenu.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Positions include the hero header, which is not selectable.
        menuBinding.navMenu.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            selectItem(navItems[position - menuBinding.navMenu.headerViewsCount])
        }
        heroBinding.eventName.text = event.name
        heroBinding.leaveEvent.setOnClickListener { leaveEvent() }
        // The spinner replaces the update button only while an update runs.
        footerBinding.progress.hide()
        // Offline taps only show a toast. Otherwise a delta update starts, and the spinner takes
        // the button's place until EventDataUpdateReceiver swaps them back.
        footerBinding.updateButton.setOnClickListener {
            if (!ESApp.instance.isOnline()) {
                toast(R.string.ErrorNoConnection)
                return@setOnClickListener
            }
            fetchEventDetails(false)
        }
        // Header and footer are added as not selectable, so they take no clicks, and the header
        // shifts item positions by headerViewsCount.
        menuBinding.navMenu.addHeaderView(heroBinding.root, null, false)
        menuBinding.navMenu.addFooterView(footerBinding.root, null, false)
        menuBinding.navMenu.adapter = adapter
        ab.setDisplayHomeAsUpEnabled(true)
        ab.setHomeButtonEnabled(true)
        // The toggle animates the home indicator as the drawer moves; onPostCreate syncs its state
        // and onOptionsItemSelected lets it open and close the drawer.
        drawerToggle = ActionBarDrawerToggle(this, binding.drawerLayout, R.string.drawer_open, R.string.drawer_close)
        drawerToggle.isDrawerIndicatorEnabled = true
        binding.drawerLayout.addDrawerListener(drawerToggle)
        binding.drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                // The relative "last updated" text ages, so it is recomputed on each opening.
                updateLastUpdatedTimestamp()
            }
        })

        // These run after the hero binding exists because both write into it; buildNavMenu also
        // sets defaultMenuItem, which the selection below falls back to.
        applyHeaderThemes(event)
        buildNavMenu()

        // Initial item: the one asked for by the intent (notifications, restored state), else the
        // one last viewed in this event, else the default one.
        val hrefIntent = intent.getStringExtra("SelectedItemHref")
        // Removed once read, so this extra only drives the first selection.
        intent.removeExtra("SelectedItemHref")
        // For example, with no SelectedItemHref and a stored last item that no longer exists in
        // the menu, both lookups return null (findMenuItem ignores null or blank hrefs) and
        // defaultMenuItem is chosen; an empty menu selects nothing.
        val initialItem = findMenuItem(hrefIntent)
                ?: findMenuItem(SettingsManager.getLastViewedEventMenuItem(this, event.id!!))
                ?: defaultMenuItem
        if (initialItem != null) {
            selectItem(initialItem)
        }

        // Page background advertiser.
        loadBannerAd(event, null, binding.adbanner, "Schedule", "banner")

        // A schema change asks for the whole event again; its menu is rebuilt when it arrives.
        if (intent.getBooleanExtra("ForceUpdate", false)) {
            // Removed before fetching so that the full update is requested only once for this
            // intent.
            intent.removeExtra("ForceUpdate")
            fetchEventDetails(true)
        }
    }

    override fun onResume() {
        super.onResume()
        val event = event
        // isFinishing also covers an onCreate that already called finish.
        if (contextInvalid || event == null || isFinishing) {
            finish()
            return
        }
        // Receivers live only while the screen is resumed, so broadcasts sent while it is in the
        // background are missed; the timestamp and badge are recomputed below to make up for that.
        registerReceiver(eventUpdateReceiver, IntentFilter("RD_Palermo_EventDetailsUpdated"))
        registerReceiver(alertsReceiver, IntentFilter("RD_Palermo_AlertsUpdated"))
        receiversRegistered = true

        // OrgMainActivity clears both when the organization comes back into view.
        ESApp.instance.selectedEvent = event
        SettingsManager.setLastViewedEvent(this, event.id)
        FirebaseCrashlytics.getInstance().setCustomKey(Constants.CRASHLYTICS_CUSTOM_KEY_EVENTID, event.id!!)

        // The update button and spinner are tinted with brandingColor on every resume.
        ViewCompat.setBackgroundTintList(footerBinding.updateButton, ColorStateList.valueOf(brandingColor))
        footerBinding.progress.indeterminateDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        updateLastUpdatedTimestamp()
        // The profile may have changed (log in or out) while another screen was on top.
        updateHero()
        calculateUnreadAlerts()
    }

    override fun onPause() {
        if (receiversRegistered) {
            unregisterReceiver(eventUpdateReceiver)
            unregisterReceiver(alertsReceiver)
            receiversRegistered = false
        }
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (::drawerToggle.isInitialized) drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (::drawerToggle.isInitialized) drawerToggle.syncState()
    }

    /**
     * Applies the event's header theme to the screen header and to the drawer's hero header.
     */
    private fun applyHeaderThemes(event: Event) {
        // The identifier is lowercased before being matched against the Constants values; null or
        // any unmatched value falls back to CLASSIC.
        val theme = when (event.themeIdentifier?.lowercase()) {
            Constants.THEME_STYLE_RIBBONS -> HeaderTheme.RIBBONS
            Constants.THEME_STYLE_GEOMETRIC -> HeaderTheme.GEOMETRIC
            Constants.THEME_STYLE_SCALLOPED -> HeaderTheme.SCALLOPED
            else -> HeaderTheme.CLASSIC
        }
        // Only the screen header includes the app bar, hence true here and false for the drawer's
        // hero.
        applyHeaderTheme(theme, headerViews(binding.dynamicHeaderContainer, true), brandingColor)
        applyHeaderTheme(theme, headerViews(heroBinding.menuDynamicHeaderContainer, false), brandingColor)
        val logoUrl = event.logoUrl
        // Classic headers show no image, and the literal string "null" is treated like a blank
        // logo URL.
        if (theme != HeaderTheme.CLASSIC && !logoUrl.isNullOrBlank() && logoUrl != "null") {
            // withMaxSize is given the screen width to size the requested image.
            val url = logoUrl.withMaxSize(Tools.getScreenWidth(this))
            // The screen header's container is nullable in the binding, so its image is loaded
            // only when the container exists.
            binding.dynamicHeaderContainer?.headerImage?.let { PicassoHttp.getInstance(this)?.load(url)?.into(it) }
            PicassoHttp.getInstance(this)?.load(url)?.into(heroBinding.menuDynamicHeaderContainer.headerImage)
        }
    }

    /**
     * Bundles the parts of one header for applyHeaderTheme. A null header yields null parts, and
     * the app bar is included only when withAppBar is true.
     */
    private fun headerViews(header: DynamicHeaderContentBinding?, withAppBar: Boolean): DynamicHeaderViewHolder {
        return DynamicHeaderViewHolder(if (withAppBar) binding.appBarLayout else null,
                header?.headerImage,
                header?.ribbonsContainer,
                header?.geometricContainer,
                header?.scallopedContainer)
    }

    /**
     * Builds the navigation menu from the event's NavMenuItem rows, in the order of their ids.
     */
    private fun buildNavMenu() {
        val event = event ?: return
        // Every shared list is cleared before being refilled, so repeated rebuilds after updates
        // never duplicate items or keep stale locks.
        userRoles.clear()
        userRoles.addAll(Tools.getUserRoles(event.id!!))
        navItems.clear()
        lockedItemIds.clear()
        // Rows come back in ascending id order, which is the order they appear in the drawer.
        val items = ESApp.instance.daoSession
                .navMenuItemDao
                .queryBuilder()
                .where(NavMenuItemDao.Properties.EventId.eq(event.id))
                .orderAsc(NavMenuItemDao.Properties.Id)
                .list()
        for (item in items) {
            // As in the organization menu, "Hidden" items appear only for a required role and other
            // restricted items appear locked unless the user holds one of the roles; here, as for
            // sessions, accessRequirements is a JSON array of role ids.
            var include = !item.visibility.equals("Hidden", ignoreCase = true)
            var hasAccess = true
            val accessRequirements = item.accessRequirements
            // Example: an item with visibility "Restricted" and accessRequirements ["12","15"],
            // for a user holding role 15, gets hasAccess true and shows unlocked; without either
            // role it shows locked. A "Hidden" item with the same requirements starts excluded and
            // is added only when the user has access, so it is never locked. An empty array grants
            // access, and a parse failure denies it. A null or "Visible" visibility skips the
            // check entirely.
            if (item.visibility != null && !item.visibility.equals("Visible", ignoreCase = true)
                    && !accessRequirements.isNullOrBlank()) {
                hasAccess = try {
                    val roles = JSONArray(accessRequirements)
                    // A single matching role is enough.
                    roles.length() == 0 || (0 until roles.length()).any { userRoles.contains(Tools.optString(roles, it)) }
                } catch (e: Exception) {
                    Timber.e(e, "Failed to check user roles against restricted item " + item.title)
                    false
                }
                if (hasAccess) include = true
            }
            if (include) {
                navItems.add(item)
                // Only items that failed the role check are locked, so a locked item is always a
                // non-Hidden one.
                if (!hasAccess) lockedItemIds.add(item.id!!)
            }
        }
        // isEntry is a nullable Boolean, so only true counts. An empty menu leaves the default
        // null. A highlighted item whose href is gone after an update loses its highlight, and
        // EventDataUpdateReceiver then selects the default.
        defaultMenuItem = navItems.firstOrNull { it.isEntry == true } ?: navItems.firstOrNull()
        // A rebuilt menu holds new row objects: keep the highlight on the same item.
        highlightedMenuItem = highlightedMenuItem?.let { findMenuItem(it.href) }
        // The hero, timestamp and badge are refreshed along with the rows, and the adapter redraws
        // last so each row sees the new highlight, locks and badge count.
        updateHero()
        updateLastUpdatedTimestamp()
        calculateUnreadAlerts()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Hrefs compare case-insensitively and the first match wins, so duplicate hrefs resolve to the
     * lowest id.
     */
    private fun findMenuItem(href: String?): NavMenuItem? {
        if (href.isNullOrBlank()) return null
        return navItems.firstOrNull { it.href.equals(href, ignoreCase = true) }
    }

    /**
     * Fills the drawer's hero with the user's profile, or a login prompt when logged out.
     */
    private fun updateHero() {
        val event = event ?: return
        val profile = ESAccountManager.getMyProfile(this)
        if (profile != null) {
            heroBinding.heroTitle.text = profile.name
            heroBinding.heroSubtitle.text = profile.emailAddress
            heroBinding.avatar.root.setAvatar(profile.displayPictureUrl,
                    profile.givenName,
                    profile.familyName,
                    resources.getDimension(R.dimen.default_initials_text_size).toInt(),
                    brandingColor,
                    false)
            // Warn when the profile's email address is not among the user's verified addresses.
            val emailAddresses = ESAccountManager.getEmailAddresses()
            // Example: with addresses b@x (unverified) and c@x (verified) and profile email b@x,
            // none is true and the warning shows. With no addresses at all it stays hidden.
            heroBinding.warning.showIf(emailAddresses.any()
                    && emailAddresses.none { email: ESEmailAddress ->
                        profile.emailAddress.equals(email.emailAddress, ignoreCase = true) && email.isVerified
                    })
            ViewCompat.setBackgroundTintList(heroBinding.warning,
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.SystemRed)))
            // The click listener is reassigned on every call, so the tap target follows the
            // current login state.
            heroBinding.nameContainer.setOnClickListener {
                startActivity(Intent(this, ProfileActivity::class.java))
            }
        } else {
            heroBinding.heroTitle.text = getString(R.string.NavDrawerLoggedOutTitle)
            heroBinding.heroSubtitle.text = getString(R.string.NavDrawerLoggedOutSubtitle)
            heroBinding.avatar.root.setAvatar(R.drawable.nophoto)
            heroBinding.warning.hide()
            heroBinding.nameContainer.setOnClickListener {
                val i = Intent(this, AccountLoginMagicLinkActivity::class.java)
                // The login screen receives this event's id.
                i.putExtra("EventID", event.id!!)
                startActivity(i)
            }
        }
    }

    /**
     * Selects the menu item with this href, as a tap on it in the drawer would. Hrefs that are not
     * in this event's menu are ignored.
     */
    fun selectItem(href: String) {
        val item = findMenuItem(href)
        if (item == null) {
            Timber.w("No menu item for $href in this event")
            return
        }
        selectItem(item)
    }

    /**
     * Shows the fragment of a menu item in the main stub, under the tag other fragments look it up
     * by, and remembers the item as the event's last viewed one.
     */
    private fun selectItem(item: NavMenuItem) {
        val event = event ?: return
        // An item without an href cannot be routed; it is ignored and the highlight stays
        // unchanged.
        val href = item.href ?: return
        val previousItem = highlightedMenuItem
        highlightedMenuItem = item
        val args = Bundle()
        val fragment: BaseFragment
        val tag: String
        // The lock check comes first, so a locked item never reaches its own fragment, whatever
        // its href.
        if (lockedItemIds.contains(item.id)) {
            fragment = AccessDeniedFragment()
            tag = Constants.FRAGMENT_ACCESS_DENIED
            args.putString("Title", item.title)
            args.putString("Subtitle", event.lockedMenuInstructions)
        } else if (href.equals(Constants.MENU_ITEM_DASHBOARD, ignoreCase = true)) {
            // Fixed hrefs must match in full, ignoring case, while information, feed, custom list
            // and web items match by prefix; the first branch that matches decides.
            fragment = DashboardFragment()
            tag = Constants.FRAGMENT_DASHBOARD
        } else if (href.equals(Constants.MENU_ITEM_SCHEDULE, ignoreCase = true)) {
            fragment = ScheduleFragment()
            tag = Constants.FRAGMENT_SCHEDULE
        } else if (href.equals(Constants.MENU_ITEM_SPEAKERS, ignoreCase = true)) {
            fragment = SpeakersFragment()
            tag = Constants.FRAGMENT_SPEAKERS
        } else if (href.equals(Constants.MENU_ITEM_EXHIBITORS, ignoreCase = true)) {
            fragment = ExhibitorsFragment()
            tag = Constants.FRAGMENT_EXHIBITORS
        } else if (href.equals(Constants.MENU_ITEM_MAPS, ignoreCase = true)) {
            fragment = MapsFragment()
            tag = Constants.FRAGMENT_MAPS
        } else if (href.equals(Constants.MENU_ITEM_DIRECTORY, ignoreCase = true)) {
            fragment = DirectoryFragment()
            tag = Constants.FRAGMENT_DIRECTORY
        } else if (href.equals(Constants.MENU_ITEM_CONVERSATIONS, ignoreCase = true)) {
            fragment = EventConversationsFragment()
            tag = Constants.FRAGMENT_CONVERSATIONS
        } else if (href.equals(Constants.MENU_ITEM_TIMELINE, ignoreCase = true)) {
            fragment = TimelineFragment()
            tag = Constants.FRAGMENT_TIMELINE
        } else if (href.equals(Constants.MENU_ITEM_ANNOUNCEMENTS, ignoreCase = true)) {
            fragment = EventAlertsFragment()
            tag = Constants.FRAGMENT_ALERTS
            // The alert to open applies to this one selection only.
            val alertId = intent.getLongExtra("InResponseToAlertId", 0L)
            // Only positive ids are passed on, and removing the extra means a later selection of
            // announcements opens the plain list.
            if (alertId > 0L) {
                args.putLong("InResponseToAlertId", alertId)
                intent.removeExtra("InResponseToAlertId")
            }
        } else if (href.equals(Constants.MENU_ITEM_EVENT_DETAILS, ignoreCase = true)) {
            fragment = EventDetailsFragment()
            tag = Constants.FRAGMENT_EVENT_DETAIL
        } else if (href.startsWith(Constants.MENU_ITEM_EVENT_INFO_ITEM, ignoreCase = true)) {
            // An information item's HTML, handed over through ContentStash.
            val info = ESApp.instance.daoSession.informationDao.load(href.substringAfterLast('/').toLongOrNull())
            // The information id is the text after the last slash; for example, a href ending in
            // "/42" loads row 42 and stashes its aboutContent for the WebViewFragment.
            ContentStash.activeTextBlob = info?.aboutContent
            args.putString("ContentType", Constants.CONTENT_TYPE_HTML)
            fragment = WebViewFragment()
            tag = Constants.FRAGMENT_INFO
        } else if (href.startsWith(Constants.MENU_ITEM_FEED_INFO_ITEM, ignoreCase = true)) {
            // An information item's feed, handed over through ContentStash.
            val infoId = href.substringAfterLast('/').toLongOrNull() ?: 0L
            // Here a non-numeric tail falls back to id 0, which is also passed on as InfoID.
            ContentStash.activeFeedJson = ESApp.instance.daoSession.informationDao.load(infoId)?.extractedContent
            args.putLong("InfoID", infoId)
            // The menu item's own id is passed as "id" alongside the information id.
            args.putLong("id", item.id!!)
            fragment = FeedFragment()
            tag = Constants.FRAGMENT_FEED
        } else if (href.startsWith(Constants.MENU_ITEM_CUSTOM_LIST, ignoreCase = true)) {
            // The custom list is identified by the item's listDefinitionId, not by its href.
            args.putString("id", item.listDefinitionId)
            fragment = CustomContentListFragment()
            tag = Constants.FRAGMENT_CUSTOM_LIST
        } else if (href.equals(Constants.MENU_ITEM_TOP_CONTRIBUTOR, ignoreCase = true)) {
            args.putString("ContentType", Constants.CONTENT_TYPE_CONTRIBUTOR)
            args.putString("RankingMetric", Constants.LEADERBOARD_RANKING_METRIC_TOP_CONTRIBUTOR)
            fragment = LeaderboardFragment()
            tag = Constants.FRAGMENT_LEADERBOARD
        } else if (href.equals(Constants.MENU_ITEM_TWITTER, ignoreCase = true)) {
            fragment = TwitterFragment()
            tag = Constants.FRAGMENT_TWITTER
        } else if (href.equals(Constants.MENU_ITEM_COMMUNITY, ignoreCase = true)) {
            fragment = CommunityFragment()
            tag = Constants.FRAGMENT_COMMUNITY
        } else if (href.equals(Constants.MENU_ITEM_ABOUT, ignoreCase = true)) {
            fragment = AboutThisAppFragment()
            tag = Constants.FRAGMENT_ABOUT_THIS_APP
        } else if (href.equals(Constants.MENU_ITEM_HELP, ignoreCase = true)) {
            fragment = HelpFragment()
            tag = Constants.FRAGMENT_HELP
        } else if (href.startsWith("http")) {
            // For gateway items the URL is first passed through Tools.appendGatewayToken.
            args.putString("URL", if (item.isGateway == true) Tools.appendGatewayToken(this, href) else href)
            args.putString("Title", item.title)
            fragment = WebViewFragment()
            tag = Constants.FRAGMENT_WEBVIEW
        } else {
            Timber.e("Unrecognized event menu item: $href")
            // An unknown href restores the previous highlight and leaves the current fragment and
            // the last-viewed item untouched.
            highlightedMenuItem = previousItem
            return
        }
        fragment.arguments = args
        // Kept so that the search key, back presses and activity results reach the fragment on
        // screen.
        activeFragment = fragment
        // commitAllowingStateLoss: selection also runs from receivers and back presses.
        supportFragmentManager.beginTransaction()
                .replace(R.id.mainFragmentStub, fragment, tag)
                .commitAllowingStateLoss()
        // The item title becomes the action bar title, with the event name as the subtitle.
        setTitle(item.title ?: "", event.name)
        binding.drawerLayout.closeDrawer(menuBinding.navMenu)
        adapter?.notifyDataSetChanged()

        // An external link first places a WebViewFragment in the stub, then opens the browser, and
        // selectItem(previousItem) puts the earlier item back. The last-viewed setting is never
        // pointed at the link. When there is no previous item, for example when such a link is the
        // first selection, no browser opens and the WebViewFragment stays.
        if (href.startsWith("http") && Tools.shouldOpenUrlInExternalBrowser(href)) {
            // The link opens outside the app: keep the previous item on screen.
            if (previousItem != null) {
                try {
                    // The URL comes from args, so it includes the gateway token when one was
                    // appended.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(args.getString("URL"))))
                } catch (e: Exception) {
                    Timber.e(e, "Failed to open URL: $href")
                    toast(R.string.ErrorMissingFeature)
                }
                selectItem(previousItem)
            }
            return
        }
        // Reached only for items shown in the app, so restoring the last item never reopens a
        // browser link.
        SettingsManager.setLastViewedEventMenuItem(this, event.id!!, href)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The hardware search key goes to the active fragment.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && activeFragment != null) {
            activeFragment!!.onSearchPressed()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onBackPressed() {
        // Back unwinds one step at a time: close the drawer, go back in web history, return to the
        // default item, then leave the event.
        if (binding.drawerLayout.isDrawerOpen(menuBinding.navMenu)) {
            binding.drawerLayout.closeDrawer(menuBinding.navMenu)
            return
        }
        // Let web pages go back first.
        val webView = activeFragment as? WebViewFragment
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
            return
        }
        // Return to the default item before leaving the event.
        val defaultItem = defaultMenuItem
        // A null highlight means nothing has been selected yet, so back leaves at once. Both
        // values come from navItems, which buildNavMenu keeps in step, so the comparison finds the
        // same row.
        if (defaultItem != null && highlightedMenuItem != null && highlightedMenuItem != defaultItem) {
            selectItem(defaultItem)
            return
        }
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle gets the first chance, so the home button opens and closes the drawer.
        return if (drawerToggle.onOptionsItemSelected(item)) {
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Fragments start activities on this activity (conversations 1010, timeline 1008).
        activeFragment?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sets custom titles for this activity. The action bar is updated as well.
     */
    fun setTitle(mainTitle: CharSequence, subTitle: CharSequence?) {
        supportActionBar?.let {
            it.title = mainTitle
            it.subtitle = subTitle
        }
    }

    /**
     * Counts the event's unseen active announcements and unread beacon messages and badges the
     * announcements item with the total (at most 99).
     */
    fun calculateUnreadAlerts() {
        val adapter = adapter ?: return
        val eventId = event?.id ?: return
        // An alert counts only when IsActive is set and true and Seen is false.
        val unseenAlerts = ESApp.instance.daoSession.alertDao.queryBuilder()
                .where(AlertDao.Properties.EventId.eq(eventId),
                        AlertDao.Properties.IsActive.isNotNull,
                        AlertDao.Properties.IsActive.eq(true),
                        AlertDao.Properties.Seen.eq(false))
                .count()
        // Beacon messages whose IsRead is null count as unread too.
        val unreadBeaconMessages = ESApp.instance.daoSession.beaconMessageDao.queryBuilder()
                .where(BeaconMessageDao.Properties.EventId.eq(eventId))
                .whereOr(BeaconMessageDao.Properties.IsRead.isNull, BeaconMessageDao.Properties.IsRead.eq(false))
                .count()
        // For example, 95 unseen alerts and 10 unread messages give 105, which is shown as 99; a
        // count of 0 hides the badge in getView.
        val count = minOf(unseenAlerts + unreadBeaconMessages, 99L)
        // The adapter redraws only when the number changes, since this runs on every resume,
        // rebuild and alerts broadcast.
        if (adapter.alertsBadgeCount != count) {
            adapter.alertsBadgeCount = count
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Asks ESApp for the event's data: the changes since the stored version, or (whole) the
     * entire event again. Completion arrives as RD_Palermo_EventDetailsUpdated.
     */
    private fun fetchEventDetails(whole: Boolean) {
        val event = event ?: return
        // The spinner replaces the button until EventDataUpdateReceiver gets a result for this
        // event, whether or not it succeeded.
        footerBinding.progress.show()
        footerBinding.updateButton.hide()
        // When whole is true, the stored version and caughtUpThrough are replaced by null and
        // catch-up starts from 1; otherwise the event's lastVersion, catchUpFrom and
        // caughtUpThrough are sent as they are.
        ESApp.instance.fetchEventDetails(null,
                event.id!!,
                event.isPreview,
                event.previewCode,
                if (whole) null else event.lastVersion,
                false,
                if (whole) 1 else event.catchUpFrom,
                if (whole) null else event.caughtUpThrough)
    }

    /**
     * Leaves the event: marks it unselected (the selected-events list the app reports to the
     * server is built from that flag), forgets it as the last viewed one, and returns to the
     * organization.
     */
    private fun leaveEvent() {
        val event = event ?: return
        event.isSelected = false
        ESApp.instance.daoSession.eventDao.update(event)
        SettingsManager.setLastViewedEvent(this, null)
        // Clears both the last event and its last menu item, so reopening the event starts at the
        // default item.
        SettingsManager.setLastViewedEventMenuItem(this, event.id!!, null)
        ESApp.instance.selectedEvent = null
        ESApp.instance.updateUAProperties(this)
        // The server is notified on AsyncTask's shared executor, and the result is not awaited.
        AsyncTask.execute { ESAccountManager.notifyAPIOfSelectedEventsAndOrgs(applicationContext) }

        val tenant = ESApp.instance.daoSession.tenantDao.load(event.tenantId)
        // Tenants with hasBologna true go back to OrgMainActivity with ContextTenantID. The
        // others, including a tenant row that is missing, go to EventsActivity.
        val intent = if (tenant?.hasBologna == true) {
            Intent(this, OrgMainActivity::class.java).putExtra("ContextTenantID", tenant.id!!)
        } else {
            Intent(this, EventsActivity::class.java)
        }
        intent.putExtra("TenantID", event.tenantId ?: 0L)
        // CLEAR_TOP brings back an existing instance of the target screen and drops the screens
        // above it; finish then removes this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Sets the "Last Updated xyz" label in the navigation drawer.
     */
    private fun updateLastUpdatedTimestamp() {
        val lastUpdated = event?.lastUpdated
        if (lastUpdated != null) {
            // The span is measured to the current time with a one-second minimum resolution and
            // abbreviated units; for example, an update five minutes ago gives a five-minute span
            // that replaces "[t]" in the label.
            val relative = DateUtils.getRelativeTimeSpanString(lastUpdated.time,
                    Date().time,
                    1000L,
                    DateUtils.FORMAT_ABBREV_RELATIVE)
                    .toString()
            footerBinding.lastUpdatedLabel.text = getString(R.string.LastUpdatedLabel).replace("[t]", relative)
        } else {
            // With no timestamp, the label is shown unformatted, placeholder included.
            footerBinding.lastUpdatedLabel.text = getString(R.string.LastUpdatedLabel)
        }
    }

    /**
     * Converts a raw icon name into a drawable name: plain icons get the "nav_" prefix, custom
     * "cus-" icons have "-" replaced with "_".
     */
    private fun getIconName(icon: String): String {
        // For example, "cus-star" becomes "cus_star", "home" becomes "nav_home", and "nav_home" is
        // left as it is.
        return if (icon.startsWith("cus-")) {
            icon.replace("-", "_")
        } else if (!icon.startsWith("nav_")) {
            "nav_$icon"
        } else icon
    }

    /**
     * Draws each menu row from the shared navItems plus the activity's lockedItemIds,
     * highlightedMenuItem and brandingColor, so any change to these needs notifyDataSetChanged
     * before it shows.
     */
    private inner class NavItemAdapter(private val ctx: Context,
                                       items: List<NavMenuItem>) : ArrayAdapter<NavMenuItem>(ctx,
            R.layout.navigation_menu_item,
            items) {
        /**
         * Written only by calculateUnreadAlerts, already capped at 99.
         */
        var alertsBadgeCount: Long = 0

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: NavigationMenuItemBinding.inflate(layoutInflater, parent, false).root
            // A recycled row keeps its holder under the R.id.viewHolder key; a new row gets one
            // built from its content and header views.
            val holder = row.getTag(R.id.viewHolder) as? NavItemViewHolder
                    ?: NavItemViewHolder(NavigationMenuItemContentBinding.bind(row.findViewById(R.id.content)),
                            NavigationMenuItemHeaderBinding.bind(row.findViewById(R.id.header)))
                            .also { row.setTag(R.id.viewHolder, it) }
            // A null item leaves the row as it is.
            val item = getItem(position) ?: return row
            val v = holder.content
            // Event menus have no groups.
            holder.header.header.hide()
            v.content.show()
            // The row's plain tag holds the item id, while the holder sits under a keyed tag, so
            // the two do not collide.
            row.tag = item.id
            v.label.text = item.title
            v.label2.hide()
            val icon = item.icon
            if (icon != null) {
                try {
                    // Icons are looked up by drawable name at run time. An unknown name yields id
                    // 0 from getIdentifier, and any exception while loading clears the icon.
                    v.icon.setImageDrawable(AppCompatResources.getDrawable(ctx,
                            resources.getIdentifier(getIconName(icon), "drawable", packageName)))
                } catch (e: Exception) {
                    Timber.e(e, "Unable to load menu item icon: $icon")
                    v.icon.setImageResource(0)
                }
            } else {
                v.icon.setImageResource(0)
            }
            val locked = lockedItemIds.contains(item.id)
            v.lock.showIf(locked)
            // A locked announcements item shows its lock instead of a badge.
            if (!locked && item.href.equals(Constants.MENU_ITEM_ANNOUNCEMENTS, ignoreCase = true) && alertsBadgeCount > 0) {
                v.badgeLabel.text = alertsBadgeCount.toString()
                v.badgeLabel.background?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                v.badgeLabel.show()
            } else {
                v.badgeLabel.hide()
            }
            // The highlight is matched by id, so it survives a rebuild that replaces the row
            // objects.
            if (item.id == highlightedMenuItem?.id) {
                v.label.setTextColor(brandingColor)
                v.content.setBackgroundColor(ContextCompat.getColor(ctx, R.color.MaterialSelectedNavigationItemBackgroundColor))
            } else {
                v.label.setTextColor(ContextCompat.getColor(ctx, R.color.MaterialPrimaryTextColor))
                v.content.setBackgroundColor(Color.TRANSPARENT)
            }
            if (v.icon.isVisible()) v.icon.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            if (v.lock.isVisible()) v.lock.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            // The status area is shown when either the badge or the lock is visible, and only
            // visible views are tinted.
            v.statusContainer.showIf(v.badgeLabel.isVisible() || v.lock.isVisible())
            return row
        }
    }

    private class NavItemViewHolder(val content: NavigationMenuItemContentBinding,
                                    val header: NavigationMenuItemHeaderBinding)

    /**
     * Rebuilds the menu after this event's data was updated.
     */
    inner class EventDataUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, data: Intent) {
            val eventId = data.getLongExtra("EventID", 0L)
            // Broadcasts without an id, or for another event, are ignored.
            if (eventId == 0L || eventId != event?.id) return
            // The button comes back even after a failure, so the user can retry.
            footerBinding.updateButton.show()
            footerBinding.progress.hide()
            if (!data.getBooleanExtra("Success", false)) {
                toast(R.string.ErrorFailedToUpdate)
                return
            }
            // Pick up the stored row, which the update may have replaced.
            _event = ESApp.instance.daoSession.eventDao.load(eventId) ?: _event
            ESApp.instance.selectedEvent = _event
            // The rebuild picks up menu changes from the update and finds the highlighted item
            // again by href.
            buildNavMenu()
            // If the highlighted item disappeared in the update, or nothing had been selected yet,
            // the default item takes over.
            if (highlightedMenuItem == null) {
                defaultMenuItem?.let { selectItem(it) }
            }
        }
    }

    /**
     * Recomputes the announcements badge after this event's announcements changed.
     */
    inner class AlertsUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, data: Intent) {
            // Both the event id and Success must match, so a failed refresh keeps the old badge.
            if (data.getLongExtra("EventID", 0L) == event?.id && data.getBooleanExtra("Success", false)) {
                calculateUnreadAlerts()
            }
        }
    }
}
