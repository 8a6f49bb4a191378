package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.FeedFragment
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.util.Tools
import timber.log.Timber

/**
 * Shows a feed whose JSON must already be stashed in ContentStash. It closes if the context is
 * invalid or the stash is empty.
 */
class FeedActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)
        if (getContextInvalid()) {
            finish()
            return
        }
        // The feed JSON is handed over through ContentStash rather than the intent.
        if (ContentStash.getActiveFeedJson().isNullOrBlank()) {
            Timber.e("No feed JSON found!")
            finish()
            return
        }
        // A missing InfoID gives 0, which the fragment receives as is.
        val infoId = intent.getLongExtra("InfoID", 0)
        val name = intent.getStringExtra("Name")
        val fragment = FeedFragment()
        val extra = Bundle()
        extra.putLong("InfoID", infoId)
        fragment.arguments = extra
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragmentStub, fragment, "FeedFragment")
            .commit()
        val color = brandingColor
        val actionBar = setUpActionBar(findViewById(R.id.toolbar), color, false)
        //Set action-bar title
        if (actionBar != null && !name.isNullOrBlank()) {
            actionBar.title = "${Tools.fromHtml(name)}"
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
