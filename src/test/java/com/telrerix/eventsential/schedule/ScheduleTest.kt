/*
 * Runs app scripts from a fresh start and checks the schedule screen, My Schedule and a session's
 * linked resources. Results are read from slices of the transcript cut between two script steps,
 * the activity on top, the session table and, for selections, the stub server. The second test
 * switches the emulated network off and on in the middle of the script through Robolectric's
 * ConnectivityManager shadow. It uses that to show queued requests being sent later.
 */
package com.telrerix.eventsential.schedule

import android.net.ConnectivityManager
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.event.Summit
import com.telrerix.eventsential.stubs.server.StubServer
import com.telrerix.eventsential.util.Tools
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.DateFormat
import java.util.TimeZone

/** The Harbor Science Summit's schedule, my schedule and a session's resources, from a fresh start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Summit.PHONE)
class ScheduleTest {

    /** A locked session, a tag filter, a search, then a session in the event's time zone; a visitor's handouts stay locked. */
    @Test
    fun browseTheScheduleAndOpenASession() {
        // The locked session opens the access-denied screen. The Industry tag filters the list
        // until its second tap, which comes before the search.
        val run = Summit.run("menu Schedule", "tap Members' Roundtable", "back", "tap filtersContainer", "tap Industry", "tap Close",
                "tap Industry", "type search Keynote\\n", "tap Opening Keynote")
        val t = run.transcript
        assertTrue(t.contains("== AccessDeniedActivity") && t.contains("Link your society membership to open this."))
        // The list between closing the filter sheet and the second Industry tap must show exactly
        // one row, the Closing Panel.
        val filtered = t.substringAfter("> tap Close").substringBefore("> tap Industry")
        assertTrue(filtered, filtered.contains("list #listView (1 rows)") && filtered.contains("Closing Panel"))
        val found = t.substringAfter("> type search").substringBefore("> tap Opening Keynote")
        assertTrue(found, found.contains("list #listView (1 rows)") && found.contains("Opening Keynote"))

        assertTrue(run.host.top is SessionDetailActivity)
        val session = ESApp.instance.daoSession.sessionDao.load(100101L)
        // The expected times are formatted in the event's zone with the same SHORT formatter, so
        // the assertion does not depend on the test machine's default zone.
        val london = TimeZone.getTimeZone("Europe/London")
        val time = DateFormat.getTimeInstance(DateFormat.SHORT).apply { timeZone = london }
        val screen = run.host.screen()
        // The time range uses an en dash, followed by the zone label for the session's start.
        assertTrue(screen, screen.contains("${time.format(session.startTime)} – ${time.format(session.endTime)} ${Tools.getTimeZoneLabel(london, session.startTime)}"))
        // The handouts are named but locked for a logged-out visitor.
        assertTrue(screen, listOf("Main Hall", "Maya Chen", "Kelp forest carbon budgets", "Log in to see these handouts.").all { screen.contains(it) })
    }

    /**
     * A row toggle made offline waits in the queue; a parent's "select all" and a detail toggle put sessions into
     * My Schedule; the refresh sends the queue, and the server's agenda keeps them all.
     */
    @Test
    fun buildMyScheduleAndKeepItThroughARefresh() {
        val app = ESApp.instance
        // The shadow lets the test replace the active network.
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Kept so the original network can be restored after the offline step.
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        val run = Agenda.run(Agenda.IVY, sequence {
            yield("menu Schedule")
            // With no active network the toggle is stored as one queued request instead of being
            // sent.
            network.setActiveNetworkInfo(null)
            yield("tap sessionToggle")
            assertEquals(1L, app.daoSession.queuedRequestDao.count())
            network.setActiveNetworkInfo(online)
            // "Select All" and "Add" on the parent put its child sessions into My Schedule.
            // "Update" sends the queue, and "Selected" lists My Schedule.
            yieldAll(listOf("tap Ocean Data Workshop", "tap Select All", "tap Add", "back", "tap Closing Panel", "tap toggle", "back",
                    "menu Update", "back", "tap Selected"))
        })
        val token = Agenda.token()
        val screen = run.host.screen()
        // Five session ids are selected but four rows are listed; all five are checked below, both
        // locally and on the server.
        assertTrue(screen, screen.contains("list #listView (4 rows)") &&
                listOf("Opening Keynote", "Workshop A: Sensors", "Workshop B: Models", "Closing Panel").all { screen.contains(it) })
        // The refresh emptied the queue.
        assertEquals(0L, app.daoSession.queuedRequestDao.count())
        for (id in listOf(100101L, 100102L, 100103L, 100104L, 100106L)) {
            assertEquals(1, ESApp.instance.daoSession.sessionDao.load(id).interestLevel)
            // Summit.server fetches the stub server's stored selection for this account's token.
            assertEquals(1, JSONObject(Summit.server("/AgendaSelections/$id", token)).getInt("interestLevel"))
        }
    }

    /** A member opens a handout, the speaker, the related poster, the video, and a child session's exhibitor and parent. */
    @Test
    fun openASessionsResources() {
        // ANA is a member, so handouts and the video open.
        val run = Agenda.run(Agenda.ANA, sequenceOf("menu Schedule", "tap Opening Keynote", "tap Keynote slides", "tap Maya Chen", "back",
                "tap Kelp forest carbon budgets", "back", "back", "tap Closing Panel", "tap Watch the panel", "back", "back",
                "tap Ocean Data Workshop", "tap Workshop A: Sensors", "tap Stand A1", "back", "tap Ocean Data Workshop"))
        val t = run.transcript
        // The handout leaves the app as a VIEW intent for the stub server's PDF path.
        assertTrue(t.contains("[leaves the app: android.intent.action.VIEW ${StubServer.apiRoot()}/stubs/files/handout/100601.pdf"))
        for (screen in listOf("SpeakerDetailActivity · Maya Chen", "CustomListDetailActivity · Kelp forest carbon budgets",
                "WebViewActivity", "ExhibitorDetailActivity · Tidewater Instruments")) assertTrue(screen, t.contains("== $screen"))
        assertTrue(run.host.top is SessionDetailActivity)
        assertTrue(run.host.screen().startsWith("== SessionDetailActivity · Ocean Data Workshop =="))
        // Opening the parent from a child's detail stacks a third SessionDetailActivity instead of
        // returning to the first.
        assertTrue(run.host.screen().contains("SessionDetailActivity > SessionDetailActivity > SessionDetailActivity"))
    }
}
