/*
 * Shows one alert or one beacon message in detail: a title, a date stamp in the event's display
 * time zone, and HTML content in a web view. The ids come from the fragment arguments or from the
 * setters, and onResume loads the item. Opening an unseen item marks it read and asks
 * EventMainActivity to recount unread alerts. While the fragment is resumed, a broadcast receiver
 * reloads an alert when a successful update for the selected event arrives.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.databinding.FragmentAlertdetailBinding
import com.telrerix.eventsential.greendao.Alert
import com.telrerix.eventsential.greendao.BeaconMessage
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat

import timber.log.Timber

class EventAlertDetailFragment : BaseFragment() {

    private var _binding: FragmentAlertdetailBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    /**
     * Zero means there is no item of this kind; a nonzero alertId takes priority over
     * beaconMessageId in loadDetails.
     */
    private var alertId: Long? = 0
    private var beaconMessageId: Long? = 0

    private var _alert: Alert? = null
    private var _beaconMessage: BeaconMessage? = null

    private lateinit var receiver: AlertsUpdateReceiver

    /**
     * Loads the alert from the DAO on first access and caches it; setAlertId clears the cache so
     * the next read loads it again.
     */
    private val alertItem: Alert?
        get() {
            if (_alert == null) {
                _alert = ESApp.instance.daoSession.alertDao.load(alertId)
            }
            return _alert
        }

    private val beaconMessageItem: BeaconMessage?
        get() {
            if (_beaconMessage == null) {
                _beaconMessage = ESApp.instance.daoSession.beaconMessageDao.load(beaconMessageId)
            }
            return _beaconMessage
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)

        // Bundle.getLong yields 0 for a missing key, so an absent id reads as no item.
        arguments?.let {
            alertId = it.getLong("AlertID")
            beaconMessageId = it.getLong("BeaconMessageID")
        }
        receiver = AlertsUpdateReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        _binding = FragmentAlertdetailBinding.inflate(inflater, container, false)
        binding.webView.settings.setSupportZoom(false)
        binding.webView.setBackgroundColor(Color.TRANSPARENT)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered here and unregistered in onPause, so it only reacts while the
        // fragment is resumed; the two calls must stay paired, since unregistering a receiver that
        // was never registered throws.
        lifecycleActivity?.registerReceiver(receiver, IntentFilter("RD_Palermo_AlertsUpdated"))
        if (alertId == 0L && beaconMessageId == 0L) {
            //Do nothing
        } else {
            loadDetails()
        }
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
     * Returns silently if there is no activity or selected event. The beacon branch runs only when
     * alertId is 0, and if both ids are 0 the container is hidden. When the ids are empty or a
     * load fails, a toast is shown only on phones, not in tablet mode.
     */
    fun loadDetails() {
        val activity: FragmentActivity = lifecycleActivity ?: return
        val selectedEvent: Event = ESApp.instance.getSelectedEvent() ?: return
        // Medium date with short time, set to the zone returned for the event instead of the
        // device default.
        val df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        df.timeZone = Tools.getEventDisplayTimezone(activity, selectedEvent)
        if (alertId == 0L) { //It's a beacon message
            if (beaconMessageId == 0L) { //Nothing to show; hide the view
                binding.container.hide()
                if (ESApp.instance.isTabletMode == false && lifecycleActivity != null) {
                    lifecycleActivity?.run { toast(getString(R.string.ErrorUnableToLoadItem)) }
                }
            } else {
                val beaconMessage = beaconMessageItem
                if (beaconMessage == null) {
                    Timber.e("Failed to load beacon message")
                    if (ESApp.instance.isTabletMode == false && lifecycleActivity != null) {
                        lifecycleActivity?.run { toast(getString(R.string.ErrorUnableToLoadItem)) }
                    }
                    return
                }
                binding.container.show()
                binding.title.text = beaconMessage.title
                binding.datestamp.text = df.format(beaconMessage.timestamp)
                // The content is given to the web view as HTML text with no base URL.
                binding.webView.loadDataWithBaseURL(null, beaconMessage.content, "text/html", "UTF-8", null)
                // A null flag counts as unread, so a message that was never flagged is marked read
                // on its first display.
                if (beaconMessage.isRead == null || beaconMessage.isRead == false) {
                    updateBeaconMessageReadStatus(beaconMessage.id, true)
                }
            }
        } else {
            val alert = alertItem
            if (alert == null) {
                Timber.e("Failed to load alert")
                if (!ESApp.instance.isTabletMode && lifecycleActivity != null) {
                    lifecycleActivity?.run { toast(getString(R.string.ErrorUnableToLoadItem)) }
                }
                return
            }
            binding.container.show()
            binding.title.text = alert.title
            // The formatted date and time are followed by a space and the zone label for the
            // alert's own timestamp.
            binding.datestamp.text = df.format(alert.datestamp) + " " + Tools.getTimeZoneLabel(df.timeZone, alert.datestamp)
            binding.webView.loadDataWithBaseURL(null, alert.text, "text/html", "UTF-8", null)
            // As with beacon messages, a null seen flag is treated as unseen.
            if (alert.seen == null || alert.seen == false) {
                updateAlertReadStatus(alertId, true)
            }
        }
    }

    /**
     * Replaces the id and drops the cached item; call loadDetails afterwards to refresh the view.
     */
    fun setAlertId(alertId: Long?) {
        this.alertId = alertId
        this._alert = null
    }

    fun setBeaconMessageId(beaconMessageId: Long?) {
        this.beaconMessageId = beaconMessageId
        this._beaconMessage = null
    }

    /**
     * Persists the flag through ESApp, then recounts unread alerts only when the host is
     * EventMainActivity.
     */
    private fun updateAlertReadStatus(alertId: Long?, hasSeen: Boolean) {
        ESApp.instance.updateAlertFlag(alertId, hasSeen)
        if (lifecycleActivity != null && lifecycleActivity is EventMainActivity) {
            (lifecycleActivity as? EventMainActivity)?.calculateUnreadAlerts()
        }
    }

    private fun updateBeaconMessageReadStatus(beaconMessageId: Long?, isRead: Boolean) {
        ESApp.instance.updateBeaconMessageFlag(beaconMessageId, isRead)
        if (lifecycleActivity != null && lifecycleActivity is EventMainActivity) {
            (lifecycleActivity as? EventMainActivity)?.calculateUnreadAlerts()
        }
    }

    /**
     * Only alerts are refreshed by this broadcast; a displayed beacon message is not reloaded.
     */
    inner class AlertsUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (lifecycleActivity == null) return
            //Verify that update was for the right event before reloading
            if (ESApp.instance.getSelectedEvent() != null) {
                // A missing EventID reads as 0. The reload happens only when this id equals the
                // selected event's id and the Success extra is true.
                val eventId = intent.getLongExtra("EventID", 0)
                val selectedEventId = ESApp.instance.getSelectedEvent()?.id
                if (eventId == selectedEventId) {
                    if (lifecycleActivity != null) {
                        if (intent.getBooleanExtra("Success", false)) {
                            if (alertId != 0L) {
                                loadDetails()
                            }
                        }
                    }
                }
            }
        }
    }
}
