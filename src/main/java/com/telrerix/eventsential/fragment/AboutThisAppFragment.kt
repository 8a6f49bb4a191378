/*
 * Shows an About page in a WebView. It picks one of two raw HTML resources from the
 * "ProductFlavor" argument, fills in the version placeholder, and loads the page with a base URL
 * under the about_html asset folder. Each start also logs an analytics view for the selected
 * organisation and event.
 */
package com.telrerix.eventsential.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.util.Analytics
import timber.log.Timber

@Suppress("unused", "DEPRECATION")
class AboutThisAppFragment : BaseFragment() {
    /**
     * Stays "Engagefully" unless an argument says otherwise; only "Eventsential", in any case,
     * selects the other page.
     */
    private var productFlavor = "Engagefully"

    private lateinit var wv: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
        if (arguments != null) {
            productFlavor = requireArguments().getString("ProductFlavor", "Engagefully")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With no parent container, an empty View is returned and no HTML is read or loaded.
        if (container == null) {
            return View(lifecycleActivity)
        }
        val view = inflater.inflate(R.layout.fragment_webview, container, false)

        wv = view.findViewById(R.id.webView)

        // Load the HTML
        try {
            val inputStream = resources.openRawResource(if (productFlavor.equals("Eventsential", ignoreCase = true)) R.raw.about_eventsential else R.raw.about_engagefully)
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            // The whole resource is read into one buffer and decoded as UTF-8 before the
            // placeholder is replaced.
            var html = buffer.toString(charset("UTF-8"))
            inputStream.close()
            html = html.replace("{version}", "2021.7.1 (3070100)")
            // Relative links and images in the HTML resolve against the about_html asset folder.
            wv.loadDataWithBaseURL("file:///android_asset/about_html/", html, "text/html", "utf-8", null)
        } catch (ex: Exception) {
            // Read errors are only logged, and the view is returned with an empty WebView.
            Timber.e(ex, "Failed to load About This App text")
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        Analytics.logView_aboutThisApp(ESApp.instance.selectedOrg, ESApp.instance.selectedEvent)
    }
}
