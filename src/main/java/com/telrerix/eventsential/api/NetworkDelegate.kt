/*
 * Turns each app-level API call into one HTTPS request. A public method builds the endpoint from
 * the API_ROOT string resource, path ids and query parameters, optionally assembles an org.json
 * body, and hands off to doGet or doPost. Those helpers add the Accept, optional Bearer and client
 * identification headers, read the body as UTF-8 text, and wrap it with the status in a
 * NetworkResponse. Feed-style calls instead stream the body straight into a JsonReader parser and
 * return the parsed model. The cached userAgent and apiVersion fields are filled on first use and
 * shared by every request.
 */
package com.telrerix.eventsential.api

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.JsonReader
import androidx.core.content.ContextCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.FavoritePerson
import com.telrerix.eventsential.greendao.MutedUser
import com.telrerix.eventsential.greendao.QueuedRequest
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.TenantSocialProfile
import com.telrerix.eventsential.model.AgendaResponse
import com.telrerix.eventsential.model.AppTipCategory
import com.telrerix.eventsential.model.FileAttachment
import com.telrerix.eventsential.model.PackedConversationSet
import com.telrerix.eventsential.model.PackedDirectoryEntrySet
import com.telrerix.eventsential.model.PackedOrganizationContentSet
import com.telrerix.eventsential.model.PackedTimelinePostSet
import com.telrerix.eventsential.parser.AgendaParser
import com.telrerix.eventsential.parser.AppTipsParser
import com.telrerix.eventsential.parser.DirectoryParser
import com.telrerix.eventsential.parser.MessagesParser
import com.telrerix.eventsential.parser.OrgContactsParser
import com.telrerix.eventsential.parser.OrganizationContentParser
import com.telrerix.eventsential.parser.TimelineParser
import com.telrerix.eventsential.util.SettingsManager
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/*
* Responsibilities:
* 1. Execute requests
* 2. Return response objects
*
* */

object NetworkDelegate {

    /**
     * Cached result of getUserAgent. It is null until the first call builds the string, and every
     * later request reuses the same value without reading the template resource again.
     */
    private var userAgent: String? = null
    /**
     * Cached result of getESAPIVersion, where 0 means "not computed yet". Because the cache test
     * is "greater than 0", a version name that works out to 0 (for example, when the package
     * lookup fails and the name stays empty) is recomputed on every call instead of being stored.
     */
    private var apiVersion: Int = 0

    /**
     * Single place where every request opens its connection, whether it comes from doGet, doPost
     * or one of the streaming fetchers. The IOException it declares comes from openConnection and
     * reaches the callers' catch blocks.
     */
    @Throws(IOException::class)
    private fun getSecureConnection(url: URL): HttpsURLConnection {
        // openConnection does not contact the server yet, so callers can still set the method,
        // headers and streaming mode afterwards. The cast requires an https URL; any other scheme
        // throws ClassCastException, which each caller's generic Exception catch turns into a
        // failed response.
        val connection = url.openConnection() as HttpsURLConnection
        try {
            // Any failure while constructing or installing the custom socket factory is only
            // logged. The connection then goes out with whatever factory it already had, so the
            // request still proceeds instead of failing here.
            val factory = TLSSocketFactory()
            connection.sslSocketFactory = factory
        } catch (e: Exception) {
            Timber.e(e, "Failed to set custom SSL socket factory on request")
        }

        return connection
    }

    // ===================================================================
    // Eventsential Account -- signup/management
    // ===================================================================

    fun loginWithESAccount(context: Context,
                           emailAddress: String,
                           password: String,
                           oldAuthToken: String?): NetworkResponse {

        // Null check: User's email and password
        if (emailAddress.isBlank() || password.isBlank()) {
            // Blank credentials are rejected by throwing, not by returning a failed
            // NetworkResponse. Callers must validate input or catch IllegalArgumentException
            // before calling.
            throw IllegalArgumentException("Email address and password are required")
        }

        // Build URL
        var url: URL? = null
        try {
            // The endpoint is plain string concatenation onto API_ROOT. A malformed result is the
            // only failure that the catch below can report before any network work starts.
            url = URL(context.getString(R.string.API_ROOT) + "/Account/Login")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            // A URL failure returns NetworkResponse(false) without a status code argument. This
            // differs from the -996 code that doPost returns when the INTERNET permission check
            // fails.
            return NetworkResponse(false)
        }

        // Build JSON body
        val jsonBody = JSONObject()
        // JSONObject.put with non-null strings does not throw in practice. The catch keeps the
        // same failure shape as every other builder here, so callers handle every failure the same
        // way.
        try {
            jsonBody.put("emailAddress", emailAddress)
            jsonBody.put("password", password)
        } catch (jsonex: JSONException) {
            Timber.e(jsonex, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        // When a previous token exists, it is sent as an Authorization header under the
        // PalermoSync scheme instead of Bearer. Because authToken is passed as null, doPost sets
        // no Bearer header that this extra header would overwrite.
        if (!oldAuthToken.isNullOrBlank()) {
            // Supply oldAuthToken as PalermoSync auth header
            val extraHeaders = HashMap<String, String>()
            extraHeaders["Authorization"] = "PalermoSync " + oldAuthToken

            // "post" is passed explicitly only so that extraHeaders can be given positionally.
            // doPost treats "post" exactly like its null default.
            return doPost(context, url, null, jsonBody.toString(), "post", extraHeaders)
        } else {
            return doPost(context, url, null, jsonBody.toString())
        }
    }

    /**
     * Exchanges a link code for a session. The code is appended as a path segment exactly as
     * given, and the POST carries no body and no auth header.
     */
    fun loginWithMagicLink(context: Context,
                           linkCode: String): NetworkResponse {
        if (linkCode.isBlank()) {
            // Only blank codes are rejected. Any other string, including one with slashes, is
            // placed into the path unchanged.
            throw IllegalArgumentException("Link code is required")
        }

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Account/MagicLink/Login/" + linkCode)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // A null body makes doPost skip Content-Type and the output write. The request still goes
        // out as a POST because doPost defaults the method to POST.
        return doPost(context, url, null, null)
    }

    /**
     * Asks the server to send a magic link to the given email. The optional organization, event
     * and names narrow or enrich the request when present.
     */
    fun generateMagicLink(context: Context,
                           email: String,
                           orgId: Long?,
                           eventId: Long?,
                           givenName: String?,
                           familyName: String?): NetworkResponse {
        // Only the email is mandatory. Every other field may be null and is then dropped from the
        // body.
        if (email.isBlank()) {
            throw IllegalArgumentException("Email address is required")
        }

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Account/MagicLink/Generate")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val jsonBody = JSONObject()
        try {
            jsonBody.put("emailAddress", email)
            // putOpt ignores null values, so absent fields are left out of the JSON entirely. For
            // example, orgId null, eventId 12 and both names null give a body with only
            // emailAddress and eventId.
            jsonBody.putOpt("organizationId", orgId)
            jsonBody.putOpt("eventId", eventId)
            jsonBody.putOpt("givenName", givenName)
            jsonBody.putOpt("familyName", familyName)
        } catch (jsonex: JSONException) {
            Timber.e(jsonex, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        // The full body, including the email address, is written at verbose level. Release logging
        // configuration decides whether it is ever emitted.
        Timber.v("Magic link JSON: " + jsonBody)

        return doPost(context, url, null, jsonBody.toString())
    }

    /**
     * Creates a new account with the given credentials and names. When an older token is
     * available, it is attached the same way as in loginWithESAccount.
     */
    fun createESAccount(context: Context,
                        emailAddress: String,
                        password: String,
                        givenName: String,
                        familyName: String,
                        oldAuthToken: String?): NetworkResponse {

        // Null check: Email address, password, first/last name
        if (emailAddress.isBlank() ||
            password.isBlank() ||
            givenName.isBlank() ||
            familyName.isBlank()) {

            // All four required fields are checked together, so the message does not say which one
            // was blank.
            throw IllegalArgumentException("Email address, password, and first/last name are required")
        }

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Account/Create")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val jsonBody = JSONObject()
        try {
            jsonBody.put("emailAddress", emailAddress)
            jsonBody.put("password", password)
            jsonBody.put("givenName", givenName)
            jsonBody.put("familyName", familyName)
        } catch (jsonex: JSONException) {
            Timber.e(jsonex, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        // The same optional-header path as loginWithESAccount. A blank old token falls through to
        // the plain POST with no Authorization header at all.
        if (!oldAuthToken.isNullOrBlank()) {
            // Supply old auth token as PalermoSync auth header
            val extraHeaders = HashMap<String, String>()
            extraHeaders["Authorization"] = "PalermoSync " + oldAuthToken

            return doPost(context, url, null, jsonBody.toString(), "post", extraHeaders)
        } else {
            return doPost(context, url, null, jsonBody.toString())
        }
    }

    /**
     * Trades a refresh token for a new auth token. The refresh token travels in the URL path, not
     * in a header or body, and the POST is sent without any Authorization header.
     */
    fun refreshESAuthToken(context: Context, refreshToken: String): NetworkResponse {

        // Null check: Refresh token
        if (refreshToken.isBlank()) {
            throw IllegalArgumentException("Refresh token is required")
        }

        // Build URL
        var url: URL? = null
        try {
            // The token is concatenated into the path as-is, so any characters it contains end up
            // in the URL unchanged.
            url = URL(context.getString(R.string.API_ROOT) + "/Account/Token/" + refreshToken)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, null, null)
    }

    /**
     * Logs the session out on the server. The token to invalidate is the same one that
     * authenticates the call, sent as a Bearer header by doPost.
     */
    fun invalidateESAuthToken(context: Context, authToken: String): NetworkResponse {

        // Null check: Auth token
        if (authToken.isBlank()) {
            throw IllegalArgumentException("Auth token is required")
        }

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Account/Logout")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // There is no body, and authToken goes in as the Bearer header. The server therefore
        // identifies the session purely from the header.
        return doPost(context, url, authToken, null)
    }

    fun resetESAccountPassword(context: Context, emailAddress: String): NetworkResponse {

        // Null check: Email address
        if (emailAddress.isBlank()) {
            throw IllegalArgumentException("Email address is required")
        }

        // Build URL
        var url: URL? = null
        try {
            // The email goes into the query string percent-encoded, and the request is a POST with
            // no body.
            url = URL(context.getString(R.string.API_ROOT) + "/Account/ResetPassword?emailAddress=" + Uri.encode(emailAddress))
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, null, null)
    }

    /**
     * Changes the password for the account behind authToken. authToken itself is not checked here;
     * a blank token simply sends no Authorization header.
     */
    fun changeESAccountPassword(context: Context, authToken: String, oldPass: String, newPass: String): NetworkResponse {

        // Null check: Old password, new password
        if (oldPass.isBlank()) {
            throw IllegalArgumentException("Current password is required")
        } else if (newPass.isBlank()) {
            throw IllegalArgumentException("New password is required")
        }

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Account/ChangePassword")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val jsonBody = JSONObject()
        try {
            jsonBody.put("oldPassword", oldPass)
            jsonBody.put("newPassword", newPass)
        } catch (jsonex: JSONException) {
            Timber.e(jsonex, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        // The body holds both passwords, and the Bearer token ties the change to the signed-in
        // account.
        return doPost(context, url, authToken, jsonBody.toString())
    }

    /**
     * Fetches the signed-in user's profile with a GET on /Profile. updateMyProfile writes to the
     * same path with a POST.
     */
    fun getMyProfile(context: Context, authToken: String): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Profile")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Sends the whole editable profile in one POST to /Profile, together with the version string
     * the caller passes.
     */
    fun updateMyProfile(context: Context,
                        authToken: String,
                        emailAddress: String,
                        givenName: String,
                        familyName: String,
                        title: String?,
                        company: String?,
                        websiteUrl: String?,
                        phoneNumber: String?,
                        bio: String?,
                        pictureUrl: String?,
                        version: String?): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Profile")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val jsonBody = JSONObject()
        try {
            jsonBody.put("emailAddress", emailAddress)
            jsonBody.put("givenName", givenName)
            jsonBody.put("familyName", familyName)
            // Android's JSONObject.put with a null value removes the key instead of writing JSON
            // null. Null optional fields such as title or bio are therefore omitted from the body
            // rather than sent as explicit nulls.
            jsonBody.put("title", title)
            jsonBody.put("organization", company)
            jsonBody.put("websiteURL", websiteUrl)
            jsonBody.put("phoneNumber", phoneNumber)
            jsonBody.put("bio", bio)
            jsonBody.put("pictureURL", pictureUrl)
            // version is sent back exactly as the caller supplied it. A null version is dropped
            // from the body like the other optional fields.
            jsonBody.put("version", version)
        } catch (jx: JSONException) {
            Timber.e(jx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString())
    }

    /**
     * Adds an email address to the signed-in profile. The address goes in a JSON body, not the
     * query string.
     */
    fun addEmailAddress(context: Context, authToken: String, emailAddress: String): NetworkResponse {

        // Relevant args required?
        if (emailAddress.isBlank()) {
            throw IllegalArgumentException("Email address is required")
        }

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Profile/Email")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val jsonBody = JSONObject()
        try {
            jsonBody.put("emailAddress", emailAddress)
        } catch (jx: JSONException) {
            Timber.e(jx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString())
    }

    /**
     * Removes an email address from the profile. The request reuses the /Profile/Email path that
     * addEmailAddress posts to, but with the address in the query string.
     */
    fun deleteEmailAddress(context: Context, authToken: String, emailAddress: String): NetworkResponse {

        // Relevant args required?
        if (emailAddress.isBlank()) {
            throw IllegalArgumentException("Email address is required")
        }

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Profile/Email?emailAddress=" + emailAddress)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Passing "delete" makes doPost switch the method to DELETE and leave doOutput off. With a
        // null body, nothing is written.
        return doPost(context, url, authToken, null, "delete")
    }

    /**
     * Lists the external identity providers for the signed-in user, using an authenticated GET.
     */
    fun getExternalIdentityProviders(context: Context, authToken: String): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/ExternalIdentityProviders")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Looks up one external provider's details. The authType becomes the first path segment and
     * providerId the second.
     */
    fun getExternalIdentityProviderDetails(context: Context, authType: String, providerId: String): NetworkResponse {

        // Exactly one authType string is accepted, compared case-insensitively. Anything else
        // throws before a URL is built.
        if (authType.isBlank() || !authType.equals("HigherLogic", ignoreCase = true)) {
            throw IllegalArgumentException("HigherLogic is currently the only accepted authType.")
        }

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/ExternalIdentityProviders/" + authType + "/" + providerId)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // No auth token is passed, so doGet's default of null sends this lookup without an
        // Authorization header.
        return doGet(context, url)
    }

    /**
     * Links or refreshes an external identity on the profile. auth and externalName are always
     * present, while the nullable fields vanish from the body when null, because put with null
     * removes the key.
     */
    fun addOrUpdateExternalIdentity(context: Context,
                                    authToken: String,
                                    auth: String,
                                    provider: String?,
                                    externalName: String,
                                    externalKey: String?,
                                    profileUrl: String?): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Profile/ExternalIdentity")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val jsonBody = JSONObject()
        try {
            jsonBody.put("auth", auth)
            jsonBody.put("provider", provider)
            jsonBody.put("externalName", externalName)
            jsonBody.put("externalKey", externalKey)
            jsonBody.put("profileURL", profileUrl)
        } catch (jx: JSONException) {
            Timber.e(jx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString())
    }

    /**
     * Deletes one linked external identity. Its id is the last path segment, and the request is an
     * authenticated DELETE with no body.
     */
    fun deleteExternalIdentity(context: Context, authToken: String, externalIdentityId: String): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Profile/ExternalIdentity/" + externalIdentityId)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, null, "delete")
    }

    /**
     * Lists the user's identities within one organization, using an authenticated GET keyed by
     * orgId.
     */
    fun getOrganizationIdentities(context: Context, authToken: String, orgId: Long): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/OrganizationIdentity/Identities/" + orgId)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Fetches the description of the login form for one identity source, so the caller can tell
     * which of username, password, generic1 and generic2 it needs.
     */
    fun getOrganizationIdentityAuthForm(context: Context, authToken: String, sourceId: Long): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/OrganizationIdentity/DescribeForm/" + sourceId)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Sends credentials for one identity source. Only the non-null fields among username,
     * password, generic1 and generic2 reach the JSON, and the request is an authenticated POST.
     */
    fun authenticateOrganizationIdentity(context: Context,
                                          authToken: String,
                                          sourceId: Long,
                                          username: String?,
                                          password: String?,
                                          generic1: String?,
                                          generic2: String?): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/OrganizationIdentity/Authenticate/" + sourceId)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val json = JSONObject()
        try {
            json.put("username", username)
            json.put("password", password)
            json.put("generic1", generic1)
            json.put("generic2", generic2)
        } catch (jx: JSONException) {
            Timber.e(jx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, json.toString())
    }

    /**
     * Builds the same four-field credential body as authenticateOrganizationIdentity, but sends it
     * to the AddIdentity path for the same sourceId.
     */
    fun addOrganizationIdentity(context: Context,
                                authToken: String,
                                sourceId: Long,
                                username: String?,
                                password: String?,
                                generic1: String?,
                                generic2: String?): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/OrganizationIdentity/AddIdentity/" + sourceId)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val json = JSONObject()
        try {
            json.put("username", username)
            json.put("password", password)
            json.put("generic1", generic1)
            json.put("generic2", generic2)
        } catch (jx: JSONException) {
            Timber.e(jx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, json.toString())
    }

    /**
     * Posts the identity ids to remove as a bare JSON array rather than an object. For example,
     * ["a","b"] is sent as the whole body.
     */
    fun removeOrganizationIdentities(context: Context,
                                         authToken: String,
                                         orgId: Long,
                                         identityIds: List<String>): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/OrganizationIdentity/RemoveIdentities/" + orgId)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val ids = JSONArray()
        try {
            // An empty list still produces "[]". That string is not blank, so doPost sends it as a
            // body with Content-Type application/json.
            for (id in identityIds) {
                ids.put(id)
            }
        } catch (jx: JSONException) {
            Timber.e(jx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, ids.toString())
    }

    /**
     * Same array body and POST shape as removeOrganizationIdentities, sent to the RelinkIdentities
     * path for the same orgId.
     */
    fun relinkOrganizationIdentities(context: Context,
                                     authToken: String,
                                     orgId: Long,
                                     identityIds: List<String>): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/OrganizationIdentity/RelinkIdentities/" + orgId)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val ids = JSONArray()
        try {
            for (id in identityIds) {
                ids.put(id)
            }
        } catch (jx: JSONException) {
            Timber.e(jx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, ids.toString())
    }

    /**
     * Reads the organizations the user has selected. updateSelectedOrganizations writes to the
     * same /Profile/Organizations path with PUT.
     */
    fun getSelectedOrganizations(context: Context, authToken: String): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Profile/Organizations")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Sends selection changes as {"selectedOrgs":[{organizationID, isActive, updatedOn}, ...]}
     * with the PUT method. An empty list sends an empty array.
     */
    fun updateSelectedOrganizations(context: Context, authToken: String, modifications: List<SelectedTenant>): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Profile/Organizations")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val toSend = JSONObject()
        var org: JSONObject
        try {
            val updates = JSONArray()
            var date: String
            // The format is pinned to Locale.US and UTC so the digits are ASCII and the literal Z
            // suffix matches the zone. On a device set to UTC+2, a local 16:00 is therefore
            // written as 14:00Z.
            val fmtDateForJson = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            fmtDateForJson.timeZone = TimeZone.getTimeZone("UTC")
            for (sel in modifications) {
                org = JSONObject()
                org.put("organizationID", sel.tenantId)
                org.put("isActive", sel.isActive)

                // One formatter is reused for every entry in the loop. It lives only for this
                // call, so no other thread shares it.
                date = fmtDateForJson.format(sel.updatedOn)
                org.put("updatedOn", date)

                updates.put(org)
            }

            toSend.put("selectedOrgs", updates)
        } catch (gx: Exception) {
            Timber.e(gx, "Unable to create JSON object")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, toSend.toString(), "put")
    }

    /**
     * Asks for a URL to which a profile image can be uploaded. The extension and content type are
     * appended to the query string exactly as given.
     */
    fun getProfileImageUploadUrl(context: Context, authToken: String, extension: String, contentType: String): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Profile/ImageUploadUrl?extension=" + extension + "&contentType=" + contentType)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    // ===================================================================
    // Social directory & messaging
    // ===================================================================

    fun getEventDirectory(context: Context, authToken: String?, eventId: Long, lastVersion: String?, explicitUrl: String?): NetworkResponse {

        // This method reads the stream itself instead of going through doGet, so it repeats the
        // INTERNET permission check. It returns -996 without opening a connection.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return NetworkResponse(false, -996)
        }

        // Build URL
        var finalUrl = explicitUrl
        var url: URL? = null
        try {
            // A non-blank explicitUrl is used verbatim, and eventId and lastVersion are ignored.
            // Otherwise eventId 42 with lastVersion "v7" gives API_ROOT +
            // "/Directory/42?lastVersion=v7".
            if (finalUrl.isNullOrBlank()) {
                finalUrl = context.getString(R.string.API_ROOT) + "/Directory/" + eventId

                if (!lastVersion.isNullOrBlank()) {
                    finalUrl += "?lastVersion=" + lastVersion
                }
            }

            url = URL(finalUrl)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        var reader: JsonReader? = null
        var response: PackedDirectoryEntrySet? = null
        // -999 remains the code unless the finally block manages to read a real status from the
        // connection.
        var responseCode = -999
        var responseMessage: String? = null

        var connection: HttpsURLConnection? = null
        try {
            connection = getSecureConnection(url)
            connection.doInput = true
            connection.setRequestProperty("Accept", "application/json")

            // The directory can be fetched without signing in. The Bearer header is added only
            // when a token is present.
            if (!authToken.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer " + authToken)
            }

            // These client headers match the ones doGet and doPost send: package name, numeric
            // version from getESAPIVersion, installation id and the cached user agent.
            connection.setRequestProperty("X-Palermo-Client", context.packageName)
            connection.setRequestProperty("X-Palermo-Api", getESAPIVersion(context).toString())
            connection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            connection.setRequestProperty("User-Agent", getUserAgent(context))

            // Will throw exception & hit 'catch' block for non-2xx responses.
            reader = JsonReader(InputStreamReader(connection.inputStream))

            val parser = DirectoryParser()
            // The body is parsed straight from the connection stream, never held as a string. A
            // parse error lands in the same catch as a network error and leaves response null.
            response = parser.readJsonStream(reader)
        } catch (ioex: Exception) {
            // Every failure, including non-2xx statuses, parser errors and connection errors, is
            // logged here and leaves response null. The outcome is then decided only after finally
            // has recorded the status.
            Timber.e(ioex, "Exception caught while attempting to capture social directory input stream")
        } finally {
            try {
                // The reader is closed first, then the connection is disconnected, and only then
                // is the status read. The status is read in finally so it is captured on both the
                // success and the failure paths.
                reader?.close()

                connection?.let {

                    // Disconnect HTTP connection
                    it.disconnect()

                    // A first failed read of responseCode is retried once. If the retry also
                    // throws, the outer catch logs it and responseCode stays -999, and
                    // responseMessage is never read.
                    try {
                        responseCode = it.responseCode
                    } catch (ize: IOException) {
                        // Retry once
                        responseCode = it.responseCode
                    }
                    responseMessage = it.responseMessage
                }
            } catch (cex: Exception) {
                Timber.e(cex, "Exception caught while closing social directory connection")
            }

        }

        // A request fails unless a payload was parsed and the status is 2xx. For example, a 404
        // makes inputStream throw, so response stays null and the call returns
        // NetworkResponse(false, 404).
        if (response == null || responseCode !in 200..299) {
            // HTTP error
            Timber.e("Request to fetch social directory failed ($responseCode, $responseMessage)")
            return NetworkResponse(false, responseCode)
        }

        // Success
        return NetworkResponse(true, responseCode, response)
    }

    /**
     * Reads the user's directory, messaging and email-visibility options for one event. The
     * options path for the event is shared with updateSocialParticipation.
     */
    fun getSocialParticipation(context: Context, authToken: String, eventId: Long): NetworkResponse {
        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/SocialParticipation/Options/" + eventId)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Writes the three opt-in flags for one event with a POST to the same Options path. The
     * caller's version string goes in the body with them.
     */
    fun updateSocialParticipation(context: Context,
                                  authToken: String,
                                  eventId: Long,
                                  directoryOptIn: Boolean,
                                  messagingOptIn: Boolean,
                                  showEmail: Boolean,
                                  version: String): NetworkResponse {

        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/SocialParticipation/Options/" + eventId)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val jsonBody = JSONObject()
        try {
            jsonBody.put("directoryOption", directoryOptIn)
            jsonBody.put("messagingOption", messagingOptIn)
            jsonBody.put("showEmail", showEmail)
            jsonBody.put("version", version)
        } catch (jsonex: JSONException) {
            Timber.e(jsonex, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString())
    }

    /**
     * Fetches the user's mute list, using an authenticated GET on /SocialParticipation/Muted.
     */
    fun getSocialMutedUsers(context: Context, authToken: String): NetworkResponse {
        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/SocialParticipation/Muted")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Sends mute changes as {"mutedUsers":[{userID, isActive, updatedOn}, ...]} with PUT. isActive
     * is presumably false for an unmute, but the code just forwards the field.
     */
    fun updateSocialMutedUsers(context: Context, authToken: String, muteList: List<MutedUser>): NetworkResponse {
        // Build URL
        val url = try {
            URL(context.getString(R.string.API_ROOT) + "/SocialParticipation/Muted")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val json = JSONObject()
        try {
            val muted = JSONArray()
            var date: String
            // Same fixed UTC, Locale.US format as the organization selection payload, so all
            // updatedOn values share one timestamp shape.
            val fmtDateForJson = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            fmtDateForJson.timeZone = TimeZone.getTimeZone("UTC")
            for (user in muteList) {
                val mutedJson = JSONObject()
                mutedJson.put("userID", user.userId)
                mutedJson.put("isActive", user.isActive)

                date = fmtDateForJson.format(user.updatedOn)
                mutedJson.put("updatedOn", date)

                muted.put(mutedJson)
            }
            json.put("mutedUsers", muted)
        } catch (jx: JSONException) {
            Timber.e(jx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, json.toString(), "put")
    }

    /**
     * Fetches the user's favorite people, using an authenticated GET on
     * /SocialParticipation/Favorites.
     */
    fun getSocialFavoritePeople(context: Context, authToken: String): NetworkResponse {
        // Generate URL
        val url: URL?
        try {

            url = URL(context.getString(R.string.API_ROOT) + "/SocialParticipation/Favorites")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Sends favorite changes with PUT as {"favoritePeople":[...]}. Each entry is keyed by
     * emailHash rather than a user id, with isActive and a UTC updatedOn.
     */
    fun updateSocialFavoritePeople(context: Context, authToken: String, favoriteList: List<FavoritePerson>): NetworkResponse {
        // Generate URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/SocialParticipation/Favorites")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON object
        val json = JSONObject()
        try {
            val faves = JSONArray()
            var date: String
            val fmtDateForJson = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            fmtDateForJson.timeZone = TimeZone.getTimeZone("UTC")
            for (fave in favoriteList) {
                val faveJson = JSONObject()
                faveJson.put("emailHash", fave.emailHash)
                faveJson.put("isActive", fave.isActive)

                date = fmtDateForJson.format(fave.updatedOn)
                faveJson.put("updatedOn", date)

                faves.put(faveJson)
            }
            json.put("favoritePeople", faves)
        } catch (jx: JSONException) {
            Timber.e(jx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, json.toString(), "put")
    }

    /**
     * Streams the contacts known within one organization into a list of TenantSocialProfile. The
     * request follows the same connection and finally pattern as getEventDirectory.
     */
    fun getMyKnownContacts(context: Context, authToken: String, orgId: Long): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Contacts/Known/" + orgId)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        var reader: JsonReader? = null
        var response: List<TenantSocialProfile>? = null
        var responseCode = -999
        var responseMessage: String? = null

        var connection: HttpsURLConnection? = null
        try {
            connection = getSecureConnection(url)
            connection.doInput = true
            connection.setRequestProperty("Accept", "application/json")
            // The Bearer header is set unconditionally here, unlike in the directory fetch, so
            // this call assumes a signed-in user.
            connection.setRequestProperty("Authorization", "Bearer " + authToken)
            connection.setRequestProperty("X-Palermo-Client", context.packageName)
            connection.setRequestProperty("X-Palermo-Api", getESAPIVersion(context).toString())
            connection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            connection.setRequestProperty("User-Agent", getUserAgent(context))

            // Will throw exception & hit 'catch' block for non-2xx responses.
            reader = JsonReader(InputStreamReader(connection.inputStream))

            val parser = OrgContactsParser()
            // OrgContactsParser turns the streamed JSON into the returned list. searchForUsers
            // reuses the same parser.
            response = parser.readJsonStream(reader)
        } catch (ioex: Exception) {
            Timber.e(ioex, "Exception caught while attempting to capture known contacts input stream")
        } finally {
            try {
                reader?.close()

                connection?.let {

                    // Disconnect HTTP connection
                    it.disconnect()

                    try {
                        responseCode = it.responseCode
                    } catch (ize: IOException) {
                        // Retry once
                        responseCode = it.responseCode
                    }
                    responseMessage = it.responseMessage
                }
            } catch (cex: Exception) {
                Timber.e(cex, "Exception caught while closing known contacts connection")
            }

        }

        // A missing payload returns silently, with whatever code finally recorded (-999 if none
        // could be read). Only a parsed payload with a non-2xx status reaches the error log below.
        if (response == null) {
            // No response payload
            return NetworkResponse(false, responseCode)
        }

        if (responseCode !in 200..299) {
            // HTTP error
            Timber.e("Request to fetch known contacts failed ($responseCode, $responseMessage)")
            return NetworkResponse(false, responseCode)
        }

        // Success
        return NetworkResponse(true, responseCode, response)
    }

    /**
     * Searches users in one organization. The result is streamed and parsed into the same list
     * type as getMyKnownContacts.
     */
    fun searchForUsers(context: Context, authToken: String, orgId: Long, query: String, searchType: String?): NetworkResponse {

        // Only "Messaging" or "Directory" are accepted, in any letter case. Any other non-null
        // type fails locally without touching the network.
        if (searchType != null &&
            !searchType.equals("Messaging", ignoreCase = true) &&
            !searchType.equals("Directory", ignoreCase = true)) {

            Timber.e("Unrecognized contact search type: $searchType")
            // The 400 is produced locally, so callers see the same status a server-side rejection
            // would give.
            return NetworkResponse(false, 400)
        }

        // Build URL
        var url: URL? = null
        try {
            // For example, type "Directory", orgId 7 and query "ann" give
            // "/Contacts/Search/Directory/7?query=ann". The query is percent-encoded ("ann lee" as "ann%20lee").
            url = URL(context.getString(R.string.API_ROOT) + "/Contacts/Search/" + searchType + "/" + orgId + "?query=" + Uri.encode(query))
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        var reader: JsonReader? = null
        var response: List<TenantSocialProfile>? = null
        var responseCode = -999
        var responseMessage: String? = null

        var connection: HttpsURLConnection? = null
        try {
            connection = getSecureConnection(url)
            connection.doInput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer " + authToken)
            connection.setRequestProperty("X-Palermo-Client", context.packageName)
            connection.setRequestProperty("X-Palermo-Api", getESAPIVersion(context).toString())
            connection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            connection.setRequestProperty("User-Agent", getUserAgent(context))

            // Will throw exception & hit 'catch' block for non-2xx responses.
            reader = JsonReader(InputStreamReader(connection.inputStream))

            // The same parser as the known-contacts call, so the search results and the known
            // contacts share one model type.
            val parser = OrgContactsParser()
            response = parser.readJsonStream(reader)
        } catch (ioex: Exception) {
            Timber.e(ioex, "Exception caught while attempting to capture user search input stream")
        } finally {
            try {
                reader?.close()

                connection?.let {

                    // Disconnect HTTP connection
                    it.disconnect()

                    try {
                        responseCode = it.responseCode
                    } catch (ize: IOException) {
                        // Retry once
                        responseCode = it.responseCode
                    }
                    responseMessage = it.responseMessage
                }
            } catch (cex: Exception) {
                Timber.e(cex, "Exception caught while closing user search connection")
            }

        }

        if (response == null) {
            // No response payload
            return NetworkResponse(false, responseCode)
        }

        if (responseCode !in 200..299) {
            // HTTP error
            Timber.e("Request to perform user search failed ($responseCode, $responseMessage)")
            return NetworkResponse(false, responseCode)
        }

        // Success
        return NetworkResponse(true, responseCode, response)
    }

    // Get all messages threads for the user, when both orgId and eventId are null.
    // Otherwise, messages are specific to the supplied organization ID (if applicable) or event ID.
    fun getMessages(context: Context, authToken: String, orgId: Long?, eventId: Long?, otherUserId: String?, since: Long?, olderThan: Long?, explicitUrl: String?): NetworkResponse {

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return NetworkResponse(false, -996)
        }

        // These checks run before any URL is built. Passing both ids, or both time bounds, throws
        // instead of returning a failed response.
        if (orgId != null && eventId != null) {
            throw IllegalArgumentException("orgId and eventId are mutually-exclusive.")
        }

        if (since != null && olderThan != null) {
            throw IllegalArgumentException("since and olderThan are mutually-exclusive.")
        }

        // Build URL
        val url: URL?
        try {
            // An explicit URL, used for paging, overrides every other argument, including orgId,
            // eventId, otherUserId and the time bounds.
            if (!explicitUrl.isNullOrBlank()) {
                // Use the explicitly supplied URL
                url = URL(explicitUrl)
            } else {
                val sbUrl = StringBuilder()
                sbUrl.append(context.getString(R.string.API_ROOT))

                // The base is chosen by scope: no ids gives /Messages/All, an event gives
                // /Messages/, and an organization gives /Organizations/Messages/. The segment
                // appended next completes the path.
                if (orgId == null && eventId == null) {
                    sbUrl.append("/Messages/All")
                } else if (eventId != null) {
                    // Event thread(s)
                    sbUrl.append("/Messages/")
                } else {
                    // Organization thread(s)
                    sbUrl.append("/Organizations/Messages/")
                }

                // With a user, the thread path is appended, for example eventId 5 and user "u1"
                // give /Messages/Thread/5/u1. Without a user, eventId 5 gives /Messages/Event/5
                // and orgId 3 gives /Organizations/Messages/3.
                if (!otherUserId.isNullOrBlank()) {
                    // Thread with specific user
                    sbUrl.append("Thread/")
                    // At most one of eventId and orgId is set at this point. The Elvis operator
                    // picks whichever one is present.
                    sbUrl.append(eventId?.toString() ?: orgId)
                    sbUrl.append("/")
                    sbUrl.append(otherUserId)
                } else if (eventId != null) {
                    // All threads for this event
                    sbUrl.append("Event/")
                    sbUrl.append(eventId.toString())
                } else if (orgId != null) {
                    // All threads for this org
                    sbUrl.append(orgId.toString())
                }

                // Only positive bounds are used, so 0 or a negative value means "no bound". For
                // example, since 1700 appends ?since=1700, while since 0 adds nothing.
                if (since != null && since > 0) {
                    // Only messages newer than 'since'
                    sbUrl.append("?since=").append(since.toString())
                } else if (olderThan != null && olderThan > 0) {
                    // Only messages older than 'olderThan'
                    sbUrl.append("?olderThan=").append(olderThan.toString())
                }
                url = URL(sbUrl.toString())
            }
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        var reader: JsonReader? = null
        var response: PackedConversationSet? = null
        var responseCode = -999
        var responseMessage: String? = null

        var connection: HttpsURLConnection? = null
        try {
            connection = getSecureConnection(url)
            connection.doInput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer " + authToken)
            connection.setRequestProperty("X-Palermo-Client", context.packageName)
            connection.setRequestProperty("X-Palermo-Api", getESAPIVersion(context).toString())
            connection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            connection.setRequestProperty("User-Agent", getUserAgent(context))

            // Will throw exception & hit 'catch' block for non-2xx responses.
            reader = JsonReader(InputStreamReader(connection.inputStream))

            // MessagesParser builds the PackedConversationSet from the stream. A parse failure
            // leaves the response null, and the check after finally reports it as a failure.
            val parser = MessagesParser()
            response = parser.readJsonStream(reader)
        } catch (ioex: Exception) {
            Timber.e(ioex, "Exception caught while attempting to capture messages input stream")
        } finally {
            try {
                reader?.close()

                connection?.let {

                    // Disconnect HTTP connection
                    it.disconnect()

                    try {
                        responseCode = it.responseCode
                    } catch (ize: IOException) {
                        // Retry once
                        responseCode = it.responseCode
                    }
                    responseMessage = it.responseMessage
                }
            } catch (cex: Exception) {
                Timber.e(cex, "Exception caught while closing messages connection")
            }

        }

        // The payload check and the status check are combined here, so a missing payload is also
        // logged, unlike in the contacts calls.
        if (response == null || responseCode !in 200..299) {
            // HTTP error
            Timber.e("Request to fetch user messages failed ($responseCode, $responseMessage)")
            return NetworkResponse(false, responseCode)
        }

        // Success
        return NetworkResponse(true, responseCode, response)
    }

    /**
     * Sends one message. messageId is supplied by the caller rather than generated, and exactly
     * one of organizationID or eventID goes in the body.
     */
    fun sendMessage(context: Context, authToken: String, messageId: String, orgId: Long?, eventId: Long?, recipientUserId: String, content: String): NetworkResponse {

        // At least one scope is required. If both are given, the body uses orgId and drops
        // eventId.
        if (orgId == null && eventId == null) {
            throw IllegalArgumentException("An organization ID or event ID is required.")
        }

        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Messages/Send")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val jsonBody = JSONObject()
        try {
            jsonBody.put("id", messageId)
            if (orgId != null) {
                jsonBody.put("organizationID", orgId)
            } else {
                jsonBody.put("eventID", eventId)
            }
            jsonBody.put("receiverUserID", recipientUserId)
            jsonBody.put("content", content)
        } catch (jsonex: JSONException) {
            Timber.e(jsonex, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        // The method is passed explicitly as "post". That is the same as doPost's default.
        return doPost(context, url, authToken, jsonBody.toString(), "post")
    }

    // ===================================================================
    // Event timeline
    // ===================================================================

    fun getTimeline(context: Context, authToken: String?, eventId: Long, eventItemId: Long?, cursor: Long?, olderThanCursor: Boolean?, explicitUrl: String?): NetworkResponse {

        // This is a streaming fetch, so it checks the permission itself. It returns -996 without
        // opening a connection.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return NetworkResponse(false, -996)
        }

        // Build URL
        var url: URL? = null
        try {
            if (!explicitUrl.isNullOrBlank()) {
                // Use the explicitly supplied URL
                url = URL(explicitUrl)
            } else {
                val sbUrl = StringBuilder()
                sbUrl.append(context.getString(R.string.API_ROOT))
                sbUrl.append("/Timeline/")

                // A null olderThanCursor counts as false and requests the Updates path. Only an
                // explicit true selects Older.
                if (olderThanCursor == true) {
                    // Entries older than the cursor
                    sbUrl.append("Older/")
                } else {
                    // Latest updates
                    sbUrl.append("Updates/")
                }
                sbUrl.append(eventId)

                // Add cursor if applicable
                var glue = ""
                // A cursor of 0 or less is treated as absent.
                if (cursor != null && cursor > 0L) {
                    sbUrl.append("?cursor=").append(cursor.toString())
                    glue = "&"
                }

                // Filter to specific event item ID
                if (eventItemId != null && eventItemId > 0L) {
                    if (glue.isEmpty()) {
                        sbUrl.append("?")
                    } else {
                        sbUrl.append(glue)
                    }

                    sbUrl.append("itemId=").append(eventItemId.toString())
                }
                url = URL(sbUrl.toString())
            }
        } catch (mex: MalformedURLException) {
            Timber.e(mex, "Can't update timeline; invalid url")
            return NetworkResponse(false)
        }

        var reader: JsonReader? = null
        var response: PackedTimelinePostSet? = null
        var responseCode = -999
        var responseMessage: String? = null

        var connection: HttpsURLConnection? = null
        try {
            connection = getSecureConnection(url)
            connection.doInput = true
            connection.setRequestProperty("Accept", "application/json")
            // The timeline can be read anonymously, and a blank or null token sends no
            // Authorization header.
            if (!authToken.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer " + authToken)
            }
            connection.setRequestProperty("X-Palermo-Client", context.packageName)
            connection.setRequestProperty("X-Palermo-Api", getESAPIVersion(context).toString())
            connection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            connection.setRequestProperty("User-Agent", getUserAgent(context))

            // Will throw exception & hit 'catch' block for non-2xx responses.
            reader = JsonReader(InputStreamReader(connection.inputStream))

            val parser = TimelineParser()
            // TimelineParser builds the PackedTimelinePostSet directly from the stream.
            response = parser.readJsonStream(reader)
        } catch (ioex: Exception) {
            Timber.e(ioex, "Exception caught while attempting to capture social timeline input stream")
        } finally {
            try {
                reader?.close()

                connection?.let {

                    // Disconnect HTTP connection
                    it.disconnect()

                    try {
                        responseCode = it.responseCode
                    } catch (ize: IOException) {
                        // Retry once
                        responseCode = it.responseCode
                    }
                    responseMessage = it.responseMessage
                }
            } catch (cex: Exception) {
                Timber.e(cex, "Exception caught while closing social timeline connection")
            }

        }

        // A missing payload returns the recorded code without logging. A parsed payload with a
        // non-2xx code is logged and also fails.
        if (response == null) {
            // No response payload
            return NetworkResponse(false, responseCode)
        }

        if (responseCode !in 200..299) {
            // HTTP error
            Timber.e("Request to fetch social timeline failed ($responseCode, $responseMessage)")
            return NetworkResponse(false, responseCode)
        }

        // Success
        return NetworkResponse(true, responseCode, response)
    }

    /**
     * Fetches the counts for one event item on the timeline. The token is optional because doGet
     * only adds it when it is non-blank.
     */
    fun getEventItemSocialStats(context: Context, authToken: String?, eventItemId: Long): NetworkResponse {

        // Only 0 is rejected as "missing", so negative ids still produce a request.
        if (eventItemId == 0L) {
            throw IllegalArgumentException("EventItemID is required.")
        }

        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/Item/" + eventItemId + "/Counts")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Asks the server for a photo upload URL scoped to one event. The event id, extension and
     * content type go in the body rather than the query.
     */
    fun getTimelineImageUploadUrl(context: Context, authToken: String, eventId: Long, extension: String, contentType: String): NetworkResponse {

        // All three inputs are checked together before the URL is built. A zero id or a blank
        // string throws.
        if (eventId == 0L || extension.isBlank() || contentType.isBlank()) {
            throw IllegalArgumentException("All parameters are required.")
        }

        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/PhotoUploadUrl")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val jsonBody = JSONObject()
        try {
            jsonBody.put("eventID", eventId)
            jsonBody.put("extension", extension)
            jsonBody.put("contentType", contentType)
        } catch (jsonex: JSONException) {
            Timber.e(jsonex, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString(), "post")
    }

    // Post to the wall, relative to the event
    fun postToTimeline(context: Context, authToken: String, id: String, eventId: Long, content: String, photoAssetId: Long?, eventItemId: Long?): NetworkResponse {

        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val jsonBody = JSONObject()
        try {
            jsonBody.put("id", id)
            jsonBody.put("eventID", eventId)
            jsonBody.put("content", content)

            // JSONObject.NULL keeps the key present with a JSON null value. Plain put(null) would
            // remove the key instead. For example, photoAssetId 0 or null sends
            // "photoAssetID":null.
            if (photoAssetId != null && photoAssetId != 0L) {
                jsonBody.put("photoAssetID", photoAssetId)
            } else {
                jsonBody.put("photoAssetID", JSONObject.NULL)
            }

            // Same rule for the item link: 0 counts as absent, and the key is still sent as an
            // explicit null.
            if (eventItemId != null && eventItemId != 0L) {
                jsonBody.put("eventItemID", eventItemId)
            } else {
                jsonBody.put("eventItemID", JSONObject.NULL)
            }
        } catch (jsonex: JSONException) {
            Timber.e(jsonex, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString(), "post")
    }

    // Post a comment to an existing post on the event's wall
    fun postTimelineComment(context: Context, authToken: String, id: String, postId: String, content: String): NetworkResponse {

        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/Comment")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val jsonBody = JSONObject()
        try {
            jsonBody.put("id", id)
            jsonBody.put("postID", postId)
            jsonBody.put("content", content)
        } catch (jsonex: JSONException) {
            Timber.e(jsonex, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString(), "post")
    }

    /**
     * Likes a post with a PUT to /Timeline/Like/{postId}. unlikeTimelinePost sends DELETE to the
     * same URL.
     */
    fun likeTimelinePost(context: Context, authToken: String, postId: String): NetworkResponse {
        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/Like/" + postId)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // With "put", doPost sets doOutput, but a null body means nothing is written, so the
        // request carries no content.
        return doPost(context, url, authToken, null, "put")
    }

    /**
     * Undoes likeTimelinePost. The path is identical, and only the DELETE method differs.
     */
    fun unlikeTimelinePost(context: Context, authToken: String, postId: String): NetworkResponse {
        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/Like/" + postId)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, null, "delete")
    }

    /**
     * Reports a post with a free-text reason, sent as a JSON POST to /Timeline/Report/Post.
     */
    fun reportTimelinePost(context: Context, authToken: String, postId: String, reason: String): NetworkResponse {
        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/Report/Post")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val jsonBody = JSONObject()
        try {
            jsonBody.put("postID", postId)
            jsonBody.put("reason", reason)
        } catch (jsonex: JSONException) {
            Timber.e(jsonex, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString(), "post")
    }

    /**
     * Reports a comment. The body has the same shape as reportTimelinePost, keyed by commentID,
     * and goes to the Comment report path.
     */
    fun reportTimelineComment(context: Context, authToken: String, commentId: String, reason: String): NetworkResponse {
        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/Report/Comment")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val jsonBody = JSONObject()
        try {
            jsonBody.put("commentID", commentId)
            jsonBody.put("reason", reason)
        } catch (jsonex: JSONException) {
            Timber.e(jsonex, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString(), "post")
    }

    /**
     * Uses the same /Timeline/Like/ path shape as likeTimelinePost, with the numeric event item id
     * in place of a post id, and the PUT method.
     */
    fun likeEventItem(context: Context, authToken: String, eventItemId: Long): NetworkResponse {
        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/Like/" + eventItemId)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, null, "put")
    }

    /**
     * DELETE counterpart of likeEventItem on the same URL.
     */
    fun unlikeEventItem(context: Context, authToken: String, eventItemId: Long): NetworkResponse {
        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/Like/" + eventItemId)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, null, "delete")
    }

    // ===================================================================
    // Producers
    // ===================================================================

    fun getOrganizations(context: Context, authToken: String?, previewCodes: String?): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            var urlString = context.getString(R.string.API_ROOT) + "/Organizations"
            if (!previewCodes.isNullOrBlank()) {
                urlString += "?previewCodes=" + previewCodes
            }

            url = URL(urlString)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Fetches one organization. The previewCode parameter here is singular, and it is added only
     * when non-blank.
     */
    fun getOrganizationDetails(context: Context, authToken: String?, orgId: Long, previewCode: String?): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            var urlString = context.getString(R.string.API_ROOT) + "/Organizations/" + orgId
            if (!previewCode.isNullOrBlank()) {
                urlString += "?previewCode=" + previewCode
            }

            url = URL(urlString)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Streams an organization's content into a PackedOrganizationContentSet. An explicitUrl
     * replaces the whole built URL, including all three query options.
     */
    fun getOrganizationContent(context: Context, authToken: String?, tenantId: Long, previewCode: String?, lastVersion: String?, changesAfterVersion: String?, explicitUrl: String?): NetworkResponse {

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return NetworkResponse(false, -996)
        }

        // Build URL
        var finalUrl = explicitUrl
        var url: URL? = null
        try {
            if (finalUrl.isNullOrBlank()) {
                finalUrl = context.getString(R.string.API_ROOT) + "/Organizations/content/" + tenantId

                // Each parameter starts the query with ? if none exists yet, or joins with &
                // otherwise. For example, tenant 8, previewCode "p" and lastVersion "3" give
                // /Organizations/content/8?previewCode=p&lastVersion=3.
                var extraParams = ""
                if (!previewCode.isNullOrBlank()) {
                    extraParams = "?previewCode=" + previewCode
                }

                if (!lastVersion.isNullOrBlank()) {
                    extraParams = if (extraParams.isBlank()) "?lastVersion=$lastVersion" else "$extraParams&lastVersion=$lastVersion"
                }

                if (!changesAfterVersion.isNullOrBlank()) {
                    extraParams = if (extraParams.isBlank()) "?changesAfterVersion=$changesAfterVersion" else "$extraParams&changesAfterVersion=$changesAfterVersion"
                }

                if (!extraParams.isBlank()) {
                    finalUrl += extraParams
                }

                url = URL(finalUrl)
            } else {
                url = URL(finalUrl)
            }
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        var reader: JsonReader? = null
        var response: PackedOrganizationContentSet? = null
        var responseCode = -999
        var responseMessage: String? = null

        var connection: HttpsURLConnection? = null
        try {
            connection = getSecureConnection(url)
            connection.doInput = true
            connection.setRequestProperty("Accept", "application/json")

            if (!authToken.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer " + authToken)
            }
            connection.setRequestProperty("X-Palermo-Client", context.packageName)
            connection.setRequestProperty("X-Palermo-Api", getESAPIVersion(context).toString())
            connection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            connection.setRequestProperty("User-Agent", getUserAgent(context))

            // Will throw exception & hit 'catch' block for non-2xx responses.
            reader = JsonReader(InputStreamReader(connection.inputStream))

            val parser = OrganizationContentParser()
            // Unlike the other parsers, readContent also receives tenantId and previewCode along
            // with the reader.
            response = parser.readContent(tenantId, previewCode, reader)
        } catch (ioex: Exception) {
            Timber.e(ioex, "Exception caught while attempting to capture organization content input stream")
        } finally {
            try {
                reader?.close()

                connection?.let {

                    // Disconnect HTTP connection
                    it.disconnect()

                    try {
                        responseCode = it.responseCode
                    } catch (ize: IOException) {
                        // Retry once
                        responseCode = it.responseCode
                    }
                    responseMessage = it.responseMessage
                }
            } catch (cex: Exception) {
                Timber.e(cex, "Exception caught while closing social directory connection")
            }

        }

        // A null payload returns early with the recorded code. Only a parsed payload with a bad
        // status is logged below.
        if (response == null) {
            // No response payload
            return NetworkResponse(false, responseCode)
        }

        if (responseCode !in 200..299) {
            // HTTP error
            Timber.e("Request to fetch social directory failed ($responseCode, $responseMessage)")
            return NetworkResponse(false, responseCode)
        }

        // Success
        return NetworkResponse(true, responseCode, response)
    }

    // Indicates if content for the org is viewable, given preview code.
    fun verifyPreviewOrganizationContent(context: Context, previewCode: String): NetworkResponse {

        if (previewCode.isBlank()) {
            throw IllegalArgumentException("Preview code must not be empty.")
        }

        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Organizations/Verify/" + previewCode)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url)
    }

    /**
     * Fetches announcements with the token if one is given. A non-empty previewCode switches to
     * the preview path and leaves eventId unused.
     */
    fun getEventAnnouncements(context: Context, authToken: String?, eventId: Long, previewCode: String?): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            if (previewCode.isNullOrEmpty()) {
                // Fetching announcements for an event
                url = URL(context.getString(R.string.API_ROOT) + "/Events/Announcements/" + eventId)
            } else {
                // Fetching announcements for a preview event
                url = URL(context.getString(R.string.API_ROOT) + "/Preview/Announcements/" + previewCode)
            }
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Fetches organization announcements by one of three routes: a verbatim explicitUrl, the Older
     * path with a cursor, or the plain path with an optional since.
     */
    fun getOrganizationAnnouncements(context: Context,
                                     authToken: String?,
                                     orgId: Long,
                                     previewCode: String?,
                                     since: String?,
                                     cursor: Long?,
                                     explicitUrl: String?): NetworkResponse {

        // since and cursor cannot be combined, and a request with both throws before any URL work.
        if (!since.isNullOrBlank() && cursor != null) {
            throw IllegalArgumentException("'Since' and 'cursor' cannot both be specified.")
        }

        // Build URL
        var extraParams = ""
        val url: URL?
        try {
            // When explicitUrl is non-blank, extraParams stays empty, so the final URL is exactly
            // the one supplied.
            var baseUrl: String? = explicitUrl
            if (baseUrl.isNullOrBlank()) {
                // Whenever a cursor is present, the Older path is used. For example, orgId 4,
                // cursor 77 and previewCode "x" give
                // /Organizations/Announcements/Older/4?cursor=77&previewCode=x.
                if (cursor != null) {
                    // Fetching older announcements -- defer to supplied cursor
                    baseUrl = context.getString(R.string.API_ROOT) + "/Organizations/Announcements/Older/" + orgId
                    extraParams = "?cursor=$cursor"
                } else {
                    baseUrl = context.getString(R.string.API_ROOT) + "/Organizations/Announcements/" + orgId
                    if (since != null) {
                        // Limit query to announcements modified since 'since'
                        extraParams = "?since=$since"
                    }
                }

                // The preview code is added last, with ? or & depending on whether cursor or since
                // already began the query.
                if (!previewCode.isNullOrBlank()) {
                    extraParams += if (extraParams.isBlank()) {
                        "?previewCode=" + previewCode
                    } else {
                        "&previewCode=" + previewCode
                    }
                }
            }

            url = URL(baseUrl + extraParams)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    // ===================================================================
    // Schedule & interactions
    // ===================================================================

    fun getEvent(context: Context, authToken: String?, eventId: Long?, lastVersion: String?, catchUpFrom: Int?, caughtUpThrough: String?): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            // Get GET API endpoint URL for getting event data
            var urlString = context.getString(R.string.API_ROOT) + "/Events/Detail/" + eventId
            // A null or sub-1 catchUpFrom becomes 1. For example, catchUpFrom 3 with lastVersion
            // "v2" gives /Events/Detail/{eventId}?catchUpFrom=3&lastVersion=v2.
            urlString += if (catchUpFrom != null && catchUpFrom >= 1) {
                "?catchUpFrom=$catchUpFrom"
            } else {
                "?catchUpFrom=1"
            }

            if (!lastVersion.isNullOrBlank()) {
                urlString += if (urlString.contains("?")) "&lastVersion=$lastVersion" else "?lastVersion=$lastVersion"
            }

            if (!caughtUpThrough.isNullOrBlank()) {
                urlString += if (urlString.contains("?")) "&caughtUpThrough=$caughtUpThrough" else "?caughtUpThrough=$caughtUpThrough"
            }

            url = URL(urlString)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Fetches incremental event updates. An explicitUrl is used as the next page, with catchUpFrom
     * added to it if missing.
     */
    fun getUpdates(context: Context, authToken: String?, eventId: Long, lastVersion: String?, explicitUrl: String?, catchUpFrom: Int, caughtUpThrough: String?): NetworkResponse {

        // Build URL
        val url: URL?
        try {
            if (explicitUrl != null) {
                var nextPageUrl = explicitUrl
                // The check is case-insensitive, so an explicit URL that already names catchUpFrom
                // in any letter case is left alone. For example, a page URL ending in "?page=2"
                // with catchUpFrom 2 gains "&catchUpFrom=2".
                if (!explicitUrl.toLowerCase(Locale.US).contains("catchupfrom")) {
                    nextPageUrl += if (nextPageUrl.contains("?")) "&catchUpFrom=$catchUpFrom" else "?catchUpFrom=$catchUpFrom"
                }

                url = URL(nextPageUrl)
            } else {
                // Get GET API endpoint URL for getting event updates
                var urlString = context.getString(R.string.API_ROOT) + "/Events/Updates/" + eventId
                // The same clamp to at least 1 as in getEvent. Later parameters are joined after
                // it.
                urlString += if (catchUpFrom >= 1) {
                    "?catchUpFrom=$catchUpFrom"
                } else {
                    "?catchUpFrom=1"
                }

                if (!lastVersion.isNullOrBlank()) {
                    urlString += if (urlString.contains("?")) "&lastVersion=$lastVersion" else "?lastVersion=$lastVersion"
                }

                if (!caughtUpThrough.isNullOrBlank()) {
                    urlString += if (urlString.contains("?")) "&caughtUpThrough=$caughtUpThrough" else "?caughtUpThrough=$caughtUpThrough"
                }

                url = URL(urlString)
            }
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Lists the assets of one session in an event. Both ids are placed into the path, and the
     * request is an authenticated GET.
     */
    fun getSessionAssets(context: Context, authToken: String, eventId: Long?, sessionId: Long?): NetworkResponse {

        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Event/" + eventId + "/Sessions/" + sessionId + "/Assets")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Posts the caller's agenda JSON for an event and streams the server's reconciled agenda back
     * through AgendaParser. The connection is handled inline, not through doPost.
     */
    fun reconcileAgenda(context: Context, eventId: Long?, authToken: String, json: String): NetworkResponse {

        // Build URL
        var url: URL? = null
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Agenda/" + eventId)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        var stream: JsonReader? = null
        var response: AgendaResponse? = null
        var responseCode = -999
        var responseMessage: String? = null

        var connection: HttpsURLConnection? = null
        try {
            connection = getSecureConnection(url)
            // The method is set before any output is opened, since the body, if any, is written on
            // this same connection.
            connection.requestMethod = "POST"
            connection.doInput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $authToken")
            connection.setRequestProperty("X-Palermo-Client", context.packageName)
            connection.setRequestProperty("X-Palermo-Api", getESAPIVersion(context).toString())
            connection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            connection.setRequestProperty("User-Agent", getUserAgent(context))

            // If content is provided, include it in the body
            if (!json.isBlank()) {
                connection.setRequestProperty("Content-Type", "application/json")
                val charset = Charset.forName("UTF-8")
                val buffer = json.toByteArray(charset)
                // The fixed length is the UTF-8 byte count, not the character count. For example,
                // "é" is one character but 2 bytes, and a mismatch would break the upload.
                connection.setFixedLengthStreamingMode(buffer.size)

                val writer = OutputStreamWriter(connection.outputStream, "UTF-8")
                writer.write(json)
                writer.flush()
                // Closing the writer completes the body before inputStream is requested for the
                // response.
                writer.close()
            }

            // Will throw exception & hit 'catch' block for non-2xx responses.
            stream = JsonReader(InputStreamReader(connection.inputStream))

            val parser = AgendaParser()
            // A failed parse and a failed upload both leave response null, and the checks after
            // finally turn that into a failure.
            response = parser.readJsonStream(stream)
        } catch (ioex: Exception) {
            Timber.e(ioex, "Exception caught while attempting to capture agenda reconciliation response input stream")
        } finally {
            try {
                stream?.close()

                connection?.let {

                    // Disconnect HTTP connection
                    it.disconnect()

                    try {
                        responseCode = it.responseCode
                    } catch (ize: IOException) {
                        // Retry once
                        responseCode = it.responseCode
                    }
                    responseMessage = it.responseMessage
                }
            } catch (cex: Exception) {
                Timber.e(cex, "Exception caught while closing agenda reconciliation connection")
            }

        }

        if (response == null) {
            // No response payload
            return NetworkResponse(false, responseCode)
        }

        if (responseCode !in 200..299) {
            // HTTP error
            Timber.e("Request to perform agenda reconciliation failed ($responseCode, $responseMessage)")
            return NetworkResponse(false, responseCode)
        }

        // Success
        return NetworkResponse(true, responseCode, response)
    }

    /**
     * Reads one agenda selection by id, using an authenticated GET.
     */
    fun getAgendaItem(context: Context, authToken: String, agendaItemId: Long?): NetworkResponse {

        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/AgendaSelections/" + agendaItemId)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Sends a caller-built JSON string unchanged as the body to /AgendaSelections. No JSON is
     * assembled here.
     */
    fun updateAgendaItem(context: Context, authToken: String, json: String): NetworkResponse {

        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/AgendaSelections")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, json)
    }

    /**
     * Forwards a caller-built appointment JSON string as a POST to /Appointments, for creation or
     * update.
     */
    fun createOrUpdateAppointment(context: Context, authToken: String, json: String): NetworkResponse {

        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Appointments")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, json)
    }

    /**
     * Deletes an appointment identified by the client-side UUID, using DELETE with no body.
     */
    fun deleteAppointment(context: Context, authToken: String, clientIdentifier: UUID?): NetworkResponse {

        if (clientIdentifier == null) {
            throw IllegalArgumentException("ClientIdentifier is required")
        }

        // Build URL
        val url: URL?
        try {
            // The UUID is rendered in its standard hyphenated string form as the last path
            // segment.
            url = URL(context.getString(R.string.API_ROOT) + "/Appointments/" + clientIdentifier)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, null, "delete")
    }

    /**
     * Looks up the message for one beacon in an event. For example, eventId 5, uuid "u", major 1
     * and minor 2 give /Beacons/Message/5/u/1/2.
     */
    fun getBeaconMessage(context: Context, authToken: String?, eventId: Long?, uuid: String, major: Int?, minor: Int?): NetworkResponse {

        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Beacons/Message/" + eventId + "/" + uuid + "/" + major + "/" + minor)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    // =================================================================
    // Preview events
    // =================================================================

    // Indicates if an event is viewable, given preview code.
    fun verifyPreviewEvent(context: Context, previewCode: String): NetworkResponse {
        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Preview/Verify/" + previewCode)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url)
    }

    /**
     * Same query construction as getEvent, but keyed by the preview code in the path instead of an
     * event id.
     */
    fun getPreviewEvent(context: Context, authToken: String?, previewCode: String, lastVersion: String?, catchUpFrom: Int?, caughtUpThrough: String?): NetworkResponse {

        // Build URL
        val url: URL?
        try {
            // Get GET API endpoint URL for fetching an event
            var urlString = context.getString(R.string.API_ROOT) + "/Preview/Detail/" + previewCode
            // catchUpFrom is clamped to at least 1 exactly as in getEvent.
            urlString += if (catchUpFrom != null && catchUpFrom >= 1) {
                "?catchUpFrom=$catchUpFrom"
            } else {
                "?catchUpFrom=1"
            }

            if (!lastVersion.isNullOrBlank()) {
                urlString += if (urlString.contains("?")) "&lastVersion=$lastVersion" else "?lastVersion=$lastVersion"
            }

            if (!caughtUpThrough.isNullOrBlank()) {
                urlString += if (urlString.contains("?")) "&caughtUpThrough=$caughtUpThrough" else "?caughtUpThrough=$caughtUpThrough"
            }

            url = URL(urlString)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Preview counterpart of getUpdates. Here an explicit URL is used exactly as given, without
     * adding catchUpFrom.
     */
    fun getPreviewEventUpdates(context: Context, authToken: String?, previewCode: String, lastVersion: String?, explicitUrl: String?, catchUpFrom: Int, caughtUpThrough: String?): NetworkResponse {

        // Build URL
        val url: URL?
        try {
            if (explicitUrl == null) {
                // Get GET API endpoint URL for getting event updates
                var urlString = context.getString(R.string.API_ROOT) + "/Preview/Updates/" + previewCode
                urlString += if (catchUpFrom >= 1) {
                    "?catchUpFrom=$catchUpFrom"
                } else {
                    "?catchUpFrom=1"
                }

                if (!lastVersion.isNullOrBlank()) {
                    urlString += if (urlString.contains("?")) "&lastVersion=$lastVersion" else "?lastVersion=$lastVersion"
                }

                if (!caughtUpThrough.isNullOrBlank()) {
                    urlString += if (urlString.contains("?")) "&caughtUpThrough=$caughtUpThrough" else "?caughtUpThrough=$caughtUpThrough"
                }

                url = URL(urlString)
            } else {
                url = URL(explicitUrl)
            }
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Tells the server which events and organizations are selected, as
     * {"eventIDs":[...],"organizationIDs":[...]}. Empty lists are sent as empty arrays.
     */
    fun notifyAPIOfSelectedEventsAndOrgs(context: Context,
                                         authToken: String,
                                         selectedEventIds: List<Long>,
                                         selectedOrgIds: List<Long>): NetworkResponse {

        // Build URL
        val url: URL?
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/SocialParticipation/SelectEvents")
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        // Build JSON body
        val json = JSONObject()
        // The arrays are filled outside the try. Only attaching them to the outer object is
        // guarded.
        val eventArray = JSONArray()
        for (eventId in selectedEventIds) {
            eventArray.put(eventId)
        }

        val orgArray = JSONArray()
        for (orgId in selectedOrgIds) {
            orgArray.put(orgId)
        }

        try {
            json.put("eventIDs", eventArray)
            json.put("organizationIDs", orgArray)
        } catch (gx: Exception) {
            Timber.e(gx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, json.toString())
    }

    // ===========================================================
    // Help & support
    // ===========================================================

    fun getAppTips(context: Context, orgId: Long?, eventId: Long?): NetworkResponse {

        // Build URL
        if (orgId == null && eventId == null) {
            // With neither id, the call fails locally with no status code and no request.
            Timber.e("Unable to fetch app tips: no org or event specified")
            return NetworkResponse(false)
        }

        var urlString = context.getString(R.string.API_ROOT) + "/Help/Articles"
        val url: URL?
        try {
            // When both ids are given, the event takes precedence. For example, eventId 11 gives
            // /Help/Articles?context=event&id=11.
            if (eventId != null) {
                urlString += "?context=event&id=" + eventId
            } else if (orgId != null) {
                urlString += "?context=organization&id=" + orgId
            }

            url = URL(urlString)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        var reader: JsonReader? = null
        var response: List<AppTipCategory>? = null
        var responseCode = -999
        var responseMessage: String? = null

        var connection: HttpsURLConnection? = null
        try {
            connection = getSecureConnection(url)
            connection.doInput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Palermo-Client", context.packageName)
            connection.setRequestProperty("X-Palermo-Api", getESAPIVersion(context).toString())
            connection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            connection.setRequestProperty("User-Agent", getUserAgent(context))

            // Will throw exception & hit 'catch' block for non-2xx responses.
            reader = JsonReader(InputStreamReader(connection.inputStream))

            val parser = AppTipsParser()
            // AppTipsParser builds the category list straight from the stream.
            response = parser.readJsonStream(reader)
        } catch (ioex: Exception) {
            Timber.e(ioex, "Exception caught while attempting to capture app tips input stream")
        } finally {
            try {
                reader?.close()

                connection?.let {

                    // Disconnect HTTP connection
                    it.disconnect()

                    try {
                        responseCode = it.responseCode
                    } catch (ize: IOException) {
                        // Retry once
                        responseCode = it.responseCode
                    }
                    responseMessage = it.responseMessage
                }
            } catch (cex: Exception) {
                Timber.e(cex, "Exception caught while closing app tips connection")
            }

        }

        // A missing payload returns the recorded code without logging. A non-2xx status with a
        // payload is logged and fails.
        if (response == null) {
            // No response payload
            return NetworkResponse(false, responseCode)
        }

        if (responseCode !in 200..299) {
            // HTTP error
            Timber.e("Request to fetch app tips failed ($responseCode, $responseMessage)")
            return NetworkResponse(false, responseCode)
        }

        // Success
        return NetworkResponse(true, responseCode, response)
    }

    /**
     * Submits a help request anonymously. The body describes the user, the message, the device and
     * one upload request per attachment, and the optional tenant and event add their names and
     * ids.
     */
    fun sendHelpRequest(context: Context,
                        tenant: Tenant?,
                        event: Event?,
                        subject: String,
                        message: String,
                        givenName: String?,
                        familyName: String?,
                        emailAddress: String?,
                        deviceInfo: String,
                        attachments: List<FileAttachment>): NetworkResponse {

        val url = URL(context.getString(R.string.API_ROOT) + "/Help/Contact")

        // Include file info (if applicable)
        val uploadUrlRequests = JSONArray().let { jsonArray ->
            attachments.forEach {
                jsonArray.put(
                    JSONObject().put("FileExtension", it.fileExtension)
                        .put("ContentType", it.contentType)
                )
            }
            jsonArray
        }

        val jsonBody = JSONObject()
        try {
            // Null names or email are dropped by put with null. Subject, message and device info
            // are always present.
            jsonBody.put("GivenName", givenName)
                .put("FamilyName", familyName)
                .put("EmailAddress", emailAddress)
                .put("Subject", subject)
                .put("Message", message)
                .put("DeviceInfo", deviceInfo)
            // Optional tenant and/or event
            tenant?.let {
                jsonBody.put("SelectedOrganization", it.name)
                jsonBody.put("SelectedOrganizationId", it.id)
            }
            event?.let {
                jsonBody.put("SelectedEvent", it.name)
                jsonBody.put("SelectedEventId", it.id)
            }
            jsonBody.put("UploadUrlRequests", uploadUrlRequests)
        } catch (gx: Exception) {
            Timber.e(gx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        // Sent without a token, so the request does not depend on the user being signed in.
        return doPost(context, url, null, jsonBody.toString())
    }

    /**
     * Reports the URLs of uploaded help-request files, tied to the request by helpRequestId, using
     * an anonymous POST.
     */
    fun notifyAPIOfHelpRequestFileUploads(context: Context, helpRequestId: String, fileUrls: List<String>): NetworkResponse {

        val url = URL(context.getString(R.string.API_ROOT) + "/Help/Attachments")

        val jsonBody = JSONObject()
        try {
            // FileUrls is a JSON array that keeps the order of fileUrls.
            jsonBody.put("HelpRequestId", helpRequestId)
            jsonBody.put("FileUrls", JSONArray().let { jsonArray ->
                fileUrls.forEach {
                    jsonArray.put(it)
                }
                jsonArray
            })
        } catch (gx: Exception) {
            Timber.e(gx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, null, jsonBody.toString())
    }

    // ===================================================
    // Exhibitor Contact
    // ===================================================

    fun sendExhibitorContactRequest(context: Context, authToken: String, exhibitorId: Long, comments: String?): NetworkResponse {

        val url = URL(context.getString(R.string.API_ROOT) + "/Exhibitors/Contact")

        val jsonBody = JSONObject()
        try {
            jsonBody.put("itemID", exhibitorId)
                .put("comments", comments)
        } catch (gx: Exception) {
            Timber.e(gx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString())
    }

    // ===========================================================
    // Ads
    // ===========================================================

    fun getAd(context: Context, eventId: Long?, tenantId: Long?, area: String, size: String): NetworkResponse {

        var url: URL?
        try {
            var urlString: String
            // A positive eventId wins over tenantId. Ids of 0 or less count as absent, and if both
            // are absent the call fails without a request.
            if (eventId != null && eventId > 0) {
                // Event ad
                urlString = context.getString(R.string.API_ROOT) + "/Ads/Serve/" + eventId
            } else if (tenantId != null && tenantId > 0) {
                // Organization ad
                urlString = context.getString(R.string.API_ROOT) + "/Ads/ServeOrganization/" + tenantId
            } else {
                Timber.e("Could not fetch ad from API: no event ID or organization ID was found.")
                return NetworkResponse(false)
            }

            if (!area.isBlank()) {
                // URLEncoder applies form encoding. For example, "top banner" becomes top+banner.
                urlString += "?area=" + URLEncoder.encode(area, "UTF-8")
            }

            if (!size.isBlank()) {
                // size joins with & when area already opened the query, or starts it with ?
                // otherwise.
                urlString = if (urlString.contains("?")) "$urlString&size=$size" else "$urlString?size=$size"
            }

            url = URL(urlString)
        } catch (uex: Exception) {
            Timber.e(uex, "Failed to build URL to request an ad banner")
            return NetworkResponse(false)
        }

        // Ads are fetched without a token.
        return doGet(context, url)
    }

    // ===================================================================
    // (Re)try a previously failed HTTP request, per the request object built previously by the app
    // ===================================================================

    fun doQueuedRequest(context: Context, authToken: String, request: QueuedRequest): NetworkResponse {

        // Build URL
        val url: URL?
        try {
            // Get the API endpoint URL, from the queued request itself
            url = URL(request.url)
        } catch (mex: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val response: NetworkResponse
        val method = request.requestMethod
        // A null, blank or "get" method replays as GET. Any other value goes to doPost, which maps
        // "put" and "delete" and sends everything else as POST.
        if (method.isNullOrBlank() || method.equals("get", ignoreCase = true)) {
            response = NetworkDelegate.doGet(context, url, authToken)
        } else {
            // The stored body is forwarded as-is. A blank body means doPost sends no content.
            response = NetworkDelegate.doPost(context, url, authToken, request.requestBody, request.requestMethod, null)
        }

        // On success, delete request from queue
        if (response.success) {
            Timber.v("Queued request ID ${request.id} completed successfully")
            // The row is deleted synchronously through the DAO on the calling thread. A failed
            // replay leaves it queued for a later attempt.
            ESApp.instance.daoSession.queuedRequestDao.delete(request)
        }

        return response
    }

    // ===================================================================
    // Helper methods
    // ===================================================================

    private fun doGet(context: Context,
                      url: URL?,
                      authToken: String? = null): NetworkResponse {

        // A null URL is a programming error and throws, whereas a missing INTERNET permission
        // returns -996 without opening a connection.
        if (url == null) {
            throw IllegalArgumentException("Cannot perform network request: URL is required.")
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return NetworkResponse(false, -996)
        }

        var responseMessage: String? = null

        // Preset the connection response code to -999; actual code will get filled in below.
        var statusCode = -999

        /* ---------------------------------------
         * Execute HTTP GET operation
         * --------------------------------------- */
        var responseData: String? = null
        var connection: HttpsURLConnection? = null
        try {
            // Open connection
            connection = getSecureConnection(url)
            connection.doInput = true
            connection.setRequestProperty("Accept", "application/json")

            if (!authToken.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $authToken")
            }

            // Set client version and phone info headers
            connection.setRequestProperty("X-Palermo-Client", context.packageName)
            connection.setRequestProperty("X-Palermo-Api", getESAPIVersion(context).toString())
            connection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            connection.setRequestProperty("User-Agent", getUserAgent(context))

            // Reading responseCode is what actually sends the request. A first IOException is
            // retried once, and a second one goes to the outer catch.
            try {
                statusCode = connection.responseCode
            } catch (ize: IOException) {
                // Retry once
                statusCode = connection.responseCode
            }
            responseMessage = connection.responseMessage

            // If error, may get error stream, instead
            if (statusCode >= 400 && connection.errorStream != null) {
                responseData = BufferedInputStream(connection.errorStream).use {
                    readStream(it, "UTF-8")
                }

            } else if (connection.inputStream != null) {
                // Read response
                responseData = BufferedInputStream(connection.inputStream).use {
                    readStream(it, "UTF-8")
                }
            }

            connection.disconnect()
        } catch (ioex: Exception) {
            Timber.e(ioex, "Exception caught while attempting to execute HTTP GET (status code %d, URL = %s)", statusCode, url)
            // A 2xx status whose body could not be read is downgraded to -999, so it is not
            // reported as success with missing data. An error code such as 404 is kept.
            if (statusCode in 200..299) {
                statusCode = -999
            }

            connection?.disconnect()
        }

        if (statusCode in 200..299) {
            // Success
            return NetworkResponse(true, statusCode, responseData)
        }

        // HTTP error
        Timber.e("Request failed ($statusCode, $responseMessage), URL = $url")
        // Failed responses still carry any error body, so callers can read server messages.
        return NetworkResponse(false, statusCode, responseData)
    }

    /**
     * Shared writer for POST, PUT and DELETE calls. It sends the optional JSON body and returns
     * the raw response text the same way doGet does.
     */
    private fun doPost(context: Context,
                       url: URL?,
                       authToken: String?,
                       postContent: String?,
                       requestMethod: String? = null,
                       extraHeaders: HashMap<String, String>? = null): NetworkResponse {

        if (url == null) {
            throw IllegalArgumentException("Cannot perform network request: URL is required.")
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return NetworkResponse(false, -996)
        }

        // A null method defaults to POST, and values are matched case-insensitively below.
        var rq = requestMethod
        if (rq == null) {
            rq = "post"
        }

        var responseMessage: String? = null

        // Preset the connection response code to -999; actual code will get filled in below.
        var statusCode = -999

        /**---------------------------------------
         * Execute HTTP POST operation
         * --------------------------------------- */
        var responseData: String? = null
        var connection: HttpsURLConnection? = null
        try {
            // Open connection
            connection = getSecureConnection(url)
            connection.doInput = true
            connection.setRequestProperty("Accept", "application/json")

            if (!authToken.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $authToken")
            }

            // Set client version and phone info headers
            connection.setRequestProperty("X-Palermo-Client", context.packageName)
            connection.setRequestProperty("X-Palermo-Api", getESAPIVersion(context).toString())
            connection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            connection.setRequestProperty("User-Agent", getUserAgent(context))

            // If provided, add any extra headers
            if (extraHeaders != null && !extraHeaders.isEmpty()) {
                // Extra headers are applied after the standard ones, so an extra Authorization
                // header replaces any Bearer header. Entries with blank keys are skipped.
                for ((key, value) in extraHeaders) {
                    if (!key.isBlank()) {
                        connection.setRequestProperty(key, value)
                    }
                }
            }

            // Specify body data type and buffer
            if (rq.equals("delete", ignoreCase = true)) {
                connection.requestMethod = "DELETE"
            } else if (rq.equals("put", ignoreCase = true)) {
                connection.requestMethod = "PUT"
                connection.doOutput = true
            } else {
                connection.requestMethod = "POST"
                connection.doOutput = true
            }

            // Some endpoints don't require content, but if provided, include it in the body
            if (!postContent.isNullOrBlank()) {
                connection.setRequestProperty("Content-Type", "application/json")
                val charset = Charset.forName("UTF-8")
                val buffer = postContent.toByteArray(charset)
                // The declared length is the number of UTF-8 bytes. For example, a body of "ä"
                // declares 2, which matches the bytes the writer produces.
                connection.setFixedLengthStreamingMode(buffer.size)

                // Execute HTTP POST
                // This code won't execute unless we have some length to the POST
                OutputStreamWriter(connection.outputStream, "UTF-8").use {
                    // Closing the writer with use ends the body before responseCode is read, which
                    // then waits for the server's reply.
                    it.write(postContent)
                }
            }

            // As in doGet, this read is the point where the request completes, and it is retried
            // once on an IOException.
            try {
                statusCode = connection.responseCode
            } catch (ize: IOException) {
                // Retry once
                statusCode = connection.responseCode
            }
            responseMessage = connection.responseMessage

            // If error, may get error stream, instead
            if (statusCode >= 400 && connection.errorStream != null) {
                responseData = BufferedInputStream(connection.errorStream).use {
                    readStream(it, "UTF-8")
                }

            } else if (connection.inputStream != null) {
                // Read response
                responseData = BufferedInputStream(connection.inputStream).use {
                    readStream(it, "UTF-8")
                }
            }

            connection.disconnect()
        } catch (ioex: Exception) {
            Timber.e(ioex, "Exception caught while attempting to execute HTTP POST (status code %d, URL = %s)", statusCode, url)
            // A 2xx status with an unreadable reply is turned into -999, and real error codes pass
            // through unchanged.
            if (statusCode in 200..299) {
                statusCode = -999
            }

            connection?.disconnect()
        }

        if (statusCode in 200..299) {
            // Success
            return NetworkResponse(true, statusCode, responseData)
        }

        // HTTP error
        Timber.e("Request failed ($statusCode, $responseMessage), URL = $url")
        return NetworkResponse(false, statusCode, responseData)
    }

    // Generate crude numbering system to support 'client version' header for cloud API (Palermo).
    private fun getESAPIVersion(context: Context): Int {
        // Once a positive value has been computed, it is returned without querying the package
        // manager again.
        if (apiVersion > 0) {
            return apiVersion
        }

        // If the package lookup fails, the empty string stays, and that string yields version 0.
        var appVersion = ""
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            appVersion = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Timber.e(e.toString())
        }

        // The version name is split on dots, with trailing empty pieces dropped. For example,
        // "2.14.3" becomes 2*10000 + 14*100 + 3 = 21403, "3.1" becomes 30100, and "" becomes 0.
        val nums = appVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var intVersion = 0
        if (nums.isNotEmpty()) {
            intVersion += nums[0].toInt() * 10000
        }
        if (nums.size > 1) {
            intVersion += nums[1].toInt() * 100
        }
        if (nums.size > 2) {
            intVersion += nums[2].toInt()
        }

        apiVersion = intVersion
        return apiVersion
    }

    /**
     * Builds the User-Agent header once from the UserAgentString template resource, filling in its
     * bracketed placeholders. It is public, so other code can reuse the same string.
     */
    fun getUserAgent(context: Context): String {
        if (userAgent != null) {

            // Reuse previously generated value
            return userAgent!!
        }

        var uaString = context.getString(R.string.UserAgentString)

        uaString = uaString.replace("[appName]", context.getString(R.string.app_name))

        // Get app version
        var appVersion = "unknown" // Should rarely be needed
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            appVersion = packageInfo.versionName
        } catch (e: Exception) {
            // Use default value, if actual app version is not available
        }

        uaString = uaString.replace("[appVersion]", appVersion)
        uaString = uaString.replace("[packageId]", context.packageName)
        uaString = uaString.replace("[deviceModel]", Build.MODEL)
        // The platform version is inserted as the numeric API level, for example 30, not a release
        // name.
        uaString = uaString.replace("[androidVersion]", Build.VERSION.SDK_INT.toString())
        // The screen density is inserted as a float string, for example 2.625.
        uaString = uaString.replace("[scale]", context.resources.displayMetrics.density.toString())

        // The value is stored before logging, so every later request, on any thread that sees the
        // field, reuses this exact string.
        userAgent = uaString

        Timber.i("Generated user agent string: $uaString")

        return uaString
    }

    /**
     * Decodes a whole stream with the named charset. The callers pass "UTF-8" for both success and
     * error bodies.
     */
    @Throws(IOException::class)
    private fun readStream(inputStream: InputStream, encoding: String): String {
        try {
            val bits = readByteStream(inputStream)
            val charset = Charset.forName(encoding)

            return String(bits, charset)
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to read byte stream for the specified charset")
            // IOException is rethrown so the caller's catch handles transport errors. Any other
            // failure, such as an unknown charset name, yields an empty string instead.
            if (ex is IOException) {
                throw ex
            }
            return ""
        }

    }

    /**
     * Reads the stream to its end and returns all the bytes. The stream is not closed here; the
     * callers' use blocks close it.
     */
    @Throws(IOException::class)
    private fun readByteStream(inputStream: InputStream): ByteArray {
        ByteArrayOutputStream().also { byteStream ->
            var i: Int
            // The stream is read in 1024-byte chunks until read returns -1. Each chunk writes only
            // the i bytes actually read, so a final short read of 300 bytes adds 300, not 1024.
            val buffer = ByteArray(1024)
            i = inputStream.read(buffer)
            while (i != -1) {
                byteStream.write(buffer, 0, i)
                i = inputStream.read(buffer)
            }
            // This return exits readByteStream itself from inside the also block, handing back the
            // accumulated bytes.
            return byteStream.toByteArray()
        }
    }
}
