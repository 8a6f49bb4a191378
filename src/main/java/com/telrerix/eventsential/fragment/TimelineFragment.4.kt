package com.telrerix.eventsential.fragment

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccountLoginMagicLinkActivity
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.PhotoViewerActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.SocialProfileActivity
import com.telrerix.eventsential.activity.SpeakerDetailActivity
import com.telrerix.eventsential.activity.TimelineCommentComposeActivity
import com.telrerix.eventsential.activity.TimelinePostDetailActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.Speaker
import timber.log.Timber

class TimelineFragment : BaseFragment() {

    /**
     * Next page URL used only by LOAD_MORE requests.
     */
    private var loadMoreNextPageUrl: String? = null
    /**
     * Optional event item filter for LOAD_MORE and FULL_REFRESH fetches. NEW_ACTIVITY always
     * passes null.
     */
    private var timelineEventItemId: Long? = null
    private var newActivityButtonShowing: Boolean = false
    private var checkApprovalTask: CheckApprovalTask? = null

    private enum class LoadType {
        NEW_ACTIVITY,
        LOAD_MORE,
        FULL_REFRESH
    }

    /**
     * Persists the outdated flag on the current snapshot, then syncs the new activity button with
     * it.
     */
    private fun setSnapshotOutdated(isOutdated: Boolean) {
        getCurrentSnapshot()?.let {
            it.isOutdated = isOutdated
            ESApp.getInstance().daoSession.timelineSnapshotDao.update(it)
        }

        // The button is shown only if the stored snapshot now reports outdated. With no snapshot,
        // nothing is shown even when isOutdated is true. It is hidden only when it is currently
        // showing.
        if (isOutdated && newActivityAvailable()) {
            showNewActivityButton()
        } else if (!isOutdated && newActivityButtonShowing) {
            hideNewActivityButton()
        }
    }

    private fun newActivityAvailable(): Boolean {
        val cachedSnapshot = getCurrentSnapshot()
        // isOutdated is nullable, and null counts as no new activity.
        return cachedSnapshot != null && cachedSnapshot.isOutdated != null && cachedSnapshot.isOutdated
    }

    private fun updateTimelineFromAPI(loadType: LoadType) {
        val currentActivity = lifecycleActivity ?: return
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return
        // NEW_ACTIVITY starts from the event's social timeline cursor with no event item filter.
        // LOAD_MORE pages backwards from the snapshot's oldest post timestamp and the stored next
        // page URL. FULL_REFRESH starts with no cursor.
        val task = when(loadType) {
            LoadType.NEW_ACTIVITY -> FetchTimelinePostsTask(currentActivity, selectedEvent, null, selectedEvent.socialTimelineCursor, loadType, null)
            LoadType.LOAD_MORE -> {
                val cachedSnapshot = getCurrentSnapshot()
                // Paging needs the oldest timestamp, so without a cached snapshot the load is
                // abandoned rather than restarted from the top.
                if (cachedSnapshot == null) {
                    Timber.e("Failed to load snapshot." )
                    return
                }

                FetchTimelinePostsTask(currentActivity, selectedEvent, timelineEventItemId, cachedSnapshot.oldestPostTimestamp, loadType, loadMoreNextPageUrl)
            }
            LoadType.FULL_REFRESH -> FetchTimelinePostsTask(currentActivity, selectedEvent, timelineEventItemId, null, loadType, null)
        }

        // The thread pool lets this fetch run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun openPost(postId: String) {
        val currentActivity = lifecycleActivity ?: return
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return

        // On phones each target opens its own activity. In tablet mode it replaces whatever
        // occupies the detail pane.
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

    private fun openProfile(userId: String) {
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return

        if (!ESApp.getInstance().isTabletMode) {
            val intent = Intent(lifecycleActivity, SocialProfileActivity::class.java)
            intent.putExtra("UserID", userId)
            intent.putExtra("EventID", selectedEvent.id!!)
            intent.putExtra("ContextEventID",  selectedEvent.id!!)
            startActivity(intent)
        } else {
            // An existing profile pane is reused and reloaded for the new user rather than
            // replaced.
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

    private fun openEventItem(eventItemId: Long) {
        if (lifecycleActivity == null) return

        var session: Session? = null
        var exhibitor: Exhibitor? = null
        var speaker: Speaker? = null

        // The same id is tried against sessions, then exhibitors, then speakers, and the first
        // match decides which detail screen opens. This throws if daoSession is null.
        val daoSession = ESApp.getInstance().daoSession
        session = daoSession!!.sessionDao.load(eventItemId)
        if (session == null) {
            exhibitor = daoSession.exhibitorDao.load(eventItemId)
            if (exhibitor == null) {
                speaker = daoSession.speakerDao.load(eventItemId)
                // An id found in none of the three tables is logged and ignored.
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

    private fun openPhoto(url: String) {
        val currentActivity = lifecycleActivity ?: return
        val photoIntent = Intent(currentActivity, PhotoViewerActivity::class.java)
        photoIntent.putExtra("URL", url)
        startActivity(photoIntent)
    }

    private fun openCommentActivity(postId: String) {
        val currentActivity = lifecycleActivity ?: return
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return

        // Commenting requires social approval for the selected event. Otherwise the approval
        // dialog is shown instead.
        if (!ESAccountManager.isApprovedForSocialFeatures(selectedEvent.id!!)) {
            displayApprovalPrompt()
            return
        }

        val intent = Intent(currentActivity, TimelineCommentComposeActivity::class.java)
        intent.putExtra("PostID", postId)
        // The composed comment comes back through onActivityResult under request code 1009.
        startActivityForResult(intent, 1009)
    }

    /**
     * Opens the login screen, passing the message type through so the screen can explain why an
     * account is needed.
     */
    private fun openAccountSalesPitch(messageType: String) {
        val currentActivity = lifecycleActivity ?: return
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return

        val intent = Intent(currentActivity, AccountLoginMagicLinkActivity::class.java)
        intent.putExtra("LoginMessage", messageType)
        intent.putExtra("EventID", selectedEvent.id!!)
        startActivity(intent)
    }

    private fun displayApprovalPrompt() {
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            val dialogFragment = MultiButtonDialogFragment.newInstance()
            val bundle = Bundle()
            bundle.putInt("iconId", 0)
            bundle.putString("title", getString(R.string.DialogUnapprovedTitle))
            bundle.putString("message", getString(R.string.DialogUnapprovedMessageTimeline))
            bundle.putString("yesButtonText", getString(android.R.string.ok))
            // The negative button is the "check status" action. The positive button only dismisses
            // the dialog.
            bundle.putString("noButtonText", getString(R.string.DialogUnapprovedCheckStatus))
            dialogFragment.arguments = bundle

            dialogFragment.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {

                }

                // Re-checks approval in the background. checkApprovalStatus ignores the request
                // while an earlier check is still running.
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

        // An AsyncTask can execute only once, so a finished task is replaced, but a new one is
        // never started while the previous check is still running. This stops repeated taps from
        // stacking up approval requests.
        if (checkApprovalTask == null || checkApprovalTask?.status !== AsyncTask.Status.RUNNING) {
            checkApprovalTask = CheckApprovalTask(currentActivity, selectedEvent.id!!)
            checkApprovalTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }
}
