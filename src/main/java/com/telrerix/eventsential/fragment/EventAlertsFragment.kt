package com.telrerix.eventsential.fragment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import androidx.appcompat.content.res.AppCompatResources

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.EventAlertDetailActivity
import com.telrerix.eventsential.databinding.FragmentAlertsBinding
import com.telrerix.eventsential.databinding.ListitemAlertsBinding
import com.telrerix.eventsential.greendao.dao.AlertDao
import com.telrerix.eventsential.greendao.dao.BeaconMessageDao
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
import java.util.Date
import java.util.TimeZone

import timber.log.Timber

/**
 * The selected event's announcements and beacon messages, unread first, then newest first. The event twin of
 * OrgAlertsFragment; a tap opens EventAlertDetailActivity.
 */
class EventAlertsFragment : BaseFragment() {
    private var _binding: FragmentAlertsBinding? = null
    private val binding get() = _binding!!
    private val alerts = ArrayList<GroupedListItem<AlertRow>>()
    private lateinit var receiver: AlertsUpdateReceiver
    private var showUnreadOnly = false
    private var showUnreadButton: MenuItem? = null
    private var showAllButton: MenuItem? = null
    private var unreadDrawable: Drawable? = null
    private var disclosureDrawable: Drawable? = null
    private var autoOpenItemId: Long? = null
    private var adapter: AlertsAdapter? = null

    /**
     * One row: an announcement (alertId) or a beacon message (beaconMessageId).
     */
    class AlertRow(val alertId: Long?, val beaconMessageId: Long?, val title: String?, val date: Date?, val seen: Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { autoOpenItemId = it["InResponseToAlertId"] as? Long }
        setHasOptionsMenu(true)
        receiver = AlertsUpdateReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAlertsBinding.inflate(inflater, container, false)
        binding.listView.setOnItemClickListener { _, _, position, _ ->
            alerts.getOrNull(position)?.let { openAlertDetails(it.item) }
        }
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val act = lifecycleActivity ?: return
        unreadDrawable = AppCompatResources.getDrawable(act, R.drawable.unread_normal)
        disclosureDrawable = AppCompatResources.getDrawable(act, R.drawable.ic_disclosure)
    }

    override fun onStart() {
        super.onStart()
        ESApp.instance.selectedEvent?.let { selectedEvent ->
            Analytics.logView_announcements(null, selectedEvent)
        }
    }

    override fun onResume() {
        super.onResume()
        lifecycleActivity?.registerReceiver(receiver, IntentFilter("RD_Palermo_AlertsUpdated"))
        unreadDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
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
     * Rebuilds this.alerts in place: the adapter holds this same list.
     */
    private fun loadAlerts() {
        val act = lifecycleActivity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        try {
            val alertQuery = ESApp.instance.daoSession.alertDao.queryBuilder().where(
                    AlertDao.Properties.EventId.eq(event.id),
                    AlertDao.Properties.IsActive.isNotNull,
                    AlertDao.Properties.IsActive.eq(true))
            if (showUnreadOnly) alertQuery.where(AlertDao.Properties.Seen.eq(false))
            val beaconQuery = ESApp.instance.daoSession.beaconMessageDao.queryBuilder().where(
                    BeaconMessageDao.Properties.EventId.eq(event.id))
            if (showUnreadOnly) beaconQuery.whereOr(BeaconMessageDao.Properties.IsRead.isNull, BeaconMessageDao.Properties.IsRead.eq(false))

            val rows = ArrayList<AlertRow>()
            for (a in alertQuery.list()) rows.add(AlertRow(a.id, null, a.title, a.datestamp, a.seen == true))
            for (m in beaconQuery.list()) rows.add(AlertRow(null, m.id, m.title, m.timestamp, m.isRead == true))
            rows.sortWith(compareBy<AlertRow> { it.seen }.thenByDescending { it.date?.time ?: 0L })

            alerts.clear()
            for (r in rows) alerts.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, r))
            if (alerts.size == 1) alerts.single().type = GroupedListItemType.ONLY_ITEM_IN_GROUP
            else if (alerts.size > 1) {
                alerts.first().type = GroupedListItemType.FIRST_IN_GROUP
                alerts.last().type = GroupedListItemType.LAST_IN_GROUP
            }

            if (alerts.size > 0) {
                if (adapter == null) {
                    adapter = AlertsAdapter(act, alerts)
                    binding.listView.adapter = adapter
                } else {
                    adapter!!.notifyDataSetChanged()
                }
                binding.noItems.hide()
                binding.listView.show()
                autoOpenItemIfNecessary()
            } else {
                binding.listView.hide()
                binding.noItems.show()
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught")
            lifecycleActivity?.let { it.toast(R.string.ErrorUnableToLoadNonspecific) }
        }
    }

    private fun autoOpenItemIfNecessary() {
        val id = autoOpenItemId ?: return
        val row = alerts.firstOrNull { it.item.alertId == id } ?: return
        // Cleared first, so later reloads do not reopen the same announcement.
        autoOpenItemId = null
        openAlertDetails(row.item)
    }

    private fun openAlertDetails(row: AlertRow) {
        val intent = Intent(lifecycleActivity, EventAlertDetailActivity::class.java)
        row.alertId?.let { intent.putExtra("AlertID", it) }
        row.beaconMessageId?.let { intent.putExtra("BeaconMessageID", it) }
        intent.putExtra("ContextEventID", ESApp.instance.selectedEvent?.id ?: 0L)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.alerts, menu)
        showUnreadButton = menu.findItem(R.id.showUnread)
        showAllButton = menu.findItem(R.id.showAll)
        // showUnread is visible in unread-only mode and switches back to all; showAll the reverse.
        showUnreadButton?.let { it.showIf(showUnreadOnly) }
        showAllButton?.let { it.showIf(!showUnreadOnly) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.showUnread || item.itemId == R.id.showAll) {
            showUnreadOnly = item.itemId == R.id.showAll
            showUnreadButton?.showIf(showUnreadOnly)
            showAllButton?.showIf(!showUnreadOnly)
            loadAlerts()
            lifecycleActivity?.let {
                it.toast(if (showUnreadOnly) R.string.ToastShowingUnreadItems else R.string.ToastShowingAllItems)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    inner class AlertsUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            lifecycleActivity ?: return
            val eventId = intent.getLongExtra("EventID", 0)
            if (eventId == ESApp.instance.selectedEvent?.id && intent.getBooleanExtra("Success", false)) loadAlerts()
        }
    }

    private inner class AlertsAdapter(private val ctx: Context, items: ArrayList<GroupedListItem<AlertRow>>)
        : ArrayAdapter<GroupedListItem<AlertRow>>(ctx, R.layout.listitem_alerts, items) {

        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = if (convertView == null) {
                ListitemAlertsBinding.inflate(LayoutInflater.from(ctx), parent, false).also { it.root.tag = it }
            } else {
                convertView.tag as ListitemAlertsBinding
            }
            val item = getItem(position) ?: return row.root
            val alert = item.item

            Tools.setGroupedListItemViews(item.type, row.backgroundTop, row.backgroundBottom, row.divider, row.topPadding)
            row.progress.hide()
            row.content.show()
            row.alertTitle.text = alert.title
            if (alert.date != null) {
                val df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT)
                df.timeZone = TimeZone.getDefault()
                row.alertDatestamp.text = df.format(alert.date) + " " + Tools.getTimeZoneLabel(df.timeZone, alert.date)
            } else {
                row.alertDatestamp.text = ""
            }
            row.alertImportant.hide()
            row.alertUnread.setImageDrawable(unreadDrawable)
            if (alert.seen) {
                row.alertUnread.makeInvisible()
            } else {
                row.alertUnread.show()
                row.alertUnread.setColorFilter(brandingColor)
            }
            row.selectionArrow.setImageDrawable(disclosureDrawable)
            return row.root
        }
    }
}
