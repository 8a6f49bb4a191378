package com.telrerix.eventsential.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.telrerix.eventsential.ESApp

/**
 * A spinner with the argument key message. The user cannot dismiss it; callers find it again by
 * the tag "LoadingDialogFragment" and dismiss it when their work ends.
 */
class LoadingDialogFragment : DialogFragment() {

    companion object {

        fun newInstance(message: String): LoadingDialogFragment {
            val dialogFragment = LoadingDialogFragment()
            val args = Bundle()
            args.putString("message", message)
            dialogFragment.arguments = args
            return dialogFragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept across configuration changes, so the caller still finds it by its tag afterwards.
        retainInstance = true
        isCancelable = false
    }

    override fun onDestroyView() {
        if (retainInstance) {
            dialog?.setOnDismissListener(null)
        }
        super.onDestroyView()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context: Context = lifecycleActivity ?: ESApp.instance.applicationContext
        val padding = (24 * context.resources.displayMetrics.density).toInt()

        val content = LinearLayout(context)
        content.orientation = LinearLayout.HORIZONTAL
        content.gravity = Gravity.CENTER_VERTICAL
        content.setPadding(padding, padding, padding, padding)

        val spinner = ProgressBar(context)
        spinner.isIndeterminate = true
        content.addView(spinner)

        val message = TextView(context)
        message.text = arguments?.getString("message")
        message.setPadding(padding, 0, 0, 0)
        content.addView(message)

        return AlertDialog.Builder(context)
            .setView(content)
            .create()
    }

}
