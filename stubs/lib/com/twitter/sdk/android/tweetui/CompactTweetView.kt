// Stand-in for Twitter Kit's CompactTweetView: the real library is not served. A TweetView whose texts
// take their appearance (color, size, font) from the given style and whose tweet text is cut to three lines.
package com.twitter.sdk.android.tweetui

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import com.twitter.sdk.android.core.models.Tweet

class CompactTweetView(context: Context, tweet: Tweet, styleResId: Int) : TweetView(context, tweet) {

    init {
        authorView.setTextAppearance(styleResId)
        authorView.setTypeface(authorView.typeface, Typeface.BOLD)
        textView.setTextAppearance(styleResId)
        textView.maxLines = 3
        textView.ellipsize = TextUtils.TruncateAt.END
    }
}
