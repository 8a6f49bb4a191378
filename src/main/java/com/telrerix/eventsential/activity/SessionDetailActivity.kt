/*
 * Shows one session's details by reading the session ID from the launching intent, loading that
 * session through the app's DAO to title the toolbar, and hosting a SessionDetailFragment that
 * gets the same ID in its arguments. The lazy session lookup reads sessionId, so sessionId must be
 * assigned before the session is first read.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.SessionDetailFragment
import com.telrerix.eventsential.greendao.Session

class SessionDetailActivity: EventBaseActivity() {

    private var sessionId: Long = 0
    /**
     * Lazy, so the load runs on first access with whatever sessionId holds then. Reading it before
     * sessionId is assigned would query with 0 and cache that result.
     */
    private val session: Session? by lazy { ESApp.instance.daoSession.sessionDao.load(sessionId) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        // Finishes before reading extras or adding the fragment when the context is reported
        // invalid. onResume repeats the same check.
        if (getContextInvalid()) { finish(); return }

        // Defaults to 0 when the extra is missing. If no session loads for that ID, the toolbar
        // keeps its default title.
        sessionId = intent.getLongExtra("SessionID", 0)
        // The local copy allows the null check below to smart-cast, which a delegated property
        // cannot do.
        val session = session
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            val bar = setUpActionBar(toolbar, brandingColor, false)
            if (bar != null && session != null) {
                bar.title = session.name
            }
        }

        val f = SessionDetailFragment()

        val args = Bundle()
        args.putLong("SessionID", sessionId)
        f.arguments = args
        this.supportFragmentManager.beginTransaction().replace(R.id.fragmentStub, f, "SessionDetailFragment").commit()
    }

    public override fun onResume() {
        super.onResume()
        if (getContextInvalid()) { finish(); return }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
