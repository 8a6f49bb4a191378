/*
 * Shows either one stored information item or the event description in the single fragment slot,
 * and titles the action bar to match. The intent's "InfoID" picks the path: -1 gives an
 * EventDescriptionFragment, and any other id is loaded through the DAO and shown in a
 * WebViewFragment. The activity closes when contextInvalid is set at creation or resume, when the
 * item fails to load, or when home is pressed.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.EventDescriptionFragment
import com.telrerix.eventsential.fragment.WebViewFragment
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

class EventInfoDetailActivity : EventBaseActivity() {
    private var infoId: Long? = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        if (this.contextInvalid) {
            finish()
            return
        }

        // A missing extra yields 0, which is not -1, so it takes the stored-item path and finishes
        // with a toast if load returns null.
        this.infoId = intent.getLongExtra("InfoID", 0L)
        // The item is loaded even for -1, but only the first branch uses it.
        val info = ESApp.instance.daoSession.informationDao.load(this.infoId)

        val title: String
        // An id of -1 stands for the event description rather than a stored info item
        if (this.infoId == null || this.infoId != -1L) {
            if (info == null) {
                Extensions.toast(this, R.string.ErrorUnableToLoadItem)
                finish()
                return
            }
            title = info.name
            val frag = WebViewFragment()
            val args = Bundle()
            // The HTML body goes through the shared ContentStash field, while the bundle carries
            // only the content type.
            ContentStash.activeTextBlob = info.aboutContent
            args.putString("ContentType", "HTML")
            frag.arguments = args
            this.supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentStub, frag, "EventInfoDetailFragment")
                .commit()
        } else {
            title = this.getString(R.string.EventDetailsDescriptionListItemLabel)
            val frag = EventDescriptionFragment()
            val args = Bundle()
            args.putLong("InfoID", -1L)
            frag.arguments = args
            this.supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentStub, frag, "EventInfoDetailFragment")
                .commit()
        }

        val brandingColor = this.brandingColor
        val toolbar = this.findViewById<View>(R.id.toolbar) as Toolbar
        val bar = this.setUpActionBar(toolbar, brandingColor, false)
        if (bar != null) {
            // The title is converted through Tools.fromHtml and then flattened with toString().
            bar.title = Tools.fromHtml(title).toString()
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked again on resume, so the activity closes if the context became invalid while it
        // was paused.
        if (this.contextInvalid) {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        else {
            return super.onOptionsItemSelected(item)
        }
    }
}
