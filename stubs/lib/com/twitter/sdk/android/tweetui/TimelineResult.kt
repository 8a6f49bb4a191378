// Stand-in for Twitter Kit's TimelineResult: the real library is not served. It holds one loaded page.
package com.twitter.sdk.android.tweetui

class TimelineResult<T>(val items: List<T>)
