package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.OrgMainActivity
import com.telrerix.eventsential.databinding.FragmentAlertdetailBinding
import com.telrerix.eventsential.greendao.TenantAlert
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools
import java.text.DateFormat
import java.util.TimeZone
import timber.log.Timber

class OrgAlertDetailFragment() : BaseFragment() {

    private var _binding : FragmentAlertdetailBinding? = null
    private lateinit var receiver: AlertsUpdateReceiver
    private var _alert: TenantAlert? = null
    private var alertId: Long = 0

    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!

    /**
     * Loads the alert from the DAO on first access and caches it. A failed load returns null and
     * is not cached, so every later access tries the load again. setAlertId clears the cache so
     * the next access loads the new ID.
     */
    private val alert: TenantAlert?
        get() {
            if(_alert == null)
                _alert = ESApp.getInstance().daoSession.tenantAlertDao.load(alertId)
            return _alert
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)

        val args = arguments
        if (args != null) {
            alertId = args.getLong("AlertID")
        }
        receiver = AlertsUpdateReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentAlertdetailBinding.inflate(inflater, container, false)
        binding.webView.settings.setSupportZoom(false)
        // Colour 0 makes the web view transparent, so the layout behind it shows through the alert
        // HTML.
        binding.webView.setBackgroundColor(0)
        return binding.root
    }

    override fun onResume() {
        super.onResume()

        // When this fragment is paused (and is not destroyed),
        // we want to manually register and unregister broadcast
        // receiver for updating the data.
        lifecycleActivity?.registerReceiver(receiver, IntentFilter(
                "RD_Palermo_TenantAlertsUpdated"))

        //If we have been waiting to load the detail, load it now.
        if (alertId != 0L)
            loadDetails()
    }

    /**
     * Unregisters what onResume registered, so the receiver only reloads while the fragment is
     * resumed.
     */
    override fun onPause() {
        //Unregister for broadcasts.
        lifecycleActivity?.unregisterReceiver(receiver)

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    fun loadDetails() {
        // Does nothing once detached. The broadcast receiver can call this too.
        val act = lifecycleActivity ?: return

        // Formats in the device's default zone, and the appended label is taken for that same
        // zone, so the time and its label always agree.
        val sdf = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        sdf.timeZone = TimeZone.getDefault()
        if (alertId != 0L) {
            //Initialize data.
            if (alert == null) {
                Timber.e("Failed to load alert")
                if (!ESApp.getInstance().isTabletMode) //No showing toast in tablet mode.
                    act.toast(R.string.ErrorUnableToLoadItem)
                return
            }
            binding.container.show()
            binding.title.text = alert!!.title

            binding.datestamp.text = sdf.format(alert!!.datestamp) + " " + Tools.getTimeZoneLabel(sdf.timeZone, alert!!.datestamp)
            // With a null base URL, the alert text is rendered as standalone HTML.
            binding.webView.loadDataWithBaseURL(null, alert!!.text, "text/html", "UTF-8", null)

            //Flag record as read.
            if (alert!!.seen == null || alert!!.seen == false)
                updateAlertReadStatus(alertId, true)
        } else {
            //Bad parameters specified!
            binding.container.hide()
            if (!ESApp.getInstance().isTabletMode) //No showing toast in tablet mode.
                act.toast(R.string.ErrorUnableToLoadItem)
            return
        }
    }

    /**
     * Specifies that details for the alert with the specified ID should be loaded.
     * The actual loading of that detail must occur after onResume()... this
     * method is just a setter for the alert ID to display.
     * @param id The alert ID.
     */
    fun setAlertId(id: Long) {
        // Only stores the ID. The details are loaded on the next onResume or matching broadcast.
        alertId = id
        _alert = null //Nullify to force refresh.
    }

    // Updates details about an alert in our cache and on the server, by alert ID.
    private fun updateAlertReadStatus(alertId: Long?, hasSeenAlert: Boolean?) {
        ESApp.getInstance().updateTenantAlertFlag(alertId, hasSeenAlert)

        //If org main activity is currently active, ask it to recalculate badges
        if (this.lifecycleActivity != null && this.lifecycleActivity is OrgMainActivity) {
            val orgMain = this.lifecycleActivity as? OrgMainActivity
            orgMain?.calculateAlertsBadgeCount()
        }
    }

    // This simply listens for any received broadcasts that we care about,
    // being tenant alerts of course, and if we get one we reload the data.
    inner class AlertsUpdateReceiver : BroadcastReceiver() {
        /**
         * Reloads only when the broadcast's EventID matches the selected event and Success is
         * true. A missing EventID reads as 0 and a missing Success as false.
         */
        override fun onReceive(context: Context, intent: Intent) {
            lifecycleActivity ?: return

            if (ESApp.getInstance().selectedEvent != null) {
                val eventId = intent.getLongExtra("EventID", 0)
                val selectedEventId = if(ESApp.getInstance().selectedEvent ==null) null else ESApp.getInstance().selectedEvent!!.id
                if (selectedEventId != null && eventId == selectedEventId) {
                    if (lifecycleActivity != null) {
                        //Confirm operation was successful.
                        val success = intent.getBooleanExtra("Success", false)
                        if (success) {
                            //As this is a live fragment, we should reload the details if we need to reload them.
                            if (alertId != 0L) {
                                //Reload live.
                                loadDetails()
                            }
                        }
                    }
                }
            }
        }
    }
}
