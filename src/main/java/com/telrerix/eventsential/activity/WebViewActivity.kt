/*
 * Hosts a WebViewFragment in the shared fragment stub and hands it the content type, URL and link
 * flag from the launching intent. onCreate settles the content type first; if none can be found,
 * it shows an error toast and closes before any fragment is added. The toolbar shows the intent's
 * title only when one is usable. Back presses go to the fragment's own history first, and the
 * activity closes only when that history is empty.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.WebViewFragment
import com.telrerix.eventsential.util.Extensions
import timber.log.Timber

/**
 * A configurable webview activity for displaying HTML or URLs.
 */
class WebViewActivity: BaseActivity() {

    /// Web view contained within activity
    private lateinit var f: WebViewFragment

    /// Number of times back pressed. After a couple, a msg appears informing user to close the activity.
    private var backPressedCount: Int = 0

    /// On create
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        //Set up fragment
        f = WebViewFragment()

        //Set up toolbar
        val actionBar = setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, false)

        //Determine content type
        var contentType = intent.getStringExtra("ContentType")
        val title = intent.getStringExtra("Title")
        // An explicit ContentType extra wins; otherwise the URL extra is checked before Content,
        // so an intent carrying both becomes "URL".
        if (contentType.isNullOrBlank()) {
            if (intent.hasExtra("URL"))
                contentType = "URL"
            else if (intent.hasExtra("Content"))
                contentType = "HTML"
        }

        // Reached when there is no ContentType and neither a URL nor a Content extra, so there is
        // nothing to load.
        if (contentType.isNullOrBlank()) {
            Timber.e("Empty content type!")
            Extensions.toast(this,  R.string.ErrorUnableToLoadItem)
            finish()
            return;
        }

        //Bundle arguments
        val params = Bundle()
        params.putString("ContentType", contentType)
        params.putString("URL", intent.getStringExtra("URL"))
        params.putBoolean("IsLink", intent.getBooleanExtra("IsLink", false))


        //Set toolbar title
        if (actionBar != null) {
            // A title that is the literal text "null" is treated like a missing one, so the title
            // is hidden rather than shown as "null".
            if (!title.isNullOrBlank() && title.toString() != "null") {
                actionBar.title = title
                actionBar.setDisplayShowTitleEnabled(true)
            } else {
                actionBar.setDisplayShowTitleEnabled(false)
            }
        }

        // The arguments are attached before the commit, so the fragment can read them once it is
        // created.
        f.arguments = params

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentStub, f, "WebViewFragment")
                .commit()
    }

    /// On back pressed
    override fun onBackPressed() {

        if(f.canGoBack()) {
            // The counter counts only in-page back steps and is never reset, so presses 1 and 2
            // are silent and the toast appears on press 3 and every later one.
            if (++backPressedCount >= 3)
                Extensions.toast(this, getString(R.string.WebViewRepeatedBackPresses), Toast.LENGTH_LONG)

            f.goBack()
        } else {
            super.onBackPressed()
        }
    }

    //Handle a ActionBar selection
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
