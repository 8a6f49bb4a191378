package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.CustomListDefinition
import com.telrerix.eventsential.greendao.CustomListItem
import com.telrerix.eventsential.greendao.TenantCustomListItemTag
import com.telrerix.eventsential.greendao.TenantResource
import com.telrerix.eventsential.greendao.TenantTag
import com.telrerix.eventsential.greendao.TenantTagGroup

/**
 * An organization's content from GET /Organizations/content/{tenantId}: the rows of its
 * tenant-scoped tables added or changed since the version asked for, the IDs of deleted rows per
 * table (keyed by the list names, e.g. "customListItems"), and the version the reply brings the
 * content up to (null if the reply names none). Lists the reply leaves out are empty.
 */
class PackedOrganizationContentSet(
    val lastVersion: String?,
    val customListDefinitions: List<CustomListDefinition>,
    val customListItems: List<CustomListItem>,
    val tenantResources: List<TenantResource>,
    val tenantTagGroups: List<TenantTagGroup>,
    val tenantTags: List<TenantTag>,
    val tenantCustomListItemTags: List<TenantCustomListItemTag>,
    val deletedIds: Map<String, List<String>>
)
