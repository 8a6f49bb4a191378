/*
 * Runs logged-out scripts through Summit.run that write notes and share items. Each share is
 * checked as the intent a chooser carried out of the app, unwrapped with Agenda.chosen, in the
 * order the shares happened. Plain text joins fields with newlines. Formatted output bolds titles
 * and uses <br/> between fields. Each test's appointment comes from standDuty, which inserts it
 * straight into the DAO in the middle of the script.
 */
package com.telrerix.eventsential.schedule

import android.content.Intent
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AppointmentDetailActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.event.Summit
import com.telrerix.eventsential.greendao.Appointment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.Date
import java.util.UUID

/** Notes on a session and an exhibitor, and items shared as text through the format dialog. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Summit.PHONE)
class NotesAndSharingTest {
    private val app get() = ESApp.instance

    /** An empty notebook is refused; notes on a session and an exhibitor are saved, shared alone and all together. */
    @Test
    fun writeNotesAndExportThem() {
        // The first "Share All Notes" runs before any note exists and must be refused. Each note
        // typed is in the database after leaving its editor with "back".
        val run = Summit.run("menu Schedule", "menu Share All Notes", "tap Opening Keynote", "tap Add a note", "type notes Ask about kelp",
                "back", "menu Share Notes", "tap Plain text", "back", "menu Exhibitors", "tap Tidewater Instruments", "tap Add a note",
                "type notes Price list for sensors", "back", "back", "menu Schedule", "menu Share All Notes", "tap Formatted")
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ErrorEmptyNotebook)))
        assertEquals("Ask about kelp", app.daoSession.sessionDao.load(100101L).notes)
        assertEquals("Price list for sensors", app.daoSession.exhibitorDao.load(100301L).notes)
        // Two shares left the app: the session's note alone in plain text, then all notes
        // formatted.
        val (one, all) = run.host.outside.map { Agenda.chosen(it) }
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "Opening Keynote\nAsk about kelp"), listOf(one.action, one.type, one.getStringExtra(Intent.EXTRA_TEXT)))
        // In the formatted output, entries are separated by an empty <br/><br/> and each title is
        // bold.
        assertEquals(listOf("text/html", "<b>Opening Keynote</b><br/>Ask about kelp<br/><br/><b>Tidewater Instruments</b><br/>Price list for sensors"),
                listOf(all.type, all.getStringExtra(Intent.EXTRA_TEXT)))
        assertTrue(run.host.top is EventMainActivity)
    }

    /** My schedule (a session and an appointment), all sessions a visitor may see, and one session, each as text. */
    @Test
    fun shareSessionsAndMyScheduleAsText() {
        // standDuty runs after the first "Share My Schedule", so that attempt sees an empty
        // personal schedule and shows the toast checked below.
        val run = Summit.run(sequence {
            yieldAll(listOf("menu Schedule", "menu Share My Schedule"))
            standDuty()
            // The sessionToggle tap adds the keynote to my schedule, so the shared schedule holds
            // that session and then the inserted appointment.
            yieldAll(listOf("tap sessionToggle", "menu Share My Schedule", "tap Plain text", "menu Share All sessions", "tap Formatted",
                    "tap Closing Panel", "menu Share", "tap Plain text"))
        })
        // The message's "[sessions]" placeholder is filled with "sessions" before it is compared.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ScheduleNoItemsPersonal).replace("[sessions]", "sessions")))
        val (mine, all, one) = run.host.outside.map { Agenda.chosen(it).getStringExtra(Intent.EXTRA_TEXT)!! }
        // The ".+" lines match the date and time text, so the regex does not depend on locale or
        // time zone. Entries are separated by a blank line.
        assertTrue(mine, Regex("^Opening Keynote\n.+\nMain Hall\nSpeakers: Maya Chen\nOpening Keynote\\.\n\nStand duty\n.+\nHall B\nBring badges$").matches(mine))
        // The bold titles in order list the sessions a visitor may see. The locked session is not
        // among them.
        assertEquals(listOf("Opening Keynote", "Ocean Data Workshop", "Workshop A: Sensors", "Workshop B: Models", "Closing Panel"),
                Regex("<b>([^<]+)</b>").findAll(all).map { it.groupValues[1] }.toList())
        assertTrue(one, Regex("^Closing Panel\n.+\nMain Hall\nSpeakers: Maya Chen, Lena Vogel\nClosing Panel\\.$").matches(one))
        assertTrue(run.host.top is SessionDetailActivity)
    }

    /** A speaker, an exhibitor, a list item and an appointment, each as text in the format chosen. */
    @Test
    fun shareSpeakersExhibitorsListItemsAndAppointmentsAsText() {
        val run = Summit.run(sequence {
            yieldAll(listOf("menu Speakers", "tap Maya Chen", "menu Share", "tap Plain text", "back", "menu Exhibitors", "tap Tidewater Instruments",
                    "menu Share", "tap Formatted", "back", "menu Posters", "tap Kelp forest carbon budgets", "menu Share", "tap Plain text", "back"))
            standDuty()
            yieldAll(listOf("menu Schedule", "tap Stand duty", "menu Share", "tap Plain text"))
        })
        // Four shares left the app, one per item, in script order.
        val (speaker, exhibitor, item, appointment) = run.host.outside.map { Agenda.chosen(it).getStringExtra(Intent.EXTRA_TEXT)!! }
        assertEquals("Maya Chen\nDirector\nPort Allen Ocean Lab\nMaya Chen works at Port Allen Ocean Lab.", speaker)
        assertEquals("<b>Tidewater Instruments</b><br/>Stand A1<br/>https://tidewater.example.com<br/>stand@tidewater.example.com<br/>" +
                "Sensors for every depth.", exhibitor)
        // The second line matches a weekday, a comma and the rest of the start, then " -- " and
        // the end.
        assertTrue(item, Regex("^Kelp forest carbon budgets\n\\w+, .+ -- .+$").matches(item))
        assertTrue(appointment, Regex("^Stand duty\n\\w+, .+ -- .+\nHall B\nBring badges$").matches(appointment))
        assertTrue(run.host.top is AppointmentDetailActivity)
    }

    /** An appointment in the last hour of the summit. */
    private fun standDuty() {
        // The appointment fills the last hour of event 1001, ending at the event's end date.
        val end = app.daoSession.eventDao.load(1001L).endDate
        // A fresh UUID for each insert keeps client identifiers distinct when both tests call
        // this.
        app.daoSession.appointmentDao.insert(Appointment(null, UUID.randomUUID().toString(), null, 1001L, "Stand duty", "Bring badges",
                "Hall B", Date(end.time - 3600000), end, null, null, true, false, Date(), false))
    }
}
