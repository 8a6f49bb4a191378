package com.telrerix.eventsential.schedule

import android.content.Intent
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.event.Summit

/** The schedule tests' accounts (stubs/seed.json: ivy@example.com builds a schedule, jon@example.com keeps appointments). */
object Agenda {
    val IVY = "ivy@example.com" to "ivy-pass-7"
    val JON = "jon@example.com" to "jon-pass-8"
    val ANA = "ana@example.com" to "ana-pass-1"

    /** Summit.run, logged in as [account] before the start, as a login earlier on this phone would have. */
    fun run(account: Pair<String, String>, actions: Sequence<String>) = Summit.run(actions, account = account)

    /** The access token of the account logged in. */
    fun token(): String = ESAccountManager.getToken(ESApp.instance, false)!!.token!!

    /** The intent a chooser that left the app carries. */
    fun chosen(outside: Intent): Intent = outside.getParcelableExtra(Intent.EXTRA_INTENT)!!
}
