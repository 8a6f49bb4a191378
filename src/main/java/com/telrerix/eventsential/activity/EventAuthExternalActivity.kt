/*
 * Opens an event's external login page in a WebView and moves on to loading the event once the
 * page navigates to the event's success URL. onCreate fetches the event's login and success URLs
 * and refuses to continue without a stored token. It then sends that token both as request headers
 * on the first load and, after the login page finishes, through a javascript: call into the page.
 * A WebViewClient watches navigations for the success URL and turns load failures into a snackbar
 * with a retry button. A WebChromeClient shows the toolbar spinner while a page is loading.
 */
package com.telrerix.eventsential.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.ActivityEventauthExternalBinding
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools
import java.util.HashMap
import timber.log.Timber

class EventAuthExternalActivity : EventBaseActivity() {
    /**
     * Filled once in onCreate and sent only with the initial loadUrl of the login page.
     */
    private val headers = HashMap<String, String>()

    private var eventId: Long = 0L

    /**
     * Both URLs are compared to WebView URLs as whole strings, ignoring case, so a variant with
     * another query, fragment or trailing slash does not match.
     */
    private var loginUrl: String? = null

    private var successUrl: String? = null

    lateinit var binding: ActivityEventauthExternalBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEventauthExternalBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (contextInvalid) {
            finish()
            return
        }

        eventId = intent.getLongExtra("EventID", 0L)

        val event: Event
        try {
            // uniqueOrThrow throws when no row matches the ID (including the default 0), which
            // ends the screen with a toast.
            event = ESApp.instance.daoSession.eventDao.queryBuilder().where(EventDao.Properties.Id.eq(eventId)).uniqueOrThrow()
        } catch (e: Exception) {
            Timber.e(e, "Unable to load event")
            toast(this, R.string.ErrorUnableToLoadEvent)
            finish()
            return
        }
        loginUrl = event.externalAuthLoginUrl
        successUrl = event.externalAuthSuccessUrl

        val token = ESAccountManager.getToken(this, false)
        // An absent token, or one whose isNotEmpty is false, ends the screen before any page is
        // loaded.
        if (token == null || !token.isNotEmpty()) {
            toast(this, R.string.ErrorLoginRequired)
            finish()
            return
        }

        headers["Authorization"] = "Bearer " + token.token
        headers["X-Palermo-Client"] = packageName
        headers["X-Android-Version"] = Build.VERSION.SDK_INT.toString()

        setUpActionBar(findViewById(R.id.toolbar), brandingColor, false)
        binding.toolbar.progressSpinner.indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)

        binding.webView.requestFocus(View.FOCUS_DOWN)
        binding.webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.setSupportZoom(true)
        binding.webView.settings.builtInZoomControls = true
        binding.webView.settings.minimumFontSize = 1
        binding.webView.settings.loadWithOverviewMode = true
        binding.webView.settings.useWideViewPort = true

        binding.webView.webViewClient = object : WebViewClient() {
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, urlRaw: String): Boolean {
                val url = Uri.parse(urlRaw) ?: return false
                return handleUri(url)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                val url = request?.url ?: return false
                return handleUri(url)
            }

            private fun handleUri(url: Uri): Boolean {
                // On a match, the success page itself is never loaded: EventLoaderActivity starts
                // with the same EventID, this activity finishes, and returning true stops the
                // WebView. Every other URL returns false and loads normally inside the WebView.
                if (url.toString().equals(successUrl, ignoreCase = true)) {
                    val intent = Intent(this@EventAuthExternalActivity, EventLoaderActivity::class.java)
                    intent.putExtra("EventID", eventId)
                    startActivity(intent)
                    finish()
                    return true
                }
                return false
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Reading the status or reason may throw, so a plain message is logged as a
                // fallback.
                try { Timber.e("HTTP error received: " + errorResponse.statusCode + " " + errorResponse.reasonPhrase) }
                catch (e: Exception) { Timber.e("HTTP error received") }

                try {
                    // Only HTTP errors for the login page itself raise the snackbar. Errors on any
                    // other resource or page are just logged.
                    if (request.url.toString().equals(loginUrl, ignoreCase = true)) {
                        handleError(errorResponse.statusCode, errorResponse.reasonPhrase ?: "")
                    }
                }
                catch (e: Exception) {
                    Timber.e(e, "Failed to show the external auth page error")
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Hands the bearer token to the login page's script
                if (url.equals(loginUrl, ignoreCase = true)) {
                    view.loadUrl("javascript:authenticationWorkaround( 'Bearer " + token.token + "' );")
                }
            }

            @Suppress("DEPRECATION")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) { handleError(errorCode, description) }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
                // Errors from subresources and subframes are ignored, and a null error is skipped.
                if (!request.isForMainFrame) return
                error?.let {
                    handleError(it.errorCode, it.description)
                }
            }

            private fun handleError(errorCode: Int, description: CharSequence) {
                Timber.e("WebView received error code $errorCode: $description")
                // transY is the value Tools.convertDipsIntoPx returns for 48, and only half of it
                // is used as the slide distance. For example, if it returns 96, the snackbar moves
                // 48 pixels.
                val transY = 1f * Tools.convertDipsIntoPx(this@EventAuthExternalActivity, 48)
                binding.snackbar.label.text = getString(R.string.ErrorUnableToConnectFatalShort)
                binding.snackbar.button.text = getString(R.string.SnackbarButtonRetry)
                binding.snackbar.button.show()
                // Each error replaces the previous listener, so one retry tap reloads once. The
                // tap slides the bar down and fades it out, and hides it only when the animation
                // ends.
                binding.snackbar.button.setOnClickListener {
                    binding.webView.reload()
                    val animSlideDown = ObjectAnimator.ofFloat(binding.snackbar.snackbar, View.TRANSLATION_Y, 0f, transY / 2f)
                    val animFadeOut = ObjectAnimator.ofFloat(binding.snackbar.snackbar, View.ALPHA, 1f, 0f)
                    val animatorSet = AnimatorSet()
                    animatorSet.playTogether(animSlideDown, animFadeOut)
                    animatorSet.duration = Constants.SNACKBAR_ANIMATION_DURATION
                    animatorSet.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(arg0: Animator) {}
                        override fun onAnimationRepeat(arg0: Animator) {}
                        override fun onAnimationEnd(arg0: Animator) { binding.snackbar.snackbar.hide() }
                        override fun onAnimationCancel(arg0: Animator) {}
                    })
                    animatorSet.start()
                }
                binding.snackbar.snackbar.show()
                // Slides up from half of transY to its resting spot while fading in, mirroring the
                // retry animation.
                val animSlideUp = ObjectAnimator.ofFloat(binding.snackbar.snackbar, View.TRANSLATION_Y, transY / 2f, 0f)
                val animFadeIn = ObjectAnimator.ofFloat(binding.snackbar.snackbar, View.ALPHA, 0f, 1f)
                val animatorSet = AnimatorSet()
                animatorSet.playTogether(animSlideUp, animFadeIn)
                animatorSet.duration = Constants.SNACKBAR_ANIMATION_DURATION
                animatorSet.start()
            }
        }

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, progress: Int) {
                // The spinner is hidden only at 100, so it shows for every partial progress
                // report.
                if (progress >= 100) { binding.toolbar.progressSpinner.hide() }
                else { binding.toolbar.progressSpinner.show() }
            }
        }

        // With no login URL, nothing is loaded and this code never calls show on the WebView.
        loginUrl?.let { url ->
            binding.webView.show()
            binding.webView.loadUrl(url, headers)
        }
    }

    override fun onResume() {
        super.onResume()
        if (contextInvalid) {
            finish()
            return
        }
    }

    override fun onDestroy() {
        // Replaces the current page before teardown so the login page's content is not left
        // loaded.
        binding.webView.loadUrl("about:blank")
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
