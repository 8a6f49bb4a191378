package com.telrerix.eventsential.dialog

import java.util.Calendar

/**
 * Receives the date of a DatePickerDialogFragment with the picked year, month and day set.
 */
interface DatePickerDialogFragmentListener {
    fun datePickerDialogFragmentDateSet(date: Calendar)
}
