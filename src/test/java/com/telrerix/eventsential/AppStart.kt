package com.telrerix.eventsential

import com.telrerix.eventsential.stubs.AndroidKeyStoreStandIn
import com.telrerix.eventsential.stubs.StartHost
import com.telrerix.eventsential.stubs.server.StubServer

/**
 * Job tests start the app as the README's start command does: the replacement server and the keystore
 * stand-in, then the launcher activity under StartHost, which follows every activity the app starts and
 * carries out the user's actions (tap TEXT|ID, type ID TEXT, back, menu TEXT).
 */
object AppStart {
    fun run(vararg actions: String): StartHost {
        StubServer.ensureStarted()
        AndroidKeyStoreStandIn.install()
        return StartHost(actions.iterator()).also { it.run() }
    }
}
