/*
 * Checks role-locked menu items and sessions in two ways. As a visitor, a Summit.run transcript
 * must show the instructions stored on event 1001. As an account signed up with a member address,
 * a scripted startWith walk must open both the lounge and the session.
 */
package com.telrerix.eventsential.event

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.activity.AccessDeniedActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Role-restricted menu items and sessions are locked with the event's instructions, and open for a role holder. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Summit.PHONE)
class LockedItemsTest {

    /**
     * The expected instructions are read from the stored event rather than written out, so the
     * check follows whatever text the event holds.
     */
    @Test
    fun lockedItemsSayWhyToAVisitor() {
        val run = Summit.run("menu Members' Lounge", "menu Schedule", "tap Members' Roundtable")
        val event = ESApp.getInstance().daoSession.eventDao.load(1001L)
        val lounge = run.transcript.substringAfter("> menu Members' Lounge").substringBefore("> menu Schedule")
        assertTrue(lounge, lounge.contains("== EventMainActivity · Members' Lounge ==") && lounge.contains(event.lockedMenuInstructions))
        assertTrue(run.host.top is AccessDeniedActivity)
        // The access-denied screen still shows the locked session's title next to the
        // instructions.
        assertTrue(run.host.screen(), run.host.screen().contains("Members' Roundtable") && run.host.screen().contains(event.lockedItemInstructions))
    }

    /** The account's address is a society member record's (stubs/seed.json), which gives it the "member" role. */
    @Test
    fun aMemberOpensThem() {
        signUp("tess.member@members.example.org")
        var lounge = ""
        // The lounge screen is recorded between yields, right after the menu command and before
        // the walk moves on to the schedule.
        val host = startWith { host ->
            yieldAll(TO_SUMMIT + "menu Members' Lounge")
            lounge = host.screen()
            yieldAll(listOf("menu Schedule", "tap Members' Roundtable"))
        }
        assertTrue(lounge, lounge.contains("Members meet in Room 5"))
        assertEquals("Members' Roundtable", (host.top as SessionDetailActivity).supportActionBar?.title)
    }
}
