/*
 * Shows an event's social timeline as a list that is read from a local "snapshot", a copy of
 * cached timeline posts, comments and likes stored through greenDAO and kept apart for the whole
 * event or for one event item. On resume the fragment finds the snapshot for its scope or builds
 * one from the cached post tables, and loadSnapshot turns it into listItems and socialProfiles,
 * which TimelineAdapter renders. Network work runs in AsyncTasks: FetchTimelinePostsTask results
 * either rebuild the snapshot, append an older page, or reveal a "new activity" button that
 * splices newer cached posts in on tap. A 60-second handler loop and a broadcast receiver drive
 * those new-activity checks, and like and unlike update memory, every snapshot row and the cached
 * post before calling the API. onCreateView and onActivityCreated must run before onResume, since
 * the views, drawables and polling runnable that onResume and the adapter use are set up there.
 */
package com.telrerix.eventsential.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccountLoginMagicLinkActivity
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.PhotoViewerActivity
import com.telrerix.eventsential.activity.ReportContentActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.SocialProfileActivity
import com.telrerix.eventsential.activity.SpeakerDetailActivity
import com.telrerix.eventsential.activity.TimelineCommentComposeActivity
import com.telrerix.eventsential.activity.TimelinePostComposeActivity
import com.telrerix.eventsential.activity.TimelinePostDetailActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.EventDirectoryEntry
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.Speaker
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.TimelineSnapshot
import com.telrerix.eventsential.greendao.TimelineSnapshotComment
import com.telrerix.eventsential.greendao.TimelineSnapshotLike
import com.telrerix.eventsential.greendao.TimelineSnapshotPost
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotLikeDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.model.PackedTimelinePost
import com.telrerix.eventsential.model.PackedTimelinePostSet
import com.telrerix.eventsential.model.PackedTimelineSnapshotPost
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIfNot
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools

import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

import org.greenrobot.greendao.DaoException
import org.greenrobot.greendao.query.Query

import timber.log.Timber

/**
 * The state below is shared by the list, the snapshot methods and the background tasks, and all of
 * it is read and written on the main thread, since AsyncTask.onPostExecute, the Handler runnable
 * and BroadcastReceiver.onReceive all run there.
 */
class TimelineFragment : BaseFragment() {

    /**
     * Refreshed on every onResume. The adapter reads it to choose between the real like and
     * comment handlers and the sign-in prompts, and the flag handlers read it to choose between
     * reporting and asking the user to log in.
     */
    private var isLoggedIn: Boolean = false
    /**
     * Taken from the stored account info in onResume when the user is logged in. The adapter
     * compares it with post and comment authors so that the report flag is hidden on the user's
     * own content.
     */
    private var myUserId: String? = null
    /**
     * Null or zero means the whole-event timeline; a positive value limits every query to posts of
     * that event item.
     * Optional event item filter for LOAD_MORE and FULL_REFRESH fetches. NEW_ACTIVITY always
     * passes null.
     */
    private var timelineEventItemId: Long? = null
    /**
     * Default until onResume measures the screen. It sizes image requests: the list loads photos
     * at screenWidth by screenWidth / 2 and the viewer gets screenWidth * 2, so a 1080 px screen
     * asks for 1080 x 540 in the list and a 2160 px wide image for full screen.
     */
    private var screenWidth: Int = 720

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // List and adapter
    private val listItems = ArrayList<PackedTimelineSnapshotPost>()
    /**
     * Created on the first successful loadSnapshot and bound to listItems itself, so later loads
     * only mutate that list and call notifyDataSetChanged instead of building a new adapter.
     */
    private var adapter: TimelineAdapter? = null
    /**
     * Author profiles keyed by user id, cleared and refilled by every loadSnapshot. The adapter
     * hides a post card or comment whose author is missing from this map, so every id collected in
     * loadSnapshot must be looked up before the adapter is notified.
     */
    private val socialProfiles = ConcurrentHashMap<String, EventUserProfile>()

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // "Load more" handler
    private var hasLoadedMore: Boolean = false
    /**
     * Controls both whether loadSnapshot appends the "__ID_LOAD_MORE" spinner row and whether
     * reaching the list end starts a fetch. It is switched off when a page comes back shorter than
     * pageSize or empty, and switched back on when a snapshot is built.
     */
    private var showLoadMoreIndicator: Boolean = true
    /**
     * Next-page URL from the last LOAD_MORE response. It is handed to the next LOAD_MORE fetch as
     * its explicit URL and is reset to null whenever a snapshot is rebuilt.
     */
    private var loadMoreNextPageUrl: String? = null
    /**
     * Posts per page; the event's socialTimelinePageSize replaces it when present. It is the query
     * limit for snapshot building, the "short page" threshold in insertOlderActivity, the most new
     * posts insertNewActivity will splice in, and a third of the snapshot size cap (120 posts with
     * the default 40).
     */
    private var pageSize: Int = 40

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // "New activity" handler
    private var hasAutoRefreshedEmptyList: Boolean = false
    /**
     * Mirrors whether the new-activity button is shown; showNewActivityButton and
     * hideNewActivityButton return early based on it, so repeated calls do not restart the slide
     * animation.
     */
    private var newActivityButtonShowing: Boolean = false
    /**
     * Milliseconds between new-activity polls, so the runnable fires once a minute while the
     * fragment is resumed.
     */
    private val newActivityCheckInterval: Long = 60000
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the fragment, the main thread here, which lets the runnable touch views directly.
     */
    private val newActivityHandler: Handler = Handler()
    /**
     * Built in onActivityCreated; posted in onResume and removed in onPause, and it re-posts
     * itself after each run, so polling lasts exactly while the fragment is resumed.
     */
    private var newActivityRunnable: Runnable? = null

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Timeline update receiver
    private var receiver: TimelineUpdateReceiver? = null

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Background tasks
    private var unlikePostTask: UnlikePostTask? = null
    private var likePostTask: LikePostTask? = null
    private var checkApprovalTask: CheckApprovalTask? = null

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Drawables
    private var likeButtonOff: Drawable? = null
    private var likeButtonOn: Drawable? = null
    private var actionBackgroundOff: Drawable? = null
    private var actionBackgroundOn: Drawable? = null
    private var commentButtonOff: Drawable? = null
    /**
     * Pixel text sizes for avatar initials, read from dimension resources and truncated to Int,
     * once for post authors and once for comment authors.
     */
    private var postAuthorTextSize: Int = 0
    private var commentAuthorTextSize: Int = 0

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Views
    private lateinit var listView: ListView
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var noItems: TextView
    private lateinit var compose: FloatingActionButton
    private lateinit var newActivityButtonContainer: FrameLayout
    private lateinit var newActivityButton: TextView

    /**
     * Returns the single snapshot row for this fragment's scope, or null. The query is built once
     * and cached in qryGetSnapshot, which is safe because timelineEventItemId only changes in
     * onCreate. When more than one row matches, greenDAO's unique() throws DaoException; every
     * snapshot for the scope is then deleted and null is returned, and callers answer null by
     * building a fresh snapshot. Other failures are logged and also yield null.
     */
    private fun getCurrentSnapshot(): TimelineSnapshot? {
            val ev = ESApp.instance.selectedEvent ?: return null

            var timelineSnapshot: TimelineSnapshot? = null

            if (qryGetSnapshot == null) {
                val builder = ESApp.instance.daoSession.timelineSnapshotDao
                        .queryBuilder()
                        .where(TimelineSnapshotDao.Properties.EventId.eq(ev.id))

                // Item-scoped timeline: only the snapshot tagged with this event item. For
                // example, an id of 12 selects the row whose EventItemId is 12, while an id of 0
                // or null falls through to the whole-event branch.
                if ((timelineEventItemId ?: 0L) > 0L) {
                    builder.where(
                            TimelineSnapshotDao.Properties.EventItemId.isNotNull(),
                            TimelineSnapshotDao.Properties.EventItemId.eq(timelineEventItemId))
                } else {
                    // Whole-event timeline: snapshots with no item or item 0 both count, matching
                    // the two ways a whole-event snapshot can be stored.
                    builder.whereOr(
                            TimelineSnapshotDao.Properties.EventItemId.isNull(),
                            TimelineSnapshotDao.Properties.EventItemId.eq(0L))
                }

                qryGetSnapshot = builder.build()
            }

            try {
                // forCurrentThread returns a copy of the cached query bound to the calling thread,
                // as greenDAO queries may only be run on the thread they belong to.
                timelineSnapshot = qryGetSnapshot?.forCurrentThread()?.unique()
            } catch (e: DaoException) {
                Timber.e(e, "Timeline snapshot was not unique! Deleting all snapshots for this timeline.")
                deleteExistingSnapshots()
            } catch (e: Exception) {
                Timber.e(e, "Failed to load snapshot")
            }

            return timelineSnapshot
        }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Normal Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getLong returns 0 when "EventItemID" is absent, so an argument bundle without an item id
        // still yields the whole-event timeline because every scope check treats 0 like null.
        val args = arguments
        if (args != null) {
            timelineEventItemId = args.getLong("EventItemID")
        }
        setHasOptionsMenu(false)

        // The receiver object exists from onCreate on, so the register and unregister calls in
        // onResume and onPause always have an instance.
        receiver = TimelineUpdateReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_timeline, container, false)

        listView = view.findViewById(R.id.listView)
        noItems = view.findViewById(R.id.noItems)
        refresh = view.findViewById(R.id.refresh)
        compose = view.findViewById(R.id.fabCompose)
        newActivityButtonContainer = view.findViewById(R.id.newActivityButtonContainer)
        newActivityButton = view.findViewById(R.id.newActivityButton)

        // Rows carry their post id as a view tag set by the adapter; the two marker ids belong to
        // the spinner and separator rows, and the adapter's isEnabled also disables those rows, so
        // only real post cards open the detail screen.
        listView.setOnItemClickListener { _, v, _, _ ->
            val postId = v.getTag(R.id.postId) as? String
            if (postId != null && postId.isNotBlank()
                    && postId != "__ID_LOAD_MORE" && postId != "__ID_OLD_CONTENT") {
                openPost(postId)
            }
        }

        // Load-more trigger. Example: 40 posts plus the spinner row give totalItemCount 41; with
        // firstVisibleItem 35 and visibleItemCount 6 the sum is 41, so one LOAD_MORE starts and
        // hasLoadedMore blocks repeats; scrolling back to firstVisibleItem 30 gives 36 < 41 and
        // re-arms it.
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // Do Nothing
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int,
                                  totalItemCount: Int) {
                // visibleItemCount is 0 while the list has not been laid out, so this check keeps
                // an empty or unmeasured list from firing a fetch.
                if (showLoadMoreIndicator && visibleItemCount != 0) {
                    if (firstVisibleItem + visibleItemCount == totalItemCount && !hasLoadedMore) {
                        hasLoadedMore = true
                        updateTimelineFromAPI(LoadType.LOAD_MORE)
                    } else if (hasLoadedMore && firstVisibleItem + visibleItemCount < totalItemCount) {
                        hasLoadedMore = false
                    }
                }
            }
        })

        // A pull-to-refresh always asks the API for a full refresh; its result rebuilds the
        // snapshot from the updated cache in FetchTimelinePostsTask.onPostExecute.
        refresh.setOnRefreshListener {
            refresh.isRefreshing = true
            updateTimelineFromAPI(LoadType.FULL_REFRESH)
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without an attached activity the drawables and the polling runnable stay null; later
        // code reaches them through safe calls, so icons are then missing and no polling is
        // scheduled.
        val ctx = lifecycleActivity ?: return

        likeButtonOff = AppCompatResources.getDrawable(ctx, R.drawable.timeline_like)
        // A mutated copy from the same constant state, so likeButtonOn can be tinted differently
        // in onResume without changing the colour filter on likeButtonOff.
        likeButtonOn = likeButtonOff?.constantState?.newDrawable()?.mutate()
        actionBackgroundOff = AppCompatResources.getDrawable(ctx, R.drawable.timeline_action_background_off)
        actionBackgroundOn = AppCompatResources.getDrawable(ctx, R.drawable.timeline_action_background_on)
        commentButtonOff = AppCompatResources.getDrawable(ctx, R.drawable.timeline_comment)

        postAuthorTextSize = resources.getDimension(R.dimen.timeline_post_author_initials_text_size).toInt()
        commentAuthorTextSize = resources.getDimension(R.dimen.timeline_post_comment_initials_text_size).toInt()

        // Each run asks for a full refresh when nothing is listed and only for a new-activity
        // check otherwise, then schedules itself again newActivityCheckInterval later.
        newActivityRunnable = object : Runnable {
            override fun run() {
                if (listItems.isEmpty()) {
                    updateTimelineFromAPI(LoadType.FULL_REFRESH)
                } else {
                    updateTimelineFromAPI(LoadType.NEW_ACTIVITY)
                }

                newActivityHandler.postDelayed(this, newActivityCheckInterval)
            }
        }

        // The selected event's page size replaces the default 40; when no event is selected or it
        // has no value, the default stays.
        val socialTimelinePageSize = ESApp.instance.selectedEvent?.socialTimelinePageSize
        if (socialTimelinePageSize != null) {
            pageSize = socialTimelinePageSize
        }
    }

    override fun onStart() {
        super.onStart()

        // The view is logged on every start, and only when an event is selected.
        ESApp.instance.selectedEvent?.let { Analytics.logView_timeline(it) }
    }

    override fun onResume() {
        super.onResume()

        val ctx = lifecycleActivity ?: return

        // Listens for the same action string that likePost and unlikePost broadcast, so this
        // fragment and any other registered timeline screens hear about local like changes.
        val filter = IntentFilter()
        filter.addAction("RD_Palermo_Timeline")
        ctx.registerReceiver(receiver, filter)

        // Login state and user id are read again on each resume so that logging in or out in
        // another screen changes the buttons on return.
        isLoggedIn = ESAccountManager.isLoggedIn(ctx)
        if (isLoggedIn) {
            val accountInfo = ESAccountManager.getAccountInfo(ctx)
            if (accountInfo != null) {
                myUserId = accountInfo.id
            }
        }

        // Measured on each resume so that photo request sizes follow the current screen width.
        screenWidth = Tools.getScreenWidth(ctx)

        // Read again on resume, repeating onActivityCreated, so the values match the current
        // resources.
        postAuthorTextSize = resources.getDimension(R.dimen.timeline_post_author_initials_text_size).toInt()
        commentAuthorTextSize = resources.getDimension(R.dimen.timeline_post_comment_initials_text_size).toInt()

        // brandingColor tints the refresh spinner, the action drawables, the new-activity pill and
        // the compose button; the adapter also uses it directly for labels and avatars.
        refresh.setColorSchemeColors(brandingColor)
        likeButtonOff?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        likeButtonOn?.setColorFilter(-0x1, PorterDuff.Mode.SRC_ATOP)
        commentButtonOff?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        actionBackgroundOff?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        actionBackgroundOn?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        newActivityButton.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        compose.backgroundTintList = ColorStateList.valueOf(brandingColor)

        // Logged-in users go through the social approval check before composing; others get the
        // login screen with the "TimelinePost" message type.
        if (isLoggedIn) {
            compose.setOnClickListener {
                val parentActivity = lifecycleActivity ?: return@setOnClickListener
                val event = ESApp.instance.selectedEvent ?: return@setOnClickListener

                if (!ESAccountManager.isApprovedForSocialFeatures(event.id)) {
                    displayApprovalPrompt()
                } else {
                    val intent = Intent(parentActivity, TimelinePostComposeActivity::class.java)
                    // On an item-scoped timeline the compose screen receives the item id, so the
                    // post is tied to that item and later matches this snapshot in
                    // insertNewlyComposedPost.
                    if ((timelineEventItemId ?: 0L) > 0L) {
                        intent.putExtra("EventItemID", timelineEventItemId)
                    }
                    parentActivity.startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_POST)
                }
            }
        } else {
            compose.setOnClickListener { openAccountSalesPitch("TimelinePost") }
        }

        // An existing snapshot is shown straight from the database; otherwise one is built from
        // cached posts, which may itself start a full refresh when the cache is empty or crosses a
        // discontinuity.
        val snapshot = getCurrentSnapshot()
        if (snapshot != null) {
            loadSnapshot(snapshot)
        } else {
            createAndLoadSnapshot(false)
        }

        // Posting without delay makes the first poll happen right after resume; the runnable then
        // repeats every minute.
        newActivityRunnable?.let { newActivityHandler.post(it) }
    }

    override fun onPause() {
        // Both the receiver and the poll loop stop here, matching their start in onResume.
        lifecycleActivity?.unregisterReceiver(receiver)

        newActivityRunnable?.let { newActivityHandler.removeCallbacks(it) }

        super.onPause()
    }

    /**
     * NEW_ACTIVITY asks the API whether anything arrived after the event's cursor, LOAD_MORE
     * fetches the page older than the snapshot's oldest post, and FULL_REFRESH fetches from the
     * top so the snapshot is rebuilt.
     */
    private enum class LoadType {
        NEW_ACTIVITY, LOAD_MORE, FULL_REFRESH
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Snapshot loading
    private var qryGetSnapshot: Query<TimelineSnapshot>? = null

    /**
     * Insert new activity into the current snapshot.
     */
    private fun insertNewActivity() {
        // Runs when the user taps the new-activity button. It copies cached posts newer than the
        // snapshot's newest activity into the snapshot, trims the snapshot to three pages, moves
        // the markers and reloads; every case it cannot splice cleanly is handed to a full rebuild
        // instead.
        val currentSnapshot = getCurrentSnapshot() ?: run {
            Timber.e("Unable to load snapshot in order to insert new activity: creating new snapshot.")
            createAndLoadSnapshot(false)
            return
        }

        val selectedEvent = ESApp.instance.selectedEvent ?: return

        // Without the event's timeline cursor there is no known point to splice from, so the
        // snapshot is rebuilt from the cache.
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

        // A discontinuity at or after the snapshot's newest activity means the cache has a gap
        // between what is shown and what is new. Example: snapshot newest 1000, discontinuity
        // 1200. An item timeline then asks the API for a full refresh, while the whole-event
        // timeline rebuilds from the cache.
        if (selectedEvent.lastSocialTimelineDiscontinuity != null
            && selectedEvent.lastSocialTimelineDiscontinuity >= currentSnapshot.mostRecentActivityTimestamp
        ) {
            if ((timelineEventItemId ?: 0L) > 0) {
                refresh.isRefreshing = true
                updateTimelineFromAPI(LoadType.FULL_REFRESH)
                return //bail out of this invocation of insertNewActivity();
            } else {
                createAndLoadSnapshot(false)
                return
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
        // On an item timeline only new posts tagged with that item are spliced in, keeping the
        // snapshot within its scope.
        if ((timelineEventItemId ?: 0L) > 0) {
            response.where(
                TimelinePostDao.Properties.EventItemId.isNotNull(),
                TimelinePostDao.Properties.EventItemId.eq(timelineEventItemId)
            )
        }
        // Newest first, so posts[0] is the latest timestamp that becomes the snapshot's new most
        // recent activity below.
        response.orderDesc(TimelinePostDao.Properties.Timestamp)
        val posts = response.list()

        // Nothing newer was found, so the snapshot's outdated flag is cleared, which also hides
        // the button.
        if (posts.isEmpty()) {
            Timber.e("Expected new timeline activity, but couldn't find any.")
            setSnapshotOutdated(false)
            return
        }

        // More new posts than one page would leave a hole between the spliced posts and the old
        // ones; example: pageSize 40 and 55 new posts, so the snapshot is rebuilt instead.
        if (posts.size > pageSize) {
            createAndLoadSnapshot(false)
            return
        }

        //Now get the comments and likes:
        val ids = HashSet<String>()
        for (post in posts) {
            ids.add(post.id)
        }

        // Comments and likes are fetched for exactly the new post ids; with several hundred ids
        // the IN list grows with them.
        val comments = timelineCommentDao.queryBuilder().where(TimelineCommentDao.Properties.TimelinePostId.`in`(ids)).list()
        val likes = timelineLikeDao.queryBuilder().where(TimelineLikeDao.Properties.TimelinePostId.`in`(ids)).list()

        //Now convert the API objects to snapshot objects:
        var snapshotPosts = Tools.convertTimelinePostsToSnapshot(currentSnapshot.id, posts)
        var snapshotComments = Tools.convertTimelineCommentsToSnapshot(currentSnapshot.id, comments)
        var snapshotLikes = Tools.convertTimelineLikesToSnapshot(currentSnapshot.id, likes)

        // Replacing rather than plain inserting lets a post that is already in the snapshot be
        // overwritten instead of failing on a duplicate.
        timelineSnapshotPostDao.insertOrReplaceInTx(snapshotPosts)
        timelineSnapshotCommentDao.insertOrReplaceInTx(snapshotComments)
        timelineSnapshotLikeDao.insertOrReplaceInTx(snapshotLikes)

        //Keep the snapshot size under control:
        val snapshotPostsWithNewest = timelineSnapshotPostDao.queryBuilder()
            .where(TimelineSnapshotPostDao.Properties.SnapshotId.eq(currentSnapshot.id))
            .orderDesc(TimelineSnapshotPostDao.Properties.Timestamp)
            .list()
        val snapshotSize = snapshotPostsWithNewest.size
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
        // The old newest timestamp becomes the old-content marker (set just above), so
        // loadSnapshot draws its separator between the posts just spliced in and those already
        // seen; posts[0] is the newest because of the descending order.
        currentSnapshot.mostRecentActivityTimestamp = posts[0].timestamp
        currentSnapshot.isOutdated = false

        timelineSnapshotDao.update(currentSnapshot)

        //Finally, reload the timeline with the appended posts:
        loadSnapshot(currentSnapshot)
        // Jumps to the top so the newly inserted posts are in view.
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

        // A page shorter than pageSize is the last one; example: pageSize 40 and 25 posts
        // returned, so the spinner row is no longer appended.
        if (posts.size < pageSize) {
            showLoadMoreIndicator = false
        }

        val ids = HashSet<String>()
        for (ptlp in posts) {
            // Entries without a post object are skipped rather than ending the loop.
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
        // On an item timeline posts belonging to other items are dropped even when the API
        // returned them.
        if ((timelineEventItemId ?: 0L) > 0) {
            response.where(TimelinePostDao.Properties.EventItemId.isNotNull(), TimelinePostDao.Properties.EventItemId.eq(timelineEventItemId))
        }
        // Returned ids missing from the local post table do not appear in this list, so they are
        // not copied into the snapshot.
        val collectedPosts = response.list()

        //Replace the snapshot's 'oldest post' marker:
        if (collectedPosts.isNotEmpty()) {
            // The last row is the oldest because of the descending order; this timestamp is the
            // cursor the next LOAD_MORE fetch sends.
            currentSnapshot.oldestPostTimestamp =
                collectedPosts[collectedPosts.size - 1].timestamp
            timelineSnapshotDao.update(currentSnapshot)
        }

        //Ensure that at least one of the newly added posts will be visible; if not, fetch some more from the API:
        var atLeastOneVisibleCurrently = false
        // A post counts as visible when its author is not muted and it is not marked removed, the
        // same rules loadSnapshot uses to filter rows.
        for (record in collectedPosts) {
            if (!ESAccountManager.isMutedUserId(record.userId) && (record.isRemoved == null || !record.isRemoved)) {
                atLeastOneVisibleCurrently = true
                break
            }
        }

        //Now get the comments and likes:
        ids.clear()
        // The id set is refilled from the posts actually found, so comments and likes are only
        // copied for posts that enter the snapshot.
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
        // Plain inserts, unlike the insert-or-replace used for new activity.
        timelineSnapshotCommentDao.insertInTx(snapshotComments)
        timelineSnapshotLikeDao.insertInTx(snapshotLikes)

        // Both branches here decide only paging; the snapshot is reloaded below in every case.
        if (collectedPosts.isEmpty()) {
            Timber.e("Expected earlier timeline activity, but couldn't find any.")

            showLoadMoreIndicator = false
        } else if (collectedPosts.isNotEmpty() && !atLeastOneVisibleCurrently) {
            Timber.d("Earlier timeline activity was received, but all of it is either from muted users or has been moderated.")
            updateTimelineFromAPI(LoadType.LOAD_MORE) //Fetch more posts that hopefully will be at least one visible one.
        }

        // Reads the snapshot row again rather than reusing currentSnapshot, so loadSnapshot sees
        // the marker just saved.
        loadSnapshot(getCurrentSnapshot())
    }

    /**
     * Called from onActivityResult with the id of a post the user just wrote. The post is looked
     * up in the local post table and one snapshot row is added to every snapshot of the event
     * whose scope covers it, so whole-event and item timelines both show it. Only posts are
     * copied; a new post has no comments or likes yet.
     */
    private fun insertNewlyComposedPost(newPostId: String) {
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        // This check sits before the try block, so a blank id escapes as IllegalArgumentException
        // to the caller instead of being logged.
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

            // The composed post must already be in the local post table; if it is not, nothing is
            // inserted.
            if (newPost == null) {
                Timber.e("Expected newly-composed post with ID $newPostId, but couldn't find it.")
                return
            }

            // Insert the post into every applicable snapshot of the event, not only the current one.
            val query =
                daoSession.timelineSnapshotDao
                    .queryBuilder()
                    .where(TimelineSnapshotDao.Properties.EventId.eq(selectedEvent.id))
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
            // This can list snapshots other than the current one, including ones another timeline
            // screen will load later.
            val snapshotsIntoWhichToInsertPostInfo = query.list()

            var updateCurrentSnapshot = false
            if (snapshotsIntoWhichToInsertPostInfo.isNotEmpty()) {
                val timelineSnapshotPosts = ArrayList<TimelineSnapshotPost?>()
                for (snapshot in snapshotsIntoWhichToInsertPostInfo) {
                    timelineSnapshotPosts.add(
                        Tools.convertTimelinePostToSnapshot(snapshot.id, newPost)
                    )
                    // The screen reloads only if this fragment's own snapshot received the post;
                    // otherwise the insert waits until that snapshot is next loaded.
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

    /**
     * Rebuilds this scope's snapshot from the cached post tables: deletes the old snapshots, takes
     * the newest pageSize posts, copies them with their comments and likes into a new snapshot
     * row, resets paging and loads it. With ignoreDiscontinuities true, as after an API fetch,
     * cached posts at or before the last discontinuity are kept; otherwise finding any starts a
     * full refresh and no snapshot is created.
     */
    private fun createAndLoadSnapshot(ignoreDiscontinuities: Boolean) {
        val event = ESApp.instance.selectedEvent ?: return
        try {
            // Deleting first means an early return below, such as a refresh request, leaves this
            // scope with no snapshot until the refresh finishes and calls back in here.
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
            // An item timeline reads only posts tagged with its item, matching the scope of the
            // snapshot row created below.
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
                // A null or non-positive discontinuity means there is no border to respect.
                if (lastDiscontinuityTimestamp != null && lastDiscontinuityTimestamp > 0) {
                    // Respect time discontinuities as borders to prevent including out-of-order content.
                    val itemsNewerThanDiscontinuity = ArrayList<TimelinePost>()
                    // Example: discontinuity 5000 and posts at 6000, 5500 and 4800; the post at
                    // 4800 is collected and removed, and the flag then sends the build to a full
                    // API refresh instead.
                    for (post in latestEventPosts) {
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
                refresh.isRefreshing = true
                updateTimelineFromAPI(LoadType.FULL_REFRESH)
                return
            } else if (latestEventPosts.isEmpty() && !hasAutoRefreshedEmptyList) {
                // An empty list gets one automatic full refresh.
                hasAutoRefreshedEmptyList = true
                // The refresh spinner is shown before the fetch starts, and
                // FetchTimelinePostsTask.onPostExecute turns it off again.
                refresh.isRefreshing = true
                updateTimelineFromAPI(LoadType.FULL_REFRESH)
                return
            }
            // The new row holds the event, the item scope and the timestamps of the newest and
            // oldest posts taken, both null when the cache had no posts.
            val s = TimelineSnapshot(null, event.id, timelineEventItemId,
                    if (latestEventPosts.isEmpty()) null else latestEventPosts[0].timestamp,
                    if (latestEventPosts.isEmpty()) null else latestEventPosts[latestEventPosts.size - 1].timestamp,
                    null, false)
            // Inserting assigns the row its id, which the conversions below stamp onto every
            // copied post, comment and like.
            daoSession.timelineSnapshotDao.insert(s)

            // Now get the comments and likes of the posts from the query result.
            val postIds = HashSet<String>()
            // Comments and likes are copied only for the posts that survived the discontinuity
            // filter.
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
            // A fresh snapshot might have older pages again, so the spinner row comes back until a
            // short or empty page switches it off.
            showLoadMoreIndicator = true

            // New snapshot was created, so reset the load-more paging state.
            hasLoadedMore = false
            // A rebuilt snapshot starts paging from its own oldest post, so any next-page URL from
            // the previous snapshot is dropped.
            loadMoreNextPageUrl = null
            if (newActivityButtonShowing) {
                hideNewActivityButton()
            }
            loadSnapshot(s)
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to create snapshot")
            val activity = lifecycleActivity
            if (activity != null) {
                // The error toast is shown only when an activity is attached.
                with(Extensions) { activity.toast(R.string.ErrorFailedToLoadTimeline) }
            }
        }
    }

    /**
     * Turns a snapshot into list rows. It reads all of the snapshot's posts and, separately, only
     * the visible ones (not removed, author not muted), attaches up to two visible comments to
     * each, looks up every author profile, then rebuilds listItems with an optional old-content
     * separator and a trailing spinner row. Finally it notifies the adapter, stops the refresh
     * spinner, shows the new-activity button if the snapshot is outdated and toggles the
     * empty-list text.
     */
    private fun loadSnapshot(latest: TimelineSnapshot?) {
        val activity = lifecycleActivity ?: return
        val event = ESApp.instance.selectedEvent ?: return

        // A null snapshot is answered by building one, so callers may pass getCurrentSnapshot()
        // unchecked.
        if (latest == null) {
            Timber.e("Cannot load snapshot: the provided snapshot was null.")
            createAndLoadSnapshot(false)
            return
        }

        try {
            val daoSession = ESApp.instance.daoSession
            // Cleared before querying, so a failure below leaves no stale profiles behind, and the
            // adapter hides every card until the next successful load.
            socialProfiles.clear()
            val eventTimelineSnapshotPostDao = daoSession.timelineSnapshotPostDao
            val eventTimelineSnapshotCommentDao = daoSession.timelineSnapshotCommentDao

            // Get all snapshot posts we've got cached, and order them so the most recent ones show first.
            val allPostsRaw = eventTimelineSnapshotPostDao.queryBuilder()
                    .where(TimelineSnapshotPostDao.Properties.SnapshotId.eq(latest.id))
                    .orderDesc(TimelineSnapshotPostDao.Properties.Timestamp)
                    .list()
            // Muted users are filtered in the query itself through the muted list at the time of
            // this call, so muting someone takes effect on the next load.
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
                // One comment query per visible post, newest comments first, with the same removed
                // and muted filters as posts.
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
                // Every author and commenter id goes into one set, so a person who appears many
                // times is looked up only once.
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
            // Profiles are keyed by the profile's own id, which must equal the post and comment
            // userId values for the adapter to find them.
            for (profile in foundProfiles) {
                socialProfiles[profile.profile.id] = profile
            }

            // Refresh the adapter.
            listItems.clear()
            // listItems is the adapter's backing list, so after this point the adapter must be
            // notified before the list is laid out again.
            listItems.addAll(combinedPostList)

            // Insert the separator line where applicable.
            if (latest.oldContentMarkerTimestamp != null && latest.oldContentMarkerTimestamp!! > 0) {
                // The separator goes before the first post at or below the marker. Example: posts
                // at 900, 800, 700 and 600 with marker 750 give position 2, between 800 and 700.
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
                // No separator when every post is old (position 0) or when only the last post, or
                // none, is old; example: four posts with position 3 or 4 add nothing.
                if (insertionPosition > 0 && insertionPosition < listItems.size - 1) {
                    // A placeholder post whose only set field is the marker id; the adapter turns
                    // this id into the separator row and click handling ignores it.
                    val oldContentSeparator = TimelineSnapshotPost(null, null, "__ID_OLD_CONTENT", null, null,
                            null, null, null, null, null, null, null, null, null, null, null, null)
                    listItems.add(insertionPosition, PackedTimelineSnapshotPost(null, oldContentSeparator))
                }
            }

            // Neither branch applies when visible posts exist, so the indicator then keeps
            // whatever paging last set.
            if (allPostsRaw.isEmpty()) {
                // The snapshot has no posts at all, so there is nothing more to load.
                showLoadMoreIndicator = false
            } else if (rawPosts.isEmpty()) {
                // If we had results but all of them were removed or muted, keep the loader at the end
                // so we keep loading more until something displayable comes in.
                showLoadMoreIndicator = true
            }
            if (showLoadMoreIndicator) {
                // The spinner row is last; reaching it makes the scroll listener request the next
                // page, and FetchTimelinePostsTask removes it directly when a page comes back
                // empty.
                val loadMoreContainer = TimelineSnapshotPost(null, null, "__ID_LOAD_MORE", null, null, null,
                        null, null, null, null, null, null, null, null, null, null, null)
                listItems.add(PackedTimelineSnapshotPost(null, loadMoreContainer))
            }
            // The adapter is created once and later loads reuse it, keeping the list's scroll
            // position across reloads.
            if (adapter == null) {
                adapter = TimelineAdapter(activity, R.layout.listitem_timeline_post, listItems)
                listView.adapter = adapter
            } else {
                adapter!!.notifyDataSetChanged()
            }
            refresh.isRefreshing = false
            // Reloading is one of the points where a snapshot flagged outdated reveals the
            // new-activity button.
            if (!newActivityButtonShowing && newActivityAvailable()) {
                showNewActivityButton()
            }
            // The spinner row counts as an item, so the empty text shows only when there are
            // neither posts nor a spinner row.
            if (listItems.isEmpty()) {
                with(Extensions) { noItems.show() }
            } else {
                with(Extensions) { noItems.hide() }
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to load snapshot")
        }
    }

    /**
     * Deletes every snapshot of this fragment's scope with the same item rules as
     * getCurrentSnapshot, removing the copied posts, comments and likes by snapshot id before the
     * snapshot rows themselves.
     */
    private fun deleteExistingSnapshots() {
        val event = ESApp.instance.selectedEvent ?: return
        val daoSession = ESApp.instance.daoSession
        val snapsQB = daoSession.timelineSnapshotDao
                .queryBuilder()
                .where(TimelineSnapshotDao.Properties.EventId.eq(event.id))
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
        daoSession.timelineSnapshotPostDao.queryBuilder()
                .where(TimelineSnapshotPostDao.Properties.SnapshotId.`in`(snapIds)).buildDelete().executeDeleteWithoutDetachingEntities()
        daoSession.timelineSnapshotCommentDao.queryBuilder()
                .where(TimelineSnapshotCommentDao.Properties.SnapshotId.`in`(snapIds)).buildDelete().executeDeleteWithoutDetachingEntities()
        daoSession.timelineSnapshotLikeDao.queryBuilder()
                .where(TimelineSnapshotLikeDao.Properties.SnapshotId.`in`(snapIds)).buildDelete().executeDeleteWithoutDetachingEntities()
        daoSession.timelineSnapshotDao.deleteInTx(allSnaps)
    }

    /**
     * Saves the outdated flag on the current snapshot and syncs the button with it. In this class
     * it is only called with false, after a new-activity splice finds nothing to add.
     */
    private fun setSnapshotOutdated(isOutdated: Boolean) {
        getCurrentSnapshot()?.let {
            it.isOutdated = isOutdated
            ESApp.getInstance().daoSession.timelineSnapshotDao.update(it)
        }

        if (isOutdated && newActivityAvailable()) {
            showNewActivityButton()
        } else if (!isOutdated && newActivityButtonShowing) {
            hideNewActivityButton()
        }
    }

    /**
     * Reads the flag from the stored snapshot row on every call, so it reflects whatever last
     * wrote that row, including writes made outside this class.
     */
    private fun newActivityAvailable(): Boolean {
        val cachedSnapshot = getCurrentSnapshot()
        return cachedSnapshot != null && cachedSnapshot.isOutdated != null && cachedSnapshot.isOutdated
    }

    /**
     * Starts one network fetch. NEW_ACTIVITY sends the event's timeline cursor and no item id;
     * LOAD_MORE sends the snapshot's oldest post timestamp plus any next-page URL and needs a
     * snapshot; FULL_REFRESH sends neither. Tasks run on the shared thread pool, so a poll and a
     * load-more can be in flight together.
     */
    private fun updateTimelineFromAPI(loadType: LoadType) {
        val currentActivity = lifecycleActivity ?: return
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return
        val task = when(loadType) {
            LoadType.NEW_ACTIVITY -> FetchTimelinePostsTask(currentActivity, selectedEvent, null, selectedEvent.socialTimelineCursor, loadType, null)
            LoadType.LOAD_MORE -> {
                val cachedSnapshot = getCurrentSnapshot()
                if (cachedSnapshot == null) {
                    Timber.e("Failed to load snapshot." )
                    return
                }

                FetchTimelinePostsTask(currentActivity, selectedEvent, timelineEventItemId, cachedSnapshot.oldestPostTimestamp, loadType, loadMoreNextPageUrl)
            }
            LoadType.FULL_REFRESH -> FetchTimelinePostsTask(currentActivity, selectedEvent, timelineEventItemId, null, loadType, null)
        }

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Phones open the detail activity; in tablet mode the detail fragment replaces whatever
     * occupies the detail pane.
     */
    private fun openPost(postId: String) {
        val currentActivity = lifecycleActivity ?: return
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return

        if (!ESApp.getInstance().isTabletMode) {
            val detailIntent = Intent(currentActivity, TimelinePostDetailActivity::class.java)
            detailIntent.putExtra("PostID", postId)
            detailIntent.putExtra("ContextEventID", selectedEvent.id!!)
            startActivity(detailIntent)
        } else {
            val detailFragment = TimelinePostDetailFragment()
            val argBundle = Bundle()
            argBundle.putString("PostID", postId)
            detailFragment.arguments = argBundle

            fragmentManager?.beginTransaction()
                    ?.replace(R.id.detailFragmentStub, detailFragment, "TimelinePostDetailFragment")
                    ?.commit()
        }
    }

    /**
     * In tablet mode an existing profile fragment in the detail pane is reused by tag and pointed
     * at the new user instead of being replaced.
     */
    private fun openProfile(userId: String) {
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return

        if (!ESApp.getInstance().isTabletMode) {
            val intent = Intent(lifecycleActivity, SocialProfileActivity::class.java)
            intent.putExtra("UserID", userId)
            intent.putExtra("EventID", selectedEvent.id!!)
            intent.putExtra("ContextEventID",  selectedEvent.id!!)
            startActivity(intent)
        } else {
            var profileFragment: SocialProfileFragment? = fragmentManager?.findFragmentByTag("SocialProfileFragment") as? SocialProfileFragment
            if (profileFragment == null) {
                profileFragment = SocialProfileFragment()
                val argBundle = Bundle()
                argBundle.putString("UserID", userId)
                profileFragment.arguments = argBundle

                fragmentManager?.beginTransaction()
                        ?.replace(R.id.detailFragmentStub, profileFragment, "SocialProfileFragment")
                        ?.commit()
            } else {
                profileFragment.setContent(null, userId, selectedEvent.id!!)
                profileFragment.loadDetails()
            }
        }
    }

    /**
     * The same id is looked up as a session, then an exhibitor, then a speaker, and the first
     * table that has it decides the screen. Example: id 42 that is no session but is an exhibitor
     * opens exhibitor detail; if no table has it, nothing opens.
     */
    private fun openEventItem(eventItemId: Long) {
        if (lifecycleActivity == null) return

        var session: Session? = null
        var exhibitor: Exhibitor? = null
        var speaker: Speaker? = null

        val daoSession = ESApp.getInstance().daoSession
        session = daoSession!!.sessionDao.load(eventItemId)
        if (session == null) {
            exhibitor = daoSession.exhibitorDao.load(eventItemId)
            if (exhibitor == null) {
                speaker = daoSession.speakerDao.load(eventItemId)
                if (speaker == null) {
                    Timber.e("Event item not found: $eventItemId")
                    return
                }
            }
        }

        if (!ESApp.getInstance().isTabletMode) {
            var intent: Intent

            if (session != null) {
                intent = Intent(lifecycleActivity, SessionDetailActivity::class.java)
                intent.putExtra("SessionID", eventItemId)
            } else if (exhibitor != null) {
                intent = Intent(lifecycleActivity, ExhibitorDetailActivity::class.java)
                intent.putExtra("ExhibitorID", eventItemId)
            } else if (speaker != null) {
                intent = Intent(lifecycleActivity, SpeakerDetailActivity::class.java)
                intent.putExtra("SpeakerID", eventItemId)
            } else {
                return
            }

            startActivity(intent)
        } else {
            if (session != null) {
                val sessionDetailFragment = SessionDetailFragment()
                val detailArgBundle = Bundle()
                detailArgBundle.putLong("SessionID", eventItemId)
                sessionDetailFragment.arguments = detailArgBundle

                fragmentManager?.beginTransaction()
                        ?.replace(R.id.detailFragmentStub, sessionDetailFragment, "SessionDetailFragment")
                        ?.commit()
            } else if (exhibitor != null) {
                val exhibitorDetailFragment = ExhibitorDetailFragment()
                val detailArgBundle = Bundle()
                detailArgBundle.putLong("ExhibitorID", eventItemId)
                exhibitorDetailFragment.arguments = detailArgBundle

                fragmentManager?.beginTransaction()
                        ?.replace(R.id.detailFragmentStub, exhibitorDetailFragment, "ExhibitorDetailFragment")
                        ?.commit()
            } else if (speaker != null) {
                val speakerDetailFragment = SpeakerDetailFragment()
                val detailArgBundle = Bundle()
                detailArgBundle.putLong("SpeakerID", eventItemId)
                speakerDetailFragment.arguments = detailArgBundle

                fragmentManager?.beginTransaction()
                        ?.replace(R.id.detailFragmentStub, speakerDetailFragment, "SpeakerDetailFragment")
                        ?.commit()
            }
        }
    }

    /**
     * The URL passed in is the full-size one the adapter stored on the photo view.
     */
    private fun openPhoto(url: String) {
        val currentActivity = lifecycleActivity ?: return
        val photoIntent = Intent(currentActivity, PhotoViewerActivity::class.java)
        photoIntent.putExtra("URL", url)
        startActivity(photoIntent)
    }

    /**
     * Unapproved users get the approval dialog instead of the composer. The composer is started
     * from the fragment with the comment request code, which onActivityResult in this class does
     * not handle.
     */
    private fun openCommentActivity(postId: String) {
        val currentActivity = lifecycleActivity ?: return
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return

        if (!ESAccountManager.isApprovedForSocialFeatures(selectedEvent.id!!)) {
            displayApprovalPrompt()
            return
        }

        val intent = Intent(currentActivity, TimelineCommentComposeActivity::class.java)
        intent.putExtra("PostID", postId)
        startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_COMMENT)
    }

    /**
     * Opens the login screen; messageType tells it which prompt to show, such as "TimelinePost",
     * "LikeOrComment" or "ReportContent" as used in this class.
     */
    private fun openAccountSalesPitch(messageType: String) {
        val currentActivity = lifecycleActivity ?: return
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return

        val intent = Intent(currentActivity, AccountLoginMagicLinkActivity::class.java)
        intent.putExtra("LoginMessage", messageType)
        intent.putExtra("EventID", selectedEvent.id!!)
        startActivity(intent)
    }

    /**
     * Offers an OK button that just closes and a second button that checks approval status with
     * the server; the neutral choice does nothing. Nothing is shown when no fragment manager is
     * available.
     */
    private fun displayApprovalPrompt() {
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            val dialogFragment = MultiButtonDialogFragment.newInstance()
            val bundle = Bundle()
            bundle.putInt("iconId", 0)
            bundle.putString("title", getString(R.string.DialogUnapprovedTitle))
            bundle.putString("message", getString(R.string.DialogUnapprovedMessageTimeline))
            bundle.putString("yesButtonText", getString(android.R.string.ok))
            bundle.putString("noButtonText", getString(R.string.DialogUnapprovedCheckStatus))
            dialogFragment.arguments = bundle

            dialogFragment.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {

                }

                override fun onNegativeActionSelected() {
                    checkApprovalStatus()
                }

                override fun onNeutralActionSelected() {

                }
            })

            dialogFragment.show(fragmentManager, "YesNoDialogFragment")
        }
    }

    private fun checkApprovalStatus() {
        val currentActivity = lifecycleActivity ?: return
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return

        // A new check starts only when none exists or the previous one is no longer running, so
        // repeated taps do not stack loading dialogs.
        if (checkApprovalTask == null || checkApprovalTask?.status !== AsyncTask.Status.RUNNING) {
            checkApprovalTask = CheckApprovalTask(currentActivity, selectedEvent.id!!)
            checkApprovalTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Records a like locally before the server call: the first matching list row, every snapshot
     * row of the post in any snapshot (count null becomes 1, otherwise +1), the cached post row,
     * and like records for the user per snapshot and for the post. The adapter is then refreshed,
     * other timeline screens are told by broadcast, and the API request starts. Any exception
     * inside the try stops before the refresh, the broadcast and the API call.
     */
    private fun likePost(postId: String) {
        val activity = getLifecycleActivity() ?: return

        val selectedEvent = ESApp.instance.selectedEvent ?: return

        if (!ESAccountManager.isApprovedForSocialFeatures(selectedEvent.id)) {
            displayApprovalPrompt()
            return
        }

        val db = ESApp.instance.daoSession
        if (getCurrentSnapshot() == null) {
            Timber.e("Failed to like post, unable to find snapshot")
            return
        }

        try {

            // Update in memory list (first matching item only)
            for (item in listItems) {
                // Only the first row with this id is changed, which matches a list holding each
                // post once.
                if (item.post?.postId == postId) {
                    item.post?.likedByUser = true
                    break
                }
            }

            // Save like to every snapshot containing the post
            val snapPosts = db.timelineSnapshotPostDao
                .queryBuilder()
                .where(
                    TimelineSnapshotPostDao.Properties.PostId.eq(postId)
                )
                .list()

            // Snapshots the post appears in, used to save a like object per snapshot
            val snapIds = HashSet<Long>()

            // The snapshot ids collected here decide how many like records are written below, one
            // per snapshot that holds the post.
            snapPosts?.forEach {
                snapIds.add(it.snapshotId)
                it.likedByUser = true
                if (it.likesCount == null) {
                    it.likesCount = 1
                } else {
                    it.likesCount = it.likesCount + 1
                }
            }
            db.timelineSnapshotPostDao.insertOrReplaceInTx(snapPosts)

            // Save like to the saved post
            val savedPost = db.timelinePostDao.queryBuilder().where(TimelinePostDao.Properties.Id.eq(postId)).unique()
            if (savedPost != null) {
                savedPost.likedByUser = true
                if (savedPost.likesCount == null) {
                    savedPost.likesCount = 1
                } else {
                    savedPost.likesCount = savedPost.likesCount + 1
                }
                db.timelinePostDao.update(savedPost)
            } else {
                Timber.e("Could not find saved TimelinePost in order to like it")
            }

            if (getLifecycleActivity() != null) {
                val accountInfo = ESAccountManager.getAccountInfo(activity)

                if (accountInfo != null) {
                    // Like records are written only when the current user's profile is in the
                    // local profile table; the counters above are updated either way.
                    val curUser = db.userProfileDao.load(accountInfo.id)
                    if (curUser != null) {
                        // Save like object
                        val likes = ArrayList<TimelineSnapshotLike>()
                        snapIds.forEach {
                            likes.add(TimelineSnapshotLike(null, it, postId, curUser.id))
                        }

                        db.timelineSnapshotLikeDao.insertOrReplaceInTx(likes)

                        // Save like object for the post itself
                        db.timelineLikeDao.insertOrReplace(TimelineLike(null, postId, curUser.id))

                    }
                }
            }

        } catch(e: java.lang.Exception) {
            Timber.e(e, "Failed to like post")
            return
        }

        adapter?.notifyDataSetChanged()

        // Carries the event id so receivers, including this fragment's own, react only when it
        // matches their selected event.
        ESApp.instance.sendUpdateBroadcast("RD_Palermo_Timeline", null, selectedEvent.id, true)


        // Finally
        likePostAPI(postId)

    }

    private fun likePostAPI(postId: String) {
        val activity = getLifecycleActivity() ?: return
        // Every like sends its own request, even while an earlier like request is still running.
        likePostTask = LikePostTask(activity, postId)
        likePostTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Mirror of likePost: clears the liked state in the list, in every snapshot row of the post
     * and in the cached post, lowering counts without going below zero (3 becomes 2, null or 0
     * becomes 0). It then deletes this user's like records for the post in all snapshots and the
     * post table, refreshes, broadcasts and calls the API.
     */
    private fun unlikePost(postId: String) {
        val activity = getLifecycleActivity() ?: return

        val selectedEvent = ESApp.instance.selectedEvent ?: return

        if (!ESAccountManager.isApprovedForSocialFeatures(selectedEvent.id)) {
            displayApprovalPrompt()
            return
        }

        val db = ESApp.instance.daoSession

        if (getCurrentSnapshot() == null) {
            Timber.e("Failed to unlike post, unable to find snapshot")
            return
        }

        try {
            // Update in memory list (first matching item only)
            for (item in listItems) {
                if (item.post?.postId == postId) {
                    item.post?.likedByUser = false
                    break
                }
            }


            // Remove like from the snapshots
            val snapPosts = db.timelineSnapshotPostDao
                .queryBuilder()
                .where(
                    TimelineSnapshotPostDao.Properties.PostId.eq(postId)
                )
                .list()

            snapPosts?.forEach {
                it.likedByUser = false
                if (it.likesCount != null && it.likesCount > 0) {
                    it.likesCount = it.likesCount - 1
                } else {
                    it.likesCount = 0
                }
            }
            db.timelineSnapshotPostDao.insertOrReplaceInTx(snapPosts)

            // Remove like from the post
            val savedPost = db.timelinePostDao.queryBuilder().where(TimelinePostDao.Properties.Id.eq(postId)).unique()
            if (savedPost != null) {
                savedPost.likedByUser = false
                if (savedPost.likesCount != null && savedPost.likesCount > 0) {
                    savedPost.likesCount = savedPost.likesCount - 1
                } else {
                    savedPost.likesCount = 0
                }
                db.timelinePostDao.update(savedPost)
            } else {
                Timber.e("Could not find saved TimelinePost in order to unlike it")
            }

            if (getLifecycleActivity() != null) {
                val accountInfo = ESAccountManager.getAccountInfo(activity)
                // Unlike liking, deletion needs only the account id, not a stored profile for the
                // user.
                if (accountInfo != null) {

                    // Remove like from the database
                    db.timelineSnapshotLikeDao.queryBuilder()
                        .where(TimelineSnapshotLikeDao.Properties.SnapshotPostId.eq(postId),
                            TimelineSnapshotLikeDao.Properties.UserId.eq(accountInfo.id))
                        .buildDelete().executeDeleteWithoutDetachingEntities()

                    // Remove like object
                    db.timelineLikeDao.queryBuilder()
                        .where(TimelineLikeDao.Properties.TimelinePostId.eq(postId),
                            TimelineLikeDao.Properties.UserId.eq(accountInfo.id))
                        .buildDelete().executeDeleteWithoutDetachingEntities()
                }
            }

        } catch(e: java.lang.Exception) {
            Timber.e(e, "Failed to unlike post")
            return
        }

        adapter?.notifyDataSetChanged()

        ESApp.instance.sendUpdateBroadcast("RD_Palermo_Timeline", null, selectedEvent.id, true)

        // Finally
        unlikePostAPI(postId)

    }

    /**
     * Like likePostAPI, each call starts its own request and the field keeps only the latest task.
     */
    private fun unlikePostAPI(postId: String) {
        val activity = getLifecycleActivity() ?: return
        unlikePostTask = UnlikePostTask(activity, postId)
        unlikePostTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Hands the content id, its type ("TimelinePost" or "TimelineComment"), the author id and the
     * display name to the report screen.
     */
    private fun reportContent(itemId: String, type: String, authorId: String, authorName: String) {
        val activity = getLifecycleActivity() ?: return
        val i = Intent(activity, ReportContentActivity::class.java)
        i.putExtra("id", itemId)
        i.putExtra("ContentType", type)
        i.putExtra("UserID", authorId)
        i.putExtra("Name", authorName)
        startActivity(i)
    }

    /**
     * Slides the button container down from 200 dp above its place to its resting position and
     * makes it splice new activity in on tap. Example: at a density of 2 the start offset is -400
     * px.
     */
    private fun showNewActivityButton() {
        val activity = getLifecycleActivity() ?: return

        if (newActivityButtonShowing) {
            return
        }

        val yloc = (Tools.convertDipsIntoPx(activity, 200)) * -1
        // The click listener is attached only while the button is shown and is removed again by
        // hideNewActivityButton.
        newActivityButtonContainer.setOnClickListener { insertNewActivity() }

        newActivityButtonContainer.show()
        newActivityButtonShowing = true

        newActivityButtonContainer.translationY = yloc.toFloat()
        val animator = ObjectAnimator.ofFloat(newActivityButtonContainer, View.TRANSLATION_Y, yloc.toFloat(), 0.0f)
        animator.interpolator = FastOutSlowInInterpolator()
        animator.duration = Constants.NEW_ACTIVITY_BUTTON_ANIMATION_DURATION
        animator.start()
    }

    /**
     * Removes the click listener at once, so taps during the slide do nothing, then animates the
     * container from 0 to 200 dp upward and hides it when the animation ends.
     */
    private fun hideNewActivityButton() {
        val activity = getLifecycleActivity() ?: return

        if (!newActivityButtonShowing) {
            return
        }

        val yloc = (Tools.convertDipsIntoPx(activity, 200)) * -1
        newActivityButtonContainer.setOnClickListener(null)

        newActivityButtonContainer.show()
        newActivityButtonShowing = false

        newActivityButtonContainer.translationY = yloc.toFloat()
        val animator = ObjectAnimator.ofFloat(newActivityButtonContainer, View.TRANSLATION_Y, 0.0f, yloc.toFloat())
        animator.interpolator = FastOutSlowInInterpolator()
        animator.duration = Constants.NEW_ACTIVITY_BUTTON_ANIMATION_DURATION
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                newActivityButtonContainer.hide()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }
        })
        animator.start()
    }

    /**
     * Only a successful compose-post result with a "PostID" extra changes the timeline; every
     * other request code or result is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Check which request we're responding to
        when (requestCode) {
            Constants.REQUEST_CODE_COMPOSE_POST -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        if (data != null) {
                            val newPostId = data.getStringExtra("PostID")
                            if (newPostId != null) {
                                insertNewlyComposedPost(newPostId)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Renders listItems, the fragment's own list, as timeline rows. Three kinds of row come from
     * the marker ids: a spinner row, an old-content separator row and a full post card with up to
     * two comments. The event is captured once at construction; if none was selected, every row is
     * an empty placeholder FrameLayout.
     */
    private inner class TimelineAdapter(private val ctx: Context,
                                        private val resource: Int,
                                        items: ArrayList<PackedTimelineSnapshotPost>) :
        ArrayAdapter<PackedTimelineSnapshotPost>(ctx, resource, items) {

        private val inflater: LayoutInflater
        private val event: Event?
        private val sb: StringBuilder = StringBuilder()

        init {
            event = ESApp.instance.selectedEvent
            inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        /**
         * Marker rows and rows without a post are disabled, so ListView neither highlights nor
         * delivers clicks for them.
         */
        override fun isEnabled(position: Int): Boolean {
            val postId = getItem(position)?.post?.postId
            return when {
                postId == null -> {
                    false
                }
                postId.isBlank() -> false
                postId == "__ID_LOAD_MORE" -> false
                postId == "__ID_OLD_CONTENT" -> false
                else -> true
            }
        }

        /**
         * Each post row is a FrameLayout wrapping the inflated item layout, with its child views
         * cached in a PostViewHolder tag; recycled rows must reset every view they touch because a
         * row can switch between the three kinds.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // One timestamp per row, so the post and comment relative times are measured from the
            // same instant.
            val now = Date().time

            if (event == null)
                return FrameLayout(ctx) // Placeholder

            val layout: FrameLayout
            val item: PackedTimelineSnapshotPost?
            val post: TimelineSnapshotPost?
            val comments: List<TimelineSnapshotComment>?
            try {
                item = getItem(position) as PackedTimelineSnapshotPost?
                post = item?.post
                comments = item?.comments
            } catch (e: NullPointerException) {
                Timber.e(e, "List item was null (position: $position)")
                return FrameLayout(ctx) // Placeholder
            } catch (e: IndexOutOfBoundsException) {
                Timber.e(e, "Index out of bounds")
                return FrameLayout(ctx) // Placeholder
            } catch (e: Exception) {
                Timber.e(e, "Unknown exception")
                return FrameLayout(ctx) // Placeholder
            }

            // A new row inflates the item layout into a fresh FrameLayout; a recycled row that is
            // not a FrameLayout is replaced by an empty placeholder.
            if (convertView == null) {
                layout = FrameLayout(ctx)
                inflater.inflate(resource, layout, true)
            } else {
                try {
                    layout = convertView as FrameLayout
                } catch (ex: ClassCastException) {
                    return FrameLayout(ctx) // Placeholder
                }
            }

            val card: LinearLayout
            val authorPhoto: AvatarLayout
            val name: TextView
            val timestamp: TextView
            val taggedContent: TextView
            val content: TextView
            val photoContent: ImageView
            val flag: ImageView
            val likeButtonContainer: LinearLayout
            val likeButton: ImageView
            val likeButtonBackground: ImageView
            val commentButtonContainer: LinearLayout
            val commentButton: ImageView
            val commentButtonBackground: ImageView
            val likeLabel: TextView
            val likeTotal: TextView
            val commentLabel: TextView
            val commentTotal: TextView
            val comment1: RelativeLayout
            val comment2: RelativeLayout
            val comment1Photo: AvatarLayout
            val comment1Content: TextView
            val comment1Timestamp: TextView
            val comment1Flag: ImageView
            val comment2Photo: AvatarLayout
            val comment2Content: TextView
            val comment2Timestamp: TextView
            val comment2Flag: ImageView
            val interactionsBottomDivider: View
            val oldContentIndicator: TextView
            val loading: ProgressBar

            // With a holder present the views come from it; otherwise they are found once and
            // saved in a new holder tag.
            if (layout.getTag(R.id.viewHolder) != null) {
                val holder = layout.getTag(R.id.viewHolder) as PostViewHolder
                card = holder.card
                authorPhoto = holder.authorPhoto
                name = holder.name
                timestamp = holder.timestamp
                taggedContent = holder.taggedContent
                content = holder.content
                photoContent = holder.photoContent
                flag = holder.flag
                likeButtonContainer = holder.likeButtonContainer
                likeButton = holder.likeButton
                likeButtonBackground = holder.likeButtonBackground
                commentButtonContainer = holder.commentButtonContainer
                commentButton = holder.commentButton
                commentButtonBackground = holder.commentButtonBackground
                likeLabel = holder.likeLabel
                likeTotal = holder.likeTotal
                commentLabel = holder.commentLabel
                commentTotal = holder.commentTotal
                comment1 = holder.comment1
                comment2 = holder.comment2
                comment1Photo = holder.comment1Photo
                comment1Content = holder.comment1Content
                comment1Timestamp = holder.comment1Timestamp
                comment1Flag = holder.comment1Flag
                comment2Photo = holder.comment2Photo
                comment2Content = holder.comment2Content
                comment2Timestamp = holder.comment2Timestamp
                comment2Flag = holder.comment2Flag
                interactionsBottomDivider = holder.interactionsBottomDivider
                oldContentIndicator = holder.oldContentIndicator
                loading = holder.loading
            } else {
                card = layout.findViewById(R.id.card)
                authorPhoto = layout.findViewById(R.id.authorPhoto)
                name = layout.findViewById(R.id.authorName)
                timestamp = layout.findViewById(R.id.timestamp)
                taggedContent = layout.findViewById(R.id.taggedContent)
                content = layout.findViewById(R.id.content)
                photoContent = layout.findViewById(R.id.photoContent)
                flag = layout.findViewById(R.id.flag)
                likeButtonContainer = layout.findViewById(R.id.likeButtonContainer)
                likeButton = layout.findViewById(R.id.likeButton)
                likeButtonBackground = layout.findViewById(R.id.likeButtonBackground)
                commentButtonContainer = layout.findViewById(R.id.commentButtonContainer)
                commentButton = layout.findViewById(R.id.commentButton)
                commentButtonBackground = layout.findViewById(R.id.commentButtonBackground)
                likeLabel = layout.findViewById(R.id.likeLabel)
                likeTotal = layout.findViewById(R.id.likeTotal)
                commentLabel = layout.findViewById(R.id.commentLabel)
                commentTotal = layout.findViewById(R.id.commentTotal)
                comment1 = layout.findViewById(R.id.comment1)
                comment2 = layout.findViewById(R.id.comment2)
                comment1Photo = comment1.findViewById(R.id.photo)
                comment1Content = comment1.findViewById(R.id.content)
                comment1Timestamp = comment1.findViewById(R.id.timestamp)
                comment1Flag = comment1.findViewById(R.id.flag)
                comment2Photo = comment2.findViewById(R.id.photo)
                comment2Content = comment2.findViewById(R.id.content)
                comment2Timestamp = comment2.findViewById(R.id.timestamp)
                comment2Flag = comment2.findViewById(R.id.flag)
                interactionsBottomDivider = layout.findViewById(R.id.interactionsBottomDivider)
                oldContentIndicator = layout.findViewById(R.id.oldContentIndicator)
                loading = layout.findViewById(R.id.progress)

                // Cache references for later
                val interactionsTopDivider: View = layout.findViewById(R.id.interactionsTopDivider)
                layout.setTag(
                    R.id.viewHolder,
                    PostViewHolder(
                        card, authorPhoto, name, timestamp, taggedContent, content, photoContent,
                        flag, likeButtonContainer, likeButton, likeButtonBackground,
                        commentButtonContainer, commentButton, commentButtonBackground, likeLabel,
                        likeTotal, commentLabel, commentTotal, comment1, comment2, comment1Photo,
                        comment1Content, comment1Timestamp, comment1Flag, comment2Photo,
                        comment2Content, comment2Timestamp, comment2Flag, interactionsTopDivider,
                        interactionsBottomDivider, oldContentIndicator, loading
                    )
                )
            }

            // A null post leaves the layout as it is, including whatever a recycled row last
            // showed.
            if (post == null)
                return layout

            val postId = post.postId

            // The spinner row shows only the progress bar; the card is hidden but keeps its
            // previous content for reuse.
            if (postId == "__ID_LOAD_MORE") {
                loading.show()
                card.hide()

                return layout
            }

            // The separator row shows only the old-content indicator.
            if (postId == "__ID_OLD_CONTENT") {
                oldContentIndicator.show()
                loading.hide()
                card.hide()

                return layout
            }

            // Both markers are hidden first so that a recycled separator or spinner row does not
            // leak into a post card.
            loading.hide()
            oldContentIndicator.hide()

            // Author profiles come from socialProfiles, filled by loadSnapshot for every author
            // and commenter in the list.
            val profile: EventUserProfile? = socialProfiles[post.userId]

            // Without the author's profile the post can't be rendered, so hide the card
            if (profile == null) {
                Timber.e("Missing social profile ID ${post.userId} for post $postId")
                card.hide()
                return layout
            }

            card.show()

            // Read by the list's item click listener to open the post's detail screen.
            layout.setTag(R.id.postId, postId)

            authorPhoto.setAvatar(
                profile.profile.pictureUrl,
                profile.profile.givenName,
                profile.profile.familyName,
                postAuthorTextSize,
                brandingColor,
                ESAccountManager.isFavoriteEmailHash(profile.profile.emailHash)
            )
            authorPhoto.setTag(R.id.userId, profile.profile.id)
            // Each listener passes the fragment and the clicked view, and the handlers read ids
            // back from view tags set here.
            authorPhoto.setOnClickListener { v -> onAuthorPhotoClick(this@TimelineFragment, v) }

            name.text = "${profile.profile.givenName} ${profile.profile.familyName}"
            name.setTag(R.id.userId, profile.profile.id)
            name.setOnClickListener { v -> onAuthorNameClick(this@TimelineFragment, v) }

            // Clock differences can give a post a time after now; clamping makes such a post read
            // as posted now instead of in the future.
            var timestampValue = post.postedOn.time
            if (timestampValue > now) {
                // Using now as upper bound
                timestampValue = now
            }
            timestamp.text = DateUtils.getRelativeTimeSpanString(
                timestampValue,
                now,
                DateUtils.SECOND_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_NUMERIC_DATE
            )

            // Without a tagged item the label is emptied; otherwise it shows the item's name and
            // stores its id for onTaggedContentClick.
            if (post.eventItemName == null || post.eventItemName.isBlank()) {
                taggedContent.text = ""
                taggedContent.makeInvisible()
            } else {
                taggedContent.text = post.eventItemName
                taggedContent.setTextColor(brandingColor)
                taggedContent.setTag(R.id.eventItemId, post.eventItemId)
                taggedContent.setOnClickListener { v -> onTaggedContentClick(this@TimelineFragment, v) }
                taggedContent.show()
            }

            content.showText(post.content)

            if (post.photoUrl == null || post.photoUrl.isBlank()) {
                photoContent.hide()
            } else {
                // The list asks for an image as wide as the screen and half as tall, with fixed
                // drawables while loading and on failure; PicassoHttp may return null, in which
                // case no image is requested.
                PicassoHttp.getInstance(ctx)?.load(
                    post.photoUrl.withMaxSize(screenWidth, screenWidth / 2)
                )?.error(R.drawable.image_loading_failed)
                    ?.placeholder(R.drawable.photo_loading_placeholder)
                    ?.into(photoContent)

                // The viewer URL asks for twice the screen width and has a quality parameter
                // appended to the query string, so it differs from the list image request.
                var photoUrl = post.photoUrl.withMaxSize(screenWidth * 2)
                photoUrl += "&quality=85"
                photoContent.setTag(R.id.url, photoUrl)
                photoContent.setOnClickListener { v -> onPhotoClick(this@TimelineFragment, v) }
                photoContent.show()
            }

            // The report flag is hidden on the user's own posts and on posts they already
            // reported.
            flag.showIfNot(
                (isLoggedIn && myUserId != null && myUserId == post.userId)
                    || post.hasBeenReportedByUser == true
            )
            flag.setOnClickListener { v -> onPostFlagClick(this@TimelineFragment, postId, profile, v) }

            // Three like states: not logged in or not approved gives the sign-in or approval
            // prompt, already liked gives the filled icon that unlikes, otherwise the outline icon
            // that likes.
            if (!isLoggedIn || !ESAccountManager.isApprovedForSocialFeatures(event.id)) {
                likeButton.setImageDrawable(likeButtonOff)
                likeButtonBackground.setImageDrawable(actionBackgroundOff)
                likeButtonContainer.setOnClickListener { v -> onLikeSignInClick(this@TimelineFragment, v) }
            } else if (post.likedByUser != null && post.likedByUser == true) {
                likeButton.setImageDrawable(likeButtonOn)
                likeButtonBackground.setImageDrawable(actionBackgroundOn)
                likeButtonContainer.setOnClickListener { v -> onUnlikeClick(this@TimelineFragment, v) }
            } else {
                likeButton.setImageDrawable(likeButtonOff)
                likeButtonBackground.setImageDrawable(actionBackgroundOff)
                likeButtonContainer.setOnClickListener { v -> onLikeClick(this@TimelineFragment, v) }
            }
            likeLabel.setTextColor(brandingColor)
            likeTotal.setTextColor(brandingColor)
            likeButtonContainer.setTag(R.id.postId, postId)
            // The "[n]" placeholder in the shared interaction string is replaced by this post's
            // like count.
            likeTotal.text = getString(R.string.TimelinePostInteractionTotal)
                .replace("[n]", post.likesCount.toString())

            if (!isLoggedIn || !ESAccountManager.isApprovedForSocialFeatures(event.id)) {
                commentButton.setImageDrawable(commentButtonOff)
                commentButtonBackground.setImageDrawable(actionBackgroundOff)
                commentButtonContainer.setOnClickListener { v -> onCommentSignInClick(this@TimelineFragment, v) }
            } else {
                commentButton.setImageDrawable(commentButtonOff)
                commentButtonBackground.setImageDrawable(actionBackgroundOff)
                commentButtonContainer.setOnClickListener { v -> onCommentClick(this@TimelineFragment, postId, v) }
            }
            commentLabel.setTextColor(brandingColor)
            commentTotal.setTextColor(brandingColor)
            commentButtonContainer.setTag(R.id.postId, postId)
            // The total is the count of all visible comments that loadSnapshot saved, not only the
            // two rendered. Example: five visible comments show "5" with two comment rows.
            commentTotal.text = getString(R.string.TimelinePostInteractionTotal).replace(
                "[n]",
                if (comments != null) item?.visibleComments.toString() else "0"
            )

            if (comments != null && comments.isNotEmpty()) {
                // Render comment 1
                val commentProfile1 = socialProfiles[comments[0].userId]
                // A comment whose author profile is missing is hidden rather than shown without a
                // name.
                if (commentProfile1 == null) {
                    Timber.e("Missing social profile ID ${comments[0].userId} for comment ID ${comments[0].commentId}")
                    comment1.hide()
                } else {
                    comment1.show()
                    comment1Photo.setAvatar(
                        commentProfile1.profile.pictureUrl,
                        commentProfile1.profile.givenName,
                        commentProfile1.profile.familyName,
                        commentAuthorTextSize,
                        brandingColor,
                        ESAccountManager.isFavoriteEmailHash(commentProfile1.profile.emailHash)
                    )
                    comment1Photo.setTag(R.id.userId, commentProfile1.profile.id)
                    comment1Photo.setOnClickListener { v -> onComment1PhotoClick(this@TimelineFragment, v) }
                    // The shared StringBuilder is emptied for each comment; the author name is
                    // bolded with HTML markup and the whole string goes through Tools.fromHtml.
                    sb.setLength(0)
                    sb.append("<b>").append(commentProfile1.profile.givenName).append(" ")
                        .append(commentProfile1.profile.familyName).append(":</b> ")
                        .append(comments[0].content)
                    comment1Content.text = Tools.fromHtml(sb.toString())
                    comment1Timestamp.text = DateUtils.getRelativeTimeSpanString(
                        comments[0].postedOn.time,
                        now,
                        DateUtils.SECOND_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_NUMERIC_DATE
                    )
                    // Tapping a comment opens the post it belongs to, not the comment itself.
                    comment1.setTag(R.id.postId, postId)
                    comment1.setOnClickListener { v -> onComment1Click(this@TimelineFragment, v) }
                    comment1Flag.showIfNot(
                        (isLoggedIn && myUserId != null && myUserId == comments[0].userId)
                            || comments[0].hasBeenReportedByUser == true
                    )
                    // The flag listener captures the comment object for this row, so reporting
                    // uses its comment id and author.
                    comment1Flag.setOnClickListener { v -> onComment1FlagClick(this@TimelineFragment, comments[0], v) }

                    interactionsBottomDivider.show()
                }
            } else {
                comment1.hide()
                interactionsBottomDivider.hide()
            }

            // With zero or one comment the second slot is hidden and the row is done.
            if (comments == null || comments.size <= 1) {
                comment2.hide()
                return layout
            }

            // Render comment 2
            val commentProfile2 = socialProfiles[comments[1].userId]
            // The second comment is rendered only if its author's profile is known; the divider
            // set by the first comment stays as it is.
            val entry: EventDirectoryEntry? = commentProfile2?.profile
            if (entry == null) {
                Timber.e("Missing social profile ID ${comments[1].userId} for comment ID ${comments[1].commentId}")
                comment2.hide()
                return layout
            }

            comment2.show()
            comment2Photo.setAvatar(
                entry.pictureUrl,
                entry.givenName,
                entry.familyName,
                commentAuthorTextSize,
                brandingColor,
                ESAccountManager.isFavoriteEmailHash(entry.emailHash)
            )
            comment2Photo.setTag(R.id.userId, entry.id)
            comment2Photo.setOnClickListener { v -> onComment2PhotoClick(this@TimelineFragment, v) }
            sb.setLength(0)
            sb.append("<b>").append(entry.givenName).append(" ")
                .append(entry.familyName).append(":</b> ")
                .append(comments[1].content)
            comment2Content.text = Tools.fromHtml(sb.toString())
            comment2Timestamp.text = DateUtils.getRelativeTimeSpanString(
                comments[1].postedOn.time,
                now,
                DateUtils.SECOND_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_NUMERIC_DATE
            )
            comment2.setTag(R.id.postId, postId)
            comment2.setOnClickListener { v -> onComment2Click(this@TimelineFragment, v) }

            comment2Flag.showIfNot(
                (isLoggedIn && myUserId != null && myUserId == comments[1].userId)
                    || comments[1].hasBeenReportedByUser == true
            )
            comment2Flag.setOnClickListener { v -> onComment2FlagClick(this@TimelineFragment, comments[1], v) }

            // The divider is shown again here, since a second comment is only rendered when a
            // first one exists.
            interactionsBottomDivider.show()

            return layout
        }
    }

    /**
     * The profile handlers open a profile only for a non-blank user id found in the view's tag.
     */
    private fun onAuthorPhotoClick(fragment: TimelineFragment, it: View) {
        val userId = it.getTag(R.id.userId) as? String
        if (userId?.isNotBlank() == true) { openProfile(userId) }
    }

    private fun onAuthorNameClick(fragment: TimelineFragment, it: View) {
        val userId = it.getTag(R.id.userId) as? String
        if (userId?.isNotBlank() == true) { openProfile(userId) }
    }

    private fun onTaggedContentClick(fragment: TimelineFragment, it: View) {
        val eventItemId = it.getTag(R.id.eventItemId) as? Long
        // Only a positive item id opens detail; a missing tag or 0 does nothing.
        if (eventItemId?.let { it > 0 } == true) { openEventItem(eventItemId) }
    }

    /**
     * The tag holds the full-size URL built in getView.
     */
    private fun onPhotoClick(fragment: TimelineFragment, it: View) {
        val url = it.getTag(R.id.url) as? String
        if (url?.isNotBlank() == true) { openPhoto(url) }
    }

    /**
     * Logged-in users report the post with its author's id and full name; others are sent to log
     * in with the "ReportContent" message.
     */
    private fun onPostFlagClick(fragment: TimelineFragment, postId: String, authorProfile: EventUserProfile, it: View) {
        if (isLoggedIn) {
            reportContent(
                postId,
                "TimelinePost",
                authorProfile.profile.id,
                "${authorProfile.profile.givenName} ${authorProfile.profile.familyName}"
            )
        } else {
            openAccountSalesPitch("ReportContent")
        }
    }

    // Liking and commenting need a logged-in, approved user
    private fun onLikeSignInClick(fragment: TimelineFragment, it: View) {
        if (isLoggedIn) {
            displayApprovalPrompt()
        } else {
            openAccountSalesPitch("LikeOrComment")
        }
    }

    /**
     * The container's tag is set in getView before any click, so the cast to String expects it to
     * be there.
     */
    private fun onUnlikeClick(fragment: TimelineFragment, it: View) {
        unlikePost(it.getTag(R.id.postId) as String)
    }

    private fun onLikeClick(fragment: TimelineFragment, it: View) {
        likePost(it.getTag(R.id.postId) as String)
    }

    private fun onCommentSignInClick(fragment: TimelineFragment, it: View) {
        if (isLoggedIn) {
            displayApprovalPrompt()
        } else {
            openAccountSalesPitch("LikeOrComment")
        }
    }

    /**
     * The post id comes from the lambda capture in getView rather than from a view tag.
     */
    private fun onCommentClick(fragment: TimelineFragment, postId: String, it: View) {
        openCommentActivity(postId)
    }

    private fun onComment1PhotoClick(fragment: TimelineFragment, it: View) {
        val userId = it.getTag(R.id.userId) as? String
        if (userId?.isNotBlank() == true) { openProfile(userId) }
    }

    /**
     * Comment taps use the post id tagged on the comment view.
     */
    private fun onComment1Click(fragment: TimelineFragment, it: View) {
        val commentPostId = it.getTag(R.id.postId) as? String
        if (commentPostId != null) { openPost(commentPostId) }
    }

    /**
     * Reporting a comment needs its author's profile in socialProfiles; without it the tap does
     * nothing.
     */
    private fun onComment1FlagClick(fragment: TimelineFragment, c: TimelineSnapshotComment, it: View) {
        val profile = socialProfiles[c.userId]?.profile
        if (profile != null) {
            if (isLoggedIn) {
                reportContent(
                    c.commentId,
                    "TimelineComment",
                    profile.id,
                    "${profile.givenName} ${profile.familyName}"
                )
            } else {
                openAccountSalesPitch("ReportContent")
            }
        }
    }

    private fun onComment2PhotoClick(fragment: TimelineFragment, it: View) {
        val userId = it.getTag(R.id.userId) as? String
        if (userId?.isNotBlank() == true) { openProfile(userId) }
    }

    private fun onComment2Click(fragment: TimelineFragment, it: View) {
        val commentPostId = it.getTag(R.id.postId) as? String
        if (commentPostId != null) { openPost(commentPostId) }
    }

    private fun onComment2FlagClick(fragment: TimelineFragment, c: TimelineSnapshotComment, it: View) {
        val profile = socialProfiles[c.userId]?.profile
        if (profile != null) {
            if (isLoggedIn) {
                reportContent(
                    c.commentId,
                    "TimelineComment",
                    profile.id,
                    "${profile.givenName} ${profile.familyName}"
                )
            } else {
                openAccountSalesPitch("ReportContent")
            }
        }
    }

    /**
     * Child views of one inflated row, found once with findViewById and reused whenever the row is
     * recycled.
     */
    private class PostViewHolder(
        val card: LinearLayout,
        val authorPhoto: AvatarLayout,
        val name: TextView,
        val timestamp: TextView,
        val taggedContent: TextView,
        val content: TextView,
        val photoContent: ImageView,
        val flag: ImageView,
        val likeButtonContainer: LinearLayout,
        val likeButton: ImageView,
        val likeButtonBackground: ImageView,
        val commentButtonContainer: LinearLayout,
        val commentButton: ImageView,
        val commentButtonBackground: ImageView,
        val likeLabel: TextView,
        val likeTotal: TextView,
        val commentLabel: TextView,
        val commentTotal: TextView,
        val comment1: RelativeLayout,
        val comment2: RelativeLayout,
        val comment1Photo: AvatarLayout,
        val comment1Content: TextView,
        val comment1Timestamp: TextView,
        val comment1Flag: ImageView,
        val comment2Photo: AvatarLayout,
        val comment2Content: TextView,
        val comment2Timestamp: TextView,
        val comment2Flag: ImageView,
        val interactionsTopDivider: View,
        val interactionsBottomDivider: View,
        val oldContentIndicator: TextView,
        val loading: ProgressBar
    )

    /**
     * Fetches one timeline page off the main thread and routes the result. doInBackground
     * short-circuits when offline, otherwise calls pullTimelineFromAPI with the load type reduced
     * to two flags. onPostExecute stops the refresh spinner and, on success, either handles
     * paging, checks for new activity, or rebuilds the snapshot with discontinuities ignored.
     */
    private inner class FetchTimelinePostsTask(private val context: Context, private val event: Event, private val eventItemId: Long?, private val cursor: Long?, private val loadType: LoadType, private val explicitUrl: String?) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg voids: Void): NetworkResponse? {
            // -999: device is offline
            return if (!ESApp.instance.isOnline) {
                NetworkResponse(false, -999)
            } else ESAccountManager.pullTimelineFromAPI(context, event.id, eventItemId, cursor, loadType === LoadType.LOAD_MORE, explicitUrl, loadType === LoadType.NEW_ACTIVITY)

        }

        // Every exception in the handling is logged and dropped, so a failure leaves the list as
        // it was.
        override fun onPostExecute(resp: NetworkResponse?) {
            super.onPostExecute(resp)
            try {
                refresh.isRefreshing = false
                if (resp != null && resp.success) {
                    // A successful response without a post set ends here with the spinner already
                    // stopped.
                    val set = resp.data as? PackedTimelinePostSet
                            ?: return

                    // A positive page size in the response makes pageSize be read again from the
                    // event's own setting.
                    if (set.pageSize ?: 0 > 0) {
                        pageSize = event.socialTimelinePageSize
                    }

                    // With an empty list or a full refresh the result always rebuilds. Example: a
                    // LOAD_MORE result arriving while nothing is listed is treated like a full
                    // refresh.
                    if (listItems.isNotEmpty() && loadType !== LoadType.FULL_REFRESH) {
                        if (loadType === LoadType.LOAD_MORE) {
                            loadMoreNextPageUrl = null
                            // Only a non-blank next-page URL is kept; otherwise the next load-more
                            // relies on the oldest-post cursor alone.
                            if (!set.nextPageUrl.isNullOrBlank()) {
                                loadMoreNextPageUrl = set.nextPageUrl
                            }
                            // An empty page means no older posts, so the spinner row is removed
                            // from the list directly instead of reloading the snapshot.
                            if (set.posts == null || set.posts.isEmpty()) {
                                showLoadMoreIndicator = false
                                if (listItems.isNotEmpty()) {
                                    val last = listItems[listItems.size - 1]
                                    if (last.post?.postId == "__ID_LOAD_MORE") {
                                        listItems.removeAt(listItems.size - 1)
                                        adapter?.notifyDataSetChanged()
                                    }
                                }
                            } else {
                                insertOlderActivity(set.posts)
                            }
                        } else if (loadType === LoadType.NEW_ACTIVITY) {
                            // A new-activity check never changes the list by itself; it only
                            // reveals the button when the snapshot is flagged outdated.
                            if (newActivityAvailable()) {
                                showNewActivityButton()
                            }
                        }
                    } else {
                        // Rebuilding with discontinuities ignored, so cached posts from before a
                        // discontinuity do not trigger yet another full refresh.
                        createAndLoadSnapshot(true)
                    }
                } else {
                    Timber.e("FetchTimelinePostsTask failed")
                }
            } catch (ex: Exception) {
                Timber.e(ex, "Exception caught in FetchTimelinePostsTask.onPostExecute()")
            }
        }
    }

    /**
     * Sends one like to the server. The result is only logged; the local changes made by likePost
     * are kept even when the request fails.
     */
    private inner class LikePostTask(private val context: Context, private val postId: String) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg voids: Void): NetworkResponse? {
            return if (!ESApp.instance.isOnline) {
                NetworkResponse(false, -999)
            } else ESAccountManager.likeTimelinePost(context, postId)

        }

        override fun onPostExecute(resp: NetworkResponse?) {
            super.onPostExecute(resp)
            if (resp == null || !resp.success) {
                Timber.e("LikePostTask failed")
            }
        }
    }

    /**
     * Sends one unlike; as with liking, a failure is only logged and local state is not restored.
     */
    private inner class UnlikePostTask(private val context: Context, private val postId: String) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg voids: Void): NetworkResponse? {
            return if (!ESApp.instance.isOnline) {
                NetworkResponse(false, -999)
            } else ESAccountManager.unlikeTimelinePost(context, postId)
        }

        override fun onPostExecute(resp: NetworkResponse?) {
            super.onPostExecute(resp)
            if (resp == null || !resp.success) {
                Timber.e("UnlikePostTask failed")
            }
        }
    }

    /**
     * Asks the server for the user's social participation status for one event, showing a loading
     * dialog during the request and a toast with the outcome afterwards.
     */
    private inner class CheckApprovalTask(private val ctx: Context, private val eventId: Long) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // The loading dialog is added under a fixed tag so onPostExecute can find and dismiss
            // it.
            fragmentManager?.also {
                LoadingDialogFragment.newInstance(getString(R.string.DialogMessageCheckingApprovalStatus))
                        .show(it, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg voids: Void): NetworkResponse? {
            return if (!ESApp.instance.isOnline) {
                NetworkResponse(false, -999)
            } else ESAccountManager.pullSocialParticipationFromAPI(ctx, eventId)
        }

        override fun onPostExecute(resp: NetworkResponse?) {
            // dismissAllowingStateLoss lets the dialog close even if the activity has already
            // saved its state; without a fragment manager or dialog nothing is dismissed.
            super.onPostExecute(resp)

            (fragmentManager?.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment)?.dismissAllowingStateLoss()

            if (resp != null && resp.success) {
                // The approval status is read locally after the pull, so it reflects whatever
                // pullSocialParticipationFromAPI stored.
                if (ESAccountManager.isApprovedForSocialFeatures(eventId)) {
                    Extensions.toast(ctx, R.string.ApprovedForSocialFeatures)
                } else {
                    Extensions.toast(ctx, R.string.NotYetApprovedForSocialFeatures)
                }
            } else if (resp != null) {
                // -999: offline, -998: not logged in, -996: blocked by OS permission
                Extensions.toast(ctx, when (resp.statusCode) {
                    -999 -> ctx.getString(R.string.ErrorNoConnection)
                    -998 -> ctx.getString(R.string.ErrorInvalidSession)
                    -996 -> ctx.getString(R.string.ErrorPermissionDeniedInternet)
                    else -> ctx.getString(R.string.ErrorServiceUnavailable)
                })
            } else {
                Extensions.toast(ctx, R.string.ErrorServiceUnavailable)
            }
        }
    }

    /**
     * Reacts to timeline update broadcasts, such as those sent by likePost and unlikePost, only
     * for the selected event and only while an activity is attached, by showing the new-activity
     * button when the snapshot is flagged outdated.
     */
    inner class TimelineUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ESApp.instance.selectedEvent == null) {
                return
            }

            // A broadcast without "EventID" reads as 0 and is compared with the selected event's
            // id like any other value.
            val eventId = intent.getLongExtra("EventID", 0)
            if (eventId == ESApp.instance.selectedEvent?.id) {
                if (lifecycleActivity != null) {
                    if (newActivityAvailable()) {
                        showNewActivityButton()
                    }
                }
            }
        }
    }
}
