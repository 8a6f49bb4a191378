/*
 * Hosts HLProfileFragment in the shared fragment-stub layout and passes the "ContactKey" and
 * "Provider" intent extras to it unchanged as fragment arguments. The toolbar takes the inherited
 * branding color, and the home item closes the screen.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.HLProfileFragment

class HLProfileActivity : BaseActivity() {

    private var contactKey: String? = null

    private var provider: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fragmentstub)

        // Either extra is null when the caller omits it, and that null is passed through to the
        // fragment as is.
        contactKey = intent.getStringExtra("ContactKey")
        provider = intent.getStringExtra("Provider")

        val brandingColor = brandingColor

        setUpActionBar(findViewById(R.id.toolbar), brandingColor, false)

        val fragment = HLProfileFragment()

        val arguments = Bundle()
        arguments.putString("ContactKey", contactKey)
        arguments.putString("Provider", provider)

        fragment.setArguments(arguments)

        // Runs on every onCreate, so replace swaps out whatever fragment is already in the stub
        // instead of stacking a second one.
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentStub, fragment, "HLProfileFragment")
                .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.getItemId() == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

}
