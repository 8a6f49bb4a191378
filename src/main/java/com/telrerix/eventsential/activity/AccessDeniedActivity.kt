/*
 * Shows a full-screen access-denied message. onCreate fills the shared fragment stub layout, puts
 * the intent's "Title" on the action bar and copies "Title" and "Subtitle" into an
 * AccessDeniedFragment's arguments. The activity closes itself whenever contextInvalid is true,
 * both at creation and on each resume, and the home button simply finishes it.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem

import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.AccessDeniedFragment

/**
 * Shows AccessDeniedFragment for a locked item, passing on the "Title" and "Subtitle" extras.
 */
class AccessDeniedActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)
        if (contextInvalid) {
            finish()
            return
        }
        val actionBar = setUpActionBar(findViewById(R.id.toolbar), brandingColor, false)
        actionBar?.title = intent.getStringExtra("Title")

        val fragment = AccessDeniedFragment()
        val args = Bundle()
        args.putString("Title", intent.getStringExtra("Title"))
        args.putString("Subtitle", intent.getStringExtra("Subtitle"))
        fragment.arguments = args
        // replace, under a fixed tag, puts a fresh fragment in the stub on every onCreate, so any
        // fragment already in the stub is swapped for this one.
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentStub, fragment, "AccessDeniedFragment")
                .commit()
    }

    override fun onResume() {
        super.onResume()
        if (contextInvalid) {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
