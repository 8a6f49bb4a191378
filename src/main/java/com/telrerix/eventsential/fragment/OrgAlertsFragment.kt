/*
 * Shows the selected organization's active alerts from the local greenDAO database as a grouped
 * list, filtered by the roles the user holds in that organization, and pages older alerts in from
 * the API when the user scrolls to the end. loadAlerts rebuilds the shared alerts list in place on
 * each resume, filter change, matching broadcast and finished page load, and the adapter draws
 * that same list. Reaching the bottom calls loadMoreFromAPI, which runs LoadMoreTask with the
 * oldest shown alert's timestamp as cursor; its result stores the next page URL, may switch paging
 * off, sends an update broadcast and reloads. The update receiver is registered only between
 * onResume and onPause. Tapping a row opens its details in a new activity on phones, or in a
 * detail fragment beside the list in tablet mode.
 */
package com.telrerix.eventsential.fragment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.OrgAlertDetailActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.FragmentOrgAlertsBinding
import com.telrerix.eventsential.greendao.TenantAlert
import com.telrerix.eventsential.greendao.dao.TenantAlertDao
import com.telrerix.eventsential.greendao.dao.UserRoleDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class OrgAlertsFragment : BaseFragment() {
    /**
     * Backing field for the view binding; it is null before onCreateView and after onDestroyView,
     * and reading binding in those windows throws.
     */
    private var _binding: FragmentOrgAlertsBinding? = null
    private val binding get() = _binding!!
    /**
     * Shared with the adapter, which is built once on this same list, so loadAlerts clears and
     * refills it instead of replacing it. When paging is on, its last entry is the loading row
     * rather than a real alert.
     */
    private val alerts = ArrayList<GroupedListItem<TenantAlert>>()
    private lateinit var receiver: AlertsUpdateReceiver
    /**
     * When true, loadAlerts also requires Seen to be false, so only unread alerts are listed.
     */
    private var showUnreadOnly = false
    private var showUnreadButton: MenuItem? = null
    private var showAllButton: MenuItem? = null
    private var unreadDrawable: Drawable? = null
    private var importantDrawable: Drawable? = null
    private var disclosureDrawable: Drawable? = null
    private var disclosureDrawableFilled: Drawable? = null
    /**
     * Alert id passed in the fragment arguments; it is cleared after its first successful open so
     * later reloads do not open it again.
     */
    private var autoOpenItemId: Long? = null
    /**
     * Latch that stops repeated page loads while the bottom of the list stays in view; it resets
     * once the user scrolls back above the end.
     */
    private var hasLoadedMore = false
    /**
     * Turns off both the trailing loading row and scroll-triggered paging; this class only ever
     * sets it back to false, once a page response carries no next page URL.
     */
    private var showLoadMoreIndicator = true
    private var loadMoreTask: LoadMoreTask? = null
    /**
     * Next page URL from the last response's metadata, passed to the following request along with
     * the timestamp cursor.
     */
    private var loadMoreNextPageUrl: String? = null
    private var adapter: AlertsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast gives null when the key is missing or holds something other than a Long,
        // in which case nothing is auto-opened.
        arguments?.let { autoOpenItemId = it["InResponseToAlertId"] as? Long }
        setHasOptionsMenu(true)
        receiver = AlertsUpdateReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentOrgAlertsBinding.inflate(inflater, container, false)
        binding.listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (showLoadMoreIndicator) {
                    // Before layout the list reports zero visible rows, and 0 + 0 == 0 would
                    // otherwise look like reaching the end.
                    if (visibleItemCount == 0) return
                    // Example: first visible 8, visible 4, total 12 reaches the end and loads
                    // once; after the reload grows the list to 20, 8 + 4 < 20 clears the latch so
                    // the next arrival at the end loads again.
                    if (((firstVisibleItem + visibleItemCount) == totalItemCount) && !hasLoadedMore) {
                        hasLoadedMore = true
                        loadMoreFromAPI()
                    } else if (hasLoadedMore && (firstVisibleItem + visibleItemCount) < totalItemCount) {
                        hasLoadedMore = false
                    }
                }
            }
        })
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Drawables are loaded here and tinted in onResume, before any rows are drawn from them.
        val act = lifecycleActivity ?: return
        unreadDrawable = AppCompatResources.getDrawable(act, R.drawable.unread_normal)
        importantDrawable = AppCompatResources.getDrawable(act, R.drawable.unread_urgent)
        disclosureDrawable = AppCompatResources.getDrawable(act, R.drawable.ic_disclosure)
        disclosureDrawableFilled = AppCompatResources.getDrawable(act, R.drawable.ic_disclosure_filled)
    }

    override fun onStart() {
        super.onStart()
        ESApp.instance.selectedOrg?.let { selectedOrg ->
            Analytics.logView_announcements(selectedOrg, null)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered here and unregistered in onPause, so the list only reacts to update
        // broadcasts while the fragment is in the foreground.
        lifecycleActivity?.registerReceiver(receiver, IntentFilter("RD_Palermo_TenantAlertsUpdated"))
        // Icons are tinted with brandingColor ahead of loadAlerts so the rows it produces show
        // branded icons.
        unreadDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        importantDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawableFilled?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        loadAlerts()
    }

    override fun onPause() {
        lifecycleActivity?.unregisterReceiver(receiver)
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Reads alerts for the selected organization from the database, drops those the user's roles
     * do not allow, sets each row's group position, appends the loading row if paging is on, then
     * shows the list or the empty view. Returns silently without an activity or a selected
     * organization.
     */
    private fun loadAlerts() {
        val act = lifecycleActivity ?: return
        val org = ESApp.instance.selectedOrg ?: return
        try {
            val dao = ESApp.instance.daoSession.tenantAlertDao
            // Both queries match the organization and active alerts and sort newest first by
            // Timestamp; the unread branch only adds the Seen condition.
            val q = if (showUnreadOnly) {
                dao.queryBuilder().where(
                        TenantAlertDao.Properties.TenantId.eq(org.id),
                        TenantAlertDao.Properties.IsActive.isNotNull,
                        TenantAlertDao.Properties.IsActive.eq(true),
                        TenantAlertDao.Properties.Seen.isNotNull,
                        TenantAlertDao.Properties.Seen.eq(false)
                ).orderDesc(TenantAlertDao.Properties.Timestamp)
            } else {
                dao.queryBuilder().where(
                        TenantAlertDao.Properties.TenantId.eq(org.id),
                        TenantAlertDao.Properties.IsActive.isNotNull,
                        TenantAlertDao.Properties.IsActive.eq(true)
                ).orderDesc(TenantAlertDao.Properties.Timestamp)
            }
            // Role ids the user holds in this organization, checked against each alert's access
            // requirements below.
            val userRoles = HashSet<String?>()
            val roles = ESApp.instance.daoSession.userRoleDao.queryBuilder().where(UserRoleDao.Properties.TenantId.eq(org.id)).list()
            for (ur in roles) {
                userRoles.add(ur.roleId)
            }

            val alerts = ArrayList<TenantAlert>()
            alerts.addAll(q.list())

            this.alerts.clear()
            for (a in alerts) {
                var hasAccess = true // Start out assuming they have access (the positive outcome) until proven otherwise.
                val accessRequirements: String? = a.accessRequirements
                if (accessRequirements != null) { // If there are no access requirements, everyone gets to see this item.
                    // The requirements are a JSON array of role ids. Example: ["a","b"] with user
                    // roles {"b"} grants access at index 1. Malformed JSON throws here and the
                    // catch below aborts the whole load with a toast.
                    val requiredRoles = JSONArray(accessRequirements)
                    if (requiredRoles.length() > 0) { // If requiredRoles is empty, everyone has access.
                        hasAccess = false
                        for (i in 0 until requiredRoles.length()) {
                            val thisRequiredRole: String? = Tools.optString(requiredRoles, i)
                            if (userRoles.contains(thisRequiredRole)) {
                                hasAccess = true // Access is granted because they hold one of the required roles.
                                break
                            }
                        }
                    }
                }
                // Every kept alert starts as a middle row; the first and last are corrected once
                // the filtered count is known.
                if (hasAccess) this.alerts.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, a))
            }

            // Example: three alerts become FIRST, MIDDLE, LAST; a single alert becomes
            // ONLY_ITEM_IN_GROUP.
            if (this.alerts.size == 1) this.alerts.single().type = GroupedListItemType.ONLY_ITEM_IN_GROUP
            else if (this.alerts.size > 1) {
                this.alerts.first().type = GroupedListItemType.FIRST_IN_GROUP
                this.alerts.last().type = GroupedListItemType.LAST_IN_GROUP
            }
            // An empty list shows no loading row, but paging stays on for when the list fills.
            val showIndicator = showLoadMoreIndicator && this.alerts.isNotEmpty()
            if (showIndicator) { // special item to indicate "loading more content"
                // LOAD_MORE_LONG is the id that marks the trailing loading row. The click listener
                // skips it, and the adapter draws it as a spinner. It is never stored in the database.
                val a = TenantAlert(Constants.LOAD_MORE_LONG, null, null, null, null, null, null, null, null, null, null)
                this.alerts.add(GroupedListItem(GroupedListItemType.NOT_IN_GROUP, a))
            }

            if (this.alerts.size > 0) {
                // Later loads only notify the existing adapter, since it already holds
                // this.alerts.
                if (adapter == null) {
                    adapter = AlertsAdapter(act, R.layout.listitem_alerts, this.alerts)
                    binding.listView.adapter = adapter
                } else {
                    adapter!!.notifyDataSetChanged()
                }

                // The row id comes from the view tag set in getView; the loading row's tag is
                // null, so the cast fails and the tap is ignored.
                binding.listView.setOnItemClickListener { _, view, _, _ ->
                    val id: Long = view.tag as? Long ?: return@setOnItemClickListener
                    if (id > 0 && id != Constants.LOAD_MORE_LONG) {
                        // In tablet mode the selected id is stored so getView draws the filled
                        // arrow on that row.
                        if (ESApp.instance.isTabletMode) {
                            adapter?.selectedId = id
                            adapter?.notifyDataSetChanged()
                        }
                        openAlertDetails(id)
                    }
                }
                binding.noItems.hide()
                binding.listView.show()
                // Runs after the list is filled, so the argument id can be found among the loaded
                // alerts.
                autoOpenItemIfNecessary()
            } else {
                binding.listView.hide()
                binding.noItems.show()
            }
        } catch (ex: Exception) {
            // Any failure while querying or filtering leaves the list as far as it was rebuilt and
            // only shows a generic error toast.
            Timber.e(ex, "Exception caught")
            lifecycleActivity?.let { it.toast(R.string.ErrorUnableToLoadNonspecific) }
        }
    }

    /**
     * Starts a background page load for alerts older than the oldest one shown; does nothing
     * without an activity, a selected organization or loaded rows.
     */
    private fun loadMoreFromAPI() {
        val act = lifecycleActivity ?: return
        val org = ESApp.instance.selectedOrg ?: return
        if (alerts.isEmpty()) return
        // A single entry would be only the loading row or only one alert, leaving no oldest alert
        // to use as the cursor.
        if (alerts.size == 1) {
            Timber.e("Unexpected state: list contained one item.")
            return
        }
        // The list is newest first and ends with the loading row, so the second-to-last entry is
        // the oldest real alert. Example: four entries give index 2.
        val item = alerts[alerts.size - 2]
        // A null or zero timestamp gives no usable cursor, so no request is sent.
        if ((item.item.timestamp ?: 0L) == 0L) {
            Timber.e("Could not load more alerts; cursor is invalid.")
            return
        }
        // org.id!! throws if the selected organization has no id; the task runs on the shared
        // thread pool executor.
        loadMoreTask = LoadMoreTask(act, org.id!!, item.item.timestamp, loadMoreNextPageUrl)
        loadMoreTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun autoOpenItemIfNecessary() {
        if (autoOpenItemId == null) return
        try {
            for (item in alerts) {
                val id = item.item.id
                if (id != null && id == autoOpenItemId) {
                    val idToOpen = autoOpenItemId
                    // Cleared before opening, so a later reload, such as onResume after returning
                    // from the detail screen, does not open it again.
                    autoOpenItemId = null
                    openAlertDetails(idToOpen!!)
                    break
                }
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to auto-open item ID $autoOpenItemId")
        }
    }

    private fun openAlertDetails(id: Long) {
        // Phones start the detail activity with the id as the AlertID extra; tablet mode reuses
        // the detail fragment found by its tag.
        if (!ESApp.instance.isTabletMode) {
            val intent = Intent(lifecycleActivity, OrgAlertDetailActivity::class.java)
            intent.putExtra("AlertID", id)
            startActivity(intent)
        } else { // Tablet mode
            var f = fragmentManager?.findFragmentByTag("OrgAlertDetailFragment") as? OrgAlertDetailFragment
            // With no detail fragment yet, one is created with the id in its arguments and placed
            // in the detail stub.
            if (f == null) {
                f = OrgAlertDetailFragment()
                val args = Bundle()
                args.putLong("AlertID", id)
                f.arguments = args
                fragmentManager
                        ?.beginTransaction()
                        ?.replace(R.id.detailFragmentStub, f, "OrgAlertDetailFragment")
                        ?.commit()
            } else {
                // An existing detail fragment is given the new id and reloaded in place instead of
                // being replaced.
                f.setAlertId(id)
                f.loadDetails()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.alerts, menu)
        showUnreadButton = menu.findItem(R.id.showUnread)
        showAllButton = menu.findItem(R.id.showAll)
        // Each item is shown in only one mode: showUnread while showUnreadOnly is true, showAll
        // otherwise.
        showUnreadButton?.let { it.showIf(showUnreadOnly) }
        showAllButton?.let { it.showIf(!showUnreadOnly) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Selecting showUnread switches back to all alerts and selecting showAll switches to
        // unread only; each swaps which item is visible and enabled, reloads and toasts the new
        // mode.
        if (item.itemId == R.id.showUnread) {
            showUnreadOnly = false
            showUnreadButton?.isVisible = false
            showUnreadButton?.isEnabled = false
            showAllButton?.isVisible = true
            showAllButton?.isEnabled = true
            loadAlerts()
            lifecycleActivity?.let { it.toast(R.string.ToastShowingAllItems) }
        } else if (item.itemId == R.id.showAll) {
            showUnreadOnly = true
            showUnreadButton?.isVisible = true
            showUnreadButton?.isEnabled = true
            showAllButton?.isVisible = false
            showAllButton?.isEnabled = false
            loadAlerts()
            lifecycleActivity?.let { it.toast(R.string.ToastShowingUnreadItems) }
        }
        // The menu result from the base class is returned for both items.
        return super.onOptionsItemSelected(item)
    }

    inner class AlertsUpdateReceiver: BroadcastReceiver() {
        /**
         * Reloads only when the broadcast is for the currently selected organization and reports
         * success; without an attached activity it is ignored.
         */
        override fun onReceive(context: Context, intent: Intent) {
            lifecycleActivity ?: return
            if (ESApp.instance.selectedOrg != null) {
                val tenantId = intent.getLongExtra("TenantID", 0)
                if (tenantId == ESApp.instance.selectedOrg?.id && intent.getBooleanExtra("Success", false)) loadAlerts()
            }
        }
    }

    /**
     * Caches a row's child views under the R.id.viewHolder tag key, kept apart from the plain tag,
     * which holds the alert id.
     */
    private class AlertsViewHolder(
            val content: RelativeLayout,
            val unread: ImageView,
            val important: ImageView,
            val arrow: ImageView,
            val title: TextView,
            val details: TextView,
            val backgroundTop: View,
            val backgroundBottom: View,
            val divider: View,
            val topPadding: View,
            val loading: ProgressBar
    )

    /**
     * Fetches one page of older announcements for a tenant, using the timestamp cursor and the
     * stored next page URL, then updates paging state on the main thread.
     */
    private inner class LoadMoreTask(
            val context: Context,
            val tenantId: Long,
            val cursor: Long?,
            val explicitUrl: String?
    ) : AsyncTask<Void, Void, NetworkResponse>() {
        override fun doInBackground(vararg voids: Void): NetworkResponse {
            // Offline, no request is made and a failed response with code -999 is returned, which
            // onPostExecute just logs.
            return if (!ESApp.instance.isOnline) {
                NetworkResponse(false, -999)
            } else {
                ESAccountManager.pullOrganizationAnnouncementsFromAPI(context, tenantId, cursor, explicitUrl)
            }
        }
        override fun onPostExecute(resp: NetworkResponse?) {
            super.onPostExecute(resp)
            try {
                // On failure the paging state is left as it was and the list is not reloaded.
                if (resp == null || !resp.success) {
                    Timber.e("LoadMoreAlertsTask failed")
                    return
                }
                try {
                    // The next page URL is read from the response's metadata object; any parse
                    // failure leaves it null.
                    val pagination = JSONObject(resp.data as String?).optJSONObject("metadata")
                    loadMoreNextPageUrl = pagination?.let { Tools.optString(pagination, "nextPageURL") }
                } catch (ex: Exception) {
                    Timber.e(ex, "Failed to parse JSON response")
                    loadMoreNextPageUrl = null
                }
                // A null or blank next page URL ends paging, so the next reload drops the loading
                // row and scrolling no longer triggers loads.
                if (loadMoreNextPageUrl == null || loadMoreNextPageUrl!!.isBlank()) showLoadMoreIndicator = false
                ESApp.instance.sendUpdateBroadcast("RD_Palermo_TenantAlertsUpdated", tenantId, null, true)
                // Reloads from the database so the list reflects the new paging state.
                loadAlerts()
            } catch (ex: Exception) {
                Timber.e(ex, "Exception caught in LoadMoreTask.onPostExecute()")
            }
        }
    }

    private inner class AlertsAdapter(private val ctx: Context, private val resource: Int, items: ArrayList<GroupedListItem<TenantAlert>>) : ArrayAdapter<GroupedListItem<TenantAlert>>(ctx, resource, items) {
        private val inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Starts at -1, which matches no positive alert id, so no row shows the filled arrow until
         * a tablet-mode tap sets it.
         */
        var selectedId: Long? = -1L

        /**
         * Falls back to an empty layout when the item cannot be read or a recycled view has an
         * unexpected type.
         */
        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item: GroupedListItem<TenantAlert>?
            val alert: TenantAlert?
            try {
                item = getItem(position)
                alert = item?.item
            } catch (ex: NullPointerException) {
                Timber.e(ex, "List item was null (position: $position)")
                return RelativeLayout(ctx)
            } catch (ex: IndexOutOfBoundsException) {
                Timber.e(ex, "Index out of bounds")
                return RelativeLayout(ctx)
            } catch (ex: Exception) {
                Timber.e(ex, "Unknown exception")
                return RelativeLayout(ctx)
            }

            // New rows inflate the layout into a LinearLayout wrapper; a recycled view that is not
            // a LinearLayout is replaced by an empty one.
            val view: LinearLayout = if (convertView == null) {
                val v = LinearLayout(context)
                inflater.inflate(resource, v, true)
                v
            } else {
                convertView as? LinearLayout ?: return LinearLayout(ctx)
            }

            if (item == null || alert == null) return view

            val holder: AlertsViewHolder
            val content: RelativeLayout
            val unread: ImageView
            val important: ImageView
            val title: TextView
            val details: TextView
            val arrow: ImageView
            val backgroundTop: View
            val backgroundBottom: View
            val divider: View
            val topPadding: View
            val loading: ProgressBar

            // A recycled row reuses its cached children; a new row looks them up once and stores
            // the holder for later reuse.
            if (view.getTag(R.id.viewHolder) != null) {
                holder = view.getTag(R.id.viewHolder) as AlertsViewHolder
                content = holder.content
                unread = holder.unread
                important = holder.important
                title = holder.title
                details = holder.details
                arrow = holder.arrow
                backgroundTop = holder.backgroundTop
                backgroundBottom = holder.backgroundBottom
                divider = holder.divider
                topPadding = holder.topPadding
                loading = holder.loading
            } else {
                content = view.findViewById(R.id.content)
                unread = view.findViewById(R.id.alertUnread)
                important = view.findViewById(R.id.alertImportant)
                title = view.findViewById(R.id.alertTitle)
                details = view.findViewById(R.id.alertDatestamp)
                arrow = view.findViewById(R.id.selectionArrow)
                backgroundTop = view.findViewById(R.id.backgroundTop)
                backgroundBottom = view.findViewById(R.id.backgroundBottom)
                divider = view.findViewById(R.id.divider)
                topPadding = view.findViewById(R.id.topPadding)
                loading = view.findViewById(R.id.progress)
                holder = AlertsViewHolder(content, unread, important, arrow, title, details, backgroundTop, backgroundBottom, divider, topPadding, loading)
                view.setTag(R.id.viewHolder, holder)
            }

            // Applies the row's group position, so only the ends of the group get their top or
            // bottom backgrounds.
            Tools.setGroupedListItemViews(item.type, holder.backgroundTop, holder.backgroundBottom, holder.divider, holder.topPadding)
            unread.setImageDrawable(unreadDrawable)
            important.setImageDrawable(importantDrawable)

            // The loading row shows a branded spinner and hides the content; its tag is cleared so
            // the click listener ignores it.
            if (alert.id != null && alert.id == Constants.LOAD_MORE_LONG) {
                loading.show()
                loading.indeterminateTintList = ColorStateList.valueOf(brandingColor)
                content.hide()
                view.tag = null
                return view
            }

            loading.hide()
            content.show()
            title.text = alert.title
            // A formatter is built per row, showing the full date and short time in the device
            // time zone followed by a zone label.
            val df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT)
            df.timeZone = TimeZone.getDefault()
            details.text = df.format(alert.datestamp) + " " + Tools.getTimeZoneLabel(df.timeZone, alert.datestamp)

            // Seen alerts hide both markers, keeping the unread dot's space; unseen urgent alerts
            // show the important marker; other unseen alerts show the unread dot, both tinted with
            // brandingColor.
            if (true == alert.seen) {
                unread.makeInvisible()
                important.hide()
            } else if (true == alert.isUrgent) {
                important.show()
                important.setColorFilter(brandingColor)
                unread.hide()
            } else {
                unread.show()
                unread.setColorFilter(brandingColor)
                important.hide()
            }

            // Show either the normal arrow or the filled-in arrow based on whether or not this item has been "selected".
            if (ESApp.instance.isTabletMode && alert.id == selectedId) {
                arrow.setImageDrawable(disclosureDrawableFilled)
            } else {
                arrow.setImageDrawable(disclosureDrawable)
            }

            // The click listener reads this id to open the alert's details.
            view.tag = alert.id
            return view
        }
    }
}
