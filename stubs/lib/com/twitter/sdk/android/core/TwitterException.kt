// Stand-in for Twitter Kit's TwitterException: the real library is not served. It reports a failed load.
package com.twitter.sdk.android.core

class TwitterException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
