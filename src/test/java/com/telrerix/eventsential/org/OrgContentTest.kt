package com.telrerix.eventsential.org

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.webkit.WebView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.ContactUsActivity
import com.telrerix.eventsential.activity.CustomListDetailActivity
import com.telrerix.eventsential.activity.EventSelectionActivity
import com.telrerix.eventsential.activity.FeedItemDetailActivity
import com.telrerix.eventsential.activity.OrgMainActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.event.Summit
import com.telrerix.eventsential.stubs.PickedFilesStandIn
import com.telrerix.eventsential.stubs.StartHost
import com.telrerix.eventsential.stubs.server.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/**
 * The organization's content pages, its events, the community app, the Twitter feed,
 * About, help and contact us, web pages — from the app's start into Harbor Science Society.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class OrgContentTest {
    /**
     * The API root with a trailing "/api" removed, so it is the stub server's base. The help
     * article URLs the screens show as "web: …" start with it.
     */
    private val web = StubServer.apiRoot().removeSuffix("/api")

    /**
     * Makes a host step, not an action: it runs when the host moves past it. So it compares the
     * latest toast with the one the step just before it should have raised.
     */
    private fun toast(text: String) = { _: StartHost -> assertEquals(text, ShadowToast.getTextOfLatestToast()) }

    @Test
    fun feedAndCustomListPagesWithSearchAndFilters() {
        // A news item opens its detail, and its link opens a WebViewActivity. Two backs return to
        // the menu. Then a search in Research Grants narrows the list, and an empty search plus
        // the Engineering filter shows the other grant before its toggle is tapped.
        val host = startWith("tap Done", "menu Society News", "tap New research vessel named", { h: StartHost ->
            assertTrue(h.top is FeedItemDetailActivity && h.screen().contains("The society's new vessel is the Tern."))
        }, "tap Open link", { h: StartHost ->
            assertTrue(h.screen(), h.top is WebViewActivity && h.screen().contains("web: $web/help/articles/h-news"))
        }, "back", "back", "menu Research Grants", "type search travel\\n", { h: StartHost ->
            assertTrue(h.screen(), h.screen().contains("Student Travel Award") && !h.screen().contains("Coastal Sensors Grant"))
        }, "type search \\n", "tap filtersContainer", "tap Engineering", "tap filterCloseButton", { h: StartHost ->
            assertTrue(h.screen(), h.screen().contains("Coastal Sensors Grant") && !h.screen().contains("Student Travel Award"))
        }, "tap Coastal Sensors Grant", "tap toggle") // its interest level is missing (null)
        assertTrue(host.top is CustomListDetailActivity)
        // A tap on the toggle of an item whose interest level is null stores 1 as the view's
        // interestLevel tag.
        assertEquals(1, host.top!!.findViewById<View>(R.id.toggle).getTag(R.id.interestLevel))
        assertTrue(host.screen(), host.screen().contains("Amount: 15,000") && host.screen().contains("Field: Engineering"))
        // count() counts every stored custom list item, not only this list's rows, so a change to
        // the stub server's seeded lists changes the expected 2.
        assertEquals(2, app.daoSession.customListItemDao.count())
    }

    @Test
    fun eventsListItsSearchAndAPreviewCodeAddsAnUnpublishedEvent() {
        // Returns a step for the search screen. With true the summit must show and the no-match
        // text must not, and with false it is the other way round.
        val found = { summit: Boolean -> { h: StartHost ->
            assertEquals(h.screen(), summit, h.screen().contains("Harbor Science Summit"))
            assertEquals(h.screen(), !summit, h.screen().contains("No events match your search."))
        } }
        // Past and Upcoming show different events, and the unpublished workshop is absent from
        // both. The search box filters by name and other text, a bad preview code raises a toast,
        // and after Announcements and back to Events a valid code HSS2026P is searched.
        val host = startWith("tap Done", "menu Events", "tap Past", { h: StartHost ->
            assertTrue(h.screen(), h.screen().contains("Tidepool Field Day") && !h.screen().contains("Harbor Science Summit"))
        }, "tap Upcoming", { h: StartHost ->
            assertFalse(h.screen().contains("Harbor Sensor Workshop")) // not published
        }, "menu Search", "type search_src_text summit", found(true), "type search_src_text ocean", found(true),
            "type search_src_text regatta", found(false),
            "type search_src_text HSS2026X\\n", toast("Unable to load the preview event."),
            "menu Announcements", "menu Events", "menu Search", "type search_src_text HSS2026P\\n")
        assertTrue(host.top is EventSelectionActivity && host.screen().contains("Harbor Sensor Workshop"))
        // Event 1004 is the workshop, stored by the valid preview code. It must carry that code,
        // the preview flag and tenant 10, the society.
        val event = app.daoSession.eventDao.load(1004L)
        assertTrue(event.isPreview && event.previewCode == "HSS2026P" && event.tenantId == 10L)
    }

    @Test
    fun communityOpensTheStoreUntilTheAppIsInstalledThenLaunchesIt() {
        val host = startWith("tap Done", "menu Community", "tap googlePlayBadge", { h: StartHost ->
            assertEquals("market://details?id=org.example.harborcommunity", h.outside.last().dataString)
            // the user installs it from the store
            val main = ComponentName("org.example.harborcommunity", "org.example.harborcommunity.Main")
            // This shadow change affects only this test's package manager. The next "menu
            // Community" is the first point where the app sees the package as installed.
            shadowOf(app.packageManager).addActivityIfNotPresent(main)
            shadowOf(app.packageManager).addIntentFilterForActivity(main,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }, "menu Welcome", "menu Community")
        val launched = host.outside.last()
        // The launch intent names the community package and passes the society's tenant code as
        // the "TenantCode" extra.
        assertEquals("org.example.harborcommunity" to "HSSCOMM", launched.component?.packageName to launched.getStringExtra("TenantCode"))
        // Launching the other app goes into host.outside, so the app's own top activity stays on
        // the Welcome page.
        assertTrue(host.top is OrgMainActivity && host.screen().contains("Welcome to the Harbor Science Society"))
    }

    @Test
    fun twitterShowsTheUserTimelineOrElseTheEventsPage() {
        // The organization's timeline is shown without replies, retweets or other users' tweets.
        // Once an event that has a twitterContentUrl but no timeline is selected, Twitter opens
        // that URL in a web page.
        startWith("tap Done", "menu Twitter", { h: StartHost ->
            val s = h.screen()
            assertTrue(s, s.contains("Keynote speakers announced") && s.contains("Registration for the #HSSummit is open!"))
            assertFalse(s, s.contains("@ana_lima") || s.contains("RT @oceanlab") || s.contains("Tidewater")) // no replies, retweets, others
            // an event with no timeline but a Twitter page is selected: the event's settings win
            ESApp.instance.selectedEvent = app.daoSession.eventDao.load(1003L).apply { twitterContentUrl = "$web/help/articles/h-news" }
        }, "menu Welcome", "menu Twitter", { h: StartHost ->
            assertTrue(h.screen(), h.screen().contains("web: $web/help/articles/h-news"))
            // Undoes the event selection that the step before set on the shared ESApp instance.
            ESApp.instance.selectedEvent = null
        })
    }

    @Test
    fun aboutAndAppTipsOpenInsideTheAppAndMailOrPhoneLinksLeaveIt() {
        // About shows the version line. Help lists the society's app tips only, not the Summit's,
        // and one tip opens in a WebViewActivity. The step then calls the page's WebViewClient
        // directly with mailto, tel and web URLs.
        val host = startWith("tap Done", "menu About", { h: StartHost ->
            assertTrue(h.screen(), h.screen().contains("About This App / Version "))
        }, "menu Help", { _: StartHost ->
            assertEquals(listOf("hc-start", "hc-account", "hc-society"), app.appTipsCache.map { it.id }) // not the Summit's
        }, "tap Finding your organization", { h: StartHost ->
            assertTrue(h.screen(), h.top is WebViewActivity && h.screen().contains("web: $web/help/articles/h-find-org"))
            val view = h.top!!.findViewById<WebView>(R.id.webView)
            val client = shadowOf(view).webViewClient
            // shouldOverrideUrlLoading returns true for mailto and tel links, so the app handles
            // them itself. The two outside intents checked below come from these two calls.
            assertTrue(client.shouldOverrideUrlLoading(view, "mailto:office@harbor.example.org"))
            assertTrue(client.shouldOverrideUrlLoading(view, "tel:+15550100"))
            // False keeps an ordinary article URL loading inside the WebView.
            assertFalse(client.shouldOverrideUrlLoading(view, "$web/help/articles/h-news"))
        }, "screen")
        // The two overridden links are the last two intents that left the app, in the order they
        // were called, with the URIs as their data.
        assertEquals(listOf("mailto:office@harbor.example.org", "tel:+15550100"), host.outside.takeLast(2).map { it.dataString })
        // The mailto and tel hand-offs did not replace the WebViewActivity on top.
        assertTrue(host.top is WebViewActivity)
    }

    @Test
    fun contactUsRefusesMissingFieldsThenSendsWithTwoAttachments() {
        PickedFilesStandIn.install()
        // The UUID makes the message unique, so the lookup below singles out this request among
        // all the help requests the shared stub server has recorded.
        val message = "The map won't load ${UUID.randomUUID()}"
        // Each pick asserts that the Attach tap sent a chooser out of the app. It then delivers
        // RESULT_OK with request code 1013 and the file's URI straight to the top activity, as a
        // picker would.
        fun pick(name: String) = { h: StartHost ->
            assertEquals(Intent.ACTION_CHOOSER, h.outside.last().action)
            // the picker app hands back the file the user chose
            shadowOf(h.top!!).internalCallDispatchActivityResult(null, 1013, Activity.RESULT_OK, Intent().setData(PickedFilesStandIn.uri(name)))
        }
        // Send checks the fields in this order: the message first, then the name, then the email
        // format. Each missing or bad field raises its own toast until all pass, and then two
        // files are attached and a topic is chosen.
        val host = startWith("tap Done", "menu Help", "tap Contact us", "tap Send", toast("Enter a message."),
            "type message $message", "type firstNameInput Tess", "tap Send", toast("Enter your name."),
            "type lastNameInput Hart", "type emailInput tess.hart", "tap Send", toast("Enter a valid email address."),
            "type emailInput tess.hart@example.com", "tap Attach", pick("map.png"), "tap Attach", pick("photo.jpg"), { h: StartHost ->
                assertTrue(h.screen().contains("Attachments: 2"))
            }, "tap Technical support", "tap Send")
        // A successful send closes ContactUsActivity and shows the thank-you toast.
        assertFalse(host.top is ContactUsActivity)
        assertEquals("Thank you. Your support request was sent and we will get back to you soon.", ShadowToast.getTextOfLatestToast())
        val requests = JSONObject(Summit.server("/stubs/records/help")).getJSONArray("help")
        // single() fails if no recorded request, or more than one, carries this message.
        val sent = (0 until requests.length()).map { requests.getJSONObject(it) }.single { it.optString("Message") == message }
        assertEquals("tess.hart@example.com", sent.getString("EmailAddress"))
        // Both attachments reached the server as file URLs in the request.
        assertEquals(2, sent.getJSONArray("FileUrls").length())
    }
}
