package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.EventDirectoryEntry
import com.telrerix.eventsential.greendao.SocialExternalIdentity

/**
 * A directory entry with the social network identities listed on it.
 */
class PackedEventDirectoryEntry(
    val directoryEntry: EventDirectoryEntry,
    val externalIdentities: List<SocialExternalIdentity>
)
