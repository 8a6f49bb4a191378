package com.telrerix.eventsential.dialog

/**
 * Receives the button taps of a MultiButtonDialogFragment.
 */
interface MultiButtonDialogFragmentListener {
    fun onPositiveActionSelected()
    fun onNegativeActionSelected()
    fun onNeutralActionSelected()
}
