package com.telrerix.eventsential.model

import java.util.Date

/**
 * One agenda selection returned by POST /Agenda/{eventId}. Any field the reply leaves out stays
 * null.
 */
class AgendaItem(
    val agendaItemId: Long?,
    val interestLevel: Int?,
    val version: String?,
    val lastModified: Date?
)
