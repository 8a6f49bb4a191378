/*
 * Feeds one canned timeline reply through TimelineParser.readJsonStream and checks the parsed set:
 * the paging fields, the single post with its comment and likes, and the poster profiles with
 * duplicates removed. The reply lists the post's comments and likers before its "id". The
 * assertions therefore also require the parser to link child rows to the post id only after the
 * whole post object has been read.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.StringReader

/**
 * Robolectric is needed because android.util.JsonReader is an Android class with no plain JVM
 * implementation.
 */
@RunWith(RobolectricTestRunner::class)
class TimelineParserTest {

    /**
     * One page holding post p1 by u1, one comment by u2, likes from u3 then u2, and removed id p0.
     * The post's timestamp 1714726800000 is the epoch millisecond of its postedOn instant: 2024
     * starts at 1704067200 s, plus 123 days and 9 hours gives 1714726800 s.
     */
    private val reply = """
        {"eventID": 42, "cursor": 1714730000000, "pageSize": 40, "discontinuity": 0,
         "nextPageUrl": "https://api.example.test/Timeline/Older/42?cursor=1714720000000",
         "removedPostIDs": ["p0"],
         "posts": [
          {"comments": [
             {"id": "c1", "postID": "p1", "posterID": "u2", "content": "Agreed",
              "postedOn": "2024-05-03T09:05:00Z", "isRemoved": false,
              "poster": {"userID": "u2", "givenName": "Bo", "familyName": "Berg"}}],
           "likers": [{"userID": "u3", "givenName": "Cy"}, {"userID": "u2", "givenName": "Bo"}],
           "id": "p1", "eventID": 42,
           "poster": {"userID": "u1", "emailHash": "h1", "givenName": "Ann", "familyName": "Ames",
                      "title": "CTO", "organization": "Acme", "pictureURL": null, "messagingOption": true},
           "content": "Hello", "photoURL": null, "postedOn": "2024-05-03T09:00:00Z",
           "timestamp": 1714726800000, "latestContentOn": "2024-05-03T09:05:00Z",
           "commentsCount": 1, "likesCount": 2, "likedByUser": true, "isRemoved": false, "hasBeenReportedByUser": false,
           "eventItem": {"id": 7, "name": "Keynote", "type": "Session"}}]}
    """

    @Test
    fun readsPostsWithCommentsLikesPostersAndPaging() {
        val set = TimelineParser().readJsonStream(JsonReader(StringReader(reply)))

        assertEquals(42L, set.eventId)
        assertEquals(1714730000000L, set.cursor)
        assertEquals(40, set.pageSize)
        // The removedPostIDs array comes back as a set.
        assertEquals(setOf("p0"), set.removedPostIds)
        assertEquals("https://api.example.test/Timeline/Older/42?cursor=1714720000000", set.nextPageUrl)

        val packed = set.posts.single()
        val post = packed.post!!
        assertEquals("p1", post.id)
        assertEquals("u1", post.userId)
        // The nested eventItem's id and type are flattened onto the post row.
        assertEquals(7L, post.eventItemId)
        assertEquals("Session", post.eventItemType)
        // This matches both the ISO postedOn string and the numeric timestamp, so either source
        // satisfies it.
        assertEquals(1714726800000L, post.postedOn!!.time)
        assertEquals(true, post.likedByUser)
        assertEquals(false, post.hasBeenReportedByUser)

        val comment = packed.comments!!.single()
        assertEquals("p1", comment.timelinePostId)
        assertEquals("u2", comment.userId)
        // Likes read before the post's "id" still point at the post.
        assertEquals(listOf("p1" to "u3", "p1" to "u2"), packed.likes!!.map { it.timelinePostId to it.userId })

        // One profile per person, the first one seen, stamped with the reply's event.
        assertEquals(listOf("u2", "u3", "u1"), set.posters.map { it.userId })
        // The profile with userId u1 comes last because profiles are kept in first-seen order: u2
        // from the comment, then u3 from the likers (the second u2 is skipped), then the post's
        // own poster. Its eventId of 42 can only come from the reply, since the poster object
        // carries none.
        val ann = set.posters.last()
        assertEquals("Acme", ann.company)
        assertEquals(42L, ann.eventId)
        assertEquals(true, ann.messagingOption)
    }
}
