/*
 * Drives the app as a signed-in account to an event's custom list, records the screen text at four
 * points along a scripted walk, and then checks that text, the local database and the server's
 * records. The two helpers read the current account's token and use it to ask the server for an
 * item's interest level. They therefore work only between the login in the test body and the
 * logout that @After runs.
 */
package com.telrerix.eventsential.event

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.activity.CustomListDetailActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.stubs.AndroidKeyStoreStandIn
import com.telrerix.eventsential.stubs.server.StubServer
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Summit's Posters list, as lia@example.com (stubs/seed.json). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Summit.PHONE)
class CustomListsTest {
    /**
     * Clears the account after each test; the test body also logs out before it logs in, so it
     * doesn't rely on whatever account was signed in before it ran.
     */
    @After
    fun logOut() { Summit.logOut() }

    /**
     * The !! assertions throw if no account is signed in or it holds no token, so call this only
     * after the login.
     */
    private fun token() = ESAccountManager.getToken(ESApp.getInstance(), false)!!.token!!

    /**
     * Reads the item's selection record from the server, so a toggle is proven to have reached the
     * server and not only the local copy.
     */
    private fun level(itemId: Long) = JSONObject(Summit.server("/AgendaSelections/$itemId", token())).getInt("interestLevel")

    /**
     * The list shows its items with their field, and its search finds an item by a related handout's title; an item
     * shows its fields and tags; selecting it and its related session (the first one listed) reaches the server.
     */
    @Test
    fun searchTheListThenSelectAnItemAndARelatedSession() {
        // Screens are appended in walk order: index 0 is the list, 1 the search result, 2 the item
        // page, and 3 the item page after both toggles.
        val screens = ArrayList<String>()
        Summit.logOut()
        StubServer.ensureStarted()
        AndroidKeyStoreStandIn.install()
        shadowOf(ESApp.getInstance()).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        // check throws if the login fails, so the walk never starts without an account.
        check(ESAccountManager.login(ESApp.getInstance(), "lia@example.com", "lia-pass-4", null, null).success)
        // Code between yields runs only after the commands yielded before it have been carried
        // out, so each host.screen() records the screen those commands reached.
        val host = startWith { host ->
            yieldAll(listOf("tap Done", "menu Events", "tap Harbor Science Summit", "tap Continue", "menu Posters"))
            screens += host.screen()
            // A search by a handout's title must still find the item the handout belongs to;
            // screen 1 must show that item and hide the other list entry.
            yield("type search slides\\n") // Keynote slides, a handout of 100801
            screens += host.screen()
            // The empty search clears the filter before the item is tapped.
            yieldAll(listOf("type search \\n", "tap Kelp forest carbon budgets"))
            screens += host.screen()
            assertTrue(host.top is CustomListDetailActivity)
            yieldAll(listOf("tap toggle", "tap sessionToggle"))
            screens += host.screen()
            yield("back")
        }
        assertTrue(screens[0], screens[0].contains("Low-cost tide gauges") && screens[0].contains("R. Okoye"))
        assertTrue(screens[1], screens[1].contains("Kelp forest carbon budgets") && !screens[1].contains("Low-cost tide gauges"))
        assertTrue(screens[2], listOf("Author: R. Okoye", "Theme: Ecology", "Keynote slides").all { screens[2].contains(it) })
        assertEquals(1, level(100801))
        assertTrue(screens[3], screens[3].contains("Opening Keynote") && screens[3].contains("Maya Chen"))
        // The session toggle is checked twice: once in the local sessionDao, then on the server.
        assertEquals(1, ESApp.getInstance().daoSession.sessionDao.load(100101L).interestLevel)
        assertEquals(1, level(100101))
    }
}
