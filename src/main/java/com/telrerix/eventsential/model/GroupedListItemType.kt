package com.telrerix.eventsential.model

/**
 * Where an entry sits in its group, which decides the rounded backgrounds and dividers drawn
 * around it (Tools.setGroupedListItemViews).
 */
enum class GroupedListItemType {
    ONLY_ITEM_IN_GROUP,
    FIRST_IN_GROUP,
    MIDDLE_OF_GROUP,
    LAST_IN_GROUP,
    NOT_IN_GROUP
}
