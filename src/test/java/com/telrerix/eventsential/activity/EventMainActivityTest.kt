/*
 * Opens the event home through the Summit script on a phone configuration, then checks it against
 * the event's own entry in stubs/seed.json: the drawer shows the server's menu titles in seed
 * order, and Schedule lists each top-level session. A later plain AppStart run reopens the event
 * on the last item viewed, and the home's Update command refreshes the event's lastUpdated time.
 */
package com.telrerix.eventsential.activity

import android.view.View
import com.telrerix.eventsential.AppStart
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.event.Summit
import com.telrerix.eventsential.fragment.ScheduleFragment
import com.telrerix.eventsential.util.SettingsManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.Date

/**
 * The event home: joined from the organization's events, EventMainActivity lists the menu the
 * replacement server gives for the event; "Schedule" shows ScheduleFragment with the event's sessions, and a relaunch
 * from the launcher opens the event again on that item.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Summit.PHONE)
class EventMainActivityTest {

    /**
     * Read on each use, so it is the current test's application.
     */
    private val app get() = ESApp.getInstance()

    /** Harbor Science Summit in stubs/seed.json. */
    private fun seedList(name: String) = JSONObject(File("stubs/seed.json").readText()).getJSONArray("events").getJSONObject(0)
            .getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun theEventHomeListsTheServersMenuAndReopensOnTheLastItem() {
        val host = Summit.run("menu Schedule").host
        val main = host.top as EventMainActivity
        assertEquals(1001L, app.selectedEvent?.id)
        val menu = seedList("navMenuItems").map { it.getString("title") }
        // Only the drawer titles that are also in the seed are compared, so other entries in the
        // drawer are ignored.
        val drawer = host.screen().lines().first { it.startsWith("drawer: ") }.removePrefix("drawer: ").split(" | ")
        assertEquals(menu, drawer.filter { it in menu })
        assertTrue(main.supportFragmentManager.findFragmentByTag("ScheduleFragment") is ScheduleFragment)
        // Child sessions, those with a parentSessionId, are left out of the check.
        for (session in seedList("sessions").filter { !it.has("parentSessionId") }) {
            assertTrue(session.getString("name"), host.screen().contains(session.getString("name")))
        }
        // The schedule item is saved for event 1001, and the relaunch reopens on it.
        assertEquals("screen://schedule", SettingsManager.getLastViewedEventMenuItem(app, 1001L))

        val again = AppStart.run()
        assertEquals("Schedule", (again.top as EventMainActivity).supportActionBar?.title)
        assertTrue(again.screen(), again.screen().contains("Opening Keynote"))
    }

    @Test
    fun theHomeShowsTheEventsHeaderThemeAndItsUpdateButtonRefreshesTheEvent() {
        var loaded: Date? = null
        val host = Summit.run(sequence {
            // Read after the event is stored but before Update runs, so the later check compares
            // against the earlier time.
            loaded = app.daoSession.eventDao.load(1001L).lastUpdated
            yield("menu Update")
        }).host
        val header = host.top!!.findViewById<View>(R.id.dynamicHeaderContainer)
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.ribbonsContainer).visibility)
        assertTrue(app.daoSession.eventDao.load(1001L).lastUpdated.after(loaded))
    }
}
