/*
 * Runs a scripted walk through the event's announcements with Summit.run, cuts the returned
 * transcript between its "> command" markers to compare the list before and after one announcement
 * is read, and then checks the seen flags stored in the database.
 */
package com.telrerix.eventsential.event

import com.telrerix.eventsential.ESApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Summit.PHONE)
class EventAlertsTest {

    /** Reading the newest announcement marks it read: it moves below the unread one and the menu badge drops; "unread only" hides it. */
    @Test
    fun readAnAnnouncement() {
        val run = Summit.run("menu Announcements", "tap Room change: Workshop B", "back", "menu Show Unread Only")
        // Each slice runs from one command marker to the next, so it holds exactly the screen
        // reached by the first of the two commands.
        val before = run.transcript.substringAfter("> menu Announcements").substringBefore("> tap Room change")
        assertTrue(before, before.contains("| 2 | Announcements |") && Regex("Room change: Workshop B\\n[^>]*Registration opens at 8:00").containsMatchIn(before))
        assertTrue(run.transcript.contains("== EventAlertDetailActivity · Room change: Workshop B =="))
        val after = run.transcript.substringAfter("> back").substringBefore("> menu Show Unread Only")
        assertTrue(after, after.contains("| 1 | Announcements |") && Regex("Registration opens at 8:00\\n[^>]*Room change: Workshop B").containsMatchIn(after))
        val unread = run.host.screen()
        assertTrue(unread, unread.contains("(1 rows)") && !unread.contains("Room change"))
        // Only the announcement that was opened is stored as seen; the other stays unseen.
        assertEquals(listOf(false, true), listOf(100871L, 100872L).map { ESApp.instance.daoSession.alertDao.load(it).seen })
    }
}
