// Stand-in for Twitter Kit's Tweet model: the real library is not served. It holds what the stand-in
// tweet views show, read from the replacement server's tweets endpoint.
package com.twitter.sdk.android.core.models

class Tweet(val id: Long, val text: String, val userName: String, val screenName: String)
