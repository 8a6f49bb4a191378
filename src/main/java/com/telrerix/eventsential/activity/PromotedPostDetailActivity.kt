package com.telrerix.eventsential.activity

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView

import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.R
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.util.Tools

/**
 * Shows the HTML held as the active ContentStash text blob, titled from the "Title" extra.
 */
class PromotedPostDetailActivity : EventBaseActivity() {
    private var wv: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promoted_post_detail)

        // Finish if the event context is no longer valid.
        if (contextInvalid) {
            finish()
            return
        }

        //First, get the html off the active contentStash
        wv = findViewById(R.id.content)
        wv!!.settings.setSupportZoom(false)
        wv!!.setBackgroundColor(Color.TRANSPARENT)
        // With no blob, a blank page is loaded.
        val html = ContentStash.getActiveTextBlob() ?: ""

        //Next, set the title in the title bar
        val topBarText = intent.getStringExtra("Title")
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            val actionBar = setUpActionBar(toolbar, brandingColor, false)
            if (actionBar != null) {
                // The title may contain markup, so it is shown as plain text. With no title, the
                // title is hidden instead of left empty.
                if (topBarText != null && !topBarText.isEmpty()) {
                    actionBar.title = Tools.fromHtml(topBarText).toString()
                } else {
                    actionBar.setDisplayShowTitleEnabled(false)
                }
            }
        }
        //And finally, set the html of the wv
        wv!!.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    override fun onResume() {
        super.onResume()

        // Finish if the event context is no longer valid.
        if (contextInvalid) {
            finish()
            return
        }
    }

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
