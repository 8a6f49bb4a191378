package com.telrerix.eventsential.activity

import com.telrerix.eventsential.R
import com.telrerix.eventsential.dialog.DatePickerDialogFragmentListener
import com.telrerix.eventsential.dialog.TimePickerDialogFragment
import java.util.Calendar

/**
 * Once the start day is picked, asks for the start time on the same Calendar; the
 * StartTimePickerListener then stores it.
 */
class StartDateSetListener internal constructor(private val activity: AppointmentEditActivity) : DatePickerDialogFragmentListener {

    override fun datePickerDialogFragmentDateSet(date: Calendar) {
        val fragment = TimePickerDialogFragment.newInstance(activity, R.string.AppointmentStartTime, date)
        fragment.setTimePickerDialogFragmentListener(StartTimePickerListener(activity))
        fragment.show(activity.supportFragmentManager, "TimePickerDialogFragment")
    }
}
