/*
 * Keeps the signed-in user's session for the whole process and moves account, social, timeline,
 * messaging and organization data between the API and the local greenDAO database. Tokens and
 * credentials are encrypted through KeyStoreManager into two SharedPreferences files and mirrored
 * in memory. validateSession refreshes a stale token, or falls back to a new login with the stored
 * credentials, under one reentrant lock and an exponential backoff after server errors. Most
 * public calls validate first, read authToken, call NetworkDelegate and upsert the parsed JSON,
 * sending failures to onAPIRequestFailed. AsyncTask subclasses run the uploads and fetches in the
 * background.
 */
package com.telrerix.eventsential.api

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.EventDirectoryEntry
import com.telrerix.eventsential.greendao.ExternalIdentityProvider
import com.telrerix.eventsential.greendao.FavoritePerson
import com.telrerix.eventsential.greendao.Message
import com.telrerix.eventsential.greendao.MutedUser
import com.telrerix.eventsential.greendao.OrgExternalIdentity
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.SocialExternalIdentity
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.SocialProfile
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.TenantAlert
import com.telrerix.eventsential.greendao.TenantSocialProfile
import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.UserExternalIdentity
import com.telrerix.eventsential.greendao.UserProfile
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.EventDirectoryEntryDao
import com.telrerix.eventsential.greendao.dao.FavoritePersonDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.MutedUserDao
import com.telrerix.eventsential.greendao.dao.OrgExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.SocialExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.greendao.dao.SocialProfileDao
import com.telrerix.eventsential.greendao.dao.TenantAlertDao
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.UserRoleDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.Conversation
import com.telrerix.eventsential.model.ESAccountInfo
import com.telrerix.eventsential.model.ESAuthToken
import com.telrerix.eventsential.model.ESEmailAddress
import com.telrerix.eventsential.model.PackedConversationSet
import com.telrerix.eventsential.model.PackedDirectoryEntrySet
import com.telrerix.eventsential.model.PackedTimelinePost
import com.telrerix.eventsential.model.PackedTimelinePostSet
import com.telrerix.eventsential.model.SocialProfileContainer
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.isComplete
import com.telrerix.eventsential.util.Extensions.isPositive
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import org.greenrobot.greendao.DaoException
import org.greenrobot.greendao.query.Query
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Singleton holding the signed-in account's cached state and the background tasks. Each task field
 * allows only one task of its kind to run at a time.
 * Holds the signed-in session for the process. Every call below checks the session and token first
 * and reports failure through its returned NetworkResponse rather than throwing. Only
 * changePassword can throw, for blank input.
 */
object ESAccountManager {
    /**
     * The backoff starts here but is doubled before it is first used. The first failure in
     * authServiceUnavailable sets 10,000 ms, the next 20,000, then 40,000, and so on for each
     * further consecutive failure.
     */
    private const val AUTH_BACKOFF_TIMER_STARTING_INTERVAL = 5000L
    /**
     * Upper bound of one hour. 5,000 × 2^9 = 2,560,000 ms is still below it, so the interval stays
     * at 3,600,000 ms from the tenth consecutive failure on, where 5,000 × 1,024 = 5,120,000 would
     * exceed the cap.
     */
    private const val AUTH_BACKOFF_TIMER_MAX = 3600000L
    private const val RELOGIN_REPROMPT_DELAY = 10000L

    // SharedPreferences file names and keys
    private const val accountDataKey = "PALERMO_ACCOUNT"
    /**
     * Name of the SharedPreferences file that holds the encrypted access token, the encrypted
     * refresh token and the expiration. Several methods below spell this same name out as a
     * literal, so a rename has to change both the constant and those literals.
     */
    private const val authDataKey = "PALERMO_AUTH"
    /**
     * Keys inside the account file named by accountDataKey. setAccountInfo writes the values under
     * the id, email and password keys encrypted, one by one.
     */
    private const val esAccountEmailKey = "ESPROFILEEMAIL"
    private const val esAccountIdKey = "ESPROFILEID"
    /**
     * Key for the account-wide message cursor. The per-event and per-org cursors near the end of
     * the object append "_" plus an event ID, or "_ORG_" plus an org ID, to this same string,
     * which is written there as a literal.
     */
    private const val esAccountLatestMessageKey = "ESPROFILELATESTMESSAGE"
    /**
     * The password is kept so that acquireNewToken can log in again without asking the user.
     * parseMyProfile carries it over whenever the server's profile is stored again.
     */
    private const val esAccountPasswordKey = "ESPROFILEPASSWORD"
    private const val esAuthRefreshTokenKey = "ESAUTHREFRESHTOKEN"
    /**
     * The expiration is stored as a plain long of epoch milliseconds, not encrypted.
     * getESAccountAccessTokenExpiration reads a stored 0 back as missing.
     */
    private const val esAuthTokenExpirationKey = "ESAUTHTOKENEXPIRATION"
    private const val esAuthTokenKey = "ESAUTHTOKEN"

    /**
     * The user's authorization credentials for communicating with the API server.
     * This single token is shared by every call on this object. Each call reads it once into a
     * local before use.
     */
    private var authToken: ESAuthToken? = null
    /**
     * The user's personal account information.
     */
    private var accountInfo: ESAccountInfo? = null
    /**
     * Non-fair reentrant lock. validateSession holds it while it calls refreshToken, which locks
     * again and may call acquireNewToken, which locks a third time. Reentrancy lets one thread
     * nest these calls without deadlock, while other threads wait until the whole refresh has
     * finished.
     */
    private val lock = ReentrantLock(false)
    // Time of the last successful re-login. A rejection that arrives shortly after it
    // does not force another re-login.
    private var lastSuccessfulReloginTime: Long = 0
    /**
     * Read only through shouldShowReloginPrompt, which also requires a logged-in session.
     * setShouldShowReloginPrompt writes it and may turn it straight back off within ten seconds of
     * a re-login.
     */
    private var showReloginPrompt = false
    /**
     * Each task field keeps the last task started of its kind. A new task is started only when the
     * field is null or the old task's status is no longer RUNNING. A finished task stays
     * referenced until it is replaced.
     */
    private var refreshProfileFromAPITask: RefreshProfileFromAPITask? = null
    private var pushProfileChangesToAPITask: PushProfileChangesToAPITask? = null
    private var pushSelectedOrgsToAPITask: PushSelectedOrgsToAPITask? = null
    private var fetchAllMessagesTask: FetchAllMessagesTask? = null
    private var fetchKnownContactsTask: FetchKnownContactsTask? = null
    private var fetchOrganizationAnnouncementsTask: FetchOrganizationAnnouncementsTask? = null
    /**
     * updateProfile rebuilds all three modified-row queries on every call. updateSelectedOrgs
     * reads modifiedSelectedTenants and returns early while that query is still null.
     */
    private var modifiedFavorites: Query<FavoritePerson>? = null
    private var modifiedSelectedTenants: Query<SelectedTenant>? = null
    private var modifiedMutes: Query<MutedUser>? = null
    /**
     * Query for social participation data.
     * Built once per event and reused. socialParticipationEventId records which event the cached
     * query filters on.
     */
    private var socialParticipation: Query<SocialParticipation>? = null
    /**
     * Compared with the requested event ID in isApprovedForSocialFeatures. A different ID makes
     * that method build the query again before it uses it.
     */
    private var socialParticipationEventId: Long? = null
    // Known email addresses of the user, mapped to their verification status.
    private val emailAddresses = ConcurrentHashMap<String, ESEmailAddress>()

    /**
     * Rebuilds a favorites lookup table in place from the active FavoritePerson rows. Only the
     * keys matter: isFavoriteEmailHash tests containsKey, and every value is false. The map is
     * cleared first, so hashes whose rows have turned inactive drop out of it.
     */
    internal fun populateFavoritesLookupTable(map: ConcurrentHashMap<String, Boolean>) {
        map.clear()
        val favoritePersonDao = ESApp.getInstance().daoSession.favoritePersonDao
        val favorites = favoritePersonDao.queryBuilder()
            .where(FavoritePersonDao.Properties.IsActive.eq(true))
            .list()
        for (f in favorites) {
            // The containsKey test keeps the first row seen for a hash, so duplicate rows for one
            // hash collapse into a single key.
            if (f.isActive && !map.containsKey(f.emailHash)) {
                map[f.emailHash] = false
            }
        }
    }

    /**
     * Built from the database on first access. After that, setIsFavoriteEmailHash adds and removes
     * single keys, parseFavoritePeople and performPostLoginTasks repopulate it from the database,
     * and terminateUserSession empties it.
     */
    val favoriteEmailHashes: ConcurrentHashMap<String, Boolean> by lazy {
        val map = ConcurrentHashMap<String, Boolean>()
        populateFavoritesLookupTable(map)
        map
    }
    /**
     * Muted user IDs, loaded once from the active MutedUser rows on first access. After that only
     * setIsMuted adds or removes keys and terminateUserSession clears the map. parseMutedUsers
     * writes rows to the database without touching this map.
     */
    private val mutedUserIds: ConcurrentHashMap<String, Boolean> by lazy {
        val map = ConcurrentHashMap<String, Boolean>()
        val mutedUserDao = ESApp.getInstance().daoSession.mutedUserDao
        val mutedUsers = mutedUserDao.queryBuilder()
            .where(MutedUserDao.Properties.IsActive.eq(true))
            .list()
        for (f in mutedUsers) {
            if (f.isActive && !map.containsKey(f.userId)) {
                map[f.userId] = false
            }
        }
        map
    }

    /**
     * Returns the live key view of the ConcurrentHashMap, so mutes and unmutes made later show
     * through without calling this again.
     */
    fun getMutedUsersList(): Set<String>
    {
        return mutedUserIds.keys
    }
    // Property form of getMutedUsersList(), for the callers that read mutedUsersList.
    @get:JvmName("mutedUsersList") val mutedUsersList: Set<String> get() = mutedUserIds.keys

    /**
     * Backoff state: the current wait, the number of server-side failures in a row, and the time
     * the last failure was recorded. refreshToken, acquireNewToken and login update these values.
     */
    private var currentAuthBackoffInterval = AUTH_BACKOFF_TIMER_STARTING_INTERVAL
    private var consecutiveAuthFailureCount = 0
    private var lastAuthAttempt: Long = 0
    /**
     * Records a server-side auth failure: it stamps the time and doubles the wait up to the
     * one-hour cap. Example: after two failures in a row the interval is 20,000 ms and the count
     * is 2. The count stops at Int.MAX_VALUE instead of overflowing.
     */
    private fun authServiceUnavailable()
    {
        lastAuthAttempt = Date().getTime()
        currentAuthBackoffInterval = Math.min(currentAuthBackoffInterval * 2, AUTH_BACKOFF_TIMER_MAX)
        if(consecutiveAuthFailureCount < Int.MAX_VALUE) {
            consecutiveAuthFailureCount++
        }
    }

    /**
     * Resets the backoff only when there were failures; a success while the count is zero leaves
     * the interval alone. Callers use this whenever the server answered at all, including a 4xx in
     * login and a 400 in acquireNewToken.
     */
    private fun authServiceReachedSuccessfully()
    {
        if(consecutiveAuthFailureCount > 0) {
            consecutiveAuthFailureCount = 0
            currentAuthBackoffInterval = AUTH_BACKOFF_TIMER_STARTING_INTERVAL
        }
    }

    /**
     * True while the last failure is more recent than the current interval. Example: the first
     * failure at time T sets the interval to 10,000 ms. At T+4,000 this returns true and callers
     * skip the network; at T+12,000 it returns false. With no recorded failures it is false
     * whatever the time.
     */
    private fun isInAuthBackoffState(): Boolean
    {
        return if(consecutiveAuthFailureCount == 0) {
            false
        }
        else {
            val timeSinceLastAttempt: Long = Date().getTime() - lastAuthAttempt
            currentAuthBackoffInterval > timeSinceLastAttempt
        }
    }

    /**
     * Called after the user has logged in again by hand. The timestamp starts the ten-second
     * window in setShouldShowReloginPrompt, during which late rejections, from requests sent
     * before the re-login, do not bring the prompt back.
     */
    fun logSuccessfulRelogin(ctx: Context)
    {
        lastSuccessfulReloginTime = Date().getTime()
        setShouldShowReloginPrompt(ctx, false)
        SettingsManager.setUserMustRelogin(ctx, false)
    }

    /**
     * isLoggedIn may load the stored token into memory as a side effect, so this is not a pure
     * read of the flag.
     */
    fun shouldShowReloginPrompt(context: Context): Boolean
    {
        return showReloginPrompt && isLoggedIn(context)
    }

    /**
     * Treats the user as logged in when the in-memory token is complete, or when a stored token
     * can be restored from the auth file. A restored token is kept in authToken, so later calls
     * use the copy in memory. validateSession and mayLogIn go on to check isInvalidated on the
     * token this leaves in place.
     */
    fun isLoggedIn(context: Context): Boolean
    {
        if(Extensions.isComplete(authToken)) {
            return true
        }
        //Attempt to restore from settings
        val savedToken = getSavedToken(context)
        if(savedToken != null && savedToken.isNotEmpty()) {
            authToken = savedToken
            return true
        }
        return false
    }

    /**
     * Allows a login when no session exists, or when the existing token reports isInvalidated. A
     * logged-in session with a token that is not invalidated returns false.
     */
    fun mayLogIn(ctx: Context) : Boolean
    {
        val alreadyLoggedIn = isLoggedIn(ctx)
        return if(alreadyLoggedIn) {
            authToken?.isInvalidated() ?: false
        } else true
    }

    private var hasCheckedPersistedToken: Boolean = false
    /**
     * Returns the in-memory token if it is complete. Otherwise it reads both encrypted strings and
     * the expiration from the auth file. hasCheckedPersistedToken becomes true only after both
     * strings are found, so a missing pair is looked up again on each call. A pair already read is
     * not read again: later calls return null unless authToken is complete.
     */
    private fun getSavedToken(context: Context) : ESAuthToken? {
        if(Extensions.isComplete(authToken)) {
            return authToken
        }
        if(!hasCheckedPersistedToken) {
            val prefs = context.getSharedPreferences(authDataKey, Context.MODE_PRIVATE)
            val savedToken = getESAccountAuthToken(context, prefs)
            val savedRefreshToken = getESAccountRefreshToken(context, prefs)
            val savedExpiration = getESAccountAccessTokenExpiration(prefs)
            // Both strings are required, so a token without a refresh token is not restored. The
            // expiration may still be null.
            if(!savedToken.isNullOrBlank() && !savedRefreshToken.isNullOrBlank()) {
                val token = ESAuthToken(savedToken, savedRefreshToken, savedExpiration)
                hasCheckedPersistedToken = true
                if(token.isNotEmpty()) {
                    return token
                }
            }
        }
        return null
    }

    /**
     * Decrypts the stored access token. Returns null when the key is absent or when decryption
     * gives a blank string, and logs an error in the second case.
     */
    private fun getESAccountAuthToken(context : Context, prefs: SharedPreferences) : String? {
        if(prefs.contains(esAuthTokenKey)) {
            val decryptedToken = KeyStoreManager.getInstance().decryptString(
                    context,
                    prefs.getString(esAuthTokenKey, "")
            )
            if(decryptedToken.isNullOrBlank()) {
                Timber.e("Expected to find auth token in local storage, but failed to decrypt it.")
            }
            else {
                return decryptedToken
            }
        }
        return null
    }

    /**
     * Same rules as for the access token: an absent key or a blank decryption result gives null.
     */
    private fun getESAccountRefreshToken(context : Context, prefs: SharedPreferences) : String? {
        if(prefs.contains(esAuthRefreshTokenKey)) {
            val decryptedToken = KeyStoreManager.getInstance().decryptString(
                    context,
                    prefs.getString(esAuthRefreshTokenKey, "")
            )
            if(decryptedToken.isNullOrBlank()) {
                Timber.e("Expected to find refresh token in local storage, but failed to decrypt it.")
            }
            else {
                return decryptedToken
            }
        }
        return null
    }

    /**
     * A stored 0 counts as missing. invalidateSession writes Date(0), so after an invalidation
     * this returns null and logs an error.
     */
    private fun getESAccountAccessTokenExpiration(prefs: SharedPreferences) : Date? {
        if(prefs.contains(esAuthTokenExpirationKey)) {
            val work = prefs.getLong(esAuthTokenExpirationKey, 0)
            if(work == 0.toLong()) {
                Timber.e("Expected to find token expiration in local storage, but failed to decrypt it.")
            }
            else {
                return Date(work)
            }
        }
        return null
    }

    /**
     * Encrypts the value and writes it with apply(). Any failure is logged and swallowed, so the
     * caller gets no sign that nothing was saved. The in-memory authToken is not changed here.
     */
    fun setESAccountAuthToken(context : Context, prefs: SharedPreferences, authToken: String?) {
        try {
            val editor = prefs.edit()
            val work = KeyStoreManager.getInstance().encryptString(context, authToken)
            editor.putString(esAuthTokenKey, work)
            editor.apply()
        }
        catch(e: Exception) {
            Timber.e(e, "Unable to save auth token")
        }
    }

    fun setESAccountRefreshToken(context : Context, prefs: SharedPreferences, refreshToken: String?) {
        try {
            val editor = prefs.edit()
            val work = KeyStoreManager.getInstance().encryptString(context, refreshToken)
            editor.putString(esAuthRefreshTokenKey, work)
            editor.apply()
        }
        catch(e: Exception) {
            Timber.e(e, "Unable to save refresh token")
        }
    }

    /**
     * The expiration is written unencrypted and without a try/catch, unlike the two token setters
     * above.
     */
    private fun setESAccountAuthTokenExpiration(prefs: SharedPreferences, expiration: Date) {
        val editor = prefs.edit()
        editor.putLong(esAuthTokenExpirationKey, expiration.time)
        editor.apply()
    }

    /**
     * Updates the in-memory copy before persisting, so callers see the new info even if encryption
     * or the write fails. The id, the email and the password are each encrypted separately. A
     * non-null id also becomes the Crashlytics user ID attached to crash reports.
     */
    fun setAccountInfo(context : Context, prefs: SharedPreferences, newInfo: ESAccountInfo) {
        accountInfo = newInfo
        try {
            val keyStore = KeyStoreManager.getInstance()
            val editor = prefs.edit()
            editor.putString(esAccountIdKey, keyStore.encryptString(context, newInfo.id))
            editor.putString(esAccountEmailKey, keyStore.encryptString(context, newInfo.email))
            editor.putString(esAccountPasswordKey, keyStore.encryptString(context, newInfo.password))
            editor.apply()
        }
        catch(e: Exception) {
            Timber.e(e, "Unable to save account info")
        }
        if(newInfo.id != null) {
            FirebaseCrashlytics.getInstance().setUserId(newInfo.id!!)
        }
    }

    /**
     * Returns the in-memory copy when there is one; otherwise it decrypts the stored copy from the
     * account file.
     */
    fun getAccountInfo(context : Context) : ESAccountInfo? {
        if(accountInfo != null) {
            return accountInfo
        }
        val prefs: SharedPreferences? = context.getSharedPreferences(accountDataKey, Context.MODE_PRIVATE)
        if(prefs == null) {
            Timber.e("Unable to load SharedPreferences in getAccountInfo()")
            return null
        }
        return getAccountInfo(context, prefs)
    }

    /**
     * Whether the email key exists decides if any account info is stored at all. The decrypted
     * result is returned but not cached in accountInfo, so each call decrypts again until
     * setAccountInfo runs. An absent id or password key is decrypted from an empty string.
     */
    private fun getAccountInfo(context : Context, prefs: SharedPreferences) : ESAccountInfo? {
        if(accountInfo != null)
        {
            return accountInfo
        }
        if(!prefs.contains(esAccountEmailKey)) {
            return null
        }
        val keyStore = KeyStoreManager.getInstance()

        val result = ESAccountInfo()

        result.id = keyStore.decryptString(context, prefs.getString(esAccountIdKey, "") ?: "")
        result.email = keyStore.decryptString(context, prefs.getString(esAccountEmailKey, "") ?: "")
        result.password = keyStore.decryptString(context, prefs.getString(esAccountPasswordKey, "") ?: "")

        return result
    }

    /**
     * Refreshes a stale token with the refresh token. The checks run in this order: a session must
     * exist, or the result is -998. Neither token may hold the invalidated marker, or a re-login
     * is flagged. Backoff must be over, or the result is -995. The token must be stale, or success
     * returns with no request. Only then is the lock taken.
     */
    private fun refreshToken(ctx: Context) : NetworkResponse {
        val currentToken : ESAuthToken? = authToken
        val alreadyLoggedIn = isLoggedIn(ctx)
        if(!alreadyLoggedIn || currentToken == null) {
            return NetworkResponse(false, -998)
        }
        // These strings are the marker that invalidateSession writes into both tokens.
        val currentTokenIsInvalidated = currentToken.token == "!INVALIDATED!"
        val refreshTokenIsInvalidated = currentToken.refreshToken == "!INVALIDATED!"
        if(currentTokenIsInvalidated || refreshTokenIsInvalidated) {
            Timber.d("Auth token was marked as invalidated, so not attempting to refresh it automatically.")
            setShouldShowReloginPrompt(ctx, true)
            SettingsManager.setUserMustRelogin(ctx, true)
            return NetworkResponse(false)
        }
        if(isInAuthBackoffState()) {
            return NetworkResponse(false, -995)
        }
        if(!currentToken.isStale()) {
            Timber.d("Auth token isn't stale anymore; no need to acquire a new token.")
            return NetworkResponse(true)
        }
        lock.lock()
        try {
            val refreshToken = currentToken.refreshToken
            // Without a refresh token, the only path left is a full login with the stored
            // credentials.
            if(refreshToken.isNullOrBlank())
            {
                Timber.w("Refresh token is missing")
                return acquireNewToken(ctx)
            }
            val networkResponse: NetworkResponse = NetworkDelegate.refreshESAuthToken(ctx, refreshToken)
            // parseAuthToken writes the new token to storage and to memory. On success the
            // server's original response is returned to the caller.
            return if (networkResponse.success) {
                val responseData: String = networkResponse.data as String
                val responseObject = JSONObject(responseData)
                if(parseAuthToken(ctx, responseObject))
                {
                    Timber.d("Successfully refreshed auth token")
                    authServiceReachedSuccessfully()
                    networkResponse
                }
                else {
                    Timber.e("Login request was approved by server, but couldn't process the server response")
                    authServiceUnavailable()
                    NetworkResponse(false)
                }
            } else {
                // Only 5xx answers count toward the backoff. Any other failed status falls through
                // to acquireNewToken for a login with the stored credentials.
                if(networkResponse.statusCode in 500..599) {
                    Timber.e("Attempted to refresh the user's token but the server returned a 500-class error.")
                    authServiceUnavailable()
                }
                else {
                    return acquireNewToken(ctx)
                }
                networkResponse
            }


        }
        catch(e: Exception) {
            // An exception, including a JSON parse error, ends in the plain failure below after
            // finally has released the lock.
            Timber.e(e, "Token refresh failed")
        }
        finally {
            lock.unlock()
        }
        return NetworkResponse(false)
    }

    /**
     * With dontValidate the field is returned as it is, so it may be null, stale or invalidated.
     * Otherwise validateSession runs first and may refresh the token over the network.
     */
    fun getToken(context : Context, dontValidate: Boolean) : ESAuthToken? {
        if(dontValidate) {
            return authToken
        }
        return if(validateSession(context)) {
            authToken
        } else {
            null
        }
    }

    /**
     * Holds the lock for the whole check, so only one thread refreshes at a time. Returns false
     * when logged out or invalidated. Returns true when the token is fresh, or when it is stale
     * but the backoff is still running, so callers go on with the old token. Otherwise it returns
     * the result of refreshToken.
     */
    fun validateSession(ctx: Context) : Boolean {
        lock.lock()
        try {
            val token = if(isLoggedIn(ctx)) authToken else null
            if(token != null) {
                if(token.isInvalidated()) {
                    setShouldShowReloginPrompt(ctx, true)
                    return false
                }
                if(!token.isStale()) {
                    return true
                }
                if(isInAuthBackoffState())
                {
                    //Backoff timer still in effect; keep the current session instead of
                    //contacting the auth service again.
                    return true
                }
                Timber.d("Auth token is stale, attempting to refresh it")
                val networkResponse = refreshToken(ctx)
                // Only logs; refreshToken has already recorded the backoff for a 5xx result.
                if(!networkResponse.success) {
                    if(networkResponse.statusCode in 500..599) {
                        Timber.e("Attempted to acquire new token but the server returned a 500-class error.")
                    }
                }
                return networkResponse.success
            }
        }
        catch(e: Exception) {
            Timber.e(e, "validateSession failed")
        }
        finally {
            lock.unlock()
        }
        return false
    }

    /**
     * Replace the user's stored auth and refresh tokens with an invalidated marker and flag
     * that the user must log in again.
     */
    fun invalidateSession(ctx: Context) {
        // A logged-out user has nothing to invalidate. isLoggedIn may restore the stored token
        // before this check.
        if (!ESAccountManager.isLoggedIn(ctx)) {
            Timber.i("Tried to invalidate the user's session, but the user isn't currently logged in.")
            return
        }

        val prefs = ctx.getSharedPreferences(
                "PALERMO_AUTH",
                Context.MODE_PRIVATE
        )

        // Reads the stored strings, not authToken. If either string is missing from storage, the
        // method returns without changing anything, even when a token is held in memory.
        val oldAuthToken = ESAccountManager.getESAccountAuthToken(ctx, prefs)
        val refreshToken = ESAccountManager.getESAccountRefreshToken(ctx, prefs)
        if (oldAuthToken.isNullOrBlank() || refreshToken.isNullOrBlank()) {
            return
        }

        // Both stored tokens and the in-memory token become this marker, and the expiration
        // becomes the epoch. refreshToken checks for this exact string and stops refreshing.
        val invalidSentinel = "!INVALIDATED!"
        val epoch = Date(0)
        ESAccountManager.setESAccountAuthToken(ctx, prefs, invalidSentinel)
        ESAccountManager.setESAccountRefreshToken(ctx, prefs, invalidSentinel)
        ESAccountManager.setESAccountAuthTokenExpiration(prefs, epoch)
        ESAccountManager.authToken = ESAuthToken(invalidSentinel, invalidSentinel, epoch)

        // Ask the user to log in again
        ESAccountManager.setShouldShowReloginPrompt(ctx, true)
        SettingsManager.setUserMustRelogin(ctx, true)
    }

    /**
     * Log the user in with ESAccount username/password credentials or using a magic link code.
     * @return Response from the API
     */
    fun login(context: Context, email: String?, password: String?, linkCode: String?,
              oldAuthToken: String?): NetworkResponse {
        // Holds the shared lock, so no refresh or re-acquisition runs while the login replaces the
        // token.
        ESAccountManager.lock.lock()
        try {
            // Email and password win when both kinds of credentials are given. With neither, the
            // thrown IllegalArgumentException is caught below, so the caller gets a plain failure
            // and terminateUserSession runs.
            val resp = if (!email.isNullOrBlank() && !password.isNullOrBlank())
                        NetworkDelegate.loginWithESAccount(context, email, password, oldAuthToken)
                    else if (!linkCode.isNullOrBlank())
                        NetworkDelegate.loginWithMagicLink(context, linkCode)
                    else
                        throw IllegalArgumentException("Either a username/password or a login link code are required.")

            if (resp.success) {
                val respStr = resp.data as String
                val json = JSONObject(respStr)

                // A successful login must carry both a token object and a user object.
                // optJSONObject returns null for a missing key, and either null counts as a
                // failure.
                val tknJson = json.optJSONObject("token")
                val userJson = json.optJSONObject("user")

                var errFound = false
                if (tknJson == null || !ESAccountManager.parseAuthToken(context, tknJson)) {
                    Timber.e("Login: token failed to parse")
                    errFound = true
                }

                // The password is passed so that parseMyProfile stores it for later silent logins
                // in acquireNewToken. With a link code it is null, and any stored password is
                // kept.
                if (userJson == null || !ESAccountManager.parseMyProfile(context, userJson, password)) {
                    Timber.e("Login: user failed to parse")
                    errFound = true
                }

                // A partial parse is not kept: the session is terminated, which clears the stored
                // tokens, the account data and the local database, even when the token part
                // succeeded.
                if (errFound) {
                    val err = "Login request was approved by server, but couldn't process some part of the server response"
                    Timber.e(err)
                    ESAccountManager.terminateUserSession(context, err)
                    return NetworkResponse(false)
                } else {
                    Timber.v("Login successful.")
                    ESAccountManager.performPostLoginTasks(context)
                }
            } else {
                // Failure codes are only logged, except for 4xx, which resets the backoff because
                // the server answered, and 5xx, which extends it.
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

            return resp
        } catch (e: Exception) {
            Timber.e(e, "Login failed")
            // Any exception, including malformed JSON, also terminates the session.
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
        // Unlike login, this method does not take the lock and does not change the backoff state
        // when the request fails.
        try {
            val resp = NetworkDelegate.createESAccount(context, email, password, firstName, lastName, oldAuthToken)

            if (resp.success) {
                val respStr = resp.data as String
                val json = JSONObject(respStr)

                var errFound = false

                if (json.has("token")) {
                    val tknJson = json.getJSONObject("token")
                    errFound = !ESAccountManager.parseAuthToken(context, tknJson)
                } else {
                    errFound = true
                }

                if (json.has("user")) {
                    val userJson = json.getJSONObject("user")
                    // The profile parse runs before the ||, so it still happens when the token
                    // part has already failed; errFound stays true once it is set.
                    errFound = (!ESAccountManager.parseMyProfile(context, userJson, password) || errFound)
                } else {
                    errFound = true
                }

                // As in login, a missing or unparsable part ends the new session through
                // terminateUserSession.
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
        // These steps run on the calling thread, except fetchAllMessages and fetchKnownContacts,
        // which start AsyncTasks. The notify call below is a synchronous network request.
        app.updateUAProperties(context)

        // Send the user's selected events and orgs to the server
        val resp = ESAccountManager.notifyAPIOfSelectedEventsAndOrgs(context)
        // A failed notification is only logged and does not fail the login.
        if (!resp.success) {
            Timber.e("Failed to notify API of selected events")
        }

        // Fetch the user's messages
        ESAccountManager.fetchAllMessages(context, null)

        // Attempt to fetch the list of known contacts list from Bologna, if applicable
        val selectedTenant = app.selectedOrg
        val hasBologna = selectedTenant?.hasBologna
        // Known contacts are fetched only when the currently selected organization has hasBologna
        // set to true. A null flag, or no selected organization, skips the fetch.
        if (hasBologna != null && hasBologna) {
            ESAccountManager.fetchKnownContacts(context, selectedTenant!!.id!!)
        }

        // populate the lookup table of favorite email hashes
        populateFavoritesLookupTable(ESAccountManager.favoriteEmailHashes)
    }

    /**
     * Retrieve the profile of the logged-in user from the server. The server transaction
     * will execute synchronously.
     */
    fun pullProfileFromAPI(context: Context): NetworkResponse {
        try {
            // Every API call below follows this pattern: validate, then read the token from
            // authToken, because validateSession may have just replaced it. A failed check or a
            // blank token returns -998 without sending a request.
            val sessionValid = ESAccountManager.validateSession(context)
            val token = ESAccountManager.authToken?.token

            if (!sessionValid || token.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val resp = NetworkDelegate.getMyProfile(context, token)
            if (resp.success) {
                val respStr = resp.data as String
                val json = JSONObject(respStr)

                // A null password keeps the stored one. On success the returned response carries
                // the decrypted account info as its data, not the raw JSON.
                return if (ESAccountManager.parseMyProfile(context, json, null)) {
                    NetworkResponse(true, resp.statusCode,
                            ESAccountManager.getAccountInfo(context,
                                    context.getSharedPreferences("PALERMO_ACCOUNT", Context.MODE_PRIVATE)))
                } else {
                    Timber.e("Profile data was received from server, but couldn't parse it")
                    NetworkResponse(false)
                }
            } else {
                // onAPIRequestFailed acts only on a 401; the failed response is still returned to
                // the caller.
                ESAccountManager.onAPIRequestFailed(context, resp)
            }

            return resp
        } catch (e: Exception) {
            Timber.e(e, "Failed to pull user's profile from API")
            // Any exception while pulling the profile ends the whole session, whereas the other
            // pull methods only return a failure.
            ESAccountManager.terminateUserSession(context, "Failed to pull the user's profile from the API")
            return NetworkResponse(false)
        }
    }

    /**
     * Send a copy of the user's profile to the API for updating.
     */
    fun pushProfileToAPI(context: Context, p: UserProfile): NetworkResponse {
        try {
            val sessionValid = ESAccountManager.validateSession(context)
            val token = ESAccountManager.authToken?.token

            if (sessionValid && !token.isNullOrBlank()) {
                // The profile's version is sent along with the fields, and the server's answer is
                // parsed back as the new local profile.
                val resp = NetworkDelegate.updateMyProfile(context, token, p.emailAddress,
                        p.givenName, p.familyName, p.title, p.company, p.websiteUrl,
                        p.phoneNumber, p.bio, p.pictureUrl, p.version)

                if (resp.success) {
                    val respStr = resp.data as String

                    val json = JSONObject(respStr)
                    // The server's copy replaces the local data, including favorites, mutes and
                    // selected orgs, since parseMyProfile handles all of them. Parts already
                    // written before a parse failure stay written.
                    if (!ESAccountManager.parseMyProfile(context, json, null)) {
                        Timber.e("The user's profile data was probably updated on the server, but we couldn't parse the profile data contained in the server's response")
                        return NetworkResponse(false)
                    }
                } else {
                    ESAccountManager.onAPIRequestFailed(context, resp)
                }

                return resp
            }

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
            val sessionValid = ESAccountManager.validateSession(context)
            val token = ESAccountManager.authToken?.token

            if (!sessionValid || token.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            // Only the participation for the requested event is returned and stored;
            // insertOrReplace writes it over any earlier row.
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
            val sessionValid = ESAccountManager.validateSession(context)
            val token = ESAccountManager.authToken?.token

            if (!sessionValid || token.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            // The version is sent together with the three opt-in flags, and the stored row is
            // replaced from the server's answer.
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
     * Synchronous push of the selected organizations, called from PushSelectedOrgsToAPITask. The
     * server's selectedOrgs array is written back through parseSelectedTenants.
     */
    fun pushSelectedOrgsToAPI(context: Context, selectedTenants: List<SelectedTenant>): NetworkResponse {
        try {
            val sessionValid = ESAccountManager.validateSession(context)
            val token = ESAccountManager.authToken?.token

            if (!sessionValid || token.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val resp = NetworkDelegate.updateSelectedOrganizations(context, token, selectedTenants)
            if (resp.success) {
                val respStr = resp.data as String
                val json = JSONObject(respStr)

                // A response without the selectedOrgs array counts as a failure, even though the
                // server accepted the update.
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
            val sessionValid = ESAccountManager.validateSession(context)
            val token = ESAccountManager.authToken?.token

            if (!sessionValid || token.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val resp = NetworkDelegate.getSocialMutedUsers(context, token)
            if (resp.success) {
                val respStr = resp.data as String
                val json = JSONObject(respStr)

                // getJSONArray throws when the key is missing, so that case ends in the catch
                // below as a plain failure.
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
        // Throws outside the try, so a null array reaches the caller; both callers run this inside
        // their own try blocks.
        if (json == null) {
            throw IllegalArgumentException("Muted users JSON is required")
        }

        try {
            val mutedUsers = ArrayList<MutedUser>()
            val numUsers = json.length()

            for (i in 0 until numUsers) {
                // Entries that are not objects are skipped instead of failing the whole list.
                val userJson = json.optJSONObject(i) ?: continue

                val userId = Tools.optString(userJson, "userID")
                val name = Tools.optString(userJson, "name")
                val isActive = userJson.optBoolean("isActive")
                val updatedOn = Tools.parseDateString(Tools.optString(userJson, "updatedOn"), null, Date())
                // Rows from the server are written with the last flag false, the opposite of the
                // rows that setIsMuted creates locally.
                mutedUsers.add(MutedUser(userId, name, isActive, updatedOn, false))
            }

            // Rows are only upserted; users missing from the server's list keep their local rows.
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
     * Acts only on a 401: the token is replaced by a new login with the stored credentials. A 400
     * from that login, including the one acquireNewToken returns when no password is stored, flags
     * that the user must log in again. Other statuses, and a -995 during backoff, change nothing
     * here.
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

    /**
     * Acquires a new auth token using the stored user credentials.
     */
    private fun acquireNewToken(ctx: Context): NetworkResponse {
        // Logs in again with the email and password stored by setAccountInfo, replacing both the
        // token and the profile. Returns -995 without sending a request while the backoff runs.
        var response = NetworkResponse(false)

        // Skip while backing off from the auth service.
        if (isInAuthBackoffState()) {
            return NetworkResponse(false, -995)
        }

        lock.lock()
        try {
            Timber.d("Attempting to acquire a new auth token...")
            // Mode 0 is Context.MODE_PRIVATE, and this is the same account file that
            // accountDataKey names.
            val prefs = ctx.getSharedPreferences("PALERMO_ACCOUNT", 0)
            // getAccountInfo returns the in-memory account first and decrypts from this file only
            // when none is held in memory.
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
                    // The same password is passed back so that parseMyProfile keeps it stored for
                    // the next re-acquisition.
                    val profileParseSuccessful = userJSON != null && parseMyProfile(ctx, userJSON, info?.password)

                    // Both parts must parse. A parse failure after a successful login counts as a
                    // service failure and extends the backoff.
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
                        // A 400 means the credentials were refused. The server was reached, so the
                        // backoff resets, and the re-login prompt is requested. onAPIRequestFailed
                        // also sets the must-relogin setting for this code.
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
                // Returning 400 makes onAPIRequestFailed treat missing credentials the same way as
                // refused ones and ask the user to log in again.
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
        // With true, the flag is kept only when more than ten seconds have passed since
        // logSuccessfulRelogin. Example: re-login at time T and a rejection at T+3,000 ms resets
        // the flag to false; at T+15,000 ms it stays true. lastSuccessfulReloginTime starts at 0,
        // so before any re-login the prompt is always kept. With false, the flag is simply
        // cleared.
        showReloginPrompt = showPrompt
        if (showPrompt) {
            if (Date().time - lastSuccessfulReloginTime > 10 * 1000) {
                // If at least 10 seconds have gone by since the last re-login,
                // it can be assumed that the user really needs to re-login now.
                Timber.e("Forcing re-login because the user's session is no longer valid and cannot automatically be renewed.")
            } else {
                Timber.d("The user's credentials were rejected but a successful re-login recently occurred -- possibly from a request that was issued before the successful re-login -- so not forcing another re-login.")
                showReloginPrompt = false
            }
        }
    }

    /** Adds an email address to the hash map so we can track its verification status.  */
    fun addEmailAddress(emailAddress: String, isVerified: Boolean) {
        // Blank input throws. Keys are stored exactly as given, so callers lowercase the address
        // first, as parseMyProfile does.
        if (emailAddress.isBlank()) {
            throw IllegalArgumentException("The supplied email address was invalid.")
        }

        // A verified address always overwrites. An unverified one is added only if the address is
        // unknown, so an existing entry is never downgraded to unverified.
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
            // The lock keeps refreshes and logins out while the token and the storage are wiped.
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
            // Clearing both files removes the tokens, the encrypted credentials and the message
            // cursors, which also live in the account file.
            ctx.getSharedPreferences("PALERMO_ACCOUNT", 0).edit().clear().apply()

            // Reset base objects
            SettingsManager.clearAllData(ctx)
            HLUserDataManager.clearAllData(ctx)

            // Flush account-specific hash maps
            emailAddresses.clear()
            // Clearing the lazy maps does not run their initializers again. performPostLoginTasks
            // refills the favorites map after the next login, while the muted map is refilled only
            // by setIsMuted.
            favoriteEmailHashes.clear()
            mutedUserIds.clear()
            showReloginPrompt = false

            // Force database to be re-created.
            ESApp.instance.resetDatabase()

            // New user is now in place; update UA properties
            ESApp.instance.updateUAProperties(ctx)
            // Reached only when every step has finished. An exception at any step leaves the
            // remaining steps undone and returns false, and finally still releases the lock.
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
        // expires_in is read as seconds from now. A missing value gives 0, which makes the token
        // expire at once.
        try {
            val tokenStr = Tools.optString(json, "access_token")
            val expiresIn = json.optLong("expires_in")
            val refreshToken = Tools.optString(json, "refresh_token")

            // Both tokens are required; the expiration is not.
            if (tokenStr.isNullOrBlank() || refreshToken.isNullOrBlank()) {
                Timber.e("Unable to parse token JSON")
                return false
            }

            val prefs = ctx.getSharedPreferences("PALERMO_AUTH", 0)

            // Store the new auth token and keep it in memory so it can be used right away.
            val expirationDate = Date(Date().time + expiresIn * 1000)
            // Example: expires_in 3600 read at time T ms gives an expiration of T + 3,600,000. All
            // three values are written to the auth file before the in-memory token is replaced.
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
        // Throws outside the try for a null object. Every caller in this object passes a non-null
        // object.
        if (json == null) {
            throw IllegalArgumentException("Profile JSON is required")
        }

        var allPartsParsed = true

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

            // Lowercased with Locale.ROOT, so neither letter case nor the device locale changes
            // the stored address. Null or blank values pass through unchanged.
            val processedEmailAddress = if (emailAddress.isNullOrBlank()) emailAddress else emailAddress.lowercase(Locale.ROOT)

            // Update the list of verified email addresses if necessary
            val verifiedAddresses = json.optJSONArray("emailAddresses")
            // An empty or missing array leaves the known addresses as they were.
            if (verifiedAddresses != null && verifiedAddresses.length() > 0) {
                // Only do this if 1 or more email addresses were delivered from the server.
                // Make sure the old set of email addresses always get replaced by a new set of data.
                emailAddresses.clear()

                for (i in 0 until verifiedAddresses.length()) {
                    val emailObject = verifiedAddresses.optJSONObject(i)
                    if (emailObject != null) {
                        // getString throws for an entry without emailAddress. The outer catch then
                        // ends the parse as failed, with the set already cleared and only the
                        // earlier entries added.
                        val fullEmailAddress = emailObject.getString("emailAddress")
                        val cleanedEmailAddress = fullEmailAddress.lowercase(Locale.ROOT)
                        addEmailAddress(cleanedEmailAddress, emailObject.optBoolean("isVerified", false))
                    }
                }
            }

            val prefs = ctx.getSharedPreferences("PALERMO_ACCOUNT", 0)

            // Save account information in the local app files immediately.
            val info = ESAccountInfo()
            info.id = id
            info.email = processedEmailAddress
            // A new password from login or account creation replaces the stored one. Otherwise the
            // stored password is carried over, so re-acquisition keeps working after a profile
            // refresh.
            if (!newPassword.isNullOrBlank()) {
                info.password = newPassword
            } else {
                val oldInfo = getAccountInfo(ctx, prefs)
                if (oldInfo?.password != null && !oldInfo.password.isNullOrBlank()) {
                    info.password = oldInfo.password
                }
            }
            // Overwrites the whole stored account, so the id and the email always come from this
            // response.
            setAccountInfo(ctx, prefs, info)

            val data = UserProfile(id, processedEmailAddress, emailHash, givenName, familyName, name, title, organization, websiteURL, phoneNumber, bio, pictureURL, displayPictureURL, version)
            // Replaces the UserProfile row with this id; getMyProfile later loads it by the stored
            // account id.
            ESApp.instance.daoSession.userProfileDao.insertOrReplace(data)

            // Update external identities
            if (json.has("externalIdentities")) {
                // Each part below is parsed on its own. A failure, or a missing key, only marks
                // the result false, and the other parts still run. Parts already written stay
                // written.
                if (!parseExternalIdentities(json.getJSONArray("externalIdentities"))) {
                    Timber.e("Profile update: external identities failed to parse")
                    allPartsParsed = false
                }
            } else {
                Timber.e("Profile update: external identities failed to parse")
                allPartsParsed = false
            }

            // Update list of muted users
            if (!json.has("mutedUsers") || !parseMutedUsers(json.getJSONArray("mutedUsers"))) {
                Timber.e("Profile update: muted users failed to parse")
                allPartsParsed = false
            }

            // Update list of favorite people
            if (json.has("favoritePeople")) {
                val favoritePeople = json.getJSONArray("favoritePeople")
                if (!parseFavoritePeople(favoritePeople)) {
                    Timber.e("Profile update: favorite people failed to parse")
                    allPartsParsed = false
                }
            } else {
                Timber.e("Profile update: favorite people failed to parse")
                allPartsParsed = false
            }

            if (json.has("selectedOrgs")) {
                val selectedOrgs = json.getJSONArray("selectedOrgs")
                if (!parseSelectedTenants(selectedOrgs)) {
                    Timber.e("Profile update: selected orgs failed to parse")
                    allPartsParsed = false
                }
            } else {
                Timber.e("Profile update: selected orgs failed to parse")
                allPartsParsed = false
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to parse profile data from server")
            allPartsParsed = false
        }

        return allPartsParsed
    }

    /**
     * Replaces the user's external identities with the given set: parsed entries are upserted,
     * then rows whose ID is not among them are deleted.
     */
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

    /**
     * Upserts the favorites from the server, then rebuilds favoriteEmailHashes from the database,
     * so entries marked inactive leave the lookup. Favorites absent from the array keep their
     * rows.
     */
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
        // Replacing the rows would drop the local onboarding flag, so the IDs of tenants that have
        // already shown it are collected first and passed into each new row.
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
                    // A missing organizationID reads as 0.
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

    /**
     * Extracts and saves the organization alerts, marking retired ones as inactive.
     */
    private fun parseOrganizationAnnouncements(obj: JSONObject, tenantId: Long): Boolean {
        // Runs in three steps: retire the listed IDs, upsert the announcements, then store the
        // latest version on the tenant for the next request.
        try {
            val announcementsArray = obj.optJSONArray("announcements")
            val deletedIdsArray = obj.optJSONArray("inactiveAnnouncementIDs")
            val latestAlertVersion = obj.optString("lastVersion")
                    ?: ""
            val dao = ESApp.getInstance().daoSession.tenantAlertDao

            if (deletedIdsArray != null) {
                val idSet = HashSet<Long>()
                var i = 0
                val d = deletedIdsArray.length()
                while (i < d) {
                    val thisId = deletedIdsArray.optLong(i)
                    // Only positive IDs are kept; optLong gives 0 for missing or non-numeric
                    // entries.
                    if (thisId > 0) idSet.add(thisId)
                    i += 1
                }
                if (idSet.isNotEmpty()) {
                    val outList = dao.queryBuilder()
                            .where(TenantAlertDao.Properties.Id.`in`(idSet))
                            .list()
                    for (alert in outList) {
                        alert.isActive = false
                    }
                    // Retired alerts stay in the database with isActive false instead of being
                    // deleted.
                    dao.insertOrReplaceInTx(outList)
                }
            }

            if (announcementsArray != null) {
                val tenantAlertList = ArrayList<TenantAlert>()
                var i = 0
                val d = announcementsArray.length()
                while (i < d) {
                    val thisAlert = announcementsArray.optJSONObject(i)
                    if (thisAlert != null) {
                        // The seen flag is local. It is read from any existing row, so the upsert
                        // does not mark an alert that was already viewed as unseen.
                        val existing = dao.load(thisAlert.optLong("id"))
                        val seen = (existing != null && existing.seen != null && existing.seen)
                        tenantAlertList.add(TenantAlert(
                                thisAlert.optLong("id"),
                                tenantId,
                                Tools.optString(thisAlert, "title"),
                                Tools.parseDateString(Tools.optString(thisAlert, "postedOn")),
                                Tools.optString(thisAlert, "content"),
                                thisAlert.optBoolean("isUrgent"),
                                seen,
                                thisAlert.optBoolean("isActive"),
                                thisAlert.optLong("timestamp"),
                                Tools.optString(thisAlert, "version"),
                                thisAlert.optJSONArray("accessRequirements")?.toString()))
                    }
                    i += 1
                }
                dao.insertOrReplaceInTx(tenantAlertList)
            }

            // A blank lastVersion leaves the tenant's stored version unchanged, so the next fetch
            // sends the old version again.
            if (!latestAlertVersion.isBlank()) {
                val tenantDao = ESApp.getInstance().daoSession.tenantDao
                val tenant = tenantDao.load(tenantId)
                if (tenant != null) {
                    tenant.alertsLatestVersion = latestAlertVersion
                    tenantDao.update(tenant)
                }
            }

            return true

        } catch (e: Exception) {
            Timber.e(e, "Failed to parse organization alerts")
            return false
        }

    }

    /**
     * Exact match on the key. Addresses from parseMyProfile are stored in lower case, so a
     * mixed-case argument will not match them.
     */
    fun hasEmailAddress(emailAddress: String): Boolean {
        return emailAddresses.containsKey(emailAddress)
    }

    /**
     * @return `Null` on parsing failure; otherwise a new instance of [UserExternalIdentity] reflecting the properties held in
     * the specified [JSONObject].
     */
    private fun parseExternalIdentity(json: JSONObject): UserExternalIdentity? {
        // Every field comes through Tools.optString. Any exception from it or from the constructor
        // returns null, which parseExternalIdentities skips.
        try {
            return UserExternalIdentity(Tools.optString(json, "id"),
                    Tools.optString(json, "name"),
                    Tools.optString(json, "auth"),
                    Tools.optString(json, "provider"),
                    Tools.optString(json, "externalName"),
                    Tools.optString(json, "externalKey"),
                    Tools.optString(json, "profileURL"))

        } catch (e: Exception) {
            Timber.e(e, "Failed to parse external identity")
            return null
        }

    }

    /**
     * Retrieves the external identity providers from the API.
     */
    fun pullExternalIdentityProvidersFromAPI(ctx: Context): NetworkResponse {
        try {
            val sessionValid = validateSession(ctx)
            // An absent token becomes an empty string, which the blank check below rejects.
            val token = authToken?.token ?: ""

            // If this isn't a valid session, it's not worth proceeding further
            if (!sessionValid || token.isBlank()) {
                return NetworkResponse(false, -998)
            }

            val resp = NetworkDelegate.getExternalIdentityProviders(ctx, token)

            // The body is a JSON array of providers, and parseExternalIdentityProviders replaces
            // the whole stored list with it.
            if (resp.success) {
                // Attempt to parse the response data
                if (!parseExternalIdentityProviders(JSONArray(resp.data as String))) {
                    Timber.e("External identity provider data was received from server, but couldn't parse it")
                    return NetworkResponse(false)
                }
            } else {
                // The network request failed for some reason
                onAPIRequestFailed(ctx, resp)
            }

            return resp

        } catch (e: Exception) {
            Timber.e(e, "Failed to pull external identity provider data from API")
            return NetworkResponse(false)
        }

    }

    /**
     * Updates an external identity record linked to the associated user account.
     */
    fun addOrUpdateExternalIdentity(ctx: Context, auth: String, provider: String?, externalName: String, externalKey: String?, profileUrl: String?): NetworkResponse {
        try {
            val sessionValid = validateSession(ctx)
            val token = authToken?.token ?: ""

            // If this isn't a valid session, it's not worth proceeding further
            if (!sessionValid || token.isBlank()) {
                return NetworkResponse(false, -998)
            }

            val resp = NetworkDelegate.addOrUpdateExternalIdentity(ctx, token, auth, provider,
                    externalName, externalKey, profileUrl)
            if (resp.success) {
                val rawData = resp.data as String
                val json = JSONObject(rawData)

                // On success the returned response's data is the stored UserExternalIdentity, not
                // the raw JSON.
                val externalIdentity = parseExternalIdentity(json)
                if (externalIdentity != null) {
                    ESApp.getInstance().daoSession.userExternalIdentityDao.insertOrReplace(externalIdentity)
                    Timber.v("External identity record updated successfully")
                    // Return the inserted external identity
                    return NetworkResponse(true, resp.statusCode, externalIdentity)
                } else {
                    Timber.e("External identity was accepted by server, but failed to parse the server response")
                }
            } else {
                // The network request failed for some reason
                onAPIRequestFailed(ctx, resp)
            }

            return resp

        } catch (e: Exception) {
            Timber.e(e, "Failed to update external identity record")
            return NetworkResponse(false)
        }

    }

    fun deleteExternalIdentity(ctx: Context, id: String): NetworkResponse {
        try {
            val sessionValid = validateSession(ctx)
            val token = authToken?.token
            // If this isn't a valid session, it's not worth proceeding further
            if (!sessionValid || !Extensions.isComplete(authToken) || token == null) {
                return NetworkResponse(false, -998)
            }

            // Only the server record is removed here; the local row stays until
            // parseExternalIdentities next replaces the set from a profile.
            val resp = NetworkDelegate.deleteExternalIdentity(ctx, token, id)
            if (resp.success) {
                Timber.v("External identity record deleted successfully")
            } else {
                // The network request failed for some reason
                Timber.e("Failed to delete external identity record")
                onAPIRequestFailed(ctx, resp)
            }

            return resp

        } catch (e: Exception) {
            Timber.e(e, "Failed to delete external identity record")
            return NetworkResponse(false)
        }

    }

    /**
     * Pulls a block of event directory entries from the API into the local database.
     * @param explicitUrl The location of the page of directory entries to fetch.
     */
    fun pullEventDirectoryFromAPI(ctx: Context, eventId: Long, explicitUrl: String?): NetworkResponse {

        try {
            // The result is ignored. The directory is requested even when the session is not
            // valid, in which case token may be null.
            validateSession(ctx)
            val token = authToken?.token

            val daoSession = ESApp.getInstance().daoSession

            // The event must already exist locally, because its lastDirectoryVersion is sent with
            // the request and its labels and version are updated afterwards.
            val targetEvent = daoSession.eventDao.load(eventId)
            if (targetEvent == null) {
                Timber.e("Event ID $eventId was not found")
                return NetworkResponse(false)
            }

            val resp = NetworkDelegate.getEventDirectory(ctx, token, eventId,
                    targetEvent.lastDirectoryVersion, explicitUrl)

            if (resp.success) {
                val packedDirectory = resp.data as PackedDirectoryEntrySet
                val directoryPairList = packedDirectory.entries
                val directoryEntries = ArrayList<EventDirectoryEntry>()
                val externalIdentities = ArrayList<SocialExternalIdentity>()
                // Maps each entry's ID to its identities; a repeated entry ID keeps only the last
                // list.
                val signatureMap = HashMap<String, List<SocialExternalIdentity>>()
                for (entry in directoryPairList) {
                    directoryEntries.add(entry.directoryEntry)
                    val thisId = entry.directoryEntry.id
                    signatureMap[thisId] = entry.externalIdentities
                }

                for ((key, value) in signatureMap) {
                    for (thisIdentity in value) {
                        externalIdentities.add(thisIdentity)

                        // Clears that user's stored identities for this event before the new ones
                        // are inserted, so they are replaced instead of added to. The delete sits
                        // inside the identity loop, so it repeats once per identity and does not
                        // run for users whose list is empty.
                        daoSession.socialExternalIdentityDao
                                .queryBuilder()
                                .where(SocialExternalIdentityDao.Properties.EventId.eq(eventId), SocialExternalIdentityDao.Properties.UserId.eq(key))
                                .buildDelete()
                                .forCurrentThread()
                                .executeDeleteWithoutDetachingEntities()
                    }
                }

                // Delete any entries that need to be deleted
                Tools.deleteEventDirectoryEntriesById(daoSession, eventId, packedDirectory.deletedIds)

                // Insert the new entries
                daoSession.eventDirectoryEntryDao.insertOrReplaceInTx(directoryEntries)
                daoSession.socialExternalIdentityDao.insertInTx(externalIdentities)

                targetEvent.socialDirectoryCustom1Label = packedDirectory.custom1Label
                targetEvent.socialDirectoryCustom2Label = packedDirectory.custom2Label
                // The next call sends this stored version with its request.
                targetEvent.lastDirectoryVersion = packedDirectory.lastVersion
                daoSession.eventDao.update(targetEvent)

                // Process additional directory entries, if necessary.
                return if (!packedDirectory.nextPageUrl.isNullOrBlank()) {
                    // Each further page is a recursive call, so a directory of N pages nests N
                    // calls, and the last page's response is the one returned. When a later page
                    // fails, that failure is returned after the earlier pages have already been
                    // stored.
                    pullEventDirectoryFromAPI(ctx, eventId, packedDirectory.nextPageUrl)
                } else resp

            } else {
                Timber.e("Directory data import for event $eventId failed")
            }

            return resp

        } catch (e: Exception) {
            Timber.e(e, "Failed to download social directory for event $eventId from API")
            return NetworkResponse(false)
        }

    }

    /**
     * Pulls a block of timeline posts (optionally filtered to a single event item)
     * from the API into the local database.
     */
    fun pullTimelineFromAPI(ctx: Context, eventId: Long, eventItemId: Long?,
                            cursor: Long?, olderThanCursor: Boolean?, explicitUrl: String?,
                            markAffectedSnapshotsAsOutdated: Boolean): NetworkResponse {

        try {
            // As with the directory, the timeline is requested even without a valid session.
            validateSession(ctx)
            val token = authToken?.token

            val resp = NetworkDelegate.getTimeline(ctx, token, eventId, eventItemId,
                    cursor, olderThanCursor, explicitUrl)

            if (resp.success) {
                // A null set counts as a parse failure even though the request succeeded.
                val postSet: PackedTimelinePostSet? = resp.data as PackedTimelinePostSet?

                if (postSet == null) {
                    Timber.e("Failed to parse timeline data")
                    return NetworkResponse(false)
                }

                val daoSession = ESApp.getInstance().daoSession

                // Reported-by-user flags exist only locally. The IDs are collected before the
                // incoming posts and comments replace the rows, so the flags can be copied onto
                // the new objects.
                val reportedPosts = daoSession.timelinePostDao
                        .queryBuilder()
                        .where(TimelinePostDao.Properties.HasBeenReportedByUser.eq(true))
                        .list()

                val reportedComments = daoSession.timelineCommentDao
                        .queryBuilder()
                        .where(TimelineCommentDao.Properties.HasBeenReportedByUser.eq(true))
                        .list()

                val reportedPostIds = ArrayList<String>()
                for (next in reportedPosts) {
                    reportedPostIds.add(next.id)
                }

                val reportedCommentsIds = ArrayList<String>()
                for (next in reportedComments) {
                    reportedCommentsIds.add(next.id)
                }

                if (postSet.posts != null) {
                    for (next in postSet.posts ?: listOf()) {
                        val post = next.post ?: continue
                        if (reportedPostIds.size > 0 && reportedPostIds.contains(post.id)) {
                            post.hasBeenReportedByUser = true
                        }

                        if (next.comments != null) {
                            for (comment in next.comments ?: listOf()) {
                                if (reportedCommentsIds.size > 0) {
                                    if (reportedCommentsIds.contains(comment.id)) {
                                        comment.hasBeenReportedByUser = true
                                    }
                                }
                            }
                        }
                    }
                }

                // Example: a discontinuity of 1,000, with posts stored at timestamps 900 and 1,100
                // for the event, deletes the post at 900 together with its comments and likes and
                // keeps the one at 1,100. With a positive eventItemId only that item's posts are
                // purged.
                if (Extensions.isPositive(postSet.discontinuity)) {
                    // Purge any known records older than the discontinuity.
                    val purgePostIds = HashSet<String>()
                    val postBuilder = daoSession.timelinePostDao
                            .queryBuilder()
                            .where(TimelinePostDao.Properties.EventId.eq(eventId),
                                    TimelinePostDao.Properties.Timestamp.lt(postSet.discontinuity))
                    if (Extensions.isPositive(eventItemId)) {
                        postBuilder.where(TimelinePostDao.Properties.EventItemId.isNotNull(),
                                TimelinePostDao.Properties.EventItemId.eq(eventItemId))
                    }
                    // The IDs are read before the delete, so the comments and likes of the deleted
                    // posts can be removed afterwards.
                    val dropPosts = postBuilder.list()

                    for (nextPost in dropPosts) {
                        purgePostIds.add(nextPost.id)
                    }

                    // Delete all of the posts older than the discontinuity
                    postBuilder.buildDelete().executeDeleteWithoutDetachingEntities()

                    // Now cascade outward to comments and likes.
                    daoSession.timelineCommentDao
                            .queryBuilder()
                            .where(TimelineCommentDao.Properties.TimelinePostId.`in`(purgePostIds))
                            .buildDelete()
                            .executeDeleteWithoutDetachingEntities()

                    daoSession.timelineLikeDao
                            .queryBuilder()
                            .where(TimelineLikeDao.Properties.TimelinePostId.`in`(purgePostIds))
                            .buildDelete()
                            .executeDeleteWithoutDetachingEntities()

                    val workingEvent = daoSession.eventDao.load(eventId)
                    if (workingEvent != null) {
                        workingEvent.lastSocialTimelineDiscontinuity = postSet.discontinuity
                        daoSession.eventDao.update(workingEvent)
                        // ESApp keeps its own selectedEvent object; replacing it with the reloaded
                        // row lets it see the new discontinuity value.
                        val selectedEvent = ESApp.getInstance().selectedEvent
                        if (selectedEvent != null) {
                            if (selectedEvent.id != null) {
                                if (selectedEvent.id == eventId) {
                                    // Re-sync the selected event so it carries the updated
                                    // discontinuity information
                                    ESApp.getInstance().selectedEvent = workingEvent
                                }
                            }
                        }
                    }
                }

                // insertOrUpdateTimelineData runs a second, event-wide discontinuity delete when
                // postSet.eventId is positive, without the item filter and without the comment and
                // like cascade.
                insertOrUpdateTimelineData(ctx, eventItemId, postSet, markAffectedSnapshotsAsOutdated)

            } else {
                // The network request failed for some reason
                Timber.e("Timeline data import failed")
                onAPIRequestFailed(ctx, resp)
            }

            return resp

        } catch (e: Exception) {
            Timber.e(e, "Failed to download timeline from API")
            return NetworkResponse(false)
        }

    }

    /**
     * Requires a local tenant with hasBologna set to true; anything else fails without sending a
     * request.
     */
    fun pullOrganizationAnnouncementsFromAPI(ctx: Context, orgId: Long, olderThan: Long?, explicitUrl: String?): NetworkResponse {
        val tenant: Tenant? = ESApp.getInstance().daoSession.tenantDao.load(orgId)
        if (tenant == null) {
            Timber.e("Failed to locate organization ID $orgId")
            return NetworkResponse(false)
        }

        if (tenant.hasBologna != true) {
            Timber.e("Organization $orgId doesn't currently support organization announcements.")
            return NetworkResponse(false)
        }

        // The token is sent only with a valid and complete session; otherwise the request goes out
        // with a null token.
        val token = if (validateSession(ctx) && Extensions.isComplete(authToken)) authToken?.token else null
        // The stored alertsLatestVersion is sent only for a fresh fetch; paging back with
        // olderThan sends no version.
        val resp = NetworkDelegate.getOrganizationAnnouncements(ctx, token, orgId, tenant.previewCode,
                if (olderThan == null) tenant.alertsLatestVersion else null,
                olderThan, explicitUrl)

        // A failed request is only logged, and its status code is kept in the returned response;
        // onAPIRequestFailed is not called here.
        if (!resp.success || resp.data == null) {
            Timber.e("Tried to fetch organization announcements, but failed: ${resp.statusCode}")
            return NetworkResponse(false, resp.statusCode)
        }

        try {
            val jsonRaw = resp.data as String
            if (!parseOrganizationAnnouncements(JSONObject(jsonRaw), orgId)) {
                return NetworkResponse(false)
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while fetching organization announcements")
            return NetworkResponse(false)
        }

        return resp
    }

    /**
     * Fetches new messages for the whole account since the stored account-wide cursor and stores
     * them.
     */
    fun getAllMessages(ctx: Context): NetworkResponse {
        return try {

            val sessionValid = validateSession(ctx)
            val session = authToken?.token
            if (!sessionValid || session.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            //Retrieve new messages, if any.
            val response = NetworkDelegate.getMessages(ctx,
                session,
                null,
                null,
                null,
                getLatestMessageTimestamp(ctx),
                null,
                null)

            // With no event, org or user given, insertOrUpdateMessages advances the account-wide
            // cursor to the pack's currentThrough. The last-checked time is stored only when the
            // insert reports success.
            if (response.success) {
                val packedConversationSet = response.data as PackedConversationSet
                val insertResponse = insertOrUpdateMessages(ctx, packedConversationSet, null, null, null)
                if (insertResponse.success) {
                    SettingsManager.setLastCheckedAllMessagesTimestamp(ctx, Date().time)
                }
                insertResponse
            } else {
                Timber.e("Account-wide message data import failed")
                onAPIRequestFailed(ctx, response)
                response
            }

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to download messages from API")
            NetworkResponse(false)
        }

    }

    fun getMessagesForEvent(ctx: Context, eventId: Long): NetworkResponse {
        return try {

            val sessionValid = validateSession(ctx)
            val session = authToken?.token
            if (!sessionValid || session.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            // Event messages require approval in the stored SocialParticipation row; without it
            // the call returns -997 and sends nothing.
            if(!isApprovedForSocialFeatures(eventId)) {
                return NetworkResponse(false, -997)
            }

            //Retrieve new messages, if any.
            val response = NetworkDelegate.getMessages(ctx,
                    session,
                    null,
                    eventId,
                    null,
                    getLastEventMessageTimestamp(ctx, eventId),
                    null,
                    null)

            if (response.success) {
                val packedConversationSet = response.data as PackedConversationSet
                // On success the insert's response becomes the result, in place of the server's
                // response, and the per-event cursor is advanced.
                insertOrUpdateMessages(ctx, packedConversationSet, null, eventId, null)
            } else {
                Timber.e("Message data import failed for event ID $eventId")
                onAPIRequestFailed(ctx, response)
                response
            }

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to download messages from API")
            NetworkResponse(false)
        }

    }

    /**
     * Unlike getMessagesForEvent, organization messages have no approval check.
     */
    fun getMessagesForOrganization(ctx: Context, orgId: Long): NetworkResponse {
        return try {

            val sessionValid = validateSession(ctx)
            val session = authToken?.token
            if (!sessionValid || session.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            //Retrieve new messages, if any.
            val response = NetworkDelegate.getMessages(ctx,
                    session,
                    orgId,
                    null,
                    null,
                    getLastOrgMessageTimestamp(ctx, orgId),
                    null,
                    null)

            if (response.success) {
                val packedConversationSet = response.data as PackedConversationSet
                // The org ID goes to insertOrUpdateMessages, so the per-org cursor is the one that
                // advances.
                insertOrUpdateMessages(ctx, packedConversationSet, orgId, null, null)
            } else {
                Timber.e("Message data import failed for org ID $orgId")
                onAPIRequestFailed(ctx, response)
                response
            }

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to download messages from API")
            NetworkResponse(false)
        }

    }

    fun getOrganizationMessageThread(ctx: Context, orgId: Long, otherUserId: String, since: Long?, olderThan: Long?, explicitUrl: String?): NetworkResponse {
        return getMessageThread(ctx, orgId, Constants.ESContext.ORGANIZATION, otherUserId, since, olderThan, explicitUrl)
    }

    fun getEventMessageThread(ctx: Context, eventId: Long, otherUserId: String, since: Long?, olderThan: Long?, explicitUrl: String?): NetworkResponse {
        return getMessageThread(ctx, eventId, Constants.ESContext.EVENT, otherUserId, since, olderThan, explicitUrl)
    }

    private fun getMessageThread(ctx: Context, esContextId: Long, esContext: Constants.ESContext, otherUserId: String, since: Long?, olderThan: Long?, explicitUrl: String?): NetworkResponse {
        return try {

            //Either a valid other user ID or an explicit url is a requirement
            if (explicitUrl.isNullOrBlank() && otherUserId.isBlank()) {
                throw IllegalArgumentException("OtherUserID is required.")
            }

            val sessionValid = validateSession(ctx)
            val session = authToken?.token
            if (!sessionValid || session.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            //Retrieve messages
            val response: NetworkResponse = when (esContext) {
                // The context ID goes into the org slot or the event slot of getMessages according
                // to the context; the other slot stays null.
                Constants.ESContext.EVENT    -> {
                    NetworkDelegate.getMessages(ctx,
                            session,
                            null,
                            esContextId,
                            otherUserId,
                            since,
                            olderThan,
                            explicitUrl)
                }
                Constants.ESContext.ORGANIZATION -> {
                    NetworkDelegate.getMessages(ctx,
                            session,
                            esContextId,
                            null,
                            otherUserId,
                            since,
                            olderThan,
                            explicitUrl)
                }
            }

            if (response.success) {
                val packedConversationSet = response.data as PackedConversationSet
                when (esContext) {
                    Constants.ESContext.EVENT    -> {
                        // Because otherUserId is passed, insertOrUpdateMessages does not move any
                        // stored cursor, and it may delete this conversation's old messages when
                        // the pack reports a discontinuity.
                        insertOrUpdateMessages(ctx, packedConversationSet, null, esContextId, otherUserId)
                    }
                    Constants.ESContext.ORGANIZATION -> {
                        insertOrUpdateMessages(ctx, packedConversationSet, esContextId, null, otherUserId)
                    }
                }
            } else {
                Timber.e("Message data import failed")
                onAPIRequestFailed(ctx, response)
            }
            response

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to download conversation from API")
            NetworkResponse(false)
        }

    }

    fun sendMessageToUser(context: Context,
                          orgId: Long?,
                          eventId: Long?,
                          otherUserId: String,
                          messageId: String,
                          content: String): NetworkResponse {
        return try {

            //Must have one non-null context ID
            if (orgId == null && eventId == null) {
                // Argument errors are thrown inside the try, so the caller receives
                // NetworkResponse(false) rather than an exception.
                throw IllegalArgumentException("OrgId or EventId is required.")
            } else if (orgId != null && eventId != null) {
                throw IllegalArgumentException("OrgId and EventId are mutually-exclusive.")
            }

            if (otherUserId.isBlank()) {
                throw IllegalArgumentException("OtherUserID is required.")
            }

            if (messageId.isBlank()) {
                throw IllegalArgumentException("Message ID is required.")
            }

            if (content.isBlank()) {
                throw IllegalArgumentException("A message is required.")
            }

            val sessionValid = validateSession(context)
            val session = authToken?.token
            if (!sessionValid || session.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            //Send message
            val response = NetworkDelegate.sendMessage(context,
                    session,
                    messageId,
                    orgId,
                    eventId,
                    otherUserId,
                    content)

            if (response.success) {
                val messageData = response.data as String
                val data = JSONObject(messageData)
                // The stored Message takes the ID, content, sent time and timestamp from the
                // server's response; otherUserId and the context IDs come from the arguments.
                val message = Message(Tools.optString(data, "id"),
                        otherUserId,
                        orgId,
                        eventId,
                        true,
                        Tools.optString(data, "content"),
                        Tools.parseDateString(Tools.optString(data, "sentOn")),
                        data.optLong("timestamp"),
                        true)

                val dao = ESApp.getInstance().daoSession!!.messageDao
                dao.insertOrReplace(message)

                // The caller receives the stored Message as the response data instead of the JSON
                // string.
                response.data = message

                Timber.v("Message sent successfully.")

            } else {

                Timber.e("Failed to send message")
                onAPIRequestFailed(context, response)

            }
            response

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to send message")
            NetworkResponse(false)
        }

    }

    /**
     * Replaces the known contacts of one organization with the API's list, only for tenants with
     * hasBologna set to true.
     */
    private fun getKnownContacts(context: Context, orgId: Long): NetworkResponse {
        return try {

            val org = ESApp.getInstance().daoSession!!.tenantDao.load(orgId)
            if (org?.hasBologna != true) {
                return NetworkResponse(false)
            }

            val sessionValid = validateSession(context)
            val session = authToken?.token
            if (!sessionValid || session.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val response = NetworkDelegate.getMyKnownContacts(context, session, orgId)
            if (response.success) {

                @Suppress("UNCHECKED_CAST")
                val profileData = response.data as List<TenantSocialProfile>

                val profilesToDelete = hashSetOf<String>()
                val profilesToSave = hashMapOf<String, TenantSocialProfile>()
                val profileDao = ESApp.getInstance().daoSession!!.tenantSocialProfileDao

                for (profile in profileData) {
                    profile.isKnownContact = true
                    // Keyed by userId, so duplicate users in the response collapse to the last
                    // one.
                    profilesToSave[profile.userId] = profile
                }

                //Also record what profiles we'll remove from the db when person isn't in API's returned data
                val oldProfiles = profileDao
                        .queryBuilder()
                        .where(TenantSocialProfileDao.Properties.TenantId.eq(orgId))
                        .list()

                // Local profiles for this org that are absent from the API data are marked for
                // deletion. Profiles still present take over the stored row id and
                // lastViewedConversation, so replacing the row keeps that local value.
                for (profile in oldProfiles) {
                    if (!profilesToSave.containsKey(profile.userId)) {
                        profilesToDelete.add(profile.userId)
                    } else {
                        val updatedProfile = profilesToSave[profile.userId]
                        updatedProfile?.id = profile.id
                        updatedProfile?.lastViewedConversation = profile.lastViewedConversation
                    }
                }

                if (profilesToDelete.isNotEmpty()) {
                    val deleteQuery = profileDao.queryBuilder()
                            .where(TenantSocialProfileDao.Properties.TenantId.eq(orgId), TenantSocialProfileDao.Properties.UserId.`in`(profilesToDelete))
                            .buildDelete()

                    deleteQuery.forCurrentThread().executeDeleteWithoutDetachingEntities()
                    Timber.v("Deleted ${profilesToDelete.size} old known contacts that were no longer present in the API's data")
                }

                // Rows are written after the old ones are removed, and the messages broadcast is
                // then sent with this org ID.
                profileDao.insertOrReplaceInTx(profilesToSave.values)
                ESApp.getInstance().sendUpdateBroadcast("RD_Palermo_Messages", orgId, null, true)

            } else {
                Timber.e("Known contacts data import for organization $orgId failed")
            }
            response

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to download known contacts data for organization $orgId from API")
            NetworkResponse(false)
        }

    }

    fun searchForUsers(context: Context,
                       orgId: Long,
                       query: String,
                       searchType: String?): NetworkResponse {
        // A thin wrapper: the search results are returned as NetworkDelegate gives them and
        // nothing is stored. Failures are not sent to onAPIRequestFailed.
        return try {

            val sessionValid = validateSession(context)
            val session = authToken?.token
            if (!sessionValid || session.isNullOrBlank()) {
                NetworkResponse(false, -998)
            } else {
                NetworkDelegate.searchForUsers(context, session, orgId, query, searchType)
            }

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to perform user search")
            NetworkResponse(false)
        }

    }

    fun getEventItemSocialStats(context: Context,
                                eventItemId: Long): NetworkResponse {

        return try {

            //Don't require session validation for this service so that it's available in public timelines
            // The token is sent only when the session validates and
            // Extensions.isComplete(authToken) holds. Otherwise the stats are requested with a
            // null session instead of failing.
            val validSession = validateSession(context) && Extensions.isComplete(authToken)
            val session = authToken?.token
            val networkResponse = if (validSession && !session.isNullOrBlank()) {
                NetworkDelegate.getEventItemSocialStats(context, session, eventItemId)
            } else {
                NetworkDelegate.getEventItemSocialStats(context, null, eventItemId)
            }

            if (!networkResponse.success) {
                Timber.e("Failed to retrieve event item social stats: ${networkResponse.statusCode}")
                onAPIRequestFailed(context, networkResponse)
            }
            networkResponse

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to retrieve event item social stats")
            NetworkResponse(false)
        }

    }

    fun postToTimeline(context: Context,
                       eventId: Long,
                       postId: String,
                       content: String,
                       photoAssetId: Long?,
                       eventItemId: Long?): NetworkResponse {
        return try {

            val sessionValid = validateSession(context)
            val session = authToken?.token
            if (!sessionValid || session.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            // postId is chosen by the caller and sent to the server, while the stored row uses the
            // ID the server returns.
            val networkResponse = NetworkDelegate.postToTimeline(context, session, postId, eventId, content, photoAssetId, eventItemId)
            if (networkResponse.success) {

                val data = JSONObject(networkResponse.data as String)
                val id = Tools.optString(data, "id")
                val postEventId = data.optLong("eventID")
                val posterId = Tools.optString(data, "posterID")
                val postContent = Tools.optString(data, "content")
                val photoURL = Tools.optString(data, "photoURL")
                val timestamp = data.optLong("timestamp")
                val eventItem = data.optJSONObject("eventItem")
                // Without an "eventItem" object, eventItemId is 0 and eventItemName and eventItemType are null. An
                // eventItem without "id" also gives 0.
                val eventItemId = eventItem?.optLong("id") ?: 0L
                val eventItemName = eventItem?.let { Tools.optString(it, "name") }
                val eventItemType = eventItem?.let { Tools.optString(it, "type") }
                val postedOn = Tools.parseDateString(Tools.optString(data, "postedOn"), null, Date())
                val latestContentOn = Tools.parseDateString(Tools.optString(data, "latestContentOn"), null, Date())
                val isRemoved = data.optBoolean("isRemoved")

                val timelineDAO = ESApp.getInstance().daoSession!!.timelinePostDao
                val post = TimelinePost(id, postEventId, posterId,
                        postContent, photoURL, eventItemId, eventItemType,
                        eventItemName, postedOn, timestamp, latestContentOn,
                        0, 0, false,
                        isRemoved, false)

                // A timeline pull may already have stored this post, so an existing row with the
                // same ID is kept instead of inserted again.
                val alreadyPersisted = timelineDAO.queryBuilder().where(TimelinePostDao.Properties.Id.eq(id)).unique()
                if(alreadyPersisted != null) {
                    Timber.w("Database record already exists for newly-created timeline post; not adding again.")
                } else {
                    timelineDAO.insert(post)
                }

            } else {
                ESAccountManager.onAPIRequestFailed(context, networkResponse)
            }
            networkResponse

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to send timeline post to API")
            NetworkResponse(false)
        }

    }

	/**
	 * Blank passwords throw before the try, so this case reaches the caller as an exception.
	 */
	fun changePassword(context: Context, oldPass: String, newPass: String): NetworkResponse {
		if (oldPass.isBlank() || newPass.isBlank())
			throw IllegalArgumentException("Both old and new passwords are required.")

		try {
			val sessionValid = validateSession(context)
			val token = authToken?.token
			if (!sessionValid || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			val response = NetworkDelegate.changeESAccountPassword(context, token, oldPass, newPass)
			if (response.success) {
				// The stored password must follow the server, because acquireNewToken logs in with
				// it; if it cannot be updated here, the failure is only logged.
				val pref = context.getSharedPreferences("PALERMO_ACCOUNT", Context.MODE_PRIVATE)
				val info = getAccountInfo(context)
				if (pref != null && info != null) {
					info.password = newPass
					setAccountInfo(context, pref, info)
				} else {
					Timber.e("Failed to update password locally.")
				}
			} else {
				Timber.e("Failed to update password: ${response.statusCode}")
				onAPIRequestFailed(context, response)
			}

			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to update password")
		}
		return NetworkResponse(false)
	}

	fun postTimelineComment(context: Context, postId: String, content: String): NetworkResponse {
		try {
			val sessionValid = validateSession(context)
			val token = authToken?.token
			if (!sessionValid || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			// A new random ID is made for every call, so calling again sends a different request
			// ID.
			val requestId = UUID.randomUUID().toString()
			val response = NetworkDelegate.postTimelineComment(context, token, requestId, postId, content)
			if (response.success) {
				val responseData = response.data as? String
				if (responseData == null) {
					Timber.e("API indicated that the timeline comment was posted successfully, but we couldn't the parse response")
					return NetworkResponse(false)
				}

				val jo = JSONObject(responseData)
				val commentId = Tools.optString(jo, "id")
				val tmpPostId = Tools.optString(jo, "postID")
				// The poster ID comes from the nested poster object; without that object posterId
				// is null.
				val posterId = jo.optJSONObject("poster")?.let { Tools.optString(it, "userID") }
				val text = Tools.optString(jo, "content")
				val postedOn = Tools.optString(jo, "postedOn")
				val date = Tools.parseDateString(postedOn, null, Date())
				val isModeratorRemoved = jo.optBoolean("isRemoved")
				val tlCommentDao = ESApp.getInstance().daoSession.timelineCommentDao
				val entity = TimelineComment(commentId, tmpPostId, posterId, text, date, isModeratorRemoved, false)

				val nullable = tlCommentDao.queryBuilder().where(TimelineCommentDao.Properties.Id.eq(commentId)).unique()
				if (nullable != null)
					Timber.w("Database record already exists for newly-created timeline comment; not adding again.")
				else
					tlCommentDao.insert(entity)
			} else {
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to post timeline comment")
		}
		return NetworkResponse(false)
	}

	fun likeTimelinePost(context: Context, postId: String): NetworkResponse {
		try {
			val sessionValid = validateSession(context)
			val token = authToken?.token
			if (!sessionValid || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			// Nothing is written locally here; only the server is told.
			val response = NetworkDelegate.likeTimelinePost(context, token, postId)
			if (!response.success) {
				Timber.e("Failed to like timeline post: ${response.statusCode}")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to like timeline post")
		}
		return NetworkResponse(false)
	}

	fun unlikeTimelinePost(context: Context, postId: String): NetworkResponse {
		try {
			val sessionValid = validateSession(context)
			val token = authToken?.token
			if (!sessionValid || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			val response = NetworkDelegate.unlikeTimelinePost(context, token, postId)
			if (!response.success) {
				Timber.e("Failed to unlike timeline post: ${response.statusCode}")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to unlike timeline post")
		}
		return NetworkResponse(false)
	}

	fun reportTimelinePost(context: Context, postId: String, reason: String): NetworkResponse {
		try {
			val sessionValid = validateSession(context)
			val token = authToken?.token
			if (!sessionValid || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			// Nothing is stored locally; the reported flag on the post row is not changed here.
			val response = NetworkDelegate.reportTimelinePost(context, token, postId, reason)
			if (!response.success) {
				Timber.e("Failed to report timeline post: ${response.statusCode}")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to report timeline post")
		}
		return NetworkResponse(false)
	}

	fun reportTimelineComment(context: Context, commentId: String, reason: String): NetworkResponse {
		try {
			val sessionValid = validateSession(context)
			val token = authToken?.token
			if (!sessionValid || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			val response = NetworkDelegate.reportTimelineComment(context, token, commentId, reason)
			if (!response.success) {
				Timber.e("Failed to report timeline comment: ${response.statusCode}")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to report timeline comment")
		}
		return NetworkResponse(false)
	}

	fun deleteEmail(context: Context, email: String): NetworkResponse {
		try {
			val sessionValid = validateSession(context)
			val token = authToken?.token
			if (!sessionValid || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			// Only the server copy is deleted; emailAddresses keeps the address until
			// removeEmailAddress runs or the next profile parse replaces the set.
			val response = NetworkDelegate.deleteEmailAddress(context, token, email)
			if (!response.success) {
				Timber.e("Failed to delete email address: ${response.statusCode}")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to delete email address")
		}
		return NetworkResponse(false)
	}

	fun getOrganizationIdentities(context: Context, orgId: Long): NetworkResponse {
		try {
			val sessionValid = validateSession(context)
			val token = authToken?.token
			if (!sessionValid || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			val response = NetworkDelegate.getOrganizationIdentities(context, token, orgId)
			if (response.success) {
				val responseData = response.data as String
				// The parse result is ignored, so the server response is returned even if the
				// parse failed.
				parseOrgIdentities(orgId, JSONArray(responseData))
			} else {
				Timber.e("Failed to retrieve list of organization identities: ${response.statusCode}")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to retrieve list of organization identities")
		}
		return NetworkResponse(false)
	}

	fun getOrganizationIdentityAuthForm(context: Context, sourceId: Long): NetworkResponse {
		try {
			val sessionValid = validateSession(context)
			val token = authToken?.token
			if (!sessionValid || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			val response = NetworkDelegate.getOrganizationIdentityAuthForm(context, token, sourceId)
			if (!response.success) {
				Timber.e("Failed to retrieve identity auth form info: ${response.statusCode}")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to retrieve identity auth form info")
		}
		return NetworkResponse(false)
	}

	fun authenticateOrganizationIdentity(context: Context, sourceId: Long, orgId: Long, username: String?, password: String?, generic1: String?, generic2: String?): NetworkResponse {
		try {
			val sessionValid = validateSession(context)
			val token = authToken?.token
			if (!sessionValid || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			// The response body is treated as the org's complete identity list: parseOrgIdentities
			// deletes stored identities that are absent from it.
			var response = NetworkDelegate.addOrganizationIdentity(context, token, sourceId, username, password, generic1, generic2)
			if (response.success) {
				val responseData = response.data as? String ?: return NetworkResponse(false)
				// After the identities are stored, the organization details are fetched again
				// through ESApp.
				if (parseOrgIdentities(orgId, JSONArray(responseData))) {
					ESApp.getInstance().fetchOrganizationDetails(orgId, null)
				} else {
					Timber.e("Organization identity was authenticated successfully, but couldn't parse the response")
					response = NetworkResponse(false)
				}
			} else {
				Timber.e("Failed to authenticate organization identity")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to authenticate organization identity")
		}
		return NetworkResponse(false)
	}

	fun removeOrganizationIdentities(context: Context, orgId: Long, identityIds: List<String>): NetworkResponse {
		try {
			val sessionValid = validateSession(context)
			val token = authToken?.token
			if (!sessionValid || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			var response = NetworkDelegate.removeOrganizationIdentities(context, token, orgId, identityIds)
			if (response.success) {
				val responseData = response.data as? String ?: return NetworkResponse(false)
				if (parseOrgIdentities(orgId, JSONArray(responseData))) {
					ESApp.getInstance().fetchOrganizationDetails(orgId, null)
				} else {
					Timber.e("Organization identities were removed successfully, but couldn't parse the response")
					response = NetworkResponse(false)
				}
			} else {
				Timber.e("Failed to remove organization identities")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to remove organization identities")
		}
		return NetworkResponse(false)
	}

	fun relinkOrganizationIdentities(context: Context, orgId: Long, identityIds: List<String>): NetworkResponse {
		try {
			val sessionValid = validateSession(context)
			val token = authToken?.token
			if (!sessionValid || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			var response = NetworkDelegate.relinkOrganizationIdentities(context, token, orgId, identityIds)
			if (response.success) {
				val responseData = response.data as? String ?: return NetworkResponse(false)
				if (parseOrgIdentities(orgId, JSONArray(responseData))) {
					ESApp.getInstance().fetchOrganizationDetails(orgId, null)
				} else {
					Timber.e("Organization identities were re-linked successfully, but couldn't parse the response")
					response = NetworkResponse(false)
				}
			} else {
				Timber.e("Failed to re-link organization identities")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to re-link organization identities")
		}
		return NetworkResponse(false)
	}

    /**
     * Tells the server which events and organizations this device has selected, and stores the
     * participation and selected-org data it returns. performPostLoginTasks calls this right after
     * a login.
     */
    fun notifyAPIOfSelectedEventsAndOrgs(context: Context): NetworkResponse {
        try {
            val sessionValid = validateSession(context)
            val token = authToken?.token
            if (!sessionValid || token.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }
            val selectedEvents = ArrayList<Long>()
            val events = ESApp.instance.daoSession.eventDao.queryBuilder().where(EventDao.Properties.IsSelected.eq(true)).list()
            for (event in events) {
                if (!selectedEvents.contains(event.id)) {
                    selectedEvents.add(event.id)
                }
            }
            val selectedOrgs = ArrayList<Long>()
            val tenants = ESApp.instance.daoSession.selectedTenantDao.queryBuilder().where(SelectedTenantDao.Properties.IsActive.eq(true)).list()
            for (tenant in tenants) {
                if (!selectedOrgs.contains(tenant.tenantId)) {
                    selectedOrgs.add(tenant.tenantId)
                }
            }

            val response = NetworkDelegate.notifyAPIOfSelectedEventsAndOrgs(context, token, selectedEvents, selectedOrgs)
            if (response.success) {
                val json = JSONObject(response.data as String)

                // The response carries one participation row per event. Each is upserted on its
                // own, and a failing row does not stop the rest.
                val socialParticipationJSON = json.optJSONArray("socialParticipation")
                if (socialParticipationJSON != null) {
                    for (i in 0 until socialParticipationJSON.length()) {
                        socialParticipationJSON.optJSONObject(i)?.let { parseSocialParticipation(it) }
                    }
                } else Timber.w("Social participation was not present in server response to list of selected event IDs")

                val selectedOrgsJSON = json.optJSONArray("selectedOrgs")
                // A missing array is only logged; the result of parsing a present one is not
                // checked.
                val selectedOrgsParsed = selectedOrgsJSON?.let { parseSelectedTenants(it) }
                if (selectedOrgsParsed == null) Timber.w("Selected organizations were not present in server response to list of selected event IDs")
            } else {
                Timber.e("Failed to notify API of selected events on this device: ${response.statusCode}")
                onAPIRequestFailed(context, response)
            }
            return response
        } catch (e: Exception) {
            Timber.e(e, "Failed to update password")
        }
        return NetworkResponse(false)
    }

    /**
     * Missing booleans default to false and a missing eventID reads as 0; insertOrReplace writes
     * the row over any earlier one.
     */
    private fun parseSocialParticipation(json: JSONObject): Boolean {
        try {
            val eventID = json.optLong("eventID")
            val isApproved = json.optBoolean("isApproved", false)
            val directoryOption = json.optBoolean("directoryOption", false)
            val messagingOption = json.optBoolean("messagingOption", false)
            val showEmail = json.optBoolean("showEmail", false)
            val version = Tools.optString(json, "version")
            val updatedOn = Tools.parseDateString(Tools.optString(json, "updatedOn"), null, Date())
            val sp = SocialParticipation(eventID, isApproved, directoryOption, messagingOption, showEmail, updatedOn, version)
            ESApp.instance.daoSession.socialParticipationDao.insertOrReplace(sp)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to parse social participation data from server")
            return false
        }
        return true
    }

    private fun parseExternalIdentityProviders(json: JSONArray): Boolean {
        try {
            val externalIdentityProviders = ArrayList<ExternalIdentityProvider>()

            for (i in 0 until json.length()) {
                val eip = json.optJSONObject(i) ?: continue

                val name = Tools.optString(eip, "name")
                val auth = Tools.optString(eip, "auth")
                val provider = Tools.optString(eip, "provider")
                val helpURL = Tools.optString(eip, "helpURL")
                externalIdentityProviders.add(ExternalIdentityProvider(name, auth, provider, helpURL))
            }

            // The stored list is replaced as a whole: all providers are deleted, then the parsed
            // ones are inserted.
            ESApp.instance.daoSession.externalIdentityProviderDao.deleteAll()
            ESApp.instance.daoSession.externalIdentityProviderDao.insertOrReplaceInTx(externalIdentityProviders)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to parse external identity providers list from server")
            return false
        }
        return true
    }

    private fun parseOrgIdentities(orgID: Long, json: JSONArray): Boolean {
        try {
            val externalIdentities = ArrayList<OrgExternalIdentity>()

            // The range runs through json.length(); at that last index optJSONObject returns null
            // and the entry is skipped.
            for (i in 0..json.length()) {
                // Each entry has its own try, so one bad entry is logged and skipped.
                try {
                    val jsonObj = json.optJSONObject(i) ?: continue

                    val id = Tools.optString(jsonObj, "id")
                    val sourceID = jsonObj.optLong("sourceID")
                    val linkMethod = Tools.optString(jsonObj, "linkMethod")
                    val externalKey = Tools.optString(jsonObj, "externalKey")
                    val authIdentifier = Tools.optString(jsonObj, "authIdentifier")
                    val email = Tools.optString(jsonObj, "emailAddress")
                    val isActive = jsonObj.optBoolean("isActive")

                    externalIdentities.add(OrgExternalIdentity(id, sourceID, orgID, linkMethod, externalKey, authIdentifier, email, isActive))
                } catch (e: Exception) {
                    Timber.e(e, "Failed to parse org identity")
                }
            }

            val dao = ESApp.instance.daoSession.orgExternalIdentityDao
            dao.insertOrReplaceInTx(externalIdentities)
            Timber.v("Updated ${externalIdentities.size} identities for organization $orgID")

            val externalIdentityIds = ArrayList<String?>(externalIdentities.size)
            for (externalIdentity in externalIdentities) {
                externalIdentityIds.add(externalIdentity.id)
            }

            // After the upsert, rows of this org whose IDs were not in the response are deleted,
            // so the stored set matches the server's set for that org.
            val obsoleteIdentities = dao.queryBuilder()
                    .where(OrgExternalIdentityDao.Properties.TenantId.eq(orgID), OrgExternalIdentityDao.Properties.Id.notIn(externalIdentityIds))
                    .list()

            if (!obsoleteIdentities.isEmpty()) {
                Timber.w("Found ${obsoleteIdentities.size} obsolete identities for organization $orgID; removing")
                dao.deleteInTx(obsoleteIdentities)
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to parse org identity data from server")
            return false
        }
        return true
    }

    /**
     * Inserts or updates social posts in the local database.
     *
     * @param eventItemId Null if not associated with a snapshot-able feed.
     * @param postSet The data to be inserted/updated
     * @param markAffectedSnapshotsAsOutdated If true, snapshots for the same event will be updated
     * to be marked "outdated" if new posts are found.
     */
    fun insertOrUpdateTimelineData(context: Context, eventItemId: Long?, postSet: PackedTimelinePostSet, markAffectedSnapshotsAsOutdated: Boolean) {
        // Writes one page of timeline data in this order: event cursor and discontinuity, poster
        // profiles, posts with their comments and likes, snapshot outdated marks, then removal
        // flags.
        val timelinePosts = ArrayList<PackedTimelinePost>()
        val socialProfiles = ArrayList<SocialProfile>()
        val posts = ArrayList<TimelinePost>()
        val comments = ArrayList<TimelineComment>()
        val likes = ArrayList<TimelineLike>()
        val postIds = HashSet<String?>()

        val session = ESApp.instance.daoSession
        val eventDao = ESApp.instance.daoSession.eventDao

        postSet.posts?.let { timelinePosts.addAll(it) }
        postSet.posters?.let { socialProfiles.addAll(it) }
        var eventId: Long? = if (postSet.eventId.isPositive()) postSet.eventId else null

        if (eventId != null) {
            val event = eventDao.load(eventId)

            if (event != null) {
                // The event's cursor advances only for the event-wide feed; pages for a single
                // event item leave it alone.
                if (eventItemId == null || eventItemId == 0L) {
                    if (postSet.cursor.isPositive()) event.socialTimelineCursor = postSet.cursor
                }
                if (postSet.pageSize.isPositive())
                    event.socialTimelinePageSize = postSet.pageSize
                // Stored posts with a timestamp before the discontinuity are deleted. The delete
                // is filtered by this event's ID.
                if (postSet.discontinuity.isPositive()) {
                    Timber.v("API response indicates a discontinuity at ${postSet.discontinuity}")
                    event.lastSocialTimelineDiscontinuity = postSet.discontinuity
                    session.timelinePostDao.queryBuilder().where(TimelinePostDao.Properties.EventId.eq(eventId),
                            TimelinePostDao.Properties.Timestamp.lt(postSet.discontinuity)).buildDelete().executeDeleteWithoutDetachingEntities()
                }
                eventDao.update(event)

                // Keeps ESApp's selected event in step with the updated row.
                ESApp.instance.selectedEvent?.let {
                    if (it.id != null && it.id == eventId) ESApp.instance.selectedEvent = event
                }
            }
        }

        // Extract and maybe store the other content
        for (timelinePost in timelinePosts) {
            timelinePost.post?.let {
                posts.add(it)
                postIds.add(it.id)
            }
            timelinePost.comments?.let { comments.addAll(it) }
            timelinePost.likes?.let { likes.addAll(it) }
        }

        // Store the social profiles first
        if (!socialProfiles.isEmpty()) {
            // Without a positive eventId in the set, the first poster's eventId is used for the
            // profile lookups.
            if (eventId == null) eventId = socialProfiles.iterator().next().eventId

            // Check for directory entries or known social profiles before trying to store these fully.
            val existingIds = HashSet<String?>()
            val filteredProfiles = ArrayList<SocialProfile>()
            val existingProfiles = ESApp.instance.daoSession.socialProfileDao.queryBuilder().where(SocialProfileDao.Properties.EventId.eq(eventId)).list()
            val directoryEntries = ESApp.instance.daoSession.eventDirectoryEntryDao.queryBuilder().where(EventDirectoryEntryDao.Properties.EventId.eq(eventId),
                    EventDirectoryEntryDao.Properties.Type.eq("Profile")).list()
            // Profiles already known from SocialProfile rows or from Profile-type directory
            // entries are not overwritten, and a poster repeated within this page is stored only
            // once.
            for (existingProfile in existingProfiles) if (!existingProfile.userId.isNullOrBlank()) existingIds.add(existingProfile.userId)
            for (directoryEntry in directoryEntries) existingIds.add(directoryEntry.id)
            for (profile in socialProfiles) {
                if (profile.userId.isNullOrBlank() || existingIds.contains(profile.userId)) continue
                filteredProfiles.add(profile)
                existingIds.add(profile.userId)
            }

            if (filteredProfiles.isNotEmpty()) {
                ESApp.instance.daoSession.socialProfileDao.insertOrReplaceInTx(filteredProfiles)
            }
        }

        // Now, store the posts and like/comment data
        if (timelinePosts.isNotEmpty()) {
            // The comments and likes of the incoming posts are deleted before inserting, so each
            // post's lists are replaced by the server's instead of merged. Only posts in this page
            // are affected.
            session.timelineCommentDao.queryBuilder().where(TimelineCommentDao.Properties.TimelinePostId.`in`(postIds)).buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities()
            session.timelineLikeDao.queryBuilder().where(TimelineLikeDao.Properties.TimelinePostId.`in`(postIds)).buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities()
            session.timelinePostDao.insertOrReplaceInTx(posts)
            session.timelineCommentDao.insertOrReplaceInTx(comments)
            session.timelineLikeDao.insertOrReplaceInTx(likes)
        }

        if (markAffectedSnapshotsAsOutdated) {
            // Identify posts that were newly created by the user (from within this app).
            // When we find local posts, we need to remove the ID from the pending timeline
            // posts set so that we don't check on them again until the user posts something
            // new on this device.
            val pendingTimelinePostIds = SettingsManager.getPendingTimelinePostIds(context, eventId)
            val postIdsToMarkAsOutdated = HashSet<String?>() // Which timeline post IDs need to be checked against snapshots?
            val affectedItemIds = HashSet<Long?>() // Which event item IDs have affected snapshots?
            val remainingPendingPostIds = HashSet<String>(pendingTimelinePostIds)
            var locatedLocalPost = false // Did we find at least 1 locally-posted post?

            // Example: pending IDs {a}, and this page holds post a and post b on item 7. a is
            // removed from the pending set and not marked; b is marked, so snapshots of this event
            // with a null or 0 item, or with item 7, become outdated.
            for (post in posts) {
                if (pendingTimelinePostIds.contains(post.id)) {
                    remainingPendingPostIds.remove(post.id)
                    locatedLocalPost = true
                    continue
                }

                postIdsToMarkAsOutdated.add(post.id)
                if (post.eventItemId.isPositive()) affectedItemIds.add(post.eventItemId)
            }

            if (postIdsToMarkAsOutdated.isNotEmpty()) {
                val queryBuilder = session.timelineSnapshotDao.queryBuilder().where(TimelineSnapshotDao.Properties.EventId.eq(eventId))
                queryBuilder.whereOr(TimelineSnapshotDao.Properties.EventItemId.isNull,
                        TimelineSnapshotDao.Properties.EventItemId.eq(0L), TimelineSnapshotDao.Properties.EventItemId.`in`(affectedItemIds))
                val affectedSnapshots = queryBuilder.list()
                for (snapshot in affectedSnapshots) snapshot.isOutdated = true
                session.timelineSnapshotDao.updateInTx(affectedSnapshots)
            }

            // The pending IDs are rewritten only when a local post was found; otherwise they stay
            // as stored.
            if (locatedLocalPost) SettingsManager.setPendingTimelinePostIds(context, eventId, remainingPendingPostIds)
        }

        // Removed posts are flagged, not deleted, in both the post table and the snapshot post
        // table.
        if (postSet.removedPostIds?.isNotEmpty() == true) {
            val removedPostIds = postSet.removedPostIds ?: HashSet()
            val posts = session.timelinePostDao.queryBuilder().where(TimelinePostDao.Properties.Id.`in`(removedPostIds)).list()
            for (post in posts)
                post.isRemoved = true
            session.timelinePostDao.updateInTx(posts)

            val snapshotPosts = session.timelineSnapshotPostDao.queryBuilder().where(TimelineSnapshotPostDao.Properties.PostId.`in`(removedPostIds)).list()
            for (snapshotPost in snapshotPosts)
                snapshotPost.isRemoved = true
            session.timelineSnapshotPostDao.updateInTx(snapshotPosts)
        }
    }

    /**
     * Stores a pack of conversations: it adds placeholder profiles for unknown other users,
     * handles discontinuities, sets read flags, advances cursors and upserts all messages. It
     * returns success unless an exception escapes to the caller.
     */
    private fun insertOrUpdateMessages(context: Context, conversationPack: PackedConversationSet, organizationId: Long?, eventId: Long?, userId: String?): NetworkResponse {
        val messageDao = ESApp.instance.daoSession?.messageDao

        val conversations = conversationPack.conversations
        val allMessages = ArrayList<Message>()
        val socialProfileDao = ESApp.instance.daoSession?.socialProfileDao
        val knownSocialProfileIds = HashSet<String>()
        val newSocialProfiles = ArrayList<SocialProfile>()
        // Tools.locateEventUserProfilesList looks up the known event profiles, narrowed to the
        // event and to the user when these are given.
        val eventUserProfiles = Tools.locateEventUserProfilesList(
                ESApp.instance.daoSession,
                if (eventId.isPositive()) eventId else null,
                if (!userId.isNullOrBlank()) listOf<String>(userId!!) else null)
        val tenantSocialProfileDao = ESApp.instance.daoSession?.tenantSocialProfileDao
        val knownTenantSocialProfileIds = HashSet<String>()
        val newTenantSocialProfiles = ArrayList<TenantSocialProfile>()
        // The organization profile query takes one of four shapes: by org and user, by org, by
        // user, or every row when neither is given.
        val organizationUserProfiles = ( if (organizationId.isPositive()) {
            if (userId.isNullOrBlank()) {
                tenantSocialProfileDao!!.queryBuilder().where(TenantSocialProfileDao.Properties.TenantId.eq(organizationId)).list()
            } else {
                tenantSocialProfileDao!!.queryBuilder().where(
                        TenantSocialProfileDao.Properties.TenantId.eq(organizationId),
                        TenantSocialProfileDao.Properties.UserId.eq(userId)
                ).list()
            }
        } else {
            if (userId.isNullOrBlank()) {
                tenantSocialProfileDao!!.loadAll()
            } else {
                tenantSocialProfileDao!!.queryBuilder().where(TenantSocialProfileDao.Properties.UserId.eq(userId)).list()
            }
        } )

        for (profile in eventUserProfiles) {
            knownSocialProfileIds.add(profile.profile.id)
        }
        for (profile in organizationUserProfiles) {
            knownTenantSocialProfileIds.add(profile.userId)
        }

        if (conversations.isNotEmpty()) {
            for (convo in conversations) {
                if (convo.otherUserId.isNullOrBlank()) {
                    Timber.e("No other user ID specified for conversation!")
                } else {
                    allMessages.addAll(convo.messages)

                    if (convo.discontinuity.isPositive()) {
                        // Remove any local messages that we may have for this conversation. There has been a
                        // discontinuity and any existing messages are now out of date.

                        if (!userId.isNullOrBlank() && (eventId.isPositive() || organizationId.isPositive())) {
                            // Only a single-user request with a context deletes messages. An event
                            // request removes that user's messages in the event; an org request
                            // removes them in the org where EventId is null or 0. Account-wide or
                            // context-free packs never delete.
                            val discontinuedMessages = messageDao!!.queryBuilder().where(MessageDao.Properties.OtherPartyId.eq(userId))
                            if (eventId.isPositive()) {
                                discontinuedMessages.where(MessageDao.Properties.EventId.eq(eventId))
                            } else {
                                discontinuedMessages.where(MessageDao.Properties.TenantId.eq(organizationId)).
                                whereOr(MessageDao.Properties.EventId.isNull, MessageDao.Properties.EventId.eq(0L))
                            }

                            discontinuedMessages.buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities()
                        }
                    }

                    // If there are any outgoing messages in the pack, pluck out the last one and set
                    // LAST_OUTGOING_MSG_TIMESTAMP. As messages get inserted to the DAO, isRead will be set to true
                    // for all prior messages.
                    var highestTimestamp: Long = 0
                    var latestOutgoingMessage: Message? = null
                    // Keeps the newest outgoing message. Example: outgoing at 300, incoming at
                    // 400, outgoing at 350 gives 350, because incoming messages never update the
                    // maximum.
                    for (message in convo.messages) {
                        if (highestTimestamp < message.timestamp) {
                            if (message.isOutgoing == true) {
                                highestTimestamp = message.timestamp
                                latestOutgoingMessage = message
                            }
                        }
                    }

                    if (highestTimestamp > 0 && latestOutgoingMessage != null) {
                        // Saved before the read-flag loop below, so messages in this same pack
                        // that are older than this timestamp are marked read there.
                        SettingsManager.setLastOutgoingMessageTimestamp(context, latestOutgoingMessage.eventId, latestOutgoingMessage.otherPartyId, highestTimestamp)
                    }

                    // Unknown other users get a placeholder profile. Event conversations produce a
                    // SocialProfile, otherwise a positive tenant ID produces a
                    // TenantSocialProfile, and each user is added only once per call.
                    if (convo.eventId.isPositive() && !knownSocialProfileIds.contains(convo.otherUserId)) {
                        newSocialProfiles.add(SocialProfile(
                                convo.otherUserId,
                                convo.eventId,
                                null,
                                convo.otherUserId,
                                null,
                                convo.otherUserEmailHash,
                                convo.otherUserGivenName,
                                convo.otherUserFamilyName,
                                convo.otherUserTitle,
                                convo.otherUserOrganization,
                                null,
                                null,
                                null,
                                convo.otherUserPictureUrl,
                                null,
                                null,
                                null,
                                true,
                                false,
                                true,
                                null))

                        knownSocialProfileIds.add(convo.otherUserId!!)
                    } else if (convo.tenantId.isPositive() && !knownTenantSocialProfileIds.contains(convo.otherUserId)) {
                        newTenantSocialProfiles.add(TenantSocialProfile(
                                null, // id
                                convo.otherUserId, // userId
                                convo.tenantId, // tenantId
                                convo.otherUserEmailHash, // emailHash
                                convo.otherUserGivenName, // givenName
                                convo.otherUserFamilyName, // familyName
                                convo.otherUserTitle, // title
                                convo.otherUserOrganization, // organization
                                convo.otherUserPictureUrl, // profile picture URL
                                null,
                                true,
                                false,
                                false,
                                null
                        ))

                        knownTenantSocialProfileIds.add(convo.otherUserId!!)
                    }
                }
            }
        }

        // Store the social profiles
        if (!newSocialProfiles.isEmpty()) {
            socialProfileDao!!.insertOrReplaceInTx(newSocialProfiles)
        }
        if (!newTenantSocialProfiles.isEmpty()) {
            tenantSocialProfileDao!!.insertOrReplaceInTx(newTenantSocialProfiles)
        }

        // Collect the IDs of the messages that are already stored locally
        val existingMessages = messageDao!!.loadAll()
        val messageIds = HashSet<String>()
        for (message in existingMessages) {
            if (!messageIds.contains(message.id)) {
                messageIds.add(message.id)
            }
        }

        // If any of the messages have the as-read flag set to true, we want to ensure that flag is set for
        // any messages that we're still waiting on confirmation that they've been marked as read on the
        // server. Otherwise, we'll see a flicker where they appear on the list as-new and then revert back to
        // being as read.
        val readMessageIds = HashSet<String>()
        // Collects the local read flags for the same context and user, so a read marked locally
        // survives a pack that still lists the message as unread.
        val messageQueryBuilder = messageDao!!.queryBuilder().where(MessageDao.Properties.IsRead.eq(true))
        if (eventId != null && eventId != 0L) {
            messageQueryBuilder.where(MessageDao.Properties.EventId.eq(eventId))
        } else if (organizationId != null && organizationId != 0L) {
            messageQueryBuilder.where(MessageDao.Properties.TenantId.eq(organizationId))
        }
        if (!userId.isNullOrBlank()) {
            messageQueryBuilder.where(MessageDao.Properties.OtherPartyId.eq(userId))
        }
        val readMessages = messageQueryBuilder.list()
        for (readMessage in readMessages) {
            if (!readMessageIds.contains(readMessage.id)) {
                readMessageIds.add(readMessage.id)
            }
        }
        // Update the read flags and collect the new incoming unread messages
        val newMessages = ArrayList<Message>()
        for (message in allMessages) {
            val newTimestamp = message.timestamp
            // Example: the last outgoing timestamp is 500 for this event and other party. An
            // incoming message at 450 becomes read; one at 600 keeps the flag from the pack.
            if (newTimestamp < SettingsManager.getLastOutgoingMessageTimestamp(context, message.eventId, message.otherPartyId)) {
                // If this is older than the latest outgoing message from the device's user, it must be a read
                // message regardless of what the pack told us
                message.isRead = true
            }
            if (message.isOutgoing == true || readMessageIds.contains(message.id)) {
                message.isRead = true
            }
            if (message.isOutgoing != true && !messageIds.contains(message.id) && !readMessageIds.contains(message.id) && message.isRead != true) {
                newMessages.add(message)
            }
        }
        newMessages.sortWith(Comparator { lh, rh -> compareSentOnDescending(lh, rh) })
        // If a current-through time was provided in the conversation pack, store it if this was not a request
        // for a specific user
        if (userId.isNullOrBlank() && conversationPack.currentThrough.isPositive()) {
            // Cursors advance only for context-wide requests: per event, else per org, else under
            // the account-wide key.
            conversationPack.currentThrough?.let { currentThrough ->
                if (eventId != null && eventId.isPositive()) {
                    ESAccountManager.setLatestEventMessageTimestamp(context, eventId, currentThrough)
                } else if (organizationId != null && organizationId.isPositive()) {
                    ESAccountManager.setLatestOrgMessageTimestamp(context, organizationId, currentThrough)
                } else {
                    ESAccountManager.setLatestMessageTimestamp(context, currentThrough)
                }
            }
        }
        // Upserted after all flags are set, so the stored rows carry the adjusted read flags.
        messageDao!!.insertOrReplaceInTx(allMessages)

        return NetworkResponse(true)
    }

    /**
     * Reversing the arguments sorts newest first.
     */
    private fun compareSentOnDescending(lh: Message, rh: Message) : Int {
        return rh.sentOn.compareTo(lh.sentOn)
    }

    /**
     * Fetches the message history for the specified event from the local database and creates conversation
     * threads from those messages.
     * @param eventId the ID of the event to retrieve the messages from.
     * @return a list of the loaded conversations.
     */
    fun getConversationsForEvent(eventId: Long) : List<Conversation> {
        val messageDao = ESApp.instance.daoSession?.messageDao
        val messageConversations = ArrayList<Conversation>()
        val messages = messageDao!!.queryBuilder().where(MessageDao.Properties.EventId.eq(eventId)).list()

        val userIds = ArrayList<String>()
        // Groups the event's messages by other party in query order; each conversation takes its
        // profile from its first message.
        for (message in messages) {
            if (message.otherPartyId != null) {
                if (!userIds.contains(message.otherPartyId)) {
                    // If a conversation hasn't been created for this user ID, create a new one
                    userIds.add(message.otherPartyId)
                    // The user ID is recorded even when no conversation is created, so later
                    // messages from that user take the branch below, find no match and try to
                    // create one again.
                    val newConvo = createNewConversationFromMessage(message, false)
                    if (newConvo != null) {
                        messageConversations.add(newConvo)
                    }
                } else {
                    // If a conversation with this user already exists, add the message to their conversation
                    var matchedConversation: Conversation? = null
                    var conversationIndex = 0
                    // Linear search through the conversations for the matching user.
                    for (conversation in messageConversations) {
                        try {
                            if (conversation.otherUserProfile?.userId == message.otherPartyId) {
                                matchedConversation = conversation
                                conversationIndex = messageConversations.indexOf(conversation)
                                break
                            }
                        } catch (ex: Exception) {
                            Timber.e(ex, "Unable to add message to conversation")
                        }
                    }

                    if (matchedConversation != null) {
                        matchedConversation.messages.add(message)
                        // The latest timestamp and the unread count are updated as messages are
                        // added; a null isRead counts as unread.
                        if (message.sentOn.after(matchedConversation.latestMessageTimestamp)) {
                            matchedConversation.latestMessageTimestamp = message.sentOn
                        }
                        if (message.isRead != true) {
                            matchedConversation.unreadMessageCount++
                        }

                        // Update the list
                        messageConversations[conversationIndex] = matchedConversation
                    } else {
                        val newConvo = createNewConversationFromMessage(message, false)
                        if (newConvo != null) {
                            messageConversations.add(newConvo)
                        }
                    }
                }
            } else {
                Timber.e("OtherPartyID was null for message ID " + message.id)
            }
        }

        // Remove any conversations that did not have an associated profile
        return messageConversations.filter({ it.otherUserProfile != null })
    }

    /**
     * Fetches the message history for the specified organization from the local database and creates
     * conversation threads from those messages.
     * @param orgId the ID of the organization to retrieve the messages from.
     * @return a list of the loaded conversations.
     */
    fun getConversationsForOrg(orgId: Long) : List<Conversation> {
        val messageDao = ESApp.instance.daoSession?.messageDao
        val messageConversations = ArrayList<Conversation>()
        val eventDao = ESApp.instance.daoSession?.eventDao
        // Org conversations include messages with this tenant and no event, plus messages from any
        // of the org's events.
        val organizationEvents = eventDao!!.queryBuilder().where(EventDao.Properties.TenantId.eq(orgId)).list()
        val recordedEventIds = HashSet<Long>()
        for (event in organizationEvents) {
            recordedEventIds.add(event.id)
        }
        val messageQueryBuilder = messageDao!!.queryBuilder()
        // Get the messages that are associated with the organization, but not with any event
        val orgMessagesQueryBuilder = messageQueryBuilder.and(MessageDao.Properties.TenantId.eq(orgId), MessageDao.Properties.EventId.isNull)

        // As well as any messages associated with the organization's events
        messageQueryBuilder.whereOr(orgMessagesQueryBuilder, MessageDao.Properties.EventId.`in`(recordedEventIds))

        val messages = messageQueryBuilder.list()

        val userIds = ArrayList<String>()
        for (message in messages) {
            if (message.otherPartyId != null) {
                if (!userIds.contains(message.otherPartyId)) {
                    // If a conversation hasn't been created for this user ID, create a new one
                    val newConvo = createNewConversationFromMessage(message, true)
                    // Unlike the event version, the user ID is recorded only after a conversation
                    // is created.
                    if (newConvo != null) {
                        userIds.add(message.otherPartyId)
                        messageConversations.add(newConvo)
                    }
                } else {
                    // If a conversation with this user already exists, add the message to their conversation
                    var matchedConversation: Conversation? = null
                    var conversationIndex = 0
                    for (conversation in messageConversations) {
                        try {
                            if (conversation.otherUserProfile?.userId == message.otherPartyId) {
                                matchedConversation = conversation
                                conversationIndex = messageConversations.indexOf(conversation)
                                break
                            }
                        } catch (ex: Exception) {
                            Timber.e(ex, "Unable to add message to conversation")
                        }
                    }

                    if (matchedConversation != null) {
                        matchedConversation.messages.add(message)
                        if (message.sentOn.after(matchedConversation.latestMessageTimestamp)) {
                            matchedConversation.latestMessageTimestamp = message.sentOn
                        }
                        if (message.isRead != true) {
                            matchedConversation.unreadMessageCount++
                        }
                        messageConversations[conversationIndex] = matchedConversation
                    } else {
                        val newConvo = createNewConversationFromMessage(message, true)
                        if (newConvo != null) {
                            messageConversations.add(newConvo)
                        }
                    }
                }
            } else {
                Timber.e("OtherPartyID was null for message ID " + message.id)
            }
        }

        return messageConversations
    }

    /**
     * Finds a profile for the other party: the tenant profile first, when includeTenantProfile is
     * set and the tenant ID is positive; then the event profile; then, within the event branch
     * only, the tenant profile again. Returns null when none is found, and callers skip that
     * conversation.
     */
    private fun createNewConversationFromMessage(msg: Message, includeTenantProfile: Boolean) : Conversation? {
        val daoSession = ESApp.instance.daoSession
        val newConversation = Conversation()
        val messages = ArrayList<Message>()
        messages.add(msg)
        newConversation.messages = messages
        var userProfile: SocialProfileContainer? = null

        if (includeTenantProfile && msg.tenantId.isPositive()) {
            try {
                // greenDAO's unique throws when more than one row matches, and the catch treats
                // that case as no profile.
                val primaryTenantProfile = daoSession?.tenantSocialProfileDao?.queryBuilder()
                        ?.where(TenantSocialProfileDao.Properties.UserId.eq(msg.otherPartyId),
                                TenantSocialProfileDao.Properties.TenantId.eq(msg.tenantId))?.unique()

                userProfile = if (primaryTenantProfile != null) SocialProfileContainer(primaryTenantProfile) else null
            } catch (ex: Exception) {
                userProfile = null
                Timber.e("createNewConversationFromMessages: Failed to load organization user profile")
            }
        }

        if (userProfile == null && msg.eventId.isPositive()) {
            try {
                val profile = Tools.locateEventUserProfile(daoSession, msg.eventId!!, msg.otherPartyId)
                userProfile = if (profile != null) SocialProfileContainer(profile) else null
            } catch (ex: Exception) {
                Timber.e("createNewConversationFromMessages: Failed to load event user profile")
            }

            if (userProfile == null && msg.tenantId.isPositive()) {
                try {
                    val primaryTenantProfile = daoSession?.tenantSocialProfileDao?.queryBuilder()
                            ?.where(TenantSocialProfileDao.Properties.UserId.eq(msg.otherPartyId),
                                    TenantSocialProfileDao.Properties.TenantId.eq(msg.tenantId))?.unique()

                    if (primaryTenantProfile != null) {
                        userProfile = SocialProfileContainer(primaryTenantProfile)
                    }
                } catch (daoEx: DaoException) {
                    Timber.e("createNewConversationFromMessages: Failed to load organization user profile")
                }
            }
        }

        if (userProfile != null) {
            newConversation.otherUserProfile = userProfile
            newConversation.latestMessageTimestamp = msg.sentOn
            // A new conversation counts its first message as unread unless isRead is true.
            newConversation.unreadMessageCount = if (msg.isRead == true) 0 else 1
        } else {
            // If the profile was not found by this point, we'll skip this conversation
            Timber.e("No social profile was found in createNewConversationFromMessage for user id " + msg.otherPartyId)
            return null
        }

        return newConversation
    }

    /**
     * Returns the live values view of the map.
     */
    fun getEmailAddresses(): Collection<ESEmailAddress> {
        return emailAddresses.values
    }

    /**
     * Only the local map changes; deleteEmail removes the address on the server.
     */
    fun removeEmailAddress(emailAddress: String) {
        if (emailAddress.isBlank()) throw IllegalArgumentException("The supplied email address was invalid.")
        emailAddresses.remove(emailAddress)
    }

    /**
     * ConcurrentHashMap.get throws NullPointerException for a null key, and the catch turns a null
     * address into false.
     */
    fun isEmailAddressVerified(emailAddress: String?): Boolean {
        var verified = false
        try {
            val address = emailAddresses[emailAddress]
            if (address != null) {
                verified = address.isVerified
            }
        } catch (e: Exception) {
            Timber.e(
                e,
                "Unable to check if email address " + emailAddress + " is verified"
            )
        }

        return verified
    }

    /**
     * Blank or null hashes are never favorites; the check uses only the in-memory table.
     */
    fun isFavoriteEmailHash(emailHash: String?): Boolean {
        return !emailHash.isNullOrBlank() && favoriteEmailHashes.containsKey(emailHash)
    }

    /**
     * Writes the favorite with the modified flag so that updateProfile uploads it, then updates
     * the lookup map at once, so lookups see the change before the upload.
     */
    fun setIsFavoriteEmailHash(emailHash: String, isFavorite: Boolean) {
        if (emailHash.isBlank()) throw IllegalArgumentException("Email address hash is required")

        val favoriteDao = ESApp.getInstance().daoSession.favoritePersonDao
        // unique throws if more than one row has this hash.
        var fp = favoriteDao.queryBuilder().where(FavoritePersonDao.Properties.EmailHash.eq(emailHash)).unique()
        if (fp == null) {
            fp = FavoritePerson(emailHash, isFavorite, Date(), true)
        } else {
            fp.isActive = isFavorite
            fp.updatedOn = Date()
            fp.isModified = true
        }
        favoriteDao.insertOrReplace(fp)

        if (isFavorite) favoriteEmailHashes[emailHash] = false
        else favoriteEmailHashes.remove(emailHash)
    }

    fun isMutedUserId(userId: String): Boolean {
        return !userId.isBlank() && mutedUserIds.containsKey(userId)
    }

    /**
     * Muting needs a display name for a new row; unmuting needs an existing row, otherwise it
     * throws IllegalStateException. An existing row keeps its old name.
     */
    fun setIsMuted(userId: String, name: String?, isMuted: Boolean) {
        if (userId.isBlank()) throw IllegalArgumentException("User ID is required")
        if (isMuted && name.isNullOrBlank()) throw IllegalArgumentException("When muting, display name is required")

        val mutedDao = ESApp.getInstance().daoSession.mutedUserDao
        var mu = mutedDao.queryBuilder().where(MutedUserDao.Properties.UserId.eq(userId)).unique()
        if (mu == null && isMuted)
            mu = MutedUser(userId, name, true, Date(), true)
        else if (mu != null){
            mu.isActive = isMuted
            mu.updatedOn = Date()
            mu.isModified = true
        }else
            throw IllegalStateException("Attempted to unmute user $userId, but no MutedUser record exists.")

        // The row is marked modified, so updateProfile picks it up for upload.
        mutedDao.insertOrReplace(mu)

        if (isMuted) mutedUserIds[userId] = false
        else mutedUserIds.remove(userId)
    }

    /**
     * Returns the isApproved flag of the event's stored SocialParticipation row; a missing row or
     * an exception gives false.
     */
    fun isApprovedForSocialFeatures(eventId: Long): Boolean {
        var approved = false
        try {
            // The built query is kept across calls for the same event. forCurrentThread below
            // gives the instance for the calling thread, since greenDAO ties built queries to the
            // thread that built them.
            if (this.socialParticipation == null || this.socialParticipationEventId == null || eventId != this.socialParticipationEventId) {
                this.socialParticipation = ESApp.getInstance().daoSession.socialParticipationDao.queryBuilder()
                    .where(SocialParticipationDao.Properties.EventId.eq(eventId)).build()
                this.socialParticipationEventId = eventId
            }
            approved = this.socialParticipation?.forCurrentThread()?.unique()?.isApproved ?: false
        }catch (e: Exception) {
            Timber.e("Unable to load social participation status")
            // Dropping the cached query makes the next call build it again.
            this.socialParticipation = null
        }
        return approved
    }

    /**
     * A blank role ID grants access. Otherwise the user needs a UserRole row with that role for
     * the event, the org, or both when both are given.
     */
    fun canAccessResource(eventId: Long?, orgId: Long?, accessRoleId: String?): Boolean {
        if (accessRoleId.isNullOrBlank()) return true
        if (eventId == null && orgId == null) {
            Timber.e("No event or organization was specified in order to check the user's access permissions.")
            return false
        }
        val query = ESApp.getInstance().daoSession.userRoleDao.queryBuilder()
            .where(UserRoleDao.Properties.RoleId.eq(accessRoleId))
        if (eventId != null) query.where(UserRoleDao.Properties.EventId.eq(eventId))
        if (orgId != null) query.where(UserRoleDao.Properties.TenantId.eq(orgId))
        return query.buildCount().forCurrentThread().count() > 0
    }

    /**
     * Returns 0 when no cursor has been stored yet.
     */
    private fun getLatestMessageTimestamp(context: Context): Long {
        return context.getSharedPreferences(
            "PALERMO_ACCOUNT",
            Context.MODE_PRIVATE
        ).getLong(
            "ESPROFILELATESTMESSAGE", 0
        )
    }

    /**
     * Written by insertOrUpdateMessages only for account-wide packs with a positive
     * currentThrough.
     */
    private fun setLatestMessageTimestamp(context: Context, timestamp: Long) {
        val editor = context.getSharedPreferences("PALERMO_ACCOUNT", Context.MODE_PRIVATE).edit()
        editor.putLong("ESPROFILELATESTMESSAGE", timestamp)
        editor.apply()
    }

    /**
     * Example: eventId 42 uses the key ESPROFILELATESTMESSAGE_42 and org 42 uses
     * ESPROFILELATESTMESSAGE_ORG_42, so event and org cursors never share a key.
     */
    private fun getLastEventMessageTimestamp(context: Context, eventId: Long): Long {
        return context.getSharedPreferences("PALERMO_ACCOUNT", Context.MODE_PRIVATE)
            .getLong("ESPROFILELATESTMESSAGE_" + eventId, 0)
    }

    private fun setLatestEventMessageTimestamp(context: Context, eventId: Long, timestamp: Long) {
        val editor = context.getSharedPreferences("PALERMO_ACCOUNT", Context.MODE_PRIVATE).edit()
        editor.putLong("ESPROFILELATESTMESSAGE_" + eventId, timestamp)
        editor.apply()
    }

    private fun getLastOrgMessageTimestamp(context: Context, orgId: Long): Long {
        return context.getSharedPreferences("PALERMO_ACCOUNT", Context.MODE_PRIVATE)
            .getLong("ESPROFILELATESTMESSAGE_ORG_" + orgId, 0)
    }

    private fun setLatestOrgMessageTimestamp(context: Context, orgId: Long, timestamp: Long) {
        val editor = context.getSharedPreferences("PALERMO_ACCOUNT", Context.MODE_PRIVATE).edit()
        editor.putLong("ESPROFILELATESTMESSAGE_ORG_" + orgId, timestamp)
        editor.apply()
    }

    /**
     * Loads the UserProfile row by the stored account id; null when logged out or when no id is
     * stored.
     */
    fun getMyProfile(context: Context): UserProfile? {
        if (!this.isLoggedIn(context)) return null

        val accountInfo = this.getAccountInfo(context)
        var profile: UserProfile? = null
        if (accountInfo != null && !accountInfo.id.isNullOrBlank()) {
            profile = ESApp.getInstance().daoSession.userProfileDao.load(accountInfo.id)
        }
        return profile
    }

    // Pushes locally modified favorites, mutes and selected orgs if there are any,
    // otherwise refreshes the profile from the API.
    fun updateProfile(context: Context, taskId: UUID?) {
        // An incomplete or invalidated token ends the call at once and reports taskId finished, so
        // the caller's tracking does not wait.
        val authToken = if (this.isLoggedIn(context)) this.authToken else null
        if (authToken == null || !authToken.isComplete() || authToken.isInvalidated()) {
            ESApp.getInstance().updateTaskFinished(taskId)
            return
        }
        val apiKey = authToken.token

        val daoSession = ESApp.getInstance().daoSession
        // The queries are kept in fields so updateSelectedOrgs can reuse modifiedSelectedTenants;
        // forCurrentThread returns the instance for the calling thread.
        this.modifiedFavorites = daoSession.favoritePersonDao.queryBuilder()
            .where(FavoritePersonDao.Properties.IsModified.eq(true)).build()
        this.modifiedMutes = daoSession.mutedUserDao.queryBuilder()
            .where(MutedUserDao.Properties.IsModified.eq(true)).build()
        this.modifiedSelectedTenants = daoSession.selectedTenantDao.queryBuilder()
            .where(SelectedTenantDao.Properties.IsModified.eq(true)).build()

        val favorites = this.modifiedFavorites?.forCurrentThread()?.list()
        val mutes = this.modifiedMutes?.forCurrentThread()?.list()
        val selections = this.modifiedSelectedTenants?.forCurrentThread()?.list()

        // With nothing modified, the profile is refreshed from the server instead. When there are
        // local changes, the refresh waits until the push task succeeds, which then starts it.
        if (favorites.isNullOrEmpty() && mutes.isNullOrEmpty() && selections.isNullOrEmpty()) {
            if (this.refreshProfileFromAPITask == null
                || this.refreshProfileFromAPITask!!.status !== AsyncTask.Status.RUNNING
            ) {
                refreshProfileFromAPITask =
                    RefreshProfileFromAPITask(WeakReference(context), taskId)
                refreshProfileFromAPITask!!.execute()
            } else {
                // A running task of the same kind means this request is dropped, and its taskId is
                // reported finished at once.
                ESApp.getInstance().updateTaskFinished(taskId)
            }
        } else {
            if (this.pushProfileChangesToAPITask == null
                || this.pushProfileChangesToAPITask!!.status !== AsyncTask.Status.RUNNING
            ) {
                pushProfileChangesToAPITask =
                    PushProfileChangesToAPITask(WeakReference(context), taskId, apiKey, favorites, mutes, selections)
                pushProfileChangesToAPITask!!.execute()
            } else {
                ESApp.getInstance().updateTaskFinished(taskId)
            }
        }
    }

    /**
     * Starts the background message fetch unless one is running; taskId is reported finished right
     * away when logged out or already fetching.
     */
    fun fetchAllMessages(context: Context, taskId: UUID?) {
        if (!this.isLoggedIn(context)) {
            ESApp.getInstance().updateTaskFinished(taskId)
            return
        }
        if (this.fetchAllMessagesTask == null || this.fetchAllMessagesTask!!.status !== AsyncTask.Status.RUNNING) {
            this.fetchAllMessagesTask = FetchAllMessagesTask(WeakReference(context), taskId)
            this.fetchAllMessagesTask!!.execute()
        } else {
            ESApp.getInstance().updateTaskFinished(taskId)
        }
    }

    /**
     * One task field serves every org, so a request for another org while a fetch is running is
     * dropped.
     */
    fun fetchOrganizationAnnouncements(context: Context, orgId: Long) {
        if (this.fetchOrganizationAnnouncementsTask == null || this.fetchOrganizationAnnouncementsTask!!.status !== AsyncTask.Status.RUNNING) {
            this.fetchOrganizationAnnouncementsTask =
                FetchOrganizationAnnouncementsTask(WeakReference(context), orgId)
            this.fetchOrganizationAnnouncementsTask!!.execute()
        }
    }

    /**
     * Same single-task rule as for announcements; a skipped request is not retried.
     */
    fun fetchKnownContacts(context: Context, orgId: Long) {
        if (this.fetchKnownContactsTask == null || this.fetchKnownContactsTask!!.status !== AsyncTask.Status.RUNNING) {
            this.fetchKnownContactsTask = FetchKnownContactsTask(WeakReference(context), orgId)
            this.fetchKnownContactsTask!!.execute()
        }
    }

    fun updateSelectedOrgs(context: Context) {
        if (!this.isLoggedIn(context)) return

        // Uses the query built by the last updateProfile call; before that call has run, this
        // returns at once.
        val selections = this.modifiedSelectedTenants?.list() ?: return

        if (selections.isNotEmpty()) {
            if (this.pushSelectedOrgsToAPITask == null || this.pushSelectedOrgsToAPITask!!.status !== AsyncTask.Status.RUNNING) {
                pushSelectedOrgsToAPITask =
                    PushSelectedOrgsToAPITask(WeakReference(context), selections)
                pushSelectedOrgsToAPITask!!.execute()
            }
        }
    }

    /**
     * Uploads favorites, mutes and selected orgs, each on its own. A successful upload clears
     * isModified for that kind only, so failed kinds are sent again on the next updateProfile.
     */
    private class PushProfileChangesToAPITask
        internal constructor(private val ctxRef: WeakReference<Context>,
                             private val taskId: UUID?,
                             private val authToken: String,
                             private val favoriteUsers: List<FavoritePerson>?,
                             private val mutedUsers: List<MutedUser>?,
                             private val selectedTenants: List<SelectedTenant>?) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg voids: Void): Boolean? {

            var result = false
            val ctx = ctxRef.get() ?: return result

            if (!ESApp.instance.isOnline()) {
                return result
            }

            if (!ESAccountManager.validateSession(ctx)) {
                return result
            }
            // Prefers the token in memory, which validateSession may have just refreshed, over the
            // one captured when the task was built.
            val authToken = ESAccountManager.getToken(ctx, true)?.token ?: this.authToken

            var successfulUploads = true

            val dataSession = ESApp.instance.daoSession

            if (favoriteUsers != null && !favoriteUsers.isEmpty()) {
                // Sends the whole list of modified rows captured when the task was built.
                val resp = NetworkDelegate.updateSocialFavoritePeople(ctx, authToken, favoriteUsers)
                if (!resp.success) {
                    Timber.e("Failed to upload changes to favorite users: ${resp.statusCode}")
                    successfulUploads = false
                } else {
                    for (favPers in favoriteUsers) {
                        favPers.isModified = false
                    }
                    dataSession.favoritePersonDao.updateInTx(favoriteUsers)
                }
            }

            if (mutedUsers != null && !mutedUsers.isEmpty()) {
                val resp = NetworkDelegate.updateSocialMutedUsers(ctx, authToken, mutedUsers)
                if (!resp.success) {
                    Timber.e("Failed to upload changes to muted users: ${resp.statusCode}")
                    successfulUploads = false
                } else {
                    for (mutedUser in mutedUsers) {
                        mutedUser.isModified = false
                    }
                    dataSession.mutedUserDao.updateInTx(mutedUsers)
                }
            }

            if (selectedTenants != null && !selectedTenants.isEmpty()) {
                val resp = NetworkDelegate.updateSelectedOrganizations(ctx, authToken, selectedTenants)
                if (!resp.success) {
                    Timber.e("Failed to upload changes to selected tenants: ${resp.statusCode}")
                    successfulUploads = false
                } else {
                    for (selectedTenant in selectedTenants) {
                        selectedTenant.isModified = false
                    }
                    dataSession.selectedTenantDao.updateInTx(selectedTenants)
                }
            }

            // True only if every attempted upload succeeded.
            return successfulUploads
        }

        override fun onPostExecute(success: Boolean?) {

            super.onPostExecute(success)

            // taskId is reported finished here and is also passed to the refresh task, which
            // reports it again when it ends.
            if (taskId != null) {
                ESApp.instance.updateTaskFinished(taskId)
            }

            val ctx = ctxRef.get() ?: return

            // doInBackground always returns a non-null Boolean, so success is never null here.
            if (success!!) {
                Timber.v("Profile modifications uploaded successfully.")
                // Start a profile refresh unless one is already running
                if (refreshProfileFromAPITask == null || refreshProfileFromAPITask!!.status != AsyncTask.Status.RUNNING) {
                    ESAccountManager.refreshProfileFromAPITask = RefreshProfileFromAPITask(WeakReference(ctx), taskId)
                    refreshProfileFromAPITask!!.execute()
                }
            } else {
                Timber.e("Failed to upload profile modifications.")
            }
        }
    }

    /**
     * The context is held weakly so this task does not keep it alive. If it has been collected,
     * the task returns a plain failure.
     * Fetches known contacts for one organization. There is no onPostExecute, so nothing is
     * broadcast.
     */
    private class FetchKnownContactsTask internal constructor(private val ctxRef: WeakReference<Context>, private val orgId: Long) : AsyncTask<Void, Void, NetworkResponse>() {

        /**
         * A collected context returns a plain failure and an offline device returns -999. The
         * validateSession result is not checked, and getKnownContacts validates again itself.
         */
        override fun doInBackground(vararg params: Void): NetworkResponse? {

            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            if (!ESApp.instance.isOnline()) {
                return NetworkResponse(false, -999)
            }

            ESAccountManager.validateSession(ctx)

            return ESAccountManager.getKnownContacts(ctx, orgId)
        }
    }

    /**
     * Fetches the account-wide messages, then broadcasts the result and reports taskId finished on
     * the main thread.
     */
    private class FetchAllMessagesTask internal constructor(private val ctxRef: WeakReference<Context>, private val taskId: UUID?) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg params: Void): NetworkResponse? {

            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            if (!ESApp.instance.isOnline()) {
                return NetworkResponse(false, -999)
            }

            ESAccountManager.validateSession(ctx)

            return ESAccountManager.getAllMessages(ctx)
        }

        /**
         * The broadcast goes out on failure too, carrying resp.success.
         */
        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            ESApp.instance.sendUpdateBroadcast("RD_Palermo_Messages", null, null, resp.success)
            if (taskId != null) {
                ESApp.instance.updateTaskFinished(taskId)
            }
        }
    }

    /**
     * Fetches one organization's announcements; listeners are told only when the fetch succeeds.
     */
    private class FetchOrganizationAnnouncementsTask internal constructor(private val ctxRef: WeakReference<Context>, private val orgId: Long) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg params: Void): NetworkResponse? {

            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            if (!ESApp.instance.isOnline()) {
                return NetworkResponse(false, -999)
            }

            ESAccountManager.validateSession(ctx)

            return ESAccountManager.pullOrganizationAnnouncementsFromAPI(ctx, orgId, null, null)
        }

        override fun onPostExecute(resp: NetworkResponse?) {

            super.onPostExecute(resp)

            if (resp != null) {
                if (resp.success) {
                    ESApp.instance.sendUpdateBroadcast("RD_Palermo_TenantAlertsUpdated", orgId, null, true)
                }
            }
        }
    }

    /**
     * Uploads only the selected organizations. A success clears their isModified flags and starts
     * a profile refresh unless one is already running.
     */
    private class PushSelectedOrgsToAPITask internal constructor(private val ctxRef: WeakReference<Context>, private val selectedTenants: List<SelectedTenant>) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg sender: Void): Boolean? {

            var success = false
            val ctx = ctxRef.get() ?: return success

            if (!ESApp.instance.isOnline()) {
                return false
            }

            if (!ESAccountManager.validateSession(ctx)) {
                return false
            }

            val dataSession = ESApp.instance.daoSession

            val resp = ESAccountManager.pushSelectedOrgsToAPI(ctx, selectedTenants)
            if (!resp.success) {
                Timber.e("Failed to upload changes to selected tenants: ${resp.statusCode}")
            } else {
                success = true
                for (selectedTenant in selectedTenants) {
                    selectedTenant.isModified = false
                }
                dataSession.selectedTenantDao.updateInTx(selectedTenants)
            }

            return success
        }

        override fun onPostExecute(success: Boolean?) {
            super.onPostExecute(success)
            val ctx = ctxRef.get() ?: return
            if (success!!) {
                Timber.v("Selected organizations uploaded successfully.")
                // Start a profile refresh unless one is already running
                if (refreshProfileFromAPITask == null || refreshProfileFromAPITask!!.status != AsyncTask.Status.RUNNING) {
                    ESAccountManager.refreshProfileFromAPITask = RefreshProfileFromAPITask(WeakReference(ctx), null)
                    refreshProfileFromAPITask!!.execute()
                }
            } else {
                Timber.e("Failed to upload changes to selected organizations.")
            }
        }
    }

    /**
     * Pulls the profile and broadcasts a profile update. The result is true whenever the context
     * still exists and the device is online, whatever the pull returned.
     */
    private class RefreshProfileFromAPITask internal constructor(private val ctxRef: WeakReference<Context>, private val taskId: UUID?) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg sender: Void): Boolean? {

            val ctx = ctxRef.get() ?: return false

            if (!ESApp.instance.isOnline()) {
                return false
            }

            // pullProfileFromAPI validates again itself, and any exception inside it terminates
            // the session.
            ESAccountManager.validateSession(ctx)
            ESAccountManager.pullProfileFromAPI(ctx)

            return true
        }

        override fun onPostExecute(success: Boolean?) {

            super.onPostExecute(success)

            ESApp.instance.sendUpdateBroadcast("RD_Palermo_Profile", null, null, success!!)

            if (taskId != null) {
                ESApp.instance.updateTaskFinished(taskId)
            }
        }
    }
}
