// Stand-in for Twitter Kit's TweetView: the real library is not served. It shows a tweet's author
// ("Name @screenName") above its text.
package com.twitter.sdk.android.tweetui

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import com.twitter.sdk.android.core.models.Tweet

open class TweetView(context: Context, tweet: Tweet) : LinearLayout(context) {

    protected val authorView = TextView(context)
    protected val textView = TextView(context)

    init {
        orientation = VERTICAL
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        authorView.text = "${tweet.userName} @${tweet.screenName}"
        authorView.setTypeface(authorView.typeface, Typeface.BOLD)
        textView.text = tweet.text
        addView(authorView)
        addView(textView)
    }
}
