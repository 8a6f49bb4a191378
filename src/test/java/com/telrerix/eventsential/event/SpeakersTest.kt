/*
 * Replays speaker-list scripts through Summit.run and checks transcript slices, the final screen,
 * the stored exhibitor selection and the intents that leave the app. Taps on e-mail, phone,
 * handout and share open no other app; each shows up in the transcript as a "[leaves the app:
 * ...]" line instead. host.outside holds the intents that left the app.
 */
package com.telrerix.eventsential.event

import android.content.Intent
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.activity.SpeakerDetailActivity
import com.telrerix.eventsential.stubs.server.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Summit.PHONE)
class SpeakersTest {

    /** Speakers sorted by given name; one opened, its e-mail and phone handed to the mail and phone apps, its exhibitor marked, the speaker shared as text. */
    @Test
    fun browseSpeakersAndOpenOne() {
        val run = Summit.run("menu Speakers", "tap sortContainer", "tap Sort by First Name", "tap Tom Ruiz",
                "tap tom.ruiz@tidewater.example.com", "tap +15550142", "tap exhibitorToggle", "menu Share", "tap Plain text")
        // The sorted list is the screen between the sort choice and the tap on a speaker.
        val sorted = run.transcript.substringAfter("> tap Sort by First Name").substringBefore("> tap Tom Ruiz")
        // [^>]* allows any text except a command marker between the names, so the order is checked
        // within that one screen.
        assertTrue(sorted, Regex("Lena Vogel[^>]*Maya Chen[^>]*Tom Ruiz").containsMatchIn(sorted))
        assertTrue(run.transcript.contains("[leaves the app: android.intent.action.VIEW mailto:tom.ruiz@tidewater.example.com"))
        assertTrue(run.transcript.contains("[leaves the app: android.intent.action.DIAL tel:+15550142"))
        assertTrue(run.host.top is SpeakerDetailActivity)
        val screen = run.host.screen()
        assertTrue(screen, screen.contains("Workshop A: Sensors") && screen.contains("Tidewater Instruments"))
        assertEquals(1, ESApp.instance.daoSession.exhibitorDao.load(100301L).interestLevel)
        // The share goes through a chooser, so the text intent is nested in EXTRA_INTENT of the
        // last intent that left the app.
        val shared = run.host.outside.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.type == "text/plain" && shared.getStringExtra(Intent.EXTRA_TEXT)!!.let { it.contains("Tom Ruiz") && it.contains("tom.ruiz@tidewater.example.com") })
    }

    /** Sorted by organization, grouped by its initial; the search matches a speaker's name; a speaker with a standalone and a child session, a handout and a web site. */
    @Test
    fun searchAndSpeakerDetails() {
        val run = Summit.run("menu Speakers", "tap sortContainer", "tap Sort by organization", "type search Vogel\\n", "tap Lena Vogel", "tap Lecture notes")
        val byOrg = run.transcript.substringAfter("> tap Sort by organization").substringBefore("> type search")
        // A section letter is expected only on the first row of each initial: the second P row has
        // none, and the T section follows it.
        assertTrue(byOrg, Regex("- P \\| Port Allen Ocean Lab \\| Maya Chen.*\n\\s+- Port Allen University \\| Lena Vogel.*\n\\s+- T \\| Tidewater").containsMatchIn(byOrg))
        val found = run.transcript.substringAfter("> type search Vogel\\n").substringBefore("> tap Lena Vogel")
        // The name search must leave a single row.
        assertTrue(found, found.contains("list #listView (1 rows)") && found.contains("Lena Vogel"))
        val screen = run.host.screen()
        assertTrue(screen, listOf("Closing Panel", "Workshop B: Models", "https://www.example.edu/vogel").all { screen.contains(it) })
        // Tapping the handout leaves the app to view the file at the stub server's handout path
        // for item 100602.
        assertTrue(run.transcript.contains("[leaves the app: android.intent.action.VIEW ${StubServer.apiRoot()}/stubs/files/handout/100602.pdf"))
    }
}
