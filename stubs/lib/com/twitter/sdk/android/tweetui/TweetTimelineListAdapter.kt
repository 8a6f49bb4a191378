// Stand-in for Twitter Kit's TweetTimelineListAdapter: the real library is not served. A ListView adapter
// that loads its timeline when made and on refresh, and shows each tweet in a TweetView.
package com.twitter.sdk.android.tweetui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet

class TweetTimelineListAdapter(private val context: Context, private val timeline: Timeline) : BaseAdapter() {

    private val tweets = ArrayList<Tweet>()

    init {
        refresh(null)
    }

    fun refresh(cb: Callback<TimelineResult<Tweet>>?) {
        timeline.next(null, object : Callback<TimelineResult<Tweet>>() {
            override fun success(result: Result<TimelineResult<Tweet>>) {
                tweets.clear()
                tweets.addAll(result.data.items)
                notifyDataSetChanged()
                cb?.success(result)
            }

            override fun failure(exception: TwitterException) {
                cb?.failure(exception)
            }
        })
    }

    override fun getCount() = tweets.size

    override fun getItem(position: Int) = tweets[position]

    override fun getItemId(position: Int) = tweets[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View = TweetView(context, tweets[position])
}
