/*
 * Edits or creates an appointment for the selected event and saves it through
 * ESApp.addOrUpdateAppointment. onCreate reads the appointment id from the intent, and a nonzero
 * id lazily loads the stored Appointment. loadDetails() then copies that record into the form and
 * into fields such as startDate, startTime, version and clientIdentifier. The start and end
 * buttons open date picker dialogs seeded from the current choice or the event start, and their
 * listeners write back into startTime and endTime. save() validates the form, builds a new
 * Appointment from these fields and finishes, while leaving a new, non-empty form asks for
 * confirmation first.
 */
package com.telrerix.eventsential.activity

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityAppointmenteditBinding
import com.telrerix.eventsential.dialog.DatePickerDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.Appointment
import com.telrerix.eventsential.util.Extensions.toast
import timber.log.Timber
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.UUID

class AppointmentEditActivity : EventBaseActivity() {
	private var version: String? = null
	private var startDate: Date? = null
	private var endDate: Date? = null
	/**
	 * Zero means a new appointment: it is the intent default, it is sent to the DAO layer as a
	 * null id, and it is the only case where leaving shows a confirmation prompt.
	 */
	private var appointmentId: Long? = 0L
	/**
	 * Loaded on first access, so that access must come after onCreate reads the intent extra;
	 * otherwise it would look up id 0 and keep that result.
	 */
	private val appointment by lazy {
		ESApp.instance.daoSession.appointmentDao.load(appointmentId)
	}

	internal lateinit var binding: ActivityAppointmenteditBinding

	/**
	 * Event start in the event's time zone, used to seed a picker when no time has been chosen
	 * yet.
	 */
	private var earliestMoment: Calendar? = null
	/**
	 * Internal so the picker listeners can set them; they stay null until a time is picked or
	 * loaded from the stored appointment.
	 */
	internal var startTime: Calendar? = null
	internal var endTime: Calendar? = null

	private var apiId: Long? = null
	private var clientIdentifier: UUID? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		binding = ActivityAppointmenteditBinding.inflate(layoutInflater)
		setContentView(binding.root)

		if (this.contextInvalid) {
			finish()
			return
		}

		val selectedEvent = ESApp.instance.selectedEvent
		if (selectedEvent == null) {
			Timber.e("Selected event was null!")
			finish()
			return
		}

		// Read before the toolbar code below, because that code touches appointment and triggers
		// the lazy load.
		appointmentId = intent.getLongExtra("AppointmentID", 0)

		findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
			setUpActionBar(toolbar, brandingColor, true)?.let { actionBar ->
				appointment?.let { appt ->
					actionBar.title = appt.name
				}
			}
		}

		earliestMoment = Calendar.getInstance()
		earliestMoment?.time = selectedEvent.startDate
		earliestMoment?.timeZone = selectedEvent.timeZone

		ViewCompat.setBackgroundTintList(binding.startButton, ColorStateList.valueOf(brandingColor))
		binding.startButton.setOnClickListener {
			// Fallback order is the chosen start, then the event start, then now. It is cloned so
			// the picker gets its own copy rather than the stored startTime.
			val startMoment = startTime?.clone() as? Calendar ?: earliestMoment?.clone() as? Calendar ?: Calendar.getInstance()
			startMoment.timeZone = ESApp.instance.selectedEvent?.timeZone ?: TimeZone.getDefault()
			val fragment = DatePickerDialogFragment.newInstance(this, R.string.AppointmentStartTime, startMoment)
			fragment.setDatePickerDialogFragmentListener(StartDateSetListener(this))
			fragment.show(supportFragmentManager, "DatePickerDialogFragment")
		}

		ViewCompat.setBackgroundTintList(binding.endButton, ColorStateList.valueOf(brandingColor))
		binding.endButton.setOnClickListener {
			// For example, a chosen start of 14:30 seeds the end picker at 15:30; without a start,
			// the event start is used.
			val endMoment = if (startTime != null) {
				// Default the end to one hour after the chosen start
				(startTime?.clone() as Calendar).apply { add(Calendar.HOUR, 1) }
			} else {
				earliestMoment?.clone() as Calendar
			}
			endMoment.timeZone = ESApp.instance.selectedEvent?.timeZone ?: TimeZone.getDefault()
			val fragment = DatePickerDialogFragment.newInstance(this@AppointmentEditActivity, R.string.AppointmentEndTime, endMoment)
			fragment.setDatePickerDialogFragmentListener(EndDateSetListener(this@AppointmentEditActivity))
			fragment.show(supportFragmentManager, "DatePickerDialogFragment")
		}

		// Only an id that loads a stored record prefills the form.
		appointment?.let {
			loadDetails()
		}
	}

	override fun onResume() {
		super.onResume()

		if (this.contextInvalid) {
			finish()
		}
	}

	/**
	 * Copies stored values into fields that save() writes back. An unparseable clientIdentifier is
	 * only logged and left null, so save() generates a fresh UUID.
	 */
	private fun loadDetails() {
		appointment?.let { appt ->
			try {
				this.clientIdentifier = UUID.fromString(appt.clientIdentifier)
			} catch (e: Exception) {
				Timber.e(e, "Unable to parse client identifier: ${appt.clientIdentifier}")
			}
			this.version = appt.version
			this.apiId = appt.apiId
			binding.title.setText(appt.name)
			binding.location.setText(appt.location)
			val timeZone = ESApp.instance.selectedEvent?.timeZone ?: TimeZone.getDefault()
			// Medium date with short time, shown in the event's zone so labels match the picker's
			// times.
			val formatter = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
			formatter.timeZone = timeZone
			if (appt.startTime != null) {
				binding.startLabel.text = formatter.format(appt.startTime)
				binding.startLabel.setTextColor(ContextCompat.getColor(this, R.color.MaterialPrimaryTextColor))
				// Both the raw Date and a Calendar are kept; save() prefers the Calendar and falls
				// back to the Date.
				startDate = appt.startTime
				startTime = Calendar.getInstance()
				startTime?.let {
					it.time = appt.startTime
					it.timeZone = timeZone
				}
			}
			if (appt.endTime != null) {
				binding.endLabel.text = formatter.format(appt.endTime)
				binding.endLabel.setTextColor(ContextCompat.getColor(this, R.color.MaterialPrimaryTextColor))
				endDate = appt.endTime
				endTime = Calendar.getInstance()
				endTime?.let {
					it.time = appt.endTime
					it.timeZone = timeZone
				}
			}
			binding.notes.setText(appt.aboutContent)
		} ?: run {
			Timber.e("Appointment was null")
			toast(R.string.ErrorUnableToLoadItem)
			finish()
		}
	}

	/**
	 * Checks run in order and the first failure shows its message and returns, so nothing is
	 * stored.
	 */
	private fun save() {
		this@AppointmentEditActivity.let { context ->
			val startTimeSave = this@AppointmentEditActivity.startTime
			val endTimeSave = this@AppointmentEditActivity.endTime

			when {
				binding.title.text.isNullOrBlank() -> {
					context.toast(R.string.ErrorEnterAppointmentTitle)
					return
				}
				binding.location.text.isNullOrBlank() -> {
					context.toast(R.string.ErrorEnterALocation)
					return
				}
				startTimeSave == null && startDate == null -> {
					context.toast(R.string.ErrorChooseAStartTime)
					return
				}
				endTimeSave == null && endDate == null -> {
					context.toast(R.string.ErrorChooseAnEndTime)
					return
				}
				// Start 15:00 with end 14:00 is rejected; equal times pass because after() is
				// strict.
				startTimeSave != null && endTimeSave != null && startTimeSave.after(endTimeSave) -> {
					context.toast(R.string.ErrorSwappedTimes)
					return
				}
			}

			try {
				// The picked Calendar wins over the loaded Date. Validation guarantees that at
				// least one of them exists, so the 0 fallback is not reached.
				this@AppointmentEditActivity.startDate = Date(startTimeSave?.let { it.time.time } ?: run { startDate?.let { it.time } ?: run { 0 } })
				this@AppointmentEditActivity.endDate = Date(endTimeSave?.let { it.time.time } ?: run { endDate?.let { it.time } ?: run { 0 } })

				// An existing identifier is kept; a random one is created only when none was
				// loaded.
				if (this@AppointmentEditActivity.clientIdentifier == null)
					this@AppointmentEditActivity.clientIdentifier = UUID.randomUUID()

				ESApp.instance.addOrUpdateAppointment(
					Appointment(
							if (this@AppointmentEditActivity.appointmentId == 0L) null else this@AppointmentEditActivity.appointmentId,
							this@AppointmentEditActivity.clientIdentifier?.let { it.toString() },
							this@AppointmentEditActivity.apiId,
							ESApp.instance.selectedEvent?.id,
							"${binding.title.text}",
							"${binding.notes.text}",
							"${binding.location.text}",
							this@AppointmentEditActivity.startDate,
							this@AppointmentEditActivity.endDate,
							this@AppointmentEditActivity.version,
							null,
							true,
							false,
							Date(),
							true
					)
				)

				// Runs only if the add or update call did not throw; on an exception the form
				// stays open with its input.
				finish()
			} catch(ex: Exception) {
				Timber.e(ex, "Exception caught while trying to save appointment")
				context.toast(R.string.ErrorUnableToSaveAppointment)
			}
		}
	}

	override fun onBackPressed() {
		this.displayCancelPrompt()
	}

	private fun displayCancelPrompt() {
		// Existing appointments close without asking; the prompt applies only to new ones.
		if (appointmentId == null || appointmentId != 0L) {
			finish()
			return
		}

		// A title, a location or either time counts as unsaved input; notes alone do not trigger
		// the prompt.
		if (
				!binding.title.text.isNullOrBlank() ||
				!binding.location.text.isNullOrBlank() ||
				startTime != null ||
				endTime != null
				) {
			// Build Dialog Fragment
			val df = MultiButtonDialogFragment.newInstance().apply {
				arguments = Bundle().apply {
					putInt("iconId", 0)
					putString("title", this@AppointmentEditActivity.getString(android.R.string.cancel))
					putString("message", this@AppointmentEditActivity.getString(R.string.DialogMessageConfirmCancelUnsavedChanges))
					putString("yesButtonText", this@AppointmentEditActivity.getString(R.string.Yes))
					putString("noButtonText", this@AppointmentEditActivity.getString(R.string.No))
				}
				setListener(object : MultiButtonDialogFragmentListener {
					override fun onPositiveActionSelected() {
						// Looked up by the same tag that df.show uses below.
						try {
							(supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?)?.dismiss()
						} catch (e: Exception) {
							Timber.w("Could not close dialog fragment")
						}
						finish()
					}

					override fun onNegativeActionSelected() {
						try {
							(supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?)?.dismiss()
						} catch (e: Exception) {
							Timber.w("Could not close dialog fragment")
						}
					}

					override fun onNeutralActionSelected() {
						// Do nothing
					}
				})
			}

			df.show(supportFragmentManager, "YesNoDialogFragment")
		} else {
			finish()
		}
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		this.menuInflater.inflate(R.menu.appointment_edit, menu)

		return super.onCreateOptionsMenu(menu)
	}

	/**
	 * Home goes through the cancel prompt and consumes the event, while save still falls through
	 * to the superclass.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> {
				displayCancelPrompt()
				return true
			}
			R.id.save -> {
				save()
			}
		}

		return super.onOptionsItemSelected(item)
	}

}
