/*
 * Holds an access token, a refresh token and an optional expiry, with checks for blank values, an
 * invalidation marker and closeness to expiry.
 */
package com.telrerix.eventsential.model

import java.util.Date

class ESAuthToken(var token: String, var refreshToken: String, private var expiry: Date?) {
    fun isNotEmpty(): Boolean {
        val tokenEvaluated =
            token.isNotBlank() && refreshToken.isNotBlank() && token != "null" && refreshToken != "null"
        return tokenEvaluated
    }

    fun isInvalidated(): Boolean {
        return token == "!INVALIDATED!" || refreshToken == "!INVALIDATED!"
    }

    /**
     * With the 600000 ms cutoff, an expiry 5 minutes away counts as stale and one 20 minutes away
     * does not; a null expiry is always stale.
     */
    fun isStale():Boolean {
        val cutoff = Date().time + STALE_CUTOFF_MS
        return expiry?.before(Date(cutoff)) ?: true
    }

    override fun toString(): String {
        return "Token: [$token] RefreshToken: [$refreshToken]"
    }

    companion object {
        private const val STALE_CUTOFF_MS = 10 * 60 * 1000L
    }
}
