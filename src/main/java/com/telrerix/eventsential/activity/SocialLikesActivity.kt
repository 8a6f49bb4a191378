/*
 * Shows a list of users by forwarding the string list from the UserID intent extra to a
 * SocialLikesFragment placed in the shared fragment-stub layout. The activity finishes early,
 * without adding the fragment, when getContextInvalid() is true.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.SocialLikesFragment

class SocialLikesActivity: EventBaseActivity() {

    private var userIds: ArrayList<String>? = null
    private var title: String? = null
    private var subtitle: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)
        if (getContextInvalid()) { finish(); return }

        // getStringArrayListExtra returns null when the extra is absent, and that null is put into
        // the fragment's arguments unchanged.
        userIds = intent.getStringArrayListExtra("UserID")
        title = intent.getStringExtra("Title")
        subtitle = intent.getStringExtra("Subtitle")

        // The toolbar lookup is passed straight in without a null check, and the returned bar is
        // not kept.
        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, false)

        val f = SocialLikesFragment()
        val args = Bundle()
        args.putStringArrayList("UserID", userIds)
        f.arguments = args
        // Reached only after the context check passes, so an invalid context never gets the
        // fragment.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentStub, f, "SocialLikesFragment").commit()
    }

    override fun onResume() {
        super.onResume()
        if (getContextInvalid()) { finish(); return }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
