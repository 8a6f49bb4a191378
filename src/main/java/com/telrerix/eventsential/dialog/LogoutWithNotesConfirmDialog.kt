/*
 * Asks the user to confirm logging out and deleting notes, using a custom layout with two buttons
 * whose clicks go to the inherited listener. logOutAndDelete reports a positive action and cancel
 * reports a negative one. The title comes from the arguments, falling back to a string resource.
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

class LogoutWithNotesConfirmDialog : MultiButtonDialogFragment() {

    companion object {

        fun newInstance(): LogoutWithNotesConfirmDialog {
            val dialogFragment = LogoutWithNotesConfirmDialog()
            dialogFragment.arguments = Bundle()
            return dialogFragment
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context: Context = lifecycleActivity ?: ESApp.instance.applicationContext

        val title = arguments?.getString("title") ?: context.getString(R.string.DialogLogOutConfirmTitle)

        val alertDialogBuilder = AlertDialog.Builder(context)
            .setTitle(title)

        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        val inflatedView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_logout_with_notes_confirm, null)

        alertDialogBuilder.setView(inflatedView)

        val logOutAndDelete = inflatedView.findViewById<View>(R.id.logOutAndDelete) as AppCompatButton
        val cancel = inflatedView.findViewById<View>(R.id.cancel) as AppCompatButton

        // Unlike AlertDialog builder buttons, these view buttons do not dismiss the dialog. While
        // no listener is set, a click does nothing.
        logOutAndDelete.setOnClickListener { sListener?.onPositiveActionSelected() }
        cancel.setOnClickListener { sListener?.onNegativeActionSelected() }

        return alertDialogBuilder.create()
    }

}
