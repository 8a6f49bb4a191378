/*
 * Shows a help screen listing app tips for the selected org and event, grouped under category
 * headers, with a contact-us footer at the end of the list. On the first resume, GetAppTipsTask
 * fetches the tip categories off the main thread. Its onPostExecute flattens them into grouped
 * rows, records each tip's category in categoryNames, attaches a new HelpAdapter, replaces the
 * progress indicator with the list and refreshes the app-wide tips cache. HelpAdapter stores each
 * tip's id, name and URL as view tags, and the list's click listener reads those tags to open the
 * tip in WebViewActivity. The disclosure drawable is loaded once, tinted on each resume and shared
 * by every row.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.ContactUsActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.FragmentHelpBinding
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.model.AppTip
import com.telrerix.eventsential.model.AppTipCategory
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import timber.log.Timber

class HelpFragment : BaseFragment() {
    private var adapter: HelpAdapter? = null
    private val listItems = ArrayList<GroupedListItem<AppTip>>()
    /**
     * Starts true and is cleared after the first fetch in onResume, so later resumes of this same
     * fragment instance do not fetch again.
     */
    private var fetchTips = true
    private var disclosureDrawable: Drawable? = null
    private var _binding: FragmentHelpBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView, because onDestroyView nulls _binding and
     * this getter force-unwraps it.
     */
    private val binding get() = _binding!!
    /**
     * Maps tip id to category name; it is filled in onPostExecute and read by getView for section
     * headers. If the same tip id appears under two categories, the later category's name wins.
     */
    private val categoryNames = HashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentHelpBinding.inflate(inflater, container, false)
        // Reads the tags that HelpAdapter.getView sets on each row. A view without a String url
        // tag, such as the footer, returns early with no toast.
        binding.listView.setOnItemClickListener { _, view, _, _ ->
            val ctx = lifecycleActivity ?: return@setOnItemClickListener
            try {
                var url = view.getTag(R.id.url) as? String ?: return@setOnItemClickListener
                val uri = try {
                    if (!url.startsWith("http")) url = "http://$url"
                    Uri.parse(url)
                } catch (ex: Exception) {
                    Timber.w(ex, "Unable to open item")
                    null
                }

                // On success, the listener starts the activity and returns. It falls through to
                // the error toast only when parsing yielded null or something in the try block
                // threw.
                if (uri != null) {
                    val name = view.getTag(R.id.name) as? String
                    val id = view.getTag(R.id.itemId) as? String
                    if (id != null) {
                        // Analytics is logged only for rows that carry an itemId tag.
                        Analytics.logView_help_appTipsItem(ESApp.instance.selectedOrg, ESApp.instance.selectedEvent, id)
                    }
                    val intent = Intent(lifecycleActivity, WebViewActivity::class.java)
                    intent.putExtra("ContentType", "URL")
                    intent.putExtra("URL", url)
                    if (name != null) {
                        intent.putExtra("Title", name)
                    }
                    startActivity(intent)
                    return@setOnItemClickListener
                }
            } catch (ex: Exception) {
                try {
                    Timber.w(ex, "Unable to open item")
                } catch (ex2: Exception) {
                    Timber.e(ex2, "Unable to open activity")
                }
            }
            // Reached only after a parse failure or a caught exception, never after a successful
            // launch.
            ctx.toast(getString(R.string.ErrorUnableToLoadHelpTopic), Toast.LENGTH_LONG)
        }

        // Add the contact-us footer.
        val listHeader = inflater.inflate(
            R.layout.listitem_help_footer,
            binding.listView,
            false
        ) as? FrameLayout
        // The footer is added only if the inflated layout's root is a FrameLayout; otherwise the
        // list has no contact-us entry.
        if (listHeader != null) {
            val contactUsButton: TextView = listHeader.findViewById(R.id.contactUs)
            contactUsButton.setTextColor(brandingColor)
            contactUsButton.setOnClickListener {
                val ctx = lifecycleActivity ?: return@setOnClickListener
                startActivity(Intent(ctx, ContactUsActivity::class.java))
            }
            binding.listView.addFooterView(listHeader)
        }
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val ctx = lifecycleActivity ?: return
        // Loaded once here, before onResume tints it. Rows created afterwards receive this same
        // drawable instance in getView.
        disclosureDrawable = AppCompatResources.getDrawable(ctx, R.drawable.ic_disclosure)
    }

    override fun onStart() {
        super.onStart()
        Analytics.logView_help(ESApp.instance.selectedOrg, ESApp.instance.selectedEvent)

        // Style the progress with branding color.
        if (Build.VERSION.SDK_INT >= 21) {
            // indeterminateTintList exists only from API 21, so older devices keep the default
            // progress color.
            binding.progress.indeterminateTintList = ColorStateList.valueOf(brandingColor)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume so the shared disclosure icon uses whatever brandingColor
        // holds at that point.
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        if (fetchTips) {
            fetchAppTipsFromAPI()
            fetchTips = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun fetchAppTipsFromAPI() {
        val ctx = lifecycleActivity ?: return
        // The org and event are captured when the task is created, so a later selection change
        // does not affect this request.
        val task = GetAppTipsTask(ctx, ESApp.instance.selectedOrg, ESApp.instance.selectedEvent)
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private inner class GetAppTipsTask(
        private val ctx: Context,
        private val org: Tenant?,
        private val event: Event?
    ) : AsyncTask<Void?, Void?, NetworkResponse>() {
        override fun doInBackground(vararg voids: Void?): NetworkResponse {
            // Runs on the thread pool executor, off the main thread. The returned response is
            // handed to onPostExecute on the main thread.
            return NetworkDelegate.getAppTips(ctx, org?.id, event?.id)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            if (resp.success) {
                // Iterate categories.
                try {
                    // If data is not an ArrayList, or the list is empty, the method returns
                    // silently. The progress indicator then stays visible and the cache is left
                    // unchanged.
                    val categories = resp.data as? ArrayList<AppTipCategory> ?: return
                    if (categories.isEmpty()) {
                        return
                    }
                    // Cleared before rebuilding so a repeated load does not append duplicate rows.
                    listItems.clear()
                    var previousCategoryName: String? = null
                    for (category in categories) {
                        val categoryName = category.name
                        for (tip in category.articles) {
                            categoryNames[tip.id] = categoryName
                            // A group starts whenever the category name changes from the previous
                            // tip's. For example, categories A[t1,t2] and B[t3] give t1
                            // FIRST_IN_GROUP, t2 MIDDLE_OF_GROUP and t3 FIRST_IN_GROUP. Adjacent
                            // categories with equal names merge into one group, and a category
                            // with no articles adds no rows.
                            if (!Tools.areBothNullOrEqual(previousCategoryName, categoryName)) {
                                Tools.terminatePreviousGroupIfNecessary(listItems)
                                listItems.add(
                                    GroupedListItem(
                                        GroupedListItemType.FIRST_IN_GROUP,
                                        tip
                                    )
                                )
                            } else {
                                listItems.add(
                                    GroupedListItem(
                                        GroupedListItemType.MIDDLE_OF_GROUP,
                                        tip
                                    )
                                )
                            }
                            previousCategoryName = categoryName
                        }
                    }
                    // Called once more after the loop so the last group gets the same end-of-group
                    // handling as earlier groups did at each boundary.
                    Tools.terminatePreviousGroupIfNecessary(listItems)
                    // A new adapter is created on every successful load, backed by listItems.
                    adapter = HelpAdapter(ctx, R.layout.listitem_help, listItems)
                    binding.listView.adapter = adapter
                    binding.progress.hide()
                    binding.listView.show()
                    // The shared cache is replaced only after the list has been shown
                    // successfully.
                    ESApp.instance.appTipsCache.clear()
                    ESApp.instance.appTipsCache.addAll(categories)
                } catch (ex: Exception) {
                    // A parsing or display failure is only logged; unlike a network failure, it
                    // shows no toast.
                    Timber.e(ex, "Unable to load app tips")
                }
            } else {
                Timber.e("GetAppTipsTask failed: %d", resp.statusCode)
                // Show error message.
                lifecycleActivity?.toast(R.string.ErrorUnableToLoadHelpTopic)
            }
        }
    }

    private inner class HelpAdapter(
        private val ctx: Context,
        private val resource: Int,
        items: ArrayList<GroupedListItem<AppTip>>
    ) : ArrayAdapter<GroupedListItem<AppTip>>(
        ctx, resource, items
    ) {
        private val inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A position with no item yields an empty RelativeLayout instead of throwing.
            val item = getItem(position) ?: return RelativeLayout(ctx)
            val appTip = item.item
            lateinit var v: RelativeLayout
            lateinit var title: TextView
            lateinit var disclosure: ImageView
            lateinit var backgroundTop: View
            lateinit var backgroundBottom: View
            lateinit var divider: View
            lateinit var sectionHeader: TextView
            lateinit var topPadding: View
            // New rows inflate the layout into a fresh RelativeLayout wrapper. A recycled view is
            // reused only if it is a RelativeLayout.
            if (convertView == null) {
                v = RelativeLayout(ctx)
                inflater.inflate(resource, v, true)
            } else {
                v = convertView as? RelativeLayout ?: RelativeLayout(ctx)
            }
            // The holder tag is set the first time a row view is built. After that, recycled views
            // skip findViewById, and the disclosure drawable is set only on that first pass.
            if (v.getTag(R.id.viewHolder) != null) {
                val holder = v.getTag(R.id.viewHolder) as HelpViewHolder
                title = holder.title
                disclosure = holder.disclosure
                backgroundTop = holder.backgroundTop
                backgroundBottom = holder.backgroundBottom
                divider = holder.divider
                sectionHeader = holder.sectionHeader
                topPadding = holder.topPadding
            } else {
                title = v.findViewById(R.id.title)
                disclosure = v.findViewById(R.id.disclosure)
                disclosure.setImageDrawable(disclosureDrawable)
                backgroundTop = v.findViewById(R.id.backgroundTop)
                backgroundBottom = v.findViewById(R.id.backgroundBottom)
                divider = v.findViewById(R.id.divider)
                sectionHeader = v.findViewById(R.id.sectionHeader)
                topPadding = v.findViewById(R.id.topPadding)
                val holder = HelpViewHolder(
                    title,
                    disclosure,
                    backgroundTop,
                    backgroundBottom,
                    divider,
                    sectionHeader,
                    topPadding
                )
                v.setTag(R.id.viewHolder, holder)
            }
            Tools.setGroupedListItemViews(item.type, backgroundTop, backgroundBottom, divider, topPadding)
            // Only rows that start a group show the section header, using the tip's category from
            // categoryNames.
            if (item.type != GroupedListItemType.FIRST_IN_GROUP && item.type != GroupedListItemType.ONLY_ITEM_IN_GROUP) {
                sectionHeader.hide()
            } else {
                sectionHeader.showText(categoryNames[appTip.id])
            }
            title.showText(appTip.name)
            // Tags are rewritten on every bind so that recycled views carry the current tip's data
            // to the click listener.
            v.setTag(R.id.itemId, appTip.id)
            v.setTag(R.id.name, appTip.name)
            v.setTag(R.id.number, appTip.number)
            v.setTag(R.id.url, appTip.publicUrl)
            return v
        }
    }

    /**
     * Caches a row's child views so getView does not look them up again each time the view is
     * recycled.
     */
    private inner class HelpViewHolder(
        val title: TextView,
        val disclosure: ImageView,
        val backgroundTop: View,
        val backgroundBottom: View,
        val divider: View,
        val sectionHeader: TextView,
        val topPadding: View
    )
}
