/*
 * Wraps a TimePickerDialog in a fragment. newInstance stores the context, the Calendar and a title
 * resource. onCreateDialog opens the picker at that Calendar's hour and minute. When the user
 * confirms, timeSetListener writes the chosen hour and minute into that same Calendar object and
 * hands it to the listener. Set the listener with setTimePickerDialogFragmentListener before the
 * user confirms, or the result is dropped.
 */
package com.telrerix.eventsential.dialog

import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker

import androidx.fragment.app.DialogFragment

import java.util.Calendar

class TimePickerDialogFragment : DialogFragment() {

    private var sContext: Context? = null
    private var sDate: Calendar? = null
    /**
     * Receives the updated Calendar. It is not saved anywhere, so it has to be set again on any
     * new fragment instance.
     */
    private var sListener: TimePickerDialogFragmentListener? = null

    companion object {
        fun newInstance(
            context: Context,
            titleResource: Int,
            date: Calendar
        ): TimePickerDialogFragment {
            val fragment = TimePickerDialogFragment()
            // Context and date live in fields, not the arguments Bundle. After the fragment is
            // re-created they are null and onCreateDialog uses the fragment's activity and the
            // current time.
            fragment.sContext = context
            fragment.sDate = date
            val args = Bundle()
            args.putInt("title", titleResource)
            fragment.arguments = args
            return fragment
        }
    }

    private val timeSetListener = TimePickerDialog.OnTimeSetListener {
            // If sDate is null, as after re-creation, run is skipped and no time is reported, even
            // though the picker showed the current time.
            _: TimePicker?, hourOfDay: Int, minuteOfHour: Int ->
            sDate?.run {
            set(Calendar.HOUR_OF_DAY, hourOfDay)
            set(Calendar.MINUTE, minuteOfHour)
            sListener?.timePickerDialogFragmentDateSet(this)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): TimePickerDialog {
        val context = sContext ?: requireActivity()
        // The initial position comes from the Calendar. For example, a Calendar at 14:30 opens the
        // picker at 14 hours, 30 minutes.
        val date = sDate ?: Calendar.getInstance()
        val timePickerDialog = TimePickerDialog(
            context,
            timeSetListener,
            date[Calendar.HOUR_OF_DAY],
            date[Calendar.MINUTE],
            DateFormat.is24HourFormat(context)
        )

        // getInt gives 0 when the key is absent. This line runs whenever arguments is non-null.
        arguments?.getInt("title")?.let { timePickerDialog.setTitle(it) }

        return timePickerDialog
    }

    fun setTimePickerDialogFragmentListener(
        listener: TimePickerDialogFragmentListener
    ) {
        sListener = listener
    }
}
