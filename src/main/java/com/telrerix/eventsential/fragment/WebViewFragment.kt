/*
 * Shows either a remote URL or a block of HTML text in a WebView, and swaps to a status panel
 * (icon plus notice) when a download starts, a link goes to another app, or the device is offline.
 * onCreate reads the arguments and the shared ContentStash into url, textContent and
 * externalViewUrl. onCreateView configures the WebView and its clients, then calls loadContent,
 * which picks what to display. updateViewState switches between the WebView and the panel and
 * records viewState, which the menu handlers read. Page file-chooser requests go to a system
 * picker, and the chosen URIs return through onActivityResult to the stored callback, while
 * canGoBack and goBack let the host send back presses into the WebView history.
 */
package com.telrerix.eventsential.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import timber.log.Timber

class WebViewFragment : BaseFragment() {

    /**
     * Current display mode. WEBVIEW shows the page, and the other three hide it and show
     * statusContainer. The refresh and open-in-browser items act on this value.
     */
    private enum class ViewState {
        WEBVIEW,
        DOWNLOAD,
        EXTERNAL,
        DISCONNECTED
    }

    private lateinit var webView: WebView
    private lateinit var statusContainer: LinearLayout
    private lateinit var statusText: TextView
    private lateinit var statusIcon: ImageView

    /**
     * Set in onShowFileChooser and answered in onActivityResult, then cleared, so each callback
     * gets a single answer.
     */
    private var fileUploadPathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * MIME type of the most recent download, read by updateViewState to word the status notice.
     */
    private var fileMimeType: String? = null
    private var viewState = ViewState.WEBVIEW
    private var title: String? = null
    private var contentType: String? = null
    private var url: String? = null
    private var textContent: String? = null
    /**
     * Target of the open-in-browser item when the content is rendered as local text rather than
     * loaded from url.
     */
    private var externalViewUrl: String? = null

    companion object {
        /**
         * Request code that matches the chooser result in onActivityResult.
         */
        private const val FILE_UPLOAD_CODE = 1014
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments every content field stays null, and loadContent then shows nothing.
        arguments?.let {
            title = it.getString("Title")
            contentType = it.getString("ContentType")

            // "URL" reads the URL argument, "HTML" reads the stash's text blob, and "FeedItem"
            // reads the stash's active feed item. Any other non-blank type leaves url and
            // textContent unset. A blank or missing type reads both the URL and Content arguments.
            if (!contentType.isNullOrBlank()) {
                if (contentType == "URL") {
                    url = it.getString("URL")
                } else if (contentType == "HTML") {
                    textContent = ContentStash.activeTextBlob
                } else if (contentType == "FeedItem") {
                    val feedItem = ContentStash.activeFeedItem
                    if (feedItem != null) {
                        title = feedItem.title

                        // With IsLink true and a non-blank feedItem.link, that link is loaded.
                        // With a blank link, or with IsLink false, the item's content is rendered
                        // and the URL argument becomes only the open-in-browser target.
                        val isLink = it.getBoolean("IsLink", false)
                        if (isLink) {
                            if (!feedItem.link.isNullOrBlank()) {
                                url = feedItem.link
                            } else {
                                textContent = feedItem.content
                                url = null
                                externalViewUrl = it.getString("URL")
                            }
                        } else {
                            textContent = feedItem.content
                            url = null
                            externalViewUrl = it.getString("URL")
                        }
                    }
                }
            } else {
                url = it.getString("URL")
                textContent = it.getString("Content")
            }
        }

        val weblink = url
        val visitlink = externalViewUrl
        setHasOptionsMenu(!visitlink.isNullOrBlank() || (!weblink.isNullOrBlank() && !weblink.startsWith("file:///")))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With no container a bare View is returned and the lateinit views stay unset, which is
        // why canGoBack and onDestroy check webView.isInitialized.
        if (container == null) {
            return View(lifecycleActivity)
        }

        val view = inflater.inflate(R.layout.fragment_webview, container, false)
        webView = view.findViewById(R.id.webView)
        webView.requestFocus(View.FOCUS_DOWN)

        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(true)
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        // Compatibility mode lets a secure page load some insecure subresources, as a modern
        // browser would.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        statusContainer = view.findViewById(R.id.statusContainer)
        statusText = view.findViewById(R.id.statusText)
        statusIcon = view.findViewById(R.id.statusIcon)

        // Downloads are not handled inside the WebView. The panel shows a download notice worded
        // from the MIME type, then the URL goes to whichever app handles ACTION_VIEW. fileMimeType
        // must be set before updateViewState reads it.
        webView.setDownloadListener { url, _, _, mimeType, _ ->
            fileMimeType = mimeType
            updateViewState(ViewState.DOWNLOAD)

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }

        webView.webViewClient = object : WebViewClient() {

            // Returning true stops the WebView from loading url itself, and returning false lets
            // it load normally. An exception from parsing or from starting an activity is logged
            // and turned into a toast instead of propagating.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                try {
                    // Local file pages are loaded explicitly in this same WebView, only from another
                    // local page, and never go to an external app.
                    if (url.startsWith("file:///")) {
                        if (view.url?.startsWith("file:///") == true) {
                            view.loadUrl(url)
                        }
                        return true
                    } else if (url.contains("://") && url.startsWith("x-")) { // Deep linking, don't load URL.
                        lifecycleActivity?.toast(R.string.ErrorMissingFeature)
                        return true
                    } else if (url.startsWith("intent://")) {
                        // An intent link with a browser_fallback_url extra loads that fallback in
                        // place. Without one, it falls through to the external-browser check
                        // below.
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        if (intent != null) {
                            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                            if (fallbackUrl != null) {
                                view.loadUrl(fallbackUrl)
                                return true
                            }
                        }
                    }

                    // When Tools.shouldOpenUrlInExternalBrowser returns true, the panel shows the
                    // external notice and the link goes to another app via ACTION_VIEW.
                    if (Tools.shouldOpenUrlInExternalBrowser(url)) {
                        updateViewState(ViewState.EXTERNAL)
                        val uri = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                        return true
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Failed to open URL: $url")
                    lifecycleActivity?.toast(R.string.ErrorMissingFeature)
                    return true
                }

                return false
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                Timber.e("Received SSL error: ${error.primaryError}")
                lifecycleActivity?.toast(R.string.SSLCertificateError, Toast.LENGTH_LONG)
                // Cancelling stops the load on every certificate error, so a page with a failing
                // certificate is never shown, only the toast.
                handler.cancel()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Returning false when starting the chooser throws tells the WebView that no chooser
            // was shown.
            override fun onShowFileChooser(webView: WebView?,
                                           filePathCallback: ValueCallback<Array<Uri>>,
                                           fileChooserParams: FileChooserParams?): Boolean {
                try {
                    fileUploadPathCallback = filePathCallback

                    val i = Intent(Intent.ACTION_GET_CONTENT)
                    i.addCategory(Intent.CATEGORY_OPENABLE)
                    i.type = "*/*"

                    startActivityForResult(Intent.createChooser(i, getString(R.string.ContentDescriptionChooseFile)), FILE_UPLOAD_CODE)
                    return true
                } catch (e: Exception) {
                    Timber.e(e, "Failed to open file chooser")
                }

                return false
            }
        }

        // Content loads only after both clients are attached, so the first navigation already goes
        // through them.
        loadContent()
        return view
    }

    /**
     * A non-blank url takes priority over textContent. If both are blank, nothing is loaded and
     * viewState is left as it was.
     */
    private fun loadContent() {
        val weblink = url
        val textData = textContent

        if (!weblink.isNullOrBlank()) {
            if (ESApp.instance.isOnline()) {
                updateViewState(ViewState.WEBVIEW)
                val headers = HashMap<String, String>()
                // Each remote load sends the device's API level as a custom request header.
                headers["X-Android-Version"] = Build.VERSION.SDK_INT.toString()
                webView.loadUrl(weblink, headers)
            } else {
                updateViewState(ViewState.DISCONNECTED)
            }
        } else if (!textData.isNullOrBlank()) {
            updateViewState(ViewState.WEBVIEW)
            // Text is rendered from a string after Tools.limitHtmlImageWidth rewrites it, with no
            // base URL or history URL given.
            webView.loadDataWithBaseURL(null, Tools.limitHtmlImageWidth(textData), "text/html", "UTF-8", null)
        }
    }

    /**
     * Returns before changing viewState if the fragment has no activity. Each non-WEBVIEW branch
     * sets the text, tint, icon and click handler before hiding the WebView.
     */
    private fun updateViewState(newViewState: ViewState) {
        val activity = lifecycleActivity ?: return
        val mimeType = fileMimeType
        viewState = newViewState

        when (newViewState) {
            ViewState.WEBVIEW -> {
                webView.show()
                statusContainer.hide()
            }
            ViewState.DOWNLOAD -> {
                var resId = R.string.WebViewFileDownloadNotice
                val notice = getString(resId)

                // A known MIME family replaces every "file" in the notice with a more specific
                // noun. For example, "image/png" uses "image", while "application/zip" keeps the
                // notice as it is.
                if (mimeType == null) {
                    statusText.text = notice
                } else if (mimeType == "application/pdf") {
                    statusText.text = notice.replace("file", "PDF")
                } else if (mimeType.startsWith("image/")) {
                    statusText.text = notice.replace("file", "image")
                } else if (mimeType.startsWith("text/")) {
                    statusText.text = notice.replace("file", "document")
                } else if (mimeType.startsWith("video/")) {
                    statusText.text = notice.replace("file", "video")
                } else if (mimeType.startsWith("audio/")) {
                    statusText.text = notice.replace("file", "audio file")
                } else {
                    statusText.text = notice
                }

                statusText.setTextColor(brandingColor)

                resId = R.drawable.bg_download
                val icon = AppCompatResources.getDrawable(activity, resId)
                if (icon != null) {
                    DrawableCompat.wrap(icon)
                    DrawableCompat.setTint(icon, brandingColor)
                    statusIcon.setImageDrawable(icon)
                }

                // Clearing the listener drops any retry handler left behind by the DISCONNECTED
                // state.
                statusContainer.setOnClickListener(null)
                webView.hide()
                statusContainer.show()
            }
            ViewState.EXTERNAL -> {
                var resId = R.string.WebViewExternalContentNotice
                val notice = getString(resId)

                // This wording also reads fileMimeType, which holds the last download's type, or
                // null if nothing was downloaded yet.
                if (mimeType == null) {
                    statusText.text = notice
                } else if (mimeType == "application/pdf") {
                    statusText.text = notice.replace("file", "PDF")
                } else if (mimeType.startsWith("image/")) {
                    statusText.text = notice.replace("file", "image")
                } else if (mimeType.startsWith("text/")) {
                    statusText.text = notice.replace("file", "document")
                } else if (mimeType.startsWith("video/")) {
                    statusText.text = notice.replace("file", "video")
                } else if (mimeType.startsWith("audio/")) {
                    statusText.text = notice.replace("file", "audio file")
                } else {
                    statusText.text = notice
                }

                statusText.setTextColor(brandingColor)

                resId = R.drawable.bg_external
                val icon = AppCompatResources.getDrawable(activity, resId)
                if (icon != null) {
                    DrawableCompat.wrap(icon)
                    DrawableCompat.setTint(icon, brandingColor)
                    statusIcon.setImageDrawable(icon)
                }

                statusContainer.setOnClickListener(null)
                webView.hide()
                statusContainer.show()
            }
            ViewState.DISCONNECTED -> {
                // The disconnected panel uses the disabled text color for text and icon instead of
                // brandingColor.
                statusText.setText(R.string.WebViewNoConnectionNotice)
                statusText.setTextColor(resources.getColor(R.color.MaterialDisabledTextColor))

                val resId = R.drawable.bg_error
                val icon = AppCompatResources.getDrawable(activity, resId)
                if (icon != null) {
                    DrawableCompat.wrap(icon)
                    DrawableCompat.setTint(icon, resources.getColor(R.color.MaterialDisabledTextColor))
                    statusIcon.setImageDrawable(icon)
                }

                // A tap retries the load only when online, and a tap while still offline does
                // nothing.
                statusContainer.setOnClickListener {
                    if (ESApp.instance.isOnline()) {
                        statusContainer.hide()
                        webView.show()
                        loadContent()
                    }
                }
                webView.hide()
                statusContainer.show()
            }
        }
    }

    /**
     * Only the file-chooser request code is handled, and other results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            FILE_UPLOAD_CODE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    var results: Array<Uri>? = null

                    val dataString = data.dataString
                    val clipData = data.clipData

                    // When a result has both clip data and a data string, the single data-string
                    // URI replaces the clip list.
                    if (clipData != null) {
                        results = Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                    }

                    if (dataString != null) {
                        results = arrayOf(Uri.parse(dataString))
                    }

                    fileUploadPathCallback?.onReceiveValue(results)
                    fileUploadPathCallback = null
                } else {
                    // A cancelled or empty result sends null, so the pending WebView request is
                    // still answered.
                    fileUploadPathCallback?.onReceiveValue(null)
                    fileUploadPathCallback = null
                }
            }
        }
    }

    override fun onDestroy() {
        if (::webView.isInitialized) {
            // Navigating to about:blank replaces the current page before the fragment goes away.
            webView.loadUrl("about:blank")
        }
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.webview, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Offline, refresh always shows the disconnected panel. Online, it reloads a remote page
        // or retries after a disconnect. Text content in WEBVIEW state is not reloaded, yet the
        // item is still consumed.
        if (item.itemId == R.id.refresh) {
            if (!ESApp.instance.isOnline()) {
                updateViewState(ViewState.DISCONNECTED)
            } else if (viewState == ViewState.WEBVIEW && !url.isNullOrBlank()) {
                webView.reload()
            } else if (viewState == ViewState.DISCONNECTED) {
                loadContent()
            }

            return true
        }

        // Acts only while the page is shown. url wins over externalViewUrl, and with neither the
        // call goes to the superclass.
        if (item.itemId == R.id.openInBrowser) {
            if (viewState == ViewState.WEBVIEW) {
                val weblink = url
                val visitlink = externalViewUrl
                val urlToOpen = when {
                    !weblink.isNullOrBlank() -> weblink
                    !visitlink.isNullOrBlank() -> visitlink
                    else -> return super.onOptionsItemSelected(item)
                }

                val uri = Uri.parse(urlToOpen)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    fun canGoBack(): Boolean {
        // Back presses go into the WebView only when it exists, is visible and has history, so
        // while a status panel is shown the host handles back itself.
        return ::webView.isInitialized && webView.visibility == View.VISIBLE && webView.canGoBack()
    }

    fun goBack() {
        if (canGoBack()) {
            webView.goBack()
        }
    }
}
