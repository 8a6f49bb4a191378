/*
 * Takes a Calendar chosen in a time picker dialog and stores it as the activity's endTime, which
 * save() validates and persists. It then shows that time in the end label, formatted in the
 * selected event's zone or the device default.
 */
package com.telrerix.eventsential.activity

import androidx.core.content.ContextCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.dialog.TimePickerDialogFragmentListener
import java.util.Calendar
import java.util.TimeZone

class EndTimePickerListener internal constructor(private val activity: AppointmentEditActivity) : TimePickerDialogFragmentListener {

	override fun timePickerDialogFragmentDateSet(date: Calendar) {
		activity.endTime = date

		// Medium date with short time, the same format loadDetails() uses for the label.
		val formatter = java.text.SimpleDateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
		formatter.timeZone = ESApp.instance.selectedEvent?.timeZone ?: TimeZone.getDefault()
		activity.binding.endLabel.text = formatter.format(date.time)
		activity.binding.endLabel.setTextColor(ContextCompat.getColor(activity, R.color.MaterialPrimaryTextColor))
	}
}
