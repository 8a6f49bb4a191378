package com.telrerix.eventsential.event

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.activity.ExhibitorContactActivity
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.api.ESAccountManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import android.content.Intent

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Summit.PHONE)
class ExhibitorsTest {
    @After
    fun logOut() = Summit.logOut().let {}

    /** An exhibitor marked selected in the list, then visited on its page; the list's filters show it, the server has it. */
    @Test
    fun markExhibitorVisitedAndOpenIt() {
        val run = Summit.run(sequenceOf("menu Exhibitors", "tap exhibitorToggle", "tap Selected", "tap Blue Kelp Labs", "tap toggle",
                "back", "tap Selected"), asEve = true)
        val selected = run.transcript.substringAfter("> tap Selected").substringBefore("> tap Blue Kelp Labs")
        assertTrue(selected, selected.contains("list #listView (1 rows)") && selected.contains("Blue Kelp Labs"))
        val visited = run.host.screen()
        assertTrue(visited, visited.contains("[Visited]") && visited.contains("list #listView (1 rows)") && visited.contains("Blue Kelp Labs"))
        assertEquals(2, ESApp.instance.daoSession.exhibitorDao.load(100302L).interestLevel)
        val token = ESAccountManager.getToken(RuntimeEnvironment.getApplication(), false)!!.token
        assertEquals(2, JSONObject(Summit.server("/AgendaSelections/100302", token)).getInt("interestLevel"))
    }

    /** Sorted by stand and filtered by a category; a featured tag's name; phone and address go to the phone and maps apps, a "-" phone is not shown; the stand on its hall's map. */
    @Test
    fun sortFilterAndContactRows() {
        val run = Summit.run("menu Exhibitors", "tap Saltline Publishing", "back", "tap sortContainer", "tap Sort by Stand",
                "tap filtersContainer", "tap Hardware", "tap Close", "tap Blue Kelp Labs", "tap phoneRow", "tap addressRow", "menu Show on Map")
        assertTrue(run.transcript.substringAfter("> tap Saltline Publishing").substringBefore("> back").let { it.contains("Category: Media") && !it.contains("  -\n") })
        val list = run.transcript.substringAfter("> tap Close").substringBefore("> tap Blue Kelp Labs")
        assertTrue(list, Regex("\\(2 rows\\):\\s+- Stand A1 \\| Tidewater Instruments \\| Featured\\s+- Stand A2 \\| Blue Kelp Labs \\| New This Year\n").containsMatchIn(list))
        assertTrue(run.transcript.contains("[leaves the app: android.intent.action.DIAL tel:+15550177"))
        assertTrue(run.transcript.contains("[leaves the app: android.intent.action.VIEW https://maps.google.com/maps?q=12+Quay+Street%2C+Port+Allen"))
        assertTrue(run.host.top is WebViewActivity && run.host.screen().contains("web: https://localhost/api/stubs/maps/100402?booths=A2"))
    }

    /** A logged-in visitor asks an exhibitor to contact them (back with a typed message asks first); the server records the request. */
    @Test
    fun askExhibitorToContactMe() {
        val run = Summit.run(sequenceOf("menu Exhibitors", "tap Tidewater Instruments", "tap contactRow",
                "type message Please send me the sensor price list.", "back", "tap No", "tap Send"), asEve = true)
        assertTrue(run.transcript.substringAfter("> back").substringBefore("> tap No").contains("Are you sure you want to cancel?"))
        assertTrue(run.host.top is ExhibitorDetailActivity)
        assertTrue(run.transcript.contains("toast: Your message was sent to Tidewater Instruments."))
        val contacts = JSONObject(Summit.server("/stubs/records/exhibitorContacts")).getJSONArray("exhibitorContacts")
        assertTrue((0 until contacts.length()).map { contacts.getJSONObject(it) }.any {
            it.getLong("itemID") == 100301L && it.getString("userID") == "u-eve" && it.getString("comments") == "Please send me the sensor price list."
        })
    }

    /** Logged out, the exhibitor page lists its own handout but offers no contact form, and the form closes at once. */
    @Test
    fun contactFormNeedsLogin() {
        val run = Summit.run("menu Exhibitors", "tap Tidewater Instruments", "tap contactRow")
        assertTrue(run.host.top is ExhibitorDetailActivity && run.transcript.contains("! no \"contactRow\" on this screen"))
        assertTrue(run.host.screen().contains("Product sheet"))
        val form = Robolectric.buildActivity(ExhibitorContactActivity::class.java,
                Intent().putExtra("ExhibitorID", 100301L).putExtra("ContextEventID", 1001L)).setup().get()
        assertTrue(form.isFinishing)
        assertEquals("You need to log in first.", ShadowToast.getTextOfLatestToast())
    }
}
