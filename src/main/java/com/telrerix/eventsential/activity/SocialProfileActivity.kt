/*
 * Shows a social profile by copying four intent extras (id, UserID, EventID,
 * HideSendMessageButton) into a SocialProfileFragment's arguments under the same keys. Unlike the
 * event screens here, it extends BaseActivity and does no getContextInvalid() check before
 * building the fragment.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.SocialProfileFragment

class SocialProfileActivity: BaseActivity() {

    private var id: String? = null
    private var userId: String? = null
    private var eventId: Long = 0
    private var hideSendMessageButton: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        id = intent.getStringExtra("id")
        userId = intent.getStringExtra("UserID")
        // A missing EventID falls back to 0 and a missing button flag to false. Missing string
        // extras become null and are stored as null in the arguments.
        eventId = intent.getLongExtra("EventID", 0L)
        hideSendMessageButton = intent.getBooleanExtra("HideSendMessageButton", false)

        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, false)

        val f = SocialProfileFragment()
        val args = Bundle()
        args.putString("id", id)
        args.putString("UserID", userId)
        args.putLong("EventID", eventId)
        args.putBoolean("HideSendMessageButton", hideSendMessageButton)
        f.arguments = args
        // Every onCreate, including one after recreation, replaces the stub's content with a new
        // fragment built from the intent.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentStub, f, "SocialProfileFragment").commit()
    }

    /**
     * The home button just finishes the activity rather than navigating to a parent.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
