/*
 * Turns one timeline reply into a PackedTimelinePostSet holding posts with their comments and
 * likes, removed post IDs, paging fields and the distinct people involved. readJsonStream reads
 * the root and calls readPost for each post. readPost calls readComment, readEventItem and
 * readProfile, and readComment calls readProfile too. One posters map, created per reply and
 * passed down, collects each profile that has a user ID the first time it appears. Event IDs for
 * posts and profiles are filled from the root only after the whole root object is read, so the set
 * is complete only when readJsonStream returns.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import android.util.JsonToken
import com.telrerix.eventsential.greendao.SocialProfile
import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.model.PackedTimelinePost
import com.telrerix.eventsential.model.PackedTimelinePostSet
import timber.log.Timber
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Reads a timeline reply (GET /Timeline/Updates or /Timeline/Older):
 *
 * {"eventID": 123, "cursor": 1700000000000, "pageSize": 40, "discontinuity": 0,
 *  "nextPageUrl": "https://…", "removedPostIDs": ["…"],
 *  "posts": [{"id", "eventID", "posterID", "poster": {"userID", "eventID", "emailHash", "givenName",
 *             "familyName", "title", "organization", "pictureURL", "messagingOption"},
 *             "content", "photoURL", "postedOn", "timestamp", "latestContentOn", "commentsCount",
 *             "likesCount", "likedByUser", "isRemoved", "hasBeenReportedByUser",
 *             "eventItem": {"id", "name", "type"},
 *             "comments": [{"id", "postID", "posterID", "content", "postedOn", "isRemoved",
 *                           "hasBeenReportedByUser", "poster": {…}}],
 *             "likers": [{"userID", …profile}]}]}
 *
 * Keys match case-insensitively, nulls are skipped and unknown keys are logged and skipped. Dates
 * are ISO 8601 ("2024-05-03T09:00:00Z" or with an offset such as "+02:00").
 */
class TimelineParser {

    /**
     * Reads whole-second strings ending in Z. The UTC zone makes the quoted Z mean UTC rather than
     * the device's zone. Both formatters are fields shared by every parse, so one TimelineParser
     * should not parse on two threads at once.
     */
    private val utcDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    /**
     * Used for any date that does not end in Z; the offset in the string fixes the instant.
     */
    private val offsetDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)

    /**
     * The reader must be at the root object. Paging fields keep PackedTimelinePostSet's own values
     * when their keys are absent or null.
     */
    @Throws(IOException::class)
    fun readJsonStream(reader: JsonReader): PackedTimelinePostSet {
        val postSet = PackedTimelinePostSet()
        val posts = ArrayList<PackedTimelinePost>()
        // A set, so an ID repeated within removedPostIDs, or across repeated keys, is stored once.
        val removedPostIds = HashSet<String>()
        // Every poster, commenter and liker with a user ID, once each; the first profile seen for
        // an ID is kept.
        val posters = LinkedHashMap<String, SocialProfile>()

        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (reader.peek() === JsonToken.NULL) {
                reader.nextNull()
            } else if (name.equals("eventID", ignoreCase = true)) {
                // nextLong also parses a numeric string, so "eventID": "123" reads as 123.
                postSet.eventId = reader.nextLong()
            } else if (name.equals("cursor", ignoreCase = true)) {
                postSet.cursor = reader.nextLong()
            } else if (name.equals("pageSize", ignoreCase = true)) {
                postSet.pageSize = reader.nextInt()
            } else if (name.equals("discontinuity", ignoreCase = true)) {
                postSet.discontinuity = reader.nextLong()
            } else if (name.equals("nextPageUrl", ignoreCase = true)) {
                postSet.nextPageUrl = reader.nextString()
            } else if (name.equals("removedPostIDs", ignoreCase = true)) {
                // A repeated removedPostIDs key adds to the same set rather than replacing it.
                reader.beginArray()
                while (reader.hasNext()) {
                    removedPostIds.add(reader.nextString())
                }
                reader.endArray()
            } else if (name.equals("posts", ignoreCase = true)) {
                // Posts keep reply order, and a second posts key appends to the same list.
                reader.beginArray()
                while (reader.hasNext()) {
                    posts.add(readPost(reader, posters))
                }
                reader.endArray()
            } else {
                Timber.w("Unrecognized key '$name' in timeline root element; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()

        // Posts and profiles that name no event belong to the reply's event, which may come after
        // them in the object.
        for (post in posts) {
            // A post whose own eventID was 45 keeps 45. One without an eventID gets the root's
            // 123, or stays null if the root has none either.
            if (post.post?.eventId == null) post.post?.eventId = postSet.eventId
        }
        for (profile in posters.values) {
            // Only profiles stored in posters get this fallback. Profiles left out as duplicates,
            // or for lacking a user ID, are not touched here.
            if (profile.eventId == null) profile.eventId = postSet.eventId
        }

        postSet.posts = posts
        // The values are in the order each user ID was first met while reading.
        postSet.posters = posters.values
        postSet.removedPostIds = removedPostIds
        return postSet
    }

    @Throws(IOException::class)
    private fun readPost(reader: JsonReader, posters: MutableMap<String, SocialProfile>): PackedTimelinePost {
        val post = TimelinePost()
        // Set before reading, so a post that lacks the key or sends it as null reports false
        // rather than null.
        post.hasBeenReportedByUser = false
        // Both lists stay empty when the post has no comments or likers key, so packed.comments
        // and packed.likes are never null.
        var comments: List<TimelineComment> = ArrayList()
        var likerIds: List<String> = ArrayList()

        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (reader.peek() === JsonToken.NULL) {
                reader.nextNull()
            } else if (name.equals("id", ignoreCase = true)) {
                post.id = reader.nextString()
            } else if (name.equals("eventID", ignoreCase = true)) {
                post.eventId = reader.nextLong()
            } else if (name.equals("posterID", ignoreCase = true)) {
                // Together with the check under poster, posterID wins whenever both are present:
                // it overwrites an ID taken from a poster read earlier, and it stops one read
                // later from being used.
                post.userId = reader.nextString()
            } else if (name.equals("poster", ignoreCase = true)) {
                // The profile is added to the reply's posters as a side effect; only its user ID
                // is used for the post.
                val poster = readProfile(reader, posters)
                if (post.userId == null) post.userId = poster.userId
            } else if (name.equals("content", ignoreCase = true)) {
                post.content = reader.nextString()
            } else if (name.equals("photoURL", ignoreCase = true)) {
                post.photoUrl = reader.nextString()
            } else if (name.equals("postedOn", ignoreCase = true)) {
                // An unparsable date leaves postedOn null and is logged.
                post.postedOn = parseDate(reader.nextString())
            } else if (name.equals("timestamp", ignoreCase = true)) {
                post.timestamp = reader.nextLong()
            } else if (name.equals("latestContentOn", ignoreCase = true)) {
                post.latestContentOn = parseDate(reader.nextString())
            } else if (name.equals("commentsCount", ignoreCase = true)) {
                post.commentsCount = reader.nextInt()
            } else if (name.equals("likesCount", ignoreCase = true)) {
                post.likesCount = reader.nextInt()
            } else if (name.equals("likedByUser", ignoreCase = true)) {
                post.likedByUser = reader.nextBoolean()
            } else if (name.equals("isRemoved", ignoreCase = true)) {
                post.isRemoved = reader.nextBoolean()
            } else if (name.equals("hasBeenReportedByUser", ignoreCase = true)) {
                post.hasBeenReportedByUser = reader.nextBoolean()
            } else if (name.equals("eventItem", ignoreCase = true)) {
                // The item's id, name and type are written straight onto the post's own fields.
                readEventItem(reader, post)
            } else if (name.equals("comments", ignoreCase = true)) {
                val newComments = ArrayList<TimelineComment>()
                reader.beginArray()
                while (reader.hasNext()) {
                    newComments.add(readComment(reader, posters))
                }
                reader.endArray()
                // A repeated comments key replaces the earlier list, but the profiles met while
                // reading it stay in posters.
                comments = newComments
            } else if (name.equals("likers", ignoreCase = true)) {
                val newLikerIds = ArrayList<String>()
                reader.beginArray()
                while (reader.hasNext()) {
                    // A liker without a user ID can't be stored as a like.
                    readProfile(reader, posters).userId?.let { newLikerIds.add(it) }
                }
                reader.endArray()
                // As with comments, a repeated likers key replaces the list while its profiles
                // remain in posters.
                likerIds = newLikerIds
            } else {
                Timber.w("Unrecognized key '$name' in timeline post; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()

        // The post's own ID is known only once the whole object has been read, since "id" may
        // follow "comments" or "likers".
        for (comment in comments) {
            if (comment.timelinePostId == null) comment.timelinePostId = post.id
        }

        val packed = PackedTimelinePost(post)
        packed.comments = comments
        // Gives one like per liker ID in array order, each tied to post.id as it stands after the
        // whole object. A liker listed twice gives two likes.
        packed.likes = likerIds.map { TimelineLike(null, post.id, it) }
        return packed
    }

    @Throws(IOException::class)
    private fun readEventItem(reader: JsonReader, post: TimelinePost) {
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (reader.peek() === JsonToken.NULL) {
                reader.nextNull()
            } else if (name.equals("id", ignoreCase = true)) {
                post.eventItemId = reader.nextLong()
            } else if (name.equals("name", ignoreCase = true)) {
                post.eventItemName = reader.nextString()
            } else if (name.equals("type", ignoreCase = true)) {
                post.eventItemType = reader.nextString()
            } else {
                Timber.w("Unrecognized key '$name' in timeline post event item; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()
    }

    @Throws(IOException::class)
    private fun readComment(reader: JsonReader, posters: MutableMap<String, SocialProfile>): TimelineComment {
        val comment = TimelineComment()
        // False unless the comment says otherwise, as for posts.
        comment.hasBeenReportedByUser = false

        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (reader.peek() === JsonToken.NULL) {
                reader.nextNull()
            } else if (name.equals("id", ignoreCase = true)) {
                comment.id = reader.nextString()
            } else if (name.equals("postID", ignoreCase = true)) {
                // An explicit postID is kept; readPost fills in only comments that have none.
                comment.timelinePostId = reader.nextString()
            } else if (name.equals("posterID", ignoreCase = true)) {
                // Same precedence as for posts: posterID beats the poster object's user ID
                // whatever order they come in.
                comment.userId = reader.nextString()
            } else if (name.equals("poster", ignoreCase = true)) {
                val poster = readProfile(reader, posters)
                if (comment.userId == null) comment.userId = poster.userId
            } else if (name.equals("content", ignoreCase = true)) {
                comment.content = reader.nextString()
            } else if (name.equals("postedOn", ignoreCase = true)) {
                comment.postedOn = parseDate(reader.nextString())
            } else if (name.equals("isRemoved", ignoreCase = true)) {
                comment.isRemoved = reader.nextBoolean()
            } else if (name.equals("hasBeenReportedByUser", ignoreCase = true)) {
                comment.hasBeenReportedByUser = reader.nextBoolean()
            } else {
                Timber.w("Unrecognized key '$name' in timeline comment; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()
        return comment
    }

    /**
     * Reads a person object into a profile built the way Tools.parseProfile builds one from JSON,
     * and records it among the posters when it has a user ID.
     */
    @Throws(IOException::class)
    private fun readProfile(reader: JsonReader, posters: MutableMap<String, SocialProfile>): SocialProfile {
        val profile = SocialProfile()
        // These defaults are set first, so keys the reply leaves out or sends as null keep them.
        // updatedOn is the time of parsing, not a value from the reply.
        profile.type = "Profile"
        profile.messagingOption = false
        profile.hideEmail = false
        profile.isCurrent = true
        profile.updatedOn = Date()

        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (reader.peek() === JsonToken.NULL) {
                reader.nextNull()
            } else if (name.equals("userID", ignoreCase = true)) {
                // The user ID becomes both id and userId, so the two are equal whenever this key
                // was read.
                profile.id = reader.nextString()
                profile.userId = profile.id
            } else if (name.equals("eventID", ignoreCase = true)) {
                profile.eventId = reader.nextLong()
            } else if (name.equals("emailHash", ignoreCase = true)) {
                profile.emailHash = reader.nextString()
            } else if (name.equals("givenName", ignoreCase = true)) {
                profile.givenName = reader.nextString()
            } else if (name.equals("familyName", ignoreCase = true)) {
                profile.familyName = reader.nextString()
            } else if (name.equals("title", ignoreCase = true)) {
                profile.title = reader.nextString()
            } else if (name.equals("organization", ignoreCase = true)) {
                profile.company = reader.nextString()
            } else if (name.equals("pictureURL", ignoreCase = true)) {
                profile.pictureUrl = reader.nextString()
            } else if (name.equals("messagingOption", ignoreCase = true)) {
                profile.messagingOption = reader.nextBoolean()
            } else {
                Timber.w("Unrecognized key '$name' in timeline profile; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()

        val userId = profile.userId
        // Blank or absent IDs are not recorded. If a user ID turns up again, for example as the
        // poster of one post and a liker of another, the first profile stays in the map. The later
        // one is only returned, so fields that differ in later copies are not stored.
        if (!userId.isNullOrBlank() && !posters.containsKey(userId)) {
            posters[userId] = profile
        }
        return profile
    }

    // A date that can't be parsed is logged and left null; the rest of the post still loads.
    private fun parseDate(dateString: String): Date? {
        return try {
            // "2024-05-03T09:00:00Z" goes to the UTC formatter and "2024-05-03T11:00:00+02:00" to
            // the offset one; both name the same instant.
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
