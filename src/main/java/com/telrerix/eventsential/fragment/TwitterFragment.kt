/*
 * Shows a Twitter feed for the selected event, or for the selected organization when no event is
 * set. It appears either as a tweet list through the Twitter kit's timeline adapter or as a web
 * page in a WebView. onCreateView binds the views and listeners, and onResume applies branding
 * colors and calls setUpView until a load has succeeded. setUpView either calls loadTimeline or
 * shows the offline status panel, and tapping that panel retries while online. hasLoaded is the
 * shared flag that records success, so each resume retries until a list adapter or web URL has
 * been installed.
 */
package com.telrerix.eventsential.fragment

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetcomposer.TweetComposer
import com.twitter.sdk.android.tweetui.SearchTimeline
import com.twitter.sdk.android.tweetui.TimelineResult
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter
import com.twitter.sdk.android.tweetui.UserTimeline

import timber.log.Timber

class TwitterFragment : BaseFragment() {

    /**
     * Null before any list load and whenever the web view mode is used; the refresh listener
     * depends on this to simply stop its spinner.
     */
    private var adapter: TweetTimelineListAdapter? = null
    private lateinit var listView: ListView
    private lateinit var webView: WebView
    lateinit private var listViewRefresh: SwipeRefreshLayout
    private lateinit var compose: FloatingActionButton
    /**
     * True only once a timeline adapter or web URL has been installed; offline or failed loads
     * reset it so the next resume tries again.
     */
    private var hasLoaded: Boolean = false
    private lateinit var statusContainer: LinearLayout
    private lateinit var statusText: TextView
    private lateinit var statusIcon: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_twitter, container, false)

        listView = rootView.findViewById(R.id.twitterListView)
        webView = rootView.findViewById(R.id.twitterWebView)
        listViewRefresh = rootView.findViewById(R.id.listViewRefresh)
        compose = rootView.findViewById(R.id.fabCompose)
        statusContainer = rootView.findViewById(R.id.statusContainer)
        statusText = rootView.findViewById(R.id.statusText)
        statusIcon = rootView.findViewById(R.id.statusIcon)
        // Tapping the status panel retries the load, but only when online; offline, the panel
        // simply stays visible.
        statusContainer.setOnClickListener {
            if (ESApp.getInstance().isOnline) {
                loadTimeline()
            }
        }

        compose.setOnClickListener {
            // Without an attached activity the tap is ignored, since both the composer and the
            // error toast need one.
            val lifecycleActivity = activity ?: return@setOnClickListener
            try {
                val composerBuilder = TweetComposer.Builder(activity)
                // Prefills the hashtag plus a trailing space so typing continues after it, e.g.
                // "#conf " ; with no event or no hashtag the composer opens empty.
                ESApp.getInstance().selectedEvent?.hashtag?.run {
                    composerBuilder.text("$this ")
                }
                composerBuilder.show()
            } catch (ex: Exception) {
                Timber.e(ex, "Failed to open tweet composer")
                toast(lifecycleActivity, R.string.TwitterFailedToOpenComposer)
            }
        }

        listViewRefresh.setOnRefreshListener {
            // Both callbacks clear the spinner; the trailing run covers a null adapter (web view
            // mode or nothing loaded), where no callback would ever fire and the spinner would
            // otherwise keep spinning.
            adapter?.refresh(object : Callback<TimelineResult<Tweet>>() {
                override fun failure(exception: TwitterException) {
                    Timber.e(exception, "Unable to refresh tweets")
                    activity?.let { toast(it, R.string.ErrorUnableToConnectFatalShort) }
                    listViewRefresh.isRefreshing = false
                }

                override fun success(result: Result<TimelineResult<Tweet>>) {
                    listViewRefresh.isRefreshing = false
                }
            }) ?: run { listViewRefresh.isRefreshing = false }
        }

        // The fallback content page is loaded in this WebView, so DOM storage and JavaScript are
        // switched on before any URL is loaded.
        webView.settings.setDomStorageEnabled(true)
        webView.settings.setJavaScriptEnabled(true)

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val lifecycleActivity = activity ?: return
        // The FAB tint needs a Context for the color lookup, so it is skipped if the fragment has
        // no activity.
        compose.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(lifecycleActivity, R.color.TwitterBranding))
    }

    override fun onStart() {
        super.onStart()
        // Logged on every start, not only on the first load.
        Analytics.logView_twitter(ESApp.getInstance().selectedOrg, ESApp.getInstance().selectedEvent)
    }

    override fun onResume() {
        super.onResume()
        // Colors are reapplied on every resume, independent of whether the timeline is reloaded.
        val color = brandingColor
        statusIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        listViewRefresh.setColorSchemeColors(color)
        if (!hasLoaded) {
            setUpView()
        }
    }

    private fun setUpView() {
        if (ESApp.getInstance().isOnline)
            loadTimeline()
        else {
            hide(listViewRefresh)
            hide(webView)
            show(statusContainer)
            // Keeps the flag false so the next resume checks connectivity again.
            hasLoaded = false
        }
    }

    private fun loadTimeline() {
        val lifecycleActivity = activity ?: return
        val twitterTimelineType: String?
        val twitterTimelineKeyword: String?
        val twitterTimelineResultsType: String?
        val twitterTimelineIncludeReplies: Boolean?
        val twitterTimelineIncludeRetweets: Boolean?
        val twitterContentUrl: String?
        val selectedEvent = ESApp.getInstance().selectedEvent
        // Event settings take precedence; the organization branch has no content URL, so with only
        // an org selected the web view fallback is never used.
        if (selectedEvent != null) {
            twitterTimelineType = selectedEvent.twitterTimelineType
            twitterTimelineKeyword = selectedEvent.twitterTimelineKeyword
            twitterTimelineResultsType = selectedEvent.twitterTimelineResultsType
            twitterTimelineIncludeReplies = selectedEvent.twitterTimelineIncludeReplies
            twitterTimelineIncludeRetweets = selectedEvent.twitterTimelineIncludeRetweets
            twitterContentUrl = selectedEvent.twitterContentUrl
        } else {
            // With neither event nor org selected nothing changes on screen and hasLoaded stays
            // false.
            val selectedOrg = ESApp.getInstance().selectedOrg ?: return
            twitterTimelineType = selectedOrg.twitterTimelineType
            twitterTimelineKeyword = selectedOrg.twitterTimelineKeyword
            twitterTimelineResultsType = selectedOrg.twitterTimelineResultsType
            twitterTimelineIncludeReplies = selectedOrg.twitterTimelineIncludeReplies
            twitterTimelineIncludeRetweets = selectedOrg.twitterTimelineIncludeRetweets
            twitterContentUrl = null
        }
        // Both type and keyword are required for list mode; e.g. type "user" with a blank keyword
        // goes to the web view path.
        if (twitterTimelineType.isNullOrBlank() || twitterTimelineKeyword.isNullOrBlank()) {
            // No timeline configured; fall back to the content URL in the web view
            if (!twitterContentUrl.isNullOrBlank()) {
                adapter = null
                hide(listViewRefresh)
                show(webView)
                hide(statusContainer)
                // Extra request headers sent with the page: the app's user agent string and the
                // device's Android API level.
                val map = HashMap<String, String>()
                map["User-Agent"] = getString(R.string.UserAgentString)
                map["X-Android-Version"] = Build.VERSION.SDK_INT.toString()
                webView.loadUrl(twitterContentUrl, map)
                hasLoaded = true
            }
            return
        }
        // Visibility is switched before the adapter is built, so if building throws, the list
        // stays shown with no status panel.
        show(listViewRefresh)
        hide(webView)
        hide(statusContainer)
        try {
            when {

                // Type names match case-insensitively; any type other than search or user matches
                // no branch, leaving no new adapter and hasLoaded false.
                twitterTimelineType.equals("search", true) -> {
                    val searchBuilder = SearchTimeline.Builder().query(twitterTimelineKeyword)
                    // A results type equal to a ResultType constant's name, ignoring case, selects
                    // it; null or unknown values leave the builder's default.
                    SearchTimeline.ResultType.values().firstOrNull { it.name.equals(twitterTimelineResultsType, true) }
                            ?.let { searchBuilder.resultType(it) }
                    val searchTimeline = searchBuilder.build()
                    val adapter = TweetTimelineListAdapter(lifecycleActivity, searchTimeline)
                    // Kept in the field so the swipe-to-refresh listener can call refresh on it.
                    this.adapter = adapter
                    listView.adapter = adapter
                    hasLoaded = true
                }

                twitterTimelineType.equals("user", true) -> {
                    if (twitterTimelineKeyword.isNullOrBlank())
                        return
                    // Every "@" is removed, so "@confname" becomes "confname"; replies and
                    // retweets are included when the setting is null.
                    val userTimeline = UserTimeline.Builder().screenName(twitterTimelineKeyword.replace("@", ""))
                            .includeReplies(twitterTimelineIncludeReplies ?: true)
                            .includeRetweets(twitterTimelineIncludeRetweets ?: true)
                            .build()
                    val adapter = TweetTimelineListAdapter(lifecycleActivity, userTimeline)
                    this.adapter = adapter
                    listView.adapter = adapter
                    hasLoaded = true
                }
            }
        } catch (ex: Exception) {
            // Errors from building a timeline are only logged; the reset flag makes the next
            // resume retry.
            Timber.e(ex, "Unable to load tweets")
            hasLoaded = false
        }
    }

}
