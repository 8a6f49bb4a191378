/*
 * Shows the detail of one alert or beacon message. The two IDs arrive as intent extras and are
 * passed unchanged to an EventAlertDetailFragment placed in the layout's fragmentStub. The
 * activity itself only fills the action bar, using records fetched through the app's DAO session
 * by two lazy getters, with the alert taking precedence over the beacon message. The screen closes
 * when contextInvalid is true in onCreate or onResume, and the home action also finishes it.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.EventAlertDetailFragment
import com.telrerix.eventsential.greendao.Alert
import com.telrerix.eventsential.greendao.BeaconMessage
import java.text.DateFormat
import java.util.TimeZone

class EventAlertDetailActivity : BaseActivity() {
    private var alertId: Long = 0
    private var beaconMessageId: Long = 0
    private var _alert: Alert? = null
    /**
     * Loads on first read and caches the result. If the load yields null, the cache stays null and
     * every later read queries again, so the null check and the property reads in onCreate can
     * each hit the database.
     */
    private val alert: Alert?
        get() {
            if (_alert == null) {
                _alert = ESApp.instance.daoSession.alertDao.load(alertId)
            }
            return _alert
        }
    private var _beaconMessage: BeaconMessage? = null
    private val beaconMessage: BeaconMessage?
        get() {
            if (_beaconMessage == null) {
                _beaconMessage = ESApp.instance.daoSession.beaconMessageDao.load(beaconMessageId)
            }
            return _beaconMessage
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)
        if (contextInvalid) {
            finish()
            return
        }
        // Missing extras default to 0, and that 0 is then used as the primary key for both
        // lookups.
        alertId = intent.getLongExtra("AlertID", 0L)
        beaconMessageId = intent.getLongExtra("BeaconMessageID", 0L)
        val actionBar = setUpActionBar(findViewById(R.id.toolbar), brandingColor, false)
        val minimalExhibitorFragment = EventAlertDetailFragment()
        val bundle = Bundle()
        bundle.putLong("AlertID", alertId)
        bundle.putLong("BeaconMessageID", beaconMessageId)
        minimalExhibitorFragment.arguments = bundle
        supportFragmentManager.beginTransaction().replace(R.id.fragmentStub, minimalExhibitorFragment, "AlertDetailFragment").commit()
        if (actionBar != null) {
            if (alert != null) {
                actionBar.title = alert?.title
                // Formats a medium date with a short time, in the device's default time zone.
                val dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                dateFormatter.timeZone = TimeZone.getDefault()
                actionBar.subtitle = dateFormatter.format(alert?.datestamp)
            } else if (beaconMessage != null) {
                actionBar.title = beaconMessage?.title
                // Beacon messages get a title but no subtitle. If neither record loads, the bar
                // keeps whatever title it already had.
                actionBar.subtitle = null
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (contextInvalid) {
            finish()
            return
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
