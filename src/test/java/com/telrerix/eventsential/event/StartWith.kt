package com.telrerix.eventsential.event

import android.Manifest
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.stubs.AndroidKeyStoreStandIn
import com.telrerix.eventsential.stubs.StartHost
import com.telrerix.eventsential.stubs.server.StubServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** A fresh start's way into the Harbor Science Summit's event home. */
val TO_SUMMIT = listOf("tap Done", "menu Events", "tap Harbor Science Summit", "tap Select", "tap Continue")

/** Starts the app from the launcher as AppStart does; [actions] gets the host, so the code between its yields can look at the screen. */
fun startWith(actions: suspend SequenceScope<String>.(StartHost) -> Unit): StartHost {
    StubServer.ensureStarted()
    AndroidKeyStoreStandIn.install()
    lateinit var host: StartHost
    host = StartHost(sequence { actions(host) }.iterator())
    return host.also { it.run() }
}

/** Signs up an account of the test's own, which logs it in at once; returns its API token. */
fun signUp(email: String = "t${UUID.randomUUID()}@example.com"): String {
    StubServer.ensureStarted()
    AndroidKeyStoreStandIn.install()
    // the app's permissions granted as StartHost grants them
    shadowOf(ESApp.getInstance()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
    assertTrue(ESAccountManager.createAccount(ESApp.getInstance(), email, "test-pass-1", "Tess", "Hart", null).success)
    return ESAccountManager.getToken(ESApp.getInstance(), false)!!.token
}
