/*
 * Shows the selected event's logo, title, date and location, description and secondary photo, then
 * lists the event's active information items as tappable rows. Each row opens a feed, HTML
 * content, a web page or a detail screen depending on the item. setUpView builds all of this from
 * ESApp's selectedEvent and the greenDAO session. It runs on every onResume and again whenever
 * LoadCompletedReceiver gets a load broadcast for the same event id. The receiver is created in
 * onActivityCreated, registered in onResume and unregistered in onPause, so broadcast-driven
 * refreshes only happen while the fragment is resumed.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.EventInfoDetailActivity
import com.telrerix.eventsential.activity.FeedActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.databinding.FragmentEventdetailsBinding
import com.telrerix.eventsential.greendao.Information
import com.telrerix.eventsential.greendao.dao.InformationDao
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.configureDividers
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.isVisible
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools

import java.util.Formatter

import timber.log.Timber

class EventDetailsFragment : BaseFragment() {
    private var _binding: FragmentEventdetailsBinding? = null
    /**
     * Throws if used while _binding is null, which is before onCreateView and after onDestroyView.
     */
    private val binding: FragmentEventdetailsBinding
        get() = _binding!!

    private var loadCompletedReceiver: LoadCompletedReceiver? = null
    /**
     * Remembered so setUpView can remove the previous global layout listener before adding a new
     * one. Without this, every resume or load broadcast would stack another listener on the
     * description's ViewTreeObserver.
     */
    private var descriptionLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    private val formatterSb = StringBuilder()
    /**
     * The formatter writes into formatterSb, and Formatter only appends. setUpView therefore
     * empties the builder before each use so output from an earlier call does not remain in it.
     */
    private val formatter = Formatter(formatterSb)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentEventdetailsBinding.inflate(inflater, container, false)
        val view: View = binding.root

        // Tapping the description or the optional "more" view opens the same full-details screen
        // through openDetails.
        binding.description.setOnClickListener { openDetails() }
        binding.more?.setOnClickListener { openDetails() }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A single instance is kept so that onPause unregisters exactly the object that onResume
        // registered.
        loadCompletedReceiver = LoadCompletedReceiver()
    }

    override fun onStart() {
        super.onStart()

        ESApp.getInstance().selectedEvent?.let { Analytics.logView_eventDetails(it) }
    }

    override fun onResume() {
        super.onResume()

        // Paired with the unregister in onPause. Broadcasts sent while the fragment is paused are
        // missed, but the setUpView call below rebuilds the screen on every resume anyway.
        getLifecycleActivity()?.registerReceiver(loadCompletedReceiver, IntentFilter("RD_Palermo_EventLoaded"))

        setUpView()
    }

    override fun onPause() {
        getLifecycleActivity()?.unregisterReceiver(loadCompletedReceiver)
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not hold on to the destroyed view hierarchy.
        _binding = null
    }

    //region View-related Methods
    private fun setUpView() {
        // Returns without changes when the fragment is detached or no event is selected, leaving
        // the views as they were last drawn.
        val activity = getLifecycleActivity() ?: return

        val event = ESApp.getInstance().selectedEvent ?: return
        val brandingColor = brandingColor
        val screenWidth = Tools.getScreenWidth(activity)

        // The logo is loaded only when the URL is non-blank and is not the literal text "null".
        // The URL is passed through withMaxSize with the screen width before Picasso loads it into
        // the logo view.
        event.logoUrl?.takeIf { it.isNotBlank() && it != "null" }?.let { logoUrl ->
            PicassoHttp.getInstance(activity)?.load(logoUrl.withMaxSize(screenWidth))?.into(binding.logo)
        }

        binding.title.showText(event.name)
        // Clears the shared builder before the formatter is reused in the next call.
        formatterSb.setLength(0)
        // The generated string is treated as HTML and converted with Tools.fromHtml before it is
        // shown.
        binding.dateAndLocation.text = Tools.fromHtml(Tools.generateDateAndLocationStringForEvent(activity, formatter, event, 3))
        binding.description.showText(event.aboutContent?.trim())

        // The ellipsis check runs only outside tablet mode and only when the description is
        // visible. Otherwise the "more" view keeps whatever visibility it already has.
        if (!ESApp.getInstance().isTabletMode) {
            if (binding.description.isVisible()) {
                // Show the "more" button only when the description text is ellipsized
                descriptionLayoutListener?.let { binding.description.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
                descriptionLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                    try {
                        binding.description.layout?.let { descriptionLayout ->
                            var needMoreButton = false
                            descriptionLayout.lineCount.takeIf { it > 0 }?.also { lineCount ->
                                for (i in 0 until lineCount) {
                                    if (descriptionLayout.getEllipsisCount(i) > 0) {
                                        needMoreButton = true
                                    }
                                    if (needMoreButton) break
                                }
                            }
                            binding.more?.let {
                                it.showIf(needMoreButton)
                            }
                        }
                    }
                    catch (ex: Exception) {
                        // Any failure while inspecting the layout is only logged, and the "more"
                        // view keeps its previous state.
                        Timber.e(ex, "Failed to determine whether the description field is ellipsized")
                    }
                }.also { binding.description.viewTreeObserver?.addOnGlobalLayoutListener(it) }
            }
        }

        // secondaryPhoto is nullable in the binding, so this block is skipped entirely when the
        // layout has no such view.
        binding.secondaryPhoto?.also { imageView ->
            val url = event.secondaryImageUrl
            if (url != null && url.isNotBlank() && url != "null") {
                // The placeholder drawable is shown until the scaled image arrives.
                PicassoHttp.getInstance(activity)?.load(url.withMaxSize(screenWidth))?.placeholder(R.drawable.photo_loading_placeholder)?.into(imageView)
                imageView.show()
            } else {
                imageView.makeInvisible()
            }
        }

        var infoItems: ArrayList<Information>? = null
        // Fetches the active information items for the selected event, sorted by name ascending.
        // If no event id is available, id 0 is used.
        val allInfoItems = ESApp.getInstance().daoSession.informationDao.queryBuilder()
            .where(InformationDao.Properties.EventId.eq(ESApp.getInstance().selectedEvent?.id ?: 0L), InformationDao.Properties.IsActive.eq(true))
            .orderAsc(InformationDao.Properties.Name).list()
        if (allInfoItems != null && allInfoItems.size > 0) {
            // Copied into a mutable list so that items already shown in the event menu can be
            // removed from it.
            infoItems = ArrayList(allInfoItems)
            try {
                val toDelete = ArrayList<Information>()
                // The query is built once with 0 as a dummy value for parameter 0 and bound to the
                // current thread. Its parameter is then replaced by each item's id. greenDAO's
                // unique() throws if more than one row matches; in that case the catch only logs,
                // and infoItems keeps every item.
                val navMenuItemByInfoItemIdQuery = ESApp.getInstance().daoSession.navMenuItemDao.queryBuilder().where(NavMenuItemDao.Properties.EventItemId.eq(0L)).build().forCurrentThread()
                infoItems.forEach { info ->
                    navMenuItemByInfoItemIdQuery.setParameter(0, info.id)
                    if (navMenuItemByInfoItemIdQuery.unique() != null) {
                        toDelete.add(info)
                    }
                }
                // Matches are removed after the loop rather than inside forEach, because removing
                // from the ArrayList while iterating it would throw
                // ConcurrentModificationException.
                infoItems.removeAll(toDelete)
            }
            catch (ex: Exception) {
                Timber.e(ex, "Exception while attempting to remove items that are already present in the event menu")
            }
        }

        // Add info items
        if (infoItems != null && infoItems.size > 0) {
            // setUpView runs on every resume and on every broadcast, so the old rows are cleared
            // first to avoid duplicates.
            binding.eventInfoContainer?.removeAllViews()

            val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            for (item: Information in infoItems) {
                // Inflated with innerContainer only as the parent for layout params and not
                // attached. The row is added to eventInfoContainer at the end of the loop.
                val infoView = layoutInflater.inflate(R.layout.listitem_eventdetails_infoitem, binding.innerContainer, false) as RelativeLayout

                val labelText = infoView.findViewById<TextView>(R.id.label)
                val selectionArrowImage = infoView.findViewById<ImageView>(R.id.selectionArrow)

                labelText.showText(item.name)
                if (ESApp.getInstance().isTabletMode) {
                    labelText.setBackgroundColor(brandingColor)
                }
                selectionArrowImage?.setColorFilter(brandingColor)

                // Branches are checked in order: type RSS, then type WYSIWYG (both matched
                // case-insensitively), then any item with a usable contentUrl, and finally the
                // detail screen by id. For example, an item with a null type and a non-blank
                // contentUrl opens the web view.
                if (item.informationType?.equals("RSS", true) == true) {
                    // The values are stored as tags on the row so the click handler reads them
                    // from the tapped view rather than from the loop variable.
                    infoView.setTag(R.id.content, item.extractedContent)
                    infoView.setTag(R.id.itemId, item.id)
                    infoView.setTag(R.id.name, item.name)
                    infoView.setOnClickListener {
                        if (getLifecycleActivity() == null) return@setOnClickListener
                        try {
                            // Get the view element that was tapped
                            val content = it.getTag(R.id.content) as? String
                            val infoItemId = it.getTag(R.id.itemId) as? Long
                            val name = it.getTag(R.id.name) as? String

                            // Either the content or the id is enough to open the feed. The feed
                            // JSON goes through ContentStash, while the id and name travel as
                            // intent extras.
                            if (content != null || infoItemId != null) {
                                val intent = Intent(getLifecycleActivity(), FeedActivity::class.java)
                                ContentStash.setActiveFeedJson(content)
                                intent.putExtra("InfoID", infoItemId)
                                intent.putExtra("Name", name)
                                startActivity(intent)
                            }
                            else {
                                // Shouldn't ever get here, but handle it gracefully
                                getLifecycleActivity()?.let { it.toast(getString(R.string.ErrorUnableToLoadItem), Toast.LENGTH_LONG) }
                            }
                        }

                        catch (ex: Exception) {
                            Timber.w(ex, "Unable to open info item")
                            getLifecycleActivity()?.let { it.toast(getString(R.string.ErrorUnableToLoadItem), Toast.LENGTH_LONG) }
                        }
                    }
                } else if (item.informationType?.equals("WYSIWYG", true) == true) {
                    infoView.setTag(R.id.content, item.aboutContent)
                    infoView.setTag(R.id.webViewTitle, item.name)
                    infoView.setOnClickListener {
                        try {
                            // Get the view element that was tapped
                            val content = it.getTag(R.id.content) as? String
                            val title = it.getTag(R.id.webViewTitle) as? String

                            if (content != null) {
                                val intent = Intent(getLifecycleActivity(), WebViewActivity::class.java)
                                // The HTML goes through ContentStash, and the intent carries only
                                // the content type and title. If the content tag is null, the tap
                                // does nothing.
                                ContentStash.setActiveTextBlob(content)
                                intent.putExtra("ContentType", "HTML")
                                intent.putExtra("Title", title)
                                startActivity(intent)
                            }
                        }

                        catch (ex: Exception) {
                            Timber.w(ex, "Unable to open info item")
                            getLifecycleActivity()?.let { it.toast(getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG) }
                        }
                    }
                } else if (item.contentUrl?.isNotBlank() == true && item.contentUrl != "null") {
                    infoView.setTag(R.id.webViewUrl, item.contentUrl)
                    infoView.setTag(R.id.webViewTitle, item.name)
                    infoView.setOnClickListener {
                        try {
                            val currentActivity = getLifecycleActivity() ?: return@setOnClickListener

                            // Get the view element that was tapped
                            var url = it.getTag(R.id.webViewUrl) as? String
                            val title = it.getTag(R.id.webViewTitle) as? String

                            if (url != null) {
                                if (!url.startsWith("http")) {
                                    url = "http://$url"
                                }
                                // The gateway flag is read from the captured item rather than from
                                // a tag. When it is true, Tools.appendGatewayToken rewrites the
                                // URL using the current activity.
                                if (item.isGateway == true) {
                                    url = Tools.appendGatewayToken(currentActivity, url)
                                }

                                val intent = Intent(getLifecycleActivity(), WebViewActivity::class.java)
                                intent.putExtra("ContentType", "URL")
                                intent.putExtra("URL", url)
                                intent.putExtra("Title", title)
                                startActivity(intent)
                            }
                            else {
                                // Shouldn't ever get here, but handle it gracefully
                                getLifecycleActivity()?.let { it.toast(getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG) }
                            }
                        }
                        catch (ex: Exception) {
                            Timber.w(ex, "Unable to open info item")
                            // This toast uses the activity captured when setUpView ran, not the
                            // one current at tap time.
                            activity.toast(getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG)
                        }
                    }
                } else {
                    // Uses the unkeyed tag, which the click handler reads back as a Long id. If it
                    // is not a Long, a toast is shown instead of opening the screen.
                    infoView.setTag(item.id)
                    infoView.setOnClickListener {
                        val currentActivity = getLifecycleActivity() ?: return@setOnClickListener

                        try {
                            val selectedItemId = it.tag as? Long
                            if (selectedItemId != null) {
                                val intent = Intent(getLifecycleActivity(), EventInfoDetailActivity::class.java)
                                intent.putExtra("InfoID", selectedItemId)
                                startActivity(intent)
                            }
                            else {
                                // Shouldn't ever get here, but handle it gracefully
                                currentActivity.toast(getString(R.string.ErrorUnableToLoadItem))
                            }
                        }

                        catch (ex: Exception) {
                            Timber.w(ex, "Unable to open info item")
                            currentActivity.toast(getString(R.string.ErrorUnableToLoadItem))
                        }
                    }
                }
                binding.eventInfoContainer?.addView(infoView)
            }
            binding.eventInfoContainer?.let { it.show() }
            binding.eventInfoHeader.show()
            // Dividers are configured only after every row has been added to the container.
            binding.eventInfoContainer?.let { it.configureDividers() }
        }
        else {
            // Reached both when the event has no active items and when every item was removed
            // because it is already in the event menu.
            binding.eventInfoContainer?.let { it.hide() }
            binding.eventInfoHeader.hide()
        }
    }
    //endregion

    //region Utility Methods
    private fun openDetails() {
        val activity = getLifecycleActivity() ?: return
        val eventId = ESApp.getInstance().selectedEvent?.id ?: return

        val intent = Intent(activity, EventInfoDetailActivity::class.java)
        // Opens the detail screen for the event itself, using ContextEventID together with InfoID
        // -1 instead of a real item id.
        intent.putExtra("ContextEventID", eventId)
        intent.putExtra("InfoID", -1L)
        startActivity(intent)
    }
    //endregion

    inner class LoadCompletedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing EventID reads as 0. Broadcasts for any event other than the selected one
            // are ignored.
            val eventId = intent.getLongExtra("EventID", 0L)

            if (eventId != ESApp.getInstance().selectedEvent?.id) return

            setUpView()

            // Success defaults to false, so a matching broadcast without that extra still
            // refreshes the view and then shows the update-failed toast.
            if (!intent.getBooleanExtra("Success", false)) {
                getLifecycleActivity()?.let { activity ->
                    activity.toast(R.string.EventUpdateFailed)
                }
            }
        }
    }
}
