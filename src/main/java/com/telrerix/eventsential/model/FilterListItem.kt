package com.telrerix.eventsential.model

/**
 * A row of a list's filter panel: a group heading, or a toggle for a tag (tagId, groupId), an
 * agenda state (stockItemType AGENDA, tagId holds the state) or the notes filter (NOTES).
 */
class FilterListItem(
    val label: String?,
    val rowType: RowType,
    val stockItemType: StockItemType?,
    val tagId: Long?,
    val tagGroupId: Long?
) {
    enum class RowType {
        HEADING,
        ITEM
    }

    enum class StockItemType {
        AGENDA,
        NOTES
    }
}
