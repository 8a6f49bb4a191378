/*
 * Defines the org package's startWith and app helpers, and OrgTest, which starts the app fresh and
 * works through the organization features. startWith builds a lazy sequence from its steps.
 * Strings are yielded to StartHost as user actions, and any other step is cast to a function of
 * the host and called when the host pulls past it. So checks, logins and launcher events happen
 * between actions, on the screen the earlier actions left. Tests log in through ESAccountManager
 * against the stub server before or during a run. tearDown ends any session and clears the
 * page-size property.
 */
package com.telrerix.eventsential.org

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.AppStart
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.EventsActivity
import com.telrerix.eventsential.activity.OrgAlertDetailActivity
import com.telrerix.eventsential.activity.OrgMainActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.fragment.AccessDeniedFragment
import com.telrerix.eventsential.fragment.WebViewFragment
import com.telrerix.eventsential.greendao.dao.UserRoleDao
import com.telrerix.eventsential.stubs.AndroidKeyStoreStandIn
import com.telrerix.eventsential.stubs.StartHost
import com.telrerix.eventsential.stubs.server.StubServer
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.widget.DashboardWidgetConfigurationActivity
import com.telrerix.eventsential.widget.DashboardWidgetProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** AppStart.run with host-side steps between the user's actions: lambdas given the host (checks, a login, the launcher adding a widget). */
@Suppress("UNCHECKED_CAST")
internal fun startWith(vararg steps: Any): StartHost {
    StubServer.ensureStarted()
    AndroidKeyStoreStandIn.install()
    // The sequence's lambda needs host before it exists. This works because the sequence does
    // nothing until StartHost.run pulls from it, and by then host is assigned.
    lateinit var host: StartHost
    // A step that is neither a String nor a function of StartHost fails with ClassCastException
    // only when the host reaches it.
    host = StartHost(sequence { for (s in steps) if (s is String) yield(s) else (s as (StartHost) -> Unit)(host) }.iterator())
    return host.also { it.run() }
}

/**
 * Cast on every read, so it fails if the Robolectric application is not an ESApp.
 */
internal val app get() = RuntimeEnvironment.getApplication() as ESApp

/**
 * My organizations, adding one, the organization menu with its locked item,
 * announcements, the home-screen shortcut and the dashboard widget, from the app's start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi") // the start driver's phone: the whole drawer on screen
class OrgTest {

    @After
    fun tearDown() {
        // Clears the smaller page size that the announcements test sets, so later tests get the
        // server's normal paging.
        System.clearProperty("stubs.server.pageSize")
        // Only ends a session when one exists, so tests that never log in also pass through here.
        if (ESAccountManager.isLoggedIn(app)) ESAccountManager.terminateUserSession(app, "test finished")
    }

    private fun logIn(email: String, password: String) {
        StubServer.ensureStarted()
        AndroidKeyStoreStandIn.install()
        // The same two permissions StartHost grants. They are given here because the login runs
        // before any start.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        assertTrue(ESAccountManager.login(app, email, password, null, null).success)
        ESAccountManager.updateProfile(app, null) // as the login screens do after a login
    }

    /**
     * Returns the server's selected organizations as raw JSON text, read with the current session
     * token. The !! fails if no one is logged in.
     */
    private fun serverSelectedOrgs(): String =
        NetworkDelegate.getSelectedOrganizations(app, ESAccountManager.getToken(app, false)!!.token!!).data as String

    /** The drawer row of the menu item with this label. */
    private fun drawerRow(host: StartHost, label: String): View {
        // Searches only the ListView's current child views, which are the rows on screen. This
        // relies on the tall phone qualifier, and first() throws if no row has the label.
        val list = host.top!!.findViewById<ListView>(R.id.nav_menu)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.label)?.text == label }
    }

    @Test
    fun myOrganizationsOpensTheTappedOne() {
        // orla's account has both the society (10) and Northfield (20) among her organizations.
        logIn("orla@example.com", "orla-pass-5")
        val host = startWith("tap Done", "menu My Organizations", "tap Northfield Trade Fair")
        assertTrue(host.top is EventsActivity)
        assertTrue(host.screen(), host.screen().contains("Northfield Expo"))
        // Opening Northfield from My Organizations also makes it the app's selected organization,
        // id 20.
        assertEquals(20L, ESApp.instance.selectedOrg?.id)
    }

    @Test
    fun removingAnOrganizationReachesTheServerAndAddingBringsItBack() {
        logIn("orla@example.com", "orla-pass-5")
        val dao = app.daoSession.selectedTenantDao
        // In edit mode, a tap on the open organization is refused with a toast. Deleting
        // Northfield ends multi-select and turns it inactive locally and on the server. Adding it
        // back needs a search of at least 3 characters.
        val host = startWith("tap Done", "menu My Organizations", "menu Edit", "tap Harbor Science Society", { _: StartHost ->
            // the open organization can't be removed
            assertEquals("Harbor Science Society is open now and can't be removed.", ShadowToast.getTextOfLatestToast())
        }, "tap Northfield Trade Fair", "menu Delete", { h: StartHost ->
            assertFalse(h.screen(), h.screen().contains("Delete")) // multi-select has ended
            assertFalse(dao.load(20L).isActive)
            // The server's list keeps the removed organization with isActive false rather than
            // dropping it.
            assertTrue(JSONObject(serverSelectedOrgs()).getJSONArray("selectedOrgs").toString().contains("\"organizationID\":20,\"isActive\":false"))
        }, "tap add", "type search No\\n", { _: StartHost ->
            assertEquals("Enter at least 3 characters.", ShadowToast.getTextOfLatestToast())
        }, "type search North\\n", "tap Northfield Trade Fair", "tap Done")
        assertTrue(host.screen(), host.top is EventsActivity && host.screen().contains("Northfield Expo"))
        // Adding it back reuses row 20 and sets it active again, locally and on the server.
        assertTrue(dao.load(20L).isActive)
        assertTrue(JSONObject(serverSelectedOrgs()).getJSONArray("selectedOrgs").toString().contains("\"organizationID\":20,\"isActive\":true"))
    }

    @Test
    fun lockedMenuItemOpensOnceTheUserHasTheRole() {
        // Set inside a step and read after the run, so the expected URL uses the token of the
        // login made during the run.
        lateinit var token: String
        val host = startWith("tap Done", "menu Members' Library", { h: StartHost ->
            val org = ESApp.instance.selectedOrg!!
            // Without the role, the locked item shows AccessDeniedFragment with the organization's
            // lockedMenuInstructions, and its drawer row shows a lock image.
            val denied = (h.top as OrgMainActivity).supportFragmentManager.findFragmentByTag("AccessDeniedFragment")
            assertTrue(denied is AccessDeniedFragment)
            assertTrue(h.screen().contains(org.lockedMenuInstructions))
            val lock = drawerRow(h, "Members' Library").findViewById<ImageView>(R.id.lock)
            assertTrue(lock.visibility == View.VISIBLE && lock.drawable != null)
            // Logs in mid-run as a member. "menu Update" then refreshes the account, and the item
            // opens once it is tapped again.
            logIn("ana@example.com", "ana-pass-1")
            token = ESAccountManager.getToken(app, false)!!.token!!
        }, "menu Update", "back", "menu Members' Library")
        val web = (host.top as OrgMainActivity).supportFragmentManager.findFragmentByTag("WebViewFragment") as WebViewFragment
        val page = shadowOf(web.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The library page is loaded with the new session's token appended as a query parameter.
        assertTrue(page, page.endsWith("/help/articles/h-library?token=$token"))
        // unique() expects at most one role row for tenant 10, and after the update its roleId is
        // "member".
        assertEquals("member", app.daoSession.userRoleDao.queryBuilder().where(UserRoleDao.Properties.TenantId.eq(10L)).unique().roleId)
        assertEquals(View.GONE, drawerRow(host, "Members' Library").findViewById<ImageView>(R.id.lock).visibility)
        assertTrue(host.screen().contains("Updated"))
        assertTrue(host.screen().contains("drawer: Ana Lima | ana@example.com | ")) // the hero: her profile
    }

    @Test
    fun theLastMenuItemOpensAgainAtTheNextStart() {
        startWith("tap Done", "menu Research Grants")
        // A second start with no intent and no actions must open straight on the menu item the
        // first run ended on.
        val host = AppStart.launch(null, emptySequence())
        assertTrue(host.screen(), host.screen().startsWith("== OrgMainActivity · Research Grants =="))
        assertEquals(104L, SettingsManager.getLastViewedOrgMenuItem(app, 10L))
    }

    @Test
    fun announcementsPageInAndOpeningOneMarksItRead() {
        // The stub server sends two announcements per page, so the list has to page in to reach
        // the rest.
        System.setProperty("stubs.server.pageSize", "2")
        val host = startWith("tap Done", "menu Announcements", { h: StartHost ->
            val screen = h.screen()
            assertTrue(screen, screen.contains("2 | Announcements") && screen.contains("Annual meeting agenda posted") && screen.contains("Office closed"))
        }, "tap Office closed on Friday", { h: StartHost ->
            assertTrue(h.top is OrgAlertDetailActivity)
        }, "back", "menu Show Unread Only")
        val screen = host.screen()
        assertTrue(screen, screen.contains("1 | Announcements") && screen.contains("Annual meeting agenda posted") && !screen.contains("Office closed"))
        // Opening announcement 1403 marks it seen in the database. Show Unread Only then hides
        // "Office closed".
        assertTrue(app.daoSession.tenantAlertDao.load(1403L).seen)
        // The members-only announcement is never listed for this user.
        assertFalse(screen.contains("vote on the new charter")) // members only
    }

    @Test
    fun shortcutOpensItsOrganization() {
        startWith("tap Done", "menu Home Screen Shortcut", "tap Create shortcut")
        // Creating the shortcut pins one shortcut with id "ds-10" and the society's name as its
        // label.
        val shortcut = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("ds-10" to "Harbor Science Society", shortcut.id to shortcut.shortLabel)
        // later the user was in another organization, then taps the shortcut on the home screen
        SettingsManager.setLastViewedTenant(app, 20L)
        ESApp.instance.selectedOrg = app.daoSession.tenantDao.load(20L)
        // Starts the app with the shortcut's own intent and no actions, as a tap on the home
        // screen would.
        val host = AppStart.launch(shortcut.intent, emptySequence())
        assertTrue(host.screen(), host.top is OrgMainActivity && host.screen().contains("Harbor Science Society"))
        assertEquals(10L, ESApp.instance.selectedOrg?.id)
    }

    @Test
    fun dashboardWidgetShowsTheOrganizationsCountsAndFollowsThem() {
        // Picasso (which fills the widget's logo) is kept across tests; this test's app is the one with the widget
        PicassoHttp::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Set by the launcher step during the run. badge() reads it each time it is called, so it
        // sees the id of the widget that was created.
        var widgetId = 0
        fun badge() = widgets.getViewFor(widgetId).findViewById<TextView>(R.id.badge2).text.toString()
        startWith("tap Get started", { h: StartHost ->
            val page = shadowOf(h.top!!.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl.removePrefix("file:///android_asset/")
            assertTrue(page, app.assets.open(page).reader().readText().contains("home screen"))
        }, "back", "tap Done", { _: StartHost ->
            // the launcher adds the widget and starts its configuration activity
            widgetId = widgets.createWidget(DashboardWidgetProvider::class.java, R.layout.widget_dashboard)
            val config = Robolectric.buildActivity(DashboardWidgetConfigurationActivity::class.java,
                Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get()
            // Setup must finish with RESULT_OK and fill the second badge with "2".
            assertEquals(android.app.Activity.RESULT_OK, shadowOf(config).resultCode)
            assertEquals("2", badge())
        }, "menu Announcements", "tap Office closed on Friday", "back")
        // The widget row stored under the widget's id is bound to tenant 10, the organization open
        // when it was configured.
        assertEquals(10L, app.daoSession.widgetDao.load(widgetId.toLong()).tenantId)
        assertEquals("1", badge())
    }
}
