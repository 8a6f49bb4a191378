/*
 * Builds the event dashboard from the locally stored dashboard rows of the selected event: one
 * promoted-post card and two swipeable card stacks, stack2 for upcoming agenda entries and stack3
 * for everything else. loadItems reads the rows in sort order and sorts each row into one of three
 * group lists. It also queues the timeline posts and poster profiles embedded in the rows for a
 * single database write. It then passes every grouped item to addDashboardItem, which either
 * appends to a stack's adapter or creates that adapter and its layout manager on first use.
 * onResume starts the auto-swipe timers and loads when all groups are empty; a menu refresh starts
 * a fetch whose completion broadcast reloads the items.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.PromotedPostDetailActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.adapter.DashboardStackAdapter
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.FragmentDashboardBinding
import com.telrerix.eventsential.greendao.Appointment
import com.telrerix.eventsential.greendao.DashboardItem
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.SocialProfile
import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.dao.AppointmentDao
import com.telrerix.eventsential.greendao.dao.DashboardItemDao
import com.telrerix.eventsential.greendao.dao.EventDirectoryEntryDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.SocialProfileDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.model.PackedTimelinePost
import com.telrerix.eventsential.model.PackedTimelinePostSet
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.StackFrom
import com.yuyakaido.android.cardstackview.SwipeableMethod
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import timber.log.Timber

class DashboardFragment : BaseFragment() {

    /**
     * The binding exists only between onCreateView and onDestroyView; reading binding outside that
     * span throws, so every view access below assumes the view is alive.
     */
    private var _binding: FragmentDashboardBinding? = null
    private val binding get() = _binding!!

    /**
     * Read from the arguments in onCreate and applied in onCreateView, which relies on onCreate
     * running first.
     */
    private var disableNestedScrolling = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get params from the arguments
        val args = arguments

        if (args != null) {
            // A missing key leaves the default false, so nested scrolling stays enabled.
            disableNestedScrolling = args.getBoolean("DisableNestedScrolling", false)
        }

        // Without this call the fragment would not receive onCreateOptionsMenu or
        // onOptionsItemSelected, and the refresh item would never appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentDashboardBinding.inflate(inflater, container, false)

        // The flag is inverted: passing DisableNestedScrolling=true turns nested scrolling off on
        // the scroll view.
        binding.scrollView.isNestedScrollingEnabled = !disableNestedScrolling

        return binding.root
    }

    /**
     * Group 1 items are drawn into the single promoted-post card instead of a stack, group 2 feeds
     * stack2 and group 3 feeds stack3. addDashboardItem reads the sizes of the group 2 and 3 lists
     * to set visible counts, swipe modes and indicator positions.
     */
    private val group1Items: ArrayList<DashboardItem> = arrayListOf()  // Promoted post
    private val group2Items: ArrayList<DashboardItem> = arrayListOf()  // Agenda
    private val group3Items: ArrayList<DashboardItem> = arrayListOf()  // Rest of items, multiples OK
    /**
     * While true, addDashboardItem ignores any item whose id contains ".leaderboard.".
     */
    private var hasAddedLeaderboard = false

    /**
     * Set by updateData and cleared by DataUpdateReceiver; the receiver reloads only while it is
     * true, so update broadcasts that this screen did not request are ignored.
     */
    private var isRefreshing = false

    override fun onStart() {
        super.onStart()

        // Logs the dashboard view only when an event is selected; otherwise nothing is recorded.
        val selectedEvent = ESApp.instance.selectedEvent
        if (selectedEvent != null) {
            Analytics.logView_dashboard(selectedEvent)
        }
    }

    /**
     * Cached login state, refreshed on every onResume and read by loadItems to decide whether to
     * drop the Conversations card and whether to check for muted posters.
     */
    private var isLoggedIn = false

    override fun onResume() {
        super.onResume()

        val activity = lifecycleActivity
        // Registered here and unregistered in onPause, so update broadcasts are handled only while
        // the fragment is resumed.
        activity?.registerReceiver(receiver, IntentFilter("RD_Palermo_EventDetailsUpdated"))

        // The runnable swipes the top card and then re-posts itself, so stack2 advances every 8000
        // ms until onPause removes it. A new instance is created on each resume, and onPause
        // removes whichever instance is current.
        stack2AutoScrollRunnable = object : Runnable {
            override fun run() {
                binding.stack2.swipe()
                autoScrollHandler.postDelayed(this, AUTO_SWIPE_INTERVAL)
            }
        }
        stack2AutoScrollRunnable?.let {
            autoScrollHandler.postDelayed(it, AUTO_SWIPE_INTERVAL)
        }

        // Same self-re-posting loop as stack2, with its own runnable so that dragging one stack
        // resets only that stack's timer.
        stack3AutoScrollRunnable = object : Runnable {
            override fun run() {
                binding.stack3.swipe()
                autoScrollHandler.postDelayed(this, AUTO_SWIPE_INTERVAL)
            }
        }
        stack3AutoScrollRunnable?.let {
            autoScrollHandler.postDelayed(it, AUTO_SWIPE_INTERVAL)
        }

        // Updated before the load check so that any load started below applies the current login
        // state. A login change by itself does not trigger a reload, because loading here depends
        // only on the group lists being empty.
        val isCurrentlyLoggedIn = ESAccountManager.isLoggedIn(ESApp.instance.applicationContext)
        if (isCurrentlyLoggedIn != isLoggedIn) {
            isLoggedIn = isCurrentlyLoggedIn
        }

        // Loads only when all three groups are empty, as on the first resume; later resumes keep
        // the cards that are already built.
        if (
            group1Items.isEmpty() &&
            group2Items.isEmpty() &&
            group3Items.isEmpty()
        ) {
            loadItems()
        }
    }

    override fun onPause() {
        val activity = lifecycleActivity
        // Unregistered before super.onPause, mirroring the registration in onResume.
        activity?.unregisterReceiver(receiver)

        // Removes the pending swipe so that no auto-swipe fires while the fragment is paused;
        // onResume posts a fresh one.
        stack2AutoScrollRunnable?.let {
            autoScrollHandler.removeCallbacks(it)
        }

        stack3AutoScrollRunnable?.let {
            autoScrollHandler.removeCallbacks(it)
        }

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Rebuilds the dashboard model from the database for the selected event and renders it. It
     * returns without changing anything when there is no activity, no selected event or no event
     * id. Rows are routed into the group lists, leaderboard rows are held back and merged, and
     * embedded timeline data is written in one batch. Only after that are cards created, so that
     * each group's full size is known when its stack is configured.
     */
    private fun loadItems() {

        val currentActivity = lifecycleActivity ?: return

        val activeEvent = ESApp.instance.selectedEvent ?: return
        val currentEventId = activeEvent.id ?: return

        // Roles are refreshed first because the agenda query uses them to remove hidden or locked
        // sessions.
        userRoles.clear()
        userRoles.addAll(Tools.getUserRoles(currentEventId))

        // Cleared so that this load writes only the posts and profiles it parses itself.
        foundProfiles.clear()
        newTimelinePosts.clear()

        // The stack lists and their adapters are emptied together so the cards re-added below are
        // not duplicated.
        group2Items.clear()
        group3Items.clear()

        (binding.stack2.adapter as? DashboardStackAdapter)?.clear()
        (binding.stack3.adapter as? DashboardStackAdapter)?.clear()

        // Leaderboard rows collected during the loop; -1 means that none has been seen yet.
        val leaderboardItems = ArrayList<DashboardItem>()
        var leaderboardStartIndex = -1

        // Ordered by SortOrder, so cards within each group keep the configured order, except for
        // the merged leaderboard card, which is inserted at a recorded position.
        val day = ESApp.instance.daoSession.dashboardItemDao.queryBuilder()
            .where(DashboardItemDao.Properties.EventId.eq(currentEventId))
            .orderAsc(DashboardItemDao.Properties.SortOrder)
            .list()

        for (item in day) {

            try {
                // Only exact ids select groups 1 and 2; every other id, timeline and leaderboard
                // rows included, counts as group 3.
                val group = when (item.id) {
                    "dashboard://org.eventsential.PromotedPosts" -> 1
                    "dashboard://org.eventsential.Agenda" -> 2
                    else -> 3
                }

                val isConversation = item.id == "dashboard://org.eventsential.Conversations"
                // The Conversations card is dropped unless the user is both logged in and approved
                // for social features in this event.
                if (isConversation && (!isLoggedIn || !ESAccountManager.isApprovedForSocialFeatures(currentEventId))) {
                    Timber.w("Omitting Conversations card because the user is not logged in or isn't approved for social features")
                    continue
                }

                if (item.id == "dashboard://org.eventsential.LatestTweet") {
                    // The Latest Tweet card needs a non-blank timeline type on the event; a null
                    // or blank value drops the card.
                    val noTimelineType = activeEvent.twitterTimelineType.isNullOrBlank()
                    if (noTimelineType) {
                        Timber.w("Omitting Latest Tweet card because the native Twitter timeline is not configured")
                        continue
                    }
                }

                // Any id containing ".timeline." carries a post in its JSON. A missing "post" or
                // "poster" object hits continue and skips the row entirely, and a parse error
                // lands in the catch below. In both cases no card is added.
                if (item.id.contains(".timeline.")) {
                    try {
                        val parsedContent =
                            JSONObject(item.contentJson).optJSONObject("post") ?: continue
                        val poster = parsedContent.optJSONObject("poster") ?: continue
                        val newComments = parsedContent.optJSONArray("comments")
                        val newLikes = parsedContent.optJSONArray("likers")

                        val posterId = Tools.optString(poster, "userID")

                        // Same map object as foundProfiles, so profiles gathered from every
                        // timeline row accumulate in one place for the batch write.
                        val profilesToInsert = foundProfiles

                        // Muted posters are filtered only for logged-in users; a missing poster id
                        // is checked as an empty string.
                        if (isLoggedIn && ESAccountManager.isMutedUserId(posterId ?: "")) {
                            continue
                        }

                        val postId = Tools.optString(parsedContent, "id")

                        // Posts already stored are not rebuilt or queued, but their card is still
                        // added at the end of the try block.
                        val existingPost = ESApp.instance.daoSession.timelinePostDao.queryBuilder()
                            .where(TimelinePostDao.Properties.Id.eq(postId))
                            .unique()

                        if(existingPost == null) {
                            // The item doesn't exist, so we insert
                            val eventItem = parsedContent.optJSONObject("eventItem")
                            // Absent eventItem fields become null, and absent numeric or boolean
                            // fields take the opt defaults of 0 or false.
                            val newPost = TimelinePost(
                                postId,
                                parsedContent.optLong("eventID"),
                                Tools.optString(poster, "userID"),
                                Tools.optString(parsedContent, "content"),
                                Tools.optString(parsedContent, "photoURL"),
                                eventItem?.optLong("id"),
                                eventItem?.let { Tools.optString(it, "type") },
                                eventItem?.let { Tools.optString(it, "name") },
                                Tools.parseDateString(
                                    Tools.optString(parsedContent, "postedOn")
                                ),
                                parsedContent.optLong("timestamp"),
                                Tools.parseDateString(
                                    Tools.optString(parsedContent, "latestContentOn")
                                ),
                                parsedContent.optInt("commentsCount"),
                                parsedContent.optInt("likesCount"),
                                parsedContent.optBoolean("likedByUser"),
                                parsedContent.optBoolean("isRemoved"),
                                false
                            )

                            val insertWrapper = PackedTimelinePost(newPost)

                            // The poster's profile is stored unconditionally and replaces any
                            // earlier entry for the same user id. Comment authors and likers below
                            // are added only when their id is not already present.
                            val posterProfile = Tools.parseProfile(poster)
                            val key = Tools.optString(poster, "userID")
                            if (key != null) {
                                profilesToInsert[key] = posterProfile
                            }

                            if (newComments != null) {
                                // Array entries that are not JSON objects become null through
                                // optJSONObject and are dropped by filterNotNull. For example, an
                                // array holding two objects and one string yields two comments.
                                insertWrapper.comments = ArrayList(
                                    newComments.length().let {
                                        if (it > 0) {
                                            (0 until it).map { i ->
                                                newComments.optJSONObject(i)
                                            }.filterNotNull().map { comment ->
                                                val collectedComment = TimelineComment(
                                                    Tools.optString(comment, "id"),
                                                    Tools.optString(comment, "postID"),
                                                    Tools.optString(comment, "posterID"),
                                                    Tools.optString(comment, "content"),
                                                    Tools.parseDateString(
                                                        Tools.optString(comment, "postedOn"),
                                                        null,
                                                        Date()
                                                    ),
                                                    comment.optBoolean("isRemoved"),
                                                    false
                                                )

                                                // A comment author's profile is recorded only when
                                                // the nested poster has a non-blank userID that is
                                                // not already in the map.
                                                val commentPoster = comment.optJSONObject("poster")
                                                if (commentPoster != null) {
                                                    val key = Tools.optString(commentPoster, "userID")
                                                    if (!key.isNullOrBlank()) {
                                                        if (!profilesToInsert.containsKey(key)) {
                                                            profilesToInsert[key] = Tools.parseProfile(commentPoster)
                                                        }
                                                    }
                                                }

                                                collectedComment
                                            }
                                        } else {
                                            emptyList()
                                        }
                                    }
                                )
                            }

                            // Each like is linked to the new post's id, and the liker's profile is
                            // parsed from the like object itself.
                            if (newLikes != null) {
                                insertWrapper.likes = ArrayList(
                                    newLikes.length().let {
                                        if (it > 0) {
                                            (0 until it).map { i ->
                                                newLikes.optJSONObject(i)
                                            }.filterNotNull().map { like ->
                                                val liker = Tools.optString(like, "userID")
                                                val collectedLike = TimelineLike(
                                                    null,
                                                    insertWrapper.post?.id,
                                                    liker
                                                )

                                                if (!liker.isNullOrBlank()) {
                                                    if (!profilesToInsert.containsKey(liker)) {
                                                        // The isNullOrBlank check above guarantees a
                                                        // non-null liker at this point.
                                                        profilesToInsert[liker!!] =
                                                            Tools.parseProfile(like)
                                                    }
                                                }

                                                collectedLike
                                            }
                                        } else {
                                            emptyList()
                                        }
                                    }
                                )
                            }

                            // Queued instead of written now; every new post found in this load is
                            // written by one call after the loop.
                            newTimelinePosts.add(insertWrapper)
                        }
                        // Reached for both new and already stored posts, so each parseable
                        // timeline row yields a card.
                        group3Items.add(item)
                    } catch (e: Exception) {
                        // A failure here skips only this timeline row; the outer loop goes on with
                        // the next one.
                        Timber.e(e, "Unable to parse timeline item for dashboard")
                    }
                } else {
                    // The single Agenda row expands into up to three cards, one for each upcoming
                    // session or appointment.
                    if (item.id == "dashboard://org.eventsential.Agenda") {
                        val sessionDao = ESApp.instance.daoSession.sessionDao
                        val appointmentDao = ESApp.instance.daoSession.appointmentDao

                        val now = Date()

                        // Sessions are filtered for interest level 1 and an end time not before
                        // now, then stripped of hidden or locked entries. Up to 3 appointments are
                        // appended, the merged list is sorted with compareAgendaItems, and the
                        // first 3 are kept. Three appointments are enough because no more than 3
                        // entries survive take(3). For example, 5 sessions plus 3 appointments
                        // sort to 8 entries, of which 3 remain.
                        val upcomingAgendaItems = sessionDao.queryBuilder()
                            .where(
                                SessionDao.Properties.EventId.eq(currentEventId),
                                SessionDao.Properties.IsActive.eq(true),
                                SessionDao.Properties.InterestLevel.eq(1),
                                SessionDao.Properties.EndTime.ge(now)
                            )
                            .orderAsc(
                                SessionDao.Properties.StartTime,
                                SessionDao.Properties.Name
                            )
                            .let { Tools.removeHiddenOrLocked(it.list(), userRoles) }
                            .plus(
                                appointmentDao.queryBuilder()
                                    .where(
                                        AppointmentDao.Properties.EventId.eq(currentEventId),
                                        AppointmentDao.Properties.IsActive.eq(true),
                                        AppointmentDao.Properties.EndTime.ge(now)
                                    )
                                    .orderAsc(
                                        AppointmentDao.Properties.StartTime,
                                        AppointmentDao.Properties.Name
                                    )
                                    .limit(3)
                                    .list()
                            )
                            .sortedWith { a, b ->
                                compareAgendaItems(a, b)
                            }
                            .take(3)

                        // When nothing upcoming remains, one placeholder card is built instead.
                        // Its content is "past_only" if the event has any active marked sessions
                        // or appointments at all, meaning all of them have ended, and "empty"
                        // otherwise.
                        if (upcomingAgendaItems.isNullOrEmpty()) {
                            // Same filters as above without the end-time condition, so sessions
                            // that have already ended also count.
                            val hasAnyGoingSessions = sessionDao.queryBuilder()
                                .where(
                                    SessionDao.Properties.EventId.eq(currentEventId),
                                    SessionDao.Properties.IsActive.eq(true),
                                    SessionDao.Properties.InterestLevel.eq(1)
                                ).buildCount()
                                .forCurrentThread()
                                .count() > 0

                            val hasAnyAppointments = appointmentDao.queryBuilder()
                                .where(
                                    AppointmentDao.Properties.EventId.eq(currentEventId),
                                    AppointmentDao.Properties.IsActive.eq(true)
                                ).buildCount()
                                .forCurrentThread()
                                .count() > 0

                            val dashboardItem = DashboardItem(
                                currentEventId,
                                item.id,
                                item.sortOrder,
                                2,
                                if (hasAnyGoingSessions || hasAnyAppointments) "past_only" else "empty"
                            )

                            group2Items.add(dashboardItem)

                        } else {
                            // Every card built here shares the Agenda row's id and sort order;
                            // only the attached session or appointment differs.
                            for (upcomingItem in upcomingAgendaItems) {
                                val dashboardItem = DashboardItem(
                                    currentEventId,
                                    item.id,
                                    item.sortOrder,
                                    2,
                                    null
                                )

                                if (upcomingItem is Session) {
                                    dashboardItem.session = upcomingItem
                                } else if (upcomingItem is Appointment) {
                                    dashboardItem.appointment = upcomingItem
                                } else {
                                    // Entries of any other type are logged and skipped, so they
                                    // produce no card.
                                    Timber.e("Agenda item was neither a session nor an appointment! $dashboardItem")
                                    continue
                                }

                                group2Items.add(dashboardItem)
                            }
                        }
                    } else {
                        // Every leaderboard item is held back here rather than added to a group.
                        // leaderboardStartIndex records group3Items.size at the first one,
                        // which is 0 when no group 3 item came before it.
                        if (item.id.contains(".leaderboard.")) {
                            leaderboardItems.add(item)

                            if (leaderboardStartIndex == -1) {
                                leaderboardStartIndex = group3Items.size
                            }
                        } else {
                            // Rows that are not timeline, agenda or leaderboard rows go to the
                            // group chosen by their id at the top of the loop.
                            when (group) {
                                1 -> {
                                    group1Items.add(item)
                                }

                                2 -> {
                                    group2Items.add(item)
                                }

                                else -> {
                                    group3Items.add(item)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any other failure drops just this row; the remaining rows still load.
                Timber.e(e, "Failed to set add dashboard item")
            }
        }

        // Writes the queued posts in one call and attaches only the poster profiles the database
        // does not hold yet. For example, if found ids are a, b and c, a exists as a social
        // profile and b as a directory entry, then only c's profile is written.
        if (newTimelinePosts.isNotEmpty()) {
            val timelineInsertSet = PackedTimelinePostSet()
            timelineInsertSet.posts = newTimelinePosts

            if (foundProfiles.isNotEmpty()) {
                val existing = ESApp.instance.daoSession.socialProfileDao.queryBuilder()
                    .where(SocialProfileDao.Properties.UserId.`in`(foundProfiles.keys))
                    .list()

                for (record in existing) {
                    foundProfiles.remove(record.userId)
                }

                val existingEntries = ESApp.instance.daoSession.eventDirectoryEntryDao.queryBuilder()
                    .where(EventDirectoryEntryDao.Properties.Id.`in`(foundProfiles.keys))
                    .list()

                for (entry in existingEntries) {
                    foundProfiles.remove(entry.id)
                }

                if (foundProfiles.isNotEmpty()) {
                    timelineInsertSet.posters = foundProfiles.values
                    Timber.v("Inserted ${foundProfiles.size} social profiles from dashboard data not found in the local database.")
                }
            }

            ESAccountManager.insertOrUpdateTimelineData(currentActivity, null, timelineInsertSet, false)
        }

        // The group lists are complete before any card is created, so addDashboardItem sees each
        // group's final size when it configures a new stack.
        for (item in group1Items) {
            addDashboardItem(item, 1)
        }

        for (item in group2Items) {
            addDashboardItem(item, 2)
        }

        for (item in group3Items) {
            addDashboardItem(item, 3)
        }

        // Multiple leaderboard rows become one card: the first row carries the rest in innerItems.
        // For example, rows X, L1, Y, L2 give leaderboardStartIndex 1 and group3Items [X, Y, L1],
        // while the stack adapter shows X, L1, Y.
        if (leaderboardItems.isNotEmpty()) {
            val item = leaderboardItems.first()
            if (leaderboardItems.size > 1) {
                item.innerItems = arrayListOf()
                item.innerItems.addAll(leaderboardItems.drop(1))
            }
            // Added to group3Items before the call, so a layout manager created inside
            // addDashboardItem counts the leaderboard card in its visible count.
            group3Items.add(item)
            addDashboardItem(item, 3, leaderboardStartIndex)
            (binding.stack3.layoutManager as? CardStackLayoutManager)?.apply {
                setVisibleCount(Math.min(group3Items.size, 2))
                if (group3Items.size > 1) {
                    setSwipeableMethod(SwipeableMethod.AutomaticAndManual)
                }
            }
        }

        // Page indicators are shown only for stacks with more than one card, with one dot per item
        // in the group.
        for (group in 2..3) {
            val indicator =
                if (group == 2) binding.stack2Indicator
                else binding.stack3Indicator

            val groupItems =
                if (group == 2) group2Items
                else group3Items

            if (groupItems.size > 1) {
                indicator.setCount(groupItems.size)
                indicator.show()
            } else {
                indicator.hide()
            }
        }
    }

    /**
     * Orders agenda entries by start time first, then by trimmed, lowercased name compared without
     * regard to case. For example, two sessions starting at 10:00 named "Keynote" and "breakout"
     * sort with "breakout" first. Equal names return 0. The hashCode fallback applies only when a
     * name is null, an entry is neither a Session nor an Appointment, or only one start time is
     * null and a name is missing.
     */
    private fun compareAgendaItems(a: Any, b: Any): Int {
        val entryA: Any? = if (a is Session) a else if (a is Appointment) a else null
        val entryB: Any? = if (b is Session) b else if (b is Appointment) b else null

        val aStartTime: Date? = if (entryA is Session) entryA.startTime else if (entryA is Appointment) entryA.startTime else null
        val bStartTime: Date? = if (entryB is Session) entryB.startTime else if (entryB is Appointment) entryB.startTime else null

        val aName: String? = if (entryA is Session) entryA.name.trim().lowercase(Locale.getDefault()) else if (entryA is Appointment) entryA.name.trim().lowercase(Locale.getDefault()) else null
        val bName: String? = if (entryB is Session) entryB.name.trim().lowercase(Locale.getDefault()) else if (entryB is Appointment) entryB.name.trim().lowercase(Locale.getDefault()) else null

        if (aStartTime != null && bStartTime != null && aStartTime != bStartTime) {
            return aStartTime.compareTo(bStartTime)
        } else if (aName != null && bName != null) {
            return aName.compareTo(bName, true)
        }

        return a.hashCode().compareTo(b.hashCode())
    }

    /**
     * Renders one item into its group's UI. Group 1 fills the promoted-post card. Groups 2 and 3
     * either append to the stack's existing adapter, at index when given, or create the adapter,
     * layout manager and drag listener with this item as the first card. Failures are logged and
     * leave the stack as it was.
     */
    private fun addDashboardItem(item: DashboardItem, groupNumber: Int, index: Int? = null) {
        val currentActivity = lifecycleActivity ?: return
        val activeEvent = ESApp.instance.selectedEvent

        try {
            // Any group number outside 1 to 3 is rejected before the view is touched.
            if (groupNumber < 1 || groupNumber > 3) {
                Timber.e("Only group numbers 1, 2, or 3 are allowed! (Specified: $groupNumber)")
                return
            }

            if (activeEvent == null) {
                Timber.e("Selected event is null, aborting")
                return
            }

            // Leaderboard items are skipped while hasAddedLeaderboard is true.
            if (item.id.contains(".leaderboard.") && hasAddedLeaderboard) {
                return
            }

            // This list is read only when a new layout manager is built, to size the visible count
            // and choose the swipe mode; group 1 returns before using it.
            val list = when (groupNumber) {
                2 -> group2Items                               // Agenda
                else -> group3Items                            // All other items
            }

            // Group 1 has no stack: each call re-renders the same card, so with several group 1
            // items the last one rendered is what shows.
            if (groupNumber == 1) {
                binding.promotedPost.container.show()          // Show the promoted post card
                renderPromotedPost(item)
                return
            }

            when (groupNumber) {
                2 -> binding.stack2.show()
                else -> binding.stack3.show()
            }

            Timber.v("Adding dashboard item ${item.id} to group $groupNumber")

            // Exact ids are tested before the substring checks, and any id that matches none of
            // them gets type 0. The value is stored on the item before it reaches the adapter.
            val itemType = when {
                item.id == "dashboard://org.eventsential.PromotedPosts" -> 1
                item.id == "dashboard://org.eventsential.Agenda" -> 2
                item.id == "dashboard://org.eventsential.Conversations" -> 3
                item.id == "dashboard://org.eventsential.LatestTweet" -> 4
                item.id.contains(".timeline.") -> 5
                item.id.contains(".leaderboard.") -> 6
                else -> 0
            }

            item.itemType = itemType

            val stack = when (groupNumber) {
                2 -> binding.stack2
                else -> binding.stack3
            }

            // When the insert at the given index throws, the item is appended instead so it is not
            // lost. The whole stack is then redrawn with notifyDataSetChanged.
            val currentAdapter = (stack.adapter as? DashboardStackAdapter)
            if (currentAdapter != null) {
                if (index != null) {
                    try {
                        currentAdapter.addItem(item, index)
                    } catch (e: Exception) {
                        Timber.e("Failed to add item to index $index; adding to end of list")
                        currentAdapter.addItem(item)
                    }
                } else {
                    currentAdapter.addItem(item)
                }
                currentAdapter.notifyDataSetChanged()
            } else {
                // The adapter starts with only this item; the group's later items arrive through
                // the branch above.
                val adapter =
                    DashboardStackAdapter(currentActivity, activeEvent, arrayListOf(item))

                // Set up the stack manager
                val manager = CardStackLayoutManager(currentActivity, object : CardStackListener {
                    // Each drag event cancels the pending auto-swipe and reschedules it 30 s
                    // later, so auto-swiping resumes only after the user has stopped touching that
                    // stack for the cooldown.
                    override fun onCardDragging(direction: Direction?, ratio: Float) {
                        when (groupNumber) {
                            2 -> {
                                stack2AutoScrollRunnable?.let {
                                    autoScrollHandler.removeCallbacks(
                                        it
                                    )
                                    autoScrollHandler.postDelayed(it, AUTO_SWIPE_COOLDOWN_INTERVAL)
                                }
                            }

                            3 -> {
                                stack3AutoScrollRunnable?.let {
                                    autoScrollHandler.removeCallbacks(
                                        it
                                    )
                                    autoScrollHandler.postDelayed(it, AUTO_SWIPE_COOLDOWN_INTERVAL)
                                }
                            }
                        }
                    }

                    override fun onCardSwiped(direction: Direction?) {
                        // No-op
                    }

                    override fun onCardRewound() {
                        // No-op
                    }

                    override fun onCardCanceled() {
                        // No-op
                    }

                    // The position is taken modulo the group size to pick the indicator dot. For
                    // example, in a 3-item stack, position 4 selects dot 1.
                    override fun onCardAppeared(view: View?, position: Int) {
                        val indicator = if (groupNumber == 2) binding.stack2Indicator else binding.stack3Indicator
                        indicator.setSelected(position % (if (groupNumber == 2) group2Items.size else group3Items.size))
                    }

                    override fun onCardDisappeared(view: View?, position: Int) {
                        // No-op
                    }
                }).apply {
                    setStackFrom(StackFrom.Top)
                    // At most two cards are drawn, and a single card turns swiping off entirely,
                    // which stops the auto-swipe runnable from moving it. Swiping is limited to
                    // horizontal directions.
                    setVisibleCount(Math.min(list.size, 2))
                    setDirections(Direction.HORIZONTAL)
                    setCanScrollHorizontal(true)
                    setCanScrollVertical(false)
                    if (list.size > 1) {
                        setSwipeableMethod(SwipeableMethod.AutomaticAndManual)
                    } else {
                        setSwipeableMethod(SwipeableMethod.None)
                    }
                    // Cards behind the top one are scaled by 0.95 and offset by 16 per level, and
                    // dragged cards do not rotate.
                    setScaleInterval(0.95f)
                    setTranslationInterval(16f)
                    setMaxDegree(0f)
                    setSwipeThreshold(0.3f)
                }

                // Add the new stack and adapter
                stack.layoutManager = manager
                // The layout manager is attached before the adapter, so the first card is laid out
                // with the stack settings above.
                stack.setHasFixedSize(false)
                stack.adapter = adapter
                (stack.itemAnimator as? DefaultItemAnimator)?.supportsChangeAnimations = false
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to add dashboard item")
        }
    }

    /**
     * Fills the promoted-post card from the first entry of the item's "posts" array. The title
     * falls back to a string resource, an image is preferred over the text blurb, and a tap opens
     * the link in a web view or otherwise the text content in a detail screen. With neither a link
     * nor content, the card gets no click handler.
     */
    private fun renderPromotedPost(item: DashboardItem) {
        val currentActivity = lifecycleActivity ?: return
        val activeEvent = ESApp.instance.selectedEvent ?: return

        val card =
            binding.promotedPost.container.findViewById<RelativeLayout>(R.id.card)
        val cardTitle =
            binding.promotedPost.container.findViewById<TextView>(R.id.cardTitle)
        val textContent =
            binding.promotedPost.container.findViewById<TextView>(R.id.textContent)
        val imageContent =
            binding.promotedPost.container.findViewById<ImageView>(R.id.imageContent)

        // Invalid JSON logs and returns, leaving the card's previous content in place even though
        // the caller has already shown it.
        val contentData = try {
            JSONObject(item.contentJson)
        } catch (e: Exception) {
            Timber.e("Failed to inflate dashboard item: could not parse JSON content: ${item.contentJson}")
            return
        }

        val posts = contentData.optJSONArray("posts")
        val firstPost =
            if (posts != null && posts.length() > 0) posts.optJSONObject(0)
            else null

        var title: String? = null
        var blurb: String? = null
        var textBlob: String? = null
        var imageUrl: String? = null
        var linkUrl: String? = null

        if (firstPost != null) {
            title = Tools.optString(firstPost, "title")
            blurb = Tools.optString(firstPost, "blurb")
            textBlob = Tools.optString(firstPost, "content")
            linkUrl = Tools.optString(firstPost, "url")
            imageUrl = Tools.optString(firstPost, "adURL")
        }

        if (!title.isNullOrBlank()) {
            cardTitle.text = title
        } else {
            cardTitle.text = currentActivity.getString(R.string.DashboardCardTitlePromotedPost)
        }

        // The literal text "null" is also treated as no image.
        if (!imageUrl.isNullOrBlank() && imageUrl != "null") {
            PicassoHttp
                .getInstance(currentActivity)
                ?.load(
                    imageUrl.withMaxSize(
                        Tools.convertDipsIntoPx(currentActivity, 24 * 15)
                    )
                )
                ?.into(imageContent)

            imageContent.show()
            textContent.hide()
        } else if (!blurb.isNullOrBlank()) {
            textContent.text = blurb

            textContent.show()
            imageContent.hide()
        }

        if (!linkUrl.isNullOrBlank()) {
            // The link and title are stored as view tags and read back inside the listener.
            card.setTag(R.id.url, linkUrl)
            card.setTag(R.id.name, title)
            card.setOnClickListener { currentView ->
                try {
                    val urlString = currentView.getTag(R.id.url) as String
                    val titleString = currentView.getTag(R.id.name) as? String

                    val intent = Intent(
                        currentActivity,
                        WebViewActivity::class.java
                    )
                    intent.putExtra("ContentType", "URL")
                    intent.putExtra("URL", urlString)
                    intent.putExtra("Title", titleString)
                    currentActivity.startActivity(intent)
                } catch (e: Exception) {
                    Timber.e(e, "Failed to open promoted post link")
                }
            }
        } else if (!textBlob.isNullOrBlank()) {
            card.setTag(R.id.content, textBlob)
            card.setTag(R.id.name, title)
            card.setOnClickListener { currentView ->
                try {
                    val htmlString = currentView.getTag(R.id.content) as String
                    val titleString = currentView.getTag(R.id.name) as? String

                    val intent = Intent(
                        currentActivity,
                        PromotedPostDetailActivity::class.java
                    )
                    // The text is handed over through ContentStash instead of the intent, and is
                    // set before startActivity so the detail screen can read it.
                    ContentStash.setActiveTextBlob(htmlString)
                    intent.putExtra("Title", titleString)
                    intent.putExtra("EventID", activeEvent.id!!)
                    intent.putExtra("ContextEventID", activeEvent.id!!)
                    currentActivity.startActivity(intent)
                } catch (e: Exception) {
                    Timber.e(e, "Failed to open promoted post detail")
                }
            }
        } else {
            card.setOnClickListener(null)
        }
    }

    /**
     * Starts a network fetch of the selected event's details using its stored version and catch-up
     * values. The result comes back as a broadcast that DataUpdateReceiver handles, and
     * isRefreshing marks that this screen asked for it. Nothing happens when no event is selected.
     */
    private fun updateData() {
        val currentActivity = lifecycleActivity ?: return
        val activeEvent = ESApp.instance.selectedEvent

        if (activeEvent != null) {
            isRefreshing = true
            currentActivity.toast(R.string.UpdateStarted)
            ESApp.instance.fetchEventDetails(
                null,
                activeEvent.id!!,
                activeEvent.isPreview,
                activeEvent.previewCode,
                activeEvent.lastVersion,
                false,
                activeEvent.catchUpFrom,
                activeEvent.caughtUpThrough
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.dashboard, menu)
    }

    /**
     * Only the refresh item is handled here; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.refresh) {
            updateData()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * These fields are declared late but initialized at construction, before any lifecycle method
     * that uses them runs.
     */
    private val newTimelinePosts: ArrayList<PackedTimelinePost> = arrayListOf()
    private val foundProfiles = HashMap<String, SocialProfile>()
    private val receiver = DataUpdateReceiver()
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * the auto-swipe runnables run on that thread.
     */
    private val autoScrollHandler = Handler()
    private var stack2AutoScrollRunnable: Runnable? = null
    private var stack3AutoScrollRunnable: Runnable? = null
    private val userRoles = HashSet<String>()

    companion object {
        // Time between automatic swipes of a stack, in milliseconds.
        private const val AUTO_SWIPE_INTERVAL = 8000L
        // Pause after a manual drag before automatic swiping resumes, in milliseconds.
        private const val AUTO_SWIPE_COOLDOWN_INTERVAL = 30000L
    }

    /**
     * Reloads the dashboard when a requested update for the selected event finishes, or shows an
     * error toast when it fails. Broadcasts for other events, or arriving while no refresh is
     * pending, change nothing.
     */
    inner class DataUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            lifecycleActivity ?: return

            if (ESApp.instance.selectedEvent != null) {
                // A missing EventID extra reads as 0.
                val eventId = intent.getLongExtra("EventID", 0)
                val activeEventId = ESApp.instance.selectedEvent?.id

                if (activeEventId != null && eventId == activeEventId && lifecycleActivity != null && isRefreshing) {
                    val success = intent.getBooleanExtra("Success", false)
                    if (success) {
                        loadItems()
                    } else {
                        lifecycleActivity?.toast(R.string.ErrorFailedToUpdate)
                    }

                    // Cleared after either outcome, so only the first matching broadcast after a
                    // refresh is acted on.
                    isRefreshing = false
                }
            }
        }
    }
}
