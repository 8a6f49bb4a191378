/*
 * Shows a simple alert with an optional icon, title and message and a single confirm button. All
 * of these are read from the arguments Bundle under the keys iconId, title, message and
 * buttonText.
 */
package com.telrerix.eventsential.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.telrerix.eventsential.ESApp

open class AlertDialogFragment : DialogFragment() {

    companion object {

        fun newInstance(): AlertDialogFragment {
            val dialogFragment = AlertDialogFragment()
            dialogFragment.arguments = Bundle()
            return dialogFragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onDestroyView() {
        // Because the instance is retained, the dialog's dismiss listener is cleared before the
        // view goes. This keeps the teardown of the dialog during a configuration change from
        // dismissing the retained fragment.
        if (retainInstance) {
            dialog?.setOnDismissListener(null)
        }
        super.onDestroyView()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // getInt yields 0 when iconId is absent.
        val iconId = (arguments?.getInt("iconId") ?: 0)
        val title = arguments?.getString("title")
        val msg = arguments?.getString("message")

        val context: Context = lifecycleActivity ?: ESApp.instance.applicationContext
        val builder = AlertDialog.Builder(context)
            .setIcon(iconId)
            .setTitle(title)
            .setMessage(msg)

        //Confirm button click will just dismiss dialog
        val confirmBtnText = arguments?.getString("buttonText") ?: getString(android.R.string.ok)
        builder.setPositiveButton(confirmBtnText) { _, _ -> dismiss() }

        return builder.create()

    }

}
