package com.telrerix.eventsential.schedule

import android.Manifest
import android.content.Intent
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.stubs.AndroidKeyStoreStandIn
import com.telrerix.eventsential.stubs.server.StubServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The schedule tests' accounts (stubs/seed.json: ivy@example.com builds a schedule, jon@example.com keeps appointments). */
object Agenda {
    /** Logs in before the start, as a login earlier on this phone would have; returns the access token. */
    fun logIn(email: String, password: String): String {
        StubServer.ensureStarted()
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        check(ESAccountManager.login(app, email, password, null, null).success)
        return ESAccountManager.getToken(app, false)!!.token!!
    }

    /** The intent a chooser that left the app carries. */
    fun chosen(outside: Intent): Intent = outside.getParcelableExtra(Intent.EXTRA_INTENT)!!
}
