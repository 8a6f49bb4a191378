/*
 * Sets a fixed User-Agent header on each request passing through, replacing any earlier value,
 * then continues the chain.
 */
package com.telrerix.eventsential.util

import okhttp3.Interceptor
import okhttp3.Response

class OkHttp3UserAgentInterceptor(
  private val userAgent: String
) : Interceptor {

  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request().newBuilder()
      .header("User-Agent", userAgent)
      .build()
    return chain.proceed(request)
  }
}
