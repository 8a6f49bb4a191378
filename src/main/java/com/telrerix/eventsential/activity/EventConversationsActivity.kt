/*
 * Wraps a single EventConversationsFragment in its own screen. onCreate binds the conversations
 * layout, makes the toolbar the action bar and commits a fresh fragment to the stub, keeping a
 * reference to it. onActivityResult uses that reference to forward results to the fragment. As on
 * the other event screens, it finishes when contextInvalid is true at creation or on resume, and
 * the home button closes it.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityConversationsBinding
import com.telrerix.eventsential.fragment.EventConversationsFragment

/**
 * Hosts EventConversationsFragment (the selected event's conversations) outside the event menu.
 * The fragment sets the title and starts the recipient picker on this activity, so results are
 * handed back to it.
 */
class EventConversationsActivity : EventBaseActivity() {
    private lateinit var binding: ActivityConversationsBinding
    /**
     * Null until onCreate commits the fragment, and stays null when onCreate finishes early, in
     * which case forwarded results go nowhere.
     */
    private var fragment: EventConversationsFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConversationsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (contextInvalid) {
            finish()
            return
        }
        setUpActionBar(binding.toolbar.toolbar, brandingColor, false)

        val f = EventConversationsFragment()
        fragment = f
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentStub, f, "ConversationsFragment")
                .commit()
    }

    override fun onResume() {
        super.onResume()
        if (contextInvalid) {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The base class handles the result first, then the fragment receives every result
        // whatever its request code.
        fragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
