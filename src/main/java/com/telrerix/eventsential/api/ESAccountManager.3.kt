package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.FavoritePerson
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.UserExternalIdentity
import com.telrerix.eventsential.greendao.UserProfile
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao
import com.telrerix.eventsential.model.ESAccountInfo
import com.telrerix.eventsential.model.ESAuthToken
import com.telrerix.eventsential.model.ESEmailAddress
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

object ESAccountManager {
    private val lock = ReentrantLock() // Guards token acquisition and session termination
    // Known email addresses of the user, mapped to their verification status.
    private val emailAddresses = ConcurrentHashMap<String, ESEmailAddress>()
    private var authToken: ESAuthToken? = null
    private var accountInfo: ESAccountInfo? = null
    var showReloginPrompt = false
        private set
    // Time of the last successful re-login. A rejection that arrives shortly after it
    // does not force another re-login.
    private var lastSuccessfulReloginTime: Long = 0

    /**
     * Acquires a new auth token using the stored user credentials.
     */
    private fun acquireNewToken(ctx: Context): NetworkResponse {
        var response = NetworkResponse(false)

        // Skip while backing off from the auth service.
        if (isInAuthBackoffState()) {
            return NetworkResponse(false, -995)
        }

        lock.lock()
        try {
            Timber.d("Attempting to acquire a new auth token...")
            val prefs = ctx.getSharedPreferences("PALERMO_ACCOUNT", 0)
            val info = getAccountInfo(ctx, prefs)
            val email = info?.email
            val pw = info?.password
            if (!email.isNullOrBlank() && !pw.isNullOrBlank()) {
                response = NetworkDelegate.loginWithESAccount(ctx, email, pw, null)
                if (response.success) {
                    val setupJSON = JSONObject(response.data as String)
                    val tokenJSON = setupJSON.optJSONObject("token")
                    val userJSON = setupJSON.optJSONObject("user")

                    // Make sure the JSON data that just got returned from the server doesn't
                    // get rejected during the parse steps.
                    val tokenParseSuccessful = tokenJSON != null && parseAuthToken(ctx, tokenJSON)
                    val profileParseSuccessful = userJSON != null && parseMyProfile(ctx, userJSON, info?.password)

                    if (tokenParseSuccessful && profileParseSuccessful) {
                        authServiceReachedSuccessfully()
                    } else {
                        Timber.e("Request to acquire new token returned from the server, but unable to parse the response.")
                        authServiceUnavailable()
                        response = NetworkResponse(false)
                    }
                } else {
                    when (response.statusCode) {
                        -999 ->
                            // Do not change the authorization state
                            Timber.e("Attempted to acquire new token but the device is offline.")
                        -996 ->
                            // Do not change the authorization state
                            Timber.e("Attempted to acquire new token but the app doesn't have permission to access the internet.")
                        -1 -> {
                            // Do not change the authorization state
                            Timber.e("Attempted to acquire new token but the request failed to complete; possibly failed to contact server or resolve DNS.")
                        }
                        400 -> {
                            Timber.e("Attempted to acquire new token but the server indicated that the user must log in again.")
                            authServiceReachedSuccessfully()
                            setShouldShowReloginPrompt(ctx, true)
                        }
                        in 500..599 -> {
                            Timber.e("Attempted to acquire new token but the server returned a 500-class error.")
                            authServiceUnavailable()
                        }
                        else ->
                            // Do not change the authorization state
                            Timber.e("Attempted to acquire new token but the request failed for an unrecognized reason (" + response.statusCode + ")")
                    }
                }
            } else {
                Timber.w("No stored credentials found (user may have logged in using a magic link). Forcing re-login.")
                response = NetworkResponse(false, 400) // Simulated failure
            }
        } catch (e: Exception) {
            Timber.e(e, "Token acquisition failed")
            response = NetworkResponse(false)
        } finally {
            lock.unlock()
        }
        return response
    }

    /**
     * Sets whether the user should be prompted to log in again.
     */
    fun setShouldShowReloginPrompt(ctx: Context, showPrompt: Boolean) {
        showReloginPrompt = showPrompt
        if (showPrompt) {
            if (Date().time - lastSuccessfulReloginTime > 10 * 1000) {
                // If at least 10 seconds have gone by since the last re-login,
                // it can be assumed that the user really needs to re-login now.
                Timber.e("Forcing re-login because the user's session is no longer valid and cannot automatically be renewed.")
            } else {
                Timber.d("The user's credentials were rejected but a successful re-login recently occurred -- possibly from a request that was issued before the successful re-login -- so not forcing another re-login.")
            }
        }
    }

    /** Adds an email address to the hash map so we can track its verification status.  */
    fun addEmailAddress(emailAddress: String, isVerified: Boolean) {
        if (emailAddress.isBlank()) {
            throw IllegalArgumentException("The supplied email address was invalid.")
        }

        if (isVerified || !hasEmailAddress(emailAddress)) {
            emailAddresses[emailAddress] = ESEmailAddress(emailAddress, isVerified)
        } else {
            Timber.d("This email address already exists; not adding again.")
        }
    }

    /**
     * Ends the user session: invalidates the auth token on the server and clears all
     * stored account data and the local database.
     *
     * @return true if the session data was cleared; otherwise false
     */
    fun terminateUserSession(ctx: Context, reason: String): Boolean {
        Timber.d("TERMINATING USER SESSION. REASON: $reason")

        var deletionWasSuccessful = false

        try {
            lock.lock()

            // If a token exists, invalidate it on the server.
            if (authToken?.token != null) {
                val response = NetworkDelegate.invalidateESAuthToken(ctx, authToken!!.token!!)
                if (!response.success) {
                    Timber.e("Failed to invalidate auth token.")
                }
                // After this we know the token is invalid and it should no longer be trusted.
                authToken = null
            }

            // Remove login stuff from shared prefs
            ctx.getSharedPreferences("PALERMO_AUTH", 0).edit().clear().apply()
            ctx.getSharedPreferences("PALERMO_ACCOUNT", 0).edit().clear().apply()

            // Reset base objects
            SettingsManager.clearAllData(ctx)
            HLUserDataManager.clearAllData(ctx)

            // Flush account-specific hash maps
            emailAddresses.clear()
            favoriteEmailHashes.clear()
            mutedUserIds.clear()
            showReloginPrompt = false

            // Force database to be re-created.
            ESApp.instance.resetDatabase()

            // New user is now in place; update UA properties
            ESApp.instance.updateUAProperties(ctx)
            deletionWasSuccessful = true
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to terminate user session")
        } finally {
            lock.unlock()
        }

        return deletionWasSuccessful
    }

    /**
     * Parses the auth token data from the server and stores the token, refresh token and
     * expiration date.
     *
     * @return true if the data was parsed successfully; otherwise false
     */
    private fun parseAuthToken(ctx: Context, json: JSONObject): Boolean {
        try {
            val tokenStr = Tools.optString(json, "access_token")
            val expiresIn = json.optLong("expires_in")
            val refreshToken = Tools.optString(json, "refresh_token")

            if (tokenStr.isNullOrBlank() || refreshToken.isNullOrBlank()) {
                Timber.e("Unable to parse token JSON")
                return false
            }

            val prefs = ctx.getSharedPreferences("PALERMO_AUTH", 0)

            // Store the new auth token and keep it in memory so it can be used right away.
            val expirationDate = Date(Date().time + expiresIn * 1000)
            setESAccountAuthTokenExpiration(prefs, expirationDate)
            setESAccountAuthToken(ctx, prefs, tokenStr)
            setESAccountRefreshToken(ctx, prefs, refreshToken)
            authToken = ESAuthToken(tokenStr, refreshToken, expirationDate)

            return true
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to parse token data from server")
            return false
        }
    }

    /**
     * Parses the user's profile from the server, stores the account info and the profile,
     * and updates external identities, muted users, favorite people and selected tenants.
     *
     * @return true if every part was parsed successfully; otherwise false
     */
    private fun parseMyProfile(ctx: Context, json: JSONObject?, newPassword: String?): Boolean {
        if (json == null) {
            throw IllegalArgumentException("Profile JSON is required")
        }

        var mostGoodnessIsPresent = true

        try {
            val id = Tools.optString(json, "id")
            val emailAddress = Tools.optString(json, "emailAddress")
            val emailHash = Tools.optString(json, "emailHash")
            val givenName = Tools.optString(json, "givenName")
            val familyName = Tools.optString(json, "familyName")
            val name = Tools.optString(json, "name")
            val title = Tools.optString(json, "title")
            val organization = Tools.optString(json, "organization")
            val websiteURL = Tools.optString(json, "websiteURL")
            val phoneNumber = Tools.optString(json, "phoneNumber")
            val bio = Tools.optString(json, "bio")
            val pictureURL = Tools.optString(json, "pictureURL")
            val displayPictureURL = Tools.optString(json, "displayPictureURL")
            val version = Tools.optString(json, "version")

            val processedEmailAddress = if (emailAddress.isNullOrBlank()) emailAddress else emailAddress.lowercase(Locale.getDefault())

            // Update the list of verified email addresses if necessary
            val verifiedAddresses = json.optJSONArray("emailAddresses")
            if (verifiedAddresses != null && verifiedAddresses.length() > 0) {
                // Only do this if 1 or more email addresses were delivered from the server.
                // Make sure the old set of email addresses always get replaced by a new set of data.
                emailAddresses.clear()

                for (i in 0 until verifiedAddresses.length()) {
                    val emailObject = verifiedAddresses.optJSONObject(i)
                    if (emailObject != null) {
                        val fullEmailAddress = emailObject.getString("emailAddress")
                        val cleanedEmailAddress = fullEmailAddress.lowercase(Locale.getDefault())
                        addEmailAddress(cleanedEmailAddress, emailObject.optBoolean("isVerified", false))
                    }
                }
            }

            val prefs = ctx.getSharedPreferences("PALERMO_ACCOUNT", 0)

            // Save account information in the local app files immediately.
            val info = ESAccountInfo()
            info.id = id
            info.email = processedEmailAddress
            if (!newPassword.isNullOrBlank()) {
                info.password = newPassword
            } else {
                val oldInfo = getAccountInfo(ctx, prefs)
                if (oldInfo?.password != null && !oldInfo.password.isNullOrBlank()) {
                    info.password = oldInfo.password
                }
            }
            setAccountInfo(ctx, prefs, info)

            val data = UserProfile(id, processedEmailAddress, emailHash, givenName, familyName, name, title, organization, websiteURL, phoneNumber, bio, pictureURL, displayPictureURL, version)
            ESApp.instance.daoSession.userProfileDao.insertOrReplace(data)

            // Update external identities
            if (json.has("externalIdentities")) {
                if (!parseExternalIdentities(json.getJSONArray("externalIdentities"))) {
                    Timber.e("Profile update: external identities failed to parse")
                    mostGoodnessIsPresent = false
                }
            } else {
                Timber.e("Profile update: external identities failed to parse")
                mostGoodnessIsPresent = false
            }

            // Update list of muted users
            if (!json.has("mutedUsers") || !parseMutedUsers(json.getJSONArray("mutedUsers"))) {
                Timber.e("Profile update: muted users failed to parse")
                mostGoodnessIsPresent = false
            }

            // Update list of favorite people
            if (json.has("favoritePeople")) {
                val favoritePeople = json.getJSONArray("favoritePeople")
                if (!parseFavoritePeople(favoritePeople)) {
                    Timber.e("Profile update: favorite people failed to parse")
                    mostGoodnessIsPresent = false
                }
            } else {
                Timber.e("Profile update: favorite people failed to parse")
                mostGoodnessIsPresent = false
            }

            if (json.has("selectedOrgs")) {
                val selectedOrgs = json.getJSONArray("selectedOrgs")
                if (!parseSelectedTenants(selectedOrgs)) {
                    Timber.e("Profile update: selected orgs failed to parse")
                    mostGoodnessIsPresent = false
                }
            } else {
                Timber.e("Profile update: selected orgs failed to parse")
                mostGoodnessIsPresent = false
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to parse profile data from server")
            mostGoodnessIsPresent = false
        }

        return mostGoodnessIsPresent
    }

    private fun parseExternalIdentities(json: JSONArray): Boolean {
        try {
            val eiDAO = ESApp.instance.daoSession.userExternalIdentityDao
            val externalIdentities = ArrayList<UserExternalIdentity>()
            val validIds = HashSet<String>()

            for (i in 0 until json.length()) {
                val identity = json.optJSONObject(i)
                // The resulting externalIdentity may be NULL if an error occurs.
                val externalIdentity = if (identity != null) parseExternalIdentity(identity) else null
                if (externalIdentity != null) {
                    // Keep track of what external IDs are valid so we can delete the ones
                    // that aren't contained in this list.
                    externalIdentities.add(externalIdentity)
                    validIds.add(externalIdentity.id)
                }
            }

            // Following this call, after this logic is complete, there will be only
            // exactly the # of external IDs that there were in the array, no more, no less.
            if (externalIdentities.isNotEmpty()) {
                eiDAO.insertOrReplaceInTx(externalIdentities)
            }

            // Remove all external IDs that are not in the list (or that were not inserted during this cycle).
            eiDAO.queryBuilder().where(UserExternalIdentityDao.Properties.Id.notIn(validIds)).buildDelete().executeDeleteWithoutDetachingEntities()
            return true
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to parse external identities list from server")
        }

        return false
    }

    private fun parseFavoritePeople(json: JSONArray): Boolean {
        try {
            val favoritePeople = ArrayList<FavoritePerson>()

            for (i in 0 until json.length()) {
                val favoritePersonObj = json.optJSONObject(i)
                if (favoritePersonObj != null) {
                    val emailHash = Tools.optString(favoritePersonObj, "emailHash")
                    val isActive = favoritePersonObj.optBoolean("isActive")
                    val updatedOnStr = Tools.optString(favoritePersonObj, "updatedOn")
                    val updatedOn = Tools.parseDateString(updatedOnStr, null, Date())
                    favoritePeople.add(FavoritePerson(emailHash, isActive, updatedOn, false))
                }
            }

            if (favoritePeople.size > 0) {
                ESApp.instance.daoSession.favoritePersonDao.insertOrReplaceInTx(favoritePeople)
            }

            populateFavoritesLookupTable(favoriteEmailHashes)

            return true
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to parse favorite people list from server")
        }

        return false
    }

    /**
     * Takes in a JSONArray representation of the list of selected tenants from the
     * server and loads it into the local app database, replacing matching records.
     */
    private fun parseSelectedTenants(json: JSONArray): Boolean {
        try {
            val dao = ESApp.instance.daoSession.selectedTenantDao
            val tenants = ArrayList<SelectedTenant>()
            // Make sure onboarding state is maintained during this change.
            val tenant = dao.queryBuilder().where(SelectedTenantDao.Properties.HasShownWidgetOnboarding.eq(true)).list()
            val shownAlreadyTenantIds = HashSet<Long>()
            tenant.forEach { shownAlreadyTenantIds.add(it.tenantId) }
            for (i in 0 until json.length()) {
                val selectedOrgObj = json.optJSONObject(i)
                if (selectedOrgObj != null) {
                    val organizationId = selectedOrgObj.optLong("organizationID")
                    val isActive = selectedOrgObj.optBoolean("isActive")
                    val updatedOnStr = Tools.optString(selectedOrgObj, "updatedOn")
                    val updatedOn = Tools.parseDateString(updatedOnStr, null, Date())
                    tenants.add(SelectedTenant(organizationId, isActive, updatedOn, false, shownAlreadyTenantIds.contains(organizationId)))
                }
            }

            if (tenants.size > 0) {
                dao.insertOrReplaceInTx(tenants)
            }

            return true
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to parse selected organizations list from server")
        }

        return false
    }

}
