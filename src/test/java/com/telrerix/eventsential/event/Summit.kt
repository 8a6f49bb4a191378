package com.telrerix.eventsential.event

import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.TLSSocketFactory
import com.telrerix.eventsential.stubs.AndroidKeyStoreStandIn
import com.telrerix.eventsential.stubs.StartHost
import com.telrerix.eventsential.stubs.server.StubServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Event tests: from a fresh start into the Harbor Science Summit's event home (AppStart's path), then the
 * test's actions. The transcript is what the start command prints (screens, "[leaves the app: …]").
 */
object Summit {
    /** The start command's phone (StartRunner): a list's rows stay clear of the event home's ad banner. */
    const val PHONE = "w411dp-h891dp-xhdpi"

    class Run(val host: StartHost, val transcript: String)

    fun run(vararg actions: String) = run(actions.asSequence())

    /** [actions] is read lazily: code between its yields runs when the host asks for the next action. */
    fun run(actions: Sequence<String>, asEve: Boolean = false, account: Pair<String, String>? = if (asEve) "eve@example.com" to "eve-pass-5" else null): Run {
        StubServer.ensureStarted()
        AndroidKeyStoreStandIn.install()
        // a fresh install: no session left in memory by an earlier test in this JVM
        logOut()
        if (account != null) {
            // eve@example.com is these tests' own account (stubs/seed.json); the app's permissions granted as StartHost grants them
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
            check(ESAccountManager.login(app, account.first, account.second, null, null).success)
        }
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) { out.write(b); console.write(b) }
        }, true))
        try {
            return Run(StartHost((TO_SUMMIT.asSequence() + actions).iterator()).also { it.run() }, out.toString())
        } finally {
            System.setOut(console)
        }
    }

    /** Ends the session (ESAccountManager, one per JVM, keeps it in memory across tests, and its approval query bound to an earlier test's database). */
    fun logOut() {
        ESAccountManager.terminateUserSession(RuntimeEnvironment.getApplication(), "test")
        ESAccountManager::class.java.getDeclaredField("socialParticipation").apply { isAccessible = true }.set(null, null)
    }

    /** A GET on the replacement server, made as the app makes its calls. */
    fun server(path: String, token: String? = null): String {
        val c = URL(StubServer.apiRoot() + path).openConnection() as HttpsURLConnection
        c.sslSocketFactory = TLSSocketFactory()
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        return c.inputStream.bufferedReader().use { it.readText() }
    }
}
