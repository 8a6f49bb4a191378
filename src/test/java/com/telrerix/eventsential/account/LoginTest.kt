/*
 * Top-level helpers shared by the package's tests: server reads the stub server's host-side
 * records such as the outbox and magic links, call makes a raw request and returns its status, and
 * logIn signs in before the app starts. LoginTest drives the screens with AppStart scripts of text
 * commands (tap, type, menu, open, back). It then checks the top activity, the toasts shown, the
 * server's outbox and the stored account. Scripts given as a sequence run test code between
 * commands, for example to end a session or insert a row partway through. tearDown logs out so
 * that no account carries over.
 */
package com.telrerix.eventsential.account

import android.Manifest
import android.content.Intent
import com.telrerix.eventsential.AppStart
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccountLoginMagicLinkActivity
import com.telrerix.eventsential.activity.AccountLoginMagicLinkSuccessActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.OrgMainActivity
import com.telrerix.eventsential.activity.OrgWidgetOnboardingActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.KeyStoreManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.TLSSocketFactory
import com.telrerix.eventsential.event.TO_SUMMIT
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.stubs.AndroidKeyStoreStandIn
import com.telrerix.eventsential.stubs.server.StubServer
import com.telrerix.eventsential.util.SettingsManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** A GET on the replacement server's host-side endpoints (the e-mails it "sent"). */
internal fun server(path: String): JSONObject {
    // The whole body is read as a single JSON object; a status of 400 or more makes
    // HttpURLConnection's inputStream throw, failing the caller.
    val c = URL(StubServer.apiRoot() + path).openConnection() as HttpsURLConnection
    c.sslSocketFactory = TLSSocketFactory()
    return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
}

/** A call on the replacement server as another device of the user would make it (host side); its status code. */
internal fun call(method: String, path: String, token: String?): Int {
    val c = URL(StubServer.apiRoot() + path).openConnection() as HttpsURLConnection
    c.sslSocketFactory = TLSSocketFactory()
    c.requestMethod = method
    // With no token, no Authorization header is sent, so the call is anonymous.
    token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
    // A POST is sent with an empty body by opening and closing the output stream.
    if (method == "POST") { c.doOutput = true; c.outputStream.close() }
    return c.responseCode
}

/** The link of the latest sign-in e-mail to [email], as the user finds it in their mailbox. */
internal fun magicLink(email: String) = server("/stubs/magic-link?emailAddress=$email").getString("link")

/**
 * A getter, so each use reads the application that Robolectric created for the current test.
 */
internal val app get() = RuntimeEnvironment.getApplication() as ESApp

/** Whether each of these messages was toasted. */
internal fun toasted(vararg ids: Int) = ids.map { ShadowToast.showedToast(app.getString(it)) }

/** Logs in before the app starts, with a password or (null) a link's code (test setup; the login screens have their own tests). */
internal fun logIn(email: String, password: String?) {
    StubServer.ensureStarted()
    AndroidKeyStoreStandIn.install()
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
    // With no password, a link is generated, and the login uses the code the server recorded for
    // that address; the let discards the generate call's own result.
    val code = if (password != null) null else NetworkDelegate.generateMagicLink(app, email, null, null, null, null)
        .let { server("/stubs/magic-link?emailAddress=$email").getString("code") }
    // check throws IllegalStateException if the login does not succeed, stopping the test during
    // setup.
    check(ESAccountManager.login(app, email, password, code, null).success)
}

/** A magic link asked for and opened, registering, the password login and reset, logging in again, logging out. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @After
    fun tearDown() {
        if (ESAccountManager.isLoggedIn(app)) ESAccountManager.terminateUserSession(app, "test finished")
    }

    @Test
    fun aLinkIsSentAndAnUnknownAddressRegisters() {
        // The first send has no address, the second a malformed one, the third an unknown address
        // that brings up the name fields, and the fourth no names; each error toast is checked
        // below.
        val host = AppStart.run("tap Done", "menu Tap to log in", "tap sendLink", "type emailInput nia.example.com", "tap sendLink",
            "type emailInput nia@example.com", "tap sendLink", "tap sendLink", "type givenName Nia", "type familyName Park", "tap sendLink", "tap resendLink")
        assertTrue(host.top is AccountLoginMagicLinkSuccessActivity)
        assertEquals(listOf(true, true, true, true), toasted(R.string.ErrorEnterYourEmail, R.string.ErrorInvalidEmail, R.string.ErrorInvalidNameMagicLink, R.string.MagicLinkResendSuccess))
        val mail = server("/stubs/outbox?to=nia@example.com").getJSONArray("mail")
        // Two mails: the send once the names are filled in, and the resend.
        assertEquals(2, mail.length())
        // The link carries the organization it was asked from as the o parameter.
        assertTrue(mail.getJSONObject(0).getString("link").endsWith("?o=10"))
    }

    @Test
    fun openingTheLinkLogsInAndOpensItsOrganization() {
        val host = AppStart.launch(null, sequence {
            yield("tap Done")
            // A code the server does not know shows MagicLinkVerifyFailure and leaves the user
            // logged out.
            yield("open https://localhost:8443/magic-link/NOSUCHCODE?o=10")
            yield("menu Tap to log in")
            yield("type emailInput gus@example.com")
            yield("tap sendLink")
            yield("open " + magicLink("gus@example.com"))
        })
        assertTrue(host.top is OrgMainActivity)
        assertEquals(listOf(true), toasted(R.string.MagicLinkVerifyFailure))
        val token = ESAccountManager.getToken(app, false)!!.token!!
        val stored = app.getSharedPreferences("PALERMO_AUTH", 0).all.values.map { it.toString() }
        // The token is not found in the preferences as plain text, but one stored value decrypts
        // to it through KeyStoreManager.
        assertFalse(token in stored)
        assertTrue(stored.any { KeyStoreManager.getInstance().decryptString(app, it) == token })
        assertEquals("Gus", ESAccountManager.getMyProfile(app)!!.givenName)
        assertTrue(app.daoSession.messageDao.loadAll().any { it.content == "Welcome to the society, Gus." })
    }

    /** Asked for in an event's home, the link opens that event; opened again while logged in, the app says so and resumes. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi") // the start command's screen: the drawer shows "Events" without scrolling
    fun aLinkFromAnEventOpensThatEvent() {
        lateinit var link: String
        val host = AppStart.launch(null, sequence {
            // TO_SUMMIT goes to the event's home, and the link is asked for from there, so it
            // names the event.
            yieldAll(TO_SUMMIT + listOf("menu Tap to log in", "type emailInput hal@example.com", "tap sendLink"))
            // Runs after the sendLink command, so the server has already recorded the mail.
            link = magicLink("hal@example.com")
            yield("open $link")
            // The same link opened a second time, now while logged in.
            yield("open $link")
        })
        assertTrue(link.endsWith("?e=1001"))
        assertEquals(1001L, (host.top as EventMainActivity).intent.getLongExtra("EventID", 0))
        // The second line of screen() lists the task's activities, from bottom to top.
        assertEquals("task: OrgMainActivity > EventMainActivity", host.screen().lines()[1])
        assertEquals(listOf(true), toasted(R.string.MagicLinkVerifyAlreadyLoggedIn))
        assertEquals("Hal", ESAccountManager.getMyProfile(app)!!.givenName)
        // The code was used up by the first opening, so logging in with it again returns 404.
        assertEquals(404, call("POST", "/Account/MagicLink/Login/" + link.substringAfterLast('/').substringBefore('?'), null))
    }

    @Test
    fun passwordLoginAndReset() {
        // In order: a wrong password, a reset for an unknown address, a reset for the real one
        // confirmed with OK, then the right password.
        val host = AppStart.run("tap Done", "menu Tap to log in", "type emailInput gus@example.com", "tap sendLink", "tap Use password",
            "type passwordInput wrong-pass", "tap submitButton", "tap forgotPasswordButton", "type emailInput nobody@example.com", "tap submitButton",
            "type emailInput gus@example.com", "tap submitButton", "tap OK", "type passwordInput gus-pass-8", "tap submitButton")
        assertTrue(host.top is OrgMainActivity)
        assertEquals(listOf(true, true), toasted(R.string.ErrorInvalidLogin, R.string.ForgotPassFailedNoMatch))
        assertEquals("gus@example.com", ESAccountManager.getMyProfile(app)!!.emailAddress)
        val mail = server("/stubs/outbox?to=gus@example.com").getJSONArray("mail")
        // The reset shows up in the outbox as a mail of kind reset-password.
        assertTrue((0 until mail.length()).any { mail.getJSONObject(it).getString("kind") == "reset-password" })
    }

    /** A push that ends the session (as the server sends one): the next screen asks to log in again. */
    private fun endSession() = app.sendBroadcast(Intent("com.urbanairship.push.RECEIVED").setPackage(app.packageName)
        .putExtra("type", "invalidateSession").putExtra("organizationId", "10"))

    /**
     * The commands that reach the password form after the session ends: a menu item that needs an
     * account, then switching from the link to a password.
     */
    private val relogin = arrayOf("menu Announcements", "tap sendLink", "tap Use password")

    @Test
    fun anEndedSessionIsResumedByTheSameUser() {
        // Logged in before the launch, so the app starts with a session.
        logIn("gus@example.com", "gus-pass-8")
        val host = AppStart.launch(null, sequence {
            yield("tap Done")
            // Runs after the first command and before the relogin commands, as a server push would
            // arrive.
            endSession()
            yieldAll(relogin.asList())
            yield("type passwordInput gus-pass-8")
            yield("tap submitButton")
        })
        assertTrue(host.top is OrgMainActivity)
        assertFalse(ESAccountManager.shouldShowReloginPrompt(app))
        // The session's stored token is replaced by a new one after the relogin.
        assertNotEquals("!INVALIDATED!", ESAccountManager.getToken(app, false)!!.token)
        assertEquals("Gus", ESAccountManager.getMyProfile(app)!!.givenName)
    }

    @Test
    fun anotherUserIsRefusedAndCancellingLogsOut() {
        logIn("gus@example.com", "gus-pass-8")
        val host = AppStart.launch(null, sequence {
            yield("tap Done")
            endSession()
            yieldAll(relogin.asList())
            yield("type emailInput hal@example.com")
            yield("type passwordInput hal-pass-9")
            yield("tap submitButton")
            yield("tap logoutButton")
            yield("tap Log Out")
        })
        // A different account's password is refused, and the toast names the user who must log in.
        assertTrue(ShadowToast.showedToast("You must log in as Gus Hale to continue."))
        assertFalse(ESAccountManager.isLoggedIn(app))
        // the app starts again from its loader, alone in its task
        assertEquals(host.screen(), "task: OrgWidgetOnboardingActivity", host.screen().lines()[1])
        assertEquals(listOf(true), toasted(R.string.ToastLoggedOut))
    }

    /** The server rejects the token (the session ended elsewhere): a saved password gets a new one, a link login must log in again. */
    @Test
    fun aRejectedTokenIsRenewedOrAsksToLogInAgain() {
        logIn("gus@example.com", "gus-pass-8")
        val old = ESAccountManager.getToken(app, false)!!.token!!
        // Logging out with the old token ends it on the server; opening the profile menu then
        // makes a call that is rejected, and the saved password gets a new token.
        val renewed = AppStart.launch(null, sequence { yield("tap Done"); call("POST", "/Account/Logout", old); yieldAll(listOf("menu Gus Hale", "back")) })
        assertTrue(renewed.top is OrgMainActivity)
        val token = ESAccountManager.getToken(app, false)!!.token!!
        assertNotEquals(old, token)
        assertEquals(200, call("GET", "/Profile", token))
        ESAccountManager.terminateUserSession(app, "next user")
        // A null password means a link login, which leaves no password to renew with.
        logIn("hal@example.com", null)
        val hal = ESAccountManager.getToken(app, false)!!.token!!
        val prompt = AppStart.launch(null, sequence { yield("tap Done"); call("POST", "/Account/Logout", hal); yieldAll(listOf("menu Hal Ito", "back")) })
        // With no password to use, a rejected token leads to the relogin prompt and sets the
        // must-relogin setting.
        assertTrue(prompt.top!!.intent.getBooleanExtra("IsReloginPrompt", false) && prompt.top is AccountLoginMagicLinkActivity)
        assertTrue(SettingsManager.getUserMustRelogin(app))
    }

    @Test
    fun loggingOutOffersToExportNotesFirst() {
        logIn("gus@example.com", "gus-pass-8")
        val token = ESAccountManager.getToken(app, false)!!.token!!
        val host = AppStart.launch(null, sequence {
            yield("tap Done")
            // a note the user keeps on a session of the society's summit
            app.daoSession.sessionDao.insert(Session(100101L).apply { eventId = 1001L; name = "Opening Keynote"; notes = "Ask about tide gauges" })
            // Export offers a plain-text share before logging out.
            yieldAll(listOf("menu Gus Hale", "menu Log Out", "tap Export", "tap Plain text", "tap Log out"))
        })
        // The only intent sent outside the app wraps the shared intent as EXTRA_INTENT.
        val shared = host.outside.single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Ask about tide gauges"))
        assertFalse(ESAccountManager.isLoggedIn(app))
        // Logging out deletes local rows, notes included.
        assertEquals(null, app.daoSession.sessionDao.load(100101L))
        // Logging out also revokes the token on the server.
        assertEquals(401, call("GET", "/Profile", token))
        assertTrue(host.top is OrgWidgetOnboardingActivity)
    }
}
