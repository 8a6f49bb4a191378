/*
 * Hosts a TimelineCommentComposeFragment for writing a comment on the post named by the PostID
 * extra. Both the up button and the back key go through attemptToClose(). It asks the fragment
 * whether it has unsaved changes and, if so, lets the fragment show its cancel prompt instead of
 * finishing.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.TimelineCommentComposeFragment

class TimelineCommentComposeActivity: EventBaseActivity() {

    /**
     * Null when PostID is absent, and passed as-is into the fragment's arguments.
     */
    internal var postId: String? = null

    /**
     * Held so attemptToClose() can query it. It is null if onCreate finished on an invalid
     * context, and closing then finishes directly.
     */
    internal var f: TimelineCommentComposeFragment? = null

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)
        if (contextInvalid) {
            finish()
            return
        }

        postId = intent.getStringExtra("PostID")

        this.setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, true)

        f = TimelineCommentComposeFragment()
        f?.let { f ->
            //Apply input parameters as an attachment to the fragment
            val args = Bundle()
            args.putString("PostID", postId)
            f.arguments = args

            // The tag is TimelinePostComposeFragment, which does not match the class name, so any
            // lookup by tag must use this string.
            supportFragmentManager.beginTransaction().replace(R.id.fragmentStub, f, "TimelinePostComposeFragment").commit()
        }
    }

    override fun onResume() {
        super.onResume()

        if (contextInvalid) {
            finish()
            return
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            attemptToClose()
            return true
        }
        if (item.itemId == android.R.id.home) {
            attemptToClose()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Does not call super, so the back key cannot skip the unsaved-changes check.
     */
    override fun onBackPressed() {
        attemptToClose()
    }
    //endregion

    private fun attemptToClose() {
        // Comparing with true makes a null fragment count as having no unsaved changes.
        if (f?.hasUnsavedChanges() == true) {
            f?.displayCancelPrompt()
        } else {
            finish()
        }
    }
}
