package com.telrerix.eventsential.social

import android.Manifest
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.model.PackedConversationSet
import com.telrerix.eventsential.stubs.AndroidKeyStoreStandIn
import com.telrerix.eventsential.stubs.StartHost
import com.telrerix.eventsential.stubs.server.StubServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * The social tests' accounts (stubs/seed.json): Dora writes to Finn, Gus and Cleo (messaging off); Rhea acts on
 * profiles; Pia waits for approval at the Harbor Science Summit.
 */
object People {
    val DORA = "dora@example.com" to "dora-pass-4"
    val FINN = "finn@example.com" to "finn-pass-6"
    val RHEA = "rhea@example.com" to "rhea-pass-22"
    val PIA = "pia@example.com" to "pia-pass-21"

    private val app get() = ESApp.getInstance()

    /** The app from its launcher, logged in as [account] before (as an earlier login on this phone); [actions] are read as they are reached. */
    fun start(account: Pair<String, String>?, actions: (StartHost) -> Sequence<String>): StartHost {
        StubServer.ensureStarted()
        AndroidKeyStoreStandIn.install()
        if (ESAccountManager.isLoggedIn(app)) ESAccountManager.terminateUserSession(app, "fresh install")
        if (account != null) {
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
            check(ESAccountManager.login(app, account.first, account.second, null, null).success)
        }
        lateinit var host: StartHost
        host = StartHost(sequence { yieldAll(actions(host)) }.iterator())
        return host.also { it.run() }
    }

    fun token(account: Pair<String, String>): String =
            JSONObject(NetworkDelegate.loginWithESAccount(app, account.first, account.second, null).data as String).getJSONObject("token").getString("access_token")

    /** A thread's message texts as [account]'s device reads them from the server. */
    fun thread(account: Pair<String, String>, orgId: Long?, eventId: Long?, other: String): List<String> =
            (NetworkDelegate.getMessages(app, token(account), orgId, eventId, other, null, null, null).data as PackedConversationSet)
                    .conversations.flatMap { c -> c.messages.map { it.content } }
}
