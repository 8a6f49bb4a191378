package com.telrerix.eventsential.activity

import com.telrerix.eventsential.R
import com.telrerix.eventsential.dialog.DatePickerDialogFragmentListener
import com.telrerix.eventsential.dialog.TimePickerDialogFragment
import java.util.Calendar

/**
 * Once the end day is picked, asks for the end time on the same Calendar; the
 * EndTimePickerListener then stores it.
 */
class EndDateSetListener internal constructor(private val activity: AppointmentEditActivity) : DatePickerDialogFragmentListener {

    override fun datePickerDialogFragmentDateSet(date: Calendar) {
        val fragment = TimePickerDialogFragment.newInstance(activity, R.string.AppointmentEndTime, date)
        fragment.setTimePickerDialogFragmentListener(EndTimePickerListener(activity))
        fragment.show(activity.supportFragmentManager, "TimePickerDialogFragment")
    }
}
