package com.telrerix.eventsential.dialog

import java.util.Calendar

/**
 * Receives the date of a TimePickerDialogFragment with the picked hour and minute set.
 */
interface TimePickerDialogFragmentListener {
    fun timePickerDialogFragmentDateSet(date: Calendar)
}
