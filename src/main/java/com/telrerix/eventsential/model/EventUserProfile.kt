/*
 * Gives callers one EventDirectoryEntry to read, whether it is passed in directly or converted
 * from a SocialProfile; toString forwards to that entry.
 */
package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.EventDirectoryEntry
import com.telrerix.eventsential.greendao.SocialProfile

/*
    Wraps a directory entry as a single profile source. A profile built from the limited data of a
    SocialProfile is marked as a stub. */
class EventUserProfile {
    lateinit var profile: EventDirectoryEntry
    var isStub = false

    /**
     * The private no-arg constructor leaves profile uninitialised, so reading it would throw
     * UninitializedPropertyAccessException.
     */
    private constructor() {}

    constructor(directoryEntry: EventDirectoryEntry) {
        profile = directoryEntry
        isStub = false
    }

    constructor(stubProfile: SocialProfile) {
        // Arguments are positional and must follow EventDirectoryEntry's constructor order; the
        // slots a SocialProfile cannot fill get null, and the third always gets the text
        // "Profile".
        val entry = EventDirectoryEntry(
            stubProfile.userId,
            stubProfile.eventId,
            "Profile",
            stubProfile.emailAddress,
            stubProfile.emailHash,
            stubProfile.givenName,
            stubProfile.familyName,
            stubProfile.title,
            stubProfile.company,
            null,
            null,
            stubProfile.pictureUrl,
            null,
            null,
            null,
            stubProfile.messagingOption,
            stubProfile.hideEmail,
            stubProfile.alternateIds,
            null,
            null
        )
        profile = entry
        isStub = true
    }

    override fun toString(): String {
        return profile.toString()
    }
}
