/*
 * Hosts MyOrgsFragment. The "AllowClose" intent extra, which defaults to true, decides whether the
 * toolbar shows a home/up control, and the same flag is passed to the fragment as an argument. The
 * home item finishes the activity.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.MyOrgsFragment
import com.telrerix.eventsential.util.ProductBranding

class MyOrgsActivity : BaseActivity(){

    private var allowClose = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fragmentstub)

        // A missing extra counts as true, so only callers that pass false explicitly make the
        // screen non-closable.
        allowClose = intent.getBooleanExtra("AllowClose", true)

        val brandingColor = ProductBranding.getProductBrandingColor(this)

        val actionBar = setUpActionBar(findViewById(R.id.toolbar), brandingColor, true)

        // With AllowClose false, all three settings are turned off, so the toolbar offers no home
        // control that could reach the finish branch below.
        if (actionBar != null){
            actionBar.setHomeButtonEnabled(allowClose)
            actionBar.setDisplayShowHomeEnabled(allowClose)
            actionBar.setDisplayHomeAsUpEnabled(allowClose)
        }

        val fragment = MyOrgsFragment()

        val arguments = Bundle()
        arguments.putBoolean("AllowClose", allowClose)
        fragment.setArguments(arguments)

        supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentStub, fragment, "MyOrgsFragment")
                .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Finishes the activity rather than navigating to a parent screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
