/*
 * Builds an AlertDialog whose icon, title, message and up to three buttons come from the arguments
 * Bundle. Each button press is forwarded to a MultiButtonDialogFragmentListener. The fragment is
 * retained across configuration changes, and subclasses reuse sListener while supplying their own
 * layouts.
 */
package com.telrerix.eventsential.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.telrerix.eventsential.ESApp

open class MultiButtonDialogFragment : DialogFragment() {

    protected var sListener: MultiButtonDialogFragmentListener? = null
    /**
     * Delegates to sListener, so this property and setListener share one listener.
     */
    var listener: MultiButtonDialogFragmentListener? by this::sListener

    companion object {

        fun newInstance(): MultiButtonDialogFragment {
            val dialogFragment = MultiButtonDialogFragment()
            dialogFragment.arguments = Bundle()
            return dialogFragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onDestroyView() {
        // Clearing the dismiss listener keeps the view teardown of a retained instance from
        // dismissing the fragment.
        if (retainInstance) {
            dialog?.setOnDismissListener(null)
        }
        super.onDestroyView()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val iconId = arguments?.getInt("iconId") ?: 0

        val title = arguments?.getString("title")
        val msg = arguments?.getString("message")

        val context: Context = lifecycleActivity ?: ESApp.instance.applicationContext
        var builder = AlertDialog.Builder(context)
            .setIcon(iconId)
            .setTitle(title)
            .setMessage(msg)

        val yesButtonText = arguments?.getString("yesButtonText")
        // Each button is added only when its text is non-blank. For example, with just
        // yesButtonText and noButtonText set, the dialog shows two buttons.
        if (!yesButtonText.isNullOrBlank()) {
            builder = builder.setPositiveButton(yesButtonText) { _, _ ->
                sListener?.onPositiveActionSelected()
            }
        }

        val noButtonText = arguments?.getString("noButtonText")
        if (!noButtonText.isNullOrBlank()) {
            builder = builder.setNegativeButton(noButtonText) { _, _ ->
                sListener?.onNegativeActionSelected()
            }
        }

        val neutralButtonText = arguments?.getString("neutralButtonText")
        if (!neutralButtonText.isNullOrBlank()) {
            builder = builder.setNeutralButton(neutralButtonText) { _, _ ->
                sListener?.onNeutralActionSelected()
            }
        }

        return builder.create()
    }

    /**
     * The listener property already generates a JVM setListener with the same signature, so this
     * method is renamed for Java callers.
     */
    @JvmName("setListenerOf")
    fun setListener(listener: MultiButtonDialogFragmentListener) {
        sListener = listener
    }

}
