/*
 * Runs messaging scripts through People.start, either logged out or as DORA, in an organization
 * (id 10) and in event 1001. Results are checked on screen and in server threads read with
 * People.thread. Some checks run inside the script, between steps. Messages from another account,
 * and a refused send, are made with direct NetworkDelegate or ESAccountManager calls instead of
 * the UI. tearDown logs out after each test.
 */
package com.telrerix.eventsential.social

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.activity.AccountLoginMagicLinkActivity
import com.telrerix.eventsential.activity.ConversationDetailActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.OrgMainActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.event.TO_SUMMIT
import com.telrerix.eventsential.social.People.DORA
import com.telrerix.eventsential.social.People.FINN
import com.telrerix.eventsential.social.People.PIA
import com.telrerix.eventsential.social.People.start
import com.telrerix.eventsential.social.People.thread
import com.telrerix.eventsential.social.People.token
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/**
 * Messaging in an organization and in an event, from the app's start, as Dora (stubs/seed.json)
 * writing to Gus, Finn (who answers from his own device) and Cleo (messaging off).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MessagingTest {
    /**
     * Read on each access, so each test sees its own application instance.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ESApp

    @After
    fun tearDown() {
        // Ends any session left logged in, so the next test starts logged out.
        if (ESAccountManager.isLoggedIn(app)) ESAccountManager.terminateUserSession(app, "test finished")
    }

    @Test
    fun orgComposeFindsAPersonAndSends() {
        // The UUID makes the text unique, so the thread lookup at the end matches only this send.
        val text = "Hello Gus ${UUID.randomUUID()}"
        var picker = ""
        val host = start(null) { host -> sequence {
            // Compose while logged out leads to the email-link login. The script switches to
            // password login and then composes again.
            yieldAll(listOf("tap Done", "menu Conversations", "tap compose", "type emailInput dora@example.com", "tap Send link",
                    "tap Use password", "type passwordInput dora-pass-4", "tap Log In", "tap Not Now", "tap compose"))
            picker = host.screen()
            yieldAll(listOf("menu Search", "tap search"))
            // Searching with an empty box is refused with a toast and no search runs.
            assertTrue(ShadowToast.showedToast("Enter a search term."))
            yieldAll(listOf("type searchBox gus\\n", "tap Gus Hale", "type messageInput $text", "tap send"))
            assertTrue(host.screen(), host.top is ConversationDetailActivity && host.screen().contains("- $text"))
            yield("back")
        } }
        // the picker lists known contacts who accept messages (Finn; not Cleo)
        assertTrue(picker, picker.contains("Finn Avery") && !picker.contains("Cleo Park"))
        // The conversation list row shows the recipient's initials and name.
        assertTrue(host.screen(), host.top is OrgMainActivity && host.screen().contains("- GH | Gus Hale | "))
        // The server's thread for organization 10, with no event, must hold the sent text.
        assertTrue(thread(DORA, 10L, null, "u-gus").contains(text))
    }

    @Test
    fun personWithEventThreadsChoosesTheThreadAndSeesTheReply() {
        val text = "Thanks Finn ${UUID.randomUUID()}"
        val reply = "You are welcome ${UUID.randomUUID()}"
        var threads = ""
        val host = start(DORA) { host -> sequence {
            yieldAll(listOf("tap Done", "tap Not Now", "menu Conversations", "tap Finn Avery"))
            threads = host.screen()
            // Of the two threads listed for the same person, the script opens the organization's.
            yieldAll(listOf("tap Harbor Science Society", "type messageInput $text", "tap send", "back", "back"))
            // Finn answers from his own device
            assertTrue(NetworkDelegate.sendMessage(app, token(FINN), UUID.randomUUID().toString(), 10L, null, "u-dora", reply).success)
            // Reopens the organization thread so the reply fetched from the server is shown.
            yieldAll(listOf("tap Finn Avery", "tap Harbor Science Society"))
        } }
        assertTrue(threads, threads.contains("Harbor Science Summit") && threads.contains("Harbor Science Society"))
        val screen = host.screen()
        assertTrue(screen, host.top is ConversationDetailActivity && screen.contains("- $text") && screen.contains(reply))
        // From FINN's side the organization thread holds both messages.
        assertTrue(thread(FINN, 10L, null, "u-dora").containsAll(listOf(text, reply)))
    }

    @Test
    fun messagingOffIsRefusedAndReadThreadsLoseTheirBadge() {
        var before = ""
        val host = start(DORA) { host -> sequence {
            yieldAll(listOf("tap Done", "tap Not Now", "menu Conversations"))
            before = host.screen()
            yieldAll(listOf("tap Cleo Park", "type messageInput Hello Cleo", "tap send"))
            // The app refuses the send itself and shows this toast.
            assertEquals("This person is not accepting messages.", ShadowToast.getTextOfLatestToast())
            yield("back")
        } }
        // the thread's unread count and the menu's conversations badge (conversations with unread messages) follow
        assertTrue(before, before.contains("- CP | 1 | Cleo Park") && before.contains("| 2 | Conversations"))
        // Opening the thread cleared its count, so the conversations badge drops from 2 to 1.
        assertTrue(host.screen(), host.screen().contains("- CP | Cleo Park") && host.screen().contains("| 1 | Conversations"))
        // the server refuses it too (400), which the conversation shows with the same message
        val refused = ESAccountManager.sendMessageToUser(app, 10L, null, "u-cleo", UUID.randomUUID().toString(), "Hello Cleo")
        assertEquals(400, refused.statusCode)
        // The refused text was not stored in the server thread.
        assertFalse(thread(DORA, 10L, null, "u-cleo").contains("Hello Cleo"))
    }

    @Test
    fun eventConversationSendsAndClearsTheUnreadCount() {
        val text = "See you there ${UUID.randomUUID()}"
        var before = ""
        val host = start(DORA) { host -> sequence {
            yieldAll(TO_SUMMIT + "menu Conversations")
            before = host.screen()
            yieldAll(listOf("tap compose", "tap Finn Avery", "type messageInput $text", "tap send", "back"))
        } }
        // Before sending, the event conversation shows one unread message and the latest message
        // as its preview.
        assertTrue(before, before.contains("- FA | 1 | See you at the keynote, Dora? | Finn Avery"))
        assertTrue(host.screen(), host.top is EventMainActivity && host.screen().contains("- FA | $text | Finn Avery"))
        // Event threads are looked up with no organization id and event 1001.
        assertTrue(thread(FINN, null, 1001L, "u-dora").contains(text))
    }

    @Test
    fun eventComposeNeedsLoginAndApproval() {
        // Typed Any? because it holds the activity on top, captured in the middle of the script.
        var loggedOut: Any? = null
        val host = start(null) { host -> sequence {
            yieldAll(TO_SUMMIT + listOf("menu Conversations", "tap compose"))
            loggedOut = host.top
            yield("back")
            // Pia is waiting for the organizer's approval
            check(ESAccountManager.login(app, PIA.first, PIA.second, null, null).success)
            // Opening compose again, now logged in, leads to a status check that reports the
            // account as not yet approved.
            yieldAll(listOf("menu Dashboard", "menu Conversations", "tap compose", "tap Check Status"))
        } }
        assertTrue(loggedOut is AccountLoginMagicLinkActivity)
        // After "Check Status" the event screen is back on top and the not-approved toast was
        // shown.
        assertTrue(host.screen(), host.top is EventMainActivity && ShadowToast.showedToast("You are not approved yet."))
    }
}
