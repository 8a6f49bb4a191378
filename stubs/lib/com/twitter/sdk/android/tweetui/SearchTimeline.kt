// Stand-in for Twitter Kit's SearchTimeline: the real library is not served. It loads the tweets that
// match a query (GET {root}/tweets?q=QUERY[&result_type=TYPE], see Timeline); the server does the matching.
package com.twitter.sdk.android.tweetui

import java.net.URLEncoder

class SearchTimeline private constructor(query: String) : Timeline(query) {

    enum class ResultType { RECENT, POPULAR, MIXED }

    class Builder {
        private var query = ""
        private var resultType: ResultType? = null

        fun query(query: String?) = apply { this.query = query ?: "" }

        fun resultType(resultType: ResultType) = apply { this.resultType = resultType }

        fun build() = SearchTimeline("q=" + URLEncoder.encode(query, "UTF-8") +
            (resultType?.let { "&result_type=" + it.name.lowercase() } ?: ""))
    }
}
