/*
 * Shows a list of feed entries parsed from a JSON array, taken from the stashed feed text or, for
 * an event information record, from its extracted content in the database. Each resume reloads the
 * list: the JSON becomes FeedItem objects, each wrapped with a group position so the grouped-list
 * backgrounds draw as one block, and they are handed to one FeedAdapter that is created once and
 * refilled afterwards. Tapping a row either shows the item in a detail fragment placed in the
 * tablet layout's stub or stashes the item and launches the detail activity. The disclosure
 * drawables are loaded when the activity is created and tinted with the branding color on every
 * resume before the rows use them.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.FeedItemDetailActivity
import com.telrerix.eventsential.databinding.FragmentFeedBinding
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.model.FeedItem
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat
import java.util.TimeZone

import org.json.JSONArray

import timber.log.Timber

class FeedFragment : BaseFragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView, so binding throws if it
     * is read outside that window.
     */
    private var _binding: FragmentFeedBinding? = null
    private val binding get() = _binding!!

    private var menuItemId: Long = 0 // Should remain 0 if this feed isn't for an org
    private var infoId: Long = 0 // Should remain 0 if this feed isn't for an event
    /**
     * Raw JSON array text of the feed; it starts from the stash and may be replaced by the
     * record's extracted content in loadFeedItems.
     */
    private var json: String? = null

    /**
     * Replaced with a new list on each load; the first click listener indexes into it directly.
     */
    private var items = ArrayList<GroupedListItem<FeedItem>>()
    private var adapter: FeedAdapter? = null

    private var selectionArrow: Drawable? = null
    private var disclosureDrawable: Drawable? = null
    private var disclosureDrawableFilled: Drawable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Nothing is read when the fragment has no arguments, so the feed stays empty and both ids
        // stay 0.
        arguments?.let { b ->
            json = ContentStash.activeFeedJson
            infoId = b.getLong("InfoID")
            menuItemId = b.getLong("id")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentFeedBinding.inflate(inflater, container, false)

        // Temporary listener until a load succeeds; loadFeedItems replaces it with one that reads
        // from the adapter and tracks the tablet selection.
        binding.listView.setOnItemClickListener { _, _, position, _ ->
            try {
                openDetails(items[position].item)
            } catch (e: Exception) {
                Timber.e(e, "Failed to open feed item details")
            }
        }

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Load the disclosure drawables; stop if the fragment has no activity.
        val activity = lifecycleActivity ?: return
        disclosureDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure)
        disclosureDrawableFilled = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure_filled)
    }

    override fun onStart() {
        super.onStart()
        // Event feeds take precedence when both ids are set, and nothing is logged when the
        // matching event or org is not selected.
        if (infoId > 0 && ESApp.instance.selectedEvent != null) {
            Analytics.logView_contentFeed(null, ESApp.instance.selectedEvent, infoId)
        }
        else if (menuItemId > 0 && ESApp.instance.selectedOrg != null) {
            Analytics.logView_contentFeed(ESApp.instance.selectedOrg, null, menuItemId)
        }
    }

    override fun onResume() {
        super.onResume()

        //Tell all our icons to use the branding color
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawableFilled?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        // Reloading here means that returning from the detail screen re-reads the database record
        // and refreshes the list.
        loadFeedItems()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun loadFeedItems() {
        val activity = lifecycleActivity ?: return

        // Database content overrides the stashed JSON only when it is non-blank, so a missing
        // record or empty content falls back to the stash.
        if (infoId > 0) {
            val info = ESApp.instance.daoSession.informationDao.load(infoId)
            if (info != null && !info.extractedContent.isNullOrBlank()) {
                json = info.extractedContent
            }
        }

        if (json.isNullOrBlank()) {
            Extensions.show(binding.noItems)
            Extensions.hide(binding.listView)
            return
        }

        try {
            items = ArrayList()
            val jArray = JSONArray(json)
            val count = jArray.length()

            for (i in 0 until count) {
                // Entries that are not JSON objects are skipped, but the fallback id still uses
                // the array index, so the third entry gets __ID_2 even if an earlier one was
                // skipped.
                val jObj = jArray.optJSONObject(i) ?: continue
                // Drop items that have no summary, no link and no content
                val item = FeedItem(
                    id = Tools.optString(jObj, "Id").notNullOrBlank(default = "__ID_$i"),
                    title = Tools.optString(jObj, "Title"),
                    publishDate = Tools.parseDateString(Tools.optString(jObj, "PublishDate")),
                    summary = Tools.optString(jObj, "Summary"),
                    summaryIsHtml = jObj.optBoolean("SummaryIsHtml", true),
                    link = Tools.optString(jObj, "Link"),
                    content = Tools.optString(jObj, "Content"),
                    contentIsHtml = jObj.optBoolean("ContentIsHtml", true)
                )
                if (item.summary.isNullOrBlank() && item.link.isNullOrBlank() && item.content.isNullOrBlank()) {
                    continue
                }
                // Every kept item starts as a middle row, and the ends are marked after the loop,
                // so one pass is enough.
                items.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, item))
            }

            // Three kept items become FIRST, MIDDLE, LAST; a single item becomes a group of its
            // own, and zero items leaves nothing to mark.
            if (items.size == 1) {
                items.single().type = GroupedListItemType.ONLY_ITEM_IN_GROUP
            } else if (items.size > 1) {
                items.first().type = GroupedListItemType.FIRST_IN_GROUP
                items.last().type = GroupedListItemType.LAST_IN_GROUP
            }

            if (items.size > 0) {
                // The adapter is created and bound to the list once; later loads clear and refill
                // it in place.
                var feedAdapter = adapter
                if (feedAdapter == null) {
                    feedAdapter = FeedAdapter(activity, R.layout.listitem_feed, items)
                    adapter = feedAdapter
                    binding.listView.adapter = feedAdapter
                } else {
                    feedAdapter.clear()
                    feedAdapter.addAll(items)
                    feedAdapter.notifyDataSetChanged()
                }

                // Reading through the adapter keeps clicks in step with the rows shown;
                // selectedPosition drives the filled arrow in getView, which is why the list is
                // redrawn.
                binding.listView.setOnItemClickListener { _, _, position, _ ->
                    adapter?.let { adapter ->
                        val item = adapter.getItem(position) ?: return@setOnItemClickListener
                        if (ESApp.instance.isTabletMode) {
                            adapter.selectedPosition = position
                            adapter.notifyDataSetChanged()
                        }
                        openDetails(item.item)
                    }
                }

                Extensions.hide(binding.noItems)
                Extensions.show(binding.listView)
            } else {
                Extensions.hide(binding.listView)
                Extensions.show(binding.noItems)
            }

        } catch (e: Exception) {
            // On a parse failure the views keep the state they had before, and the user only sees
            // a generic error toast.
            Timber.e(e, "Exception caught while attempting to assemble feed from JSON data")
            with(Extensions) {
                activity.toast(R.string.ErrorUnableToLoadNonspecific)
            }
        }

    }

    private fun openDetails(item: FeedItem) {
        val activity = lifecycleActivity ?: return

        // If we're in tablet mode, the detail fragment might already be in the layout
        val isFragmentStub = activity.findViewById<View>(R.id.detailFragmentStub) != null
        // Both conditions are needed, because tablet mode alone does not show that the current
        // layout contains the stub.
        if (ESApp.instance.isTabletMode && isFragmentStub) {
            // An existing detail fragment found by its tag is reused by swapping its item, with no
            // new transaction.
            var detailsFrag = fragmentManager?.findFragmentByTag("FeedItemDetailFragment") as? FeedItemDetailFragment
            if (detailsFrag == null) {
                detailsFrag = FeedItemDetailFragment().apply {
                    this.item = item
                }
                fragmentManager?.beginTransaction()?.replace(R.id.detailFragmentStub, detailsFrag, "FeedItemDetailFragment")?.commit()
            } else {
                detailsFrag.item = item
            }
        } else {
            // The item travels through the shared stash instead of the intent, so it has to be set
            // before the activity starts.
            ContentStash.activeFeedItem = item
            val intent = Intent(activity, FeedItemDetailActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Returns the default for null, empty or whitespace-only strings, and otherwise returns the
     * receiver unchanged.
     */
    private fun String?.notNullOrBlank(default: String): String {
        return if (this.isNullOrBlank()) default else this
    }

    /**
     * Binds grouped feed items to rows, formats their publish dates and marks the selected row in
     * tablet mode.
     */
    private inner class FeedAdapter(
        private val ctx: Context,
        private val resource: Int,
        items: ArrayList<GroupedListItem<FeedItem>>
    ) : ArrayAdapter<GroupedListItem<FeedItem>>(ctx, resource, items) {

        private val inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Medium date with short time, used for every row's timestamp.
         */
        private val df: DateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        var selectedPosition = -1 //-1 means nothing is selected

        /**
         * The time zone is fixed when the adapter is built: the selected event's display zone if
         * an event is selected, otherwise the device default, so a later change of event is not
         * picked up by this adapter.
         */
        init {
            ESApp.instance.selectedEvent?.let {
                df.timeZone = Tools.getEventDisplayTimezone(ctx, it)
            } ?: run {
                df.timeZone = TimeZone.getDefault()
            }
        }

        override fun getView(pos: Int, view: View?, parent: ViewGroup): View {
            // Get the item at this position, so we can inspect its values. If something's amiss, return an empty view.
            val groupedItem = try {
                // Any failure while fetching the item yields a blank RelativeLayout, so the list
                // can still draw that position.
                getItem(pos) ?: return RelativeLayout(ctx)
            } catch (e: NullPointerException) {
                Timber.e(e, "List item was null (position: $pos)")
                return RelativeLayout(ctx)
            } catch (e: IndexOutOfBoundsException) {
                Timber.e(e, "Index out of bounds")
                return RelativeLayout(ctx)
            } catch (t: Exception) {
                Timber.e(t, "Unknown exception")
                return RelativeLayout(ctx)
            }
            val item = groupedItem.item ?: return RelativeLayout(ctx)

            // Get our view, or create it if it doesn't exist
            val v = if (view == null) {
                RelativeLayout(context).also {
                    inflater.inflate(resource, it, true)
                }
            } else {
                view as? RelativeLayout ?: return RelativeLayout(ctx)
            }

            // Get our ViewHolder, or create it if it doesn't exist
            val holder = if (v.getTag(R.id.viewHolder) != null) {
                v.getTag(R.id.viewHolder) as FeedItemViewHolder
            } else {
                FeedItemViewHolder(
                    title = v.findViewById(R.id.title),
                    timestamp = v.findViewById(R.id.timestamp),
                    arrow = v.findViewById<ImageView>(R.id.selectionArrow).also {
                        it.setImageDrawable(selectionArrow)
                    },
                    backgroundTop = v.findViewById(R.id.backgroundTop),
                    backgroundBottom = v.findViewById(R.id.backgroundBottom),
                    divider = v.findViewById(R.id.divider),
                    topPadding = v.findViewById(R.id.topPadding)
                ).also {
                    v.setTag(R.id.viewHolder, it)
                }
            }

            //Set up our grouped list item views
            Tools.setGroupedListItemViews(
                type = groupedItem.type,
                backgroundTop = holder.backgroundTop,
                backgroundBottom = holder.backgroundBottom,
                divider = holder.divider,
                topPadding = holder.topPadding
            )

            // Slap the data in the view
            holder.title.text = item.title

            // Format our timestamps
            val ts = item.publishDate?.time ?: 0L
            // A missing date maps to 0, so rows with no publish date or a zero one hide the
            // timestamp; otherwise the formatted text is followed by a zone label for the
            // adapter's time zone.
            if (ts > 0) {
                val formattedDate = df.format(ts)
                val tz = df.timeZone
                with(Extensions) {
                    holder.timestamp.showText("$formattedDate " + Tools.getTimeZoneLabel(tz, item.publishDate!!))
                }
            } else {
                Extensions.hide(holder.timestamp)
            }

            // On tablets, the selected item's arrow becomes "filled"
            if (ESApp.instance.isTabletMode && pos == selectedPosition) {
                holder.arrow.setImageDrawable(disclosureDrawableFilled)
            } else {
                holder.arrow.setImageDrawable(disclosureDrawable)
            }

            return v
        }
    }

    /**
     * Caches a row's child views, which are looked up once when the row view is first built.
     */
    private class FeedItemViewHolder(
        val title: TextView,
        val timestamp: TextView,
        val arrow: ImageView,
        val backgroundTop: View,
        val backgroundBottom: View,
        val divider: View,
        val topPadding: View
    )

}
