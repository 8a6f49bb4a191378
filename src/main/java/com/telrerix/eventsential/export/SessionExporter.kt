package com.telrerix.eventsential.export

import android.content.Context
import android.content.Intent

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.dao.SessionSpeakerDao
import com.telrerix.eventsential.greendao.dao.SpeakerDao
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat
import java.util.Date

class SessionExporter(val context: Context) {

    /**
     * Appends one session to the given builder, or a new one, and returns it: name, date and
     * times, location, speakers and description. With no formats given it uses the full date and
     * short time of the default locale.
     */
    fun export(
        session: Session,
        textFormat: TextFormat,
        stringBuilder: StringBuilder?,
        dateFormat: DateFormat?,
        timeFormat: DateFormat?
    ): StringBuilder {
        val sb = (stringBuilder ?: StringBuilder()).startEntry(textFormat)
        sb.appendTitle(session.name, textFormat)
            .appendTimes(
                session.startTime, session.endTime,
                dateFormat ?: DateFormat.getDateInstance(DateFormat.FULL),
                timeFormat ?: DateFormat.getTimeInstance(DateFormat.SHORT),
                textFormat
            )
            .appendField(session.location, textFormat)
        val speakerNames = findSpeakerNames(session)
        if (speakerNames.isNotEmpty()) {
            // The label is the event's own word for speakers, e.g. "Presenters: Ann Ames, Bo Berg".
            val label = EventTerminologyHelper.getSpeakerName(context, EventTerminologyHelper.TerminologyStyle.COLLECTIVE)
            sb.appendField("$label: ${speakerNames.joinToString(", ")}", textFormat)
        }
        return sb.appendHtmlField(session.aboutContent, textFormat)
    }

    /**
     * Appends every session as the single export does, ordered by start time and then name
     * (missing values first).
     */
    fun export(
        list: List<Session>,
        format: TextFormat,
        stringBuilder: StringBuilder?,
        dateFormat: DateFormat?,
        timeFormat: DateFormat?
    ): StringBuilder {
        var sb = stringBuilder ?: StringBuilder()
        for (session in list.sortedWith(compareBy<Session>({ it.startTime }, { it.name }))) {
            sb = export(session, format, sb, dateFormat, timeFormat)
        }
        return sb
    }

    /**
     * Appends the notes of every session, ordered like the session list. A context title and
     * date, when given, head them on one line.
     */
    fun export(
        list: List<Session>,
        format: TextFormat,
        notes: StringBuilder?,
        contextTitle: String?,
        contextDate: Date?
    ): StringBuilder {
        val sb = notes ?: StringBuilder()
        val heading = listOfNotNull(
            contextTitle?.takeIf { it.isNotBlank() },
            contextDate?.let { DateFormat.getDateInstance(DateFormat.FULL).format(it) }
        )
        if (heading.isNotEmpty()) {
            sb.startEntry(format).appendTitle(heading.joinToString(", "), format)
        }
        for (session in list.sortedWith(compareBy<Session>({ it.startTime }, { it.name }))) {
            exportNotes(session, format, sb)
        }
        return sb
    }

    /**
     * Appends the session's name and the user's notes on it. A session without notes adds
     * nothing.
     */
    fun exportNotes(session: Session, format: TextFormat, stringBuilder: StringBuilder): StringBuilder {
        if (session.notes.isNullOrBlank()) {
            return stringBuilder
        }
        return stringBuilder.startEntry(format)
            .appendTitle(session.name, format)
            .appendField(session.notes, format)
    }

    /**
     * Opens a calendar app's event editor, prefilled with the session. Times are epoch
     * milliseconds. The description is the session's text without markup and the user's notes,
     * a blank line apart.
     */
    fun exportCalendarEvent(session: Session): Intent {
        val calendarIntent = Intent()
        calendarIntent.action = Intent.ACTION_EDIT
        calendarIntent.type = "vnd.android.cursor.item/event"
        val title = session.name
        if (!title.isNullOrBlank()) {
            calendarIntent.putExtra("title", Tools.fromHtml(title).toString())
        }
        session.startTime?.let { calendarIntent.putExtra("beginTime", it.time) }
        session.endTime?.let { calendarIntent.putExtra("endTime", it.time) }
        val location = session.location
        if (!location.isNullOrBlank()) {
            calendarIntent.putExtra("eventLocation", Tools.fromHtml(location).toString())
        }
        val description = listOfNotNull(
            session.aboutContent?.takeIf { it.isNotBlank() }?.let { Tools.fromHtml(it).toString().trim() },
            session.notes?.takeIf { it.isNotBlank() }?.trim()
        ).joinToString("\n\n")
        if (description.isNotEmpty()) {
            calendarIntent.putExtra("description", description)
        }
        return calendarIntent
    }

    // The session's active speakers by last and then first name, as the session screen lists them.
    // A speaker without a display name is named by first and last name.
    private fun findSpeakerNames(session: Session): List<String> {
        val daoSession = ESApp.instance.daoSession
        val speakerIds = daoSession.sessionSpeakerDao.queryBuilder()
            .where(SessionSpeakerDao.Properties.SessionId.eq(session.id))
            .list()
            .map { it.speakerId }
        if (speakerIds.isEmpty()) {
            return emptyList()
        }
        return daoSession.speakerDao.queryBuilder()
            .where(SpeakerDao.Properties.Id.`in`(speakerIds), SpeakerDao.Properties.IsActive.eq(true))
            .orderAsc(SpeakerDao.Properties.LastName, SpeakerDao.Properties.FirstName)
            .list()
            .map { speaker ->
                val name = speaker.name
                if (name.isNullOrBlank() || name == "null") listOfNotNull(speaker.firstName, speaker.lastName).joinToString(" ") else name
            }
    }
}
