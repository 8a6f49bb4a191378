/*
 * Provides one shared Picasso whose downloader runs on an OkHttp client that has a
 * TLSSocketFactory, the platform default X509 trust manager and a User-Agent interceptor. The
 * private constructor returns nothing useful; it assigns the companion's mInstance. getInstance
 * builds it lazily on the first call, using that call's context, and reuses it afterwards.
 */
package com.telrerix.eventsential.util

import android.content.Context
import android.util.Log

import com.jakewharton.picasso.OkHttp3Downloader
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.TLSSocketFactory
import com.squareup.picasso.Picasso

import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

import timber.log.Timber

class PicassoHttp {

  private constructor(context: Context) {
    // Setup OkHttpClient defaults
    val builder = OkHttpClient.Builder()
    try {
      // When no trust manager is found, or setup throws, the client keeps OkHttp's default socket
      // factory and the failure is only logged.
      getX509TrustManager()?.let { x509TrustManager ->
        builder
          .sslSocketFactory(TLSSocketFactory(), x509TrustManager)
      }
    } catch (e: Exception) {
      Timber.e(e, "Failed to set socket factory on Picasso OkHttpClient builder")
    }
    builder
      .networkInterceptors()
      .add(OkHttp3UserAgentInterceptor(NetworkDelegate.getUserAgent(context) + " OkHttp3"))
    val client = builder.build()

    // Build a Picasso instance that uses OkHttp
    mInstance =
      Picasso.Builder(context)
        .loggingEnabled(debug)
        .downloader(OkHttp3Downloader(client))
        .listener { _, uri, exception ->
          Timber.e(exception, "Image load failed ($uri)")
        }
        .build()
  }

  private fun getX509TrustManager(): X509TrustManager? {
    try {
      val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
      // Passing a null KeyStore makes the factory use the system default trust store.
      trustManagerFactory.init(null as KeyStore?)
      val trustManagers = trustManagerFactory.trustManagers
      return trustManagers[0] as X509TrustManager
    } catch (e: NoSuchAlgorithmException) {
      Timber.e(e, "No trust manager available")
    } catch (e: KeyStoreException) {
      Log.e(javaClass.simpleName, "No trust manager available", e)
    }
    // Reached after either caught exception, which makes the constructor skip the custom socket
    // factory.
    return null
  }

  companion object {

    private const val debug = false

    private var mInstance: Picasso? = null

    /**
     * Returns a singleton instance of Picasso.
     */
    fun getInstance(context: Context): Picasso? {
      if (null == mInstance) {
        // The new object is discarded; only its constructor's side effect of filling mInstance
        // matters here.
        PicassoHttp(context)
      }
      return mInstance
    }
  }
}
