package com.telrerix.eventsential.event

import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.EventConversationsActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.LeaderboardActivity
import com.telrerix.eventsential.activity.PromotedPostDetailActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.SocialProfileActivity
import com.telrerix.eventsential.activity.WebViewActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** The cards, the leaderboards of the dashboard's highlights card, promoted posts and banner ads. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Summit.PHONE)
class DashboardTest {

    private val app get() = ESApp.getInstance()

    /** A dashboard card's content as the server sent it. */
    private fun content(card: String) = JSONObject(app.daoSession.dashboardItemDao.load("dashboard://org.eventsential.$card").contentJson)

    /** A highlight opens its leaderboard, ranked as the server ranked it, and a row opens its detail. */
    @Test
    fun theHighlightsOpenTheirLeaderboards() {
        var leader = JSONObject()
        val host = startWith { host ->
            yieldAll(TO_SUMMIT + listOf("tap Top Contributor"))
            leader = content("leaderboard.TopContributor").getJSONArray("leaders").getJSONObject(0).getJSONObject("poster")
            assertTrue(host.top is LeaderboardActivity)
            yield("tap ${leader.getString("givenName")} ${leader.getString("familyName")}")
            assertEquals(leader.getString("userID"), (host.top as SocialProfileActivity).intent.getStringExtra("UserID"))
            // The highlights card comes second, after the timeline card: the stack advances to it.
            yieldAll(listOf("back", "back", "wait 8", "tap Most Selected Session"))
            leader = content("leaderboard.MostSelectedSession").getJSONArray("items").getJSONObject(0)
            yield("tap ${leader.getString("name")}")
        }
        assertEquals(leader.getLong("id"), (host.top as SessionDetailActivity).intent.getLongExtra("SessionID", 0L))
    }

    /** The empty agenda card leads to the schedule, then shows the session picked there and opens it; the conversations card opens the event's conversations. */
    @Test
    fun theCardsOpenTheirScreens() {
        Summit.logOut()
        var token = ""
        var cards = ""
        var muted = ""
        startWith { host ->
            yield("tap Done")
            token = signUp()
            yieldAll(TO_SUMMIT.drop(1) + listOf("tap Nothing is on your schedule.", "tap sessionToggle", "menu Dashboard"))
            cards = host.screen()
            yield("tap agendaContainer")
            assertEquals(100101L, (host.top as SessionDetailActivity).intent.getLongExtra("SessionID", 0L))
            yield("back")
            // the lower stack turns a card every 8 seconds: wait for the conversations card
            repeat(6) { if (!host.screen().contains("0 messages")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8)) }
            cards += host.screen()
            yield("tap conversationsContainer")
            assertEquals(1001L, (host.top as EventConversationsActivity).intent.getLongExtra("EventID", 0L))
            // the latest post's author muted: the dashboard still builds the cards after the timeline card
            val poster = content("timeline.latest").getJSONObject("post").getJSONObject("poster")
            yieldAll(listOf("back", "menu Timeline", "tap ${poster.getString("givenName")} ${poster.getString("familyName")}", "menu Mute", "tap Mute", "back", "menu Dashboard"))
            muted = host.screen()
        }
        assertTrue(cards, cards.contains("Opening Keynote") && cards.contains("0 messages"))
        assertEquals(1, JSONObject(Summit.server("/AgendaSelections/100101", token)).getInt("interestLevel"))
        assertTrue(muted, muted.contains("Top Contributor"))
    }

    /** The organization's and the event's homes show the server's ad for them, a tap opens its link; no advertising, no banner; a promoted post without a link opens its text. */
    @Test
    fun bannerAdsShowAndOpenTheirLinks() {
        val seed = JSONObject(File("stubs/seed.json").readText())
        val orgAds = seed.getJSONArray("tenants").getJSONObject(0).getJSONArray("ads")
        val eventAd = seed.getJSONArray("events").getJSONObject(0).getJSONArray("ads").getJSONObject(0)
        val host = startWith { host ->
            yield("tap Done")
            val banner = host.top!!.findViewById<ImageView>(R.id.adbanner)
            assertEquals(View.VISIBLE, banner.visibility)
            assertTrue((0 until orgAds.length()).any { orgAds.getJSONObject(it).getString("caption") == banner.contentDescription })
            yieldAll(TO_SUMMIT.drop(1) + listOf("tap ${eventAd.getString("caption")}"))
            assertEquals(eventAd.getString("caption"), (host.top as WebViewActivity).supportActionBar?.title)
            assertTrue(host.top!!.intent.getStringExtra("URL")!!.endsWith(eventAd.getString("followURL").removePrefix("{web}")))
            signUp("t${System.nanoTime()}@members.example.org") // admitted to the research day, which has no advertising
            yieldAll(listOf("back", "back", "tap Members' Research Day", "tap Select", "tap Continue"))
            assertEquals(View.GONE, (host.top as EventMainActivity).findViewById<View>(R.id.adbanner).visibility)
            yield("tap Welcome") // its promoted post has no link: the post's own text opens
        }
        assertTrue(host.top is PromotedPostDetailActivity)
        assertTrue(host.screen(), host.screen().contains(content("PromotedPosts").getJSONArray("posts").getJSONObject(0).getString("content").removeSurrounding("<p>", "</p>")))
    }
}
