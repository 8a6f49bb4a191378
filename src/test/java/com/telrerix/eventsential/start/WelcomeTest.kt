/*
 * Runs start-up against a server on which organizations 10 and 20 are made inactive before each
 * test and active again after it, so the catalog holds no active organization and the app opens
 * WelcomeActivity. publish changes the server through plain HTTPS requests. fetchCatalog asks the
 * app for the catalog and polls the local tenant table until an active tenant appears. Tests that
 * need the organizations visible call publish(true) first and fetchCatalog after it. The tests
 * cover preview codes, the store's install referrer, the search with its minimum length, and a
 * logged-in user returning to the welcome screen.
 */
package com.telrerix.eventsential.start

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.telrerix.eventsential.AppStart
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.EventsActivity
import com.telrerix.eventsential.activity.MyOrgsActivity
import com.telrerix.eventsential.activity.OrgWidgetOnboardingActivity
import com.telrerix.eventsential.activity.WelcomeActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.TLSSocketFactory
import com.telrerix.eventsential.greendao.dao.TenantDao
import com.telrerix.eventsential.stubs.AndroidKeyStoreStandIn
import com.telrerix.eventsential.stubs.InstallReferrerStandIn
import com.telrerix.eventsential.stubs.server.StubServer
import com.telrerix.eventsential.util.SettingsManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * The welcome screen. AppLoaderActivity opens WelcomeActivity when the catalog it receives holds no
 * active organization: here the server's organizations are set not active (host side), and set back afterwards.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstallReferrerStandIn::class], instrumentedPackages = ["com.android.installreferrer"])
class WelcomeTest {
    private val app get() = RuntimeEnvironment.getApplication() as ESApp

    /** The server lists Harbor and Northfield as active, or not (POST /api/stubs/organizations/ID). */
    private fun publish(active: Boolean) = listOf(10L, 20L).forEach {
        // One request per id, made in order 10 then 20. The connection uses the app's
        // TLSSocketFactory, set before anything is sent.
        val c = URL(StubServer.apiRoot() + "/stubs/organizations/$it").openConnection() as HttpsURLConnection
        c.sslSocketFactory = TLSSocketFactory()
        c.requestMethod = "POST"
        // doOutput must be set before outputStream is requested. The body is {"isActive": active},
        // and use closes the stream once it is written.
        c.doOutput = true
        c.outputStream.use { out -> out.write(JSONObject().put("isActive", active).toString().toByteArray()) }
        // Reading responseCode completes the request. Any status other than 200 throws and fails
        // the test.
        check(c.responseCode == 200)
    }

    /** The catalog the app fetches (as the login screens do), waited for. */
    private fun fetchCatalog() {
        // The loop below waits for the result instead of assuming the catalog is stored when this
        // call returns.
        app.fetchOrganizationCatalog(app, null)
        // The query is built once, and count() runs it again on each round.
        val active = app.daoSession.tenantDao.queryBuilder().where(TenantDao.Properties.IsActive.eq(true))
        // At most 500 rounds. Each round runs the pending main-looper tasks and then sleeps 10 ms,
        // so the sleeps add up to about 5 seconds before error("no catalog"). The loop returns at
        // once if any active tenant is already stored.
        repeat(500) { if (active.count() > 0) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        error("no catalog")
    }

    @Before
    fun noActiveOrganization() {
        // The server must be running before publish builds its URLs from apiRoot().
        StubServer.ensureStarted()
        publish(false)
    }

    @After
    fun tearDown() {
        // Organizations are made active again, so tests that run later do not start without any
        // active organization.
        publish(true)
        if (ESAccountManager.isLoggedIn(app)) ESAccountManager.terminateUserSession(app, "test finished")
    }

    @Test
    fun aCatalogWithoutActiveOrganizationsOpensTheWelcomeScreen() {
        assertTrue(AppStart.run().top is WelcomeActivity)
        // ?. yields null for a tenant that is not stored, which also fails the comparison. Both
        // tenants are stored, marked inactive.
        assertEquals(listOf(false, false), listOf(10L, 20L).map { app.daoSession.tenantDao.load(it)?.isActive })
    }

    @Test
    fun previewCodesFindTheUnpublishedOrganizationAndEvent() {
        // Four codes are searched in turn. The test expects exactly two toasts, one of them the
        // preview-event error, and it expects tenant 30 and event 3001 to keep the codes searched
        // last.
        val host = AppStart.run("type search KRC2026X\\n", "type search 93000039\\n", "type search KRC2026R\\n", "type search 93000030\\n",
            "tap Kestrel Rowing Club", "tap okButton", "tap Done")
        assertTrue(host.top is EventsActivity)
        assertEquals(2, ShadowToast.shownToastCount())
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ErrorUnableToLoadPreviewEvent)))
        assertEquals("93000030", app.daoSession.tenantDao.load(30L).previewCode)
        assertEquals("KRC2026R", app.daoSession.eventDao.load(3001L).previewCode)
        assertEquals(30L, SettingsManager.getLastViewedTenant(app))
    }

    @Test
    fun theStoresReferrerOpensItsOrganization() {
        // The sequence is lazy, so deliver runs only when the host asks for its first action,
        // after the app has started. A null intent means no intent is given to the app.
        val host = AppStart.launch(null, sequence {
            InstallReferrerStandIn.deliver("utm_source=newsletter&utm_content=org_20")
            yieldAll(listOf("screen", "tap okButton", "tap Done"))
        })
        assertTrue(host.top is EventsActivity)
        assertEquals(20L, SettingsManager.getLastViewedTenant(app))
        // Once used, the stored referrer is cleared to null.
        assertNull(SettingsManager.getInstallReferrer(app))
    }

    @Test
    fun theSearchFindsOrganizationsByTheirEventsAndNames() {
        val host = AppStart.launch(null, sequence {
            // At this point the organizations are still inactive on the server.
            yield("type search logistics\\n")
            // the organizations are published, and the catalog arrives again while the welcome screen is open
            publish(true)
            fetchCatalog()
            // "lo" has 2 characters, below 3. It gives the only toast of the test,
            // ErrorSearchTermTooShort with [n] replaced by 3, so neither "logistics" search shows
            // one.
            yield("type search lo\\n")
            yield("type search logistics\\n")
            yield("tap Northfield Trade Fair")
            yield("tap okButton")
            yield("tap Done")
        })
        assertTrue(host.top is EventsActivity)
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.ErrorSearchTermTooShort).replace("[n]", "3"), ShadowToast.getTextOfLatestToast())
        assertEquals(true, app.daoSession.selectedTenantDao.load(20L).hasShownWidgetOnboarding)
    }

    /** WelcomeActivity resuming for a logged-in user (after its login, with the catalog in): their organizations instead. */
    @Test
    fun aLoggedInUserGoesToTheirOrganizations() {
        // This overrides the @Before step, so the catalog fetched below holds active
        // organizations.
        publish(true)
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // The intent is built once and launched twice, for two different users.
        val welcome = Intent(app, WelcomeActivity::class.java)
        check(ESAccountManager.login(app, "hal@example.com", "hal-pass-9", null, null).success)
        fetchCatalog()
        // hal, logged in with the catalog loaded, is sent to MyOrgsActivity.
        assertTrue(AppStart.launch(welcome, emptySequence()).top is MyOrgsActivity)
        // The first session must end before gus logs in. The catalog is fetched again for the new
        // user.
        ESAccountManager.terminateUserSession(app, "next user")
        check(ESAccountManager.login(app, "gus@example.com", "gus-pass-8", null, null).success)
        fetchCatalog()
        assertTrue(AppStart.launch(welcome, emptySequence()).top is OrgWidgetOnboardingActivity)
    }
}
