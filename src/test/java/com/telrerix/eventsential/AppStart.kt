package com.telrerix.eventsential

import android.content.Intent
import com.telrerix.eventsential.stubs.AndroidKeyStoreStandIn
import com.telrerix.eventsential.stubs.StartHost
import com.telrerix.eventsential.stubs.server.StubServer

/**
 * Tests start the app as the README's start command does: the replacement server and the keystore
 * stand-in, then the launcher activity under StartHost, which follows every activity the app starts and
 * carries out the user's actions (tap TEXT|ID, type ID TEXT, back, menu TEXT, open URL).
 */
object AppStart {
    fun run(vararg actions: String): StartHost = launch(null, actions.asSequence())

    /** Starts the app with [intent] (a shortcut's or a link's; null: the launcher icon); actions are read as they are reached. */
    fun launch(intent: Intent?, actions: Sequence<String>): StartHost {
        StubServer.ensureStarted()
        AndroidKeyStoreStandIn.install()
        return StartHost(actions.iterator(), intent).also { it.run() }
    }
}
