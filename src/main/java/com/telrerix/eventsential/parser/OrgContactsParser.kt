package com.telrerix.eventsential.parser

import android.util.JsonReader
import android.util.JsonToken
import com.telrerix.eventsential.greendao.TenantSocialProfile
import com.telrerix.eventsential.util.Tools
import timber.log.Timber
import java.io.IOException
import java.util.ArrayList
import java.util.Date

class OrgContactsParser {

    @Throws(IOException::class)
    fun readJsonStream(`in`: JsonReader): List<TenantSocialProfile> {
        var contacts: List<TenantSocialProfile> = ArrayList()

        `in`.beginObject()
        while (`in`.hasNext()) {
            val name = `in`.nextName()
            if (`in`.peek() === JsonToken.NULL) {
                `in`.nextNull()
            } else if (name.equals("contacts", ignoreCase = true)) {
                contacts = readProfiles(`in`)
            } else {
                // unrecognized root element, skip
                Timber.w("Unrecognized key '$name' in root element; skipping")
                `in`.skipValue()
            }
        }
        `in`.endObject()
        return contacts
    }

    @Throws(IOException::class)
    private fun readProfiles(`in`: JsonReader): List<TenantSocialProfile> {
        val profiles = ArrayList<TenantSocialProfile>()

        `in`.beginArray()
        while (`in`.hasNext()) {
            // A contact that throws is logged and left out, and the other contacts still load.
            try {
                profiles.add(readProfile(`in`))
            } catch (ex: Exception) {
                Timber.e(ex, "Unable to parse profile")
            }

        }
        `in`.endArray()
        return profiles
    }

    @Throws(IOException::class)
    private fun readProfile(`in`: JsonReader): TenantSocialProfile {
        val profile = TenantSocialProfile()

        `in`.beginObject()
        while (`in`.hasNext()) {
            val name = `in`.nextName()
            if (`in`.peek() === JsonToken.NULL) {
                `in`.nextNull()
            } else if (name.equals("organizationID", ignoreCase = true)) {
                profile.tenantId = `in`.nextLong()
            } else if (name.equals("userID", ignoreCase = true)) {
                profile.userId = `in`.nextString()
            } else if (name.equals("emailHash", ignoreCase = true)) {
                profile.emailHash = `in`.nextString()
            } else if (name.equals("givenName", ignoreCase = true)) {
                profile.givenName = `in`.nextString()
            } else if (name.equals("familyName", ignoreCase = true)) {
                profile.familyName = `in`.nextString()
            } else if (name.equals("title", ignoreCase = true)) {
                profile.title = `in`.nextString()
            } else if (name.equals("organization", ignoreCase = true)) {
                // The "organization" key is stored in company.
                profile.company = `in`.nextString()
            } else if (name.equals("pictureURL", ignoreCase = true)) {
                profile.pictureUrl = `in`.nextString()
            } else if (name.equals("messagingOption", ignoreCase = true)) {
                profile.messagingOption = `in`.nextBoolean()
            } else if (name == ("isFavorite")) {
                profile.isFavorite = `in`.nextBoolean()
            } else if (name == ("latestMessageDate")) {
                // A date that fails to parse is logged and latestMessageDate stays at its default.
                try {
                    profile.latestMessageDate = Tools.parseDateString(`in`.nextString(), null, Date())
                } catch (e: Exception) {
                    Timber.e(e, "Error attempting to parse latestMessageDate")
                }

            } else {
                // unrecognized key, skip
                Timber.w("Unrecognized key '$name' in profile; skipping")
                `in`.skipValue()
            }
        }
        `in`.endObject()
        return profile
    }

}
