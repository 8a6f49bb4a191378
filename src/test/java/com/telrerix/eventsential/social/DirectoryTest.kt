/*
 * Runs directory and profile scripts through People.start, either logged out (null) or as RHEA,
 * each beginning with the TO_SUMMIT steps. Screens are captured into local variables from inside
 * the script, through the host handed to the lambda. Results are then checked against the local
 * directory table, intents that left the app and the stub server's social endpoints. tearDown ends
 * any session still logged in, so each test starts logged out.
 */
package com.telrerix.eventsential.social

import android.content.Intent
import android.provider.ContactsContract
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.activity.AccountLoginMagicLinkActivity
import com.telrerix.eventsential.activity.ConversationDetailActivity
import com.telrerix.eventsential.activity.ProfileActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.event.TO_SUMMIT
import com.telrerix.eventsential.greendao.dao.EventDirectoryEntryDao
import com.telrerix.eventsential.social.People.RHEA
import com.telrerix.eventsential.social.People.start
import com.telrerix.eventsential.social.People.token
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The Harbor Science Summit's attendee directory and acting on a person's profile, from the app's
 * start; Rhea (stubs/seed.json) favourites and mutes Ben.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class DirectoryTest {
    /**
     * Read on each access, so each test sees its own application instance.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ESApp

    @After
    fun tearDown() {
        // Logs out any account a test left logged in.
        if (ESAccountManager.isLoggedIn(app)) ESAccountManager.terminateUserSession(app, "test finished")
    }

    @Test
    fun directoryArrivesPageByPageSortedAndSearchable() {
        var list = ""
        var found = ""
        var profile = ""
        // A page size of 4 forces the directory to arrive over several pages. The finally block
        // clears the property even if the run throws.
        System.setProperty("stubs.server.directoryPageSize", "4")
        val host = try {
            start(null) { host -> sequence {
                yieldAll(TO_SUMMIT + "menu Directory")
                list = host.screen()
                yieldAll(listOf("menu Search", "type search_src_text Lima\\n"))
                found = host.screen()
                yield("tap Ana Lima")
                profile = host.screen()
                yield("tap Send message")
            } }
        } finally {
            System.clearProperty("stubs.server.directoryPageSize")
        }
        // More than 8 stored entries for event 1001 means at least three pages of 4 arrived.
        val stored = app.daoSession.eventDirectoryEntryDao.queryBuilder().where(EventDirectoryEntryDao.Properties.EventId.eq(1001L)).count()
        assertTrue("$stored entries", stored > 8)
        // Every name must be found after position 0, with the positions in ascending order. In
        // this data that is sorted by family name.
        val names = listOf("Finn Avery", "Marco Bellini", "Ana Lima", "Ben Okafor", "Cleo Park").map { list.indexOf(it) }
        assertTrue(list, names.all { it > 0 } && names == names.sorted())
        assertTrue(found, found.contains("Ana Lima") && !found.contains("Ben Okafor"))
        assertTrue(profile, profile.contains("SocialProfileActivity · Ana Lima") && profile.contains("Marine Biologist"))
        // logged out, a message needs the login first
        assertTrue(host.top is AccountLoginMagicLinkActivity && host.screen().contains("Messaging"))
    }

    @Test
    fun favouriteAndMuteReachTheServerTheDirectoryAndTheTimeline() {
        var directory = ""
        var timeline = ""
        val host = start(RHEA) { host -> sequence {
            yieldAll(TO_SUMMIT + listOf("menu Directory", "tap Ben Okafor", "menu Favorite", "menu Mute", "tap Mute", "back"))
            directory = host.screen()
            yield("menu Timeline")
            timeline = host.screen()
            // the profile hub sends the changes made on this phone
            yield("menu Rhea Quill")
        } }
        // The favourite's row is tagged Favorites and listed ahead of an entry that sorts before
        // it by family name.
        assertTrue(directory, directory.contains("- Tidewater Instruments | Ben Okafor | Favorites") && directory.indexOf("Ben Okafor") < directory.indexOf("Finn Avery"))
        // The muted person's post is gone from the timeline, while another poster's content still
        // shows.
        assertTrue(timeline, timeline.contains("Vic Dale") && !timeline.contains("Setting up stand A1"))
        assertTrue(host.top is ProfileActivity)
        // The server lists are turned into strings and searched for the expected identifiers.
        val favourites = NetworkDelegate.getSocialFavoritePeople(app, token(RHEA)).data.toString()
        val muted = NetworkDelegate.getSocialMutedUsers(app, token(RHEA)).data.toString()
        // Favourites are identified by the lowercase hex MD5 digest of the person's email address.
        assertTrue(favourites, favourites.contains(java.security.MessageDigest.getInstance("MD5").digest("ben@example.com".toByteArray()).joinToString("") { "%02x".format(it) }))
        assertTrue(muted, muted.contains("u-ben"))
    }

    @Test
    fun profileActionsLeaveTheAppWithThePersonsDetails() {
        val host = start(RHEA) { _ -> sequence {
            yieldAll(TO_SUMMIT + listOf("menu Directory", "tap Ana Lima", "menu Add to Contacts", "menu Share", "tap Plain text", "tap LinkedIn",
                    "tap Send message"))
        } }
        // The last three intents that left the app are, in order, the contact insert, the share
        // chooser and the profile link.
        val (contact, share, link) = host.outside.takeLast(3)
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.action)
        assertEquals("Ana Lima", contact.getStringExtra(ContactsContract.Intents.Insert.NAME))
        assertEquals("Harbor Science Society", contact.getStringExtra(ContactsContract.Intents.Insert.COMPANY))
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Ana Lima"))
        // The profile link leaves as an intent whose data is the stored profile URL.
        assertEquals("https://www.linkedin.com/in/ana-lima", link.dataString)
        assertTrue(host.screen(), host.top is ConversationDetailActivity && host.screen().contains("Ana Lima"))
    }
}
