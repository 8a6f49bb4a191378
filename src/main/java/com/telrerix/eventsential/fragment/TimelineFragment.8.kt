package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.model.PackedTimelinePostSet
import com.telrerix.eventsential.model.PackedTimelineSnapshotPost
import com.telrerix.eventsential.util.Extensions
import timber.log.Timber

// This file shows part of the TimelineFragment class: the background tasks that fetch,
// like, unlike and check approval of timeline posts, and the broadcast receiver that
// reacts to timeline updates. The class's other members are declared elsewhere and are
// listed here with the ones this part uses:
// private fun insertOlderActivity(posts: Collection<PackedTimelinePost>)
// private fun createAndLoadSnapshot(ignoreDiscontinuities: Boolean)
// private fun newActivityAvailable(): Boolean
// private fun showNewActivityButton()
// private inner class TimelineAdapter : ArrayAdapter<PackedTimelineSnapshotPost>
class TimelineFragment : BaseFragment() {

    private var loadMoreNextPageUrl: String? = null

    private lateinit var refresh: SwipeRefreshLayout

    private var showLoadMoreIndicator = true

    private var pageSize = 40

    /**
     * Fetches one page of posts. The LOAD_MORE and NEW_ACTIVITY flags sent to the API come from
     * loadType, and a FULL_REFRESH sends neither.
     */
    private inner class FetchTimelinePostsTask(private val context: Context, private val event: Event, private val eventItemId: Long?, private val cursor: Long?, private val loadType: LoadType, private val explicitUrl: String?) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg voids: Void): NetworkResponse? {
            // -999: device is offline
            return if (!ESApp.instance.isOnline) {
                // -999 is the offline code that CheckApprovalTask turns into the no-connection
                // message.
                NetworkResponse(false, -999)
            } else ESAccountManager.pullTimelineFromAPI(context, event.id, eventItemId, cursor, loadType === LoadType.LOAD_MORE, explicitUrl, loadType === LoadType.NEW_ACTIVITY)

        }

        override fun onPostExecute(resp: NetworkResponse?) {
            super.onPostExecute(resp)
            // Any exception while applying the result is logged and not rethrown.
            try {
                // The spinner stops for every outcome, before any early return below.
                refresh.isRefreshing = false
                if (resp != null && resp.success) {
                    // A successful response whose data is not a PackedTimelinePostSet is dropped
                    // without a log entry.
                    val set = resp.data as? PackedTimelinePostSet
                            ?: return

                    // Any positive page size in the response switches to the event's configured
                    // page size. A missing size counts as 0 and keeps the current value.
                    if (set.pageSize ?: 0 > 0) {
                        pageSize = event.socialTimelinePageSize
                    }

                    // Results are merged only into a list that already has items. An empty list or
                    // a full refresh rebuilds the snapshot instead.
                    if (listItems.isNotEmpty() && loadType !== LoadType.FULL_REFRESH) {
                        if (loadType === LoadType.LOAD_MORE) {
                            // Cleared first so that a missing or blank next URL ends paging rather
                            // than leaving the previous URL in place.
                            loadMoreNextPageUrl = null
                            if (!set.nextPageUrl.isNullOrBlank()) {
                                loadMoreNextPageUrl = set.nextPageUrl
                            }
                            // An empty older page means there is nothing left, so the trailing
                            // load-more placeholder row is removed and not shown again.
                            if (set.posts == null || set.posts.isEmpty()) {
                                showLoadMoreIndicator = false
                                if (listItems.isNotEmpty()) {
                                    val last = listItems[listItems.size - 1]
                                    // Only the sentinel row is removed; a real post in last place
                                    // stays.
                                    if (last.post?.postId == "__ID_LOAD_MORE") {
                                        listItems.removeAt(listItems.size - 1)
                                        adapter?.notifyDataSetChanged()
                                    }
                                }
                            } else {
                                insertOlderActivity(set.posts)
                            }
                        } else if (loadType === LoadType.NEW_ACTIVITY) {
                            // New activity is not merged here. The user is offered a button and
                            // the list stays as it is.
                            if (newActivityAvailable()) {
                                showNewActivityButton()
                            }
                        }
                    } else {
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

    private inner class LikePostTask(private val context: Context, private val postId: String) : AsyncTask<Void, Void, NetworkResponse>() {

        /**
         * Like and unlike failures are only logged, and the list is not changed here.
         */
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

    private inner class CheckApprovalTask(private val ctx: Context, private val eventId: Long) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // Skipped when fragmentManager is null. The tag lets onPostExecute find this dialog
            // again.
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
            super.onPostExecute(resp)

            (fragmentManager?.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment)?.dismissAllowingStateLoss()

            // The dialog is dismissed first, whatever the outcome. Allowing state loss keeps the
            // dismissal from throwing after state has been saved.
            if (resp != null && resp.success) {
                if (ESAccountManager.isApprovedForSocialFeatures(eventId)) {
                    Extensions.toast(ctx, R.string.ApprovedForSocialFeatures)
                } else {
                    Extensions.toast(ctx, R.string.NotYetApprovedForSocialFeatures)
                }
            } else if (resp != null) {
                // -999: offline, -998: not logged in, -996: blocked by OS permission
                Extensions.toast(ctx, when (resp.statusCode) {
                    -999 -> getString(R.string.ErrorNoConnection)
                    -998 -> getString(R.string.ErrorInvalidSession)
                    -996 -> getString(R.string.ErrorPermissionDeniedInternet)
                    else -> getString(R.string.ErrorServiceUnavailable)
                })
            } else {
                // A null response gets the generic service message.
                Extensions.toast(ctx, R.string.ErrorServiceUnavailable)
            }
        }
    }

    // Misc

    private val listItems = ArrayList<PackedTimelineSnapshotPost>()

    private var adapter: TimelineAdapter? = null

    private enum class LoadType {
        NEW_ACTIVITY, LOAD_MORE, FULL_REFRESH
    }

    inner class TimelineUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ESApp.instance.selectedEvent == null) {
                return
            }

            // A missing extra reads as 0, so it matches only a selected event whose id is 0.
            val eventId = intent.getLongExtra("EventID", 0)
            if (eventId == ESApp.instance.selectedEvent?.id) {
                // The button is shown only while the fragment is attached to an activity.
                if (lifecycleActivity != null) {
                    if (newActivityAvailable()) {
                        showNewActivityButton()
                    }
                }
            }
        }
    }
}
