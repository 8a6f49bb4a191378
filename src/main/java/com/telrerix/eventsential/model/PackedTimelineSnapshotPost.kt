package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.TimelineSnapshotComment
import com.telrerix.eventsential.greendao.TimelineSnapshotPost

/**
 * A row of the timeline list: a post of a snapshot with the comments shown under it, and how many
 * visible comments the post has in total. Marker rows have no snapshot.
 */
class PackedTimelineSnapshotPost(val snapshotId: Long?, val post: TimelineSnapshotPost?) {
    var comments: List<TimelineSnapshotComment>? = null
    var visibleComments: Int = 0
}
