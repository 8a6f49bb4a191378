/*
 * Opens a leaderboard screen for a dashboard card. It reads the card id, content type and content
 * from the intent. A substring match on the card id picks the action bar title and a ranking
 * metric label. It then checks the content type and passes type, metric and content to
 * LeaderboardFragment. The activity finishes early whenever contextInvalid is set, both in
 * onCreate and again in onResume.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.LeaderboardFragment
import com.telrerix.eventsential.util.EventTerminologyHelper
import timber.log.Timber

class LeaderboardActivity : EventBaseActivity() {

    /**
     * Stays null unless one of the card-id branches below matches, and null is then passed on as
     * the "RankingMetric" argument.
     */
    private var rankingMetric: String? = null

    private var content: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fragmentstub)

        // Checked after the layout is set but before any extra is read, so returning here skips
        // all title and fragment setup.
        if (this.contextInvalid){
            finish()
            return
        }

        val dashboardCardId = intent.getStringExtra("id")
        val contentType = intent.getStringExtra("ContentType")
        content = intent.getStringExtra("Content")

        val brandingColor = brandingColor

        val actionBar = setUpActionBar(findViewById(R.id.toolbar), brandingColor, false)

        // Both conditions gate the metric as well as the title: with no action bar or an empty
        // card id, rankingMetric stays null. Branches use contains and the first match wins, so an
        // id such as "xMostLikedSessions" takes the third branch.
        if (actionBar != null && !dashboardCardId.isNullOrEmpty()) {

            //If there was a dashboard card associated with this request, customize the action bar title based on that card.
            if (dashboardCardId.contains("MostSelectedSession")) {

                //Set the title to correspond with the dashboard card.
                var actionBarTitle = getString(R.string.DashboardCardTitleMostSelectedSession)
                // The case-sensitive replace swaps each literal "[Session]" in the string resource
                // for the singular session term. For example, a template "Most Selected [Session]"
                // with the term "Talk" becomes "Most Selected Talk".
                actionBarTitle = actionBarTitle.replace("[Session]", EventTerminologyHelper.getSessionName(ESApp.getInstance(), EventTerminologyHelper.TerminologyStyle.SINGULAR),false)
                actionBar.title = actionBarTitle

                rankingMetric = "Most Selected"

            } else if (dashboardCardId.contains("MostDiscussedSession")) {

                //Set the title to correspond with the dashboard card.
                var actionBarTitle = getString(R.string.DashboardCardTitleMostDiscussedSession)
                actionBarTitle = actionBarTitle.replace("[Session]", EventTerminologyHelper.getSessionName(ESApp.getInstance(), EventTerminologyHelper.TerminologyStyle.SINGULAR),false)
                actionBar.title = actionBarTitle

                rankingMetric = "Most Discussed"

            } else if (dashboardCardId.contains("MostLikedSessions")) {

                //Set the title to correspond with the dashboard card.
                var actionBarTitle = getString(R.string.DashboardCardTitleMostLikedSession)
                actionBarTitle = actionBarTitle.replace("[Session]", EventTerminologyHelper.getSessionName(ESApp.getInstance(), EventTerminologyHelper.TerminologyStyle.SINGULAR),false)
                actionBar.title = actionBarTitle

                rankingMetric = "Most Liked"

            } else if (dashboardCardId.contains("MostSelectedExhibitor")) {

                //Set the title to correspond with the dashboard card.
                var actionBarTitle = getString(R.string.DashboardCardTitleMostSelectedExhibitor)
                actionBarTitle = actionBarTitle.replace("[Exhibitor]", EventTerminologyHelper.getExhibitorName(ESApp.getInstance(), EventTerminologyHelper.TerminologyStyle.SINGULAR), false)
                actionBar.title = actionBarTitle

                // Uses the same label as the session card, so only the content type tells the
                // fragment which list to rank.
                rankingMetric = "Most Selected"

            } else if (dashboardCardId.contains("TopContributor")) {

                //Set the title to correspond with the dashboard card.
                actionBar.title = getString(R.string.DashboardCardTitleTopContributor)

                // This title has no placeholder, so it is used without substitution.
                rankingMetric = "Top Contributor"

            }

        }

        // This check runs after the title was set, so a missing type still finishes the activity.
        if (contentType.isNullOrEmpty()) {
            Timber.e("Item type is required.")
            finish()
            return
        }
        // An exact, case-sensitive match on three values: "session" or "Sessions" would be
        // rejected and the activity would finish.
        if (contentType != "Session" && contentType != "Exhibitor" && contentType != "Contributor") {
            Timber.e("Item type was unrecognized: $contentType")
            finish()
            return
        }

        //Load the leaderboard fragment.
        val fragment = LeaderboardFragment()

        val arguments = Bundle()
        arguments.putString("ContentType", contentType)
        arguments.putString("RankingMetric", rankingMetric)
        arguments.putString("Content", content)
        fragment.setArguments(arguments)

        supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentStub, fragment, "LeaderboardFragment")
                .commit()
    }

    override fun onResume() {
        super.onResume()
        // Repeats the onCreate check each time the activity returns to the foreground.
        if (contextInvalid){
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if ((item.itemId == android.R.id.home)) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
