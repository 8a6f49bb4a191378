/*
 * Shows a dialog that offers two ways to share: a formatted sample, rendered from HTML, and a
 * plaintext sample, each with its own button. Tapping the formatted sample or its button calls the
 * inherited listener's onPositiveActionSelected. The plaintext pair calls
 * onNegativeActionSelected.
 */
package com.telrerix.eventsential.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.util.Tools

class ShareFormatDialog : MultiButtonDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val lifecycleActivity = lifecycleActivity
        // With no activity at hand, the dialog is built on the application context from ESApp.
        val applicationContext = lifecycleActivity ?: ESApp.getInstance().applicationContext
        val alertDialogBuilder = AlertDialog.Builder(applicationContext)
            .setTitle(getString(R.string.DialogShareFormatTitle))
        val layoutInflater = LayoutInflater.from(applicationContext)
        // The parent is null because the AlertDialog takes the view through setView instead of
        // attaching it to a parent.
        val dialogView = layoutInflater.inflate(R.layout.dialog_share_format, null)
        alertDialogBuilder.setView(dialogView)
        val formattedTextView =
            dialogView.findViewById<View>(R.id.exampleFormatted) as TextView
        // Only the formatted sample is rendered from HTML. The plaintext sample keeps the text
        // from the layout.
        formattedTextView.text = Tools.fromHtml(
            getString(
                R.string.DialogShareFormatExampleFormatted
            )
        )
        val plaintextTextView =
            dialogView.findViewById<View>(R.id.examplePlaintext) as TextView
        val formattedButton =
            dialogView.findViewById<View>(R.id.buttonFormatted) as AppCompatButton
        val plaintextButton =
            dialogView.findViewById<View>(R.id.buttonPlaintext) as AppCompatButton
        // The sample text and its button share one callback, so either tap gives the same choice.
        // If no listener is set, the safe call makes taps do nothing.
        formattedTextView.setOnClickListener { sListener?.onPositiveActionSelected() }
        formattedButton.setOnClickListener { sListener?.onPositiveActionSelected() }
        plaintextTextView.setOnClickListener { sListener?.onNegativeActionSelected() }
        plaintextButton.setOnClickListener { sListener?.onNegativeActionSelected() }
        return alertDialogBuilder.create()
    }
}
