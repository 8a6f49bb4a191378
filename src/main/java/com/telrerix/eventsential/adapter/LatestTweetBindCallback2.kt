/*
 * Receives the result of an asynchronous timeline fetch for one dashboard tweet holder. On success
 * it hides the loading view and renders the first returned tweet as a CompactTweetView inside the
 * holder's stub. An empty result or a failure hides the holder's whole container instead.
 */
package com.telrerix.eventsential.adapter

import com.telrerix.eventsential.R
import com.telrerix.eventsential.util.Extensions
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.CompactTweetView
import com.twitter.sdk.android.tweetui.TimelineResult
import timber.log.Timber

/**
 * Class that asynchronously binds the latest tweet to the tweet holder.
 */
class LatestTweetBindCallback2(
        private val holder: DashboardStackAdapter.LatestTweetHolder,
        private val adapter: DashboardStackAdapter)
    : Callback<TimelineResult<Tweet>>() {

    // Executed upon success.
    override fun success(result: Result<TimelineResult<Tweet>>) {
        Extensions.hide(holder.loading)
        val tweets = result.data.items
        // Only index 0 is shown, and any further tweets in the result are ignored; a null or empty
        // list takes the else branch.
        if (tweets != null && tweets.size > 0) {
            val tweetView = CompactTweetView(adapter.ctx, tweets[0], R.style.Dashboard_Tweet) //custom layout
            holder.tweetStub.addView(tweetView)
        } else {
            Extensions.hide(holder.container)
        }
    }

    // Executed upon failure.
    override fun failure(e: TwitterException) {
        // On failure the loading view is not hidden separately here, because the whole container
        // is hidden.
        Timber.e(e, "Failed to load tweet due to TwitterException")
        Extensions.hide(holder.container)
    }
}
