// Stand-in base for Twitter Kit's user and search timelines: the real library is not served. It loads
// tweets over HTTPS from the replacement API server, GET {root}/tweets?<query>, where root is the Java
// system property "stubs.twitter.root" (set by the host side: tests, start driver). The request runs on
// a worker thread; the callback runs on the main thread.
package com.twitter.sdk.android.tweetui

import android.os.Handler
import android.os.Looper
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

abstract class Timeline internal constructor(private val query: String) {

    /** Loads the tweets newer than [sinceId] (all of them when null). */
    fun next(sinceId: Long?, cb: Callback<TimelineResult<Tweet>>) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val tweets = load().filter { (sinceId == null || it.id > sinceId) && keep(it) }
                main.post { cb.success(Result(TimelineResult(tweets))) }
            } catch (e: Exception) {
                val error = e as? TwitterException ?: TwitterException("Unable to load tweets", e)
                main.post { cb.failure(error) }
            }
        }.start()
    }

    internal open fun keep(tweet: Tweet): Boolean = true

    private fun load(): List<Tweet> {
        val root = System.getProperty("stubs.twitter.root") ?: throw TwitterException("stubs.twitter.root is not set")
        val connection = URL("$root/tweets?$query").openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != 200) throw TwitterException("Tweets request failed: HTTP ${connection.responseCode}")
            val list = JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getJSONArray("tweets")
            return (0 until list.length()).map { i ->
                val tweet = list.getJSONObject(i)
                val user = tweet.getJSONObject("user")
                Tweet(tweet.getLong("id"), tweet.getString("text"), user.getString("name"), user.getString("screenName"))
            }
        } finally {
            connection.disconnect()
        }
    }
}
