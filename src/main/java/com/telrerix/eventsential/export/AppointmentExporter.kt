/*
 * Turns Appointment records into share text, either HTML or plain, and into a calendar edit
 * Intent. The single-item export appends one entry to a StringBuilder and returns it. The list
 * export sorts the items and feeds them one by one through the single-item export, sharing one
 * builder and one pair of formats, so all entries end up in one text. A null builder or null
 * format is replaced by a new builder or by the default-locale FULL date style or SHORT time
 * style.
 */
package com.telrerix.eventsential.export

import android.content.Context
import android.content.Intent

import com.telrerix.eventsential.greendao.Appointment
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat

class AppointmentExporter(val context: Context) {

    /**
     * Returns the builder it wrote into, either the one passed in or a new one, so callers can
     * keep appending.
     */
    fun export(
        item: Appointment,
        textFormat: TextFormat,
        stringBuilder: StringBuilder?,
        dateFormat: DateFormat?,
        timeFormat: DateFormat?
    ): StringBuilder {
        var stringBuilder = stringBuilder
        if (stringBuilder == null) {
            stringBuilder = StringBuilder()
        }
        var dateFormat = dateFormat
        if (dateFormat == null) {
            dateFormat = DateFormat.getDateInstance(DateFormat.FULL)
        }
        var timeFormat = timeFormat
        if (timeFormat == null) {
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        }

        // A blank line parts it from an entry already in the builder (My Schedule puts sessions and
        // appointments in one text).
        stringBuilder.startEntry(textFormat)
        val startTime = item.startTime
        val endTime = item.endTime
        val itemDetails = item.aboutContent
        val location = item.location
        val appointmentName = item.name

        // HTML gets a bold name and an en dash. Every other TextFormat takes the plain branch.
        when (textFormat) {
            TextFormat.HTML -> {
                stringBuilder.append("<b>")
                    .append(appointmentName)
                    .append("</b>")
                // The layout is the name; then a line with the date, a space and the start time;
                // then an optional " – end" on that same line; then location and details, each on
                // its own line. Blank or null parts are skipped.
                if (startTime != null) {
                    Extensions.appendLinebreak(stringBuilder, textFormat)
                    stringBuilder.append(dateFormat.format(startTime))
                        .append(" ")
                        .append(Tools.fromHtml(timeFormat.format(startTime)))
                }
                // The end time is not guarded by startTime. With no start, it follows the name
                // directly, for example "Name – 10:30 AM".
                if (endTime != null) {
                    // fromHtml turns the entity into an en dash character, so the builder holds
                    // the character rather than the entity text.
                    stringBuilder.append(Tools.fromHtml(" &ndash; "))
                        .append(timeFormat.format(endTime))
                }
                if (!location.isNullOrBlank()) {
                    Extensions.appendLinebreak(stringBuilder, textFormat)
                    stringBuilder.append(location)
                }
                if (!itemDetails.isNullOrBlank()) {
                    Extensions.appendLinebreak(stringBuilder, textFormat)
                    // Details go in as they are, so any markup in them stays part of the HTML
                    // text.
                    stringBuilder.append(itemDetails)
                }
            }
            else -> {
                stringBuilder.append(appointmentName)
                if (startTime != null) {
                    Extensions.appendLinebreak(stringBuilder, textFormat)
                    stringBuilder.append(dateFormat.format(startTime))
                        .append(" ")
                        .append(timeFormat.format(startTime))
                }
                if (endTime != null) {
                    // Example: a start at 9:00 AM and an end at 10:30 AM give "<date> 9:00 AM --
                    // 10:30 AM".
                    stringBuilder.append(" -- ")
                        .append(timeFormat.format(endTime))
                }
                if (!location.isNullOrBlank()) {
                    Extensions.appendLinebreak(stringBuilder, textFormat)
                    stringBuilder.append(location)
                }
                if (!itemDetails.isNullOrBlank()) {
                    Extensions.appendLinebreak(stringBuilder, textFormat)
                    // Plain text strips markup from the details by rendering them and keeping only
                    // the text.
                    stringBuilder.append(Tools.fromHtml(itemDetails).toString())
                }
            }
        }
        return stringBuilder
    }

    /**
     * Null arguments are resolved here once, so every entry uses the same builder and formats.
     */
    fun export(
        items: List<Appointment>,
        textFormat: TextFormat,
        stringBuilder: StringBuilder?,
        dateFormat: DateFormat?,
        timeFormat: DateFormat?
    ): StringBuilder {
        var stringBuilder = stringBuilder
        if (stringBuilder == null) {
            stringBuilder = StringBuilder()
        }
        var dateFormat = dateFormat
        if (dateFormat == null) {
            dateFormat = DateFormat.getDateInstance(DateFormat.FULL)
        }
        var timeFormat = timeFormat
        if (timeFormat == null) {
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        }

        // Sorted by start time, then name. Null values sort first.
        for (appointment in items.sortedWith(compareBy<Appointment>({ it.startTime }, { it.name }))) {
            // The returned builder is the same object, so each appointment is appended after the
            // one before it.
            stringBuilder = export(appointment, textFormat, stringBuilder, dateFormat, timeFormat)
        }
        return stringBuilder
    }

    /**
     * Builds an ACTION_EDIT intent with the calendar event item type, so a calendar app opens a
     * prefilled new event. Each extra is added only when its value exists.
     */
    fun exportCalendarEvent(item: Appointment): Intent {
        val calendarIntent = Intent()
        calendarIntent.action = Intent.ACTION_EDIT
        calendarIntent.type = "vnd.android.cursor.item/event"
        val title = item.name
        // The literal text "null" counts as empty, and so does a blank title. Otherwise the title
        // is stripped of markup.
        if (!title.isNullOrBlank() && title != "null") {
            calendarIntent.putExtra(
                "title",
                Tools.fromHtml(title).toString()
            )
        }
        val startTime = item.startTime
        if (startTime != null) {
            // Date.time gives epoch milliseconds.
            calendarIntent.putExtra("beginTime", startTime.time)
        }
        val endTime = item.endTime
        if (endTime != null) {
            calendarIntent.putExtra("endTime", endTime.time)
        }
        val location = item.location
        if (!location.isNullOrBlank() && location != "null") {
            calendarIntent.putExtra(
                "eventLocation",
                Tools.fromHtml(location).toString()
            )
        }
        // The description is aboutContent, then notes, with a blank line between them. For
        // example, "Bring slides" and "Room 4" give "Bring slides\n\nRoom 4". If only one of them
        // is present, it is used alone.
        var description = ""
        var notes = item.aboutContent
        if (!notes.isNullOrBlank() && notes != "null") {
            description += notes
        }
        notes = item.notes
        if (!notes.isNullOrBlank()) {
            if (description.isNotBlank()) {
                description += "\n\n"
            }
            description += notes
        }
        // When both parts are blank, no description extra is added.
        if (description.isNotBlank()) {
            calendarIntent.putExtra("description", description)
        }
        return calendarIntent
    }
}
