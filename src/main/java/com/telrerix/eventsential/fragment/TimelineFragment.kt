package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.TimelinePostComposeActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.greendao.TimelineSnapshot
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotDao
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.model.PackedTimelineSnapshotPost
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Tools

import java.util.concurrent.ConcurrentHashMap

import org.greenrobot.greendao.DaoException
import org.greenrobot.greendao.query.Query

import timber.log.Timber

class TimelineFragment : BaseFragment() {

    private var isLoggedIn: Boolean = false
    private var myUserId: String? = null
    private var timelineEventItemId: Long? = 0
    private var screenWidth: Int = 720

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // List and adapter
    private val listItems = ArrayList<PackedTimelineSnapshotPost>()
    private var adapter: TimelineAdapter? = null
    private val socialProfiles = ConcurrentHashMap<String, EventUserProfile>()

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // "Load more" handler
    private var hasLoadedMore: Boolean = false
    private var showLoadMoreIndicator: Boolean = true
    private var loadMoreNextPageUrl: String? = null
    private var pageSize: Int = 40

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // "New activity" handler
    private var hasAutoRefreshedEmptyList: Boolean = false
    private var newActivityButtonShowing: Boolean = false
    private val newActivityCheckInterval: Long = 60000
    private val newActivityHandler: Handler = Handler()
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

    private val currentSnapshot: TimelineSnapshot?
        get() {
            val ev = ESApp.instance.selectedEvent ?: return null

            var timelineSnapshot: TimelineSnapshot? = null

            // The query is built once and then reused. The event id and item filter it was built
            // with stay fixed for the life of this fragment.
            if (qryGetSnapshot == null) {
                val builder = ESApp.instance.daoSession.timelineSnapshotDao
                        .queryBuilder()
                        .where(TimelineSnapshotDao.Properties.EventId.eq(ev.id))

                // An item id above zero selects that item's own timeline. Zero or null selects the
                // event-wide timeline, whose rows may store the item id as either null or 0.
                if ((timelineEventItemId ?: 0L) > 0L) {
                    builder.where(
                            TimelineSnapshotDao.Properties.EventItemId.isNotNull(),
                            TimelineSnapshotDao.Properties.EventItemId.eq(timelineEventItemId))
                } else {
                    builder.whereOr(
                            TimelineSnapshotDao.Properties.EventItemId.isNull(),
                            TimelineSnapshotDao.Properties.EventItemId.eq(0L))
                }

                qryGetSnapshot = builder.build()
            }

            try {
                // greenDAO queries are bound to the thread that built them, so forCurrentThread()
                // is needed here. unique() throws DaoException when more than one row matches, and
                // returns null when none does.
                timelineSnapshot = qryGetSnapshot?.forCurrentThread()?.unique()
            } catch (e: DaoException) {
                Timber.e(e, "Timeline snapshot was not unique! Deleting all snapshots for this timeline.")
                // After the duplicates are deleted, this getter returns null, so onResume falls
                // back to createAndLoadSnapshot(false) and a single fresh snapshot replaces them.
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

        val args = arguments
        if (args != null) {
            // getLong returns 0 when the key is absent, which later checks read as "no item
            // timeline".
            timelineEventItemId = args.getLong("EventItemID")
        }
        setHasOptionsMenu(false)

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

        listView.setOnItemClickListener { _, v, _, _ ->
            val postId = v.getTag(R.id.postId) as? String
            // Load-more and old-content rows carry sentinel tags rather than real post ids, so
            // tapping them must not open a post.
            if (postId != null && postId.isNotBlank()
                    && postId != "__ID_LOAD_MORE" && postId != "__ID_OLD_CONTENT") {
                openPost(postId)
            }
        }

        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // Do Nothing
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int,
                                  totalItemCount: Int) {
                // With no visible rows, 0 + 0 == 0 would count as "at the bottom", so empty layout
                // passes must not trigger a load.
                if (showLoadMoreIndicator && visibleItemCount != 0) {
                    // hasLoadedMore latches once the last row is visible, so only one LOAD_MORE is
                    // requested while the bottom stays on screen. It is cleared only after the
                    // user scrolls back up from the bottom.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && !hasLoadedMore) {
                        hasLoadedMore = true
                        updateTimelineFromAPI(LoadType.LOAD_MORE)
                    } else if (hasLoadedMore && firstVisibleItem + visibleItemCount < totalItemCount) {
                        hasLoadedMore = false
                    }
                }
            }
        })

        refresh.setOnRefreshListener {
            refresh.isRefreshing = true
            updateTimelineFromAPI(LoadType.FULL_REFRESH)
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val ctx = lifecycleActivity ?: return

        likeButtonOff = AppCompatResources.getDrawable(ctx, R.drawable.timeline_like)
        // Drawables from one resource share state. This copy is mutated so its white filter does
        // not recolor likeButtonOff.
        likeButtonOn = likeButtonOff?.constantState?.newDrawable()?.mutate()
        actionBackgroundOff = AppCompatResources.getDrawable(ctx, R.drawable.timeline_action_background_off)
        actionBackgroundOn = AppCompatResources.getDrawable(ctx, R.drawable.timeline_action_background_on)
        commentButtonOff = AppCompatResources.getDrawable(ctx, R.drawable.timeline_comment)

        postAuthorTextSize = resources.getDimension(R.dimen.timeline_post_author_initials_text_size).toInt()
        commentAuthorTextSize = resources.getDimension(R.dimen.timeline_post_comment_initials_text_size).toInt()

        newActivityRunnable = object : Runnable {
            override fun run() {
                // While the list is empty there is nothing to compare new activity against, so a
                // full refresh runs instead.
                if (listItems.isEmpty()) {
                    updateTimelineFromAPI(LoadType.FULL_REFRESH)
                } else {
                    updateTimelineFromAPI(LoadType.NEW_ACTIVITY)
                }

                // The runnable re-posts itself, polling every 60 s until onPause removes it.
                newActivityHandler.postDelayed(this, newActivityCheckInterval)
            }
        }

        val socialTimelinePageSize = ESApp.instance.selectedEvent?.socialTimelinePageSize
        // The event's page size overrides the default of 40 only when it is set.
        if (socialTimelinePageSize != null) {
            pageSize = socialTimelinePageSize
        }
    }

    override fun onStart() {
        super.onStart()

        ESApp.instance.selectedEvent?.let { Analytics.logView_timeline(it) }
    }

    override fun onResume() {
        super.onResume()

        val ctx = lifecycleActivity ?: return

        val filter = IntentFilter()
        filter.addAction("RD_Palermo_Timeline")
        // Registered here and unregistered in onPause, so timeline broadcasts are handled only
        // while the fragment is resumed.
        ctx.registerReceiver(receiver, filter)

        isLoggedIn = ESAccountManager.isLoggedIn(ctx)
        if (isLoggedIn) {
            val accountInfo = ESAccountManager.getAccountInfo(ctx)
            if (accountInfo != null) {
                myUserId = accountInfo.id
            }
        }

        screenWidth = Tools.getScreenWidth(ctx)

        // The text sizes are read again on each resume, not only in onActivityCreated.
        postAuthorTextSize = resources.getDimension(R.dimen.timeline_post_author_initials_text_size).toInt()
        commentAuthorTextSize = resources.getDimension(R.dimen.timeline_post_comment_initials_text_size).toInt()

        // The branding color is applied on every resume, so filters on shared drawables follow the
        // current color.
        refresh.setColorSchemeColors(brandingColor)
        likeButtonOff?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        // -0x1 is 0xFFFFFFFF, opaque white.
        likeButtonOn?.setColorFilter(-0x1, PorterDuff.Mode.SRC_ATOP)
        commentButtonOff?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        actionBackgroundOff?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        actionBackgroundOn?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        newActivityButton.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        compose.backgroundTintList = ColorStateList.valueOf(brandingColor)

        if (isLoggedIn) {
            compose.setOnClickListener {
                val parentActivity = lifecycleActivity ?: return@setOnClickListener
                val event = ESApp.instance.selectedEvent ?: return@setOnClickListener

                if (!ESAccountManager.isApprovedForSocialFeatures(event.id)) {
                    displayApprovalPrompt()
                } else {
                    val intent = Intent(parentActivity, TimelinePostComposeActivity::class.java)
                    if ((timelineEventItemId ?: 0L) > 0L) {
                        intent.putExtra("EventItemID", timelineEventItemId)
                    }
                    // Started from the parent activity, so request code 1008 is delivered to the
                    // activity's onActivityResult, not this fragment's.
                    parentActivity.startActivityForResult(intent, 1008)
                }
            }
        } else {
            compose.setOnClickListener { openAccountSalesPitch("TimelinePost") }
        }

        val snapshot = currentSnapshot
        if (snapshot != null) {
            loadSnapshot(snapshot)
        } else {
            createAndLoadSnapshot(false)
        }

        // Posting without delay runs the first check at once on each resume; later checks follow
        // the interval.
        newActivityRunnable?.let { newActivityHandler.post(it) }
    }

    override fun onPause() {
        lifecycleActivity?.unregisterReceiver(receiver)

        // This stops polling while paused. onResume posts the runnable again.
        newActivityRunnable?.let { newActivityHandler.removeCallbacks(it) }

        super.onPause()
    }

    private enum class LoadType {
        NEW_ACTIVITY, LOAD_MORE, FULL_REFRESH
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Snapshot loading
    private var qryGetSnapshot: Query<TimelineSnapshot>? = null

    private inner class LikePostTask internal constructor(private val context: Context, private val postId: String) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg params: Void): NetworkResponse? {
            // When offline, an unsuccessful response is returned without calling the API.
            return if (!ESApp.instance.isOnline) {
                NetworkResponse(false, -999)
            } else ESAccountManager.likeTimelinePost(context, postId)

        }

        override fun onPostExecute(resp: NetworkResponse?) {
            super.onPostExecute(resp)

            // A failed like is only logged here; nothing in this task changes the list.
            if (resp == null || !resp.success) {
                Timber.e("LikePostTask failed")
            }
        }
    }

}
