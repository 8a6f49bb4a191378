/*
 * Offers three logout choices through a custom layout, each reported to the inherited listener.
 * export maps to the positive action, logOutAndDelete to the neutral action and cancel to the
 * negative action. Retention and dismiss handling come from MultiButtonDialogFragment.
 */
package com.telrerix.eventsential.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R

class LogoutWithNotesDialog : MultiButtonDialogFragment() {

    companion object {

        fun newInstance(): LogoutWithNotesDialog {
            val dialogFragment = LogoutWithNotesDialog()
            dialogFragment.arguments = Bundle()
            return dialogFragment
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context: Context = lifecycleActivity ?: ESApp.instance.applicationContext

        // There is no fallback here: without a title argument the dialog shows no title.
        val title = arguments?.getString("title")

        val alertDialogBuilder = AlertDialog.Builder(context)
            .setTitle(title)

        val inflatedView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_logout_with_notes, null)

        alertDialogBuilder.setView(inflatedView)

        val export = inflatedView.findViewById<View>(R.id.export) as AppCompatButton
        val logOutAndDelete = inflatedView.findViewById<View>(R.id.logOutAndDelete) as AppCompatButton
        val cancel = inflatedView.findViewById<View>(R.id.cancel) as AppCompatButton

        // Clicks only notify the listener, and the dialog stays open until something else
        // dismisses it. Nothing happens while no listener is set.
        export.setOnClickListener { sListener?.onPositiveActionSelected() }
        logOutAndDelete.setOnClickListener { sListener?.onNeutralActionSelected() }
        cancel.setOnClickListener { sListener?.onNegativeActionSelected() }

        return alertDialogBuilder.create()
    }

}
