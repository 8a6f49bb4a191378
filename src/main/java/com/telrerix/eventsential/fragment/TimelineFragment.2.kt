package com.telrerix.eventsential.fragment

import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.TimelineSnapshotPost
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotLikeDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao
import com.telrerix.eventsential.model.PackedTimelinePost
import com.telrerix.eventsential.util.Tools
import java.util.ArrayList
import timber.log.Timber

class TimelineFragment : BaseFragment() {

    //UI
    private lateinit var listView: ListView
    private var newActivityButtonShowing = false
    private lateinit var refresh: SwipeRefreshLayout
    
    //Data
    private var showLoadMoreIndicator = true
    private var pageSize = 40
    
    /**
     * Null or zero means the whole-event timeline; a positive value limits every query to posts of
     * that event item.
     */
    private var timelineEventItemId: Long? = null

    private enum class LoadType {
        NEW_ACTIVITY, LOAD_MORE, FULL_REFRESH
    }

    /**
     * Insert new activity into the current snapshot.
     */
    private fun insertNewActivity() {
        // Without a current snapshot there is nothing to merge into, so a fresh one is built
        // instead.
        val currentSnapshot = getCurrentSnapshot() ?: run {
            Timber.e("Unable to load snapshot in order to insert new activity: creating new snapshot.")
            createAndLoadSnapshot(false)
            return
        }

        val selectedEvent = ESApp.instance.selectedEvent ?: return

        if (selectedEvent.socialTimelineCursor == null) {
            Timber.e("Unable to load event cursor. creating new snapshot.")
            createAndLoadSnapshot(false)
            return
        }

        val daoSession = ESApp.instance.daoSession
        val timelinePostDao = daoSession.timelinePostDao
        val timelineCommentDao = daoSession.timelineCommentDao
        val timelineLikeDao = daoSession.timelineLikeDao

        val timelineSnapshotPostDao = daoSession.timelineSnapshotPostDao
        val timelineSnapshotCommentDao = daoSession.timelineSnapshotCommentDao
        val timelineSnapshotLikeDao = daoSession.timelineSnapshotLikeDao

        val timelineSnapshotDao = daoSession.timelineSnapshotDao

        // A discontinuity at or after the snapshot's newest timestamp means the stored posts may
        // have a gap, so they cannot simply be merged on top of this snapshot.
        if (selectedEvent.lastSocialTimelineDiscontinuity != null
            && selectedEvent.lastSocialTimelineDiscontinuity >= currentSnapshot.mostRecentActivityTimestamp
        ) {
            // An item-scoped timeline refetches everything from the API and stops here; the
            // whole-event timeline rebuilds the snapshot instead.
            if ((timelineEventItemId ?: 0L) > 0) {
                refresh.isRefreshing = true
                updateTimelineFromAPI(LoadType.FULL_REFRESH)
                return //bail out of this invocation of insertNewActivity();
            } else {
                createAndLoadSnapshot(false)
            }
        }

        //First determine the new posts (posts that are newer than snapshot.mostRecentActivityTimestamp):
        val response =
            timelinePostDao.queryBuilder()
                .where(
                    TimelinePostDao.Properties.EventId.eq(selectedEvent.id),
                    TimelinePostDao.Properties.IsRemoved.notEq(true),
                    TimelinePostDao.Properties.Timestamp.gt(currentSnapshot.mostRecentActivityTimestamp ?: 0L)
                )
        if ((timelineEventItemId ?: 0L) > 0) {
            response.where(
                TimelinePostDao.Properties.EventItemId.isNotNull(),
                TimelinePostDao.Properties.EventItemId.eq(timelineEventItemId)
            )
        }
        response.orderDesc(TimelinePostDao.Properties.Timestamp)
        val posts = response.list()

        // Nothing newer was found, so the outdated flag is cleared to stop further attempts.
        if (posts.isEmpty()) {
            Timber.e("Expected new timeline activity, but couldn't find any.")
            setSnapshotOutdated(false)
            return
        }

        // More new posts than one page are not merged; the snapshot is rebuilt so it does not grow
        // past its normal shape.
        if (posts.size > pageSize) {
            createAndLoadSnapshot(false)
            return
        }

        //Now get the comments and likes:
        val ids = HashSet<String>()
        for (post in posts) {
            ids.add(post.id)
        }

        val comments = timelineCommentDao.queryBuilder().where(TimelineCommentDao.Properties.TimelinePostId.`in`(ids)).list()
        val likes = timelineLikeDao.queryBuilder().where(TimelineLikeDao.Properties.TimelinePostId.`in`(ids)).list()

        //Now convert the API objects to snapshot objects:
        var snapshotPosts = Tools.convertTimelinePostsToSnapshot(currentSnapshot.id, posts)
        var snapshotComments = Tools.convertTimelineCommentsToSnapshot(currentSnapshot.id, comments)
        var snapshotLikes = Tools.convertTimelineLikesToSnapshot(currentSnapshot.id, likes)

        // Replace rather than plain insert, so posts already in the snapshot are overwritten
        // instead of duplicated.
        timelineSnapshotPostDao.insertOrReplaceInTx(snapshotPosts)
        timelineSnapshotCommentDao.insertOrReplaceInTx(snapshotComments)
        timelineSnapshotLikeDao.insertOrReplaceInTx(snapshotLikes)

        //Keep the snapshot size under control:
        val snapshotPostsWithNewest = timelineSnapshotPostDao.queryBuilder()
            .where(TimelineSnapshotPostDao.Properties.SnapshotId.eq(currentSnapshot.id))
            .orderDesc(TimelineSnapshotPostDao.Properties.Timestamp)
            .list()
        val snapshotSize = snapshotPostsWithNewest.size
        // With pageSize 40 the newest 120 posts are kept; at 130 posts, subList(120, 130) picks
        // the 10 oldest, whose comments and likes are deleted with them.
        if (snapshotSize > pageSize * 3) {
            //The snapshot holds more than three pages of posts; remove the older posts beyond that.
            snapshotPosts = snapshotPostsWithNewest.subList(pageSize * 3, snapshotPostsWithNewest.size)
            val postIdsToDelete = HashSet<String>()
            for (post in snapshotPosts) {
                postIdsToDelete.add(post.postId)
            }

            timelineSnapshotPostDao.queryBuilder()
                .where(TimelineSnapshotPostDao.Properties.SnapshotId.eq(currentSnapshot.id), TimelineSnapshotPostDao.Properties.PostId.`in`(postIdsToDelete))
                .buildDelete().executeDeleteWithoutDetachingEntities()
            timelineSnapshotCommentDao.queryBuilder()
                .where(TimelineSnapshotCommentDao.Properties.SnapshotId.eq(currentSnapshot.id), TimelineSnapshotCommentDao.Properties.SnapshotPostId.`in`(postIdsToDelete))
                .buildDelete().executeDeleteWithoutDetachingEntities()
            timelineSnapshotLikeDao.queryBuilder()
                .where(TimelineSnapshotLikeDao.Properties.SnapshotId.eq(currentSnapshot.id), TimelineSnapshotLikeDao.Properties.SnapshotPostId.`in`(postIdsToDelete))
                .buildDelete().executeDeleteWithoutDetachingEntities()
        }

        //Now update the snapshot record:
        currentSnapshot.oldContentMarkerTimestamp =
            currentSnapshot.mostRecentActivityTimestamp
        // posts is ordered newest first, so index 0 holds the newest timestamp; the empty case has
        // already returned.
        currentSnapshot.mostRecentActivityTimestamp = posts[0].timestamp
        currentSnapshot.isOutdated = false

        timelineSnapshotDao.update(currentSnapshot)

        //Finally, reload the timeline with the appended posts:
        loadSnapshot(currentSnapshot)
        // New activity goes at the top of the list, so the view scrolls there.
        listView.setSelection(0)

        //Dismiss the new stuff button:
        if (newActivityButtonShowing) {
            hideNewActivityButton()
        }
    }

    /**
     * Append older activity to the current snapshot.
     */
    private fun insertOlderActivity(posts: Collection<PackedTimelinePost>) {
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        val currentSnapshot = getCurrentSnapshot() ?: run {
            Timber.e("Unable to load snapshot in order to append earlier activity: creating new snapshot.")
            createAndLoadSnapshot(false)
            return
        }

        // A batch smaller than a page means there is nothing older left to load.
        if (posts.size < pageSize) {
            showLoadMoreIndicator = false
        }

        val ids = HashSet<String>()
        for (ptlp in posts) {
            // Entries without a post are skipped.
            ids.add((ptlp.post ?: continue).id)
        }

        val daoSession = ESApp.instance.daoSession
        val timelinePostDao = daoSession.timelinePostDao
        val timelineCommentDao = daoSession.timelineCommentDao
        val timelineLikeDao = daoSession.timelineLikeDao

        val timelineSnapshotPostDao = daoSession.timelineSnapshotPostDao
        val timelineSnapshotCommentDao = daoSession.timelineSnapshotCommentDao
        val timelineSnapshotLikeDao = daoSession.timelineSnapshotLikeDao

        val timelineSnapshotDao = daoSession.timelineSnapshotDao

        val response =
            timelinePostDao.queryBuilder()
                .where(TimelinePostDao.Properties.EventId.eq(selectedEvent.id), TimelinePostDao.Properties.Id.`in`(ids))
                .orderDesc(TimelinePostDao.Properties.Timestamp)
                .limit(pageSize)
        if ((timelineEventItemId ?: 0L) > 0) {
            response.where(TimelinePostDao.Properties.EventItemId.isNotNull(), TimelinePostDao.Properties.EventItemId.eq(timelineEventItemId))
        }
        val collectedPosts = response.list()

        //Replace the snapshot's 'oldest post' marker:
        if (collectedPosts.isNotEmpty()) {
            // The list is ordered newest first, so its last element is the oldest post now in the
            // snapshot.
            currentSnapshot.oldestPostTimestamp =
                collectedPosts[collectedPosts.size - 1].timestamp
            timelineSnapshotDao.update(currentSnapshot)
        }

        //Ensure that at least one of the newly added posts will be visible; if not, fetch some more from the API:
        var atLeastOneVisibleCurrently = false
        for (record in collectedPosts) {
            // A post is visible when its author is not muted and it is not removed; a null
            // isRemoved counts as not removed.
            if (!ESAccountManager.isMutedUserId(record.userId) && (record.isRemoved == null || !record.isRemoved)) {
                atLeastOneVisibleCurrently = true
                break
            }
        }

        //Now get the comments and likes:
        ids.clear()
        for (post in collectedPosts) {
            ids.add(post.id)
        }

        val comments = timelineCommentDao.queryBuilder().where(TimelineCommentDao.Properties.TimelinePostId.`in`(ids)).list()
        val likes = timelineLikeDao.queryBuilder().where(TimelineLikeDao.Properties.TimelinePostId.`in`(ids)).list()

        //Convert the API objects to snapshot objects:
        val snapshotPosts = Tools.convertTimelinePostsToSnapshot(currentSnapshot.id, collectedPosts)
        val snapshotComments = Tools.convertTimelineCommentsToSnapshot(currentSnapshot.id, comments)
        val snapshotLikes = Tools.convertTimelineLikesToSnapshot(currentSnapshot.id, likes)

        //Now load them into the snapshot:
        timelineSnapshotPostDao.insertInTx(snapshotPosts)
        timelineSnapshotCommentDao.insertInTx(snapshotComments)
        timelineSnapshotLikeDao.insertInTx(snapshotLikes)

        // An empty result hides the load-more indicator, so the user cannot keep requesting older
        // posts.
        if (collectedPosts.isEmpty()) {
            Timber.e("Expected earlier timeline activity, but couldn't find any.")

            showLoadMoreIndicator = false
        } else if (collectedPosts.isNotEmpty() && !atLeastOneVisibleCurrently) {
            Timber.d("Earlier timeline activity was received, but all of it is either from muted users or has been moderated.")
            // Every post in this batch is hidden, so another page is requested; otherwise the user
            // would see no change after loading more.
            updateTimelineFromAPI(LoadType.LOAD_MORE) //Fetch more posts that hopefully will be at least one visible one.
        }

        loadSnapshot(getCurrentSnapshot())
    }

    private fun insertNewlyComposedPost(newPostId: String) {
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        // A blank ID is a caller error; it is thrown before the try block, so it is not swallowed
        // by the catch below.
        if (newPostId.isBlank()) {
            throw IllegalArgumentException("NewPostId is required.")
        }

        val currentSnapshot = getCurrentSnapshot() ?: run {
            Timber.e("Unable to load snapshot in order to insert newly-composed post: creating new snapshot.")
            createAndLoadSnapshot(false)
            return
        }

        try {
            val daoSession = ESApp.instance.daoSession

            val newPost =
                daoSession.timelinePostDao
                    .queryBuilder().where(TimelinePostDao.Properties.Id.eq(newPostId))
                    .unique()

            if (newPost == null) {
                Timber.e("Expected newly-composed post with ID $newPostId, but couldn't find it.")
                return
            }

            // Insert the post into every applicable snapshot of the event, not only the current one.
            val query =
                daoSession.timelineSnapshotDao
                    .queryBuilder()
                    .where(TimelineSnapshotDao.Properties.EventId.eq(selectedEvent.id))
            // A post with a null or non-positive event item ID only goes into whole-event
            // snapshots.
            if ((newPost.eventItemId ?: 0L) > 0) {
                // Snapshots can either be for the entire event, or for one specific item. If they are
                // for the entire event, their eventItemId will be null or zero; if they are for only one specific
                // item, their eventItemId will match the post's event item.
                query.whereOr(
                    TimelineSnapshotDao.Properties.EventItemId.isNull(),
                    TimelineSnapshotDao.Properties.EventItemId.eq(0L),
                    TimelineSnapshotDao.Properties.EventItemId.eq(newPost.eventItemId)
                )
            } else {
                query.whereOr(TimelineSnapshotDao.Properties.EventItemId.isNull(), TimelineSnapshotDao.Properties.EventItemId.eq(0L))
            }
            val snapshotsIntoWhichToInsertPostInfo = query.list()

            var updateCurrentSnapshot = false
            if (snapshotsIntoWhichToInsertPostInfo.isNotEmpty()) {
                val timelineSnapshotPosts = ArrayList<TimelineSnapshotPost?>()
                for (snapshot in snapshotsIntoWhichToInsertPostInfo) {
                    timelineSnapshotPosts.add(
                        Tools.convertTimelinePostToSnapshot(snapshot.id, newPost)
                    )
                    // The list is reloaded only when the current snapshot is one of the targets.
                    if (snapshot.id == currentSnapshot.id) {
                        updateCurrentSnapshot = true
                    }
                }
                daoSession.timelineSnapshotPostDao.insertInTx(timelineSnapshotPosts)
                if (updateCurrentSnapshot) {
                    loadSnapshot(currentSnapshot)
                }
            } else {
                Timber.w("Tried to insert newly-composed post but no applicable snapshots were found.")
            }
        } catch (e: Exception) {
            Timber.e("Unable to load newly-composed post with ID $newPostId")
        }
    }

}
