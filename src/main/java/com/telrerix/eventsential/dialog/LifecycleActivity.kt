package com.telrerix.eventsential.dialog

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * The activity hosting the fragment, or null while it is not attached. The fragment, dialog and
 * activity packages each declare this, since Kotlin extensions are seen only in their package or
 * by import.
 */
val Fragment.lifecycleActivity: FragmentActivity?
    get() = activity
