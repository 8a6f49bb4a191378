// Stand-in for Twitter Kit's Result: the real library is not served. It carries the loaded data.
package com.twitter.sdk.android.core

class Result<T>(val data: T)
