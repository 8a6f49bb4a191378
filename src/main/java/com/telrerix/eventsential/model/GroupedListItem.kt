package com.telrerix.eventsential.model

/**
 * A list entry with its place in a visual group. The type may change once the next entry is known
 * (Tools.terminatePreviousGroupIfNecessary).
 */
class GroupedListItem<T>(var type: GroupedListItemType, val item: T)
