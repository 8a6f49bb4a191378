package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.TenantNavMenuItem
import com.telrerix.eventsential.greendao.TenantNavMenuItemGroup

/**
 * A row of the organization menu: either a group header or an item, the latter with whether the
 * user's roles give access to it.
 */
class OrgMenuItemContainer private constructor(
    val item: TenantNavMenuItem?,
    val group: TenantNavMenuItemGroup?,
    private val access: Boolean
) {
    constructor(group: TenantNavMenuItemGroup) : this(null, group, true)
    constructor(item: TenantNavMenuItem, hasAccess: Boolean) : this(item, null, hasAccess)
    constructor(item: TenantNavMenuItem) : this(item, null, true)

    val isItem: Boolean
        get() = item != null

    val isGroup: Boolean
        get() = group != null

    fun hasAccess(): Boolean = access
}
