package com.telrerix.eventsential.export

import android.content.Context

import com.telrerix.eventsential.greendao.Speaker
import com.telrerix.eventsential.model.TextFormat

class SpeakerExporter(val context: Context) {

    /**
     * Appends the speaker to the builder and returns it: name, title, company, email, phone,
     * website and biography. A speaker without a display name is named by first and last name.
     */
    fun export(speaker: Speaker, format: TextFormat, sb: StringBuilder): StringBuilder {
        val displayName = speaker.name
        val name = if (displayName.isNullOrBlank() || displayName == "null") {
            listOfNotNull(speaker.firstName, speaker.lastName).joinToString(" ")
        } else {
            displayName
        }
        return sb.startEntry(format)
            .appendTitle(name, format)
            .appendField(speaker.title, format)
            .appendField(speaker.company, format)
            .appendField(speaker.email, format)
            .appendField(speaker.phone, format)
            .appendField(speaker.websiteUrl, format)
            .appendHtmlField(speaker.bio, format)
    }
}
