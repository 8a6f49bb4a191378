package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.Message

/**
 * One conversation thread from a messages reply: the other party's profile, the thread's paging
 * state and its messages. It belongs to an event or to an organization.
 */
class PackedConversation {
    var eventId: Long? = null
    var tenantId: Long? = null
    var otherUserId: String? = null
    var otherUserEmailHash: String? = null
    var otherUserGivenName: String? = null
    var otherUserFamilyName: String? = null
    var otherUserTitle: String? = null
    var otherUserOrganization: String? = null
    var otherUserPictureUrl: String? = null
    var otherUserMessagingOption: Boolean? = null
    var currentThrough: Long? = null
    var nextPageUrl: String? = null
    var discontinuity: Long? = null
    var messages: List<Message> = ArrayList()
}
