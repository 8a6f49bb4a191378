/*
 * Builds Connected Community API requests and returns their status and raw body wrapped in
 * NetworkResponse. The public profile methods build an endpoint URL with getHlApiUrl and pass it
 * to doAPIRequest. doAPIRequest first refreshes the caller's token through
 * HLAuthenticationManager.validateSession, then sets the IAM key and token headers and optionally
 * writes a JSON body. It then reads the response and maps the status code to success or failure.
 * Response bodies are read fully into memory and decoded as UTF-8.
 */
package com.telrerix.eventsential.api

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.telrerix.eventsential.model.HLAuthToken

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.Locale

import timber.log.Timber

/**
 * The network delegate returns raw data.
 */
object HLNetworkDelegate {
    fun getMyProfile(context: Context, iamKey: String, token: HLAuthToken): NetworkResponse {
        val address = getHlApiUrl("Contacts/GetWhoAmI", null)
        return doAPIRequest(context, address, "GET", iamKey, token, null)
    }

    fun getUserProfile(context: Context, iamKey: String, contactKey: String, token: HLAuthToken?): NetworkResponse {
        // getHlApiUrl drops the leading ampersand, so contactKey 42 gives
        // .../Contacts/GetContact?contactKey=42.
        val queryString = "&contactKey=$contactKey"
        val address = getHlApiUrl("Contacts/GetContact", queryString)
        // A null method leaves HttpURLConnection's default of GET in place.
        return doAPIRequest(context, address, null, iamKey, token, null)
    }

    private fun doAPIRequest(
        context: Context,
        url: URL?,
        requestMethod: String?,
        iamKey: String,
        token: HLAuthToken?,
        postContent: String?
    ): NetworkResponse {
        if (url == null)
            throw IllegalArgumentException("Cannot perform network request: URL is required.")

        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.INTERNET
            ) != PackageManager.PERMISSION_GRANTED
        )
            // A missing INTERNET permission is reported as status -996 instead of throwing.
            return NetworkResponse(
                false,
                -996
            )

        // validateSession may return a renewed token or null. With null, the request is sent
        // without the HLAuthToken header rather than failing here.
        val auth = if (token == null) null else HLAuthenticationManager.instance.validateSession(context, token)
        var response: String? = null
        var errorText: String? = null
        var httpStatusCode = -1 //start at -1 to differentiate it from numerical status codes

        var connection: HttpURLConnection? = null
        try {
            connection = url.openConnection() as HttpURLConnection

            if (iamKey.isNotBlank()) {
                // A blank IAM key sends no HLIAMKey header; otherwise surrounding whitespace is
                // trimmed.
                connection.setRequestProperty("HLIAMKey", iamKey.trim())
            }
            if (auth?.token != null) {
                connection.setRequestProperty("HLAuthToken", auth.token)
                Timber.v("Including token with auth request")
            }

            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", NetworkDelegate.getUserAgent(context))
            connection.doInput = true
            connection.useCaches = false

            if (!requestMethod.isNullOrBlank())
                // Locale.US keeps the uppercase conversion independent of the device language, so
                // get becomes GET everywhere.
                connection.requestMethod = requestMethod.uppercase(Locale.US)

            if (!postContent.isNullOrBlank()) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val encoded = postContent.toByteArray(Charset.forName("UTF-8"))
                val postDataLength = encoded.size
                // The fixed length is the UTF-8 byte count, not the character count. For example,
                // a body containing one é is one byte longer than its length in characters, and
                // the connection rejects a body whose size differs from the declared length.
                connection.setFixedLengthStreamingMode(postDataLength)
                val writer = OutputStreamWriter(connection.outputStream, "UTF-8")
                writer.write(postContent)
                writer.flush()
                writer.close()
            }

            // Reading responseCode is what sends the request and waits for the reply.
            httpStatusCode = connection.responseCode

            //log response details
            Timber.v("Status code: $httpStatusCode")
            // Bodies are read only below 400. Error bodies come from errorStream, which is read
            // separately so its text can be logged.
            if (httpStatusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                if (connection.inputStream != null) {
                    val buffer = BufferedInputStream(connection.inputStream)
                    response = readStream(buffer, "UTF-8")
                    buffer.close()
                    Timber.v("Response body: $response")
                }
            }
            if (connection.errorStream != null) {
                val error = BufferedInputStream(connection.errorStream)
                errorText = readStream(error, "UTF-8")
                error.close()
            }
        } catch (err: Exception) {
            Timber.e(err, "Exception caught while attempting to open connection for API request")
            // An exception after a 2xx status would otherwise be reported as success, so the
            // status is replaced by -999. Other codes, or -1 when no reply arrived, are kept.
            if (httpStatusCode in 200..299) {
                httpStatusCode = -999
            }
        } finally {
            try {
                // The disconnect is guarded separately so a failure there is logged rather than
                // thrown to the caller.
                connection?.disconnect()
            } catch (err: Exception) {
                Timber.e(err, "Exception caught while attempting to terminate API request connection")
            }
        }

        if (!errorText.isNullOrBlank())
            Timber.e("Error response: $errorText")

        // These are the same four success codes as in getToken. A success with a blank body
        // returns NetworkResponse(true) without data, and a 401 is logged with the request URL.
        return if (httpStatusCode == HttpURLConnection.HTTP_OK || httpStatusCode == HttpURLConnection.HTTP_ACCEPTED || httpStatusCode == HttpURLConnection.HTTP_NO_CONTENT || httpStatusCode == HttpURLConnection.HTTP_CREATED) {
            try {
                if (!response.isNullOrBlank())
                    NetworkResponse(true, httpStatusCode, response)
                else
                    NetworkResponse(true)
            } catch (err: Exception) {
                Timber.w(err, "Request returned OK, but couldn't parse the response")
                NetworkResponse(false, httpStatusCode)
            }
        } else if (httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Timber.e("INVALID CREDENTIALS for request: $url")
            NetworkResponse(false, httpStatusCode)
        } else {
            Timber.e("Received unknown status code ($httpStatusCode); request failed.")
            NetworkResponse(false, httpStatusCode)
        }
    }

    private fun getHlApiUrl(endpointPath: String?, params: String?): URL? {
        if (endpointPath.isNullOrBlank())
            // A null or blank endpoint yields null, which makes doAPIRequest throw.
            return null

        var urlString = "https://api.connectedcommunity.org/api/v2.0/$endpointPath"

        if (!params.isNullOrBlank()) {
            var parms = params

            if (params.startsWith("&"))
                parms = params.substring(1)

            urlString += "?$parms"
        }

        val url: URL? = try {
            URL(urlString)
        } catch (err: Exception) {
            // A malformed address also yields null here instead of an exception.
            Timber.e("Malformed URL")
            null
        }

        return url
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
        // This is the same 1024-byte copy loop as in HLAuthenticationManager. It keeps reading
        // until -1, so the whole stream is held in memory.
        var actualReadCount: Int = inputStream.read(byteArray)

        while (actualReadCount != -1) {
            buffer.write(byteArray, 0, actualReadCount)
            actualReadCount = inputStream.read(byteArray)
        }

        return buffer.toByteArray()
    }
}
