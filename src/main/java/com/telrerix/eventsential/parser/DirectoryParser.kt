/*
 * Streams a directory JSON document into a PackedDirectoryEntrySet. readJsonStream walks the root
 * object and keeps its scalars: the labels, the event id, lastVersion and the paging URL. It hands
 * the "entries" array to readProfiles and readProfile, and the "deletedIDs" array to
 * readDeletedIds. Each profile object becomes an EventDirectoryEntry, packed with the
 * SocialExternalIdentity objects that readExternalIdentity reads for it. Every helper shares the
 * one JsonReader cursor, so each must consume exactly the value it starts on and leave the reader
 * at the next key. Keys match case-insensitively, null values are consumed without being stored,
 * and unknown keys are logged and skipped.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import android.util.JsonToken
import com.telrerix.eventsential.greendao.EventDirectoryEntry
import com.telrerix.eventsential.greendao.SocialExternalIdentity
import com.telrerix.eventsential.model.PackedDirectoryEntrySet
import com.telrerix.eventsential.model.PackedEventDirectoryEntry
import com.telrerix.eventsential.util.Tools
import timber.log.Timber
import java.io.IOException
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Has no fields, so one instance can be reused; all state lives in the locals of each call and in
 * the reader passed in.
 */
class DirectoryParser {

    @Throws(IOException::class)
    fun readJsonStream(`in`: JsonReader): PackedDirectoryEntrySet {
        // Starts as an empty list so a document with no "entries" or "deletedIDs" key still yields
        // non-null lists.
        var profiles: List<PackedEventDirectoryEntry> = ArrayList()
        var socialIdsToDelete: List<String> = ArrayList()
        var custom1Label: String? = null
        var custom2Label: String? = null
        var lastVersion: String? = null
        var nextPageUrl: String? = null
        // Stays 0 when the root has no "eventID" key or its value is null.
        var eventId: Long = 0

        `in`.beginObject()

        while (`in`.hasNext()) {
            val name = `in`.nextName()
            // The null check runs before any key is matched, so a null value for any key, known or
            // not, is consumed and the matching local keeps its default; e.g. "nextPageURL": null
            // leaves nextPageUrl null.
            if (`in`.peek() === JsonToken.NULL) {
                `in`.nextNull()
            } else if (name.equals("custom1Label", ignoreCase = true)) {
                custom1Label = `in`.nextString()
            } else if (name.equals("custom2Label", ignoreCase = true)) {
                custom2Label = `in`.nextString()
            } else if (name.equals("entries", ignoreCase = true)) {
                // A later "entries" key replaces the list read from an earlier one rather than
                // adding to it; the same holds for "deletedIDs".
                profiles = readProfiles(`in`)
            } else if (name.equals("eventID", ignoreCase = true)) {
                eventId = `in`.nextLong()
            } else if (name.equals("deletedIDs", ignoreCase = true)) {
                socialIdsToDelete = readDeletedIds(`in`)
            } else if (name.equals("lastVersion", ignoreCase = true)) {
                lastVersion = `in`.nextString()
            } else if (name.equals("nextPageURL", ignoreCase = true)) {
                nextPageUrl = `in`.nextString()
            } else {
                // unrecognized root element, skip
                Timber.w("Unrecognized key '$name' in root element; skipping")
                // skipValue consumes a whole nested object or array too, so the cursor lands on
                // the next root key.
                `in`.skipValue()
            }
        }

        `in`.endObject()

        return PackedDirectoryEntrySet(
            eventId, profiles, socialIdsToDelete, custom1Label, custom2Label,
            lastVersion, nextPageUrl
        )
    }

    @Throws(IOException::class)
    private fun readProfiles(`in`: JsonReader): List<PackedEventDirectoryEntry> {
        val profiles = ArrayList<PackedEventDirectoryEntry>()

        `in`.beginArray()
        while (`in`.hasNext()) {
            // A profile that throws is logged and the error is passed on, because the reader
            // may be left partway through that profile.
            try {
                profiles.add(readProfile(`in`))
            } catch (ex: Exception) {
                Timber.e(ex, "Unable to parse profile")
                // Rethrowing also ends readJsonStream, so one bad profile yields no set at all.
                throw ex
            }
        }
        `in`.endArray()
        return profiles
    }

    @Throws(IOException::class)
    private fun readProfile(`in`: JsonReader): PackedEventDirectoryEntry {
        // Any field missing from the JSON keeps whatever default the EventDirectoryEntry
        // constructor gives it.
        var profile = EventDirectoryEntry()
        // Collected apart from the profile and linked to it only after the profile object is
        // closed.
        var identities: MutableList<SocialExternalIdentity> = ArrayList()

        `in`.beginObject()
        while (`in`.hasNext()) {
            val name = `in`.nextName()
            if (`in`.peek() === JsonToken.NULL) {
                `in`.nextNull()
            } else if (name.equals("eventID", ignoreCase = true)) {
                profile.eventId = `in`.nextLong()
            } else if (name.equals("id", ignoreCase = true)) {
                profile.id = `in`.nextString()
            } else if (name.equals("type", ignoreCase = true)) {
                profile.type = `in`.nextString()
            } else if (name.equals("emailAddress", ignoreCase = true)) {
                // Lowercased with the root locale, so the stored address does not depend on the
                // device's casing rules.
                profile.emailAddress = `in`.nextString().toLowerCase(Locale.ROOT)
            } else if (name.equals("emailHash", ignoreCase = true)) {
                profile.emailHash = `in`.nextString()
            } else if (name.equals("givenName", ignoreCase = true)) {
                profile.givenName = `in`.nextString()
            } else if (name.equals("familyName", ignoreCase = true)) {
                profile.familyName = `in`.nextString()
            } else if (name.equals("title", ignoreCase = true)) {
                profile.title = `in`.nextString()
            } else if (name.equals("organization", ignoreCase = true)) {
                profile.organization = `in`.nextString()
            } else if (name.equals("websiteURL", ignoreCase = true)) {
                profile.websiteUrl = `in`.nextString()
            } else if (name.equals("phoneNumber", ignoreCase = true)) {
                profile.phoneNumber = `in`.nextString()
            } else if (name.equals("bio", ignoreCase = true)) {
                profile.bio = `in`.nextString()
            } else if (name.equals("pictureURL", ignoreCase = true)) {
                profile.pictureUrl = `in`.nextString()
            } else if (name.equals("custom1", ignoreCase = true)) {
                profile.custom1 = `in`.nextString()
            } else if (name.equals("custom2", ignoreCase = true)) {
                profile.custom2 = `in`.nextString()
            } else if (name.equals("messagingOption", ignoreCase = true)) {
                profile.messagingOption = `in`.nextBoolean()
            } else if (name.equals("hideEmail", ignoreCase = true)) {
                profile.hideEmail = `in`.nextBoolean()
            } else if (name.equals("alternateIDs", ignoreCase = true)) {
                // The array is stored flattened as one comma-separated string; see
                // concatenateStringArray.
                profile.alternateIds = concatenateStringArray(`in`)
            } else if (name.equals("version", ignoreCase = true)) {
                profile.version = `in`.nextString()
            } else if (name.equals("updatedOn", ignoreCase = true)) {
                try {
                    // A value that fails to parse is logged and dropped, updatedOn keeps its
                    // default, and the rest of the profile is still read.
                    profile.updatedOn = Tools.parseDateString(`in`.nextString(), null, Date())
                } catch (e: Exception) {
                    Timber.e(e, "Error attempting to parse updatedOn")
                }

            } else if (name.equals("social", ignoreCase = true)) {
                // Identities from every "social" key in the object are appended to the same list,
                // so a repeated key adds rather than replaces.
                `in`.beginArray()
                while (`in`.hasNext()) {
                    identities.add(readExternalIdentity(`in`))
                }
                `in`.endArray()
            } else {
                // unrecognized key, skip
                Timber.w("Unrecognized key '$name' in profile; skipping")
                `in`.skipValue()
            }
        }
        `in`.endObject()

        // Done after endObject because "social" can come before "id" or "eventID" in the object;
        // setting the links here gives every identity the profile's final id and event id,
        // whatever the key order.
        for (identity in identities) {
            identity.userId = profile.id
            identity.eventId = profile.eventId
        }

        return PackedEventDirectoryEntry(profile, identities)
    }

    @Throws(IOException::class)
    private fun concatenateStringArray(`in`: JsonReader): String {
        // Joins the string elements with bare commas and no spaces: ["a","b","c"] gives "a,b,c",
        // and an empty array gives an empty string.
        val joined = StringBuilder()
        `in`.beginArray()
        while (`in`.hasNext()) {
            if (joined.isNotEmpty()) {
                joined.append(',')
            }
            joined.append(`in`.nextString())
        }
        `in`.endArray()
        return joined.toString()
    }

    @Throws(IOException::class)
    private fun readExternalIdentity(`in`: JsonReader): SocialExternalIdentity {
        // Only the listed keys are set here; userId and eventId are filled in afterwards by
        // readProfile.
        val identity = SocialExternalIdentity()

        `in`.beginObject()
        while (`in`.hasNext()) {
            val name = `in`.nextName()
            if (`in`.peek() === JsonToken.NULL) {
                `in`.nextNull()
            } else if (name.equals("source", ignoreCase = true)) {
                identity.source = `in`.nextString()
            } else if (name.equals("name", ignoreCase = true)) {
                identity.setName(`in`.nextString())
            } else if (name.equals("value", ignoreCase = true)) {
                identity.setValue(`in`.nextString())
            } else if (name.equals("key", ignoreCase = true)) {
                identity.setKey(`in`.nextString())
            } else if (name.equals("provider", ignoreCase = true)) {
                identity.setProvider(`in`.nextString())
            } else if (name.equals("url", ignoreCase = true)) {
                identity.setUrl(`in`.nextString())
            } else {
                // unrecognized key, skip
                Timber.w("Unrecognized key '$name' in external identity; skipping")
                `in`.skipValue()
            }
        }
        `in`.endObject()
        return identity
    }

    @Throws(IOException::class)
    private fun readDeletedIds(`in`: JsonReader): List<String> {
        // Each element is read with nextString and kept in document order, duplicates included.
        val socialIdsToDelete = ArrayList<String>()
        `in`.beginArray()
        while (`in`.hasNext()) {
            socialIdsToDelete.add(`in`.nextString())
        }
        `in`.endArray()
        return socialIdsToDelete
    }

}
