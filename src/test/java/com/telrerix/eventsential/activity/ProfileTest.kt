/*
 * Drives the app through scripted user steps (AppStart.run and StartHost, given strings such as
 * "tap X" or "type field text") on Robolectric against a local HTTPS server. Each test then checks
 * the rendered screen text, the greenDAO tables in ESApp.daoSession and the server's own state.
 * The server's state is read back through NetworkDelegate with a fresh login token, so it confirms
 * what reached the server rather than what the app cached. Every test must call newAccount or
 * logIn first, because those start the server, install the keystore replacement, grant network
 * permissions and fill the email and password fields that token() and the other helpers sign in
 * with. tearDown ends any session still open, so the next test starts signed out.
 */
package com.telrerix.eventsential.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import com.telrerix.eventsential.AppStart
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.HLUserDataManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.TLSSocketFactory
import com.telrerix.eventsential.event.TO_SUMMIT
import com.telrerix.eventsential.event.startWith
import com.telrerix.eventsential.greendao.dao.TenantPushPreferencesDao
import com.telrerix.eventsential.stubs.AndroidKeyStoreStandIn
import com.telrerix.eventsential.stubs.PickedFilesStandIn
import com.telrerix.eventsential.stubs.StartHost
import com.telrerix.eventsential.stubs.server.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.text.DateFormat
import java.util.TimeZone
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

/**
 * From the app's start against the replacement server: the profile hub, editing the profile (and its
 * photo), e-mail addresses, organization identities, the password, social networks, the community login and
 * preferences. Each test signs in an account of its own (the server's state lasts the JVM), as ESAccountManager.login
 * does after the login screens.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric set up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ESApp
    /**
     * Set by logIn and read by token(), so helpers sign in as this test's account. A test that
     * moves the primary address must reassign it, or later sign-ins use a deleted address.
     */
    private lateinit var email: String
    /**
     * The account's current password, used by token(). It must be updated after a successful
     * password change, or every later helper call fails to sign in.
     */
    private var password = PASSWORD

    @After
    fun tearDown() {
        // Guarded so that a test failing before it signed in does not also fail here.
        if (ESAccountManager.isLoggedIn(app)) ESAccountManager.terminateUserSession(app, "test finished")
    }

    @Test
    fun profileHubShowsTheProfileItsCardsAndTheLinkedMembership() {
        // Ana's verified second address is a member record's: the server links it by e-mail lookup
        logIn("ana@example.com", "ana-pass-1")
        // The host returned after the last step exposes the top activity and a text rendering of
        // its screen.
        val host = AppStart.run("tap Done", "menu Ana Lima")
        assertTrue(host.top is ProfileActivity)
        val screen = host.screen()
        // Each assertion uses the missing text as its failure message, so a failure names the
        // label that was not found.
        for (text in listOf("Ana Lima", "ana@example.com", "Society membership", "ana.lima@members.example.org", "[Unlink]",
                "[Edit profile]", "[Social networks]", "[Change password]", "Organization Preferences")) assertTrue(text, screen.contains(text))
        assertFalse(host.top!!.findViewById<android.view.View>(R.id.editProfileWarning).isShown)
        // single() throws on zero or several matches, so this also asserts that exactly one local
        // identity exists for that organization.
        val identity = app.daoSession.orgExternalIdentityDao.loadAll().single { it.tenantId == 10L }
        assertEquals(listOf("EmailLookup", "M-100234", true), listOf(identity.linkMethod, identity.externalKey, identity.isActive))
    }

    @Test
    fun editNamesBioAndJobDetailsAndABlankNameIsRefused() {
        newAccount()
        // The given name is first cleared to blank and saved, which must be refused. The field
        // then still reads Tess, so the next step can tap it again to type Tessa. Title and bio
        // are then edited through their own containers.
        val host = AppStart.run(*home, "tap Edit profile", "tap Tess", "type editText  ", "tap Save", "tap Tess",
                "type editText Tessa", "tap Save", "tap titleContainer", "type editText Hydrographer", "tap Save",
                "tap bioContainer", "type bio Maps the harbour floor.", "menu Save", "menu Save")
        assertTrue(host.top is ProfileActivity)
        assertTrue(host.screen().contains("Tessa Tern"))
        // Read from the server, not the local profile, so the assertion proves the edits were
        // uploaded.
        val profile = serverProfile()
        assertEquals(listOf("Tessa", "Tern", "Hydrographer", "Maps the harbour floor."),
                listOf("givenName", "familyName", "title", "bio").map { profile.optString(it) })
    }

    @Test
    fun aPhotoFromTheCameraIsUploadedAndSaved() {
        newAccount()
        // the device's camera app (a host part): it answers ACTION_IMAGE_CAPTURE and writes the picture it is given
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        // Built directly rather than through AppStart, so the test can answer its activity results
        // itself.
        val edit = Robolectric.buildActivity(ProfileEditActivity::class.java).setup().get()
        edit.findViewById<android.view.View>(R.id.camera).performClick()
        // The capture intent the camera button started, which carries the output Uri the screen
        // expects the picture at.
        val capture = shadowOf(edit).nextStartedActivityForResult
        val photo = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
        val output = capture.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!! // content://…fileprovider/files/images/…
        // The Uri's path is mapped back to a file by stripping "/files/" and resolving the rest
        // under filesDir. For example, "/files/images/a.jpg" becomes filesDir/images/a.jpg, which
        // is where the screen will read the picture from.
        java.io.File(app.filesDir, output.path!!.removePrefix("/files/")).writeBytes(photo)
        // The result carries no data Intent, so the screen must take the picture from the output
        // Uri it supplied.
        shadowOf(edit).receiveResult(capture.intent, Activity.RESULT_OK, null)
        shadowOf(edit).clickMenuItem(R.id.save)
        // Saving uploads the photo and updates the profile in the background. await idles the main
        // looper until the activity finishes.
        await("the profile saved") { edit.isFinishing }
        val url = serverProfile().getString("pictureURL")
        // The picture URL must end in an uploads path segment followed by file.jpg, with no query
        // string.
        assertTrue(url, url.matches(Regex(".*/stubs/uploads/[^/?]+/file\\.jpg")))
        // The picture is downloaded through TLSSocketFactory, as the app's own connections are,
        // and must be byte for byte what was written for the camera.
        assertTrue(photo.contentEquals((URL(url).openConnection() as HttpsURLConnection).apply { sslSocketFactory = TLSSocketFactory() }.inputStream.readBytes()))
        // a gallery picture, then the camera opened and cancelled: the gallery picture is the one saved
        PickedFilesStandIn.install()
        val again = Robolectric.buildActivity(ProfileEditActivity::class.java).setup().get()
        again.findViewById<android.view.View>(R.id.gallery).performClick()
        shadowOf(again).receiveResult(shadowOf(again).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(PickedFilesStandIn.uri("tess.png")))
        again.findViewById<android.view.View>(R.id.camera).performClick()
        // A cancelled camera result must not replace or clear the picture already picked from the
        // gallery.
        shadowOf(again).receiveResult(shadowOf(again).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        shadowOf(again).clickMenuItem(R.id.save)
        await("the profile saved again") { again.isFinishing }
        val picked = serverProfile().getString("pictureURL")
        assertTrue("picture tess.png".toByteArray().contentEquals((URL(picked).openConnection() as HttpsURLConnection).apply { sslSocketFactory = TLSSocketFactory() }.inputStream.readBytes()))
    }

    @Test
    fun addResendAndDeleteAnEmailAddress() {
        newAccount()
        // Prefixed to the account's random address, so it is unique across tests that share the
        // server for the whole JVM.
        val extra = "x-" + email
        val host = AppStart.run(*home, "tap Edit profile", "tap Add email address", "type editText $extra", "tap Add",
                "tap $extra", "tap Resend", "back", "tap $extra", "tap pendingDeleteButton", "tap Remove")
        assertTrue(host.top is ProfileEditActivity)
        assertFalse(host.screen().contains(extra))
        // Counts only mail sent to the extra address, so the account's own messages are not
        // included.
        assertEquals(2, outbox(extra).length()) // the verification, then the one resent
        // Removing the pending address leaves only the sign-in address on the server.
        assertEquals(listOf(email), addresses())
    }

    @Test
    fun aVerifiedAddressBecomesPrimaryAndTheOldOneIsDeleted() {
        newAccount()
        val extra = "y-" + email
        val other = "z-" + email
        // StartHost is used instead of AppStart.run because a lambda has to run between the steps.
        // steps() turns each lambda into a host-side call followed by a screen step.
        val host = StartHost(steps(*home, "tap Edit profile", "tap Add email address", "type editText $extra", "tap Add",
                "tap Add email address", "type editText $other", "tap Add",
                { confirm(extra) }, // the user opens the link of the e-mail in the browser
                "tap $extra", "back", "tap $other", "tap Resend", "back", "tap $extra", "tap Make primary", "tap $email", "tap verifiedDeleteButton", "tap Remove", "back"))
        host.run()
        assertTrue(host.top is ProfileActivity)
        assertTrue(host.screen().contains(extra))
        // The old primary address is deleted by the steps above, so later token() calls must sign
        // in with the new one.
        email = extra
        assertEquals(extra, serverProfile().getString("emailAddress"))
        // The server lists the new primary first and the other, still unverified, address after
        // it.
        assertEquals(listOf(extra, other), addresses())
    }

    @Test
    fun linkAMembershipFromThePromptThenUnlinkIt() {
        newAccount()
        // This first run only passes the opening notice. The run after it is a second start of the
        // app.
        AppStart.run("tap Done")
        // the next start updates the organization while its home is open: it offers, once, to link a membership
        val host = AppStart.run("tap Set Up", "tap Set Up", "type usernameInput 100877", "type passwordInput wrong",
                "tap Submit", "type passwordInput member-ben", "tap Submit")
        assertTrue(host.top is ProfileActivity)
        // The screen is the failure message. The toast comes from the first Submit with the wrong
        // password; the second Submit links the member number.
        assertTrue(host.screen(), host.screen().contains("100877") && ShadowToast.showedToast("Could not link your account. Check your details and try again."))
        // Exactly one identity exists on the server and it is active.
        assertEquals(listOf(true), serverIdentities().map { it.getBoolean("isActive") })
        // A membership linked from this prompt is recorded locally with the Authentication link
        // method.
        assertEquals("Authentication", app.daoSession.orgExternalIdentityDao.loadAll().single().linkMethod)

        val again = AppStart.run("menu Tess Tern", "tap Unlink", "tap Unlink")
        assertTrue(again.screen().contains("[Link Account]"))
        // Unlinking keeps the identity on the server but marks it inactive.
        assertEquals(listOf(false), serverIdentities().map { it.getBoolean("isActive") })
    }

    @Test
    fun aMembershipFoundByAddressIsUnlinkedThenLinkedAgain() {
        newAccount()
        // a verified address of a member record (stubs/seed.json, 100961): the server links it by e-mail lookup
        val member = "rory.member@members.example.org"
        // The address is added through the API with another device's token, not through the
        // screens.
        assertTrue(NetworkDelegate.addEmailAddress(app, token(), member).success)
        // Verifying the address is what lets the server find the member record by e-mail.
        confirm(member)
        // After unlinking, relinking goes through Link Account and then picks the verified member
        // address.
        val host = AppStart.run(*home, "tap Unlink", "tap Unlink", "tap Link Account", "tap Submit", "tap $member", "tap Submit")
        assertTrue(host.top is ProfileActivity)
        assertTrue(host.screen(), host.screen().contains("[Unlink]") && ShadowToast.showedToast("Your account is linked again."))
        // Relinked through the address, the single identity again has the EmailLookup method and
        // is active.
        assertEquals(listOf("EmailLookup" to true), serverIdentities().map { it.getString("linkMethod") to it.getBoolean("isActive") })
    }

    @Test
    fun changeThePasswordAfterAWrongOldOneThenAskForAReset() {
        newAccount()
        // The wrong old password is tried first and must be refused with the toast below.
        val host = AppStart.run(*home, "tap Change password", "type oldPassInput not-it", "type newPassInput tern-pass-2",
                "type newPassConfirmInput tern-pass-2", "tap changePasswordButton")
        assertTrue(ShadowToast.showedToast("Your password could not be changed."))
        // The second run changes the password with the right old one and then asks for a reset
        // from the same screen.
        AppStart.run(*home, "tap Change password", "type oldPassInput $PASSWORD", "type newPassInput tern-pass-2",
                "type newPassConfirmInput tern-pass-2", "tap changePasswordButton", "tap Change password", "tap Reset password")
        // Each login check goes straight to NetworkDelegate, so it leaves the app's session alone.
        assertFalse(NetworkDelegate.loginWithESAccount(app, email, PASSWORD, null).success)
        // Keeps token() valid for any helper call made later in this test.
        password = "tern-pass-2"
        assertTrue(NetworkDelegate.loginWithESAccount(app, email, "tern-pass-2", null).success)
        // The reset request is the only mail sent to the account, so the password change itself
        // sends none.
        assertEquals(listOf("reset-password"), outbox(email).let { m -> (0 until m.length()).map { m.getJSONObject(it).getString("kind") } })
    }

    @Test
    fun linkEditAndUnlinkASocialNetwork() {
        newAccount()
        // The first Link with an empty user name must show the toast; the second Link uses the
        // typed name. Facebook is then deleted again, leaving only Twitter linked.
        val host = AppStart.run(*home, "tap Social networks", "tap Facebook", "tap Link", "type usernameInput tess.tern",
                "tap Link", "tap Twitter", "type usernameInput @tessmaps", "tap Link", "tap Facebook", "tap Delete")
        val screen = host.screen()
        assertTrue(screen, ShadowToast.showedToast("Enter your User name.") && screen.contains("- Twitter | Tess Tern") && screen.contains("- Facebook | Not set"))
        // On the server only one external identity remains.
        val linked = serverProfile().getJSONArray("externalIdentities")
        assertEquals(1, linked.length())
        // The profile URL is built from the handle with the leading @ dropped.
        assertEquals("https://twitter.com/tessmaps", linked.getJSONObject(0).getString("profileURL"))
    }

    @Test
    fun communityLoginLinksTheCommunityProfile() {
        newAccount()
        // a community member's profile, as SocialProfileFragment's community row opens it: without a community login too
        val intent = Intent(app, HLProfileActivity::class.java).putExtra("ContactKey", "c-2f1e-0001").putExtra("Provider", "HSSCOMM")
        val before = Robolectric.buildActivity(HLProfileActivity::class.java, intent).setup().get()
        // The member's address shows even before the account has a community login.
        await("the community profile without a login") { texts(before.window.decorView).contains("ana.lima@members.example.org") }
        // The wrong password is tried first, then the right one.
        val host = AppStart.run(*home, "tap Social networks", "tap Harbor Community", "type usernameInput ben.okafor",
                "type passwordInput wrong", "tap Submit", "type passwordInput community-ben", "tap Submit")
        val screen = host.screen()
        assertTrue(screen, host.top is ProfileSocialNetworksActivity && ShadowToast.showedToast("The username or password is not correct.") && screen.contains("- Harbor Community | Ben Okafor"))
        val linked = serverProfile().getJSONArray("externalIdentities").getJSONObject(0)
        // The linked identity records its auth type, provider and the community key of the
        // signed-in user.
        assertEquals(listOf("HigherLogic", "HSSCOMM", "c-2f1e-0002"), listOf("auth", "provider", "externalKey").map { linked.getString(it) })
        // The community credentials are stored locally under the provider key.
        assertEquals("ben.okafor", HLUserDataManager.getCredentials(app, "HSSCOMM")?.username)
        // then with the community login
        val profile = Robolectric.buildActivity(HLProfileActivity::class.java, intent).setup().get()
        await("the community profile") { texts(profile.window.decorView).contains("ana.lima@members.example.org") }
        // Once the community login exists, the same profile also shows the organization name.
        assertTrue(texts(profile.window.decorView).contains("Harbor Science Society"))
    }

    @Test
    fun organizationPreferencesAndMutedPeople() {
        newAccount()
        // another device of the account muted Ben
        host("PUT", "/SocialParticipation/Muted", JSONObject().put("mutedUsers", JSONArray().put(JSONObject().put("userID", "u-ben").put("isActive", true))))
        // The steps turn off announcements, then unmute the muted person from the muted-users
        // list.
        val host = AppStart.run(*home, "tap Manage", "tap Notify me of announcements", "tap mutedUsersContainer", "tap Ben Okafor", "tap Unmute", "back")
        assertTrue(host.top is ProfilePreferencesActivity)
        assertTrue(host.screen().contains("[ ] Notify me of announcements"))
        // unique() fails on more than one row, so there is a single push-preferences row for that
        // organization and its announcements flag is now off.
        assertEquals(false, app.daoSession.tenantPushPreferencesDao.queryBuilder().where(TenantPushPreferencesDao.Properties.TenantId.eq(10L)).unique().announcements)
        val muted = serverProfile().getJSONArray("mutedUsers")
        // Unmuting keeps the entry on the server and marks it inactive.
        assertEquals(false, muted.getJSONObject(0).getBoolean("isActive"))
    }

    @Test
    fun eventPreferencesAreSentToTheServer() {
        newAccount()
        // The TO_SUMMIT steps open the event first, so the preferences screen shows the event's
        // options.
        val host = AppStart.run(*TO_SUMMIT.toTypedArray(), "menu Tess Tern", "tap Manage",
                "tap Show me in the directory", "tap Available for messaging", "tap Messages", "back")
        assertTrue(host.top is ProfileActivity)
        // The local event preference for private messages is off after tapping Messages.
        assertEquals(false, app.daoSession.eventPushPreferencesDao.load(1001L).privateMessages)
        // Directory, messaging and show-email options all read false from the server.
        val options = JSONObject(host("GET", "/SocialParticipation/Options/1001", null))
        assertEquals(listOf(false, false, false), listOf("directoryOption", "messagingOption", "showEmail").map { options.getBoolean(it) })
        // left, then opened again from the events list (through EventLoaderActivity): the notification stays off
        AppStart.run("menu Leave", "tap Not Now", "tap Harbor Science Summit", "tap Select", "tap Continue")
        assertEquals(false, app.daoSession.eventPushPreferencesDao.load(1001L).privateMessages)
    }

    /** A virtual event (Northfield Expo, America/Chicago) offers "Use my local time"; its schedule's times follow the switch. */
    @Test
    fun aVirtualEventsScheduleFollowsTheLocalTimeSwitch() {
        newAccount()
        // The JVM-wide default is saved and restored in finally, so other tests in the same JVM
        // keep the machine's zone.
        val machine = TimeZone.getDefault()
        // A zone that differs from the event's, so each formatted time can only match one of the
        // two settings.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            val screens = ArrayList<String>()
            val flip = listOf("tap Use my local time", "back", "back", "tap Schedule") // the drawer is open again after the profile
            // startWith runs these steps as a sequence with access to the host. This lets the
            // screen be captured between groups of steps.
            startWith { host ->
                yieldAll(listOf("tap Done", "menu My Organizations", "tap add", "type search North\\n", "tap Northfield Trade Fair", "tap Done",
                        "tap Northfield Expo", "tap Select", "tap Continue", "menu Tess Tern", "tap Manage"))
                screens += host.screen()
                yieldAll(flip) // on: this phone's time zone
                screens += host.screen()
                yieldAll(listOf("menu Tess Tern", "tap Manage") + flip) // off: the event's
                screens += host.screen()
            }
            // The session's stored start time, which both expected strings are formatted from.
            val opening = app.daoSession.sessionDao.load(300101L).startTime
            // Formats that instant as a short time in the given zone. Each screen must contain one
            // zone's formatting and not the other's.
            val time = { zone: String -> DateFormat.getTimeInstance(DateFormat.SHORT).apply { timeZone = TimeZone.getTimeZone(zone) }.format(opening) }
            // At first the switch is off.
            assertTrue(screens[0], screens[0].contains("[ ] Use my local time"))
            assertTrue(screens[1], screens[1].contains(time("Asia/Tokyo")) && !screens[1].contains(time("America/Chicago")))
            assertTrue(screens[2], screens[2].contains(time("America/Chicago")) && !screens[2].contains(time("Asia/Tokyo")))
        } finally {
            TimeZone.setDefault(machine)
        }
    }

    // ------------------------------------------------------------------------------------------

    /** From the launcher to the profile, signed in: the widget notice, the drawer hero. */
    private val home = arrayOf("tap Done", "menu Tess Tern")

    private fun logIn(address: String, password: String) {
        // The same setup as newAccount, so a preexisting account can sign in directly.
        StubServer.ensureStarted()
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        email = address
        this.password = password
        // Signs in as the login screens would, through ESAccountManager.login.
        assertTrue(ESAccountManager.login(app, address, password, null, null).success)
    }

    /** An account of this test's own, signed in. */
    private fun newAccount() {
        StubServer.ensureStarted()
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        // Eight random UUID characters make each address unique, since accounts persist on the
        // server for the whole JVM.
        val address = "t-${UUID.randomUUID().toString().take(8)}@example.com"
        assertTrue(NetworkDelegate.createESAccount(app, address, PASSWORD, "Tess", "Tern", null).success)
        logIn(address, PASSWORD)
    }

    /** Actions, and host work between them (lambdas), for StartHost. */
    private fun steps(vararg steps: Any): Iterator<String> = iterator {
        // Strings pass through as steps. Any other value is cast to a lambda and run, then a
        // "screen" step is yielded so StartHost moves on and the screen is rendered after the side
        // work. A value that is neither a String nor a lambda fails the cast.
        for (s in steps) if (s is String) yield(s) else { @Suppress("UNCHECKED_CAST") (s as () -> Unit)(); yield("screen") }
    }

    /** A token of another device of the account. */
    private fun token() = JSONObject(NetworkDelegate.loginWithESAccount(app, email, password, null).data as String).getJSONObject("token").getString("access_token")

    /**
     * Every call signs in again through token() and returns the server's copy of the profile.
     */
    private fun serverProfile() = JSONObject(NetworkDelegate.getMyProfile(app, token()).data as String)

    /**
     * Returns the addresses in the order the server lists them.
     */
    private fun addresses() = serverProfile().getJSONArray("emailAddresses").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("emailAddress") } }

    private fun serverIdentities(): List<JSONObject> {
        // The same organization whose identity is checked locally at the top of the file.
        val a = JSONArray(NetworkDelegate.getOrganizationIdentities(app, token(), 10L).data as String)
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    /**
     * Reads the mail the server recorded for one recipient, in the order it was sent.
     */
    private fun outbox(to: String) = JSONObject(host("GET", "/stubs/outbox?to=$to", null)).getJSONArray("mail")

    private fun confirm(address: String) {
        val mail = outbox(address)
        // Uses the newest mail's code, so after a resend the latest code is the one confirmed. An
        // empty outbox makes the index -1 and getJSONObject throws.
        host("GET", "/stubs/verify-email/" + mail.getJSONObject(mail.length() - 1).getString("code"), null)
    }

    private fun host(method: String, path: String, body: JSONObject?): String {
        // The same API root resource the app uses, so these requests reach the same server.
        val c = URL(app.getString(R.string.API_ROOT) + path).openConnection() as HttpsURLConnection
        c.sslSocketFactory = TLSSocketFactory()
        c.requestMethod = method
        // Paths under /stubs/ are sent without credentials. Any other path carries a bearer token
        // from a fresh login.
        if (!path.startsWith("/stubs/")) c.setRequestProperty("Authorization", "Bearer " + token())
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Any status outside 2xx fails the test with the method, path and code, before the body is
        // read.
        assertTrue("$method $path -> ${c.responseCode}", c.responseCode in 200..299)
        return c.inputStream.bufferedReader().readText()
    }

    /**
     * Walks the view tree depth first and joins the text of every TextView with newlines. Other
     * leaf views add an empty line.
     */
    private fun texts(v: android.view.View): String = if (v is android.view.ViewGroup) (0 until v.childCount).joinToString("\n") { texts(v.getChildAt(it)) }
        else (v as? android.widget.TextView)?.text?.toString() ?: ""

    /**
     * Polls for up to 30 seconds. Each pass idles the main looper so posted results are delivered,
     * then sleeps 20 ms so background threads can progress.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private companion object {
        const val PASSWORD = "tern-pass-1"
    }
}
