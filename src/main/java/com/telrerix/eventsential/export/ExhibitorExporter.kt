package com.telrerix.eventsential.export

import android.content.Context

import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.EventTerminologyHelper

class ExhibitorExporter(val context: Context) {

    /**
     * Appends one exhibitor to the builder and returns it: name, booth (in the event's own words,
     * e.g. "Booth 12"), website, email, phone and description.
     */
    fun export(exhibitor: Exhibitor, format: TextFormat, sb: StringBuilder): StringBuilder {
        sb.startEntry(format).appendTitle(exhibitor.name, format)
        val booth = exhibitor.booth
        if (!booth.isNullOrBlank()) {
            val boothLabel = EventTerminologyHelper.getExhibitorPropertyBooth(context) ?: ""
            sb.appendField(context.getString(R.string.ExhibitorBooth).replace("[Booth]", boothLabel).replace("[boothNumber]", booth), format)
        }
        return sb.appendField(exhibitor.url, format)
            .appendField(exhibitor.email, format)
            .appendField(exhibitor.phone, format)
            .appendHtmlField(exhibitor.aboutContent, format)
    }

    /**
     * Appends the notes of every exhibitor, by name, each as exportNotes() writes it.
     */
    fun export(list: List<Exhibitor>, format: TextFormat, notes: StringBuilder): StringBuilder {
        for (exhibitor in list.sortedWith(compareBy<Exhibitor> { it.name })) {
            exportNotes(exhibitor, format, notes)
        }
        return notes
    }

    /**
     * Appends the exhibitor's name and the user's notes on it. An exhibitor without notes adds
     * nothing.
     */
    fun exportNotes(exhibitor: Exhibitor, format: TextFormat, sb: StringBuilder): StringBuilder {
        if (exhibitor.notes.isNullOrBlank()) {
            return sb
        }
        return sb.startEntry(format)
            .appendTitle(exhibitor.name, format)
            .appendField(exhibitor.notes, format)
    }
}
