/*
 * Shows one feed item's title, timestamp, summary or content and link, and opens WebViewActivity
 * when the details or link button is tapped. The item arrives through the item property. onResume
 * tints the globe icon with brandingColor and calls loadDetails, which first hides every optional
 * view and then shows only those the item's fields call for. Setting item while userVisibleHint is
 * true reloads at once. The binding exists only between onCreateView and onDestroyView, and
 * loadDetails reads it, so it must run inside that window.
 */
package com.telrerix.eventsential.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.databinding.FragmentFeeditemdetailBinding
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.model.FeedItem
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat
import java.util.TimeZone

import timber.log.Timber

class FeedItemDetailFragment : BaseFragment() {

    private var _binding: FragmentFeeditemdetailBinding? = null
    /**
     * Non-null view over _binding; it throws if read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    private var firstLoad = true
    private var feedItem: FeedItem? = null
    private var linkDrawable: Drawable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        _binding = FragmentFeeditemdetailBinding.inflate(inflater, container, false)
        return binding.root
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = lifecycleActivity ?: return
        // Loaded once the activity is attached. onResume runs later, so the tint and button icon
        // normally find it set.
        linkDrawable = AppCompatResources.getDrawable(activity, R.drawable.cus_globe)
    }

    override fun onResume() {
        super.onResume()
        linkDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        binding.linkButton.setCompoundDrawablesWithIntrinsicBounds(linkDrawable, null, null, null)
        loadDetails()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    fun loadDetails() {
        val activity = lifecycleActivity ?: return
        val event = ESApp.instance.selectedEvent

        // With no item the whole container is hidden. The toast appears only outside tablet mode.
        if (feedItem == null) {
            Timber.e("Failed to load feed item")
            if (!ESApp.instance.isTabletMode) {
                activity.toast(R.string.ErrorUnableToLoadItem)
            }
            binding.container.hide()
            return
        }

        val displayDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        // Times are shown in the selected event's display timezone; with no event selected the
        // device default is used.
        displayDateFormat.timeZone = if (event != null)
            Tools.getEventDisplayTimezone(activity, event)
        else
            TimeZone.getDefault()

        binding.container.show()
        binding.title.text = feedItem!!.title

        // A missing publishDate maps to 0, so it takes the hidden branch, as does any date at or
        // before the epoch.
        val publishTime = feedItem!!.publishDate?.time ?: 0L
        if (publishTime > 0L) {
            binding.timestamp.showText(displayDateFormat.format(publishTime) + " " + Tools.getTimeZoneLabel(displayDateFormat.timeZone, feedItem!!.publishDate!!))
        } else {
            binding.timestamp.hide()
        }

        // Every optional view is hidden before the checks below, so views shown for a previous
        // item do not linger when item changes.
        binding.previewHeader.hide()
        binding.previewContainer.hide()
        binding.detailsButton.hide()
        binding.webview.hide()
        binding.divider.hide()
        binding.linkButton.hide()

        val summary = feedItem!!.summary
        val content = feedItem!!.content
        val link = feedItem!!.link

        // Summary takes precedence; content is used only when the summary is blank. An HTML
        // summary goes to the webview with no details button. A plain summary shows the preview
        // and offers the details button only when content also exists. For example, plain summary
        // "Doors open" with HTML content shows the preview plus the details button.
        if (!summary.isNullOrBlank()) {
            if (feedItem!!.summaryIsHtml) {
                showHtmlContent(feedItem!!.summary, true)
            } else {
                binding.previewHeader.show()
                binding.previewContainer.show()
                binding.preview.showText(feedItem!!.summary?.trim())
                if (!content.isNullOrBlank()) {
                    binding.detailsButton.show()
                }
            }
        } else if (!content.isNullOrBlank()) {
            if (feedItem!!.contentIsHtml) {
                showHtmlContent(feedItem!!.content, false)
            } else {
                binding.previewHeader.show()
                binding.previewContainer.show()
                binding.preview.showText(feedItem!!.content?.trim())
            }
        }

        if (!link.isNullOrBlank()) {
            binding.divider.show()
            binding.linkButton.show()
        }

        binding.detailsButton.setOnClickListener(detailsListener)
        binding.linkButton.setOnClickListener(openLinkListener)

        binding.detailsButton.setTextColor(brandingColor)
        binding.linkButton.setTextColor(brandingColor)

        firstLoad = false
    }

    /**
     * The item itself is handed over through ContentStash.activeFeedItem; only the content type
     * and title travel as extras.
     */
    private val detailsListener = View.OnClickListener {
        val activity = lifecycleActivity ?: return@OnClickListener

        feedItem?.let {
            ContentStash.activeFeedItem = it
            val navigation = Intent(activity, WebViewActivity::class.java)
            navigation.putExtra("ContentType", "FeedItem")
            navigation.putExtra("Title", it.title)
            startActivity(navigation)
        }
    }

    /**
     * Same hand-off as detailsListener, plus IsLink so the opened screen treats this as the item's
     * link. A blank link returns without navigating.
     */
    private val openLinkListener = View.OnClickListener {
        val activity = lifecycleActivity ?: return@OnClickListener

        feedItem?.let {
            if (it.link.isNullOrBlank()) {
                return@OnClickListener
            }
            ContentStash.activeFeedItem = it
            val navigation = Intent(activity, WebViewActivity::class.java)
            navigation.putExtra("ContentType", "FeedItem")
            navigation.putExtra("Title", it.title)
            navigation.putExtra("IsLink", true)
            startActivity(navigation)
        }
    }

    private fun showHtmlContent(content: String?, isSummary: Boolean) {
        // Null or blank HTML leaves the webview hidden, as loadDetails set it.
        val sourceHtml = content
        if (sourceHtml.isNullOrBlank()) {
            return
        }

        binding.webview.show()
        binding.webview.settings.setSupportZoom(false)
        // A transparent background lets the fragment's own background show behind the HTML.
        binding.webview.setBackgroundColor(Color.TRANSPARENT)
        binding.webview.loadDataWithBaseURL(null, sourceHtml, "text/html", "UTF-8", null)
    }

    /**
     * The setter reloads immediately only while the fragment is user-visible. Otherwise the stored
     * item is rendered by the next onResume.
     */
    var item: FeedItem?
        get() = feedItem
        set(item) {
        feedItem = item
        if (userVisibleHint) {
            firstLoad = true
            loadDetails()
        }
    }
}
