package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.TenantNavMenuItem

/**
 * An app-defined entry added to an organization's menu, placed relative to the start, the end or
 * the item with a given href, shifted by the offset.
 */
interface ICustomMenuItem {
    val menuItem: TenantNavMenuItem
    val listPositionType: ListPositionType
    val listPositionOffset: Int
    val listPositionHref: String?

    enum class ListPositionType {
        RELATIVE_TO_END,
        RELATIVE_TO_START,
        RELATIVE_TO_HREF
    }
}
