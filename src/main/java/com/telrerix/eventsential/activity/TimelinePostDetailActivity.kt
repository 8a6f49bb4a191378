package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.TimelinePostDetailFragment
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

/**
 * Activity for the details page of a timeline post.
 */
class TimelinePostDetailActivity: EventBaseActivity() {

    /// On create
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        //Make sure environment is still valid
        if(contextInvalid) { finish(); return }

        //Make sure we have everything we need
        val postId = intent.getStringExtra("PostID")
        val eventId = ESApp.instance.selectedEvent?.id
        // A blank or missing post id, or no selected event, closes the activity with an error
        // toast before any view or fragment is set up.
        if(postId.isNullOrBlank() || eventId == null) {
            Extensions.toast(this,  R.string.ErrorUnableToLoadItem)
            finish()
            return;
        }

        //Locate post
        val post = ESApp.instance.daoSession.timelinePostDao
                .queryBuilder()
                .where(TimelinePostDao.Properties.Id.eq(postId))
                .unique()
        // unique() gives null when no stored post has this id. The activity then closes instead of
        // opening an empty detail page.
        if(post == null) {
            Extensions.toast(this,  R.string.ErrorUnableToLoadItem)
            finish()
            return;
        }

        //Set up toolbar
        val actionBar = setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, false)

        //Set toolbar title
        if (actionBar != null) {
            //Try to display the post author's name as part of the title
            val profile = Tools.locateEventUserProfile(
                    ESApp.instance.daoSession, eventId!!, post.userId)
            // If no profile matches the author in this event, the toolbar keeps its default title.
            if (profile != null) {
                actionBar.title = this.getString(R.string.TimelinePostToolbarTitle) + " " +
                        profile.profile.givenName + " " + profile.profile.familyName
            }

            //Try to display event's name as part of subtitle
            val event = ESApp.instance.selectedEvent
            // The selected event is read again here. If it is null at this point, the subtitle
            // stays unset.
            if (event != null)
                actionBar.subtitle = event.name
        }

        //Set up and add fragment
        val fragment = TimelinePostDetailFragment()

        //Arguments for fragment (what timeline post to display)
        val params = Bundle()
        params.putString("PostID", postId)
        // Refresh is false when the launching intent leaves it out. The value is passed to the
        // fragment unchanged.
        params.putBoolean("Refresh", intent.getBooleanExtra("Refresh",false))
        fragment.arguments = params


        //Add fragment to activity
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentStub, fragment, "TimelinePostDetailFragment")
                .commit()
    }

    /// On resume
    override fun onResume() {
        super.onResume()
        // Checked on every resume, not only at creation, so the activity closes whenever it
        // returns with an invalid context.
        if(contextInvalid)
            finish()
    }

    //Handle a ActionBar selection
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up button just closes this screen and returns to whatever launched it.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
