/*
 * Drives the app from its launcher through AppStart and checks where each start lands: the first
 * start on the organization screen, a plain relaunch on the organization or event viewed last, a
 * launch carrying an EventID extra on that event's selection screen, a link on another
 * organization, a stored old sync token on a login that completes the migration, and a pending
 * protected-events notice shown once. Within one test, later runs depend on the settings written
 * by earlier ones, so the order of the AppStart calls matters. After each test, any open session
 * is ended.
 */
package com.telrerix.eventsential.start

import android.content.Intent
import com.telrerix.eventsential.AppStart
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.EventSelectionActivity
import com.telrerix.eventsential.activity.EventsActivity
import com.telrerix.eventsential.activity.OrgMainActivity
import com.telrerix.eventsential.api.ES2AuthDataManager
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.event.TO_SUMMIT
import com.telrerix.eventsential.util.SettingsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The first start, a relaunch resuming where the user was, a launch naming an event, the one-time upgrade and its notice. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app get() = RuntimeEnvironment.getApplication() as ESApp

    /**
     * The launch intent for this package, with one Long extra added. The !! fails the test if the
     * package has no launcher activity.
     */
    private fun launcher(extra: String, id: Long) = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra(extra, id)

    /**
     * The second line of the host's screen dump, which here reads like "task: OrgMainActivity >
     * EventSelectionActivity": the activity stack listed from bottom to top, with the last name
     * being host.top.
     */
    private fun task(host: com.telrerix.eventsential.stubs.StartHost) = host.screen().lines()[1]

    @After
    fun tearDown() {
        if (ESAccountManager.isLoggedIn(app)) ESAccountManager.terminateUserSession(app, "test finished")
    }

    @Test
    fun aRelaunchResumesTheOrganizationAndAnEventIdOpensThatEvent() {
        // The first start ends on OrgMainActivity after "tap Done" and stores tenant 10 as last
        // viewed; the action-free run() below relies on that value.
        assertTrue(AppStart.run("tap Done").top is OrgMainActivity)
        assertEquals(10L, SettingsManager.getLastViewedTenant(app))
        // No actions at all: the start by itself reopens the stored organization, so the task
        // holds only OrgMainActivity.
        val again = AppStart.run()
        assertEquals("task: OrgMainActivity", task(again))
        // 0 is only the default for a missing extra, so reading back 1001 shows that the
        // launcher's EventID reached EventSelectionActivity.
        val event = AppStart.launch(launcher("EventID", 1001L), emptySequence())
        assertEquals("task: OrgMainActivity > EventSelectionActivity", task(event))
        assertEquals(1001L, (event.top as EventSelectionActivity).intent.getLongExtra("EventID", 0))
        // a link naming Northfield Trade Fair: the app asks to switch from the society and opens it
        val link = AppStart.run("open https://localhost/organizations/20", "tap Open", "tap OK", "tap Done")
        assertTrue(link.screen(), link.top is EventsActivity && link.screen().contains("Northfield Expo"))
        // The selected organization changes from 10 to 20.
        assertEquals(20L, ESApp.instance.selectedOrg?.id)
    }

    @Test
    fun aRelaunchResumesTheEvent() {
        // The spread turns the TO_SUMMIT list into run's varargs. This run stores 1001 as the last
        // viewed event, which the relaunch below checks.
        assertTrue(AppStart.run(*TO_SUMMIT.toTypedArray()).top is EventMainActivity)
        val again = AppStart.run()
        assertEquals("task: OrgMainActivity > EventMainActivity", task(again))
        assertEquals(1001L, SettingsManager.getLastViewedEvent(app))
    }

    @Test
    fun anOldSyncTokenAsksOnceToLogIn() {
        // commit() writes synchronously, so the token is stored before the start reads it.
        // Afterwards the token reads back as "", the migration flag is set and the user is logged
        // in through the password path.
        app.getSharedPreferences("PALERMO_USERDATA", 0).edit().putString("AUTHTOKEN", "es2-sync-token").commit()
        val host = AppStart.run("type emailInput gus@example.com", "tap sendLink", "tap Use password", "type passwordInput gus-pass-8", "tap submitButton", "tap Done")
        assertTrue(host.top is OrgMainActivity)
        assertTrue(SettingsManager.getHasPerformedES2SyncAccountMigration(app))
        assertEquals("", ES2AuthDataManager.getAuthToken(app))
        assertTrue(ESAccountManager.isLoggedIn(app))
    }

    @Test
    fun theProtectedEventsNoticeShowsOnceLoggedOut() {
        // Both values are set before the start. After okButton the prompt flag is false and the
        // last event is 0, so the start ends on OrgMainActivity instead of reopening 1001.
        SettingsManager.setShouldShowES2ProtectedEventsPrompt(app, true)
        SettingsManager.setLastViewedEvent(app, 1001L)
        val host = AppStart.run("tap okButton", "tap Done")
        assertTrue(host.top is OrgMainActivity)
        assertFalse(SettingsManager.getShouldShowES2ProtectedEventsPrompt(app))
        assertEquals(0L, SettingsManager.getLastViewedEvent(app))
    }
}
