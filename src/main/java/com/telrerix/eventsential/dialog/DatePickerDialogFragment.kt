/*
 * Wraps a platform DatePickerDialog in a DialogFragment that opens on a caller-supplied Calendar.
 * The picked date is written back into that same Calendar before the registered listener is
 * notified. The context and the Calendar are kept in plain fields rather than in the arguments
 * Bundle, so a fragment recreated by the system has neither and opens on the current date.
 */
package com.telrerix.eventsential.dialog

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import com.telrerix.eventsential.ESApp
import java.util.Calendar

class DatePickerDialogFragment : DialogFragment() {

    companion object {
        fun newInstance(
            context: Context,
            @StringRes titleResource: Int,
            date: Calendar
        ): DatePickerDialogFragment {

            val dialogFragment = DatePickerDialogFragment()
            dialogFragment.sContext = context
            dialogFragment.sDate = date

            val b = Bundle()
            b.putInt("title", titleResource)
            dialogFragment.arguments = b

            return dialogFragment
        }
    }

    private var sContext: Context? = null
    private var sDate: Calendar? = null
    private var sListener: DatePickerDialogFragmentListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): DatePickerDialog {

        val context = sContext ?: ESApp.instance.applicationContext
        val date = sDate ?: Calendar.getInstance()

        // Reads sDate rather than the local date, so after recreation, when sDate is null, a
        // picked date is neither stored nor reported.
        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            sDate?.let { date ->

                date.set(year, month, dayOfMonth)

                if (sListener != null) {
                    sListener!!.datePickerDialogFragmentDateSet(date)
                }

            }
        }

        // Calendar and DatePickerDialog both count months from 0, so March passes straight through
        // as 2.
        val datePickerDialog = DatePickerDialog(
            context,
            dateSetListener,
            date.get(Calendar.YEAR),
            date.get(Calendar.MONTH),
            date.get(Calendar.DAY_OF_MONTH)
        )

        datePickerDialog.updateDate(
                date.get(Calendar.YEAR),
                date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH)
            )

        arguments?.getInt("title")?.let { datePickerDialog.setTitle(it) }

        return datePickerDialog
    }

    fun setDatePickerDialogFragmentListener(listener: DatePickerDialogFragmentListener) {
        sListener = listener
    }

}
