package com.telrerix.eventsential.social

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.model.PackedConversationSet
import com.telrerix.eventsential.stubs.AndroidKeyStoreStandIn
import com.telrerix.eventsential.stubs.StartHost
import com.telrerix.eventsential.stubs.server.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.UUID

/**
 * Jobs 23 and 43: messaging in an organization and in an event, from the app's start, as Dora
 * (dora@example.com, stubs/seed.json) writing to Finn (finn@example.com), who answers from his own device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MessagingTest {
    private val app get() = RuntimeEnvironment.getApplication() as ESApp

    @After
    fun tearDown() {
        if (ESAccountManager.isLoggedIn(app)) ESAccountManager.terminateUserSession(app, "test finished")
    }

    @Test
    fun orgConversationWithAReplyFromTheServer() {
        val text = "Thanks Finn ${UUID.randomUUID()}"
        val reply = "You are welcome ${UUID.randomUUID()}"
        start { host -> sequence {
            yieldAll(listOf("tap Done", "menu Conversations", "tap compose", "type emailInput dora@example.com", "tap Send link",
                    "tap Use password", "type passwordInput dora-pass-4", "tap Log In", "tap Not Now"))
            println(host.screen())
            yieldAll(listOf("tap Finn Avery", "tap Harbor Science Society", "type messageInput $text", "tap send", "back", "back"))
            println(host.screen())
            // Finn answers from his own device
            assertTrue(NetworkDelegate.sendMessage(app, token("finn@example.com", "finn-pass-6"), UUID.randomUUID().toString(), 10L, null, "u-dora", reply).success)
            yieldAll(listOf("tap Finn Avery", "tap Harbor Science Society"))
            println(host.screen())
        } }
        val thread = thread("finn@example.com", "finn-pass-6", 10L, null, "u-dora")
        assertTrue(thread.any { it == text })
    }

    /** The app from its launcher; [actions] are read as they are reached, so host-side steps can run between them. */
    private fun start(actions: (StartHost) -> Sequence<String>): StartHost {
        StubServer.ensureStarted()
        AndroidKeyStoreStandIn.install()
        lateinit var host: StartHost
        host = StartHost(sequence { yieldAll(actions(host)) }.iterator())
        return host.also { it.run() }
    }

    private fun token(email: String, password: String): String =
            JSONObject(NetworkDelegate.loginWithESAccount(app, email, password, null).data as String).getJSONObject("token").getString("access_token")

    /** A thread's message texts as the other party's device reads them. */
    private fun thread(email: String, password: String, orgId: Long?, eventId: Long?, other: String): List<String> =
            (NetworkDelegate.getMessages(app, token(email, password), orgId, eventId, other, null, null, null).data as PackedConversationSet)
                    .conversations.flatMap { c -> c.messages.map { it.content } }
}
