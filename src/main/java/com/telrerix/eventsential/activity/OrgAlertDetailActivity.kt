/*
 * Shows one organization alert. The alert ID from the intent is passed to an
 * OrgAlertDetailFragment placed in the fragment stub, and the toolbar shows the alert's title and
 * timestamp.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.OrgAlertDetailFragment
import com.telrerix.eventsential.greendao.TenantAlert

import java.text.DateFormat
import java.util.TimeZone

class OrgAlertDetailActivity : BaseActivity() {
    private var cachedAlert: TenantAlert? = null

    /**
     * Loads the alert on first access and caches it. A null result is not cached, so each later
     * access queries again. alertId must be set before the first read.
     */
    private val alert: TenantAlert?
        get() {
            if (cachedAlert == null) {
                cachedAlert = ESApp.instance.daoSession.tenantAlertDao.load(alertId)
            }
            return cachedAlert
        }

    private var alertId: Long = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fragmentstub)
        if (contextInvalid) {
            finish()
            return
        }

        alertId = intent.getLongExtra("AlertID", 0)

        val bar = setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, false)

        val fragment = OrgAlertDetailFragment()
        val b = Bundle()
        // The fragment receives the ID through its arguments under the same AlertID key.
        b.putLong("AlertID", alertId)
        fragment.arguments = b

        supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentStub, fragment, "OrgAlertDetailFragment").commit()

        if (bar != null) {
            val alert = alert
            if (alert != null) {
                bar.title = alert.title

                // Formats a medium-length date with a short time in the device's default time
                // zone.
                val df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                df.timeZone = TimeZone.getDefault()
                bar.subtitle = df.format(alert.datestamp)
            }
        }
    }

    public override fun onResume() {
        super.onResume()
        // No return is needed here, unlike in onCreate, because nothing else in this method runs
        // after the check.
        if (contextInvalid) {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
