/*
 * Checks the event details screen, its info items and its feeds by replaying command scripts
 * through Summit.run and cutting the transcript between command markers. The @After logout runs
 * after each test. infoPages passes asEve = true, and its last check reads the signed-in account's
 * token to build the expected web address, so it needs that account.
 */
package com.telrerix.eventsential.event

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.activity.EventInfoDetailActivity
import com.telrerix.eventsential.activity.FeedItemDetailActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.stubs.server.StubServer
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Summit.PHONE)
class EventDetailsTest {
    @After
    fun logOut() = Summit.logOut().let {}

    /** The event's details with its info items; an RSS item opens its feed, a feed entry its page. */
    @Test
    fun readEventDetailsAndAFeedEntry() {
        val run = Summit.run("menu Event Details", "tap Harbor News", "tap Keynote speaker announced")
        // The details list is the text between the menu command and the first tap.
        val details = run.transcript.substringAfter("> menu Event Details").substringBefore("> tap Harbor News")
        // by name; an inactive item and those in the event menu are left out
        assertTrue(details, Regex("Code of Conduct[^>]*Getting Around[^>]*Harbor News[^>]*Registration Desk").containsMatchIn(details))
        // Two leading spaces, plus a trailing newline on two of the names, make a name count only
        // as a whole list row, not as text inside some other line.
        assertFalse(details, listOf("Old Timetable", "Summit Blog\n", "Wi-Fi and Venue\n").any { details.contains("  $it") })
        val feed = run.transcript.substringAfter("> tap Harbor News").substringBefore("> tap Keynote")
        // The feed screen must show its own title and exactly two entries.
        assertTrue(feed, feed.contains("== FeedActivity · Harbor News ==") && feed.contains("(2 rows)"))
        assertTrue(run.host.top is FeedItemDetailActivity)
        assertTrue(run.host.screen().contains("web: Maya Chen opens the summit."))
        // The opened entry's extracted content must also be stored in the local database under its
        // id.
        assertTrue(ESApp.instance.daoSession.informationDao.load(100503L).extractedContent.contains("Exhibit hall opens"))
    }

    /** The description, HTML, URL (with the gateway token) and text items, and the menu's info and feed pages. */
    @Test
    fun infoPages() {
        // Each info item is opened and left with back. The two menu entries open their pages
        // directly, and the last menu command returns to the details list for the final tap.
        val run = Summit.run(sequenceOf("menu Event Details", "tap description", "back", "tap Getting Around", "back",
                "tap Code of Conduct", "back", "menu Wi-Fi and Venue", "menu Summit Blog", "menu Event Details", "tap Registration Desk"), asEve = true)
        val t = run.transcript
        // substringBefore stops at the first "> back" after the marker, so each slice ends at its
        // own back.
        val description = t.substringAfter("> tap description").substringBefore("> back")
        assertTrue(description, description.contains("== EventInfoDetailActivity · Description ==") && description.contains("Two days of ocean science"))
        assertTrue(t.substringAfter("> tap Getting Around").substringBefore("> back").contains("Getting around / Hall A and Hall B"))
        val conduct = t.substringAfter("> tap Code of Conduct").substringBefore("> back")
        assertTrue(conduct, conduct.contains("== EventInfoDetailActivity · Code of Conduct ==") && conduct.contains("Be kind and respectful"))
        assertTrue(t.substringAfter("> menu Wi-Fi and Venue").substringBefore("> menu Summit Blog").contains("Network HSS-Guest"))
        assertTrue(t.substringAfter("> menu Summit Blog").substringBefore("> menu Event Details").contains("Why tide gauges matter"))
        val token = ESAccountManager.getToken(RuntimeEnvironment.getApplication(), false)!!.token
        // The expected address is the stub server's API root with its trailing /api removed, then
        // the help article path, then the account's token as a query parameter.
        assertTrue(run.host.screen().contains("web: ${StubServer.apiRoot().removeSuffix("/api")}/help/articles/h-summit?token=$token"))
    }
}
