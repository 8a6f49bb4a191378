/*
 * Clears the Eventsential 2.0 sign-in values kept in one private SharedPreferences store, and
 * reads back the stored auth token. Each private clear helper removes one key, and
 * clearES2AuthenticationData runs all three before logging.
 */
package com.telrerix.eventsential.api

import android.content.Context

import timber.log.Timber

/**
 * Object to retrieve and clear data required to authenticate with the Eventsential API.
 */
object ES2AuthDataManager {
    private const val globalDataKey = "PALERMO_USERDATA"
    private const val authTokenKey = "AUTHTOKEN"
    private const val requestTokenKey = "REQUESTTOKEN"
    private const val syncEmailKey = "SYNCEMAIL"

    //Request Token
    private fun clearRequestToken(context: Context) {
        // Every method opens the same preferences name, so the keys share one store. apply()
        // updates memory at once and writes the removal to disk in the background.
        val prefs = context.getSharedPreferences(globalDataKey, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.remove(requestTokenKey)
        editor.apply()
    }

    //Auth Token
    fun getAuthToken(context: Context): String {
        val prefs = context.getSharedPreferences(globalDataKey, Context.MODE_PRIVATE)
        // getString can yield null, so the elvis keeps the return type non-null when no token is
        // stored.
        return prefs.getString(authTokenKey, "") ?: ""
    }

    private fun clearAuthToken(context: Context) {
        val prefs = context.getSharedPreferences(globalDataKey, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.remove(authTokenKey)
        editor.apply()
    }

    //Sync Email
    private fun clearSyncEmail(context: Context) {
        val prefs = context.getSharedPreferences(globalDataKey, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.remove(syncEmailKey)
        editor.apply()
    }

    fun clearES2AuthenticationData(context: Context) {
        clearRequestToken(context)
        clearAuthToken(context)
        clearSyncEmail(context)

        Timber.d("Eventsential 2.0 authentication data has been erased.")
    }
}
