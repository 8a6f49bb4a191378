package com.telrerix.eventsential.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * The activity hosting the fragment, or null while it is not attached. The fragment, dialog and
 * activity packages each declare this, since Kotlin extensions are seen only in their package or
 * by import. Callers here use the property and the call form.
 */
val Fragment.lifecycleActivity: FragmentActivity?
    get() = activity

@JvmName("lifecycleActivityOf")
fun Fragment.getLifecycleActivity(): FragmentActivity? = activity
