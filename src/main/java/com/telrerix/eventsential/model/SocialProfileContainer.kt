package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.TenantSocialProfile

/**
 * The other person of a conversation: an organization contact or an event profile, whichever the
 * conversation belongs to.
 */
class SocialProfileContainer {
    val userId: String?
    val orgProfile: TenantSocialProfile?
    val eventProfile: EventUserProfile?

    constructor(orgProfile: TenantSocialProfile) {
        this.orgProfile = orgProfile
        this.eventProfile = null
        this.userId = orgProfile.userId
    }

    constructor(eventProfile: EventUserProfile) {
        this.orgProfile = null
        this.eventProfile = eventProfile
        this.userId = eventProfile.profile.id
    }
}
