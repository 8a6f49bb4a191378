package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.FeedItemDetailFragment
import com.telrerix.eventsential.model.ContentStash
import timber.log.Timber

/**
 * Shows the feed item stashed in ContentStash. It closes if the context is invalid or no item is
 * stashed.
 */
class FeedItemDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)
        if (getContextInvalid()) {
            finish()
            return
        }
        // The feed item is handed over through ContentStash rather than the intent.
        val item = ContentStash.getActiveFeedItem()
        if (item == null) {
            Timber.e("No feed item found!")
            finish()
            return
        }
        val color = brandingColor
        val actionBar = setUpActionBar(findViewById(R.id.toolbar), color, false)
        val fragment = FeedItemDetailFragment()
        // The item is set directly on the fragment rather than through its arguments bundle.
        fragment.item = item
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragmentStub, fragment, "FeedItemDetailFragment")
            .commit()
        //Set action-bar title
        if (actionBar != null) {
            // The title comes from the stashed item, not from the intent.
            actionBar.title = item.title
        }
    }


    override fun onResume() {
        super.onResume()
        //Assure that the context is valid when this activity is re-opened
        if (getContextInvalid()) {
            finish()
        }
    }


    //ActionBar Navigation - Respond when a menu option is selected.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
