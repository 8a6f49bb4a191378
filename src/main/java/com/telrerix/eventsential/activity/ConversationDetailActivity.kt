/*
 * Shows one conversation in a ConversationDetailFragment placed in the fragment stub. The
 * conversation is picked by a UserID plus a TenantID or EventID from the intent. onNewIntent reads
 * the same extras again and swaps in a new fragment, so one instance can move between
 * conversations. Back and the up button both go through close(), which first opens the event or
 * organization main screen when this screen was opened from a notification.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.ConversationDetailFragment
import com.telrerix.eventsential.util.Extensions.toast
import timber.log.Timber

class ConversationDetailActivity : BaseActivity() {
    /**
     * Copied from the intent in onCreate and onNewIntent; setUpFragment and close read these
     * fields, so they must be set before either runs.
     */
    private var userId: String? = null
    private var orgId: Long = 0
    private var eventId: Long = 0
    private var fromNotification: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        //region [Open conversation details]

        userId = intent.getStringExtra("UserID")
        orgId = intent.getLongExtra("TenantID", 0L)
        eventId = intent.getLongExtra("EventID", 0L)
        fromNotification = intent.getBooleanExtra("FromNotification", false)

        // A missing UserID, or both ids equal to 0, closes the screen. The method returns after
        // finish(), so the toolbar and fragment setup below are skipped.
        if (userId.isNullOrBlank() || (orgId == 0L && eventId == 0L)) {
            Timber.e("Unable to open conversation! userId: $userId, orgId: $orgId, eventId: $eventId")
            this.toast(R.string.ErrorUnableToLoadConversation)
            finish()
            return
        }

        //endregion

        //region [Configure action bar and status bar]

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The color comes from the EventID or TenantID extra through
        // BaseActivity.getBrandingColor.
        setUpActionBar(toolbar, getBrandingColor(), false)

        //endregion

        //region [Display the detail fragment]
        setUpFragment()
        //endregion
    }

    /**
     * Reuses this screen for another conversation by replacing the fragment. setIntent is
     * called, so getIntent() and getBrandingColor see the new intent's extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        userId = intent.getStringExtra("UserID")
        orgId = intent.getLongExtra("TenantID", 0L)
        eventId = intent.getLongExtra("EventID", 0L)
        fromNotification = intent.getBooleanExtra("FromNotification", false)

        if (userId.isNullOrBlank() || (orgId == 0L && eventId == 0L)) {
            Timber.e("Unable to open conversation! userId: $userId, orgId: $orgId, eventId: $eventId")
            this.toast(R.string.ErrorUnableToLoadConversation)
            finish()
            return
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setUpActionBar(toolbar, getBrandingColor(), false)

        setUpFragment()
    }

    /**
     * Builds a new fragment from the current userId, orgId and eventId. replace removes whatever
     * the stub held, so a call from onNewIntent swaps the conversation instead of stacking it.
     */
    private fun setUpFragment() {
        val fragment = ConversationDetailFragment()
        val args = Bundle()
        args.putString("UserID", userId)
        args.putLong("TenantID", orgId)
        args.putLong("EventID", eventId)
        fragment.arguments = args

        supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentStub, fragment, "ConversationDetailFragment")
                .commit()
    }

    private fun close() {
        // Only notification launches open a parent screen; other launches just finish.
        if (fromNotification) {
            // If we were opened from a notification, open the parent tab
            if (eventId > 0) {
                val intent = Intent(this, EventMainActivity::class.java)
                // CLEAR_TOP reuses an existing main screen in the task and removes the activities
                // above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("EventID", eventId)
                // The Context extra makes BaseActivity require this event to be selected there,
                // and SelectedItemHref names the conversations entry to select.
                intent.putExtra("ContextEventID", eventId)
                intent.putExtra("SelectedItemHref", "screen://conversations")
                startActivity(intent)
            }
            else if (orgId > 0) {
                val intent = Intent(this, OrgMainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("TenantID", orgId)
                intent.putExtra("ContextTenantID", orgId)
                intent.putExtra("SelectedItemHref", "screen://conversations")
                startActivity(intent)
            }
        }
        // Runs in every case, so this screen also closes after launching a parent.
        finish()
    }

    override fun onBackPressed() {
        // Routes the system back action through close() so notification launches also get their
        // parent screen.
        this.close()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.close()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
