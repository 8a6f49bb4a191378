package com.telrerix.eventsential.export

import android.content.Context

import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.model.TextFormat

class NotesExporter(val context: Context) {

    /**
     * The user's notebook: the notes on the sessions, then those on the exhibitors. Items without
     * notes add nothing, so the result may be blank.
     */
    fun exportAllNotes(sessions: List<Session>, exhibitors: List<Exhibitor>, format: TextFormat): StringBuilder {
        val notes = SessionExporter(context).export(
            list = sessions,
            format = format,
            notes = StringBuilder(),
            contextTitle = null,
            contextDate = null
        )
        return ExhibitorExporter(context).export(list = exhibitors, format = format, notes = notes)
    }
}
