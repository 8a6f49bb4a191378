/*
 * Feeds OrganizationContentParser.readContent one JSON reply with every table it reads, a
 * deleted-ids object and a key it doesn't know, then checks the parsed fields. Rows without a
 * tenantId take the organization passed in (3), while L2 keeps its own 9. The unknown somethingNew
 * object is skipped without failing the read.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.StringReader

@RunWith(RobolectricTestRunner::class)
class OrganizationContentParserTest {

    private val reply = """
        {"tenantId": 3, "lastVersion": "17",
         "customListDefinitions": [{"id": "L1", "name": "Committees", "isSelectable": true, "sortByFields": "Date^true|Name"},
                                   {"id": "L2", "tenantId": 9, "name": "Other organization"}],
         "customListItems": [{"id": 40, "listDefinitionId": "L1", "name": "Finance",
                              "startTime": "2024-05-03T09:00:00Z", "endTime": null, "isActive": true}],
         "tenantResources": [{"id": 20, "name": "Bylaws", "associatedAssetUrl": "https://x.test/b.pdf", "isActive": true}],
         "tenantTagGroups": [{"id": 30, "name": "Topic", "itemType": "Custom", "sortOrder": 1}],
         "tenantTags": [{"id": 31, "groupId": 30, "name": "Policy", "sortLabel": "a"}],
         "tenantCustomListItemTags": [{"id": 50, "customListItemId": 40, "tenantTagId": 31}],
         "deleted": {"customListItems": ["41", "42"], "tenantTags": []},
         "somethingNew": {"ignored": [1, 2]}}
    """

    @Test
    fun readsEveryTableDeletionsAndVersion() {
        val content = OrganizationContentParser().readContent(3L, null, JsonReader(StringReader(reply)))

        assertEquals("17", content.lastVersion)
        val (committees, otherOrg) = content.customListDefinitions
        assertEquals("Date^true|Name", committees.sortByFields)
        assertEquals(true, committees.isSelectable)
        // Rows get the organization asked for unless they name their own.
        assertEquals(3L, committees.tenantId)
        assertEquals(9L, otherOrg.tenantId)
        val item = content.customListItems.single()
        assertEquals(3L, item.tenantId)
        // "2024-05-03T09:00:00Z" parses to 1714726800000 ms since the epoch, and the JSON null
        // endTime stays null.
        assertEquals(1714726800000L, item.startTime!!.time)
        assertEquals(null, item.endTime)
        assertEquals("https://x.test/b.pdf", content.tenantResources.single().associatedAssetUrl)
        assertEquals(3L, content.tenantTagGroups.single().tenantId)
        assertEquals(30L, content.tenantTags.single().groupId)
        assertEquals(31L, content.tenantCustomListItemTags.single().tenantTagId)
        // Deleted ids stay strings in the order given, and an empty array gives an empty list
        // rather than a missing key.
        assertEquals(mapOf("customListItems" to listOf("41", "42"), "tenantTags" to listOf()), content.deletedIds)
    }
}
