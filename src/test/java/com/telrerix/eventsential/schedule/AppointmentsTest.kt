/*
 * Drives the app through Summit.run scripts of text steps such as "menu", "tap" and "type", and
 * then inspects what the run leaves behind. That covers the transcript, the activity on top, the
 * intents that left the app, the local DAO tables and, in the first test, the stub server's
 * agenda. Scripts built with sequence { } can run Kotlin code between steps, because the code
 * after a yield runs only once the runner has carried out that step. Only the first test logs in,
 * as JON through Agenda.run. The others run logged out.
 */
package com.telrerix.eventsential.schedule

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AppointmentEditActivity
import com.telrerix.eventsential.activity.CustomListDetailActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.event.Summit
import com.telrerix.eventsential.model.AgendaResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** My own appointments, and sessions, appointments and list items put into the calendar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Summit.PHONE)
class AppointmentsTest {
    /**
     * A getter rather than a stored value, so each read returns the application of the test that
     * is currently running.
     */
    private val app get() = ESApp.instance

    /** An appointment added with the pickers shows in the schedule, goes to the calendar, is edited and deleted; the server follows. */
    @Test
    fun addEditAndDeleteAnAppointment() {
        // Each time button opens a date picker and then a time picker, and both are accepted
        // unchanged. The asserts at the calendar check show the result: the event's start, and one
        // hour later.
        val run = Agenda.run(Agenda.JON, sequence {
            yieldAll(listOf("menu Schedule", "menu Add", "type title Lunch with Ben", "type location Harbor Cafe",
                    "type notes Bring the prototype", "tap startButton", "tap OK", "tap OK", "tap endButton", "tap OK", "tap OK", "menu Save",
                    "tap Lunch with Ben", "menu Add to Calendar", "tap Edit", "type title Lunch with Ben and Cleo", "menu Save", "tap Delete"))
            // the prompt's title is "Delete" too: its button
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The extra "screen" step records the schedule after the deletion into the transcript.
            yield("screen")
        })
        // This slice covers what the schedule showed between the first save and opening the new
        // appointment.
        val added = run.transcript.substringAfter("> menu Save").substringBefore("> tap Lunch with Ben")
        assertTrue(added, added.contains("Harbor Cafe | Lunch with Ben"))
        // substringAfterLast selects the second "menu Save", which belongs to the edit.
        val edited = run.transcript.substringAfterLast("> menu Save").substringBefore("> tap Delete")
        assertTrue(edited, edited.contains("Lunch with Ben and Cleo") && edited.contains("Bring the prototype"))

        // The expected begin time is event 1001's start date, and the end is 3600000 ms later.
        val start = app.daoSession.eventDao.load(1001L).startDate.time
        // Only the calendar chooser left the app, so single() holds. Agenda.chosen unwraps the
        // chooser to reach the calendar intent.
        val calendar = Agenda.chosen(run.host.outside.single())
        assertEquals(Intent.ACTION_EDIT, calendar.action)
        assertEquals("vnd.android.cursor.item/event", calendar.type)
        // The calendar intent was sent before the edit, so it still carries the original title.
        assertEquals(listOf("Lunch with Ben", start, start + 3600000, "Harbor Cafe", "Bring the prototype"),
                listOf("title", "beginTime", "endTime", "eventLocation", "description").map { calendar.extras!!.get(it) })

        assertTrue(run.host.top is EventMainActivity)
        assertFalse(run.host.screen().contains("Lunch with Ben"))
        // The deleted appointment remains as one local row with isActive false and the edited
        // name.
        val stored = app.daoSession.appointmentDao.loadAll().single()
        assertEquals(listOf("Lunch with Ben and Cleo", false), listOf(stored.name, stored.isActive))
        // The server's copy is found by clientIdentifier, compared ignoring case. It must show the
        // edit, the notes and the inactive state.
        val server = (NetworkDelegate.reconcileAgenda(app, 1001L, Agenda.token(), "").data as AgendaResponse).appointments
                .single { it.clientIdentifier.equals(stored.clientIdentifier, true) }
        assertEquals(listOf("Lunch with Ben and Cleo", "Bring the prototype", false), listOf(server.name, server.aboutContent, server.isActive))
    }

    /** The end chosen before the start is refused, and nothing is stored. */
    @Test
    fun anEndBeforeTheStartIsRefused() {
        // Runs logged out, with no account.
        val run = Summit.run(sequence {
            // The end is accepted with its default date and time. The start's time is then moved
            // to 11:00 in the time dialog, which the test expects to fall after that end.
            yieldAll(listOf("menu Schedule", "menu Add", "type title Late start", "type location Room 9",
                    "tap endButton", "tap OK", "tap OK", "tap startButton", "tap OK"))
            (ShadowDialog.getLatestDialog() as TimePickerDialog).updateTime(11, 0)
            yieldAll(listOf("tap OK", "menu Save"))
        })
        // Saving is refused with the ErrorSwappedTimes toast, the editor stays open, and no
        // appointment row is written.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ErrorSwappedTimes)))
        assertTrue(run.host.top is AppointmentEditActivity)
        assertEquals(0L, app.daoSession.appointmentDao.count())
    }

    /** A session and its related list item go to the calendar with their title, times, place and description. */
    @Test
    fun putASessionAndAListItemIntoTheCalendar() {
        val run = Summit.run("menu Schedule", "tap Opening Keynote", "menu Add to Calendar", "tap Kelp forest carbon budgets",
                "menu Add to Calendar")
        assertTrue(run.host.top is CustomListDetailActivity)
        // Two intents left the app, in tap order: the session's first, then the list item's.
        val (session, poster) = run.host.outside.map { Agenda.chosen(it) }
        val keynote = app.daoSession.sessionDao.load(100101L)
        assertEquals(listOf(Intent.ACTION_EDIT, "vnd.android.cursor.item/event", "Opening Keynote", keynote.startTime.time,
                keynote.endTime.time, "Main Hall", "Opening Keynote."),
                listOf(session.action, session.type) + listOf("title", "beginTime", "endTime", "eventLocation", "description").map { session.extras!!.get(it) })
        val item = app.daoSession.customListItemDao.load(100801L)
        // For the list item only the action, title and times are compared.
        assertEquals(listOf(Intent.ACTION_EDIT, "Kelp forest carbon budgets", item.startTime.time, item.endTime.time),
                listOf(poster.action) + listOf("title", "beginTime", "endTime").map { poster.extras!!.get(it) })
    }
}
