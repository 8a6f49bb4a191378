/*
 * Plain holder for one organisation thread's name, branding, latest message preview and unread
 * count.
 */
package com.telrerix.eventsential.model

import java.util.Date

class OrgConversationThread
    (
    var threadId: Long?,
    var threadName: String,
    var logoUrl: String,
    var brandingColor: Int,
    var latestMessageContent: String,
    var latestMessageDate: Date,
    var isLatestMessageIsOutgoing: Boolean,
    var unreadMessageCount: Long) {
}
