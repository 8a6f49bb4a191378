package com.telrerix.eventsential.fragment

import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.TimelineSnapshot
import com.telrerix.eventsential.greendao.TimelineSnapshotPost
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotLikeDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.model.PackedTimelineSnapshotPost
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools
import timber.log.Timber
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows the event or item timeline from a snapshot copied from cached posts, comments and likes.
 * Separator and load-more rows are marker posts added to the list.
 */
class TimelineFragment : BaseFragment() {
    private val listItems = ArrayList<PackedTimelineSnapshotPost>()
    private val socialProfiles = ConcurrentHashMap<String, EventUserProfile>()
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var listView: ListView
    private lateinit var noItems: TextView
    private var adapter: TimelineAdapter? = null
    private var newActivityButtonShowing = false
    private var hasAutoRefreshedEmptyList = false

    private var loadMoreNextPageUrl: String? = null
    private var hasLoadedMore = false

    private var showLoadMoreIndicator = true
    /**
     * This caps how many of the newest posts one snapshot takes from the cache.
     */
    private var pageSize = 40
    private var timelineEventItemId: Long? = null // Null indicates that we're loading the timeline for the whole event.

    private fun createAndLoadSnapshot(ignoreDiscontinuities: Boolean) {
        val event = ESApp.instance.selectedEvent ?: return
        try {
            // Old snapshots for this scope are cleared first, so loadSnapshot only ever reads the
            // one built here.
            deleteExistingSnapshots()

            val daoSession = ESApp.instance.daoSession
            val eventTimelinePostDao = daoSession.timelinePostDao
            val eventTimelineCommentDao = daoSession.timelineCommentDao
            val eventTimelineLikeDao = daoSession.timelineLikeDao
            val eventTimelineSnapshotPostDao = daoSession.timelineSnapshotPostDao
            val eventTimelineSnapshotCommentDao = daoSession.timelineSnapshotCommentDao
            val eventTimelineSnapshotLikeDao = daoSession.timelineSnapshotLikeDao

            // First query the latest items for the current page.
            val orderedQB = eventTimelinePostDao.queryBuilder()
                    .where(TimelinePostDao.Properties.EventId.eq(event.id), TimelinePostDao.Properties.IsRemoved.notEq(true))
            // A null or non-positive timelineEventItemId means the whole event, so no item filter
            // is added.
            if ((timelineEventItemId ?: 0L) > 0L) {
                orderedQB.where(TimelinePostDao.Properties.EventItemId.isNotNull(), TimelinePostDao.Properties.EventItemId.eq(timelineEventItemId))
            }
            orderedQB.orderDesc(TimelinePostDao.Properties.Timestamp)
            orderedQB.limit(pageSize)
            val latestEventPosts = orderedQB.list()
            var performCompleteRefresh = false

            // Unless told to ignore them, filter out posts from before the last timeline discontinuity.
            if (!ignoreDiscontinuities) {
                val lastDiscontinuityTimestamp = event.lastSocialTimelineDiscontinuity
                if (lastDiscontinuityTimestamp != null && lastDiscontinuityTimestamp > 0) {
                    // Respect time discontinuities as borders to prevent including out-of-order content.
                    val itemsNewerThanDiscontinuity = ArrayList<TimelinePost>()
                    for (post in latestEventPosts) {
                        // A post is dropped when its timestamp is at or before the discontinuity,
                        // so only content newer than the border reaches the snapshot. Any dropped
                        // post also forces a full refresh below.
                        if (post.timestamp <= lastDiscontinuityTimestamp) {
                            itemsNewerThanDiscontinuity.add(post)
                        }
                    }

                    // Remove them so they won't go into the snapshot.
                    if (itemsNewerThanDiscontinuity.size > 0) {
                        latestEventPosts.removeAll(itemsNewerThanDiscontinuity)
                        performCompleteRefresh = true
                    }
                }
            }

            // If we found discontinuous content, force a full refresh instead of loading it from cache.
            if (performCompleteRefresh) {
                // No snapshot is built on this path. The method returns after starting the API
                // refresh.
                refresh.isRefreshing = true
                updateTimelineFromAPI(LoadType.FULL_REFRESH)
                return
            } else if (latestEventPosts.isEmpty() && !hasAutoRefreshedEmptyList) {
                // An empty list gets one automatic full refresh.
                hasAutoRefreshedEmptyList = true
                // The flag is set before the call, so an empty result does not trigger another
                // automatic refresh while the flag stays set.
                refresh.isRefreshing = true
                updateTimelineFromAPI(LoadType.FULL_REFRESH)
                return
            }
            // The posts are ordered newest first, so index 0 holds the newest timestamp and the
            // last index holds the oldest. Example: timestamps 900, 850, 700 give 900 and 700.
            val s = TimelineSnapshot(null, event.id, timelineEventItemId,
                    if (latestEventPosts.isEmpty()) null else latestEventPosts[0].timestamp,
                    if (latestEventPosts.isEmpty()) null else latestEventPosts[latestEventPosts.size - 1].timestamp,
                    null, false)
            // The insert gives s its id, and the snapshot rows built below are keyed on that id.
            // This must run before the conversions.
            daoSession.timelineSnapshotDao.insert(s)

            // Now get the comments and likes of the posts from the query result.
            val postIds = HashSet<Long>()
            for (p in latestEventPosts) {
                postIds.add(p.id)
            }
            val postComments = eventTimelineCommentDao.queryBuilder().where(TimelineCommentDao.Properties.TimelinePostId.`in`(postIds)).list()
            val postLikes = eventTimelineLikeDao.queryBuilder().where(TimelineLikeDao.Properties.TimelinePostId.`in`(postIds)).list()

            // Convert these to their corresponding snapshot objects.
            val snapPosts = Tools.convertTimelinePostsToSnapshot(s.id, latestEventPosts)
            val snapComments = Tools.convertTimelineCommentsToSnapshot(s.id, postComments)
            val snapLikes = Tools.convertTimelineLikesToSnapshot(s.id, postLikes)

            // Bulk insert the results into the new snapshot.
            eventTimelineSnapshotPostDao.insertInTx(snapPosts)
            eventTimelineSnapshotCommentDao.insertInTx(snapComments)
            eventTimelineSnapshotLikeDao.insertInTx(snapLikes)
            // This starts as true for a fresh snapshot. loadSnapshot turns it off when the
            // snapshot has no posts at all.
            showLoadMoreIndicator = true

            // New snapshot was created, so reset the load-more paging state.
            hasLoadedMore = false
            loadMoreNextPageUrl = null
            if (newActivityButtonShowing) {
                hideNewActivityButton()
            }
            loadSnapshot(s)
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to create snapshot")
            // Failures are logged and shown as a toast only if the fragment is still attached.
            val activity = lifecycleActivity
            if (activity != null) {
                with(Extensions) { activity.toast(R.string.ErrorFailedToLoadTimeline) }
            }
        }
    }

    private fun loadSnapshot(latest: TimelineSnapshot?) {
        // This returns quietly when detached, because the adapter needs an activity.
        val activity = lifecycleActivity ?: return
        val event = ESApp.instance.selectedEvent ?: return

        if (latest == null) {
            Timber.e("Cannot load snapshot: the provided snapshot was null.")
            // A missing snapshot falls back to building a new one from cached posts, with
            // discontinuities respected.
            createAndLoadSnapshot(false)
            return
        }

        try {
            val daoSession = ESApp.instance.daoSession
            // The map is cleared first so profiles from an earlier snapshot do not stay mixed in
            // with this one.
            socialProfiles.clear()
            val eventTimelineSnapshotPostDao = daoSession.timelineSnapshotPostDao
            val eventTimelineSnapshotCommentDao = daoSession.timelineSnapshotCommentDao

            // Get all snapshot posts we've got cached, and order them so the most recent ones show first.
            val allPostsRaw = eventTimelineSnapshotPostDao.queryBuilder()
                    .where(TimelineSnapshotPostDao.Properties.SnapshotId.eq(latest.id))
                    .orderDesc(TimelineSnapshotPostDao.Properties.Timestamp)
                    .list()
            // This list drops removed posts and muted users for display, while allPostsRaw keeps
            // every post so the load-more decision can tell "empty snapshot" apart from "nothing
            // visible".
            val rawPosts = eventTimelineSnapshotPostDao.queryBuilder()
                    .where(TimelineSnapshotPostDao.Properties.SnapshotId.eq(latest.id), TimelineSnapshotPostDao.Properties.IsRemoved.notEq(true), TimelineSnapshotPostDao.Properties.UserId.notIn(ESAccountManager.mutedUsersList))
                    .orderDesc(TimelineSnapshotPostDao.Properties.Timestamp)
                    .list()
            val combinedPostList = ArrayList<PackedTimelineSnapshotPost>()

            // Create a set for holding all unique user IDs referred to by all social data displayed on the timeline.
            // It's implemented as a set because many people's profiles may be referred to by multiple posts and comments
            val uniqueProfileIds = HashSet<String>()
            for (post in rawPosts) {
                val p = PackedTimelineSnapshotPost(latest.id, post)
                val comments = eventTimelineSnapshotCommentDao.queryBuilder()
                        .where(TimelineSnapshotCommentDao.Properties.SnapshotId.eq(latest.id), TimelineSnapshotCommentDao.Properties.SnapshotPostId.eq(post.postId),
                                TimelineSnapshotCommentDao.Properties.IsRemoved.notEq(true), TimelineSnapshotCommentDao.Properties.UserId.notIn(ESAccountManager.mutedUsersList))
                        .orderDesc(TimelineSnapshotCommentDao.Properties.PostedOn)
                        .list()

                // Set the visible comment count.
                p.visibleComments = comments.size

                // Limit the post listing responses so they don't fill up the whole screen.
                if (comments.size <= 2) {
                    p.comments = comments
                } else {
                    // Top comments to trim the display down.
                    p.comments = ArrayList(comments.subList(0, 2))
                }

                // Add the poster.
                uniqueProfileIds.add(post.userId)
                if (p.comments != null) {
                    // Add the people who left comments.
                    for (c in p.comments!!) {
                        uniqueProfileIds.add(c.userId)
                    }
                }
                combinedPostList.add(p)
            }

            // Now, attempt to locate all mentioned profiles.
            val foundProfiles = Tools.locateEventUserProfilesList(ESApp.instance.daoSession, event.id, ArrayList(uniqueProfileIds))
            for (profile in foundProfiles) {
                socialProfiles[profile.profile.id] = profile
            }

            // Refresh the adapter.
            listItems.clear()
            listItems.addAll(combinedPostList)

            // Insert the separator line where applicable.
            if (latest.oldContentMarkerTimestamp != null && latest.oldContentMarkerTimestamp!! > 0) {
                var insertionPosition = 0
                for (item in listItems) {
                    // Safety check to avoid crash if null.
                    if (item.post == null) {
                        continue
                    }

                    // Static and dynamic content separator.
                    val post = item.post
                    val postCreatedTime = if (post == null) null else post.timestamp
                    if (postCreatedTime != null && postCreatedTime <= latest.oldContentMarkerTimestamp!!) {
                        break
                    }
                    insertionPosition++
                }
                // The separator needs at least one newer item before it and two items after it.
                // Example: with 5 posts and the first 2 newer than the marker, the position is 2
                // and 2 < 4, so it goes at index 2. If only the last post is older, the position
                // is 4 and nothing is inserted.
                if (insertionPosition > 0 && insertionPosition < listItems.size - 1) {
                    val formattedLineContainer = TimelineSnapshotPost(null, null, "__ID_OLD_CONTENT", null, null,
                            null, null, null, null, null, null, null, null, null, null, null, null)
                    listItems.add(insertionPosition, PackedTimelineSnapshotPost(null, formattedLineContainer))
                }
            }

            // If every post is removed or muted, the indicator stays so that loading continues
            // until something displayable arrives.
            if (allPostsRaw.isEmpty()) {
                // The snapshot has no posts at all, so there is nothing more to load.
                showLoadMoreIndicator = false
            } else if (rawPosts.isEmpty()) {
                // If we had results but all of them were removed or muted, keep the loader at the end
                // so we keep loading more until something displayable comes in.
                showLoadMoreIndicator = true
            }
            if (showLoadMoreIndicator) {
                val loadMoreContainer = TimelineSnapshotPost(null, null, "__ID_LOAD_MORE", null, null, null,
                        null, null, null, null, null, null, null, null, null, null, null)
                listItems.add(PackedTimelineSnapshotPost(null, loadMoreContainer))
            }
            // The adapter holds listItems itself, so later changes to that list only need a
            // notify.
            if (adapter == null) {
                adapter = TimelineAdapter(activity, R.layout.listitem_timeline_post, listItems)
                listView.adapter = adapter
            } else {
                adapter!!.notifyDataSetChanged()
            }
            refresh.isRefreshing = false
            if (!newActivityButtonShowing && newActivityAvailable()) {
                showNewActivityButton()
            }
            // The list is empty only when there are no visible posts and no load-more row.
            if (listItems.isEmpty()) {
                with(Extensions) { noItems.show() }
            } else {
                with(Extensions) { noItems.hide() }
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to load snapshot")
        }
    }

    private fun deleteExistingSnapshots() {
        val event = ESApp.instance.selectedEvent ?: return
        val daoSession = ESApp.instance.daoSession
        val snapsQB = daoSession.timelineSnapshotDao
                .queryBuilder()
                .where(TimelineSnapshotDao.Properties.EventId.eq(event.id))
        // This scope must match the one in createAndLoadSnapshot. Whole-event snapshots are stored
        // with EventItemId null or 0, and item snapshots with that item's id.
        if ((timelineEventItemId ?: 0L) > 0L) {
            snapsQB.where(TimelineSnapshotDao.Properties.EventItemId.isNotNull(), TimelineSnapshotDao.Properties.EventItemId.eq(timelineEventItemId))
        } else {
            snapsQB.whereOr(TimelineSnapshotDao.Properties.EventItemId.isNull(), TimelineSnapshotDao.Properties.EventItemId.eq(0L))
        }
        val allSnaps = snapsQB.list()
        val snapIds = HashSet<Long>()
        for (ts in allSnaps) {
            snapIds.add(ts.id)
        }
        // Child rows are deleted by snapshot id before the snapshot rows themselves. The deletes
        // bypass the session's entity cache.
        daoSession.timelineSnapshotPostDao.queryBuilder()
                .where(TimelineSnapshotPostDao.Properties.SnapshotId.`in`(snapIds)).buildDelete().executeDeleteWithoutDetachingEntities()
        daoSession.timelineSnapshotCommentDao.queryBuilder()
                .where(TimelineSnapshotCommentDao.Properties.SnapshotId.`in`(snapIds)).buildDelete().executeDeleteWithoutDetachingEntities()
        daoSession.timelineSnapshotLikeDao.queryBuilder()
                .where(TimelineSnapshotLikeDao.Properties.SnapshotId.`in`(snapIds)).buildDelete().executeDeleteWithoutDetachingEntities()
        daoSession.timelineSnapshotDao.deleteInTx(allSnaps)
    }

    private enum class LoadType {
        NEW_ACTIVITY, LOAD_MORE, FULL_REFRESH
    }
}
