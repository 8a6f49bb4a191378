/*
 * Shows one appointment, read by id from the DAO, and lets the user edit, delete or share it.
 * onCreate reads the id, and onResume registers a schedule-update receiver and calls loadDetails.
 * loadDetails fills the views, or hides them when the appointment is missing or inactive. Delete
 * and share both work on the appointment cached by getAppointment. Deletion asks for confirmation,
 * deactivates the appointment and reloads a ScheduleFragment found by tag. Sharing sends an HTML
 * or plain-text summary, or a calendar-event intent. setAppointmentId switches the shown
 * appointment and clears the cache.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AppointmentEditActivity
import com.telrerix.eventsential.databinding.FragmentAppointmentdetailBinding
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.AppointmentExporter
import com.telrerix.eventsential.greendao.Appointment
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import timber.log.Timber

class AppointmentDetailFragment : BaseFragment() {
    /**
     * Created once in onCreate. It is registered in onResume and unregistered in onPause, so it
     * only receives broadcasts while the fragment is resumed.
     */
    private lateinit var receiver: ScheduleUpdateReceiver

    private var _binding: FragmentAppointmentdetailBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    /**
     * A value of 0 means no appointment, and both loadDetails and the receiver return early for
     * it.
     */
    private var appointmentId: Long? = 0L
    private var _appointment: Appointment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize arguments
        if (arguments != null) {
            // getLong gives 0 when the key is absent, which leaves the detail view unfilled.
            appointmentId = requireArguments().getLong("AppointmentID")
        }

        receiver = ScheduleUpdateReceiver()

        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAppointmentdetailBinding.inflate(inflater, container, false)
        val view: View = binding.root

        binding.edit.setOnClickListener(View.OnClickListener {
            val intent = Intent(lifecycleActivity, AppointmentEditActivity::class.java)
            intent.putExtra("AppointmentID", appointmentId)
            // When the edit screen closes, onResume runs loadDetails again, so the edited values
            // are shown.
            startActivityForResult(intent, Constants.REQUEST_CODE_EDIT)
        })

        binding.delete.setOnClickListener(View.OnClickListener {
            displayDeletePrompt()
        })

        return view
    }

    override fun onResume() {
        super.onResume()
        lifecycleActivity?.registerReceiver(receiver, IntentFilter("RD_Palermo_ScheduleUpdated"))
        // The branding colour is applied again on every resume, before the details are loaded.
        binding.edit.setTextColor(brandingColor)
        binding.delete.setTextColor(brandingColor)
        loadDetails()
    }

    override fun onPause() {
        lifecycleActivity?.unregisterReceiver(receiver)
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the view hierarchy isn't kept alive after the view is destroyed.
        _binding = null
    }

    /**
     * Loads once and caches the result for delete and share. loadDetails refreshes the cache,
     * setAppointmentId clears it.
     */
    private fun getAppointment(): Appointment? {
        if (_appointment == null) {
            _appointment = ESApp.instance.daoSession.appointmentDao.load(appointmentId)
        }
        return _appointment
    }

    fun loadDetails() {
        // Returns without touching any view when there is no activity, no selected event, or the
        // id is 0.
        val activity = lifecycleActivity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        if (appointmentId == 0L) {
            return
        }
        // Read straight from the DAO, not the cache, so edits and deactivation made elsewhere are
        // seen; the cache then holds it, so delete and share act on the edited appointment.
        val appointment = ESApp.instance.daoSession.appointmentDao.load(appointmentId)
        _appointment = appointment
        // An appointment that is missing or deactivated, as after a delete, hides the content. On
        // a phone the hosting activity also finishes, while in tablet mode the pane stays empty.
        if (appointment == null || !appointment.isActive) {
            Extensions.hide(binding.scrollView)
            if (!ESApp.instance.isTabletMode()) {
                activity.finish()
            }
            return
        }
        Extensions.show(binding.scrollView)
        binding.title.text = appointment.name
        val dateFormat = DateFormat.getDateInstance(DateFormat.FULL)
        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        val shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
        val dayFormat = SimpleDateFormat("E", Locale.getDefault())
        // Every formatter uses the event's display zone, so times read as they are at the event
        // and not in the device's zone.
        val eventTz = Tools.getEventDisplayTimezone(activity, event)
        dateFormat.timeZone = eventTz
        timeFormat.timeZone = eventTz
        shortDateFormat.timeZone = eventTz
        dayFormat.timeZone = eventTz
        val date = dateFormat.format(appointment.startTime)
        val startTime = timeFormat.format(appointment.startTime)
        val endTime = timeFormat.format(appointment.endTime)
        val tzDisplay = Tools.getTimeZoneLabel(eventTz, appointment.startTime)
        // fromHtml turns &ndash; into a dash, e.g. "9:00 AM – 10:00 AM" plus the zone label.
        val subtitle = date + "\n" + Tools.fromHtml("$startTime &ndash; $endTime $tzDisplay")
        var description = subtitle
        val loc = appointment.location
        // The location is added on its own line only when it isn't blank and isn't the literal
        // text "null".
        if (loc != null && !loc.isBlank() && appointment.location != "null") {
            description = subtitle + "\n" + appointment.location
        }
        with(Extensions) { binding.subtitle.showText(description) }
        with(Extensions) { binding.notes.showText(appointment.aboutContent) }
        // Comparing to true means a null flag counts as editable, so the edit and delete buttons
        // are shown.
        if (appointment.isReadOnly == true) {
            Extensions.hide(binding.edit)
            Extensions.hide(binding.delete)
        } else {
            Extensions.show(binding.edit)
            Extensions.show(binding.delete)
        }
    }

    private fun displayDeletePrompt() {
        // A detached fragment has no manager, so no prompt is shown.
        val fragmentManager = fragmentManager ?: return
        val dialog = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putInt("iconId", 0)
        args.putString("title", getString(R.string.Delete))
        args.putString("message", getString(R.string.DialogMessageConfirmDeleteEvent))
        args.putString("yesButtonText", getString(R.string.Delete))
        args.putString("noButtonText", getString(R.string.Cancel))
        dialog.arguments = args
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                try {
                    // Looks up the dialog by the tag it is shown under below; the safe cast skips
                    // any other fragment type found under that tag.
                    val prev = this@AppointmentDetailFragment.fragmentManager?.findFragmentByTag("YesNoDialogFragment") as? MultiButtonDialogFragment
                    prev?.dismiss()
                } catch (ex: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
                // Deletion still runs if the dialog could not be dismissed.
                deleteAppointment()
            }

            override fun onNegativeActionSelected() {
                try {
                    val prev = this@AppointmentDetailFragment.fragmentManager?.findFragmentByTag("YesNoDialogFragment") as? MultiButtonDialogFragment
                    prev?.dismiss()
                } catch (ex: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
            }

            override fun onNeutralActionSelected() {
            }
        })
        dialog.show(fragmentManager, "YesNoDialogFragment")
    }

    private fun deleteAppointment() {
        // Acts on the cached appointment, which loadDetails last set to the DAO copy.
        ESApp.instance.deactivateAppointment(getAppointment())
        Extensions.hide(binding.scrollView)
        // Reloads a ScheduleFragment in the same manager, if one exists, so the list reflects the
        // deactivation.
        val scheduleFragment = fragmentManager?.findFragmentByTag("ScheduleFragment") as? ScheduleFragment
        scheduleFragment?.loadData()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.appointment_detail, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.shareAsText) {
            shareText(null)
            return true
        } else if (item.itemId == R.id.shareAsEvent) {
            shareCalendarEvent()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun shareText(textFormat: TextFormat?) {
        val activity = lifecycleActivity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        val appointment = getAppointment() ?: return
        // A null format means the user hasn't chosen one yet. The dialog's positive button calls
        // this method again with HTML and its negative button with plain text.
        if (textFormat == null) {
            if (fragmentManager == null) {
                // The toast is shown only when the activity is still attached.
                lifecycleActivity?.let { with(Extensions) { it.toast(R.string.ErrorFailedToExport) } }
                return
            }
            fragmentManager?.let { fragmentManager ->
                val dialog = ShareFormatDialog()
                dialog.setListener(object : MultiButtonDialogFragmentListener {
                    override fun onPositiveActionSelected() {
                        shareText(TextFormat.HTML)
                        dialog.dismiss()
                    }

                    override fun onNegativeActionSelected() {
                        shareText(TextFormat.PLAINTEXT)
                        dialog.dismiss()
                    }

                    override fun onNeutralActionSelected() {
                    }
                })
                dialog.show(fragmentManager, "YesNoDialogFragment")
            }
            return
        }
        val dateFormat = DateFormat.getDateInstance(DateFormat.FULL)
        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        // The zone here is event.timeZone directly, not the display zone that loadDetails gets
        // from Tools.
        dateFormat.timeZone = event.timeZone
        timeFormat.timeZone = event.timeZone

        val exporter = AppointmentExporter(activity)
        var summary: CharSequence = exporter.export(appointment, textFormat, null, dateFormat, timeFormat)
        Analytics.logEvent_shared_content(null, event, "Appointment", "summary")
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        // The MIME type follows the chosen format, so receiving apps know whether the text is HTML
        // or plain.
        if (textFormat == TextFormat.HTML) {
            intent.type = "text/html"
        } else {
            intent.type = "text/plain"
        }
        intent.putExtra(Intent.EXTRA_TEXT, summary.toString())
        startActivity(Intent.createChooser(intent, getString(R.string.MenuItemShareAsSummary)))
    }

    private fun shareCalendarEvent() {
        val activity = lifecycleActivity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        val appointment = getAppointment() ?: return
        val exporter = AppointmentExporter(activity)
        val intent: Intent = exporter.exportCalendarEvent(appointment)
        Analytics.logEvent_shared_content(null, event, "Appointment", "calendar event")
        // If no app can take the calendar intent, the exception ends in a long toast instead of
        // propagating.
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.MenuItemShareAsEvent)))
        } catch (exception: Exception) {
            lifecycleActivity?.let { with(Extensions) { it.toast(R.string.ErrorMissingFeature, Toast.LENGTH_LONG) } }
        }
    }

    fun setAppointmentId(appointmentId: Long?) {
        // Nothing is reloaded here; the new appointment appears at the next loadDetails call.
        this.appointmentId = appointmentId
        // Drop the cached appointment so it is reloaded for the new id
        _appointment = null
        // Uses binding, so it may only be called while the fragment's view exists.
        binding.scrollView.scrollTo(0, 0)
    }

    /**
     * An inner class, so it can read appointmentId and call loadDetails on this fragment.
     */
    inner class ScheduleUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (lifecycleActivity == null) {
                return
            }
            if (ESApp.instance.selectedEvent == null) {
                return
            }
            // Missing extras default to 0 and false, so such broadcasts are ignored. For example,
            // EventID 42 with selected event 42 and Success true leads to loadDetails.
            val eventId = intent.getLongExtra("EventID", 0)
            if (eventId == ESApp.instance.selectedEvent?.id) {
                if (lifecycleActivity == null) {
                    return
                }
                val success = intent.getBooleanExtra("Success", false)
                if (success) {
                    if (appointmentId == 0L) {
                        return
                    }
                    loadDetails()
                }
            }
        }
    }
}
