/*
 * Checks the plain-text form that SessionExporter gives for one session: its name, date and time
 * range, location, active speakers ordered by last name, and its about text without the HTML tags.
 * The test first writes the session, three speakers and their session links into the app's
 * database through daoSession. The exporter then reads them from there. It gets UTC date and time
 * formatters, so the expected string is the same on any machine's time zone.
 */
package com.telrerix.eventsential.export

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.SessionSpeaker
import com.telrerix.eventsential.greendao.Speaker
import com.telrerix.eventsential.model.TextFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SessionExporterTest {

    @Test
    fun plainTextNamesTheActiveSpeakersByLastName() {
        val db = ESApp.instance.daoSession
        val session = Session().apply {
            id = 7L; eventId = 42L; name = "Keynote"; location = "Main Hall"; isActive = true
            startTime = Date(1714726800000L); endTime = Date(1714730400000L) // 3 May 2024, 9:00-10:00 UTC
            aboutContent = "<p>Opening <b>talk</b></p>"
        }
        db.sessionDao.insert(session)
        // Berg is linked before Ames, and Cole is inactive. So the expected "Ann Ames, Bo Berg"
        // tests both the last-name order and the isActive filter.
        for (speaker in listOf(speaker(1L, "Bo", "Berg", true), speaker(2L, "Ann", "Ames", true), speaker(3L, "Cy", "Cole", false))) {
            db.speakerDao.insert(speaker)
            db.sessionSpeakerDao.insert(SessionSpeaker(null, 7L, speaker.id, 0))
        }
        // Both formatters pin UTC and Locale.US. With them, 1714726800000 ms renders as "Friday, 3
        // May 2024" with "EEEE, d MMMM yyyy" and as "9:00" with "H:mm", and the end time renders
        // as "10:00".
        val utc = TimeZone.getTimeZone("UTC")
        val dates = SimpleDateFormat("EEEE, d MMMM yyyy", Locale.US).apply { timeZone = utc }
        val times = SimpleDateFormat("H:mm", Locale.US).apply { timeZone = utc }

        val text = SessionExporter(ESApp.instance).export(session, TextFormat.PLAINTEXT, null, dates, times).toString()

        assertEquals(
            "Keynote\nFriday, 3 May 2024 9:00 -- 10:00\nMain Hall\nSpeakers: Ann Ames, Bo Berg\nOpening talk",
            text
        )
    }

    /**
     * Each speaker is in event 42, the same event as the session, and isActive decides whether the
     * export names it.
     */
    private fun speaker(id: Long, first: String, last: String, active: Boolean) = Speaker().apply {
        this.id = id; eventId = 42L; firstName = first; lastName = last; isActive = active
    }
}
