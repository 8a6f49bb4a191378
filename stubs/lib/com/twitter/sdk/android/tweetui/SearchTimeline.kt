// Stand-in for Twitter Kit's SearchTimeline: the real library is not served. It loads the tweets that
// match a query (GET {root}/tweets?q=QUERY, see Timeline); the server does the matching.
package com.twitter.sdk.android.tweetui

import java.net.URLEncoder

class SearchTimeline private constructor(query: String) : Timeline("q=" + URLEncoder.encode(query, "UTF-8")) {

    class Builder {
        private var query = ""

        fun query(query: String?) = apply { this.query = query ?: "" }

        fun build() = SearchTimeline(query)
    }
}
