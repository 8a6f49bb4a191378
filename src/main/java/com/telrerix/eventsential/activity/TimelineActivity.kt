/*
 * Hosts the timeline for the session whose ID arrives in the EventItemID extra. The toolbar is
 * titled Timeline, with the session name as subtitle when that session loads. On tablets a split
 * layout puts the TimelineFragment in the main pane and a TimelinePostDetailFragment in the detail
 * pane; on phones only the timeline goes into the single stub. The timeline fragment is kept in a
 * field so activity results can be forwarded to it.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.TimelineFragment
import com.telrerix.eventsential.fragment.TimelinePostDetailFragment
import com.telrerix.eventsential.greendao.Session

class TimelineActivity : EventBaseActivity() {

    //region Internal Properties
    private var sessionId: Long = 0

    /**
     * Kept so onActivityResult can forward results to it. It stays null if onCreate finished early
     * on an invalid context.
     */
    private var f: TimelineFragment? = null

    /**
     * Lazy, so it reads sessionId on first access; that access happens only after sessionId is set
     * from the intent.
     */
    private val session: Session? by lazy {
        ESApp.instance.daoSession.sessionDao.load(sessionId)
    }
    //endregion

//region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Main activity container, supporting both phone and tablet layouts
        if (ESApp.instance.isTabletMode())
            // The chosen layout decides which container IDs exist, and the transaction below must
            // use the matching ones: mainFragmentStub and detailFragmentStub on tablets,
            // fragmentStub otherwise.
            setContentView(R.layout.activity_tablet_splitview)
        else
            setContentView(R.layout.activity_fragmentstub)

        if (contextInvalid) {
            finish()
            return
        }

        // A missing extra gives 0. The fragment then receives 0, and the subtitle stays unset if
        // no session loads.
        sessionId = intent.getLongExtra("EventItemID", 0)

        val bar = this.setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, false)
        val transaction = supportFragmentManager.beginTransaction()

        f = TimelineFragment()
        f?.let { f ->
            val args = Bundle()
            args.putLong("EventItemID", sessionId)
            f.arguments = args

            if (ESApp.instance.isTabletMode()) {
                transaction.replace(R.id.mainFragmentStub, f, "TimelineFragment")
                transaction.replace(R.id.detailFragmentStub, TimelinePostDetailFragment(), "TimelinePostDetailFragment")
            } else {
                transaction.replace(R.id.fragmentStub, f, "TimelineFragment")
            }

            // commitAllowingStateLoss lets the transaction proceed even after state has been
            // saved, at the cost that it may not be restored.
            transaction.commitAllowingStateLoss()
        }
        if (bar != null) {
            bar.title = getString(R.string.ActivityTitleTimeline)
            val session = session
            if (session != null) {
                bar.subtitle = session.name
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (contextInvalid) {
            finish()
            return
        }
    }

    /**
     * Forwards every result to the timeline fragment with its original request code, whichever
     * component started the request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (f != null) {
            f?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
//endregion
}
