/*
 * Hosts a ScheduleFragment in picker mode, flagged through its arguments, under a toolbar titled
 * from a string resource with the event's singular session term substituted in. Like the other
 * event screens, it finishes in both onCreate and onResume when getContextInvalid() is true.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.ScheduleFragment
import com.telrerix.eventsential.util.EventTerminologyHelper

import java.util.Locale

class SessionPickerActivity: EventBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)
        if (getContextInvalid()) { finish(); return }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            val bar = setUpActionBar(toolbar, brandingColor, true)
            if (bar != null) {
                val title = getString(R.string.ActivityTitleTimelineTagSession)
                val sessionNameSingular = EventTerminologyHelper.getSessionName(this, EventTerminologyHelper.TerminologyStyle.SINGULAR)
                // Replaces every literal "[session]" token with the lowercased term. For example,
                // with the term "Workshop", a template "Tag a [session]" becomes "Tag a workshop".
                // Lowercasing uses the device's default locale.
                bar.title = title.replace("[session]", sessionNameSingular.lowercase(Locale.getDefault()))
            }
        }

        val f = ScheduleFragment()
        val args = Bundle()
        // This flag is the only argument, so the fragment receives no session or event ID.
        args.putBoolean("IsPickerMode", true)
        f.arguments = args
        // The tag is SessionPickerFragment even though the class is ScheduleFragment, so any
        // lookup by tag must use this name.
        this.supportFragmentManager.beginTransaction().replace(R.id.fragmentStub, f, "SessionPickerFragment").commit()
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
