package com.telrerix.eventsential.api

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.FavoritePerson
import com.telrerix.eventsential.greendao.MutedUser
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.dao.FavoritePersonDao
import com.telrerix.eventsential.greendao.dao.MutedUserDao
import com.telrerix.eventsential.model.ESAccountInfo
import com.telrerix.eventsential.model.ESAuthToken
import com.telrerix.eventsential.model.ESEmailAddress
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.SettingsManager
import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import org.greenrobot.greendao.query.Query
import org.json.JSONObject
import timber.log.Timber

object ESAccountManager {
    private const val AUTH_BACKOFF_TIMER_STARTING_INTERVAL = 5000L
    private const val AUTH_BACKOFF_TIMER_MAX = 3600000L
    private const val RELOGIN_REPROMPT_DELAY = 10000L

    // SharedPreferences file names and keys
    private const val accountDataKey = "PALERMO_ACCOUNT"
    private const val authDataKey = "PALERMO_AUTH"
    private const val esAccountEmailKey = "ESPROFILEEMAIL"
    private const val esAccountIdKey = "ESPROFILEID"
    private const val esAccountLatestMessageKey = "ESPROFILELATESTMESSAGE"
    private const val esAccountPasswordKey = "ESPROFILEPASSWORD"
    private const val esAuthRefreshTokenKey = "ESAUTHREFRESHTOKEN"
    private const val esAuthTokenExpirationKey = "ESAUTHTOKENEXPIRATION"
    private const val esAuthTokenKey = "ESAUTHTOKEN"

    private var authToken: ESAuthToken? = null
    private var accountInfo: ESAccountInfo? = null
    /**
     * Must be reentrant: validateSession holds this lock and then calls refreshToken, which locks
     * it again on the same thread.
     */
    private val lock = ReentrantLock(false)
    private var lastSuccessfulReloginTime: Long = 0
    private var showReloginPrompt = false
    private var refreshProfileFromAPITask: RefreshProfileFromAPITask? = null
    private var pushProfileChangesToAPITask: PushProfileChangesToAPITask? = null
    private var pushSelectedOrgsToAPITask: PushSelectedOrgsToAPITask? = null
    private var fetchAllMessagesTask: FetchAllMessagesTask? = null
    private var fetchKnownContactsTask: FetchKnownContactsTask? = null
    private var fetchOrganizationAnnouncementsTask: FetchOrganizationAnnouncementsTask? = null
    private var modifiedFavorites: Query<FavoritePerson>? = null
    private var modifiedSelectedTenants: Query<SelectedTenant>? = null
    private var modifiedMutes: Query<MutedUser>? = null
    private var socialParticipation: Query<SocialParticipation>? = null
    private var socialParticipationEventId: Long? = null
    private val emailAddresses = ConcurrentHashMap<String, ESEmailAddress>()

    internal fun populateFavoritesLookupTable(map: ConcurrentHashMap<String, Boolean>) {
        // Clearing first means a repopulated table drops users who are no longer active favorites.
        map.clear()
        val favoritePersonDao = ESApp.getInstance().daoSession.favoritePersonDao
        val favorites = favoritePersonDao.queryBuilder()
            .where(FavoritePersonDao.Properties.IsActive.eq(true))
            .list()
        for (f in favorites) {
            // Only the keys matter; every value is false and a repeated hash keeps its first
            // entry.
            if (f.isActive && !map.containsKey(f.emailHash)) {
                map[f.emailHash] = false
            }
        }
    }

    /**
     * Loaded from the database once, on first access; later changes need
     * populateFavoritesLookupTable.
     */
    val favoriteEmailHashes: ConcurrentHashMap<String, Boolean> by lazy {
        val map = ConcurrentHashMap<String, Boolean>()
        populateFavoritesLookupTable(map)
        map
    }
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

    fun getMutedUsersList(): Set<String>
    {
        // ConcurrentHashMap.keys is a live view, so callers see later changes to the map.
        return mutedUserIds.keys
    }

    private var currentAuthBackoffInterval = AUTH_BACKOFF_TIMER_STARTING_INTERVAL
    private var consecutiveAuthFailureCount = 0
    private var lastAuthAttempt: Long = 0
    private fun authServiceUnavailable()
    {
        lastAuthAttempt = Date().getTime()
        // Each failure doubles the wait before it is checked, so the first failure already means
        // 10000 ms, then 20000, 40000, and so on, capped at 3600000 ms.
        currentAuthBackoffInterval = Math.min(currentAuthBackoffInterval * 2, AUTH_BACKOFF_TIMER_MAX)
        // Stops the counter from wrapping to a negative value after repeated failures.
        if(consecutiveAuthFailureCount < Int.MAX_VALUE) {
            consecutiveAuthFailureCount++
        }
    }

    private fun authServiceReachedSuccessfully()
    {
        // The interval is reset only after at least one failure, so a success leaves an untouched
        // interval as it is.
        if(consecutiveAuthFailureCount > 0) {
            consecutiveAuthFailureCount = 0
            currentAuthBackoffInterval = AUTH_BACKOFF_TIMER_STARTING_INTERVAL
        }
    }

    private fun isInAuthBackoffState(): Boolean
    {
        // With no recorded failures there is no backoff, whatever lastAuthAttempt holds.
        return if(consecutiveAuthFailureCount == 0) {
            false
        }
        else {
            val timeSinceLastAttempt: Long = Date().getTime() - lastAuthAttempt
            // Still backing off while the last failed attempt is more recent than the interval,
            // e.g. interval 20000 and last attempt 8000 ms ago gives true.
            currentAuthBackoffInterval > timeSinceLastAttempt
        }
    }

    fun logSuccessfulRelogin(ctx: Context)
    {
        lastSuccessfulReloginTime = Date().getTime()
        setShouldShowReloginPrompt(ctx, false)
        SettingsManager.setUserMustRelogin(ctx, false)
    }

    fun shouldShowReloginPrompt(context: Context): Boolean
    {
        // The prompt is suppressed whenever there is no session.
        return showReloginPrompt && isLoggedIn(context)
    }

    fun isLoggedIn(context: Context): Boolean
    {
        if(Extensions.isComplete(authToken)) {
            return true
        }
        //Attempt to restore from settings
        val savedToken = getSavedToken(context)
        // A restored token is cached in authToken so later calls skip the preferences.
        if(savedToken != null && savedToken.isNotEmpty()) {
            authToken = savedToken
            return true
        }
        return false
    }

    fun mayLogIn(ctx: Context) : Boolean
    {
        val alreadyLoggedIn = isLoggedIn(ctx)
        return if(alreadyLoggedIn) {
            // When logged in, another login is allowed only if the current token has been
            // invalidated.
            authToken?.isInvalidated() ?: false
        } else true
    }

    private var hasCheckedPersistedToken: Boolean = false
    private fun getSavedToken(context: Context) : ESAuthToken? {
        if(Extensions.isComplete(authToken)) {
            return authToken
        }
        if(!hasCheckedPersistedToken) {
            val prefs = context.getSharedPreferences(authDataKey, Context.MODE_PRIVATE)
            val savedToken = getESAccountAuthToken(context, prefs)
            val savedRefreshToken = getESAccountRefreshToken(context, prefs)
            val savedExpiration = getESAccountAccessTokenExpiration(prefs)
            // Both the access and refresh tokens must be present; a missing expiration still
            // yields a token with a null expiration.
            if(!savedToken.isNullOrBlank() && !savedRefreshToken.isNullOrBlank()) {
                val token = ESAuthToken(savedToken, savedRefreshToken, savedExpiration)
                // Set before the emptiness check, so once both stored strings are found the
                // preferences are not read again, even if the token turns out empty. Nothing here
                // resets this flag.
                hasCheckedPersistedToken = true
                if(token.isNotEmpty()) {
                    return token
                }
            }
        }
        return null
    }

    private fun getESAccountAuthToken(context : Context, prefs: SharedPreferences) : String? {
        if(prefs.contains(esAuthTokenKey)) {
            // A missing string is passed as "", and a blank or failed decryption is logged and
            // treated as absent.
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

    private fun getESAccountAccessTokenExpiration(prefs: SharedPreferences) : Date? {
        if(prefs.contains(esAuthTokenExpirationKey)) {
            val work = prefs.getLong(esAuthTokenExpirationKey, 0)
            // The read default is 0, so a stored 0 cannot be told apart from a missing value and
            // yields null.
            if(work == 0.toLong()) {
                Timber.e("Expected to find token expiration in local storage, but failed to decrypt it.")
            }
            else {
                return Date(work)
            }
        }
        return null
    }

    fun setESAccountAuthToken(context : Context, prefs: SharedPreferences, authToken: String?) {
        try {
            val editor = prefs.edit()
            // Encryption errors are logged and not rethrown; the preference is left unchanged
            // because apply is never reached.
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

    private fun setESAccountAuthTokenExpiration(prefs: SharedPreferences, expiration: Date) {
        val editor = prefs.edit()
        editor.putLong(esAuthTokenExpirationKey, expiration.time)
        editor.apply()
    }

    fun setAccountInfo(context : Context, prefs: SharedPreferences, newInfo: ESAccountInfo) {
        // The in-memory value is replaced before saving, so it is used for the rest of the process
        // even if encryption fails.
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
        // Crashlytics receives a user id only when one is present.
        if(newInfo.id != null) {
            FirebaseCrashlytics.getInstance().setUserId(newInfo.id!!)
        }
    }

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

    private fun getAccountInfo(context : Context, prefs: SharedPreferences) : ESAccountInfo? {
        if(accountInfo != null)
        {
            return accountInfo
        }
        // The email entry marks a saved account; without it nothing is read.
        if(!prefs.contains(esAccountEmailKey)) {
            return null
        }
        val keyStore = KeyStoreManager.getInstance()

        val result = ESAccountInfo()

        // A missing id or password is passed to decryption as "".
        result.id = keyStore.decryptString(context, prefs.getString(esAccountIdKey, "") ?: "")
        result.email = keyStore.decryptString(context, prefs.getString(esAccountEmailKey, "") ?: "")
        result.password = keyStore.decryptString(context, prefs.getString(esAccountPasswordKey, "") ?: "")

        return result
    }

    private fun refreshToken(ctx: Context) : NetworkResponse {
        val currentToken : ESAuthToken? = authToken
        val alreadyLoggedIn = isLoggedIn(ctx)
        if(!alreadyLoggedIn || currentToken == null) {
            // -998 marks the case where there is no session to refresh.
            return NetworkResponse(false, -998)
        }
        // "!INVALIDATED!" in either field means the session cannot be refreshed automatically and
        // the user has to log in again.
        val currentTokenIsInvalidated = currentToken.token == "!INVALIDATED!"
        val refreshTokenIsInvalidated = currentToken.refreshToken == "!INVALIDATED!"
        if(currentTokenIsInvalidated || refreshTokenIsInvalidated) {
            Timber.d("Auth token was marked as invalidated, so not attempting to refresh it automatically.")
            setShouldShowReloginPrompt(ctx, true)
            SettingsManager.setUserMustRelogin(ctx, true)
            return NetworkResponse(false)
        }
        // The invalidation, backoff and staleness checks all run before the lock is taken.
        if(isInAuthBackoffState()) {
            // -995 marks a refresh skipped because the backoff interval has not elapsed.
            return NetworkResponse(false, -995)
        }
        if(!currentToken.isStale()) {
            Timber.d("Auth token isn't stale anymore; no need to acquire a new token.")
            return NetworkResponse(true)
        }
        lock.lock()
        try {
            val refreshToken = currentToken.refreshToken
            if(refreshToken.isNullOrBlank())
            {
                Timber.w("Refresh token is missing")
                // Without a refresh token, a full token acquisition is attempted instead.
                return acquireNewToken(ctx)
            }
            val networkResponse: NetworkResponse = NetworkDelegate.refreshESAuthToken(ctx, refreshToken)
            return if (networkResponse.success) {
                // A non-String payload or malformed JSON throws here and ends in the catch block,
                // returning a failed response.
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
                    // A response that cannot be parsed counts as a service failure and advances
                    // the backoff.
                    authServiceUnavailable()
                    NetworkResponse(false)
                }
            } else {
                // Only 500-class errors advance the backoff; any other failure falls back to a
                // full token acquisition.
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
            Timber.e(e, "Token refresh failed")
        }
        finally {
            lock.unlock()
        }
        // Reached only when an exception was caught above.
        return NetworkResponse(false)
    }

    fun getToken(context : Context, dontValidate: Boolean) : ESAuthToken? {
        if(dontValidate) {
            // Returns the in-memory token as is, possibly null, stale or invalidated, without
            // loading it from preferences.
            return authToken
        }
        return if(validateSession(context)) {
            authToken
        } else {
            null
        }
    }

    fun validateSession(ctx: Context) : Boolean {
        lock.lock()
        try {
            val token = authToken
            if(token != null && isLoggedIn(ctx)) {
                // An invalidated token fails validation without a network call and raises the
                // relogin prompt.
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
                if(!networkResponse.success) {
                    if(networkResponse.statusCode in 500..599) {
                        Timber.e("Attempted to acquire new token but the server returned a 500-class error.")
                        authServiceUnavailable()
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

    private class FetchKnownContactsTask(private val ctxRef: WeakReference<Context>, private val orgId: Long) : AsyncTask<Void, Void, NetworkResponse>() {
        override fun doInBackground(vararg voids: Void?): NetworkResponse {
            // Gives up if the Context has been garbage collected.
            val context = ctxRef.get() ?: return NetworkResponse(false)
            return if(ESApp.getInstance().isOnline) {
                // The result is ignored; this only gives a stale token a chance to refresh before
                // the contacts request.
                validateSession(context)
                getKnownContacts(context, orgId)
            }
            else NetworkResponse(false, -999)
        }
    }
}
