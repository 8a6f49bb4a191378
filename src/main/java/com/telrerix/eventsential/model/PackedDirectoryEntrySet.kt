package com.telrerix.eventsential.model

/**
 * One page of an event's attendee directory: new or changed entries, ids to delete, the event's
 * custom field labels, the version to ask for changes after, and the next page if there is one.
 */
class PackedDirectoryEntrySet(
    val eventId: Long,
    val entries: List<PackedEventDirectoryEntry>,
    val deletedIds: List<String>,
    val custom1Label: String?,
    val custom2Label: String?,
    val lastVersion: String?,
    val nextPageUrl: String?
)
