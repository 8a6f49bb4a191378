package com.telrerix.eventsential.social

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccountLoginMagicLinkActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.PhotoViewerActivity
import com.telrerix.eventsential.activity.SocialProfileActivity
import com.telrerix.eventsential.activity.TimelineActivity
import com.telrerix.eventsential.activity.TimelinePostComposeActivity
import com.telrerix.eventsential.activity.TimelinePostDetailActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.TLSSocketFactory
import com.telrerix.eventsential.event.Summit
import com.telrerix.eventsential.event.TO_SUMMIT
import com.telrerix.eventsential.event.startWith
import com.telrerix.eventsential.stubs.AndroidKeyStoreStandIn
import com.telrerix.eventsential.stubs.PickedFilesStandIn
import com.telrerix.eventsential.stubs.StartHost
import com.telrerix.eventsential.stubs.server.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * The event timeline: read in the Summit; kai@example.com posts, likes and comments and
 * lia@example.com reports and mutes in the Northfield Expo; noa@example.com waits for approval (stubs/seed.json).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Summit.PHONE)
class TimelineTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val expo = listOf("tap Done", "menu My Organizations", "tap Northfield Trade Fair", "tap Northfield Expo", "tap Select", "tap Continue", "menu Timeline")
    private val bensPost = "Who is going to the logistics clinic?"

    @After
    fun logOut() { Summit.logOut() }

    /** Starts logged in as [email] (null: logged out), as a login earlier on this phone would have. */
    private fun start(account: String?, actions: suspend SequenceScope<String>.(StartHost) -> Unit): StartHost {
        StubServer.ensureStarted()
        AndroidKeyStoreStandIn.install()
        Summit.logOut()
        if (account != null) {
            shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
            check(ESAccountManager.login(app, "$account@example.com", mapOf("kai" to "kai-pass-6", "lia" to "lia-pass-4", "noa" to "noa-pass-7")[account], null, null).success)
        }
        return startWith(actions)
    }

    private fun token() = ESAccountManager.getToken(app, false)!!.token!!

    /** The post as the server gives it to the logged-in user. */
    private fun serverPost(eventId: Long, content: String): JSONObject {
        val posts = JSONObject(Summit.server("/Timeline/Updates/$eventId", token())).getJSONArray("posts")
        return (0 until posts.length()).map { posts.getJSONObject(it) }.single { it.getString("content") == content }
    }

    private fun bytes(url: String) = (URL(url).openConnection() as HttpsURLConnection).apply { sslSocketFactory = TLSSocketFactory() }.inputStream.readBytes()

    /** The posts (not the removed one), their tagged item and author, a post with its comments, a session's posts; logged out, liking asks to log in. */
    @Test
    fun readTheTimelineAndOpenWhatItShows() {
        val screens = ArrayList<String>()
        val host = start(null) { host ->
            yieldAll(TO_SUMMIT + "menu Timeline")
            screens += host.screen()
            assertNotNull(host.top!!.findViewById<android.widget.ImageView>(R.id.fabCompose).drawable)
            yield("tap Tidewater Instruments")
            assertEquals(100301L, (host.top as ExhibitorDetailActivity).intent.getLongExtra("ExhibitorID", 0))
            yieldAll(listOf("back", "tap Ben Okafor"))
            assertEquals("u-ben", (host.top as SocialProfileActivity).intent.getStringExtra("UserID"))
            yieldAll(listOf("back", "tap Setting up stand A1: come and see the new tide sensors!"))
            screens += host.screen()
            yieldAll(listOf("back", "menu Schedule", "tap Opening Keynote", "tap postsLink"))
            screens += host.screen()
            assertTrue(host.top is TimelineActivity)
            // logged out, liking asks to log in
            yield("tap Like")
        }
        assertTrue(screens[0], screens[0].contains("[Opening Keynote] | Looking forward to the keynote.") && screens[0].contains("Ana Lima: See you there!") && !screens[0].contains("A post that was removed."))
        assertTrue(screens[1], screens[1].contains("TimelinePostDetailActivity") && screens[1].contains("See you there!"))
        assertTrue(screens[2], screens[2].contains("Looking forward to the keynote.") && !screens[2].contains("Setting up stand A1"))
        assertTrue(host.top is AccountLoginMagicLinkActivity)
        assertEquals(1, JSONObject(Summit.server("/Timeline/Item/100101/Counts")).getInt("posts"))
    }

    /** A photo opens full screen and is shared as a file of the app's FileProvider. */
    @Test
    fun aPhotoOpensFullScreenAndIsShared() {
        val host = start(null) { _ -> yieldAll(TO_SUMMIT + listOf("menu Timeline", "tap photoContent", "tap share")) }
        assertTrue(host.top is PhotoViewerActivity)
        val share = host.outside.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(app.packageName + ".fileprovider", uri.authority)
        assertTrue(File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!).length() > 0)
    }

    /** A like reaches the server and shows its author's face under the post; unliking takes it back. */
    @Test
    fun likeSeeWhoLikedAndUnlike() {
        var liked = JSONObject()
        var likers = ""
        val host = start("kai") { host ->
            yieldAll(expo + listOf("tap $bensPost", "tap Like"))
            liked = serverPost(2001, bensPost)
            likers = host.screen()
            yield("tap Like")
        }
        assertTrue(liked.getBoolean("likedByUser") && liked.getInt("likesCount") == 1)
        assertTrue(likers, likers.contains("Like | Comment | 1 |"))
        assertTrue(host.top is TimelinePostDetailActivity)
        assertFalse(serverPost(2001, bensPost).getBoolean("likedByUser"))
    }

    /** A comment is posted and shows under the post (Vic's, in the Summit, where Kai is in the directory). */
    @Test
    fun commentOnAPost() {
        val vics = "Sunrise over the harbor from the venue."
        val host = start("kai") { _ -> yieldAll(listOf("tap Done", "menu Events", "tap Harbor Science Summit", "tap Continue", "menu Timeline",
            "tap $vics", "tap Comment", "type content Count me in", "menu Post")) }
        assertTrue(host.top is TimelinePostDetailActivity)
        assertTrue(host.screen(), host.screen().contains("Kai Moss: Count me in"))
        val comments = serverPost(1001, vics).getJSONArray("comments")
        assertTrue((0 until comments.length()).any { comments.getJSONObject(it).let { c -> c.getString("content") == "Count me in" && c.getString("posterID") == "u-kai" } })
    }

    /** A post reported with a reason and its author muted: the server has both, and the author's posts leave the timeline. */
    @Test
    fun reportAPostAndMuteItsAuthor() {
        val host = start("lia") { _ -> yieldAll(expo + listOf("tap $bensPost", "tap flag", "tap Spam", "tap mute", "tap submit", "back")) }
        assertTrue(host.top is EventMainActivity)
        assertFalse(host.screen(), host.screen().contains(bensPost))
        val reports = JSONObject(Summit.server("/stubs/records/reports")).getJSONArray("reports")
        assertTrue((0 until reports.length()).any { reports.getJSONObject(it).let { r -> r.optString("postID") == "p-2001-1" && r.getString("reason") == "Spam" && r.getString("userID") == "u-lia" } })
        assertTrue(ESAccountManager.isMutedUserId("u-ben"))
    }

    /** An empty post is refused; text, a gallery photo and a tagged session reach the top of the timeline under the app's own id. */
    @Test
    fun postTextWithAPhotoAndASessionTag() {
        val text = "Panel notes ${System.nanoTime()}"
        val textOnly = "Panel notes, no photo ${System.nanoTime()}"
        var toast: String? = null
        var top = ""
        lateinit var compose: TimelinePostComposeActivity
        PickedFilesStandIn.install()
        start("kai") { host ->
            yieldAll(listOf("tap Done", "menu Events", "tap Harbor Science Summit", "tap Continue", "menu Timeline", "tap fabCompose", "menu Post", "tap Post"))
            toast = ShadowToast.getTextOfLatestToast()
            compose = host.top as TimelinePostComposeActivity
            yieldAll(listOf("type content $text", "tap sessionRow", "tap Closing Panel", "tap galleryRow"))
            // the gallery app hands back the photo the user chose
            shadowOf(compose).internalCallDispatchActivityResult(null, 1003, Activity.RESULT_OK, Intent().setData(PickedFilesStandIn.uri("panel.png")))
            yieldAll(listOf("menu Post", "tap Post"))
            top = host.screen()
            // a photo picked (its upload URL arrives), then deleted: the text is posted alone
            yieldAll(listOf("tap fabCompose", "type content $textOnly", "tap galleryRow"))
            shadowOf(host.top!!).internalCallDispatchActivityResult(null, 1003, Activity.RESULT_OK, Intent().setData(PickedFilesStandIn.uri("dropped.png")))
            yieldAll(listOf("tap photoDelete", "tap Yes", "menu Post", "tap Post"))
        }
        assertEquals("Enter a message.", toast)
        val firstRow = top.substringAfter("list #listView").lines()[1]
        assertTrue(top, listOf("[Kai Moss]", "[Closing Panel]", text).all { firstRow.contains(it) })
        val post = serverPost(1001, text)
        val id = shadowOf(compose).resultIntent.getStringExtra("PostID")
        assertEquals(id, post.getString("id"))
        assertEquals(text, ESApp.getInstance().daoSession.timelinePostDao.load(id).content)
        assertEquals(100106L, post.getJSONObject("eventItem").getLong("id"))
        assertTrue(post.getString("photoURL").isNotBlank())
        assertFalse(serverPost(1001, textOnly).has("photoURL"))
    }

    /** Not yet approved, posting shows the dialog whose check asks the server. */
    @Test
    fun notYetApprovedUntilTheOrganizerApproves() {
        val toasts = ArrayList<String?>()
        val host = start("noa") { host ->
            yieldAll(listOf("tap Done", "menu Events", "tap Harbor Science Summit", "tap Continue", "menu Timeline", "tap fabCompose", "tap Check Status"))
            toasts += ShadowToast.getTextOfLatestToast()
            // the organizer approves Noa's social participation
            (URL(StubServer.apiRoot() + "/stubs/events/1001/_pendingApproval/u-noa").openConnection() as HttpsURLConnection)
                .apply { sslSocketFactory = TLSSocketFactory(); requestMethod = "DELETE" }.responseCode
            yieldAll(listOf("tap fabCompose", "tap Check Status"))
            toasts += ShadowToast.getTextOfLatestToast()
            yield("tap fabCompose")
        }
        assertEquals(listOf("You are not approved yet.", "You are approved to post and send messages."), toasts)
        assertTrue(host.top is TimelinePostComposeActivity)
    }
}
