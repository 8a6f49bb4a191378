/*
 * Walks to the maps screens with Summit.run and checks where each kind of map goes. A dynamic map
 * ends in the web view, while PDF and image maps appear in the transcript as VIEW intents that
 * leave the app with a FileProvider content URI and a MIME type. The second test selects an
 * exhibitor first and checks the booth list passed to a hall's map page.
 */
package com.telrerix.eventsential.event

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.activity.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Summit.PHONE)
class MapsTest {

    /** The event's maps by area; a dynamic map opens in the web view, PDF and image maps are handed on through the FileProvider. */
    @Test
    fun openEachKindOfMap() {
        val run = Summit.run("menu Maps", "tap Exhibit Hall", "tap Session Rooms", "tap Hall A")
        val list = run.transcript.substringAfter("> menu Maps").substringBefore("> tap Exhibit Hall")
        assertTrue(list, Regex("Session Rooms[^>]*Exhibit Hall[^>]*Hall A[^>]*Hall B").containsMatchIn(list))
        // Each handed-on file is named by its floorplan id plus the extension, as the two checks
        // below expect.
        val provider = "content://com.telrerix.eventsential.branded.cada.fileprovider/files/floorplans/"
        assertTrue(run.transcript.contains("[leaves the app: android.intent.action.VIEW ${provider}100401.pdf application/pdf"))
        assertTrue(run.transcript.contains("[leaves the app: android.intent.action.VIEW ${provider}100404.png image/png"))
        assertTrue(run.host.top is WebViewActivity)
        assertTrue(run.host.screen().contains("web: https://localhost/api/stubs/maps/100402?booths="))
        val pdf = File(ESApp.instance.daoSession.floorplanDao.load(100401L).filePath)
        // A PDF file starts with the characters %PDF, so this shows that the file stored at the
        // floorplan's path is a real PDF.
        assertEquals("%PDF", pdf.readText().take(4))
    }

    /** Selected exhibitors on two halls: the floorplan menu opens the maps screen, a hall shows their booths. */
    @Test
    fun selectedExhibitorsOnTheFloorplan() {
        val run = Summit.run("menu Exhibitors", "tap exhibitorToggle", "tap Saltline Publishing", "tap toggle", "back",
                "tap Selected", "menu Show Selected Exhibitors on Map", "tap Hall B")
        assertTrue(run.transcript.contains("== MapsActivity · Floor Plan =="))
        // Hall B's map must carry only booth B1 in its booths parameter.
        assertTrue(run.host.screen().contains("web: https://localhost/api/stubs/maps/100403?booths=B1"))
        assertEquals(listOf(1, 0, 1), listOf(100302L, 100301L, 100303L).map { ESApp.instance.daoSession.exhibitorDao.load(it).interestLevel })
    }
}
