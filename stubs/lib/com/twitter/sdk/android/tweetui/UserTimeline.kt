// Stand-in for Twitter Kit's UserTimeline: the real library is not served. It loads one user's tweets
// (GET {root}/tweets?screen_name=NAME, see Timeline) and drops replies (text starting with "@") and
// retweets (text starting with "RT @") when told to.
package com.twitter.sdk.android.tweetui

import com.twitter.sdk.android.core.models.Tweet
import java.net.URLEncoder

class UserTimeline private constructor(screenName: String, private val replies: Boolean, private val retweets: Boolean) :
    Timeline("screen_name=" + URLEncoder.encode(screenName, "UTF-8")) {

    override fun keep(tweet: Tweet): Boolean =
        (replies || !tweet.text.startsWith("@")) && (retweets || !tweet.text.startsWith("RT @"))

    class Builder {
        private var screenName = ""
        private var replies = true
        private var retweets = true

        fun screenName(screenName: String) = apply { this.screenName = screenName }

        fun includeReplies(include: Boolean) = apply { replies = include }

        fun includeRetweets(include: Boolean) = apply { retweets = include }

        fun build() = UserTimeline(screenName, replies, retweets)
    }
}
