package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelinePost

/**
 * A timeline post with the comments and likes that came with it.
 */
class PackedTimelinePost(val post: TimelinePost?) {
    var comments: List<TimelineComment>? = null
    var likes: List<TimelineLike>? = null
}
