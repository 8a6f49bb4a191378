package com.telrerix.eventsential.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.activity.ReportContentActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelineSnapshotLike
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotLikeDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao
import com.telrerix.eventsential.model.PackedTimelineSnapshotPost
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Tools
import timber.log.Timber

class TimelineFragment : BaseFragment() {

    private lateinit var newActivityButtonContainer: FrameLayout
    private var newActivityButtonShowing: Boolean = false

    private var adapter: TimelineAdapter? = null
    private val listItems = ArrayList<PackedTimelineSnapshotPost>()

    private var likePostTask: LikePostTask? = null
    private var unlikePostTask: UnlikePostTask? = null

    private inner class LikePostTask (private val context: Context,
                                      private val postId: String) : AsyncTask<Void, Void, NetworkResponse>() {
        override fun doInBackground(vararg params: Void?): NetworkResponse {
            if (!ESApp.instance.isOnline()) {
                // When offline, no request is made. The failed response is only logged in
                // onPostExecute, so the local like stays in the database.
                return NetworkResponse(false, -999)
            }

            val resp = ESAccountManager.likeTimelinePost(context, postId)
            return resp
        }

        override fun onPostExecute(resp: NetworkResponse?) {
            super.onPostExecute(resp)

            if (resp == null) {
                Timber.e("LikePostTask failed")
                return
            }

            if (!resp.success) {
                Timber.e("LikePostTask failed")
            }
        }
    }

    private fun likePost(postId: String) {
        val activity = getLifecycleActivity() ?: return

        val selectedEvent = ESApp.instance.selectedEvent ?: return

        // Users not approved for social features get the prompt, and nothing is changed.
        if (!ESAccountManager.isApprovedForSocialFeatures(selectedEvent.id)) {
            displayApprovalPrompt()
            return
        }

        val db = ESApp.instance.daoSession
        // A current snapshot must exist before any change is made, even though it is not used
        // afterwards.
        if (getCurrentSnapshot() == null) {
            Timber.e("Failed to like post, unable to find snapshot")
            return
        }

        try {

            // Update in memory list (first matching item only)
            for (item in listItems) {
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

            // A null likesCount counts as zero, so the first like stores 1 and a count of 4
            // becomes 5.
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

            // Checks that the fragment is still attached after the database work. The account
            // lookup still uses the activity captured at the start.
            if (getLifecycleActivity() != null) {
                val accountInfo = ESAccountManager.getAccountInfo(activity)

                if (accountInfo != null) {
                    val curUser = db.userProfileDao.load(accountInfo.id)
                    if (curUser != null) {
                        // Save like object
                        val likes = ArrayList<TimelineSnapshotLike>()
                        snapIds.forEach {
                            // A null key lets the DAO assign one. There is one like per snapshot
                            // that holds the post, all for the current user.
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

        // Local state is written and shown first, and the server is told last. The UI reflects the
        // like even if the request later fails.
        adapter?.notifyDataSetChanged()

        ESApp.instance.sendUpdateBroadcast("RD_Palermo_Timeline", null, selectedEvent.id, true)


        // Finally
        likePostAPI(postId)

    }

    private fun likePostAPI(postId: String) {
        val activity = getLifecycleActivity() ?: return
        // Only one like request runs at a time. A like made while another is still running is
        // saved locally, but its request is not sent.
        if (likePostTask == null || likePostTask!!.status != AsyncTask.Status.RUNNING) {
            likePostTask = LikePostTask(activity, postId)
            likePostTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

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

            // Like counts never go below zero. A null or 0 becomes 0, and 3 becomes 2.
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

    private fun unlikePostAPI(postId: String) {
        val activity = getLifecycleActivity() ?: return
        if (unlikePostTask == null || unlikePostTask!!.status != AsyncTask.Status.RUNNING) {
            unlikePostTask = UnlikePostTask(activity, postId)
            unlikePostTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private fun reportContent(itemId: String, type: String, authorId: String, authorName: String) {
        val activity = getLifecycleActivity() ?: return
        val i = Intent(activity, ReportContentActivity::class.java)
        i.putExtra("id", itemId)
        i.putExtra("ContentType", type)
        i.putExtra("UserID", authorId)
        i.putExtra("Name", authorName)
        startActivity(i)
    }

    private fun showNewActivityButton() {
        val activity = getLifecycleActivity() ?: return

        // This guard stops a repeated call from re-running the slide-in and resetting the click
        // listener.
        if (newActivityButtonShowing) {
            return
        }

        // The button starts 200 dp above its resting place, converted to pixels, and slides down
        // to 0.
        val yloc = (Tools.convertDipsIntoPx(activity, 200)) * -1
        newActivityButtonContainer.setOnClickListener { insertNewActivity() }

        newActivityButtonContainer.show()
        newActivityButtonShowing = true

        newActivityButtonContainer.translationY = yloc.toFloat()
        val animator = ObjectAnimator.ofFloat(newActivityButtonContainer, View.TRANSLATION_Y, yloc.toFloat(), 0.0f)
        animator.interpolator = FastOutSlowInInterpolator()
        animator.duration = 500
        animator.start()
    }

    private fun hideNewActivityButton() {
        val activity = getLifecycleActivity() ?: return

        if (!newActivityButtonShowing) {
            return
        }

        val yloc = (Tools.convertDipsIntoPx(activity, 200)) * -1
        // The listener is cleared before the slide-out, so a tap during the animation does
        // nothing.
        newActivityButtonContainer.setOnClickListener(null)

        // The button is kept visible while it slides out. It is only hidden once the animation
        // ends.
        newActivityButtonContainer.show()
        newActivityButtonShowing = false

        newActivityButtonContainer.translationY = yloc.toFloat()
        val animator = ObjectAnimator.ofFloat(newActivityButtonContainer, View.TRANSLATION_Y, 0.0f, yloc.toFloat())
        animator.interpolator = FastOutSlowInInterpolator()
        animator.duration = 500
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                // This runs only on normal end. onAnimationCancel is empty, so a cancelled
                // slide-out leaves the container visible.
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Check which request we're responding to
        when (requestCode) {
            // A post id is inserted only on RESULT_OK with a non-null "PostID" extra. Other
            // results are ignored.
            1008 -> {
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

    private enum class LoadType {
        NEW_ACTIVITY,
        LOAD_MORE,
        FULL_REFRESH
    }

    private inner class TimelineAdapter(private val ctx: Context,
                                        private val resource: Int,
                                        items: ArrayList<PackedTimelineSnapshotPost>) :
        ArrayAdapter<PackedTimelineSnapshotPost>(ctx, resource, items) {

        private val inflater: LayoutInflater
        private val event: Event?
        private val sb: StringBuilder = StringBuilder()

        /**
         * The selected event is read once, when the adapter is built. A later change of event is
         * not seen by this adapter.
         */
        init {
            event = ESApp.instance.selectedEvent
            inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        /**
         * Rows with a null or blank post id, and the load-more and old-content placeholder rows,
         * can't be clicked. Every other row can.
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
    }
}
