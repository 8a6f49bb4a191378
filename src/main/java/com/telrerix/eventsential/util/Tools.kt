package com.telrerix.eventsential.util

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.EventDirectoryEntry
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.SocialProfile
import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.TimelineSnapshotComment
import com.telrerix.eventsential.greendao.TimelineSnapshotLike
import com.telrerix.eventsential.greendao.TimelineSnapshotPost
import com.telrerix.eventsential.greendao.UserRole
import com.telrerix.eventsential.greendao.dao.DaoSession
import com.telrerix.eventsential.greendao.dao.EventDirectoryEntryDao
import com.telrerix.eventsential.greendao.dao.SocialProfileDao
import com.telrerix.eventsential.greendao.dao.UserRoleDao
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Formatter
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

// Toolbox of helper functions used throughout the application
object Tools {
    // Set up universal date formatters for anywhere we process date strings
    private val udf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    private val udfTz: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)

    fun isAnyVisible(vararg views: View) : Boolean {
        // With no views this returns false.
        return views.any { it.visibility == View.VISIBLE }
    }

    // Takes a dp value and converts it into the proper pixel value independent of screen density
    fun convertDipsIntoPx(context: Context, dp: Int): Int {
        val r: Resources = context.resources
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(), r.displayMetrics
        )
        // Example: 3dp at density 1.5 is 4.5px, which rounds to 5.
        return px.roundToInt()
    }

    // Given a reference to an activity, returns the width of the window in pixels
    fun getScreenWidth(activity: Activity): Int {
        val displaymetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displaymetrics)

        return displaymetrics.widthPixels
    }

    // Safely extracts a string from a JSON object avoiding "null" values
    fun optString(o: JSONObject, key: String, defaultValue: String?): String? {
        return if(o.has(key) && !o.isNull(key)) {
            o.optString(key)
        } else {
            // A default of "null" in any letter case is turned into a real null, so callers never
            // receive the text "null" as a fallback.
            if(defaultValue.equals("null", ignoreCase = true)) {
                null
            } else {
                defaultValue
            }
        }
    }

    // Simplified version of the optString function with no default returns null
    fun optString(o: JSONObject, key: String) : String? {
        return Tools.optString(o, key, null)
    }

    // Safely extracts a string from a JSON array avoiding "null" values
    fun optString(a: JSONArray, index: Int) : String? {
        // JSONArray.isNull is also true for an index outside the array, so an out-of-range index
        // returns null instead of throwing.
        return if(!a.isNull(index)) {
            a.optString(index)
        } else {
            null
        }
    }

    // Convenient date parsing method
    @JvmOverloads
    fun parseDateString(dateString: String?, dateFormat: DateFormat? = null, defaultValue: Date? = null, timeZone: TimeZone = TimeZone.getTimeZone("UTC")) : Date? {
        // Null or blank input returns defaultValue. A parse failure also returns defaultValue,
        // because date starts out as that value and is only replaced on success.
        if(dateString.isNullOrBlank()) return defaultValue
        var date: Date? = defaultValue
        try {
            if (dateFormat != null) {
                // This sets the zone on the caller's formatter, and the formatter keeps that zone
                // after the call returns.
                dateFormat.timeZone = timeZone
                date = dateFormat.parse(dateString)
            } else if (dateString.endsWith("Z")) {
                // The 'Z' in this pattern is a literal, so the string carries no offset and the
                // timeZone argument decides the instant. Strings with a numeric offset, such as
                // "+02:00", go to udfTz instead, where the parsed offset is used.
                udf.timeZone = timeZone
                date = udf.parse(dateString)
            } else {
                udfTz.timeZone = timeZone
                date = udfTz.parse(dateString)
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Unable to parse date string [$dateString]")
        }
        return date
    }

    // Calculate whether an event should show the year in its date range or not
    fun shouldShowYear(event: Event): Boolean {
        val fromCal = Calendar.getInstance()
        fromCal.time = event.startDate
        val toCal = Calendar.getInstance()
        toCal.time = event.endDate

        return shouldShowYear(fromCal, toCal)
    }

    // Calculate whether an event should show the year or not
    fun shouldShowYear(eventStart: Calendar, eventEnd: Calendar) : Boolean {
        val lastSixMonths = Calendar.getInstance()
        lastSixMonths.add(Calendar.MONTH, -6)
        val nextSixMonths = Calendar.getInstance()
        nextSixMonths.add(Calendar.MONTH, 6)

        // The year is shown when the event starts more than six months before now or ends more
        // than six months after now. Example: an event that started seven months ago shows its
        // year.
        return eventStart.before(lastSixMonths) || eventEnd.after(nextSixMonths)
    }

    // Safe hex color parsing with a default value
    fun parseHexColor(hexColor: String?, fallback: Int) : Int {
        var color: Int = fallback
        // The text "null" is treated like a missing value.
        if(hexColor.isNullOrBlank() || hexColor=="null") return color
        try {
            // A value without "#" gets one added, so "FF0000" parses as "#FF0000". Any parse
            // failure keeps the fallback.
            color = if (hexColor.startsWith("#")) {
                Color.parseColor(hexColor)
            } else {
                Color.parseColor("#$hexColor")
            }
        } catch(ex: Exception){
            Timber.w("Unable to parse hex color: $hexColor")
        }
        return color
    }

    // General helper method for generating a date and location string for an event
    @JvmOverloads
    fun generateDateAndLocationStringForEvent(ctx: Context, formatter: Formatter, event:Event, lines: Int = 2) : String {
        // Extract dates from event
        var dateAndLocation: String
        try {
            val eventStart: Calendar = Calendar.getInstance()
            eventStart.time = event.startDate
            val eventEnd: Calendar = Calendar.getInstance()
            eventEnd.time = event.endDate

            // DateUtils.formatDateRange treats the end time as exclusive, so the extra millisecond
            // keeps the end instant inside the range and the last day is shown. The range is
            // always rendered in UTC with the year, whatever the device zone is.
            dateAndLocation = DateUtils.formatDateRange(ctx, formatter, eventStart.timeInMillis, eventEnd.timeInMillis + 1, DateUtils.FORMAT_SHOW_YEAR, "UTC").toString()
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to format the event date")
            dateAndLocation = ""
        }

        // Venue only appears at three or more lines, and locality at two or more, always venue
        // before locality. With one line only the dates remain. "<br>" assumes the result is
        // rendered as HTML.
        if(lines>=3) {
            if(!event.venue.isNullOrBlank() && event.venue!="null") {
                dateAndLocation += "<br>" + event.venue
            }
        }

        if(lines>=2) {
            if(!event.locality.isNullOrBlank() && event.locality!="null") {
                dateAndLocation += "<br>" + event.locality
            }
        }

        return dateAndLocation
    }

    // Parses and returns the user profile represented in the given response JSON object
    fun parseProfile(p: JSONObject) : SocialProfile {
        // userID fills both the ID and the User ID slots. The record is marked current and not
        // deleted, and is stamped with the parse time.
        val entry = SocialProfile(
            Tools.optString(p, "userID", null),   // ID
            p.optLong("eventID"),            // Event ID
            "Profile",                                  // Record Type
            Tools.optString(p, "userID", null),   // User ID (defaults to ID)
            null,                                       // User Type
            Tools.optString(p, "emailHash", null),// Email Hash
            Tools.optString(p, "givenName", null),// Given Name
            Tools.optString(p, "familyName", null),// Family Name
            Tools.optString(p, "title", null),    // Title
            Tools.optString(p, "organization", null),// Organization
            null,                               // Organization Code
            null,                               // Role
            null,                               // Type Label
            Tools.optString(p, "pictureURL", null),// Default Picture URL
            null,                               // Picture URL
            null,                               // Phone Number
            null,                               // Mobile Number
            p.optBoolean("messagingOption"),             // Messaging Option
            false,                                      // Has Been Deleted
            true,                                         // Current
            Date()                                      // Updated On
        )
        return entry
    }

    // Equivalent to Kotlin's trim()
    fun trim(s: CharSequence?): CharSequence? {
        // Null and empty input are returned as given.
        if (s == null || s.isEmpty()) {
            return s
        }
        var start = 0
        var end = s.length
        while(start<end && Character.isWhitespace(s[start])) start += 1
        // The end > start guard stops the two scans crossing, so all-whitespace input gives an
        // empty sequence.
        while(end>start && Character.isWhitespace(s[end-1])) end -= 1
        return s.subSequence(start, end)
    }

    // Wraps an HTML string in a document whose styles limit img and iframe widths to 100%
    fun limitHtmlImageWidth(html: String): String {
        return "<html><head><style>img{max-width: 100%;} iframe{max-width: 100%;}</style></head><body>" + html + "</body></html>"
    }

    // Utils method to check if two strings match in a null-safe way
    fun areBothNullOrEqual(s1: String?, s2: String?): Boolean {
        if(s1==null && s2==null) return true
        if(s1==null || s2==null) return false
        return s1==s2
    }

    // Utils method to check if two characters match in a null-safe way
    fun areBothNullOrEqual(s1: Char?, s2: Char?): Boolean {
        if(s1==null && s2==null) return true
        if(s1==null || s2==null) return false
        return s1==s2
    }

    // Utility method to blend colors
    fun blendColor(baseColor: Int, blendColor: Int, baseColorOpacity: Float): Int {
        val baseColorAlpha: Int = 255 // always use 255.
        // Each channel is a weighted average, cut down to an Int. Example: opacity 0.25, base red
        // 200 and blend red 100 give 0.25*200 + 0.75*100 = 125. An opacity of 1 returns the base
        // color's RGB.
        val baseColorRed: Int =
            (baseColorOpacity * Color.red(baseColor) + (1 - baseColorOpacity) * Color.red(blendColor)).toInt()
        val baseColorGreen: Int =
            (baseColorOpacity * Color.green(baseColor) + (1 - baseColorOpacity) * Color.green(blendColor)).toInt()
        val baseColorBlue: Int =
            (baseColorOpacity * Color.blue(baseColor) + (1 - baseColorOpacity) * Color.blue(blendColor)).toInt()
        return Color.argb(baseColorAlpha, baseColorRed, baseColorGreen, baseColorBlue)
    }

    // Checks whether a URL should be opened in an external browser
    fun shouldOpenUrlInExternalBrowser(url: String?): Boolean {
        if(url.isNullOrBlank()) {
            Timber.e("URL given to shouldOpenUrlInExternalBrowser was null or blank")
            return false
        }
        // The order of these checks matters. mailto and tel links have no "://", so they need
        // their own test before the scheme check.
        if(url.startsWith("mailto:") || url.startsWith("tel:")) {
            return true
        }
        else if (url.contains("://") && !url.startsWith("http") && !url.startsWith("ftp")) {
            // Any scheme other than http or ftp
            return true
        }
        else if(url.contains("youtube.com") || url.contains("youtu.be")) {
            return true
        }
        else if(url.contains("google.com/maps") || url.contains("goo.gl/maps")) {
            return true
        }
        else if(url.contains("twitter.com")) {
            return true
        }
        else if(url.contains("facebook.com")) {
            return true
        }
        else if(url.contains("linkedin.com")) {
            return true
        }
        else if(url.endsWith(".pdf") || url.endsWith(".PDF")) {
            return true
        }
        else {
            return false
        }
    }

    // Converts a TimelinePost to a TimelineSnapshotPost
    fun convertTimelinePostToSnapshot(snapshotId: Long, post: TimelinePost): TimelineSnapshotPost {
        // The local ID is null so a new row key is assigned, while the post's own id is kept as
        // the remote ID.
        return TimelineSnapshotPost(
            null,                   // ID
            snapshotId,             // Snapshot ID
            post.id,                     // Remote ID
            post.userId,                 // User ID
            post.content,                // Content
            post.photoUrl,               // Photo URL
            post.eventItemId,            // Event Item ID
            post.eventItemType,          // Event Item Type
            post.eventItemName,          // Event Item Name
            post.postedOn,               // Posted On
            post.timestamp,              // Timestamp
            post.latestContentOn,        // Latest Content On
            post.commentsCount,          // Comments Count
            post.likesCount,             // Likes Count
            post.likedByUser,            // Liked by User
            post.isRemoved,              // Is Removed
            post.hasBeenReportedByUser   // Has Been Reported By User
        )
    }

    // Converts a List of TimelinePosts to a List of TimelineSnapshotPosts
    fun convertTimelinePostsToSnapshot(snapshotId: Long, posts: List<TimelinePost>): List<TimelineSnapshotPost> {
        val entries = ArrayList<TimelineSnapshotPost>()
        for(p in posts) {
            entries.add(convertTimelinePostToSnapshot(snapshotId, p))
        }
        return entries
    }

    // Converts a List of TimelineComments to a List of TimelineSnapshotComments
    fun convertTimelineCommentsToSnapshot(snapshotId: Long, comments: List<TimelineComment>): List<TimelineSnapshotComment> {
        val entries = ArrayList<TimelineSnapshotComment>()
        for(c in comments) {
            entries.add(
                TimelineSnapshotComment(
                    null,           // ID
                    snapshotId,     // Snapshot ID
                    c.timelinePostId,    // Parent Remote ID
                    c.id,                // Remote ID
                    c.userId,            // User ID
                    c.content,           // Content
                    c.postedOn,          // Posted On
                    c.isRemoved,         // Is Removed
                    c.hasBeenReportedByUser // Has Been Reported By User
                )
            )
        }
        return entries
    }

    // Converts a List of TimelineLikes to a List of TimelineSnapshotLikes
    fun convertTimelineLikesToSnapshot(snapshotId: Long, likes: List<TimelineLike>): List<TimelineSnapshotLike> {
        val entries = ArrayList<TimelineSnapshotLike>()
        for(l in likes) {
            entries.add(
                TimelineSnapshotLike(
                    null,                // ID
                    snapshotId,          // Snapshot ID
                    l.timelinePostId,    // Parent Remote ID
                    l.userId             // User ID
                )
            )
        }
        return entries
    }

    // Utils method to parse a JSONArray into its pipe-delimited String equivalent
    fun serializeJSONArray(jsonArray: JSONArray?): String? {
        // Null input gives null and an empty array gives "", so the two can be told apart.
        if(jsonArray==null) return null
        if(jsonArray.length()==0) return ""
        var serialized =""
        val length = jsonArray.length()
        for(i in 0 until length) {
            // Empty values are skipped. The separator is added only once something has been
            // written. Example: ["a","b"] gives "a|b".
            jsonArray.optString(i)?.let { value ->
                if(value.isNotEmpty()) {
                    if(serialized.isNotEmpty()) serialized+='|'
                    serialized += value
                }
            }
        }
        return serialized
    }

    // Utils method to parse a JSONArray of sort properties into pipe-delimited field^isDescending pairs
    fun serializeCustomListSortProperties(jsonArray: JSONArray?) : String? {
        if(jsonArray==null) return null
        if(jsonArray.length()==0) return ""
        var serialized =""
        val length = jsonArray.length()
        for(i in 0 until length) {
            jsonArray.optJSONObject(i)?.let { obj ->
                if(serialized.isNotEmpty()) serialized+='|'
                // Example: [{field:"name"}, {field:"date", isDescending:true}] gives
                // "name^false|date^true". A missing field is concatenated as the text "null".
                serialized += optString(obj,"field") +'^'+ obj.optBoolean("isDescending", false)
            }
        }
        return serialized
    }

    // HTML string to rich-text converter
    fun fromHtml(html: String?): Spanned? {
        if(html.isNullOrBlank()) return null
        // FROM_HTML_MODE_LEGACY keeps the same block spacing as the deprecated call used below API
        // 24.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(html)
        }
    }
    
    // Centralizes lookup for an EventUserProfile so that we can handle either Profile or EventDirectoryEntry values
    fun locateEventUserProfile(daoSession: DaoSession, eventId:Long, userId: String): EventUserProfile? {
        try {
            // Return whichever source value first contains the given user id
            return daoSession.eventDirectoryEntryDao.queryBuilder()
                .where(
                    EventDirectoryEntryDao.Properties.EventId.eq(eventId),
                    EventDirectoryEntryDao.Properties.Id.eq(userId),
                    EventDirectoryEntryDao.Properties.Type.eq("Profile")
                ).unique()?.let {
                    EventUserProfile(it)
                } ?: daoSession.socialProfileDao.queryBuilder()
                .where(
                    SocialProfileDao.Properties.EventId.eq(eventId),
                    SocialProfileDao.Properties.UserId.eq(userId),
                    SocialProfileDao.Properties.Type.eq("Profile")
                ).unique()?.let {
                    EventUserProfile(it)
                }
        } catch (ex: java.lang.Exception) {
            Timber.e(ex, "Failed to locate user profile $userId for event $eventId")
            return null
        }
    }

    // Builds a Map of EventUserProfiles by ID to be able to quickly locate user profile values by ID while hiding the source entity details
    fun locateEventUserProfilesMap(daoSession: DaoSession, eventId:Long?, userIds: List<String>?): Map<String, EventUserProfile> {
        try {
            // Do a query against both source entities
            val entryQueryBuilder = daoSession.eventDirectoryEntryDao.queryBuilder()
                .where(EventDirectoryEntryDao.Properties.Type.eq("Profile"))
            val profileQueryBuilder = daoSession.socialProfileDao.queryBuilder()
                .where(SocialProfileDao.Properties.Type.eq("Profile"))
            // A null eventId drops the event filter and searches every event. A null userIds drops
            // the id filter, so every "Profile" row is returned.
            eventId?.let{
                entryQueryBuilder.where(EventDirectoryEntryDao.Properties.EventId.eq(it))
                profileQueryBuilder.where(SocialProfileDao.Properties.EventId.eq(it))
            }
            userIds?.let{
                entryQueryBuilder.where(EventDirectoryEntryDao.Properties.Id.`in`(it))
                profileQueryBuilder.where(SocialProfileDao.Properties.UserId.`in`(it))
            }
            // Push the results into the map, this way if there's a duplicate then the profile will override the entry
            val entries = entryQueryBuilder.list()
            val profiles = profileQueryBuilder.list()
            val map = HashMap<String,EventUserProfile>()
            // Entries go in first and profiles second, so when both sources have the same user id
            // the SocialProfile replaces the directory entry. Swapping these loops would reverse
            // which one wins.
            for(entry in entries) {
                map[entry.id] = EventUserProfile(entry)
            }
            for(profile in profiles) {
                map[profile.userId] = EventUserProfile(profile)
            }
            return map
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to build event profiles map")
            return HashMap()
        }
    }

    // Builds a lists of EventUserProfiles to conveniently handle displaying any contact type
    fun locateEventUserProfilesList(daoSession: DaoSession, eventId:Long?, userIds: List<String>?): List<EventUserProfile> {
        try {
            // Do a query against both source entities
            val entryQueryBuilder = daoSession.eventDirectoryEntryDao.queryBuilder()
                .where(EventDirectoryEntryDao.Properties.Type.eq("Profile"))
            val profileQueryBuilder = daoSession.socialProfileDao.queryBuilder()
                .where(SocialProfileDao.Properties.Type.eq("Profile"))
            eventId?.let{
                entryQueryBuilder.where(EventDirectoryEntryDao.Properties.EventId.eq(it))
                profileQueryBuilder.where(SocialProfileDao.Properties.EventId.eq(it))
            }
            userIds?.let{
                entryQueryBuilder.where(EventDirectoryEntryDao.Properties.Id.`in`(it))
                profileQueryBuilder.where(SocialProfileDao.Properties.UserId.`in`(it))
            }
            // Push the results into the list and then sort them alphabetically and return the result
            val list = ArrayList<EventUserProfile>()
            val entries = entryQueryBuilder.list()
            val profiles = profileQueryBuilder.list()
            list.addAll(entries.map { EventUserProfile(it) })
            list.addAll(profiles.map { EventUserProfile(it) })
            // Both sources are added without merging, so a user found in both appears twice.
            // Ordering is by family name, then given name, id and update time, and compareBy puts
            // nulls first.
            return list.sortedWith(compareBy( {it.profile.familyName}, {it.profile.givenName}, {it.profile.id}, {it.profile.updatedOn} ))
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to build event profiles list")
            return ArrayList()
        }
    }

    // Builds a lists of EventUserProfiles sorted so that favorites are at the top while hiding the source entity details
    fun getMessageRecipientsForEvent(context: Context, daoSession: DaoSession, eventId:Long): List<EventUserProfile> {
        try {
            // Double-check that there's a valid logged in user and build a set of their favorite users
            val accountInfo = ESAccountManager.getAccountInfo(context) ?: return ArrayList()
            val favoriteEmailHashes = ESAccountManager.favoriteEmailHashes

            // Query against both source entities, excluding the logged in user
            val entries: List<EventDirectoryEntry> = daoSession.eventDirectoryEntryDao.queryBuilder()
                .where(EventDirectoryEntryDao.Properties.EventId.eq(eventId),
                    EventDirectoryEntryDao.Properties.Type.eq("Profile"),
                    EventDirectoryEntryDao.Properties.MessagingOption.eq(true),
                    EventDirectoryEntryDao.Properties.Id.notEq(accountInfo.id))
                .list()
            val fixedEntries = entries.map { EventUserProfile(it) }
            val profiles: List<SocialProfile> = daoSession.socialProfileDao.queryBuilder()
                .where(SocialProfileDao.Properties.EventId.eq(eventId),
                    SocialProfileDao.Properties.Type.eq("Profile"),
                    SocialProfileDao.Properties.MessagingOption.eq(true),
                    SocialProfileDao.Properties.UserId.notEq(accountInfo.id))
                .list()
            val fixedProfiles = profiles.map { EventUserProfile(it) }

            // Split the list by favorites and then sort both lists alphabetically and append onto the existing list
            val favorites = ArrayList<EventUserProfile>()
            val others = ArrayList<EventUserProfile>()
            // A profile counts as a favorite only when its emailHash is a key in
            // favoriteEmailHashes. The same test, negated, builds the others list, so every
            // profile lands in exactly one list.
            favorites.addAll(fixedEntries.filter { favoriteEmailHashes.containsKey(it.profile.emailHash) })
            favorites.addAll(fixedProfiles.filter { favoriteEmailHashes.containsKey(it.profile.emailHash) })
            val sortedFavorites = favorites.sortedWith(compareBy( {it.profile.familyName}, {it.profile.givenName}, {it.profile.id}, {it.profile.updatedOn} ))
            others.addAll(fixedEntries.filter { !favoriteEmailHashes.containsKey(it.profile.emailHash) })
            others.addAll(fixedProfiles.filter { !favoriteEmailHashes.containsKey(it.profile.emailHash) })
            val sortedOthers = others.sortedWith(compareBy( {it.profile.familyName}, {it.profile.givenName}, {it.profile.id}, {it.profile.updatedOn} ))
            // Favorites come first, each group sorted on its own with the same keys as the full
            // list.
            return sortedFavorites + sortedOthers
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to build recipients list")
            return ArrayList()
        }
    }

    // Deletes all event directory entries given their ID
    fun deleteEventDirectoryEntriesById(daoSession: DaoSession, eventId: Long, deletedIds: List<String>) {
        try {
            // SQLite only allows 999 parameters per statement and the event id takes one, so we need to split the deletedIds up into groups of 998
            // Then we run a delete query for each group
            val partsList = deletedIds.chunked(998)
            for(part in partsList) {
                daoSession.eventDirectoryEntryDao.queryBuilder()
                    .where(EventDirectoryEntryDao.Properties.EventId.eq(eventId),
                        EventDirectoryEntryDao.Properties.Id.`in`(part))
                    .buildDelete()
                    .forCurrentThread()
                    .executeDeleteWithoutDetachingEntities()
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to deleted event directory entries")
        }
    }

    // Intended for use when ending a list of items
    fun <T> terminatePreviousGroupIfNecessary(items: ArrayList<GroupedListItem<T>>) {
        // Only the last item changes. FIRST becomes ONLY and MIDDLE becomes LAST, and any other
        // type is left as it was. An empty list is left untouched.
        if(items.isNotEmpty()) {
            val item = items.last()
            if(item.type == GroupedListItemType.FIRST_IN_GROUP) {
                item.type = GroupedListItemType.ONLY_ITEM_IN_GROUP
            } else if(item.type == GroupedListItemType.MIDDLE_OF_GROUP) {
                item.type = GroupedListItemType.LAST_IN_GROUP
            }
        }
    }

    // Intended for use in the ViewHolder within grouped lists
    fun setGroupedListItemViews(type: GroupedListItemType, backgroundTop: View, backgroundBottom: View, divider: View, topPadding: View) {
        // Types not listed here hide all four views.
        when(type) {
            GroupedListItemType.ONLY_ITEM_IN_GROUP -> {
                backgroundTop.show()
                backgroundBottom.show()
                divider.hide()
                topPadding.hide()
            }
            GroupedListItemType.FIRST_IN_GROUP -> {
                backgroundTop.show()
                backgroundBottom.hide()
                divider.show()
                topPadding.hide()
            }
            GroupedListItemType.MIDDLE_OF_GROUP -> {
                backgroundTop.hide()
                backgroundBottom.hide()
                divider.show()
                topPadding.show()
            }
            GroupedListItemType.LAST_IN_GROUP -> {
                backgroundTop.hide()
                backgroundBottom.show()
                divider.hide()
                topPadding.show()
            }
            else -> {
                backgroundTop.hide()
                backgroundBottom.hide()
                divider.hide()
                topPadding.hide()
            }
        }
    }

    // Appends the auth token of the logged in user to the given URL
    fun appendGatewayToken(ctx: Context, url: String) : String {
        // Check that the user is actually logged in before doing this
        var updatedUrl = url
        if(ESAccountManager.isLoggedIn(ctx)) {
            ESAccountManager.getToken(ctx, false)?.let { token ->
                token.token?.let { tokenString ->
                    // Append auth token arg to given url
                    updatedUrl += if(updatedUrl.contains("?")) {
                        "&token="+tokenString
                    } else {
                        "?token="+tokenString
                    }
                }
            }

        }
        return updatedUrl
    }

    // Takes an event and returns the proper TimeZone to use for date and time display
    fun getEventDisplayTimezone(ctx: Context, event: Event) : TimeZone {
        // For virtual events, we replace the time zone with the device default time zone
        // unless the user's setting asks for the event time zone
        val timeDisplay = event.timeDisplay
        if (!timeDisplay.isNullOrBlank()) {
            // Only timeDisplay "Virtual" looks at the user setting. Any other value uses the event
            // zone, or the device zone when the event has none.
            if (timeDisplay == "Virtual") {
                val timeZonePreference =
                    SettingsManager.getEventTimezoneDisplayPreference(ctx, event.id!!)
                if (timeZonePreference == "EventTimeZone") {
                    return event.timeZone ?: TimeZone.getDefault()
                } else {
                    return TimeZone.getDefault()
                }
            }
        }

        return event.timeZone ?: TimeZone.getDefault()
    }

    // Takes a TimeZone and returns the proper or daylight local name as needed
    fun getTimeZoneLabel(timeZone: TimeZone, time: Date): String {
        val isInDaylight = timeZone.inDaylightTime(time)
        // The daylight flag is taken at the given time, so the same zone can give different short
        // names across the year.
        return timeZone.getDisplayName(isInDaylight, TimeZone.SHORT)
    }

    // Returns list of role ids
    fun getUserRoles(eventId: Long): HashSet<String> {
        val userRoles = HashSet<String>()
        val roles: MutableList<UserRole> = ESApp.getInstance().daoSession.userRoleDao.queryBuilder().where(
            UserRoleDao.Properties.EventId.eq(eventId)
        ).list()
        for(role in roles) {
            userRoles.add(role.roleId)
        }
        return userRoles
    }

    // Extension method to filter a session list to remove any records that should be hidden
    fun List<Session>.removeHidden(userRoles: HashSet<String>) : List<Session> {
        val filteredList = ArrayList<Session>()
        for (session in this) {
            // Blank, "Visible" and "Locked" sessions are kept, compared without case. Any other
            // visibility is kept only when accessRequirements is blank or lists a role the user
            // holds.
            if(session.visibility.isNullOrBlank() || session.visibility.equals("Visible", true) || session.visibility.equals("Locked", true)) {
                filteredList.add(session)
            } else {
                // For sessions that are hidden, we need to check whether the logged in user has permission to see it
                val accessRequirements = session.accessRequirements
                if(accessRequirements.isNullOrBlank()) {
                    // Without access requirements the session is displayed
                    filteredList.add(session)
                } else {
                    // Depending if the logged in user meets the access requirements, then we include it
                    // At least one of them need to qualify them
                    val arr = JSONArray(accessRequirements)
                    for(i in 0 until arr.length()) {
                        val role = Tools.optString(arr,i)
                        if(role!=null && userRoles.contains(role)) {
                            filteredList.add(session)
                            break
                        }
                    }
                }
            }
        }
        return filteredList
    }

    // Extension method to filter a session list to remove any records that are hidden or locked
    fun List<Session>.removeHiddenOrLocked(userRoles: HashSet<String>) : List<Session> {
        val filteredList = ArrayList<Session>()
        for (session in this) {
            // Unlike removeHidden, "Locked" sessions also need a matching role or blank access
            // requirements to stay.
            if(session.visibility.isNullOrBlank() || session.visibility.equals("Visible", true)) {
                filteredList.add(session)
            } else {
                // For sessions that are hidden, we need to check whether the logged in user has permission to see it
                val accessRequirements = session.accessRequirements
                if(accessRequirements.isNullOrBlank()) {
                    // Without access requirements the session is displayed
                    filteredList.add(session)
                } else {
                    // Depending if the logged in user meets the access requirements, then we include it
                    // At least one of them need to qualify them
                    val arr = JSONArray(accessRequirements)
                    for(i in 0 until arr.length()) {
                        val role = Tools.optString(arr,i)
                        if(role!=null && userRoles.contains(role)) {
                            filteredList.add(session)
                            break
                        }
                    }
                }
            }
        }
        return filteredList
    }

    // The plain call form its callers use: Tools.removeHidden(sessions, userRoles)
    @JvmName("removeHiddenOf") fun removeHidden(sessions: List<Session>, userRoles: HashSet<String>) = sessions.removeHidden(userRoles)
    @JvmName("removeHiddenOrLockedOf") fun removeHiddenOrLocked(sessions: List<Session>, userRoles: HashSet<String>) = sessions.removeHiddenOrLocked(userRoles)
}
