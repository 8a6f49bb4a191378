package com.telrerix.eventsential.api

import android.util.JsonReader
import com.telrerix.eventsential.R
import com.telrerix.eventsential.parser.OrganizationContentParser
import com.telrerix.eventsential.parser.TimelineParser
import com.telrerix.eventsential.stubs.server.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.io.StringReader
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

/**
 * The replacement API server (stubs/host) reached from inside Robolectric the way the app reaches it:
 * HttpsURLConnection with TLSSocketFactory on the app's own API_ROOT, trusting the keytool certificate
 * through the JVM's trust store (surefire argLine), and the community host through stubs/hosts.
 */
@RunWith(RobolectricTestRunner::class)
class StubServerTest {

    private lateinit var root: String

    @Before
    fun start() {
        // HttpsURLConnection keeps the first default factory it sees for the whole JVM; a test that swapped
        // SSLContext's default around its first request leaves one that trusts only its own certificate
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().socketFactory)
        StubServer.ensureStarted()
        root = RuntimeEnvironment.getApplication().getString(R.string.API_ROOT)
    }

    /** As NetworkDelegate.doGet/doPost: HttpsURLConnection + TLSSocketFactory, JSON body, Bearer token. */
    private fun call(method: String, path: String, body: String? = null, token: String? = null): Pair<Int, String> {
        val c = URL(root + path).openConnection() as HttpsURLConnection
        c.sslSocketFactory = TLSSocketFactory()
        c.connectTimeout = 10_000
        c.readTimeout = 20_000
        c.requestMethod = method
        c.setRequestProperty("Accept", "application/json")
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        val stream = if (code >= 400) c.errorStream else c.inputStream
        return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
    }

    private fun login(email: String, password: String) =
        call("POST", "/Account/Login", JSONObject().put("emailAddress", email).put("password", password).toString())

    @Test
    fun theAppsApiRootIsThisServer() {
        assertEquals(StubServer.apiRoot(), root)
    }

    @Test
    fun loginReturnsATokenWithExpiryAndTheProfile() {
        val (code, body) = login("ana@example.com", "ana-pass-1")
        assertEquals(200, code)
        val json = JSONObject(body)
        val token = json.getJSONObject("token")
        assertTrue(token.getString("access_token").isNotBlank())
        assertTrue(token.getString("refresh_token").isNotBlank())
        assertTrue(token.getLong("expires_in") > 600)
        val user = json.getJSONObject("user")
        assertEquals("u-ana", user.getString("id"))
        for (required in listOf("externalIdentities", "mutedUsers", "favoritePeople", "selectedOrgs")) user.getJSONArray(required)

        // the refresh token gives a new pair once
        val (refreshed, pair) = call("POST", "/Account/Token/" + token.getString("refresh_token"))
        assertEquals(200, refreshed)
        assertTrue(JSONObject(pair).getString("access_token") != token.getString("access_token"))
        assertEquals(401, call("POST", "/Account/Token/" + token.getString("refresh_token")).first)
    }

    @Test
    fun aWrongPasswordIs400WithAMessage() {
        val (code, body) = login("ana@example.com", "not-her-password")
        assertEquals(400, code)
        assertTrue(JSONObject(body).getString("message").isNotBlank())
    }

    @Test
    fun theCatalogHasBothOrganizationsAndTheirDetails() {
        val token = JSONObject(login("ben@example.com", "ben-pass-2").second).getJSONObject("token").getString("access_token")
        val (code, body) = call("GET", "/Organizations", token = token)
        assertEquals(200, code)
        val tenants = JSONObject(body).getJSONArray("tenants")
        val byName = (0 until tenants.length()).associate { tenants.getJSONObject(it).getString("name") to tenants.getJSONObject(it) }
        assertEquals(true, byName.getValue("Harbor Science Society").getBoolean("hasBologna"))
        assertEquals(false, byName.getValue("Northfield Trade Fair").getBoolean("hasBologna"))

        val details = JSONObject(call("GET", "/Organizations/10", token = token).second)
        assertTrue(details.getJSONObject("tenant").getBoolean("isComplete"))
        assertTrue(details.getJSONArray("tenantNavMenuItems").length() > 0)
        assertEquals(3, details.getJSONArray("events").length())
    }

    @Test
    fun aRestrictedEventWantsALoginThenAnAuthorizedAddress() {
        assertEquals(401, call("GET", "/Events/Detail/1002?catchUpFrom=1").first)
        val cleo = JSONObject(login("cleo@example.com", "cleo-pass-3").second).getJSONObject("token").getString("access_token")
        assertEquals(403, call("GET", "/Events/Detail/1002?catchUpFrom=1", token = cleo).first)
        val ana = JSONObject(login("ana@example.com", "ana-pass-1").second).getJSONObject("token").getString("access_token")
        assertEquals(200, call("GET", "/Events/Detail/1002?catchUpFrom=1", token = ana).first)
    }

    @Test
    fun aMagicLinkCodeReachesTheHostSideAndLogsIn() {
        val email = "magic-" + System.nanoTime() + "@example.com"
        assertEquals(404, call("POST", "/Account/MagicLink/Generate", JSONObject().put("emailAddress", email).toString()).first)
        val register = JSONObject().put("emailAddress", email).put("givenName", "Mo").put("familyName", "Reyes")
        assertEquals(204, call("POST", "/Account/MagicLink/Generate", register.toString()).first)
        val link = JSONObject(call("GET", "/stubs/magic-link?emailAddress=" + URLEncoder.encode(email, "UTF-8")).second)
        assertTrue(link.getString("link").contains("/magic-link/"))
        val (code, body) = call("POST", "/Account/MagicLink/Login/" + link.getString("code"))
        assertEquals(200, code)
        assertEquals(email, JSONObject(body).getJSONObject("user").getString("emailAddress"))
    }

    @Test
    fun timelineAndContentRepliesReadWithTheAppsParsers() {
        val ana = JSONObject(login("ana@example.com", "ana-pass-1").second).getJSONObject("token").getString("access_token")
        val timeline = TimelineParser().readJsonStream(JsonReader(StringReader(call("GET", "/Timeline/Updates/1001", token = ana).second)))
        assertEquals(1001L, timeline.eventId)
        assertTrue(timeline.cursor > 0)
        assertTrue(timeline.posts.any { it.post!!.id == "p-1001-1" && it.comments!!.isNotEmpty() })

        val content = OrganizationContentParser().readContent(10, null, JsonReader(StringReader(call("GET", "/Organizations/content/10").second)))
        assertEquals(2, content.customListItems.size)
        assertEquals("cl-10-grants", content.customListDefinitions.single().id)
        // nothing changed after the version just read
        val again = OrganizationContentParser().readContent(10, null,
            JsonReader(StringReader(call("GET", "/Organizations/content/10?changesAfterVersion=" + content.lastVersion).second)))
        assertTrue(again.customListItems.isEmpty())
    }

    @Test
    fun theCommunityHostIsAnsweredHere() {
        // a plain HttpURLConnection on the host name the app hard-codes, as api/HLAuthenticationManager.kt does
        val c = URL("https://api.connectedcommunity.org/api/v2.0/Authentication/GetLogin?username=ana.lima&password=community-ana")
            .openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 20_000
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("HLIAMKey", "iam-7f3a9c")
        assertEquals(200, c.responseCode)
        assertTrue(JSONObject(c.inputStream.bufferedReader().readText()).getString("Token").isNotBlank())
    }
}
