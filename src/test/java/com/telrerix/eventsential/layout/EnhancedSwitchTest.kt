/*
 * Checks that EnhancedSwitch.silentlySetChecked changes the checked state without calling the
 * change listener, while a click still calls it. The listener records each isChecked it is given.
 * After the silent set to true the list stays empty, and the click turns the switch off and adds
 * only false.
 */
package com.telrerix.eventsential.layout

import androidx.appcompat.view.ContextThemeWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EnhancedSwitchTest {

    @Test
    fun silentlySetCheckedDoesNotFireTheListenerButAUserToggleDoes() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat)
        val switch = EnhancedSwitch(context, null)
        val changes = ArrayList<Boolean>()
        switch.setOnCheckedChangeListener { _, isChecked -> changes.add(isChecked) }

        switch.silentlySetChecked(true)
        assertTrue(switch.isChecked)
        assertEquals(emptyList<Boolean>(), changes)

        switch.performClick()
        assertEquals(listOf(false), changes)
    }
}
