/*
 * Shows one custom list item, chosen by the id extra, in a CustomContentDetailFragment and uses
 * the item's name as the toolbar title. It depends on BaseActivity's context check and stops its
 * own setup when that check has already failed.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.CustomContentDetailFragment
import com.telrerix.eventsential.greendao.CustomListItem

class CustomListDetailActivity : BaseActivity() {
    private var itemId = 0L
    /**
     * Backing field for item; a null load result is not kept, so a missing row is queried again on
     * each read.
     */
    private var _item: CustomListItem? = null
    private val item: CustomListItem?
        get() {
            if (_item == null) {
                // Loads by the current itemId, so item must not be read before onCreate assigns
                // it.
                _item = ESApp.instance.daoSession.customListItemDao.load(itemId)
            }
            return _item
        }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        // Close if the org/event context is invalid
        if (this.contextInvalid) {
            // BaseActivity.onCreate may already have called finish(); returning here stops
            // fragment setup on a finishing screen.
            finish()
            return
        }

        // Get details the calling activity passed to us and configure this activity
        itemId = intent.getLongExtra("id", 0L)

        // Configure action bar and status bar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val actionBar = this.setUpActionBar(toolbar, this.getBrandingColor(), false)

        // Display the detail fragment
        val fragment = CustomContentDetailFragment()
        val args = Bundle()
        args.putLong("id", itemId)
        fragment.arguments = args

        supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentStub, fragment, "CustomListDetailFragment")
                .commit()

        // Display the correct title
        if (actionBar != null) {
            // The title stays unset when there is no action bar or no row for the id.
            val item = item
            if (item != null) {
                actionBar.title = item.name
            }
        }
    }

    public override fun onResume() {
        super.onResume()

        // Close if the org/event context is invalid
        if (this.contextInvalid) {
            // Mirrors the onCreate check so any resume work added below is skipped once the
            // context has failed.
            finish()
            return
        }
    }

    public override fun onPause() {
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up simply finishes, with no parent screen opened.
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
