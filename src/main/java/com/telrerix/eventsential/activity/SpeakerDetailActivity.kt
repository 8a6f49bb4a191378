/*
 * Hosts SpeakerDetailFragment in a stub layout for the speaker given by "SpeakerID". When that
 * speaker row loads, its name becomes the toolbar title. The fragment receives the speaker id and
 * "SessionID", which is 0 when the extra is absent. Both onCreate and onResume finish the activity
 * when contextInvalid is set.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.SpeakerDetailFragment
import com.telrerix.eventsential.greendao.Speaker

/**
 * Hosts SpeakerDetailFragment for the "SpeakerID" extra; "SessionID" (the session it was opened
 * from, if any) is passed on.
 */
class SpeakerDetailActivity : EventBaseActivity() {

    private var speakerId: Long = 0
    /**
     * Loaded lazily, so speakerId must be set before the first read.
     */
    private val speaker: Speaker? by lazy { ESApp.instance.daoSession.speakerDao.load(speakerId) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        if (contextInvalid) { finish(); return }

        // This is set before the lazy speaker is first read on the next line; a missing extra
        // gives 0, and a null speaker only leaves the title unset.
        speakerId = intent.getLongExtra("SpeakerID", 0)
        val speaker = speaker
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            val bar = setUpActionBar(toolbar, brandingColor, false)
            if (bar != null && speaker != null) {
                bar.title = speaker.name
            }
        }

        val f = SpeakerDetailFragment()
        val args = Bundle()
        args.putLong("SpeakerID", speakerId)
        args.putLong("SessionID", intent.getLongExtra("SessionID", 0))
        f.arguments = args
        // Uses replace with the tag "SpeakerDetailFragment", so the stub holds this fragment
        // alone.
        this.supportFragmentManager.beginTransaction().replace(R.id.fragmentStub, f, "SpeakerDetailFragment").commit()
    }

    public override fun onResume() {
        super.onResume()
        if (contextInvalid) { finish(); return }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
