package com.telrerix.eventsential.event

import android.net.ConnectivityManager
import android.webkit.WebView
import com.telrerix.eventsential.AppStart
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccountLoginMagicLinkActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.EventSelectionActivity
import com.telrerix.eventsential.activity.OrgMainActivity
import com.telrerix.eventsential.api.TLSSocketFactory
import com.telrerix.eventsential.stubs.server.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

/** Joining an event from the organization's events, restricted events, leaving an event. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Summit.PHONE)
class JoinEventTest {

    private val app get() = ESApp.getInstance()

    private fun server(path: String, token: String) = JSONObject(Summit.server(path, token))

    /** Logged in, the loader's social switches are set from the server and a change is sent before the event opens. */
    @Test
    fun joiningAnEventSendsMySocialSwitches() {
        val token = signUp()
        val host = AppStart.run("tap Done", "menu Events", "tap Harbor Science Summit", "tap Select", "tap Show me in the directory", "tap Continue")
        assertTrue(host.screen(), host.screen().contains("task: OrgMainActivity > EventMainActivity\n"))
        assertEquals(true, app.daoSession.eventDao.load(1001L).isSelected)
        assertNotNull(app.daoSession.eventPushPreferencesDao.load(1001L))
        assertEquals(false, app.daoSession.socialParticipationDao.load(1001L).directoryOption)
        val options = server("/SocialParticipation/Options/1001", token)
        assertEquals(listOf(false, true), listOf(options.getBoolean("directoryOption"), options.getBoolean("messagingOption")))
        assertTrue(server("/Events/Detail/1001", token).getJSONObject("event").getBoolean("isSelectedInApi"))
    }

    /** Offline, Select is refused and the event stays as it was. */
    @Test
    fun offlineAnEventCannotBeSelected() {
        Summit.logOut()
        val host = AppStart.launch(null, sequence {
            yieldAll(listOf("tap Done", "menu Events", "tap Harbor Science Summit"))
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
            yield("tap Select")
        })
        assertTrue(host.top is EventSelectionActivity)
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ErrorConnectivityRequired)))
        assertNotEquals(true, app.daoSession.eventDao.load(1001L).isSelected)
    }

    /** A visitor selecting a restricted event is asked to log in for it. */
    @Test
    fun aRestrictedEventAsksAVisitorToLogIn() {
        Summit.logOut()
        val login = AppStart.run("tap Done", "menu Events", "tap Members' Research Day", "tap Select").top as AccountLoginMagicLinkActivity
        assertEquals(1002L, login.intent.getLongExtra("EventID", 0L))
        assertEquals("RestrictedEvent", login.intent.getStringExtra("LoginMessage"))
        assertNotEquals(true, app.daoSession.eventDao.load(1002L).isSelected)
    }

    /** Without access, an address the event accepts is added (after a typing slip) and confirmed; then the event opens. */
    @Test
    fun aMembersOnlyEventOpensOnceIAddAnAddressItAccepts() {
        val token = signUp()
        val member = "t${UUID.randomUUID()}@members.example.org"
        val host = AppStart.launch(null, sequence {
            yieldAll(listOf("tap Done", "menu Events", "tap Members' Research Day", "tap Select", "type emailInput tess.members", "tap addEmailButton"))
            yieldAll(listOf("type emailInput $member", "tap addEmailButton"))
            // the confirmation link, opened from the e-mail
            Summit.server(server("/stubs/outbox?to=$member", token).getJSONArray("mail").getJSONObject(0).getString("link").removePrefix(StubServer.apiRoot()))
            yieldAll(listOf("tap verifyButton", "tap Select", "tap Continue"))
        })
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ErrorEnterYourEmail)))
        assertEquals("Members' Research Day", (host.top as EventMainActivity).supportActionBar?.subtitle)
        assertEquals(true, app.daoSession.eventDao.load(1002L).isSelected)
        assertEquals(1002L, server("/Events/Detail/1002", token).getJSONObject("event").getLong("id"))
    }

    /** An event with external authentication opens after signing in on its web page. */
    @Test
    fun anExternallyAuthenticatedEventOpensAfterSigningInOnItsPage() {
        signUp()
        val host = startWith { host ->
            yieldAll(listOf("tap Done", "menu Events", "tap Past", "tap Tidepool Field Day", "tap Select"))
            // the web view loads the event's sign-in page and, once it has loaded, the app hands the page its token
            val web = host.top!!.findViewById<WebView>(R.id.webView)
            val page = shadowOf(web).lastLoadedUrl
            web.webViewClient.onPageFinished(web, page)
            val token = shadowOf(web).lastLoadedUrl.substringAfter("'Bearer ").substringBefore("'")
            // the user signs in with the registration code; the page then goes on to the event's success address
            val reply = post(page, "token=$token&code=shore-42")
            web.webViewClient.shouldOverrideUrlLoading(web, Regex("replace\\('(.+)'\\)").find(reply)!!.groupValues[1])
            yieldAll(listOf("screen", "tap Continue"))
        }
        assertEquals("Tidepool Field Day", (host.top as EventMainActivity).supportActionBar?.subtitle)
        assertEquals(true, app.daoSession.eventDao.load(1003L).isSelected)
    }

    /** Leaving deselects the event here and, through the selected-events call, on the server. */
    @Test
    fun leavingAnEventDeselectsItHereAndOnTheServer() {
        var token = ""
        val host = AppStart.launch(null, sequence {
            yieldAll(TO_SUMMIT)
            token = signUp() // logging in reports the events selected on this device
            assertTrue(server("/Events/Detail/1001", token).getJSONObject("event").getBoolean("isSelectedInApi"))
            yield("menu Leave")
        })
        assertEquals("Events", (host.top as OrgMainActivity).supportActionBar?.title)
        assertEquals(false, app.daoSession.eventDao.load(1001L).isSelected)
        assertFalse(server("/Events/Detail/1001", token).getJSONObject("event").getBoolean("isSelectedInApi"))
    }

    private fun post(url: String, form: String): String {
        val c = URL(url).openConnection() as HttpsURLConnection
        c.sslSocketFactory = TLSSocketFactory()
        c.doOutput = true
        c.outputStream.use { it.write(form.toByteArray()) }
        return c.inputStream.bufferedReader().use { it.readText() }
    }
}
