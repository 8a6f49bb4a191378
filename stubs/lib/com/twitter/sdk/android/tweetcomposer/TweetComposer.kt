// Stand-in for Twitter Kit's TweetComposer: the real library is not served. show() hands the text to an
// ACTION_SEND (text/plain) share intent.
package com.twitter.sdk.android.tweetcomposer

import android.content.Context
import android.content.Intent

object TweetComposer {

    class Builder(context: Context?) {
        private val context: Context = requireNotNull(context) { "No context to compose from" }
        private var text = ""

        fun text(text: String) = apply { this.text = text }

        fun show() {
            context.startActivity(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))
        }
    }
}
