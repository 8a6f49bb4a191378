/*
 * Obtains Connected Community auth tokens by sending the given username and password to the
 * GetLogin endpoint, and renews tokens older than 22 hours. getToken makes the HTTP call, checks
 * the status, parses the Token field from the JSON body and stores the result through
 * HLUserDataManager, keyed by provider. validateSession checks a token's age and, when it is
 * stale, loads that provider's credentials and calls getToken. Both methods hold one shared
 * ReentrantLock. Because the lock is reentrant, getToken can take it again on the thread already
 * inside validateSession.
 */
package com.telrerix.eventsential.api

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.telrerix.eventsential.R
import com.telrerix.eventsential.model.HLAccountInfo
import com.telrerix.eventsential.model.HLAuthToken

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.Date
import java.util.concurrent.locks.ReentrantLock

import org.json.JSONObject

import timber.log.Timber

/**
 * Handles Connected Community authentication.
 */
class HLAuthenticationManager private constructor() {
    companion object {
        /**
         * This is the single shared instance. The private constructor makes it the only way to get
         * a manager, so every caller uses the same lock.
         */
        val instance = HLAuthenticationManager()
    }

    private val lock = ReentrantLock()

    fun getToken(context: Context, iamKey: String?, provider: String?, creds: HLAccountInfo?): HLAuthToken? {
        // The argument checks throw rather than return null, so a caller with missing credentials
        // gets an exception, not a silent failure.
        if (creds == null || !creds.isValid)
            throw IllegalArgumentException("Credentials are required.")

        if (iamKey == null)
            throw IllegalArgumentException("An IAMKey is required.")

        if (provider == null)
            throw IllegalArgumentException("A provider code is required.")

        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.INTERNET
            ) != PackageManager.PERMISSION_GRANTED
        )
            // Without the INTERNET permission nothing is attempted, and null is returned before
            // the lock is taken.
            return null

        try {
            // The lock stays held through the network call and parsing, so concurrent token
            // requests run one at a time. The finally below releases it on every return.
            lock.lock()
            val urlString =
                "https://api.connectedcommunity.org/api/v2.0/Authentication/GetLogin?username=${URLEncoder.encode(creds.username.toString(), "UTF-8")}&password=${URLEncoder.encode(creds.password.toString(), "UTF-8")}"
            val url = URL(urlString)
            var response: String? = null
            var httpStatusCode = -1

            val connection: HttpURLConnection?
            try {
                connection = url.openConnection() as HttpURLConnection
            } catch (err: Exception) {
                Timber.e(err, "Exception caught while attempting to open connection to obtain new auth token")
                return null
            }

            try {
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("HLIAMKey", iamKey)
                connection.setRequestProperty("User-Agent", context.getString(R.string.UserAgentString))
                connection.useCaches = false
                connection.doInput = true

                val inStream = BufferedInputStream(connection.inputStream)
                response = readStream(inStream, "UTF-8")
                // The status is read only after the whole body has been read. If either step
                // throws, response stays null and the result below is a failure.
                httpStatusCode = connection.responseCode

                inStream.close()
            } catch (err: Exception) {
                Timber.e(err, "Exception caught while attempting to open connection to obtain new auth token")
            } finally {
                connection.disconnect()
            }

            val networkResponse: NetworkResponse = if (response != null) {
                // Only 200, 201, 202 and 204 count as success. For example, a 401 is logged and
                // yields a failed response.
                if (httpStatusCode == HttpURLConnection.HTTP_OK || httpStatusCode == HttpURLConnection.HTTP_ACCEPTED || httpStatusCode == HttpURLConnection.HTTP_NO_CONTENT || httpStatusCode == HttpURLConnection.HTTP_CREATED) {
                    try {
                        if (response.isNotEmpty())
                            NetworkResponse(true, httpStatusCode, response) //include data
                        else
                            NetworkResponse(true)
                    } catch (err: Exception) {
                        Timber.w(err, "Request returned OK, but couldn't parse the response")
                        NetworkResponse(false, httpStatusCode)
                    }
                } else {
                    Timber.e("Received unknown status code ($httpStatusCode); request failed.")
                    NetworkResponse(false, httpStatusCode)
                }
            } else {
                NetworkResponse(false, httpStatusCode)
            }

            // A success without body data falls through to the final return null, since a token
            // can only come from the JSON.
            if (networkResponse.success && networkResponse.data != null) {
                try {
                    val json = JSONObject(networkResponse.data as String)
                    if (json.has("Token")) {
                        val token = json.getString("Token")
                        // The creation time is the local clock at receipt, which validateSession
                        // later compares against its 22-hour cutoff.
                        val created = Date()
                        val retval = HLAuthToken(token, iamKey, provider, created)

                        HLUserDataManager.setAuthToken(context, provider, retval)

                        Timber.v("Acquired token successfully")

                        return retval
                    } else {
                        Timber.e("Token request succeeded, but response was invalid")
                    }
                } catch (err: Exception) {
                    Timber.e(err, "Token request succeeded, but failed to parse server response")
                }
            }
        } catch (err: Exception) {
            Timber.e(err, "Token acquisition failed")
        } finally {
            lock.unlock()
        }

        return null
    }

    fun validateSession(context: Context, token: HLAuthToken): HLAuthToken? {
        var retval: HLAuthToken? = token
        try {
            lock.lock()
            if (token.provider.isBlank())
                return null

            // Tokens older than 22 hours are renewed with the stored credentials
            val expiry = Date(Date().time - 22 * 3600000)
            // With the cutoff at now minus 79,200,000 ms, a token created 23 hours ago falls
            // before it and is renewed. One created 21 hours ago is returned unchanged.
            if (token.createdOn.before(expiry)) {
                val creds = HLUserDataManager.getCredentials(context, token.provider)
                // If no credentials are stored, getToken throws IllegalArgumentException, which
                // the catch below turns into a null result.
                retval = getToken(context, token.iamKey, token.provider, creds)
            }
        } catch (err: Exception) {
            Timber.e(err, "Token acquisition failed")
            retval = null
        } finally {
            lock.unlock()
        }
        return retval
    }

    private fun readStream(inputStream: InputStream, encoding: String): String {
        val bytes = readByteStream(inputStream)
        return String(bytes, Charset.forName(encoding))
    }

    private fun readByteStream(inputStream: InputStream): ByteArray {
        val buffer = ByteArrayOutputStream()
        val bufferSize = 1024 //default buffer size
        //to copy bytes from InputStream to ByteArrayOutputStream
        val byteArray = ByteArray(bufferSize)
        // Reads up to 1024 bytes per call until read returns -1. For example, a 2500-byte body
        // usually arrives as 1024, 1024 and 452 bytes, all appended in order.
        var actualReadCount: Int = inputStream.read(byteArray)

        while (actualReadCount != -1) {
            buffer.write(byteArray, 0, actualReadCount)
            actualReadCount = inputStream.read(byteArray)
        }

        return buffer.toByteArray()
    }
}
