/*
 * Hosts ExhibitorDetailFragment for the exhibitor named by the "ExhibitorID" extra, passing the id
 * on in the fragment's arguments. The action bar shows the exhibitor's name as title and a booth
 * label as subtitle. getContextInvalid is checked in onCreate and again in onResume, and the
 * activity finishes whenever it reports true. Up simply finishes.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.ExhibitorDetailFragment
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.util.EventTerminologyHelper

class ExhibitorDetailActivity : EventBaseActivity() {

    private var exhibitorId: Long = 0
    private var _exhibitor: Exhibitor? = null
    /**
     * Cached after the first successful DAO load; exhibitorId must be read from the intent before
     * this is first used.
     */
    private val exhibitor: Exhibitor?
        get() {
            if (_exhibitor == null) {
                _exhibitor =
                    ESApp.instance.daoSession.exhibitorDao.load(
                        exhibitorId
                    )
            }
            return _exhibitor
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)
        // Checked before the extras are read, so an invalid context ends the activity without
        // building any UI.
        if (getContextInvalid()) {
            finish()
            return
        }
        exhibitorId = intent.getLongExtra("ExhibitorID", 0)
        val color = brandingColor
        val actionBar = setUpActionBar(findViewById(R.id.toolbar), color, false)
        val fragment = ExhibitorDetailFragment()
        val extra = Bundle()
        extra.putLong("ExhibitorID", exhibitorId)
        fragment.arguments = extra
        // Uses replace with a tag so the stub holds this single fragment.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragmentStub, fragment, "ExhibitorDetailFragment")
            .commit()
        //Set action-bar title
        exhibitor?.let {
            // If the exhibitor can't be loaded, the title and subtitle stay at their defaults.
            actionBar?.title = it.name
            // A blank booth or the literal text "null" counts as no booth and clears the subtitle.
            if (it.booth.isNullOrBlank() || it.booth == "null") {
                actionBar?.subtitle = null
            }
            else {
                // Two case-sensitive replacements: if ExhibitorBooth were "[Booth] [boothNumber]",
                // the term "Stand" and booth "12" would give "Stand 12".
                actionBar?.subtitle = getString(R.string.ExhibitorBooth).replace(
                    "[Booth]",
                    EventTerminologyHelper.getExhibitorPropertyBooth(ESApp.instance), false).replace(
                    "[boothNumber]",
                    it.booth, false
                )
            }
        }
    }


    override fun onResume() {
        super.onResume()
        //Assure that the context is valid when this activity is re-opened
        if (getContextInvalid()) {
            // Needed because the context can become invalid while this activity is in the
            // background.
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
