/*
 * Lists the active floorplans of the selected event as a grouped list and opens the one the user
 * taps. Each resume runs setUpView, which loads the maps, sorts them into Sessions, Exhibitors and
 * Other groups, rebuilds listItems and mapNames in the same order and hands listItems to
 * MapsAdapter. MapsAdapter writes each row's file path, URL and type into view tags, and the click
 * listener reads those tags back. Dynamic maps open in WebViewActivity with the booths of the
 * exhibitor ids passed in the arguments; static maps open through a FileProvider URI or a web
 * view.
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
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.FileProvider

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.databinding.FragmentMapsBinding
import com.telrerix.eventsential.greendao.Floorplan
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.FloorplanDao
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Tools

import java.io.File

import timber.log.Timber

/**
 * Display a list of maps for an Event.
 */
class MapsFragment : BaseFragment() {
    /**
     * Shared with MapsAdapter, which keeps a reference to this same list, so setUpView clears and
     * refills it in place rather than replacing it.
     */
    private val listItems = ArrayList<GroupedListItem<Floorplan>>()

    private var adapter: MapsAdapter? = null
    /**
     * Set from the "FloorplanType" argument; a missing or blank value falls back to "Exhibitors".
     */
    private var mapType = "Exhibitors"
    private var mapIds: Array<String> = arrayOf()
    /**
     * Exhibitor ids from the "ExhibitorID" argument; openDynamicMap limits its booth query to
     * these ids.
     */
    private val exhibitorIds = HashSet<Long>()

    /**
     * One drawable instance is set on every row's disclosure view, so tinting it in onResume
     * recolours all rows together.
     */
    private var disclosureDrawable: Drawable? = null

    private var _binding: FragmentMapsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException because of the !! operator.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This fragment adds no items to the options menu.
        setHasOptionsMenu(false)

        arguments?.let {
            mapType = it.getString("FloorplanType") ?: ""
            if (mapType.isBlank()) mapType = "Exhibitors"

            mapIds = it.getStringArray("MapIds") ?: arrayOf()
            // A missing long array adds nothing, leaving exhibitorIds empty.
            it.getLongArray("ExhibitorID")?.forEach { id ->
                exhibitorIds.add(id)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMapsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // No drawable is loaded until the fragment is attached to an activity.
        val activity = lifecycleActivity ?: return

        disclosureDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure)
    }

    override fun onStart() {
        super.onStart()

        val event = ESApp.instance.selectedEvent
        if (event != null) {
            // Logs one maps view each time the fragment starts while an event is selected.
            Analytics.logView_maps(event)
        }
    }

    override fun onResume() {
        super.onResume()

        // Tints before setUpView so that rows created or refreshed there already show the branding
        // colour.
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        setUpView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not held after the view is gone.
        _binding = null
    }

    /**
     * Every time we are displayed, refresh the view and list of maps.
     */
    private fun setUpView() {
        // With no activity or no selected event, the list keeps whatever it last showed.
        val activity = lifecycleActivity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        val list = ArrayList<Floorplan>()

        // The list must be ordered by area first, then by the Name property in alphabetical order
        // (ignoring case sensitivity)
        val floorplanDao = ESApp.instance.daoSession.floorplanDao
        // Three queries, one per area, each already sorted by name; inactive maps and maps of
        // other events are filtered out.
        list.addAll(
            floorplanDao.queryBuilder()
                .where(
                    FloorplanDao.Properties.EventId.eq(selectedEvent.id),
                    FloorplanDao.Properties.Area.eq("Sessions"),
                    FloorplanDao.Properties.IsActive.eq(true)
                )
                .orderAsc(FloorplanDao.Properties.Name)
                .list()
        )
        list.addAll(
            floorplanDao.queryBuilder()
                .where(
                    FloorplanDao.Properties.EventId.eq(selectedEvent.id),
                    FloorplanDao.Properties.Area.eq("Exhibitors"),
                    FloorplanDao.Properties.IsActive.eq(true)
                )
                .orderAsc(FloorplanDao.Properties.Name)
                .list()
        )
        // Only the areas "Sessions", "Exhibitors" and "Other" are loaded, so a floorplan with any
        // other area never reaches the list.
        list.addAll(
            floorplanDao.queryBuilder()
                .where(
                    FloorplanDao.Properties.EventId.eq(selectedEvent.id),
                    FloorplanDao.Properties.Area.eq("Other"),
                    FloorplanDao.Properties.IsActive.eq(true)
                )
                .orderAsc(FloorplanDao.Properties.Name)
                .list()
        )

        // No items? Cool, nothing to do!
        if (list.count() == 0) {
            // Shows the empty-state view in place of the list and skips the adapter and click
            // setup.
            binding.listView.hide()
            binding.noItems.show()
            return
        }

        // Re-sorts the concatenated lists case-insensitively; orderAsc in the queries leaves case
        // handling to the database.
        list.sortWith(MapsComparator())

        val mapNames = ArrayList<String>()
        // Titles of the maps, by list position
        list.mapTo(mapNames) {
            // A null, blank or literal "null" name becomes "Map"; mapNames[i] is the title for
            // list position i.
            var result: String =
                if (it.name.isNullOrBlank() == false && it.name != "null") it.name
                else "Map"

            result
        }

        // Cleared before rebuilding so that repeated resumes do not append duplicate rows.
        listItems.clear()

        // Populate the list and set where the grouping dividers are
        var previousTypeDisplayName: String? = null
        for (floorplan in list) {
            // Groups are keyed by the localized label, so "Other" and any unknown area share one
            // group.
            val currentTypeDisplayName = when (floorplan.area) {
                "Sessions" -> getString(R.string.MapTypeLabelSession)
                "Exhibitors" -> getString(R.string.MapTypeLabelExhibitor)
                else -> getString(R.string.MapTypeLabelOther)
            }
            // A label change starts a group: for Sessions, Sessions, Exhibitors the types come out
            // FIRST, MIDDLE, FIRST; closing each group is left to
            // Tools.terminatePreviousGroupIfNecessary.
            if (!Tools.areBothNullOrEqual(previousTypeDisplayName, currentTypeDisplayName)) {
                // New group
                Tools.terminatePreviousGroupIfNecessary(listItems)
                listItems.add(
                    GroupedListItem(
                        GroupedListItemType.FIRST_IN_GROUP,
                        floorplan
                    )
                )
            } else { // Same group
                listItems.add(
                    GroupedListItem(
                        GroupedListItemType.MIDDLE_OF_GROUP,
                        floorplan
                    )
                )
            }
            previousTypeDisplayName = currentTypeDisplayName
        }
        // Called once more after the loop so that the last group is handled the same way as the
        // earlier ones.
        Tools.terminatePreviousGroupIfNecessary(listItems)

        // The adapter is built once over listItems; later resumes only notify it, because it
        // already holds the refilled list.
        if (adapter == null) {
            adapter = MapsAdapter(activity, R.layout.listitem_floorplan, listItems)
            binding.listView.adapter = adapter

        } else {
            // Tells the list to redraw from the rebuilt listItems.
            adapter?.notifyDataSetChanged()
        }
        // Replaced on every setUpView so that the listener captures the mapNames built in this
        // pass.
        binding.listView.setOnItemClickListener { _, view, position, _ ->
            val path = view.getTag(R.id.floorplanListItemPath) as? String
            val url = view.getTag(R.id.floorplanListItemUrl) as? String
            val type = view.getTag(R.id.floorplanListItemType) as? String
            // Indexing is valid because mapNames, list and listItems all hold one entry per
            // floorplan in the same sorted order.
            val name = mapNames[position]
            try {
                // A dynamic map needs a URL; any other type, including a null tag, goes to
                // openStaticMap.
                if (type == "Dynamic") {
                    if (!url.isNullOrBlank()) {
                        openDynamicMap(url, name)
                    } else {
                        lifecycleActivity?.let { activity ->
                            Extensions.toast(activity, R.string.ErrorUnableToLoadMap)
                        }
                    }
                } else {
                    openStaticMap(path, url, name)
                }
            } catch (e: Exception) {
                // A failure thrown while choosing or opening the map is logged and reported with a
                // generic toast.
                Timber.e(e, "Could not open map")
                lifecycleActivity?.let { activity ->
                    Extensions.toast(activity, R.string.ErrorUnableToLoadMap)
                }
            }
        }
        binding.noItems.hide()
        binding.listView.show()
    }

    private fun openDynamicMap(url: String, name: String) {
        val activity = lifecycleActivity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return
        // The toast text replaces the "[exhibitors]" placeholder with the event's collective term
        // for exhibitors.
        if (url.isEmpty()) {
            Extensions.toast(
                activity, getString(R.string.ErrorFailedToLoadExhibitorMap).replace(
                    "[exhibitors]",
                    EventTerminologyHelper.getExhibitorName(
                        activity,
                        EventTerminologyHelper.TerminologyStyle.COLLECTIVE
                    )
                )
            )
            return
        }
        // Matches the fallback used for mapNames, so an empty or "null" title becomes "Map".
        val finalName =
            if (name.isEmpty() || name == "null") "Map"
            else name
        try {
            val floorplanDao = ESApp.instance.daoSession.floorplanDao
            // Looks the floorplan up again by URL to get its mapId; greenDAO's unique() fails when
            // more than one row matches, and that failure lands in the catch below.
            val floorplan = floorplanDao
                .queryBuilder()
                .where(
                    FloorplanDao.Properties.EventId.eq(selectedEvent.id),
                    FloorplanDao.Properties.Area.eq("Exhibitors"),
                    FloorplanDao.Properties.IsActive.eq(true),
                    FloorplanDao.Properties.Type.eq("Dynamic"),
                    FloorplanDao.Properties.Url.eq(url)
                )
                .unique()
            if (floorplan == null) {
                Extensions.toast(
                    activity, getString(R.string.ErrorFailedToLoadExhibitorMap).replace(
                        "[exhibitors]",
                        EventTerminologyHelper.getExhibitorName(
                            activity,
                            EventTerminologyHelper.TerminologyStyle.COLLECTIVE
                        )
                    )
                )
                return
            }

            // Collect the booths of the selected exhibitors that are on this map
            val exhibitorDao = ESApp.instance.daoSession.exhibitorDao
            // Only active exhibitors of this event whose ids were passed in the arguments are
            // considered.
            val exhibitorQb = exhibitorDao.queryBuilder()
                .where(
                    ExhibitorDao.Properties.EventId.eq(selectedEvent.id),
                    ExhibitorDao.Properties.IsActive.eq(true),
                    ExhibitorDao.Properties.Id.`in`(exhibitorIds)
                )
            val exhibitors = ArrayList(exhibitorQb.list())
            var allBooths = ""
            for (exhibitor in exhibitors) {
                val booths = exhibitor.booths
                if (booths != null && booths.size > 0) {
                    for (booth in booths) {
                        // A booth counts only when its mapId is present, not blank, not the text
                        // "null" and equal to this floorplan's mapId.
                        if (booth.mapId != null && booth.mapId.isNotBlank() && booth.mapId != "null" && booth.mapId == floorplan.mapId) {
                            allBooths += booth.booth + ","
                        }
                    }
                }
            }
            // Removes the trailing comma, for example "A1,B2," becomes "A1,B2"; with no matching
            // booths the string is empty.
            val booths = allBooths.trim(',')
            // Override the default URL with one that includes our booths.
            val intent = Intent(activity, WebViewActivity::class.java)
            if (url.contains("?")) {
                intent.putExtra("ContentType", "URL")
                intent.putExtra("URL", "$url&booths=$booths")
                intent.putExtra("Title", finalName)

            } else {
                intent.putExtra("ContentType", "URL")
                intent.putExtra("URL", "$url?booths=$booths")
                intent.putExtra("Title", finalName)
            }
            startActivity(intent)

        } catch (e: Exception) {
            // Catches database and startActivity failures so that the tap shows a toast instead of
            // crashing.
            Timber.e(e, "Could not open file")

            Extensions.toast(activity, R.string.ErrorUnableToLoadMap)
        }
    }

    private fun openStaticMap(path: String?, url: String?, name: String) {
        val activity = lifecycleActivity ?: return
        // The path is required even when a URL is present; a blank path goes straight to the error
        // toast below.
        if (path.isNullOrBlank() == false) {
            val file = File(path)

            try {
                // The authority must match the FileProvider declared as "<package>.fileprovider";
                // a file outside its configured paths makes getUriForFile throw, which is caught
                // below.
                val contentUri = FileProvider.getUriForFile(
                    activity,
                    "${ESApp.instance.packageName}.fileprovider",
                    file
                )
                if (contentUri != null) {
                    val mimeType = activity.contentResolver.getType(contentUri)
                    // Files typed as octet-stream or HTML open the stored URL in WebViewActivity
                    // instead of the local file, and nothing opens when that URL is blank.
                    if (mimeType == "application/octet-stream" || mimeType == "text/html") {
                        if (!url.isNullOrBlank()) {
                            val intent = Intent(activity, WebViewActivity::class.java)
                            intent.putExtra("URL", url)
                            intent.putExtra("Title", name)
                            startActivity(intent)
                        }
                    } else {
                        // Other types, such as images or PDFs, go to any app that can view that
                        // MIME type.
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndTypeAndNormalize(contentUri, mimeType)
                        // Lets the receiving app read the content URI without access to this app's
                        // files.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivity(intent)
                    }
                } else {
                    Timber.e("Unable to open map: file URI is null")
                }
            } catch (e: Exception) {
                // Covers URI failures and a missing viewer app, both reported as a missing
                // feature.
                Timber.w(e, "Unable to open map")

                Extensions.toast(
                    activity,
                    getString(R.string.ErrorMissingFeature),
                    Toast.LENGTH_LONG
                )
            }
        } else {
            Timber.e("Could not open static map: path and URL were both empty")

            Extensions.toast(activity, R.string.ErrorUnableToLoadMap)
        }
    }

    /**
     * Inflates each row inside a LinearLayout wrapper and caches its views in a MapViewHolder
     * stored as a view tag.
     */
    private inner class MapsAdapter(
        private val ctx: Context,
        private val resource: Int,
        items: ArrayList<GroupedListItem<Floorplan>>
    ) : ArrayAdapter<GroupedListItem<Floorplan>>(ctx, resource, items) {
        private val inflater: LayoutInflater =
            ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getView(
            position: Int, convertView: View?, parent: ViewGroup
        ): View {
            // A null item yields a blank view rather than failing.
            val groupedListViewItem = getItem(position) ?: return View(context)
            val floorplan = groupedListViewItem.item

            // A new row inflates the layout into a fresh LinearLayout with attachToRoot true; a
            // recycled view that is not a LinearLayout is swapped for an empty one.
            val convertView = (convertView ?: run {
                val newView = LinearLayout(ctx)
                inflater.inflate(resource, newView, true)

                newView
            }) as? LinearLayout ?: return LinearLayout(ctx)

            // The holder is found once per inflated row and reused when the row is recycled.
            var viewHolder = convertView.getTag(R.id.viewHolder) as MapViewHolder?
            if (viewHolder == null) {
                val label = convertView.findViewById<TextView>(R.id.label)

                val disclosure = convertView.findViewById<ImageView>(R.id.disclosure)
                // Set only when the holder is created, which is enough because every row shares
                // the same tinted drawable.
                disclosure.setImageDrawable(disclosureDrawable)

                val backgroundTop = convertView.findViewById<View>(R.id.backgroundTop)
                val backgroundBottom = convertView.findViewById<View>(R.id.backgroundBottom)
                val divider = convertView.findViewById<View>(R.id.divider)
                val sectionHeader = convertView.findViewById<TextView>(R.id.sectionHeader)
                val topPadding = convertView.findViewById<View>(R.id.topPadding)

                viewHolder = MapViewHolder(
                    label,
                    disclosure,
                    backgroundTop,
                    backgroundBottom,
                    divider,
                    sectionHeader,
                    topPadding
                )
                viewHolder.let {
                    convertView.setTag(R.id.viewHolder, it)
                }
            }
            viewHolder.let {
                // Set all of the grouped list item-related views here
                Tools.setGroupedListItemViews(
                    groupedListViewItem.type,
                    it.backgroundTop,
                    it.backgroundBottom,
                    it.divider,
                    it.topPadding
                )
                // Only the first row of a group, or a group's single row, shows the header,
                // reusing the same area-to-label mapping as setUpView.
                if (groupedListViewItem.type == GroupedListItemType.FIRST_IN_GROUP ||
                    groupedListViewItem.type == GroupedListItemType.ONLY_ITEM_IN_GROUP
                ) {
                    val currentTypeDisplayName = when (floorplan.area) {
                        "Sessions" -> getString(R.string.MapTypeLabelSession)
                        "Exhibitors" -> getString(R.string.MapTypeLabelExhibitor)
                        else -> getString(R.string.MapTypeLabelOther)
                    }
                    it.sectionHeader.showText(currentTypeDisplayName)
                } else { // Don't display the section header
                    it.sectionHeader.hide()
                }

                // A null name shows as the type followed by "Map", unlike the "Map" fallback used
                // for titles in mapNames.
                val displayName: String = if (floorplan.name != null) {
                    floorplan.name
                } else {
                    "${floorplan.type} Map"
                }
                it.label.text = displayName
                // These tags are written on every bind, so a recycled row always carries the
                // current floorplan's path, URL and type for the click listener.
                convertView.setTag(R.id.floorplanListItemPath, floorplan.filePath)
                convertView.setTag(R.id.floorplanListItemUrl, floorplan.url)
                convertView.setTag(R.id.floorplanListItemType, floorplan.type)
            }

            return convertView
        }
    }

    /**
     * Holds a row's views so that getView does not repeat findViewById on recycled rows.
     */
    private inner class MapViewHolder(
        val label: TextView,
        val arrow: ImageView,
        val backgroundTop: View,
        val backgroundBottom: View,
        val divider: View,
        val sectionHeader: TextView,
        val topPadding: View
    )

    /**
     * This comparator sorts the items in the following order.  Each group is also sorted alphabetically
     * ignoring case sensitivity:
     * 1)  Session maps
     * 2)  Exhibitor maps
     * 3)  Other maps
     */
    private inner class MapsComparator : Comparator<Floorplan> {

        /**
         * Areas rank Sessions, then Exhibitors, then anything else; within one area names compare
         * case-insensitively, with a null name treated as empty.
         */
        override fun compare(lhs: Floorplan, rhs: Floorplan): Int {
            return when {
                lhs.area == rhs.area -> (lhs.name ?: "").compareTo(rhs.name ?: "", ignoreCase = true)
                // lhs sorts first when it is a Sessions map, or an Exhibitors map against anything
                // but Sessions, for example Exhibitors against Other gives -1.
                lhs.area == "Sessions" ||
                        (lhs.area == "Exhibitors" && rhs.area != "Sessions") -> -1
                // The mirror case: Other against Sessions or Exhibitors gives 1; two different
                // non-Session, non-Exhibitor areas fall through to a name comparison.
                rhs.area == "Sessions" ||
                        (rhs.area == "Exhibitors" && lhs.area != "Sessions") -> 1
                else -> lhs.name.compareTo(rhs.name, ignoreCase = true)
            }
        }
    }
}
