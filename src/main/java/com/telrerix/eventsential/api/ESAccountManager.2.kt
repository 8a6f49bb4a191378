package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.MutedUser
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.UserProfile
import com.telrerix.eventsential.model.ESAccountInfo
import com.telrerix.eventsential.model.ESAuthToken
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools
import org.greenrobot.greendao.query.Query
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.util.Date
import java.util.concurrent.locks.ReentrantLock

// This file is a middle excerpt of the ESAccountManager object. It covers the login,
// account creation and server sync calls, plus the helpers that parse their responses.
// Members used here but declared in other parts:
//   fun getFavoriteEmailHashes(): ConcurrentHashMap<String, Boolean>
//   fun populateFavoritesLookupTable(map: ConcurrentHashMap<String, Boolean>)
//   private fun authServiceUnavailable()
//   private fun authServiceReachedSuccessfully()
//   fun isLoggedIn(context: Context): Boolean
//   private fun getESAccountAuthToken(context: Context, prefs: SharedPreferences): String?
//   private fun getESAccountRefreshToken(context: Context, prefs: SharedPreferences): String?
//   fun setESAccountAuthToken(context: Context, prefs: SharedPreferences, authToken: String)
//   fun setESAccountRefreshToken(context: Context, prefs: SharedPreferences, refreshToken: String)
//   private fun setESAccountAuthTokenExpiration(prefs: SharedPreferences, expiration: Date)
//   private fun getAccountInfo(context: Context, prefs: SharedPreferences): ESAccountInfo
//   fun validateSession(ctx: Context): Boolean
//   private fun acquireNewToken(ctx: Context): NetworkResponse
//   fun setShouldShowReloginPrompt(ctx: Context, showPrompt: Boolean)
//   fun terminateUserSession(ctx: Context, reason: String): Boolean
//   private fun parseAuthToken(ctx: Context, json: JSONObject): Boolean
//   private fun parseMyProfile(ctx: Context, json: JSONObject, newPassword: String?): Boolean
//   private fun parseSelectedTenants(json: JSONArray): Boolean
//   private fun notifyAPIOfSelectedEventsAndOrgs(context: Context): NetworkResponse
//   private fun parseSocialParticipation(json: JSONObject): Boolean
//   fun fetchAllMessages(context: Context, taskId: UUID?)
//   fun fetchKnownContacts(context: Context, orgId: Long)
object ESAccountManager {

    /**
     * The user's authorization credentials for communicating with the API server.
     */
    private var authToken: ESAuthToken? = null

    /**
     * The user's personal account information.
     */
    private var accountInfo: ESAccountInfo? = null

    /**
     * Lock preventing simultaneous attempts to log in a user.
     */
    private val lock = ReentrantLock()

    /**
     * Query for social participation data.
     */
    private var socialParticipation: Query<SocialParticipation>? = null

    /**
     * Replace the user's stored auth and refresh tokens with an invalidated marker and flag
     * that the user must log in again.
     */
    fun invalidateSession(ctx: Context) {
        // Invalidating requires a logged-in user; otherwise nothing is written and the relogin
        // flags stay as they are.
        if (!ESAccountManager.isLoggedIn(ctx)) {
            Timber.i("Tried to invalidate the user's session, but the user isn't currently logged in.")
            return
        }

        val prefs = ctx.getSharedPreferences(
                "PALERMO_AUTH",
                Context.MODE_PRIVATE
        )

        val oldAuthToken = ESAccountManager.getESAccountAuthToken(ctx, prefs)
        val refreshToken = ESAccountManager.getESAccountRefreshToken(ctx, prefs)
        // Both stored tokens must be present. If either is blank, the method returns without
        // writing the sentinel or setting the relogin flags.
        if (oldAuthToken.isNullOrBlank() || refreshToken.isNullOrBlank()) {
            return
        }

        // The sentinel is non-blank, so stored tokens are never left empty. Date(0) is the Unix
        // epoch (1970-01-01 UTC), so the expiration always reads as long past.
        val invalidSentinel = "!INVALIDATED!"
        val epoch = Date(0)
        ESAccountManager.setESAccountAuthToken(ctx, prefs, invalidSentinel)
        ESAccountManager.setESAccountRefreshToken(ctx, prefs, invalidSentinel)
        ESAccountManager.setESAccountAuthTokenExpiration(prefs, epoch)
        // Replaces the in-memory token as well, so the cached copy matches what was just written
        // to prefs.
        ESAccountManager.authToken = ESAuthToken(invalidSentinel, invalidSentinel, epoch)

        // Ask the user to log in again
        ESAccountManager.setShouldShowReloginPrompt(ctx, true)
        // Both the relogin prompt flag and the SettingsManager flag are set, matching the 400 path
        // in onAPIRequestFailed.
        SettingsManager.setUserMustRelogin(ctx, true)
    }

    /**
     * Log the user in with ESAccount username/password credentials or using a magic link code.
     * @return Response from the API
     */
    fun login(context: Context, email: String?, password: String?, linkCode: String?,
              oldAuthToken: String?): NetworkResponse {
        // Serialises concurrent logins. The unlock in finally runs on every return and exception
        // path, including the early return on a parse failure.
        ESAccountManager.lock.lock()
        try {
            // Email and password take precedence over linkCode when both are given. The
            // IllegalArgumentException is thrown inside the try, so it is caught below: the
            // session is terminated and NetworkResponse(false) is returned to the caller.
            val resp = if (!email.isNullOrBlank() && !password.isNullOrBlank())
                        NetworkDelegate.loginWithESAccount(context, email, password, oldAuthToken)
                    else if (!linkCode.isNullOrBlank())
                        NetworkDelegate.loginWithMagicLink(context, linkCode)
                    else
                        throw IllegalArgumentException("Either a username/password or a login link code are required.")

            if (resp.success) {
                // Assumes a successful response carries its body as a String. A ClassCastException
                // or JSONException here ends the session through the catch below.
                val respStr = resp.data as String
                val json = JSONObject(respStr)

                val tknJson = json.optJSONObject("token")
                val userJson = json.optJSONObject("user")

                // Both parts are always parsed, even if the token fails, so each failure gets its
                // own log line.
                var errFound = false
                if (tknJson == null || !ESAccountManager.parseAuthToken(context, tknJson)) {
                    Timber.e("Login: token failed to parse")
                    errFound = true
                }

                if (userJson == null || !ESAccountManager.parseMyProfile(context, userJson, password)) {
                    Timber.e("Login: user failed to parse")
                    errFound = true
                }

                // Any parse failure ends the session. A fresh failure response is returned, not
                // the server's response.
                if (errFound) {
                    val err = "Login request was approved by server, but couldn't process some part of the server response"
                    Timber.e(err)
                    ESAccountManager.terminateUserSession(context, err)
                    return NetworkResponse(false)
                } else {
                    Timber.v("Login successful.")
                    // This runs inside the try, so an exception from any post-login task also
                    // terminates the session and turns the result into NetworkResponse(false).
                    ESAccountManager.performPostLoginTasks(context)
                }
            } else {
                // Only 5xx marks the auth service unavailable. A 4xx still shows the service
                // answered. The other codes are only logged.
                when (resp.statusCode) {
                    -999 ->
                        Timber.e("Attempted to log in but the device is offline.")
                    -996 ->
                        Timber.e("Attempted to log in but the app doesn't have permission to access the internet.")
                    -1 ->
                        Timber.e("Attempted to log in but the request failed to complete; possibly failed to contact server or resolve DNS.")
                    in 400..499 -> ESAccountManager.authServiceReachedSuccessfully()
                    in 500..599 -> {
                        Timber.e("Attempted to log in but the server returned a 500-class error.")
                        ESAccountManager.authServiceUnavailable()
                    }
                    else ->
                        Timber.e("Attempted to log in but the request failed for an unrecognized reason.")
                }
            }

            // The server's response is returned unchanged, whether it succeeded or failed.
            return resp
        } catch (e: Exception) {
            Timber.e(e, "Login failed")
            ESAccountManager.terminateUserSession(context, "Login request failed")
            return NetworkResponse(false)
        } finally {
            ESAccountManager.lock.unlock()
        }
    }

    /**
     * Create a new ESAccount
     * @return Response from the API
     */
    fun createAccount(context: Context, email: String, password: String,
                      firstName: String, lastName: String, oldAuthToken: String?): NetworkResponse {
        try {
            val resp = NetworkDelegate.createESAccount(context, email, password, firstName, lastName, oldAuthToken)

            if (resp.success) {
                val respStr = resp.data as String
                val json = JSONObject(respStr)

                var errFound = false

                // getJSONObject throws if "token" is not an object. That exception is caught below
                // and ends the session.
                if (json.has("token")) {
                    val tknJson = json.getJSONObject("token")
                    errFound = !ESAccountManager.parseAuthToken(context, tknJson)
                } else {
                    errFound = true
                }

                if (json.has("user")) {
                    val userJson = json.getJSONObject("user")
                    // parseMyProfile is evaluated before the earlier errFound, so the profile is
                    // still parsed when the token failed.
                    errFound = (!ESAccountManager.parseMyProfile(context, userJson, password) || errFound)
                } else {
                    errFound = true
                }

                if (errFound) {
                    val err = "New account request was approved by server, but couldn't process the server response"
                    Timber.e(err)
                    ESAccountManager.terminateUserSession(context, err)
                    return NetworkResponse(false)
                } else {
                    Timber.v("New account created successfully. User has been logged in.")
                    ESAccountManager.performPostLoginTasks(context)
                }
            }

            // Failed responses are returned as-is, with none of the status-code handling done in
            // login.
            return resp
        } catch (e: Exception) {
            Timber.e(e, "Account creation failed")
            ESAccountManager.terminateUserSession(context,"Attempt to create new account, but an exception was thrown")
            return NetworkResponse(false)
        }
    }

    /**
     * Perform a series of operations that should be executed whenever the user has just logged in.
     */
    private fun performPostLoginTasks(context: Context) {
        // Update the UA properties for the newly logged-in user
        val app = ESApp.getInstance()
        // Order of post-login steps: UA properties, selected events/orgs, messages, known
        // contacts, favorites lookup table.
        app.updateUAProperties(context)

        // Send the user's selected events and orgs to the server
        val resp = ESAccountManager.notifyAPIOfSelectedEventsAndOrgs(context)
        // A failed notification is only logged; the remaining tasks still run.
        if (!resp.success) {
            Timber.e("Failed to notify API of selected events")
        }

        // Fetch the user's messages
        ESAccountManager.fetchAllMessages(context, null)

        // Attempt to fetch the list of known contacts list from Bologna, if applicable
        val selectedTenant = app.selectedOrg
        // hasBologna is nullable. It is null when no org is selected or the flag is unset, and
        // both cases count as false.
        val hasBologna = selectedTenant?.hasBologna
        if (hasBologna != null && hasBologna) {
            // Throws if the selected org has no id. When called from login or createAccount, that
            // exception reaches their catch and ends the session.
            ESAccountManager.fetchKnownContacts(context, selectedTenant!!.id!!)
        }

        // populate the lookup table of favorite email hashes
        populateFavoritesLookupTable(ESAccountManager.getFavoriteEmailHashes())
    }

    /**
     * Retrieve the profile of the logged-in user from the server. The server transaction
     * will execute synchronously.
     */
    fun pullProfileFromAPI(context: Context): NetworkResponse {
        try {
            val token = ESAccountManager.authToken?.token

            // -998 is returned without any network call when validateSession fails or no token is
            // cached.
            if (!ESAccountManager.validateSession(context) || token.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val resp = NetworkDelegate.getMyProfile(context, token)
            if (resp.success) {
                val respStr = resp.data as String
                val json = JSONObject(respStr)

                // On success, the server's raw string is replaced by the ESAccountInfo read back
                // from PALERMO_ACCOUNT prefs, keeping the server's status code.
                return if (ESAccountManager.parseMyProfile(context, json, null)) {
                    NetworkResponse(true, resp.statusCode,
                            ESAccountManager.getAccountInfo(context,
                                    context.getSharedPreferences("PALERMO_ACCOUNT", Context.MODE_PRIVATE)))
                } else {
                    Timber.e("Profile data was received from server, but couldn't parse it")
                    NetworkResponse(false)
                }
            } else {
                // onAPIRequestFailed may acquire a new token, but this request is not retried. The
                // original failure is returned.
                ESAccountManager.onAPIRequestFailed(context, resp)
            }

            return resp
        } catch (e: Exception) {
            Timber.e(e, "Failed to pull user's profile from API")
            // Unlike the other pull/push calls, an exception here ends the user's session.
            ESAccountManager.terminateUserSession(context, "Failed to pull the user's profile from the API")
            return NetworkResponse(false)
        }
    }

    /**
     * Send a copy of the user's profile to the API for updating.
     */
    fun pushProfileToAPI(context: Context, p: UserProfile): NetworkResponse {
        try {
            val token = ESAccountManager.authToken?.token

            if (ESAccountManager.validateSession(context) && !token.isNullOrBlank()) {
                val resp = NetworkDelegate.updateMyProfile(context, token, p.emailAddress,
                        p.givenName, p.familyName, p.title, p.company, p.websiteUrl,
                        p.phoneNumber, p.bio, p.pictureUrl, p.version)

                if (resp.success) {
                    val respStr = resp.data as String

                    val json = JSONObject(respStr)
                    // A null password is passed, since a profile update carries no new password.
                    if (!ESAccountManager.parseMyProfile(context, json, null)) {
                        Timber.e("The user's profile data was probably updated on the server, but we couldn't parse the profile data contained in the server's response")
                        return NetworkResponse(false)
                    }
                } else {
                    ESAccountManager.onAPIRequestFailed(context, resp)
                }

                return resp
            }

            // Same -998 result as the other calls when the session or token check fails.
            return NetworkResponse(false, -998)
        } catch (e: Exception) {
            Timber.e(e, "Failed to update profile in API")
            return NetworkResponse(false)
        }
    }

    /**
     * Retrieve the SocialParticipation data from the API for the specified event and parse it.
     */
    fun pullSocialParticipationFromAPI(context: Context, eventId: Long): NetworkResponse {
        try {
            val token = ESAccountManager.authToken?.token

            if (!ESAccountManager.validateSession(context) || token.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val resp = NetworkDelegate.getSocialParticipation(context, token, eventId)
            if (resp.success) {
                val respStr = resp.data as String
                val json = JSONObject(respStr)

                if (!ESAccountManager.parseSocialParticipation(json)) {
                    Timber.e("Social participation data was received from server, but couldn't parse it")
                    return NetworkResponse(false)
                }
            } else {
                ESAccountManager.onAPIRequestFailed(context, resp)
            }

            return resp
        } catch (e: Exception) {
            Timber.e(e, "Failed to pull social participation data from API")
            return NetworkResponse(false)
        }
    }

    /**
     * Send a copy of the user's SocialParticipation data to the API for updating.
     */
    fun pushSocialParticipationToAPI(context: Context, eventId: Long,
                                     directoryOptIn: Boolean, messagingOptIn: Boolean,
                                     showEmail: Boolean, version: String): NetworkResponse {
        try {
            val token = ESAccountManager.authToken?.token

            if (!ESAccountManager.validateSession(context) || token.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val resp = NetworkDelegate.updateSocialParticipation(context, token, eventId,
                    directoryOptIn, messagingOptIn, showEmail, version)
            if (resp.success) {
                val respStr = resp.data as String

                val json = JSONObject(respStr)
                val success = ESAccountManager.parseSocialParticipation(json)
                if (!success) {
                    Timber.e("The user's social participation data was probably updated on the server, but we couldn't parse the data contained in the server's response")
                    return NetworkResponse(false)
                }
            } else {
                ESAccountManager.onAPIRequestFailed(context, resp)
            }

            return resp
        } catch (e: Exception) {
            Timber.e(e, "Failed to push social participation status to API")
            return NetworkResponse(false)
        }
    }

    /**
     * Send the user's selected organizations to the API and store the server's returned list
     * locally.
     */
    fun pushSelectedOrgsToAPI(context: Context, selectedTenants: List<SelectedTenant>): NetworkResponse {
        try {
            val token = ESAccountManager.authToken?.token

            if (!ESAccountManager.validateSession(context) || token.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val resp = NetworkDelegate.updateSelectedOrganizations(context, token, selectedTenants)
            if (resp.success) {
                val respStr = resp.data as String
                val json = JSONObject(respStr)

                // optJSONArray returns null when "selectedOrgs" is missing or not an array.
                val jsonOrgs = json.optJSONArray("selectedOrgs")
                if (jsonOrgs == null) {
                    Timber.e("The user's selected organizations data was probably updated on the server, but we couldn't parse the data contained in the server's response")
                    return NetworkResponse(false)
                }

                if (!ESAccountManager.parseSelectedTenants(jsonOrgs)) {
                    return resp
                }
            } else {
                ESAccountManager.onAPIRequestFailed(context, resp)
            }

            return resp
        } catch (e: Exception) {
            Timber.e(e, "Failed to push selected organization data to API")
            return NetworkResponse(false)
        }
    }

    /**
     * Retrieve the muted users list from the API, and store a copy of it locally in Greendao.
     */
    fun pullMutedUsersFromAPI(context: Context): NetworkResponse {
        try {
            val token = ESAccountManager.authToken?.token

            if (!ESAccountManager.validateSession(context) || token.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val resp = NetworkDelegate.getSocialMutedUsers(context, token)
            if (resp.success) {
                val respStr = resp.data as String
                val json = JSONObject(respStr)

                // getJSONArray throws when "mutedUsers" is missing or not an array. The catch
                // below turns that into NetworkResponse(false).
                val jsonUsers = json.getJSONArray("mutedUsers")
                if (!json.has("mutedUsers") || !ESAccountManager.parseMutedUsers(jsonUsers)) {
                    Timber.e("Request for muted users list was approved by server, but couldn't process some part of the server response")
                    return NetworkResponse(false)
                }
            } else {
                ESAccountManager.onAPIRequestFailed(context, resp)
            }

            return resp
        } catch (e: Exception) {
            Timber.e(e, "Failed to fetch muted users from API")
            return NetworkResponse(false)
        }
    }

    /**
     * Parse the muted users list from the server and store it locally in Greendao.
     */
    private fun parseMutedUsers(json: JSONArray?): Boolean {
        // A null array throws outside the try, so it propagates to the caller instead of returning
        // false.
        if (json == null) {
            throw IllegalArgumentException("Muted users JSON is required")
        }

        try {
            val mutedUsers = ArrayList<MutedUser>()
            val numUsers = json.length()

            for (i in 0 until numUsers) {
                // Entries that are not JSON objects are skipped, not treated as errors.
                val userJson = json.optJSONObject(i) ?: continue

                val userId = Tools.optString(userJson, "userID")
                val name = Tools.optString(userJson, "name")
                val isActive = userJson.optBoolean("isActive")
                // Date() is passed as the fallback, so the current time is used when "updatedOn"
                // is missing or can't be parsed.
                val updatedOn = Tools.parseDateString(Tools.optString(userJson, "updatedOn"), null, Date())
                // The last constructor argument is always false for users built from server data.
                mutedUsers.add(MutedUser(userId, name, isActive, updatedOn, false))
            }

            // An empty list skips the write. insertOrReplaceInTx only inserts or replaces by key
            // in one transaction, so locally stored muted users absent from the response are kept.
            if (mutedUsers.size > 0) {
                ESApp.getInstance().daoSession.mutedUserDao.insertOrReplaceInTx(mutedUsers)
            }

            return true
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to parse muted users list from server")
            return false
        }
    }

    /**
     * Only a 401 is acted on; every other status is ignored here. After a 401, a new token is
     * acquired, but the failed request is not retried.
     */
    private fun onAPIRequestFailed(ctx: Context, resp: NetworkResponse) {
        if (resp.statusCode == 401) {
            // The saved auth token was rejected for some reason. Try to generate a new one.
            Timber.w("User's auth token was rejected, attempting to re-acquire...")
            val reacquireResp = ESAccountManager.acquireNewToken(ctx)
            if (reacquireResp.success) {
                Timber.i("New auth token acquired successfully.")
            } else if (reacquireResp.statusCode == 400) {
                Timber.e("Failed to acquire a new auth token due to credentials being refused; re-login required.")
                // The token acquisition failed because our acquisition creds were rejected.
                // That means we should now advise and prompt the user that they need to re-
                // enter username and password.
                ESAccountManager.setShouldShowReloginPrompt(ctx, true)
                SettingsManager.setUserMustRelogin(ctx, true)
            }
        }
    }
}
