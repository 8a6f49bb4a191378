package com.telrerix.eventsential.model

/**
 * A messages reply: its threads and the timestamp the reply is complete through (sent back as the
 * next request's "since").
 */
class PackedConversationSet(val conversations: List<PackedConversation>, val currentThrough: Long?)
