/*
 * Shows one timeline post in detail: its author, tagged event item, text, photo, like and comment
 * controls, a row of liker avatars, and a list of comments below it. All displayed data is read
 * from the local greenDAO tables by loadPost. loadPost runs on each resume, after the one-off
 * network fetch finishes, and whenever the timeline update broadcast reports success for the
 * selected event. Liking and unliking first rewrite the local post, snapshot and like rows, then
 * send that broadcast so loadPost redraws, and only then start the API call in a background task.
 * Users who are logged out or not yet approved get the login screen or an approval prompt instead,
 * and that prompt can start a background check of approval status.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccountLoginMagicLinkActivity
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.PhotoViewerActivity
import com.telrerix.eventsential.activity.ReportContentActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.SocialLikesActivity
import com.telrerix.eventsential.activity.SocialProfileActivity
import com.telrerix.eventsential.activity.SpeakerDetailActivity
import com.telrerix.eventsential.activity.TimelineCommentComposeActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.Speaker
import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.TimelineSnapshotLike
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotLikeDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.layout.NotifyingLinearLayout
import com.telrerix.eventsential.layout.OnSizeChangedListener
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools

import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList

import timber.log.Timber

/**
 * Suppresses the inspection about split declaration and assignment, which the adapter's inflater
 * and sb fields rely on by being assigned in its init block.
 */
@Suppress("JoinDeclarationAndAssignment")
class TimelinePostDetailFragment : BaseFragment() {

    /**
     * Kept so onResume can tell whether a fetch is still running and avoid starting a second one.
     */
    private var fetchTimelinePostsTask: FetchTimelinePostsTask? = null
    /**
     * Created once in onCreate and registered only between onResume and onPause.
     */
    private lateinit var receiver: TimelineUpdateReceiver
    /**
     * Tracks registration so onPause unregisters only after onResume actually registered. onResume
     * can return before registering when there is no activity or selected event, and unregistering
     * a receiver that was never registered throws.
     */
    private var receiverRegistered = false

    private lateinit var listView: ListView

    /**
     * Refreshed in onResume from the account manager; decides which click actions the like and
     * comment buttons get and which flag icons show.
     */
    private var isLoggedIn = false
    /**
     * Stays null when logged out or when no account info is found, which makes the post and
     * comment flags show for every item.
     */
    private var myUserId: String? = null
    /**
     * Read from the "PostID" argument; loadPost does nothing while it is null or blank.
     */
    private var postId: String? = null
    /**
     * Reloaded from the database on every loadPost and written back there when its like count or
     * liked flag disagrees with the loaded like rows.
     */
    private var post: TimelinePost? = null
    /**
     * A LinkedList so the current user's like can be moved to the front with addFirst, making it
     * the first avatar in the likers row.
     */
    private val likes = LinkedList<TimelineLike>()
    /**
     * The adapter is built on this same list, so loadPost refills it in place with clear and
     * addAll, and the list view picks up the change through notifyDataSetChanged.
     */
    private val comments = ArrayList<TimelineComment>()
    private var adapter: TimelinePostAdapter? = null
    /**
     * Maps user id to profile for the author, every liker and every commenter. It is cleared at
     * the start of each loadPost and read by showLikes and by the adapter's rows.
     */
    private val socialProfiles = HashMap<String, EventUserProfile>()
    /**
     * Decides, together with isLoggedIn, whether like and comment act directly or show the
     * approval prompt; set to null when the lookup fails.
     */
    private var socialParticipation : SocialParticipation? = null

    /**
     * Header view inflated once and reused on later reloads, so the list keeps the same header
     * object across loads.
     */
    private var postContainer: LinearLayout? = null
    private lateinit var authorPhoto: AvatarLayout
    private lateinit var authorName: TextView
    private lateinit var taggedContent: TextView
    private lateinit var timestamp: TextView
    private lateinit var content: TextView
    private lateinit var photoContent: ImageView
    private lateinit var flag: ImageView
    private lateinit var interactionsTopDivider: View
    private lateinit var likeButtonContainer: LinearLayout
    private lateinit var likeLabel: TextView
    private lateinit var likeButton: ImageView
    private lateinit var likeButtonBackground: ImageView
    private lateinit var commentButtonContainer: LinearLayout
    private lateinit var commentLabel: TextView
    private lateinit var commentButton: ImageView
    private lateinit var commentButtonBackground: ImageView
    private lateinit var likeTotal: TextView
    private lateinit var likesPhotosContainer: NotifyingLinearLayout
    private lateinit var commentTotal: TextView

    /**
     * Pixel sizes read from dimension resources in onActivityCreated; the comment sizes are also
     * used for the liker avatars in showLikes.
     */
    private var postAuthorPhotoSize: Int = 0
    private var postAuthorTextSize: Int = 0
    private var commentAuthorPhotoSize: Int = 0
    private var commentAuthorTextSize: Int = 0

    /**
     * Tinted in onActivityCreated; loadPost swaps them onto the like and comment buttons to show
     * the liked and unliked states.
     */
    private var likeButtonOff: Drawable? = null
    private var likeButtonOn: Drawable? = null
    private var commentButtonOff: Drawable? = null
    private var actionBackgroundOff: Drawable? = null
    private var actionBackgroundOn: Drawable? = null

    /**
     * True by default, so a fragment created without arguments fetches from the network once;
     * onResume clears it as soon as it starts that fetch.
     */
    private var refreshContent = true
    /**
     * Fallback pixel width used to size the requested post photo until onResume measures the real
     * screen width.
     */
    private var screenWidth = 720

    /**
     * Each task field lets its starter skip creating a new task while the previous one is still
     * running.
     */
    private var likePostTask: LikePostTask? = null
    private var unlikePostTask: UnlikePostTask? = null

    /**
     * When true, the next loadPost builds a new adapter instead of notifying the existing one; it
     * is reset to false right after.
     */
    private var reinitAdapter = false
    private var checkApprovalTask: CheckApprovalTask? = null

    /* Overrides */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Process any parameters

        val bundle = arguments
        // A bundle without the "Refresh" key sets refreshContent to false, because getBoolean
        // defaults to false, so only callers that pass true get a network fetch. With no bundle at
        // all, the field keeps its default of true.
        if (bundle != null) {
            postId = bundle.getString("PostID")
            refreshContent = bundle.getBoolean("Refresh")
        }

        // Enable notifications

        receiver = TimelineUpdateReceiver()

        // No custom options menu
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Create the view
        val view = inflater.inflate(R.layout.fragment_timelinepostdetail, container, false)
        listView = view.findViewById(R.id.listView)
        return view
    }

    /**
     * Drawables and sizes are prepared here, before the loadPost in onResume uses them. Returning
     * early without an activity leaves them null or zero.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val context = lifecycleActivity ?: return
        likeButtonOff = AppCompatResources.getDrawable(context, R.drawable.timeline_like)
        // mutate gives likeButtonOn its own state, so the white filter set on it below does not
        // also recolor likeButtonOff, which comes from the same resource.
        likeButtonOn = likeButtonOff?.constantState?.newDrawable()?.mutate()
        actionBackgroundOff = AppCompatResources.getDrawable(context, R.drawable.timeline_action_background_off)
        actionBackgroundOn = AppCompatResources.getDrawable(context, R.drawable.timeline_action_background_on)
        commentButtonOff = AppCompatResources.getDrawable(context, R.drawable.timeline_comment)

        postAuthorPhotoSize = resources.getDimension(R.dimen.timeline_post_author_photo_size).toInt()
        postAuthorTextSize = resources.getDimension(R.dimen.timeline_post_author_initials_text_size).toInt()
        commentAuthorPhotoSize = resources.getDimension(R.dimen.timeline_post_comment_photo_size).toInt()
        commentAuthorTextSize = resources.getDimension(R.dimen.timeline_post_comment_initials_text_size).toInt()

        // Set the action images to be the right color
        likeButtonOff?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        // Only the liked icon is tinted white; every other action icon and both action backgrounds
        // take the branding color.
        likeButtonOn?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        commentButtonOff?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        actionBackgroundOff?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        actionBackgroundOn?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

    }

    /**
     * Registers for updates, reads the login state, starts the network fetch at most once, and
     * then draws from whatever is already stored locally.
     */
    override fun onResume() {
        super.onResume()
        val context = lifecycleActivity ?: return
        // Without a selected event the method returns before registering the receiver or loading
        // anything.
        val event = ESApp.instance.selectedEvent ?: return

        // Set up notifications

        context.registerReceiver(receiver, IntentFilter("RD_Palermo_Timeline"))
        // The receiver listens for the same action string that likePost and unlikePost broadcast,
        // so their local changes trigger a reload while the fragment is resumed.
        receiverRegistered = true

        // Get user info

        isLoggedIn = ESAccountManager.isLoggedIn(context)
        // Account info is read only when logged in, so myUserId is set only for a logged-in user
        // with stored account info.
        if (isLoggedIn) {
            ESAccountManager.getAccountInfo(context)?.let { myUserId = it.id }
        }

        // Measured on each resume and passed with the photo URL so the header photo is requested
        // at no more than the screen width.
        screenWidth = Tools.getScreenWidth(context)

        // Refresh the content using the network

        val fetchTimelinePostsAsyncTask = fetchTimelinePostsTask
        // A fetch starts only when refreshContent is still set and no earlier fetch is running.
        // Clearing the flag first means later resumes reuse local data and rely on broadcasts and
        // the fetch's own reload.
        if (refreshContent && (fetchTimelinePostsAsyncTask == null || fetchTimelinePostsAsyncTask.status != AsyncTask.Status.RUNNING)) {
            refreshContent = false

            // The event's stored timeline cursor is passed through to the API pull. When the task
            // finishes, its onPostExecute calls loadPost again, whether or not the pull succeeded.
            fetchTimelinePostsTask = FetchTimelinePostsTask(
                    ESApp.instance,
                    event.id,
                    event.socialTimelineCursor
            )
            // execute runs on AsyncTask's serial executor, unlike the like, unlike and approval
            // tasks, which use the thread pool.
            fetchTimelinePostsTask?.execute()
        }

        // Load any existing data

        loadPost()
    }

    override fun onPause() {
        if (receiverRegistered) {
            // Broadcasts sent while the fragment is paused are not received; the loadPost at the
            // end of the next onResume redraws from the database anyway.
            lifecycleActivity?.unregisterReceiver(receiver)
            receiverRegistered = false
        }
        super.onPause()
    }

    /* Methods */
    fun loadPost() {
        // Rebuilds the whole screen from local data: the post, its author, likes, comments,
        // profiles and participation record, then the header views and the comment adapter. It is
        // called from onResume, from the fetch task and from the update receiver, so every step
        // has to tolerate being run again on the same views.
        val context = lifecycleActivity ?: return
        val event = ESApp.instance.selectedEvent ?: return

        // With no post id there is nothing to query, so the screen stays as it was.
        if (postId.isNullOrBlank()) {
            return
        }

        val timelinePostDao = ESApp.instance.daoSession.timelinePostDao
        val timelineLikeDao = ESApp.instance.daoSession.timelineLikeDao
        val timelineCommentDao = ESApp.instance.daoSession.timelineCommentDao

        // Get post

        val postRecord = timelinePostDao.queryBuilder().where(TimelinePostDao.Properties.Id.eq(postId)).unique()
        // A missing post ends the load with an error toast and leaves the earlier screen content
        // untouched.
        if (postRecord == null) {
            lifecycleActivity?.toast(R.string.ErrorUnableToLoadItem)
            return
        }
        post = postRecord

        // Get post author's profile

        socialProfiles.clear()
        val authorId = post?.userId
        // The author must have a profile. Without one the load stops with a toast, after
        // socialProfiles has already been cleared.
        val authorProfile = Tools.locateEventUserProfile(ESApp.instance.daoSession, post!!.eventId, authorId!!)
        if (authorProfile == null) {
            context.toast(R.string.ErrorUnableToLoadItem)
            return
        }
        socialProfiles.put(authorProfile.profile.id, authorProfile)

        // Get likes for the post

        val likesRecords = timelineLikeDao.queryBuilder().where(TimelineLikeDao.Properties.TimelinePostId.eq(postId)).orderAsc(TimelineLikeDao.Properties.UserId).list()
        // Likes come back sorted by user id, which fixes the order of the liker avatars, apart
        // from the current user's like, which is moved to the front below.
        likes.clear()
        likes.addAll(likesRecords)

        // The stored likesCount is overwritten with the number of local like rows when it is null
        // or differs. For example, a post stored with likesCount 5 but only 3 local like rows is
        // saved back with 3.
        if (post!!.likesCount == null || post!!.likesCount != likesRecords.size) {
            post!!.likesCount = likesRecords.size
            timelinePostDao.update(post)
        }

        // Queue up the current user's like for the foreground

        var currentUserLikeRecord: TimelineLike? = null
        // Compares ids ignoring case and keeps the last matching like; nothing matches when either
        // id is null or blank.
        likes
                .filter { !myUserId.isNullOrBlank() && !it.userId.isNullOrBlank() && it.userId.equals(myUserId, true) }
                .forEach { currentUserLikeRecord = it }

        // Moving the like to index 0 makes showLikes draw the current user's avatar first and
        // openLikesList list that user first.
        currentUserLikeRecord?.let {
            likes.remove(it)
            likes.addFirst(it)
        }

        // Correct the "liked by user" value if necessary

        verifyLikedByUserStatus()

        // Get comments

        val commentsRecords = timelineCommentDao.queryBuilder().where(
                TimelineCommentDao.Properties.TimelinePostId.eq(postId),
                TimelineCommentDao.Properties.IsRemoved.notEq(true),
                TimelineCommentDao.Properties.UserId.notIn(ESAccountManager.mutedUsersList)
            ).orderDesc(TimelineCommentDao.Properties.PostedOn).list()
        // Comments are ordered newest first, leaving out removed ones and ones from users in the
        // muted list, which is read when the query is built.
        comments.clear()
        comments.addAll(commentsRecords)

        // Get social profiles of the people who liked and commented

        val userIds: MutableSet<String> = HashSet()
        // The set drops duplicates, so a user who both liked and commented is looked up only once.
        likes.forEach { userIds.add(it.userId) }
        comments.forEach { userIds.add(it.userId) }

        // Profiles found here are added next to the author's. Users without a found profile stay
        // absent from the map; showLikes then draws a blank avatar for them, and the adapter
        // leaves their comment row unbound.
        val socialProfileRecords = Tools.locateEventUserProfilesList(
                ESApp.instance.daoSession,
                post!!.eventId,
                ArrayList(userIds))
        socialProfileRecords.forEach { socialProfiles[it.profile.id] = it }

        // Get the current user's social participation record

        try {
            // The participation record is matched by event id only. unique() returns null when
            // nothing matches and throws when several rows match, and the catch turns that into
            // null.
            socialParticipation = ESApp.instance.daoSession.socialParticipationDao.queryBuilder().where(SocialParticipationDao.Properties.EventId.eq(event.id)).unique()
        } catch (e: Exception) {
            Timber.e("Social participation record was not unique!")
            socialParticipation = null
        }

        // Initialize the list

        // First, the post
        if (postContainer == null) {
            // Inflated against listView to get list layout params without attaching it; the as?
            // cast gives null if the root is not a LinearLayout.
            postContainer = layoutInflater.inflate(R.layout.listitem_timeline_post_detail, listView, false) as? LinearLayout
        }
        // A local copy so the null check can smart-cast the mutable field.
        val postContainer = postContainer

        if (postContainer != null) {

            // Get references to the elements
            authorPhoto = postContainer.findViewById(R.id.authorPhoto)
            // The view references are looked up again on each load from the reused header, so they
            // always point into the header the list shows.
            authorName = postContainer.findViewById(R.id.authorName)
            taggedContent = postContainer.findViewById(R.id.taggedContent)
            timestamp = postContainer.findViewById(R.id.timestamp)
            content = postContainer.findViewById(R.id.content)
            photoContent = postContainer.findViewById(R.id.photoContent)
            flag = postContainer.findViewById(R.id.flag)
            interactionsTopDivider = postContainer.findViewById(R.id.interactionsTopDivider)
            likeButtonContainer = postContainer.findViewById(R.id.likeButtonContainer)
            likeLabel = postContainer.findViewById(R.id.likeLabel)
            likeButton = postContainer.findViewById(R.id.likeButton)
            likeButtonBackground = postContainer.findViewById(R.id.likeButtonBackground)
            commentButtonContainer = postContainer.findViewById(R.id.commentButtonContainer)
            commentLabel = postContainer.findViewById(R.id.commentLabel)
            commentButton = postContainer.findViewById(R.id.commentButton)
            commentButtonBackground = postContainer.findViewById(R.id.commentButtonBackground)
            likeTotal = postContainer.findViewById(R.id.likeTotal)
            likesPhotosContainer = postContainer.findViewById(R.id.likesPhotosContainer)
            commentTotal = postContainer.findViewById(R.id.commentTotal)
        }

        // Populate the elements
        authorPhoto.setAvatar(authorProfile.profile.pictureUrl, authorProfile.profile.givenName, authorProfile.profile.familyName, postAuthorTextSize, brandingColor, false)
        // The author id travels in a view tag, so the listener reads the value stored on the view
        // at tap time.
        authorPhoto.setTag(R.id.userId, post!!.userId)
        authorPhoto.setOnClickListener { v ->
            val id = v.getTag(R.id.userId) as? String
            if (!id.isNullOrBlank()) {
                openProfile(id)
            }
        }

        authorName.text = "${authorProfile.profile.givenName} ${authorProfile.profile.familyName}"
        authorName.setTag(R.id.userId, post!!.userId)
        authorName.setOnClickListener { v ->
            val id = v.getTag(R.id.userId) as? String
            if (!id.isNullOrBlank()) {
                openProfile(id)
            }
        }

        // The relative time runs from the post time to now, with seconds as the smallest unit,
        // abbreviated units, and numeric dates when it falls back to a date.
        val timestampLong = post!!.postedOn.time
        val nowLong = Date().time
        timestamp.text = DateUtils.getRelativeTimeSpanString(timestampLong, nowLong,
                DateUtils.SECOND_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_NUMERIC_DATE)

        // Only a non-blank item name makes the tagged line visible and clickable; the listener
        // opens the item only for a positive id.
        if (!post!!.eventItemName.isNullOrBlank()) {
            taggedContent.text = post!!.eventItemName
            taggedContent.setTextColor(brandingColor)
            taggedContent.setTag(R.id.eventItemId, post!!.eventItemId)
            taggedContent.setOnClickListener { v ->
                val itemId = v.getTag(R.id.eventItemId) as? Long
                if (itemId != null && itemId > 0L) {
                    openEventItem(itemId)
                }
            }
            taggedContent.show()
        } else {
            taggedContent.makeInvisible()
        }

        content.showText(post!!.content)

        // The literal text "null" counts as no photo, the same as a null or blank URL.
        if (!post!!.photoUrl.isNullOrBlank() && post!!.photoUrl != "null") {
            // The URL is passed through withMaxSize with the screen width; resource drawables
            // cover loading and failure.
            PicassoHttp.getInstance(context)
                    ?.load(post!!.photoUrl.withMaxSize(screenWidth))
                    ?.error(R.drawable.image_loading_failed)
                    ?.placeholder(R.drawable.photo_loading_placeholder)
                    ?.into(photoContent)
            photoContent.setTag(R.id.url, post!!.photoUrl)
            photoContent.setOnClickListener { v ->
                val url = v.getTag(R.id.url) as? String
                if (!url.isNullOrBlank()) {
                    openPhoto(url)
                }
            }
            photoContent.show()

            // The divider above the action buttons is shown only when there is no photo.
            interactionsTopDivider.hide()
        } else {
            photoContent.hide()
            interactionsTopDivider.show()
        }

        // Likes act directly only for a logged-in user whose participation record says approved.
        // The stored liked state then decides whether the next tap calls likePost or unlikePost.
        if (isLoggedIn && socialParticipation?.isApproved == true) {
            // Like button should show as "liked" when appropriate
            if (post?.likedByUser == true) {
                likeButton.setImageDrawable(likeButtonOn)
                likeButtonBackground.setImageDrawable(actionBackgroundOn)
                // Listeners are replaced on every load. After likePost's broadcast triggers
                // loadPost, the same button is rebound so the next tap unlikes.
                likeButtonContainer.setOnClickListener { unlikePost() }
            } else {
                likeButton.setImageDrawable(likeButtonOff)
                likeButtonBackground.setImageDrawable(actionBackgroundOff)
                likeButtonContainer.setOnClickListener { likePost() }
            }
        } else {
            // Like and comment both do the same action
            likeButton.setImageDrawable(likeButtonOff)
            likeButtonBackground.setImageDrawable(actionBackgroundOff)
            // Logged-in but unapproved users get the approval prompt; logged-out users are sent to
            // the login screen with the "LikeOrComment" message type.
            likeButtonContainer.setOnClickListener {
                if (isLoggedIn) {
                    displayApprovalPrompt()
                } else {
                    openAccountSalesPitch("LikeOrComment")
                }
            }
        }
        likeLabel.setTextColor(brandingColor)

        // The comment button follows the same rule as the like button: approved users open the
        // composer, others get the prompt or the login screen.
        if (isLoggedIn && socialParticipation?.isApproved == true) {
            commentButton.setImageDrawable(commentButtonOff)
            commentButtonBackground.setImageDrawable(actionBackgroundOff)
            commentButtonContainer.setOnClickListener { openCommentActivity() }
        } else {
            // Like and comment both do the same action
            commentButton.setImageDrawable(commentButtonOff)
            commentButtonBackground.setImageDrawable(actionBackgroundOff)
            commentButtonContainer.setOnClickListener {
                if (isLoggedIn) {
                    displayApprovalPrompt()
                } else {
                    openAccountSalesPitch("LikeOrComment")
                }
            }
        }
        commentLabel.setTextColor(brandingColor)

        // The flag shows for anyone logged out, when myUserId is unknown, on another user's post,
        // and on the user's own post once that user has reported it. It is hidden only on the
        // user's own unreported post.
        val showFlagIcon = !isLoggedIn || ((myUserId == null) || (myUserId != authorId) || (post!!.hasBeenReportedByUser == true))
        flag.showIf(showFlagIcon)
        // The listener checks post at tap time because loadPost can reassign it; the report passes
        // the author name as shown in the header.
        flag.setOnClickListener { v ->
            if (post == null) {
                return@setOnClickListener
            }

            if (isLoggedIn) {
                reportContent(post!!.id, "TimelinePost", post!!.userId, "${authorProfile.profile.givenName} ${authorProfile.profile.familyName}")
            } else {
                openAccountSalesPitch("ReportContent")
            }
        }

        // Drawn once now and again whenever the likes row changes size, since showLikes cannot
        // size the row until it has been measured.
        showLikes()
        likesPhotosContainer.setOnSizeChangedListener(object : OnSizeChangedListener {
            override fun onSizeChanged(width: Int, height: Int) {
                showLikes()
            }
        })

        // Shows the number of loaded comments, which leaves out removed comments and muted users,
        // rather than a stored total.
        commentTotal.text = "${comments.size}"

        // Initialize the list

        if (adapter == null || reinitAdapter) {
            // The selected id is carried from the old adapter into the new one.
            val savedSelectedId = adapter?.selectedId
            adapter = TimelinePostAdapter(context, R.layout.listitem_timeline_comment, comments)
            adapter?.selectedId = savedSelectedId
            // The header is added before setAdapter and marked as not selectable.
            listView.addHeaderView(postContainer,null,false)
            listView.setAdapter(adapter)
            reinitAdapter = false
        } else {
            // With an existing adapter, the header is added only if the list has none, and then
            // the shared comments list is redrawn.
            if (listView.headerViewsCount == 0) {
                listView.addHeaderView(postContainer, null, false)
            }
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Makes the stored likedByUser flag on the post and on every snapshot copy of it agree with
     * whether a like row from the current user was loaded. It must run after likes is filled. The
     * check uses exact string equality, unlike the case-insensitive match in loadPost.
     */
    private fun verifyLikedByUserStatus() {
        if (post == null) {
            return
        }

        var likedByCurrentUser = false
        for (like in likes) {
            if (like.userId == myUserId) {
                likedByCurrentUser = true
                break
            }
        }

        // The likedByUser property on the timeline post object needs to be in sync with the presence of a like record with the user
        val daoSession = ESApp.instance.daoSession
        val postDao = daoSession.timelinePostDao
        val snapshotPostDao = daoSession.timelineSnapshotPostDao

        // A post marked liked without a matching like row is cleared. For example, likedByUser
        // true with no like from myUserId writes false to the post and to all of its snapshot
        // rows.
        if (post!!.likedByUser == true && !likedByCurrentUser) {
            post!!.likedByUser = false
            postDao.update(post!!)
            val snapshotPostRecords = snapshotPostDao.queryBuilder().where(TimelineSnapshotPostDao.Properties.PostId.eq(postId)).list()
            for (snapshotPost in snapshotPostRecords) {
                snapshotPost.likedByUser = false
            }
            // insertOrReplaceInTx writes all the changed snapshot rows in one transaction.
            snapshotPostDao.insertOrReplaceInTx(snapshotPostRecords)
            Timber.v("Found Like record for the current user but likedByUser was false; corrected.")
        } else if (post!!.likedByUser != true && likedByCurrentUser) {
            post!!.likedByUser = true
            postDao.update(post!!)
            val snapshotPostRecords = snapshotPostDao.queryBuilder().where(TimelineSnapshotPostDao.Properties.PostId.eq(postId)).list()
            for (snapshotPost in snapshotPostRecords) {
                snapshotPost.likedByUser = true
            }
            snapshotPostDao.insertOrReplaceInTx(snapshotPostRecords)
            Timber.v("Found no Like record for the current user but likedByUser was true; corrected.")
        }
    }

    /**
     * Fills the likes row with as many liker avatars as fit in its last measured width. When not
     * all likes fit, the last avatar becomes a "+N" count. The total label is updated before any
     * early return.
     */
    private fun showLikes() {
        val context = lifecycleActivity ?: return
        if (post == null) {
            return
        }

        // The label shows the stored likesCount, which loadPost has already aligned with the
        // number of loaded like rows.
        likeTotal.text = "${post!!.likesCount}"

        // With no likes the row is hidden and no avatars are built.
        if (likes.isEmpty()) {
            likesPhotosContainer.hide()
            return
        }

        try {
            if (likesPhotosContainer.visibility != View.VISIBLE) {
                likesPhotosContainer.show()
            }

            // Before the first measurement there is nothing to size by, so it returns; the size
            // listener set in loadPost calls again once the width is known.
            if (likesPhotosContainer.lastMeasuredWidth <= 0 || likesPhotosContainer.lastMeasuredHeight <= 0) {
                return
            }

            val margin = Tools.convertDipsIntoPx(context, 8)
            val avatarWidthWithMargin = commentAuthorPhotoSize + margin
            // Example: a 300 px row with 40 px avatars, where 8 dp comes to 16 px, gives 300 / 56
            // = 5 slots. With 8 likes that is min(5, 8) = 5 avatars; with 2 likes, only 2.
            val likerPhotosToDisplay = Math.min(likesPhotosContainer.lastMeasuredWidth / avatarWidthWithMargin, likes.size)
            // Avatar views are rebuilt only when the slot count changes; otherwise the existing
            // avatars are rebound in place below.
            if (likerPhotosToDisplay != likesPhotosContainer.childCount) {
                // We need to add or remove items
                likesPhotosContainer.removeAllViews()
                val inflater = LayoutInflater.from(context)
                for (i in 1..likerPhotosToDisplay) {
                    val avatar = inflater.inflate(R.layout.avatar, likesPhotosContainer, false) as AvatarLayout
                    // A tapped avatar with a user id tag opens that profile; the "+N" avatar has a
                    // null tag and opens the full likers list.
                    avatar.setOnClickListener { v ->
                        val avatarUserId = v.tag as? String
                        if (!avatarUserId.isNullOrBlank()) {
                            openProfile(avatarUserId)
                        } else {
                            openLikesList()
                        }
                    }
                    val layoutParams = LinearLayout.LayoutParams(commentAuthorPhotoSize, commentAuthorPhotoSize)
                    // The spacing after each avatar is set both as a right margin and as an end
                    // margin.
                    layoutParams.setMargins(0, 0, margin, 0)
                    layoutParams.marginEnd = margin
                    avatar.layoutParams = layoutParams
                    likesPhotosContainer.addView(avatar)
                }
            }

            // At this point the correct number of items are added to the container
            // Now we need to set their values

            val extraLikers = likes.size - likerPhotosToDisplay
            // The loop runs over the views actually in the container, which after the block above
            // equals likerPhotosToDisplay.
            val count = likesPhotosContainer.childCount
            var i = 0
            while (i < count) {
                val avatar = likesPhotosContainer.getChildAt(i) as? AvatarLayout
                if (avatar == null) {
                    Timber.e("Avatar at index $i was null")
                    i++
                    continue
                }

                // Example: 8 likes and 5 slots give extraLikers 3. The fifth slot shows "+4",
                // counting the liker it replaces plus the 3 who never got a slot, while slots 0 to
                // 3 show likes[0] to likes[3].
                if (extraLikers > 0 && i == (count - 1)) {
                    // If this is the last photo and we have more likers to go,
                    // make the photo a count of extra likers
                    avatar.setAvatar("+${extraLikers + 1}", 16)
                    avatar.tag = null
                } else {
                    // i stays below likerPhotosToDisplay, which is at most likes.size, so likes[i]
                    // exists.
                    val like = likes[i]
                    avatar.tag = like.userId
                    // A liker without a loaded profile still gets an avatar, set up with no
                    // picture or name.
                    val likerProfileRecord = socialProfiles[like.userId]
                    val likerProfileObject = likerProfileRecord?.profile
                    if (likerProfileObject != null) {
                        Timber.v("Loading photo url: ${likerProfileObject.pictureUrl}")
                        avatar.setAvatar(likerProfileObject.pictureUrl, likerProfileObject.givenName, likerProfileObject.familyName, commentAuthorTextSize, brandingColor, false)
                    } else {
                        avatar.setAvatar(null, null, null, commentAuthorTextSize, brandingColor, false)
                    }
                }

                i++
            }
        } catch (e: Exception) {
            // Any failure while drawing is only logged; the row keeps whatever views it had.
            Timber.e(e, "Exception caught while attempting to display liker photos")
        }
    }

    /**
     * Passes every liker's user id, in the order of likes with the current user first, to the
     * likes screen; nothing opens when there are no likes.
     */
    private fun openLikesList() {
        val context = lifecycleActivity ?: return
        if (likes.isEmpty()) {
            return
        }

        val idList: MutableList<String> = ArrayList()
        likes.forEach { idList.add(it.userId) }

        val intent = Intent(context, SocialLikesActivity::class.java)
        // The cast holds because idList was created as an ArrayList.
        intent.putStringArrayListExtra("UserID", idList as ArrayList<String>)
        startActivity(intent)
    }

    /**
     * Phones open the profile as its own activity, with the selected event as both event and
     * context event. Tablet mode replaces the detail pane with a profile fragment that receives
     * only the user id.
     */
    private fun openProfile(userId: String?) {
        val context = lifecycleActivity ?: return
        val event = ESApp.instance.selectedEvent ?: return

        if (!ESApp.instance.isTabletMode) {
            val intent = Intent(context, SocialProfileActivity::class.java)
            intent.putExtra("UserID", userId)
            intent.putExtra("EventID", event.id)
            intent.putExtra("ContextEventID", event.id)
            startActivity(intent)
        } else {
            val profileFragment = SocialProfileFragment()
            val args = Bundle()
            args.putString("UserID", userId)
            profileFragment.arguments = args
            fragmentManager
                ?.beginTransaction()
                ?.replace(R.id.detailFragmentStub, profileFragment, "SocialProfileFragment")
                ?.commit()
        }
    }

    /**
     * The same id is tried as a session, then an exhibitor, then a speaker, and the first table
     * with a row wins. For example, if id 42 exists as both a session and a speaker, the session
     * opens. An id found in none of them is logged and ignored.
     */
    private fun openEventItem(eventItemId: Long) {
        val context = lifecycleActivity ?: return
        val daoSession = ESApp.instance.daoSession

        val session = daoSession.sessionDao.load(eventItemId)
        var exhibitor: Exhibitor? = null
        var speaker: Speaker? = null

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

        // On phones the matching detail activity is started with the id under its type's key; the
        // else branch cannot be reached after the lookups above.
        if (!ESApp.instance.isTabletMode) {
            val intent = when {
                session != null -> {
                    val i = Intent(context, SessionDetailActivity::class.java)
                    i.putExtra("SessionID", eventItemId)
                    i
                }
                exhibitor != null -> {
                    val i = Intent(context, ExhibitorDetailActivity::class.java)
                    i.putExtra("ExhibitorID", eventItemId)
                    i
                }
                speaker != null -> {
                    val i = Intent(context, SpeakerDetailActivity::class.java)
                    i.putExtra("SpeakerID", eventItemId)
                    i
                }
                else -> return
            }
            startActivity(intent)
        } else {
            // In tablet mode the chosen detail fragment replaces whatever occupies the detail pane
            // and is tagged by its type.
            when {
                session != null -> {
                    val sessionFragment = SessionDetailFragment()
                    val args = Bundle()
                    args.putLong("SessionID", eventItemId)
                    sessionFragment.arguments = args
                    fragmentManager
                        ?.beginTransaction()
                        ?.replace(R.id.detailFragmentStub, sessionFragment, "SessionDetailFragment")
                        ?.commit()
                }
                exhibitor != null -> {
                    val exhibitorFragment = ExhibitorDetailFragment()
                    val args = Bundle()
                    args.putLong("ExhibitorID", eventItemId)
                    exhibitorFragment.arguments = args
                    fragmentManager
                        ?.beginTransaction()
                        ?.replace(R.id.detailFragmentStub, exhibitorFragment, "ExhibitorDetailFragment")
                        ?.commit()
                }
                speaker != null -> {
                    val speakerFragment = SpeakerDetailFragment()
                    val args = Bundle()
                    args.putLong("SpeakerID", eventItemId)
                    speakerFragment.arguments = args
                    fragmentManager
                        ?.beginTransaction()
                        ?.replace(R.id.detailFragmentStub, speakerFragment, "SpeakerDetailFragment")
                        ?.commit()
                }
            }
        }
    }

    /**
     * Opens the photo viewer with the stored photo URL, not the size-limited one loaded into the
     * header.
     */
    private fun openPhoto(url: String?) {
        val context = lifecycleActivity ?: return
        val intent = Intent(context, PhotoViewerActivity::class.java)
        intent.putExtra("URL", url)
        startActivity(intent)
    }

    /**
     * Checks approval on the stored participation record again, even though loadPost binds this
     * action only for approved users.
     */
    private fun openCommentActivity() {
        if (socialParticipation?.isApproved != true) {
            displayApprovalPrompt()
            return
        }

        val intent = Intent(lifecycleActivity, TimelineCommentComposeActivity::class.java)
        intent.putExtra("PostID", postId)
        startActivity(intent)
    }

    /**
     * The message type tells the login screen why it was opened; in this fragment it is either
     * "LikeOrComment" or "ReportContent".
     */
    private fun openAccountSalesPitch(messageType: String) {
        if (lifecycleActivity == null) {
            return
        }
        val event = ESApp.instance.selectedEvent ?: return

        val intent = Intent(lifecycleActivity, AccountLoginMagicLinkActivity::class.java)
        intent.putExtra("LoginMessage", messageType)
        intent.putExtra("EventID", event.id)
        startActivity(intent)
    }

    /**
     * The OK button and any neutral action only close the dialog; the button labeled to check
     * status is wired to the negative action and starts checkApprovalStatus. Without a fragment
     * manager, no dialog is shown.
     */
    private fun displayApprovalPrompt() {
        fragmentManager?.let {
            val dialog = MultiButtonDialogFragment.newInstance()

            val args = Bundle()
            args.putInt("iconId", 0)
            args.putString("title", getString(R.string.DialogUnapprovedTitle))
            args.putString("message", getString(R.string.DialogUnapprovedMessageTimeline))
            args.putString("yesButtonText", getString(android.R.string.ok))
            args.putString("noButtonText", getString(R.string.DialogUnapprovedCheckStatus))
            dialog.arguments = args
            dialog.setListener(object : MultiButtonDialogFragmentListener {
                override fun onNeutralActionSelected() {
                    // Do nothing
                }

                override fun onPositiveActionSelected() {
                    // Do nothing
                }

                override fun onNegativeActionSelected() {
                    checkApprovalStatus()
                }
            })
            dialog.show(it, "YesNoDialogFragment")
        }
    }

    /**
     * Only one approval check runs at a time; a request made while one is running does nothing.
     */
    private fun checkApprovalStatus() {
        val context = lifecycleActivity ?: return
        val event = ESApp.instance.selectedEvent ?: return

        val checkApprovalAsyncTask = checkApprovalTask
        if (checkApprovalAsyncTask == null || checkApprovalAsyncTask.status != AsyncTask.Status.RUNNING) {
            checkApprovalTask = CheckApprovalTask(context, event.id)
            // The thread pool lets the check run even while the fetch task is using the serial
            // executor.
            checkApprovalTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Applies a like locally first, then broadcasts and calls the API. It marks every snapshot
     * copy of the post as liked with its count raised by one, does the same to the main post,
     * writes one snapshot like row per snapshot holding the post, and writes one live like row.
     * Any exception stops before the broadcast and the API call.
     */
    private fun likePost() {
        val context = lifecycleActivity ?: return
        if (post == null) {
            return
        }
        val event = ESApp.instance.selectedEvent ?: return

        // Approval here is read from the account manager, not from the socialParticipation field
        // that loadPost uses.
        if (!ESAccountManager.isApprovedForSocialFeatures(event.id)) {
            displayApprovalPrompt()
            return
        }

        val daoSession = ESApp.instance.daoSession
        try {
            // Find and update the snapshot records for this post
            val postSnapshotDao = daoSession.timelineSnapshotPostDao
            // Snapshot ids are collected so a snapshot like row can be written for each snapshot
            // that holds this post.
            val snapshotPostIds: MutableSet<Long> = HashSet()
            val existingSnapshotPostRecords = postSnapshotDao.queryBuilder().where(TimelineSnapshotPostDao.Properties.PostId.eq(postId)).list()

            for (postSnapshotRecord in existingSnapshotPostRecords) {
                snapshotPostIds.add(postSnapshotRecord.snapshotId)
                postSnapshotRecord.likedByUser = true
                // A null count becomes 1; otherwise the count rises by one, for example from 4 to
                // 5.
                if (postSnapshotRecord.likesCount == null) {
                    postSnapshotRecord.likesCount = 1
                } else {
                    postSnapshotRecord.likesCount += 1
                }
            }
            postSnapshotDao.insertOrReplaceInTx(existingSnapshotPostRecords)

            // Update the main post's like count
            val postDao = daoSession.timelinePostDao
            val currentPostRecord = postDao.queryBuilder().where(TimelinePostDao.Properties.Id.eq(postId)).unique()
            if (currentPostRecord != null) {
                currentPostRecord.likedByUser = true
                if (currentPostRecord.likesCount == null) {
                    currentPostRecord.likesCount = 1
                } else {
                    currentPostRecord.likesCount += 1
                }
                postDao.update(currentPostRecord)
            } else {
                Timber.e("Could not find saved TimelinePost in order to like it")
            }

            // Add a record for the logged in user into the snapshot likes table
            val accountInfo = ESAccountManager.getAccountInfo(context)
            if (accountInfo != null) {
                // The user's own profile row must exist locally. Without it no like rows are
                // written, though the counts above have already been raised.
                val userProfileRecord = daoSession.userProfileDao.load(accountInfo.id)
                if (userProfileRecord != null) {
                    val snapshotLikeDao = daoSession.timelineSnapshotLikeDao
                    val snapshotLikes = ArrayList<TimelineSnapshotLike>()
                    for (snapshotId in snapshotPostIds) {
                        // One row per collected snapshot id, linking this post id with the user's
                        // profile id.
                        val snapshotLike = TimelineSnapshotLike(null, snapshotId, postId, userProfileRecord.id)
                        snapshotLikes.add(snapshotLike)
                    }
                    snapshotLikeDao.insertOrReplaceInTx(snapshotLikes)

                    // Add a current like record so the UI responds appropriately if the timeline is not reloaded before display
                    val liveLikeDao = daoSession.timelineLikeDao
                    val liveLike = TimelineLike(null, postId, userProfileRecord.id)
                    liveLikeDao.insertOrReplace(liveLike)
                }
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to like post")
            return
        }

        // Let the user know about the change
        ESApp.instance.sendUpdateBroadcast("RD_Palermo_Timeline", null, event.id, true)

        // Actually perform the API call
        likePostAPI()
    }

    /**
     * A request made while the previous like task is still running is dropped rather than queued.
     */
    private fun likePostAPI() {
        val context = lifecycleActivity ?: return
        val currentPostId = postId ?: return

        val postLikeAsyncTask = likePostTask
        if (postLikeAsyncTask == null || postLikeAsyncTask.status != AsyncTask.Status.RUNNING) {
            likePostTask = LikePostTask(context, currentPostId)
            likePostTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Undoes a like locally in the same order as likePost: it clears the snapshot and post flags,
     * lowers their counts, and deletes the user's snapshot and live like rows, then broadcasts and
     * calls the API. Any exception stops before the broadcast.
     */
    private fun unlikePost() {
        val context = lifecycleActivity ?: return
        if (post == null) {
            return
        }
        val event = ESApp.instance.selectedEvent ?: return

        if (!ESAccountManager.isApprovedForSocialFeatures(event.id)) {
            displayApprovalPrompt()
            return
        }

        val daoSession = ESApp.instance.daoSession
        try {
            // Find and update the snapshot records for this post
            val postSnapshotDao = daoSession.timelineSnapshotPostDao
            val existingSnapshotPostRecords = postSnapshotDao.queryBuilder().where(TimelineSnapshotPostDao.Properties.PostId.eq(postId)).list()
            for (postSnapshotRecord in existingSnapshotPostRecords) {
                postSnapshotRecord.likedByUser = false
                // Counts never go below zero: null or 0 becomes 0, and for example 3 becomes 2.
                if (postSnapshotRecord.likesCount != null && postSnapshotRecord.likesCount > 0) {
                    postSnapshotRecord.likesCount -= 1
                } else {
                    postSnapshotRecord.likesCount = 0
                }
            }
            postSnapshotDao.insertOrReplaceInTx(existingSnapshotPostRecords)

            // Update the main post's like count
            val postDao = daoSession.timelinePostDao
            val currentPostRecord = postDao.queryBuilder().where(TimelinePostDao.Properties.Id.eq(postId)).unique()
            if (currentPostRecord != null) {
                currentPostRecord.likedByUser = false
                if (currentPostRecord.likesCount != null && currentPostRecord.likesCount > 0) {
                    currentPostRecord.likesCount -= 1
                } else {
                    currentPostRecord.likesCount = 0
                }
                postDao.update(currentPostRecord)
            } else {
                Timber.e("Could not find saved TimelinePost in order to unlike it")
            }

            // Remove a record for the logged in user from the snapshot likes table
            val accountInfo = ESAccountManager.getAccountInfo(context)
            if (accountInfo != null) {
                // Now remove the logged in user's like record, if any,
                // from the relevant snapshot like records in the snapshot likes table
                val snapshotLikeDao = daoSession.timelineSnapshotLikeDao
                // Deletes by query, so no matching entity has to be loaded first; cached entity
                // objects that match are not detached.
                val snapshotLikeQueryBuilder = snapshotLikeDao.queryBuilder()
                snapshotLikeQueryBuilder.where(
                        TimelineSnapshotLikeDao.Properties.SnapshotPostId.eq(postId),
                        TimelineSnapshotLikeDao.Properties.UserId.eq(accountInfo.id)
                ).buildDelete().executeDeleteWithoutDetachingEntities()

                // Also remove the user's current like record, if any
                val liveLikeDao = daoSession.timelineLikeDao
                val liveLikeQueryBuilder = liveLikeDao.queryBuilder()
                liveLikeQueryBuilder.where(
                        TimelineLikeDao.Properties.TimelinePostId.eq(postId),
                        TimelineLikeDao.Properties.UserId.eq(accountInfo.id)
                ).buildDelete().executeDeleteWithoutDetachingEntities()
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to unlike post")
            return
        }

        // Let the user know about the change
        ESApp.instance.sendUpdateBroadcast("RD_Palermo_Timeline", null, event.id, true)

        // Actually perform the API call
        unlikePostAPI()
    }

    /**
     * Uses its own task field, so an unlike request can run while a like request is still in
     * flight.
     */
    private fun unlikePostAPI() {
        val context = lifecycleActivity ?: return
        val currentPostId = postId ?: return

        val postLikeAsyncTask = unlikePostTask
        if (postLikeAsyncTask == null || postLikeAsyncTask.status != AsyncTask.Status.RUNNING) {
            unlikePostTask = UnlikePostTask(context, currentPostId)
            unlikePostTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Opens the report screen with the item id, its content type ("TimelinePost" or
     * "TimelineComment" in this fragment), the author id and the display name.
     */
    private fun reportContent(itemId: String?, contentType: String, authorId: String?, authorName: String) {
        val context = lifecycleActivity ?: return
        val intent = Intent(context, ReportContentActivity::class.java)
        intent.putExtra("id", itemId)
        intent.putExtra("ContentType", contentType)
        intent.putExtra("UserID", authorId)
        intent.putExtra("Name", authorName)
        startActivity(intent)
    }

    /* Private Classes */
    private class CommentViewHolder(val photo: AvatarLayout, val content: TextView, val timestamp: TextView, val flag: ImageView)

    /**
     * Shows one row per comment. Rows are disabled so the list does not treat them as clickable,
     * while the avatar and flag inside keep their own listeners. It reads socialProfiles,
     * isLoggedIn and myUserId from the fragment each time a row is bound.
     */
    private inner class TimelinePostAdapter(private val ctx: Context, private val resource: Int, items: ArrayList<TimelineComment>) : ArrayAdapter<TimelineComment>(ctx, resource, items) {
        private val inflater: LayoutInflater
        private val sb: StringBuilder
        /**
         * Carried over by loadPost when the adapter is rebuilt.
         */
        var selectedId: String? = null

        override fun areAllItemsEnabled(): Boolean {
            return false
        }

        override fun isEnabled(position: Int): Boolean {
            return false
        }

        /**
         * Binds one comment row, reusing a recycled FrameLayout and its cached view holder when
         * possible.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val nowLong = Date().time
            val item: TimelineComment?
            try {
                // Any failure from getItem yields an empty FrameLayout instead of throwing out of
                // the list.
                item = getItem(position)
            } catch (ex: NullPointerException) {
                Timber.e(ex, "List item was null (position: $position)")
                return FrameLayout(ctx)
            } catch (ex: IndexOutOfBoundsException) {
                Timber.e(ex, "Index out of bounds")
                return FrameLayout(ctx)
            } catch (ex: Exception) {
                Timber.e(ex, "Unknown exception")
                return FrameLayout(ctx)
            }

            val rowView: FrameLayout
            var viewHolder: CommentViewHolder

            if (convertView == null) {
                // New rows wrap the inflated layout in a FrameLayout, which is why a recycled view
                // must be a FrameLayout to be reused.
                rowView = FrameLayout(context)
                inflater.inflate(resource, rowView, true)
            } else {
                val frameLayout = convertView as? FrameLayout ?: return FrameLayout(ctx)

                rowView = frameLayout
            }

            val photo: AvatarLayout
            val content: TextView
            val timestamp: TextView
            val flag: ImageView
            // The holder is cached in a view tag, so findViewById runs only once per row view.
            if (rowView.getTag(R.id.viewHolder) != null) {
                viewHolder = rowView.getTag(R.id.viewHolder) as CommentViewHolder
                photo = viewHolder.photo
                content = viewHolder.content
                timestamp = viewHolder.timestamp
                flag = viewHolder.flag
            } else {
                photo = rowView.findViewById(R.id.photo)
                content = rowView.findViewById(R.id.content)
                timestamp = rowView.findViewById(R.id.timestamp)
                flag = rowView.findViewById(R.id.flag)
                viewHolder = CommentViewHolder(photo, content, timestamp, flag)
                rowView.setTag(R.id.viewHolder, viewHolder)
            }
            // A comment whose author has no loaded profile is only logged, and the row's views are
            // left unchanged.
            if (item != null) {
                val authorProfile = socialProfiles[item.userId]
                if (authorProfile == null) {
                    Timber.e("Missing social profile ID " + item.userId)
                } else {
                    // Display the comment
                    photo.setAvatar(authorProfile.profile.pictureUrl, authorProfile.profile.givenName, authorProfile.profile.familyName, commentAuthorTextSize, brandingColor, false)
                    photo.setTag(R.id.userId, item.userId)
                    photo.setOnClickListener { v ->
                        val authorUserId = v.getTag(R.id.userId) as? String
                        if (!authorUserId.isNullOrBlank()) {
                            openProfile(authorUserId)
                        }
                    }
                    // The shared builder is reset for each row. Names and text are HTML-escaped so
                    // only the bold tags around the name act as markup; for example, a comment
                    // "a<b" by Ann Lee becomes "<b>Ann Lee:</b> a&lt;b".
                    sb.setLength(0)
                    sb.append("<b>")
                    sb.append(htmlText(authorProfile.profile.givenName))
                    sb.append(" ")
                    sb.append(htmlText(authorProfile.profile.familyName))
                    sb.append(":</b> ")
                    sb.append(htmlText(item.content))
                    content.text = Tools.fromHtml(sb.toString())
                    var timestampLong = item.postedOn.time
                    // A post time later than now is clamped to now, so the label never shows a
                    // time in the future.
                    if (timestampLong > nowLong) {
                        timestampLong = nowLong
                    }
                    timestamp.text = DateUtils.getRelativeTimeSpanString(timestampLong, nowLong,
                            DateUtils.SECOND_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_NUMERIC_DATE)
                    val commentId: String = item.id
                    val userId: String = item.userId
                    val name = "${authorProfile.profile.givenName} ${authorProfile.profile.familyName}"
                    // Flags show on other users' comments and for logged-out users. They are
                    // hidden on comments the user already reported and on the user's own comments.
                    if (!isLoggedIn || myUserId == null || myUserId != userId) {
                        if (item.hasBeenReportedByUser == true) {
                            flag.hide()
                        } else {
                            flag.show()
                        }
                    } else {
                        flag.hide()
                    }
                    // The id, user id and name are captured from this bind, and the listener is
                    // replaced on each bind, so a recycled row reports its current comment.
                    flag.setOnClickListener { v ->
                        if (isLoggedIn) {
                            reportContent(commentId, "TimelineComment", userId, name)
                        } else {
                            openAccountSalesPitch("ReportContent")
                        }
                    }
                }
            }
            return rowView
        }

        /**
         * Kotlin's toString on a null String gives "null", so a missing name or content appears as
         * that word.
         */
        private fun htmlText(value: String?): String {
            return TextUtils.htmlEncode(value.toString())
        }

        init {
            // The inflater comes from the adapter's context and is reused for every new row.
            inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            sb = StringBuilder()
        }
    }

    /* Private Subclasses */
    private inner class LikePostTask(private val context: Context, private val postId: String) : AsyncTask<Void?, Void?, NetworkResponse?>() {
        /**
         * When the app reports being offline, it returns a failed response with the offline code
         * instead of calling the API.
         */
        override fun doInBackground(vararg params: Void?): NetworkResponse? {
            return if (!ESApp.instance.isOnline) {
                // Offline
                NetworkResponse(false, -999)
            } else ESAccountManager.likeTimelinePost(context, postId)
        }

        /**
         * A failure is only logged; the local like written by likePost stays in place.
         */
        override fun onPostExecute(networkResponse: NetworkResponse?) {
            super.onPostExecute(networkResponse)

            if (networkResponse == null || !networkResponse.success) {
                // We could be out of sync now
                Timber.e("LikePostTask failed")
            }
        }
    }

    private inner class UnlikePostTask(private val context: Context, private val postId: String) : AsyncTask<Void?, Void?, NetworkResponse?>() {
        override fun doInBackground(vararg params: Void?): NetworkResponse? {
            return if (!ESApp.instance.isOnline) {
                // Offline
                NetworkResponse(false, -999)
            } else ESAccountManager.unlikeTimelinePost(context, postId)
        }

        /**
         * As with liking, a failure is only logged, and the local rows removed by unlikePost are
         * not restored.
         */
        override fun onPostExecute(networkResponse: NetworkResponse?) {
            super.onPostExecute(networkResponse)

            if (networkResponse == null || !networkResponse.success) {
                // We could be out of sync now
                Timber.e("UnlikePostTask failed")
            }
        }
    }

    /**
     * Shows a loading dialog, pulls the participation record for the event from the API, then
     * dismisses the dialog by its tag and toasts the outcome.
     */
    private inner class CheckApprovalTask internal constructor(private val ctx: Context, private val eventId: Long) : AsyncTask<Void?, Void?, NetworkResponse?>() {
        /**
         * Runs on the main thread before the pull, so the dialog is up during the network call;
         * onPostExecute finds it again by the same tag.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            fragmentManager?.let {
                val message = getString(R.string.DialogMessageCheckingApprovalStatus)
                val dialog = LoadingDialogFragment.newInstance(message)
                dialog.show(it, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg params: Void?): NetworkResponse? {
            return if (!ESApp.instance.isOnline) {
                // Offline
                NetworkResponse(false, -999)
            } else ESAccountManager.pullSocialParticipationFromAPI(ctx, eventId)
        }

        override fun onPostExecute(networkResponse: NetworkResponse?) {
            super.onPostExecute(networkResponse)

            // Dismiss any loading dialog

            val dialog = fragmentManager?.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment
            // dismissAllowingStateLoss lets the dialog close even if the fragment state has
            // already been saved.
            dialog?.dismissAllowingStateLoss()

            // Display information to the user

            when {
                networkResponse == null -> {
                    ctx.toast(R.string.ErrorServiceUnavailable)
                }
                // On success, the toast reflects isApprovedForSocialFeatures as read after the
                // pull.
                networkResponse.success -> {
                    ctx.toast(
                            if (ESAccountManager.isApprovedForSocialFeatures(eventId)) {
                                R.string.ApprovedForSocialFeatures
                            } else {
                                R.string.NotYetApprovedForSocialFeatures
                            }
                    )
                }
                else -> {
                    // Failed responses map their status code to a message; any unlisted code gets
                    // the generic service-unavailable text.
                    val messageString = when (networkResponse.statusCode) {
                        // Offline
                        -999 -> getString(R.string.ErrorNoConnection)
                        // Not logged in
                        -998 -> getString(R.string.ErrorInvalidSession)
                        // Blocked by an OS permission
                        -996 -> getString(R.string.ErrorPermissionDeniedInternet)
                        else -> getString(R.string.ErrorServiceUnavailable)
                    }
                    ctx.toast(messageString)
                }
            }
        }
    }

    /**
     * Pulls the event's timeline from the API in the background, or returns the offline response
     * without a call.
     */
    private inner class FetchTimelinePostsTask internal constructor(private val ctx: Context, private val eventId: Long, private val cursor: Long?) : AsyncTask<Void?, Void?, NetworkResponse?>() {
        override fun doInBackground(vararg params: Void?): NetworkResponse? {
            return if (!ESApp.instance.isOnline) {
                // Offline
                NetworkResponse(false, -999)
            } else ESAccountManager.pullTimelineFromAPI(ctx, eventId, null, cursor, false, null, true)
        }

        override fun onPostExecute(result: NetworkResponse?) {
            super.onPostExecute(result)
            // Reloads from the database even after a failure, so whatever is stored locally is
            // shown either way.
            loadPost()
        }

    }

    /**
     * Reloads only for broadcasts about the selected event that report success; a missing EventID
     * extra reads as 0, and a missing Success extra reads as false.
     */
    inner class TimelineUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ESApp.instance.selectedEvent != null) {
                val eventId = intent.getLongExtra("EventID", 0)
                if (eventId == ESApp.instance.selectedEvent?.id) {
                    val success = intent.getBooleanExtra("Success", false)
                    if (success) {
                        loadPost()
                    }
                }
            }
        }
    }
}
