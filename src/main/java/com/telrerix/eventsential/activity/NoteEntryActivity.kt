/*
 * Edits the free-text notes stored on one session or exhibitor record. onCreate reads the IDs and
 * watches the text box, onResume loads the stored notes and starts a one-minute autosave loop, and
 * onPause stops the loop and saves once more. The userHasChangedNotes flag is the shared state:
 * the text watcher sets it, and both load and save clear it. Saves therefore only write when the
 * text was edited since the last load or save.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText

import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.util.Extensions

/**
 * - Lets editing and saving of freeform notes for a session or exhibitor.
 * - Reads the SessionID or ExhibitorID extra from the intent.
 */
class NoteEntryActivity : EventBaseActivity() {

    /**
     * Created on the thread that constructs the activity, so its posted autosave callbacks run on
     * that looper, where the EditText can be read.
     */
    private val saveHandler = Handler()
    private lateinit var notes: EditText


    /**
     * Zero means no ID was passed. When both IDs are nonzero, the session is the one loaded and
     * saved.
     */
    private var sessionId: Long = 0
    private var exhibitorId: Long = 0
    private var userHasChangedNotes = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_note_entry)
        if (contextInvalid) {
            finish()
            return
        }

        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, true)

        sessionId = intent.getLongExtra("SessionID", 0)
        exhibitorId = intent.getLongExtra("ExhibitorID", 0)

        notes = findViewById(R.id.notes)
        notes.addTextChangedListener(object : TextWatcher {
            // Any change sets the flag, including the one setText makes while loading; loadNotes
            // clears it afterwards.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                userHasChangedNotes = true
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {    }

            override fun afterTextChanged(s: Editable) {    }
        })
    }

    override fun onResume() {
        super.onResume()
        if (contextInvalid) {
            finish()
            return
        }

        loadNotes()
        scheduleNextAutosave()
    }

    override fun onPause() {
        // Stop the autosave loop; onResume starts a new one.
        saveHandler.removeCallbacksAndMessages(null)
        saveNotesIfNecessary()
        super.onPause()
    }

    private fun loadNotes() {
        // Pending edits are kept rather than replaced by the stored text.
        if (userHasChangedNotes) {
            return
        }

        if (sessionId != 0L) {
            val session = ESApp.instance.daoSession.sessionDao.load(sessionId)
            if (session != null) {
                notes.setText(session.notes)
            }

        } else if (exhibitorId != 0L) {
            val exhibitor = ESApp.instance.daoSession.exhibitorDao.load(exhibitorId)
            if (exhibitor != null) {
                notes.setText(exhibitor.notes)
            }
        }

        // Needed because setText above fires onTextChanged. Without this reset, the loaded text
        // would count as an edit and be written back on the next save.
        userHasChangedNotes = false
    }

    private fun saveNotesIfNecessary() {
        // There is nothing to write when the text is unchanged or no record ID was given, and in
        // that case the flag stays as it is.
        if (!userHasChangedNotes || (sessionId == 0L && exhibitorId == 0L)) {
            return
        }

        // The record is loaded fresh before its notes are set and updated. If the load returns
        // null, nothing is written, yet the flag is still cleared below.
        if (sessionId != 0L) {
            val session = ESApp.instance.daoSession.sessionDao.load(sessionId)
            if (session != null) {
                session.notes = notes.text.toString()
                ESApp.instance.daoSession.sessionDao.update(session)
            }

        } else if (exhibitorId != 0L) {
            val exhibitor = ESApp.instance.daoSession.exhibitorDao.load(exhibitorId)
            if (exhibitor != null) {
                exhibitor.notes = notes.text.toString()
                ESApp.instance.daoSession.exhibitorDao.update(exhibitor)
            }
        }

        userHasChangedNotes = false
    }

    private fun scheduleNextAutosave() {
        // Runs after 60 * 1000 = 60000 ms and then re-posts itself, so one loop keeps running
        // until onPause removes the pending callback. Each onResume starts a fresh loop.
        saveHandler.postDelayed({
            saveNotesIfNecessary()
            scheduleNextAutosave()

        }, (60 * 1000).toLong())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.note_entry, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                close()
                return true
            }

            R.id.done -> {
                close()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Hides the keyboard before finishing; onPause then performs the final save.
     */
    private fun close() {
        Extensions.dismissKeyboard(this, notes)
        finish()
    }
}
