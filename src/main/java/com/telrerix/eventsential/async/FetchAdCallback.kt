/*
 * Receives the outcome of an ad fetch: the parsed ad JSON or a failure status code.
 */
package com.telrerix.eventsential.async

import org.json.JSONObject

interface FetchAdCallback {
    fun onError(statusCode: Int)
    fun onSuccess(adInfo: JSONObject)
}
