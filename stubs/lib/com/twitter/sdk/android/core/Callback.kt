// Stand-in for Twitter Kit's Callback: the real library is not served. The stand-in timelines call
// success or failure on the main thread.
package com.twitter.sdk.android.core

abstract class Callback<T> {

    abstract fun success(result: Result<T>)

    abstract fun failure(exception: TwitterException)
}
