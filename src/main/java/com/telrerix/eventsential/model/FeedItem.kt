/*
 * Mutable record of one feed entry; the constructor values are copied into nullable properties,
 * and two flags say whether the summary and the content are HTML.
 */
package com.telrerix.eventsential.model

import java.util.Date

class FeedItem(
    id: String?,
    title: String?,
    publishDate: Date?,
    summary: String?,
    summaryIsHtml: Boolean,
    link: String?,
    content: String?,
    contentIsHtml: Boolean
) {
    var id: String? = null
    var title: String? = null
    var publishDate: Date? = null
    var summary: String? = null
    var link: String? = null
    var content: String? = null
    /**
     * These true defaults never survive construction, because init always overwrites both flags
     * with the constructor arguments.
     */
    var summaryIsHtml = true
    var contentIsHtml = true

    init {
        this.id = id
        this.title = title
        this.publishDate = publishDate
        this.summary = summary
        this.summaryIsHtml = summaryIsHtml
        this.link = link
        this.content = content
        this.contentIsHtml = contentIsHtml
    }
}
