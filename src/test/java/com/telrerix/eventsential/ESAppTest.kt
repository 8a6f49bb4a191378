/*
 * Runs the application object in Robolectric against a local HTTPS stub server, checking that each
 * fetch fills the greenDAO tables and announces itself by broadcast. Before each test, setUp
 * starts the server and the key store substitute and registers one receiver. That receiver copies
 * every intent of the listed actions into the shared received list. Tests then call an ESApp
 * method and poll that list through awaitBroadcast or await, which idle the main looper between
 * checks so that posted callbacks and broadcasts get delivered. The helpers clear the list before
 * each fetch so that an older broadcast of the same action cannot satisfy the wait. Server content
 * is changed through host, and what another device of the account sees is read back through
 * serverInterest.
 */
package com.telrerix.eventsential

import android.Manifest
import android.app.job.JobParameters
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import com.telrerix.eventsential.activity.AppLoaderActivity
import com.telrerix.eventsential.activity.OrgLoaderActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.JobServiceCallback
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.TLSSocketFactory
import com.telrerix.eventsential.greendao.dao.CustomListItemDao
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.SessionSpeakerDao
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao
import com.telrerix.eventsential.model.AgendaResponse
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.stubs.AndroidKeyStoreStandIn
import com.telrerix.eventsential.stubs.server.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * ESApp, the manifest's application, against the replacement API server (stubs/host): the
 * organization catalog reached from AppLoaderActivity, an organization's details, an event's paged updates replacing and deleting rows, a session
 * selection reaching the server and another device, and the offline queue replayed by the periodic job.
 */
@RunWith(RobolectricTestRunner::class)
class ESAppTest {

    private lateinit var app: ESApp
    /**
     * Every matching broadcast since the last clear, in arrival order; the receiver and all
     * readers lock on this list itself.
     */
    private val received = ArrayList<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            synchronized(received) { received.add(intent) }
        }
    }

    @Before
    fun setUp() {
        // The server and the key store substitute are installed before the app is touched, because
        // logins and the HTTPS calls below rely on them.
        StubServer.ensureStarted()
        AndroidKeyStoreStandIn.install()
        app = RuntimeEnvironment.getApplication() as ESApp
        // The app's network calls and its isOnline check need these permissions granted on the
        // shadow application.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val filter = IntentFilter()
        // The custom list's action is an exact name, so a list with another ID would need its own
        // action added here to be recorded.
        for (action in listOf(Constants.INTENT_FILTER_TENANTS, Constants.INTENT_FILTER_ORG_LOADED, Constants.INTENT_FILTER_EVENTS,
                Constants.INTENT_FILTER_EVENT_LOADED, Constants.INTENT_FILTER_EVENT_DETAILS, Constants.INTENT_FILTER_SCHEDULE,
                Constants.INTENT_FILTER_MESSAGES, "RD_CustomListID_cl-10-grants")) filter.addAction(action)
        // Not exported, so only the app's own broadcasts reach the shared list.
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() {
        System.clearProperty("stubs.server.pageSize")
        // Clears the page size that pagedUpdatesReplaceAndDeleteRows sets, and logs out so that no
        // account carries into the next test.
        if (ESAccountManager.isLoggedIn(app)) ESAccountManager.terminateUserSession(app, "test finished")
    }

    @Test
    fun appLoaderWithAnEmptyDatabaseOpensTheFirstOrganizationOnceTheCatalogArrives() {
        // Precondition: with no tenants stored, the loader has to fetch the catalog before it can
        // choose a screen.
        assertEquals(0L, app.daoSession.tenantDao.count())
        val loader = Robolectric.buildActivity(AppLoaderActivity::class.java).setup().get()
        var next: Intent? = null
        // Robolectric's nextStartedActivity removes the intent it returns, so the first non-null
        // result is kept in next rather than read again.
        await("the next screen") { next = shadowOf(loader).nextStartedActivity; next != null }
        // The catalog's first organization has year-round features and no menu yet: it is loaded first
        assertEquals(OrgLoaderActivity::class.java.name, next!!.component!!.className)
        // Tenant 10 is the catalog's first organization, so it is the one handed on as the
        // TenantID extra.
        assertEquals(10L, next!!.getLongExtra("TenantID", 0))
        // The catalog leaves exactly two active tenants stored.
        assertEquals(2L, app.daoSession.tenantDao.queryBuilder().where(com.telrerix.eventsential.greendao.dao.TenantDao.Properties.IsActive.eq(true)).count())
    }

    @Test
    fun appLoaderOfflineWaitsThenATapRetries() {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        // The current network info is saved before it is nulled out, so that it can be restored
        // later in the test.
        @Suppress("DEPRECATION") val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        val controller = Robolectric.buildActivity(AppLoaderActivity::class.java).setup()
        val loader = controller.get()
        // Twenty rounds of idling and 20 ms sleeps, roughly 400 ms in all, give the loader time to
        // move on if it were going to; with no network it must not.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertNull(shadowOf(loader).nextStartedActivity)
        assertFalse(loader.isFinishing)

        shadowOf(manager).setActiveNetworkInfo(network)
        // the loader's whole screen is its retry button
        loader.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        var next: Intent? = null
        await("the next screen") { next = shadowOf(loader).nextStartedActivity; next != null }
        assertEquals(OrgLoaderActivity::class.java.name, next!!.component!!.className)
    }

    @Test
    fun catalogAndOrganizationDetails() {
        // The catalog fetch reports on INTENT_FILTER_TENANTS, with a Success extra.
        app.fetchOrganizationCatalog(app, null)
        val tenants = awaitBroadcast(Constants.INTENT_FILTER_TENANTS)
        assertTrue(tenants.getBooleanExtra("Success", false))
        val tenantDao = app.daoSession.tenantDao
        assertEquals("Harbor Science Society", tenantDao.load(10L).name)
        assertEquals(true, tenantDao.load(20L).isActive)

        // One details fetch leads to several broadcasts: the organization loaded, its events, and
        // one for each custom list under that list's own action.
        app.fetchOrganizationDetails(10L, null)
        val loaded = awaitBroadcast(Constants.INTENT_FILTER_ORG_LOADED)
        assertEquals(10L, loaded.getLongExtra("TenantID", 0))
        assertTrue(loaded.getBooleanExtra("Success", false))
        assertTrue(awaitBroadcast(Constants.INTENT_FILTER_EVENTS).getBooleanExtra("Success", false))
        // This action is the one added by name in setUp; otherwise the wait would time out.
        assertTrue(awaitBroadcast("RD_CustomListID_cl-10-grants").getBooleanExtra("Success", false))
        val tenant = tenantDao.load(10L)
        assertEquals(true, tenant.isComplete)
        // A complete tenant also stores the content version it was loaded at.
        assertNotNull(tenant.latestLocalContentVersion)
        val events = app.daoSession.eventDao.queryBuilder().where(EventDao.Properties.TenantId.eq(10L)).list()
        assertEquals(setOf(1001L, 1002L, 1003L), events.map { it.id }.toSet())
        assertTrue(app.daoSession.tenantNavMenuItemDao.queryBuilder().where(TenantNavMenuItemDao.Properties.TenantId.eq(10L)).count() > 0)
        assertTrue(app.daoSession.identitySourceDao.loadAll().any { it.tenantId == 10L })
        assertEquals(setOf(1201L, 1202L), app.daoSession.customListItemDao.queryBuilder()
                .where(CustomListItemDao.Properties.ListDefinitionId.eq("cl-10-grants")).list().map { it.id }.toSet())
    }

    @Test
    fun previewEventIsParsedAndStored() {
        // The verify call returns its JSON as a string; the organization is parsed and stored
        // first, so the event parsed next can resolve event.tenant to it.
        val json = JSONObject(NetworkDelegate.verifyPreviewEvent(app, "NFX2025E").data as String)
        val org = app.parseOrganization(json.getJSONObject("organization").toString(), null)
        assertEquals(20L, org!!.id)
        val event = app.parseAbbreviatedEvent(json, json.optLong("organizationID"))!!
        assertEquals("NFX2025E", event.previewCode)
        assertEquals("Northfield Trade Fair", event.tenant.name)
        // Identity rather than equality: with greenDAO's identity scope, load hands back the very
        // instance that parseAbbreviatedEvent stored.
        assertTrue(app.daoSession.eventDao.load(2001L) === event)
    }

    @Test
    fun pagedUpdatesReplaceAndDeleteRows() {
        // With a page size of 3, the four sessions arrive over two pages; tearDown clears the
        // property again.
        System.setProperty("stubs.server.pageSize", "3")
        val event = 2001L
        val added = 200199L
        val link = 9990001L

        // A first load: the details, then every item over several pages
        app.fetchEventDetails(null, event, false, null, null, true, 1, null)
        // The completion broadcast is the EVENT_LOADED intent without EventDetailsLoaded; the one
        // that has it comes earlier, once the details alone are in.
        val first = awaitBroadcast(Constants.INTENT_FILTER_EVENT_LOADED) { !it.hasExtra("EventDetailsLoaded") }
        assertTrue(first.getBooleanExtra("Success", false))
        assertTrue(received(Constants.INTENT_FILTER_EVENT_LOADED).any { it.getBooleanExtra("EventDetailsLoaded", false) })
        val dao = app.daoSession.sessionDao
        assertEquals(4, dao.queryBuilder().where(com.telrerix.eventsential.greendao.dao.SessionDao.Properties.EventId.eq(event)).count())
        assertFalse(app.daoSession.eventDao.load(event).navMenuItems.isEmpty())
        val version1 = app.daoSession.eventDao.load(event).lastVersion
        assertNotNull(version1)
        // catchUpFrom keeps the 1 passed as the seventh argument of the first load.
        assertEquals(1, app.daoSession.eventDao.load(event).catchUpFrom)

        // The server adds a session with a speaker: the update brings both
        val speaker = app.daoSession.speakerDao.loadAll().first { it.eventId == event }.id
        // Host calls change the server's content directly; the app only sees the change through
        // the next update.
        host("POST", "/stubs/events/$event/sessions", JSONObject().put("id", added).put("eventId", event).put("name", "Added session")
                .put("startTime", "2030-01-01T10:00:00Z").put("endTime", "2030-01-01T11:00:00Z").put("isActive", true))
        host("POST", "/stubs/events/$event/sessionSpeakers", JSONObject().put("id", link).put("sessionId", added).put("speakerId", speaker).put("sortOrder", 1))
        // update asks from the stored lastVersion, so only what changed since that version comes
        // back.
        update(event)
        assertEquals("Added session", dao.load(added).name)
        assertEquals(listOf(speaker), speakersOf(added))
        val version2 = app.daoSession.eventDao.load(event).lastVersion
        // Every update that brings changes moves the stored version forward.
        assertTrue(version2 != version1)

        // It renames the session and drops its speaker: the row is replaced, its link rows too
        host("POST", "/stubs/events/$event/sessions", JSONObject().put("id", added).put("name", "Renamed session"))
        // The earlier partial POST, carrying only the id and a new name, renames the session; this
        // DELETE removes its only speaker link.
        host("DELETE", "/stubs/events/$event/sessionSpeakers/$link", null)
        update(event)
        assertEquals("Renamed session", dao.load(added).name)
        // The empty list shows that replacing the session row also dropped its link row locally.
        assertEquals(emptyList<Long>(), speakersOf(added))

        // It removes the session: the update deletes the row
        host("DELETE", "/stubs/events/$event/sessions/$added", null)
        // A deletion on the server arrives as a delete in the update, not as a row left behind.
        update(event)
        assertNull(dao.load(added))
        // The count is back to the four seeded sessions, the same as before the addition.
        assertEquals(4, dao.queryBuilder().where(com.telrerix.eventsential.greendao.dao.SessionDao.Properties.EventId.eq(event)).count())
    }

    @Test
    fun sessionSelectionReachesTheServerAndAnotherDevice() {
        logIn("ben@example.com", "ben-pass-2")
        loadEvent(2001L)
        // Session 200101 is preferred when it is stored; otherwise any session of event 2001 is
        // used.
        val session = 200101L.takeIf { app.daoSession.sessionDao.load(it) != null } ?: app.daoSession.sessionDao.loadAll().first { it.eventId == 2001L }.id

        // updateSessionFlag sets the level locally at once, reports on INTENT_FILTER_SCHEDULE, and
        // then sends the change.
        app.updateSessionFlag(session, 2001L, Constants.INTEREST_LEVEL_SCHEDULE_SELECTED)
        assertEquals(Constants.INTEREST_LEVEL_SCHEDULE_SELECTED, app.daoSession.sessionDao.load(session).interestLevel)
        assertTrue(awaitBroadcast(Constants.INTENT_FILTER_SCHEDULE).getBooleanExtra("Success", false))
        // isModified turning false marks the send as done; with the network up, nothing is left in
        // the queue.
        await("the selection sent") { app.daoSession.sessionDao.load(session).isModified == false }
        assertEquals(0L, app.daoSession.queuedRequestDao.count())

        // Another device of the same account sees it in its agenda
        assertEquals(Constants.INTEREST_LEVEL_SCHEDULE_SELECTED, serverInterest("ben@example.com", "ben-pass-2", session))

        // ... and this device, starting again from nothing, takes it when it loads the event
        val row = app.daoSession.sessionDao.load(session)
        // The local level is reset to 0, so the later assertion can only pass if loadEvent takes
        // the selection from the server's agenda.
        row.interestLevel = 0
        app.daoSession.sessionDao.update(row)
        loadEvent(2001L)
        assertEquals(Constants.INTEREST_LEVEL_SCHEDULE_SELECTED, app.daoSession.sessionDao.load(session).interestLevel)
    }

    @Test
    fun offlineChangesAreQueuedAndReplayedByThePeriodicJob() {
        logIn("cleo@example.com", "cleo-pass-3")
        loadEvent(2001L)
        // The event's session with the highest ID.
        val session = app.daoSession.sessionDao.loadAll().filter { it.eventId == 2001L }.maxBy { it.id }.id

        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        @Suppress("DEPRECATION") val network = manager.activeNetworkInfo
        // With no active network info, isOnline is false, so the change below is queued instead of
        // sent.
        connectivity.setActiveNetworkInfo(null)
        assertFalse(app.isOnline)
        app.updateSessionFlag(session, 2001L, Constants.INTEREST_LEVEL_SCHEDULE_SELECTED)
        // The change is stored as exactly one queued request row, while the session stays marked
        // modified.
        await("the change queued") { app.daoSession.queuedRequestDao.count() == 1L }
        assertEquals(true, app.daoSession.sessionDao.load(session).isModified)
        // The server holds no selection yet; a missing selection comes back null and is compared
        // as 0.
        assertEquals(0, serverInterest("cleo@example.com", "cleo-pass-3", session) ?: 0)

        connectivity.setActiveNetworkInfo(network)
        var result: String? = null
        // handlePeriodicUpdateJob reports through the callback; result stays null until either
        // method runs.
        app.handlePeriodicUpdateJob(jobParameters(), object : JobServiceCallback {
            override fun onSuccess(params: JobParameters) { result = "success" }
            override fun onFailure(params: JobParameters) { result = "failure" }
        })
        // This wait allows twice the default timeout, since the job replays the queue and then
        // updates.
        await("the periodic job", 60000) { result != null }
        assertEquals("success", result)
        assertEquals(0L, app.daoSession.queuedRequestDao.count())
        assertEquals(false, app.daoSession.sessionDao.load(session).isModified)
        assertEquals(Constants.INTEREST_LEVEL_SCHEDULE_SELECTED, serverInterest("cleo@example.com", "cleo-pass-3", session))
    }

    // ------------------------------------------------------------------------------------------

    private fun logIn(email: String, password: String) {
        // Log in through the account manager directly, with no screen, and require success.
        assertTrue(ESAccountManager.login(app, email, password, null, null).success)
        // the login's own message fetch reports through RD_Palermo_Messages
        awaitBroadcast(Constants.INTENT_FILTER_MESSAGES)
    }

    private fun loadEvent(eventId: Long) {
        // Clearing first means that a completion broadcast from an earlier load cannot end this
        // wait.
        synchronized(received) { received.clear() }
        app.fetchEventDetails(null, eventId, false, null, null, true, 1, null)
        // Same completion filter as in pagedUpdatesReplaceAndDeleteRows: the EVENT_LOADED intent
        // without EventDetailsLoaded.
        val done = awaitBroadcast(Constants.INTENT_FILTER_EVENT_LOADED) { !it.hasExtra("EventDetailsLoaded") }
        assertTrue(done.getBooleanExtra("Success", false))
    }

    /** An update as DashboardFragment asks for one: from the event's stored version. */
    private fun update(eventId: Long) {
        // Cleared so that both checks below see only this update's broadcasts.
        synchronized(received) { received.clear() }
        val event = app.daoSession.eventDao.load(eventId)
        // Passes the stored preview flag and code, the version, false where the first loads pass
        // true, and the catch-up bounds, so the fetch asks only for changes.
        app.fetchEventDetails(null, eventId, event.isPreview, event.previewCode, event.lastVersion, false, event.catchUpFrom, event.caughtUpThrough)
        // An incremental fetch reports on INTENT_FILTER_EVENT_DETAILS and also sends a schedule
        // broadcast.
        assertTrue(awaitBroadcast(Constants.INTENT_FILTER_EVENT_DETAILS).getBooleanExtra("Success", false))
        assertTrue(received(Constants.INTENT_FILTER_SCHEDULE).isNotEmpty())
    }

    /**
     * The speaker IDs linked to a session through the join table, as stored on this device.
     */
    private fun speakersOf(sessionId: Long) = app.daoSession.sessionSpeakerDao.queryBuilder()
            .where(SessionSpeakerDao.Properties.SessionId.eq(sessionId)).list().map { it.speakerId }

    /** The interest level the server holds for an item, as another device of the account reads it. */
    private fun serverInterest(email: String, password: String, itemId: Long): Int? {
        // A fresh login gets its own token, as a second device of the same account would.
        val login = NetworkDelegate.loginWithESAccount(app, email, password, null)
        val token = JSONObject(login.data as String).getJSONObject("token").getString("access_token")
        // Only event 2001's agenda is read; the result is null when the server holds no selection
        // for the item.
        val agenda = NetworkDelegate.reconcileAgenda(app, 2001L, token, "").data as AgendaResponse
        return agenda.selections.firstOrNull { it.agendaItemId == itemId }?.interestLevel
    }

    /** A host-only call on the server (stubs/host HostApi): content changes. */
    private fun host(method: String, path: String, body: JSONObject?) {
        // API_ROOT is the stub server's root; the app's TLSSocketFactory lets the connection reach
        // it.
        val c = URL(app.getString(R.string.API_ROOT) + path).openConnection() as HttpsURLConnection
        c.sslSocketFactory = TLSSocketFactory()
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Any status outside 200..299 fails the test, and the message names the method, path and
        // code.
        assertTrue("$method $path -> ${c.responseCode}", c.responseCode in 200..299)
    }

    /**
     * JobParameters has no public constructor, so the constructor with the most parameters is
     * called through reflection.
     */
    private fun jobParameters(): JobParameters {
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        constructor.isAccessible = true
        val args = constructor.parameterTypes.map<Class<*>, Any?> {
            when (it) {
                // Every int parameter gets the periodic job's ID, every boolean false, every long
                // 0 and anything else null.
                Int::class.javaPrimitiveType -> Constants.JOB_ID_PERIODIC_UPDATE
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }
        return constructor.newInstance(*args.toTypedArray()) as JobParameters
    }

    /**
     * Returns a copy taken under the lock, so callers can go through it while the receiver keeps
     * adding.
     */
    private fun received(action: String) = synchronized(received) { received.filter { it.action == action } }

    /**
     * By default the first intent of the action matches; a filter can skip earlier intents of the
     * same action.
     */
    private fun awaitBroadcast(action: String, match: (Intent) -> Boolean = { true }): Intent {
        var found: Intent? = null
        await(action) {
            found = received(action).firstOrNull(match)
            found != null
        }
        return found!!
    }

    /**
     * Polls every 20 ms, idling the main looper first so that broadcasts and posted work run on
     * this thread; after the timeout passes, the check is made once more before fail ends the
     * wait.
     */
    private fun await(what: String, timeoutMs: Long = 30000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
