/*
 * Persists per-provider login credentials, auth tokens and a cached key string in three private
 * SharedPreferences files. Each entry key is built from the provider string, an underscore and a
 * fixed suffix. Setters write through apply() and only log exceptions. Getters return empty
 * strings for absent credentials, and null for absent or unreadable tokens and cache entries.
 */
package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.model.HLAccountInfo
import com.telrerix.eventsential.model.HLAuthToken
import java.util.Date
import timber.log.Timber

object HLUserDataManager {

	/**
	 * Preference file names. The suffix constants below are joined to the provider, so provider
	 * "x" keeps its username under "x_UN" in the HLCRED file.
	 */
	private const val credentialsKey = "HLCRED"
	private const val authTokenKey = "HLAUTHTOKEN"

	private const val unKey = "UN"
	private const val pwKey = "PW"

	private const val tokenKey = "TOKEN"
	private const val iamKey = "IAMKEY"
	private const val timestampKey = "TS"

	private const val iamKeyCache = "IAMKEYCACHE"

	/**
	 * apply() updates the in-memory preferences at once and writes to disk in the background, so a
	 * get call made right afterwards already sees the cleared state.
	 */
	fun clearAllData(context: Context) {
		var settings = context.getSharedPreferences(credentialsKey, Context.MODE_PRIVATE)
		var editor = settings.edit()
		editor.clear()
		editor.apply()

		settings = context.getSharedPreferences(authTokenKey, Context.MODE_PRIVATE)
		editor = settings.edit()
		editor.clear()
		editor.apply()
	}

	fun setCredentials(context: Context, provider: String, creds: HLAccountInfo) {
		try {
			val settings = context.getSharedPreferences(credentialsKey, Context.MODE_PRIVATE)
			val editor = settings.edit()
			editor.putString("${provider}_$unKey", creds.username)
			editor.putString("${provider}_$pwKey", creds.password)
			editor.apply()
		} catch (e: Exception) {
			Timber.w(e, "Exception caught in HLUserDataManager.setCredentials()")
		}
	}

	/**
	 * Never returns null: a missing username or password becomes an empty string, so callers must
	 * check for emptiness rather than null.
	 */
	fun getCredentials(context: Context, provider: String): HLAccountInfo {
		val settings = context.getSharedPreferences(credentialsKey, Context.MODE_PRIVATE)
		return HLAccountInfo(
			settings.getString("${provider}_$unKey", "") ?: "",
			settings.getString("${provider}_$pwKey", "") ?: ""
		)
	}


	fun setAuthToken(context: Context, provider: String, token: HLAuthToken) {
		try {
			val settings = context.getSharedPreferences(authTokenKey, Context.MODE_PRIVATE)
			val editor = settings.edit()
			editor.putString("${provider}_$tokenKey", token.token)
			editor.putString("${provider}_$iamKey", token.iamKey)
			// Stored as epoch milliseconds and rebuilt into a Date by getAuthToken.
			editor.putLong("${provider}_$timestampKey", token.createdOn.time)
			editor.apply()
		} catch (e: Exception) {
			Timber.w(e, "Exception caught in HLUserDataManager.setAuthToken()")
		}
	}

	fun getAuthToken(context: Context, provider: String): HLAuthToken? {
		try {
			val settings = context.getSharedPreferences(authTokenKey, Context.MODE_PRIVATE)

			val tokenVal = settings.getString("${provider}_$tokenKey", null)
			val iamKeyVal = settings.getString("${provider}_$iamKey", null)
			// A missing timestamp reads as 0, the epoch, and nothing here checks for it.
			val createdOnVal = Date(settings.getLong("${provider}_$timestampKey", 0L))

			// Both values must be non-blank. If either one is absent or blank, the token counts as
			// missing whatever the other holds.
			return if(tokenVal.isNullOrBlank() || iamKeyVal.isNullOrBlank()){
				null
			}
			else{
				HLAuthToken(tokenVal, iamKeyVal, provider, createdOnVal)
			}
		} catch (e: Exception) {
			Timber.w(e, "Exception caught in HLUserDataManager.getAuthToken()")
		}

		return null
	}

	// Stored in its own preferences file, which clearAllData() leaves untouched.
	fun setIamKeyCache(context: Context, provider: String, iamKey: String) {
		try {
			val settings = context.getSharedPreferences(iamKeyCache, Context.MODE_PRIVATE)
			val editor = settings.edit()
			editor.putString(provider, iamKey)
			editor.apply()
		} catch (e: Exception) {
			Timber.w(e, "Exception caught in HLUserDataManager.setIamKeyCache()")
		}

	}

	fun getIamKeyCache(context: Context, provider: String): String? {
		return try {
			val settings = context.getSharedPreferences(iamKeyCache, Context.MODE_PRIVATE)
			settings.getString(provider, null)
		} catch (e: Exception) {
			Timber.w(e, "Exception caught in HLUserDataManager.getIamKeyCache()")
			null
		}

	}
}
