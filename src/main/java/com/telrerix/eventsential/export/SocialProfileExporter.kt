package com.telrerix.eventsential.export

import android.content.Context

import com.telrerix.eventsential.model.TextFormat

class SocialProfileExporter(val context: Context) {

    /**
     * Appends a person's contact card to the builder and returns it: name, title, company,
     * email, phone, then the notes (one "Label: value" per line). Blank fields add no line.
     */
    fun export(
        name: String?,
        title: String?,
        company: String?,
        email: String?,
        phone: String?,
        notes: String?,
        format: TextFormat,
        sb: StringBuilder
    ): StringBuilder {
        return sb.startEntry(format)
            .appendTitle(name, format)
            .appendField(title, format)
            .appendField(company, format)
            .appendField(email, format)
            .appendField(phone, format)
            .appendField(notes, format)
    }
}
