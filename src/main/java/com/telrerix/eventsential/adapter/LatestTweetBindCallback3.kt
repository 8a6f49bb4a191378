/*
 * Works as the callback for an asynchronous timeline fetch for a dashboard tweet holder. A
 * successful result with items clears the loading view and adds the first tweet, styled with
 * Dashboard_Tweet, to the holder's stub. A result with no items, or a Twitter error, hides the
 * holder's container so no empty card remains.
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
class LatestTweetBindCallback3(
        private val holder: DashboardStackAdapter.LatestTweetHolder,
        private val adapter: DashboardStackAdapter)
    : Callback<TimelineResult<Tweet>>() {

    // Executed upon success.
    override fun success(result: Result<TimelineResult<Tweet>>) {
        Extensions.hide(holder.loading)
        val tweets = result.data.items
        // Both a null and an empty item list fall through to hiding the container.
        if (tweets != null && tweets.size > 0) {

            val tweetView = CompactTweetView(adapter.ctx, tweets[0], R.style.Dashboard_Tweet) //custom layout
            holder.tweetStub.addView(tweetView)
        } else {
            Extensions.hide(holder.container)
        }
    }

    // Executed upon failure.
    override fun failure(e: TwitterException) {
        Timber.e(e, "Failed to load tweet due to TwitterException")
        // After logging, the container is hidden rather than left showing its loading state.
        Extensions.hide(holder.container)
    }
}
