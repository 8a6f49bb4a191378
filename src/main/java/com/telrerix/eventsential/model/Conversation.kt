/*
 * Plain mutable holder for one conversation: the other user's profile, the latest message time,
 * the unread count and the messages.
 */
package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.Message
import java.util.Date

class Conversation {
    var otherUserProfile: SocialProfileContainer? = null
    var latestMessageTimestamp: Date? = null
    var unreadMessageCount = 0
    var messages: ArrayList<Message> = ArrayList()

    /**
     * The empty constructor leaves profile and timestamp null, the count 0 and a new empty list;
     * the full constructor keeps the caller's list object itself.
     */
    constructor()
    constructor(
        otherUserProfile: SocialProfileContainer,
        latestMessageTimestamp: Date,
        unreadMessageCount: Int,
        messages: ArrayList<Message>
    ) {
        this.otherUserProfile = otherUserProfile
        this.latestMessageTimestamp = latestMessageTimestamp
        this.unreadMessageCount = unreadMessageCount
        this.messages = messages
    }
}
