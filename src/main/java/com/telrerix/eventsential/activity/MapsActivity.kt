/*
 * Opens a floor plan screen. It reads the floor plan type, with "Exhibitors" as the default, plus
 * optional map IDs and exhibitor IDs from the intent. It picks the action bar title by type and
 * forwards all three values to MapsFragment. The activity finishes early when contextInvalid is
 * set, in both onCreate and onResume.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.MapsFragment
import com.telrerix.eventsential.util.EventTerminologyHelper

class MapsActivity : EventBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fragmentstub)
        if (contextInvalid){
            finish()
            return
        }

        //Get the parameters.
        var floorplanType: String? = intent.getStringExtra("FloorplanType")
        // A null or empty type becomes "Exhibitors"; any other value, known or not, gets the
        // schedule title below.
        if (floorplanType.isNullOrEmpty()) {
            floorplanType = "Exhibitors"
        }
        // Stays null if the extra is absent and is forwarded to the fragment as null.
        val mapIds = intent.getStringArrayExtra("MapIds")

        //Get the exhibitor IDs.
        val exhibitorIDs = HashSet<Long>()
        // An absent extra leaves the set empty, so the fragment receives an empty array rather
        // than null. Duplicates collapse: [5, 5, 9] becomes {5, 9}, and the original order is not
        // kept after toLongArray.
        intent.getLongArrayExtra("ExhibitorID")?.forEach {
            exhibitorIDs.add(it)
        }

        val brandingColor = brandingColor

        //Set up the action bar.
        val actionBar = setUpActionBar(findViewById(R.id.toolbar), brandingColor, false)
        if (actionBar != null) {
            // Only the exact string "Exhibitors" gets the exhibitor title.
            if (floorplanType == "Exhibitors") {
                actionBar.setTitle(R.string.ExhibitorFloorplanTitle)
            } else {
                var actionBarTitle = getString(R.string.ScheduleFloorplanTitle)
                // Replaces each literal "[Session]" in the schedule title with the singular
                // session term.
                actionBarTitle = actionBarTitle.replace("[Session]", EventTerminologyHelper.getSessionName(this@MapsActivity, EventTerminologyHelper.TerminologyStyle.SINGULAR),false)
                actionBar.setTitle(actionBarTitle)
            }
        }

        val fragment = MapsFragment()

        val arguments = Bundle()
        arguments.putString("FloorplanType", floorplanType)
        arguments.putStringArray("MapIds", mapIds)
        arguments.putLongArray("ExhibitorID", exhibitorIDs.toLongArray())
        fragment.setArguments(arguments)

        supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentStub, fragment, "MapsFragment")
                .commit()
    }

    override fun onResume() {
        super.onResume()
        if (contextInvalid){
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.getItemId() == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
