/*
 * Turns the content reply for one organization into a PackedOrganizationContentSet. readContent
 * walks the root object and hands each table's array to readArray, which calls one row reader per
 * element. Each row reader fills a new entity through readObject, whose callback returns false for
 * keys it does not handle. The readers for list definitions, list items and tag groups take the
 * requested organization ID and fill it in after the object is read when the row gave none. Dates
 * go through parseDate, which picks one of two shared formatters by the string's last character.
 * The reader must start at the root object and ends just past it.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import android.util.JsonToken
import com.telrerix.eventsential.greendao.CustomListDefinition
import com.telrerix.eventsential.greendao.CustomListItem
import com.telrerix.eventsential.greendao.TenantCustomListItemTag
import com.telrerix.eventsential.greendao.TenantResource
import com.telrerix.eventsential.greendao.TenantTag
import com.telrerix.eventsential.greendao.TenantTagGroup
import com.telrerix.eventsential.model.PackedOrganizationContentSet
import timber.log.Timber
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Reads an organization's content (GET /Organizations/content/{tenantId}): one object holding, per
 * table, the rows added or changed since the version asked for, under the table's plural name, the
 * IDs of rows deleted since then, and the version the reply brings the content up to:
 *
 * {"tenantId": 3, "lastVersion": "17",
 *  "customListDefinitions": [...], "customListItems": [...], "tenantResources": [...],
 *  "tenantTagGroups": [...], "tenantTags": [...], "tenantCustomListItemTags": [...],
 *  "deleted": {"customListItems": ["41"], ...}}
 *
 * Each row is an object whose keys are the row's property names (e.g. {"id": 40,
 * "listDefinitionId": "L1", "name": "Finance", "startTime": "2024-05-03T09:00:00Z"}). Keys match
 * case-insensitively, nulls are skipped and unknown keys are logged and skipped. Dates are ISO
 * 8601. Rows that name no organization get the one the content was requested for.
 */
class OrganizationContentParser {

    /**
     * Matches only strings that end in a literal Z and carry whole seconds, read as UTC, so
     * "2024-05-03T09:00:00Z" becomes 09:00 UTC. Both formatters are fields shared by every call,
     * and SimpleDateFormat keeps parse state, so one parser instance should not parse on two
     * threads at once.
     */
    private val utcDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        // The quoted Z carries no zone of its own, so without this the time would be read in the
        // device's default zone.
        timeZone = TimeZone.getTimeZone("UTC")
    }
    /**
     * Used for every date that does not end in Z. The offset written in the string, such as
     * +02:00, fixes the instant.
     */
    private val offsetDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)

    /**
     * previewCode is only logged here. Each table missing from the reply comes back as an empty
     * list, never null. deletedIds keeps table names exactly as the JSON spells them, since only
     * the root keys are matched without regard to case.
     */
    @Throws(IOException::class)
    fun readContent(tenantId: Long, previewCode: String?, reader: JsonReader): PackedOrganizationContentSet {
        Timber.v("Reading content of organization $tenantId (preview code: $previewCode)")
        // Stays null when the reply has no lastVersion or gives it as null.
        var lastVersion: String? = null
        var listDefinitions: List<CustomListDefinition> = ArrayList()
        var listItems: List<CustomListItem> = ArrayList()
        var resources: List<TenantResource> = ArrayList()
        var tagGroups: List<TenantTagGroup> = ArrayList()
        var tags: List<TenantTag> = ArrayList()
        var listItemTags: List<TenantCustomListItemTag> = ArrayList()
        val deletedIds = HashMap<String, List<String>>()

        // A repeated key replaces the earlier list.
        readObject(reader, "organization content root element") { name ->
            when {
                // JsonReader.nextString also accepts a number token and returns its text, so
                // "lastVersion": 17 and "lastVersion": "17" both give "17".
                name.equals("lastVersion", true) -> lastVersion = reader.nextString()
                // tenantId is passed so that rows without their own organization get the requested
                // one. Resources, tags and item tags are read without it and keep only what the
                // JSON carries.
                name.equals("customListDefinitions", true) -> listDefinitions = readArray(reader) { readListDefinition(it, tenantId) }
                name.equals("customListItems", true) -> listItems = readArray(reader) { readListItem(it, tenantId) }
                name.equals("tenantResources", true) -> resources = readArray(reader, ::readResource)
                name.equals("tenantTagGroups", true) -> tagGroups = readArray(reader) { readTagGroup(it, tenantId) }
                name.equals("tenantTags", true) -> tags = readArray(reader, ::readTag)
                name.equals("tenantCustomListItemTags", true) -> listItemTags = readArray(reader, ::readListItemTag)
                // Each key inside deleted is a table name whose IDs are read as strings, so a
                // numeric 41 arrives as "41". A repeated table name replaces its earlier list, and
                // a null array is skipped by readObject.
                name.equals("deleted", true) -> readObject(reader, "deleted element") { table ->
                    deletedIds[table] = readArray(reader) { it.nextString() }
                    // Every table name is accepted, so no key inside deleted is ever logged as
                    // unrecognized.
                    true
                }
                // The organization is the one asked for, so its ID is read past.
                name.equals("tenantId", true) -> reader.skipValue()
                else -> return@readObject false
            }
            // Reached by each handled key. The else branch returns false before this, so
            // readObject logs and skips that value.
            true
        }

        return PackedOrganizationContentSet(
            lastVersion, listDefinitions, listItems, resources, tagGroups, tags, listItemTags, deletedIds
        )
    }

    @Throws(IOException::class)
    private fun readResource(reader: JsonReader): TenantResource {
        // Fields whose keys are absent or null keep whatever a new TenantResource holds.
        val resource = TenantResource()
        readObject(reader, "resource") { name ->
            when {
                // nextLong also parses a number sent as a JSON string, so "id": "40" reads as 40.
                // A value that is neither throws, and the exception leaves readContent, ending the
                // whole read.
                name.equals("id", true) -> resource.id = reader.nextLong()
                name.equals("name", true) -> resource.name = reader.nextString()
                name.equals("aboutContent", true) -> resource.aboutContent = reader.nextString()
                name.equals("associatedAssetUrl", true) -> resource.associatedAssetUrl = reader.nextString()
                name.equals("isActive", true) -> resource.isActive = reader.nextBoolean()
                name.equals("isGateway", true) -> resource.isGateway = reader.nextBoolean()
                else -> return@readObject false
            }
            true
        }
        return resource
    }

    @Throws(IOException::class)
    private fun readTagGroup(reader: JsonReader, tenantId: Long): TenantTagGroup {
        val group = TenantTagGroup()
        readObject(reader, "tag group") { name ->
            when {
                name.equals("id", true) -> group.id = reader.nextLong()
                name.equals("tenantId", true) -> group.tenantId = reader.nextLong()
                name.equals("name", true) -> group.name = reader.nextString()
                name.equals("itemType", true) -> group.itemType = reader.nextString()
                name.equals("sortOrder", true) -> group.sortOrder = reader.nextInt()
                else -> return@readObject false
            }
            true
        }
        // This runs after the object, not on the tenantId key, because that key may be absent,
        // null (skipped by readObject) or placed after other fields. With {"id": 5} and a
        // requested tenantId of 3, the group ends with tenantId 3.
        if (group.tenantId == null) group.tenantId = tenantId
        return group
    }

    @Throws(IOException::class)
    private fun readTag(reader: JsonReader): TenantTag {
        val tag = TenantTag()
        readObject(reader, "tag") { name ->
            when {
                name.equals("id", true) -> tag.id = reader.nextLong()
                // Only the numeric group ID is stored; nothing checks that the group is in the
                // same reply.
                name.equals("groupId", true) -> tag.groupId = reader.nextLong()
                name.equals("name", true) -> tag.name = reader.nextString()
                name.equals("sortLabel", true) -> tag.sortLabel = reader.nextString()
                else -> return@readObject false
            }
            true
        }
        return tag
    }

    @Throws(IOException::class)
    private fun readListDefinition(reader: JsonReader, tenantId: Long): CustomListDefinition {
        val definition = CustomListDefinition()
        readObject(reader, "custom list definition") { name ->
            when {
                // List definition IDs are strings, matching listDefinitionId on list items, and
                // nextString keeps a numeric id as its text.
                name.equals("id", true) -> definition.id = reader.nextString()
                name.equals("eventId", true) -> definition.eventId = reader.nextLong()
                name.equals("tenantId", true) -> definition.tenantId = reader.nextLong()
                name.equals("name", true) -> definition.name = reader.nextString()
                name.equals("sectionTitle", true) -> definition.sectionTitle = reader.nextString()
                name.equals("headerText", true) -> definition.headerText = reader.nextString()
                name.equals("headerImageUrl", true) -> definition.headerImageUrl = reader.nextString()
                name.equals("dateStyle", true) -> definition.dateStyle = reader.nextString()
                name.equals("isSelectable", true) -> definition.isSelectable = reader.nextBoolean()
                name.equals("listDisplayFields", true) -> definition.listDisplayFields = reader.nextString()
                name.equals("includedFields", true) -> definition.includedFields = reader.nextString()
                name.equals("sortByFields", true) -> definition.sortByFields = reader.nextString()
                name.equals("relatedItemTypes", true) -> definition.relatedItemTypes = reader.nextString()
                name.equals("custom1Label", true) -> definition.custom1Label = reader.nextString()
                name.equals("custom2Label", true) -> definition.custom2Label = reader.nextString()
                name.equals("resourceRequirementId", true) -> definition.resourceRequirementId = reader.nextString()
                name.equals("hideTimeComponents", true) -> definition.hideTimeComponents = reader.nextBoolean()
                name.equals("defaultTimeZone", true) -> definition.defaultTimeZone = reader.nextString()
                name.equals("isGrouped", true) -> definition.isGrouped = reader.nextBoolean()
                name.equals("hideDetails", true) -> definition.hideDetails = reader.nextBoolean()
                name.equals("resourceAccessInstructions", true) -> definition.resourceAccessInstructions = reader.nextString()
                else -> return@readObject false
            }
            true
        }
        // Same fallback as for tag groups: a tenantId given in the row wins over the requested
        // one.
        if (definition.tenantId == null) definition.tenantId = tenantId
        return definition
    }

    @Throws(IOException::class)
    private fun readListItem(reader: JsonReader, tenantId: Long): CustomListItem {
        val item = CustomListItem()
        readObject(reader, "custom list item") { name ->
            when {
                name.equals("id", true) -> item.id = reader.nextLong()
                name.equals("listDefinitionId", true) -> item.listDefinitionId = reader.nextString()
                name.equals("tenantId", true) -> item.tenantId = reader.nextLong()
                name.equals("name", true) -> item.name = reader.nextString()
                // An unparsable time leaves startTime null instead of failing the row.
                name.equals("startTime", true) -> item.startTime = parseDate(reader.nextString())
                name.equals("endTime", true) -> item.endTime = parseDate(reader.nextString())
                name.equals("overrideTimeZone", true) -> item.overrideTimeZone = reader.nextString()
                name.equals("photoImageUrl", true) -> item.photoImageUrl = reader.nextString()
                name.equals("email", true) -> item.email = reader.nextString()
                name.equals("phone", true) -> item.phone = reader.nextString()
                name.equals("websiteUrl", true) -> item.websiteUrl = reader.nextString()
                name.equals("custom1", true) -> item.custom1 = reader.nextString()
                name.equals("custom2", true) -> item.custom2 = reader.nextString()
                name.equals("sorting", true) -> item.sorting = reader.nextString()
                name.equals("interestLevel", true) -> item.interestLevel = reader.nextInt()
                name.equals("isActive", true) -> item.isActive = reader.nextBoolean()
                name.equals("searchKeywords", true) -> item.searchKeywords = reader.nextString()
                else -> return@readObject false
            }
            true
        }
        // Same fallback as for definitions and tag groups.
        if (item.tenantId == null) item.tenantId = tenantId
        return item
    }

    @Throws(IOException::class)
    private fun readListItemTag(reader: JsonReader): TenantCustomListItemTag {
        val itemTag = TenantCustomListItemTag()
        readObject(reader, "custom list item tag") { name ->
            when {
                name.equals("id", true) -> itemTag.id = reader.nextLong()
                // Links a list item to a tag by their numeric IDs only; neither side is looked up
                // here.
                name.equals("customListItemId", true) -> itemTag.customListItemId = reader.nextLong()
                name.equals("tenantTagId", true) -> itemTag.tenantTagId = reader.nextLong()
                else -> return@readObject false
            }
            true
        }
        return itemTag
    }

    /**
     * Reads one object, handing each non-null value to readValue, which returns false for a key it
     * doesn't know; that value is logged and skipped.
     */
    @Throws(IOException::class)
    private inline fun readObject(reader: JsonReader, element: String, readValue: (String) -> Boolean) {
        // The function is inline, so the callers' lambdas can assign their own local vars and use
        // return@readObject to hand back false.
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            // A null value is consumed here and never reaches readValue. Fields therefore keep
            // their prior value, and nextString or nextLong is never called on a null token, where
            // it would throw.
            if (reader.peek() === JsonToken.NULL) {
                reader.nextNull()
            } else if (!readValue(name)) {
                Timber.w("Unrecognized key '$name' in $element; skipping")
                // skipValue discards a whole nested object or array, so an unknown key holding
                // structured content leaves the reader at the next key.
                reader.skipValue()
            }
        }
        reader.endObject()
    }

    @Throws(IOException::class)
    private inline fun <T> readArray(reader: JsonReader, readItem: (JsonReader) -> T): List<T> {
        val items = ArrayList<T>()
        reader.beginArray()
        while (reader.hasNext()) {
            items.add(readItem(reader))
        }
        reader.endArray()
        return items
    }

    // A date that can't be parsed is logged and left null; the rest of the row still loads.
    private fun parseDate(dateString: String): Date? {
        return try {
            if (dateString.endsWith("Z")) {
                utcDateFormat.parse(dateString)
            } else {
                offsetDateFormat.parse(dateString)
            }
        } catch (e: ParseException) {
            Timber.e(e, "Unable to parse date string [$dateString]")
            null
        }
    }
}
