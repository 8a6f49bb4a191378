/*
 * Lists the active exhibitors of the selected event in a grouped ListView, narrowed by the control
 * panel's interest state, notes toggle, search text and tag filters, and ordered by name, booth or
 * a custom sort field. On each resume, loadTags builds the filter rows first. loadData then
 * queries the database, filters and sorts in memory, fills the shared exhibitors list with group
 * positions and hands it to ExhibitorsAdapter, whose rows cycle an exhibitor's interest level.
 * sortMode, exhibitors and the drawables are shared by loadData, the adapter and the comparator.
 * The menu opens booth maps or exports the event's notes, and a broadcast receiver reloads the
 * list while resumed.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.FragmentActivity

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.MapsActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.databinding.FragmentExhibitorsBinding
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.NotesExporter
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.ExhibitorBooth
import com.telrerix.eventsential.greendao.Tag
import com.telrerix.eventsential.greendao.dao.ExhibitorBoothDao
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.ExhibitorTagDao
import com.telrerix.eventsential.greendao.dao.FloorplanDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.TagGroupDao
import com.telrerix.eventsential.model.FilterListItem
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.EventTerminologyHelper.TerminologyStyle
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

import org.greenrobot.greendao.query.WhereCondition

import timber.log.Timber

/**
 * Fragment for displaying exhibitors for an event.
 * Features:
 * - Lists all exhibitors for the selected event
 * - Supports sorting by name, booth, or custom sort order
 * - Allows filtering by tags
 * - Shows exhibitor interest levels (selected, visited)
 * - Supports exhibitor notes with export/share functionality
 * - Displays booth locations on maps
 */
class ExhibitorsFragment : FilterableListFragment() {

    //region Views
    private var _binding: FragmentExhibitorsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because the backing field is null, and it stays null when onCreateView had no container.
     */
    private val binding get() = _binding!!
    // endregion

    //region Data, Adapters, and Tools
    private val exhibitors = ArrayList<GroupedListItem<Exhibitor>>()
    /**
     * Created once in onCreate and reused for every register and unregister pair in onResume and
     * onPause.
     */
    private var receiver: ExhibitorsUpdateReceiver? = null
    /**
     * Rebuilt only on the first non-empty load or when the inherited reinitAdapter flag is set;
     * otherwise loadData keeps it and only notifies it, since it is backed by the exhibitors list
     * above.
     */
    private var adapter: ExhibitorsAdapter? = null
    /**
     * Holds a menu resource id rather than an index: sortByName, sortByBooth or sortBySortOrder.
     * loadData, ExhibitorsComparator and the adapter's header logic all branch on it, so a new
     * mode has to be handled in all three places.
     */
    private var sortMode = R.id.sortByName

    /**
     * Set from the event in onActivityCreated; when true, the custom order becomes the starting
     * sort and gets its own option in the control panel.
     */
    private var showCustomSort = false
    /**
     * Replaced in onActivityCreated by the event's own label, or by a string resource when the
     * event has none.
     */
    private var customSortLabel = "Default"
    /**
     * Read from the DisableNestedScrolling argument in onCreate and applied to the list in
     * onCreateView.
     */
    private var disableNestedScrolling: Boolean = false
    /**
     * When true, custom sorting skips letter groups: loadData treats the whole list as one group
     * and the adapter hides the section headers.
     */
    private var hideCustomSortHeaders: Boolean = false

    /**
     * The toggle image for any interest level other than 1 or 2. It is loaded in onActivityCreated
     * and, unlike selected, is not tinted in onResume.
     */
    private var unselected: Drawable? = null
    private var selected: Drawable? = null
    private var visited: Drawable? = null
    private var check: Drawable? = null
    /**
     * Row arrow images. The filled one marks the selected exhibitor in tablet mode, and both are
     * tinted with the branding color in onResume.
     */
    private var disclosureDrawable: Drawable? = null
    private var disclosureDrawableFilled: Drawable? = null

    // Map cache - loaded lazily
    private val defaultMapUrl: String? by lazy {
        // Takes the first active dynamic floorplan of the Exhibitors area for the event. With no
        // selected event or no such floorplan the value is null. Being lazy, it is computed once
        // per fragment instance, on first read.
        val eventId = ESApp.getInstance().selectedEvent?.id ?: return@lazy null
        ESApp.getInstance()
                .daoSession
                .floorplanDao
                .queryBuilder()
                .where(FloorplanDao.Properties.EventId.eq(eventId),
                        FloorplanDao.Properties.Area.eq("Exhibitors"),
                        FloorplanDao.Properties.IsActive.eq(true),
                        FloorplanDao.Properties.Type.eq("Dynamic"))
                .list()
                .firstOrNull()
                ?.url
    }

    private val defaultMapId: String? by lazy {
        try {
            // Strips every non-digit from the default map URL, so all digit runs are joined:
            // maps/12/view gives 12, and a1b23 gives 123. A null or blank URL yields null.
            defaultMapUrl?.takeIf { it.isNotBlank() }?.replace(Regex("[^0-9]+"), "")
        } catch (e: Exception) {
            Timber.e(e, "Unable to generate default map ID")
            null
        }
    }
    //endregion

    //region Utilities

    /**
     * Collects the IDs of the active dynamic exhibitor maps that contain
     * booths of the listed exhibitors
     */
    private fun getMapsForSelectedExhibitors(): Array<String>? {
        // Returns null when no event is selected, when the list is empty, or when any booth has
        // neither its own map id nor a default one; otherwise it returns an array, possibly empty,
        // of distinct map ids.
        val eventId = ESApp.getInstance().selectedEvent?.id ?: return null

        if (exhibitors.isEmpty()) return null

        // Collects comma-terminated map ids in a first pass; the second pass below splits,
        // resolves and de-duplicates them.
        val mapIds = StringBuilder()
        val defaultMapId = defaultMapId

        for (exhibitor in exhibitors) {
            // Runs one booth query per listed exhibitor, so the cost grows with the length of the
            // filtered list.
            val booths = ESApp.getInstance()
                    .daoSession
                    .exhibitorBoothDao
                    .queryBuilder()
                    .where(ExhibitorBoothDao.Properties.EventId.eq(eventId),
                            ExhibitorBoothDao.Properties.ExhibitorId.eq(exhibitor.item.id))
                    .list()

            // An exhibitor without booths adds the literal null marker only while nothing has been
            // collected yet. If every listed exhibitor lacks booths, the string is just null, and
            // the second pass resolves it to the default map.
            if (booths.isNullOrEmpty()) {
                if (mapIds.isEmpty()) {
                    mapIds.append("null")
                }
                continue
            }

            for (booth in booths) {
                // Update the mapId, in case it was not specified
                var mapId: String? = booth.mapId
                // A blank map id and the text null both fall back to the default map id.
                if (mapId.isNullOrBlank() || mapId == "null") {
                    mapId = defaultMapId
                }

                // Ensure we have a map ID before we continue
                if (mapId.isNullOrBlank()) {
                    // One booth that cannot be resolved ends the whole lookup; openMap then shows
                    // the load error toast.
                    return null
                }

                // See if we have a map for this exhibitor's booth
                val boothFloorplan = ESApp.getInstance()
                        .daoSession
                        .floorplanDao
                        .queryBuilder()
                        .where(FloorplanDao.Properties.EventId.eq(eventId),
                                FloorplanDao.Properties.Area.eq("Exhibitors"),
                                FloorplanDao.Properties.IsActive.eq(true),
                                FloorplanDao.Properties.MapId.eq(mapId),
                                FloorplanDao.Properties.Type.eq("Dynamic"))
                        .unique()

                // Booths whose map has no active dynamic Exhibitors floorplan are left out, so an
                // id enters the string only when a floorplan backs it. Duplicates are kept here
                // and removed below.
                if (boothFloorplan != null) {
                    // Found a map for this booth, so include the map ID
                    mapIds.append(mapId).append(",")
                }
            }
        }

        var ids = mapIds.toString()
        // dropLastWhile removes the empty token left by the trailing comma, so 5,5,7, splits into
        // 5, 5 and 7.
        val idsList = ids.split(",").dropLastWhile { it.isEmpty() }

        // The set removes duplicate ids; the returned order follows HashSet iteration, not booth
        // order.
        val cleanMapIds = HashSet<String>()

        for (id in idsList) {
            var resolvedMapId: String? = id

            // Resolves the lone null marker, or a blank token, to the default map id; if that is
            // also null, the token is skipped.
            if (resolvedMapId.isNullOrBlank() || resolvedMapId == "null") {
                resolvedMapId = defaultMapId
            }

            if (resolvedMapId == null) {
                continue
            }

            // Skipping ids already accepted avoids repeating the floorplan query for them.
            if (cleanMapIds.contains(resolvedMapId)) {
                continue
            }

            // The floorplan is checked again for each resolved id, because a default map id
            // substituted in this pass was never checked in the first pass.
            val floorplan = ESApp.getInstance()
                    .daoSession
                    .floorplanDao
                    .queryBuilder()
                    .where(FloorplanDao.Properties.EventId.eq(eventId),
                            FloorplanDao.Properties.Area.eq("Exhibitors"),
                            FloorplanDao.Properties.IsActive.eq(true),
                            FloorplanDao.Properties.MapId.eq(resolvedMapId),
                            FloorplanDao.Properties.Type.eq("Dynamic"))
                    .unique()

            if (floorplan != null) {
                cleanMapIds.add(resolvedMapId)
            }
        }

        // Example: booths on maps 5, 5 and 7, each backed by a floorplan, give the tokens 5, 5 and
        // 7 and return the two ids 5 and 7 in set order.
        return cleanMapIds.toTypedArray()
    }

    //endregion

    //region Lifecycle Methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the nested scrolling flag is read from the arguments; without arguments it stays
        // false.
        arguments?.let {
            disableNestedScrolling = it.getBoolean("DisableNestedScrolling", false)
        }

        // Lets onCreateOptionsMenu add the map and share-notes items.
        setHasOptionsMenu(true)

        receiver = ExhibitorsUpdateReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container the fragment returns a bare View and leaves the binding null, so
        // none of the setup below runs.
        if (container == null) {
            return View(lifecycleActivity)
        }

        _binding = FragmentExhibitorsBinding.inflate(inflater, container, false)

        // Initialize filter panel support
        assignFilterPanelViews(binding.root)
        // The filter panel views have to be assigned before the inherited setup wires its controls
        // to them.
        setUpFilterControls()

        binding.listView.setNestedScrollingEnabled(!disableNestedScrolling)

        return binding.root
    }

    /**
     * Reads the event's sort settings, loads the row drawables and configures the control panel.
     * It returns early when there is no activity or selected event, which keeps the defaults: sort
     * by name and no custom option.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity: FragmentActivity = lifecycleActivity ?: return
        val currentEvent = ESApp.getInstance().selectedEvent ?: return

        showCustomSort = currentEvent.showExhibitorCustomSorting == true

        customSortLabel = if (!currentEvent.exhibitorCustomSortingLabel.isNullOrEmpty()) {
            currentEvent.exhibitorCustomSortingLabel!!
        } else {
            activity.getString(R.string.ExhibitorsCustomSortDefaultLabel)
        }

        hideCustomSortHeaders = currentEvent.hideSectionsExhibitorCustomSorting == true

        // Custom sort is the starting mode only when the event enables it; the user can still
        // switch modes through event code 3.
        if (showCustomSort) {
            sortMode = R.id.sortBySortOrder
        }

        unselected = AppCompatResources.getDrawable(activity, R.drawable.exhibitor_unselected_selector)
        selected = AppCompatResources.getDrawable(activity, R.drawable.exhibitor_selected_selector)
        visited = AppCompatResources.getDrawable(activity, R.drawable.exhibitor_visited_selector)
        check = AppCompatResources.getDrawable(activity, R.drawable.check_simple)
        disclosureDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure)
        disclosureDrawableFilled = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure_filled)

        // Set up control panel with dynamic sort options
        controlPanel?.let { panel ->
            panel.configure(
                { eventCode, data ->
                    when (eventCode) {
                        // Event code 0 reloads the list with the current panel state.
                        0 -> loadData()
                        1 -> {
                            // Toggle the filter panel
                            if (filterPanelOpen) closeFilterPanel() else openFilterPanel()
                        }
                        // Code 2 passes the removed filter's tag id as a Long. The id is dropped
                        // from the filter panel's selection before the reload, so loadData no
                        // longer builds a condition for that tag.
                        2 -> {
                            // A filter was removed from the control panel
                            val itemId = data as? Long
                            if (itemId != null) {
                                filterPanelAdapter?.selectedItems?.remove(itemId)
                                filterPanelAdapter?.notifyDataSetChanged()
                            }
                            loadData()
                        }
                        3 -> {
                            // The sort mode was changed
                            val sortModeId = data as? Int ?: 0
                            // Code 3 carries the chosen sort menu id. A payload that is not an Int
                            // becomes 0 and is ignored, so the current mode stays.
                            if (sortModeId > 0) {
                                sortMode = sortModeId
                                loadData()
                            }
                        }
                        else -> {
                            // Unknown codes are logged and still trigger a reload.
                            Timber.e("Received unrecognized event from control panel ($eventCode)")
                            loadData()
                        }
                    }
                },
                brandingColor,
                true,
                true,
                true,
                if (showCustomSort) {
                    // Each pair holds a sort menu id and its label, listed in the order shown
                    // here. The booth label has its [Booth] token replaced by the event's booth
                    // term.
                    arrayListOf(
                        Pair(R.id.sortBySortOrder, customSortLabel),
                        Pair(R.id.sortByName, getString(R.string.MenuItemSortByName)),
                        Pair(R.id.sortByBooth, getString(R.string.MenuItemSortByBooth).replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(activity), false))
                    )
                } else {
                    arrayListOf(
                        Pair(R.id.sortByName, getString(R.string.MenuItemSortByName)),
                        Pair(R.id.sortByBooth, getString(R.string.MenuItemSortByBooth).replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(activity), false))
                    )
                },
                arrayListOf(
                    Pair(0, getString(R.string.ListAgendaStateLabelSelected)), // 0 = all
                    Pair(1, getString(R.string.ListAgendaStateLabelSelected)), // 1 = selected
                    Pair(2, getString(R.string.ListAgendaStateLabelVisited))  // 2 = visited
                )
            )
        }
    }

    override fun onStart() {
        super.onStart()

        // Logs a view of the exhibitor list each time the fragment starts, but only when an event
        // is selected.
        ESApp.getInstance().selectedEvent?.let { Analytics.logView_exhibitors(it) }
    }

    override fun onResume() {
        super.onResume()

        // Registered here and unregistered in onPause, so broadcast reloads happen only while the
        // fragment is resumed.
        lifecycleActivity?.registerReceiver(receiver, IntentFilter("RD_Palermo_ExhibitorsUpdated"))

        // Make sure the lazily loaded map values are ready
        defaultMapUrl
        // Reading both lazy values runs their database lookups now, before setUpMenu and openMap
        // need them.
        defaultMapId

        // Tints are applied again on each resume with the current brandingColor. All rows share
        // these drawable instances, so every row picks up the tint.
        selected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        check?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawableFilled?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        // loadTags must come first: it creates the filter panel adapter when there is none, and
        // loadData returns early while that adapter is null.
        loadTags()
        loadData()
    }

    override fun onPause() {
        // Pairs with registerReceiver in onResume. Unregistering a receiver that is not registered
        // throws, so the two calls must stay balanced.
        lifecycleActivity?.unregisterReceiver(receiver)

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not keep the destroyed view hierarchy.
        _binding = null
    }

    //endregion

    override fun loadData() {
        // Rebuilds the list from the database on every call. It builds the query from the panel
        // state, applies the search text in memory, sorts with ExhibitorsComparator and marks
        // group positions. It then updates the adapter or the empty message, and finally the menu.
        val activity = lifecycleActivity ?: return
        val currentEvent = ESApp.getInstance().selectedEvent ?: return
        val eventId = currentEvent.id

        val exhibitorDao = ESApp.getInstance()
                .daoSession
                .exhibitorDao

        val tagsWhereConditions = ArrayList<WhereCondition>()

        // Use filterPanelAdapter to get selected filters
        val filterAdapter = filterPanelAdapter
        // Nothing is loaded until the filter panel adapter exists; in that case the list keeps its
        // previous contents.
        if (filterAdapter == null) {
            Timber.e("FilterPanelAdapter was null")
            return
        }

        // Sync filter chips display
        controlPanel?.setActiveFilters(filterAdapter.selectedItems.values.toList())

        // Local holder that pairs a tag group id with the ids of its selected tags.
        data class GroupValue(val tagGroupId: Long, val tagIds: ArrayList<Long>)

        val tagGroups = HashMap<Long, GroupValue>()

        // Separate the tags into their respective tag groups
        for ((key, tag) in filterAdapter.selectedItems) {
            // Selected tags without a group id are skipped, so they never narrow the result.
            val tagGroupId = tag.tagGroupId ?: continue
            val tags = tagGroups[tagGroupId]?.tagIds

            // Example: selected tags 5 and 6 in group 1 and tag 9 in group 2 give {1: [5, 6], 2:
            // [9]}.
            if (tags != null) {
                tags.add(key)
            } else {
                tagGroups[tagGroupId] = GroupValue(tagGroupId, arrayListOf(key))
            }
        }

        val groupedTags = tagGroups.entries

        // Agenda state 1 keeps interest level 1 (selected) and state 2 keeps level 2 (visited).
        // State 0, or no control panel, keeps every active exhibitor of the event. These keys
        // match the state pairs given to the panel in onActivityCreated.
        var queryBuilder = when (controlPanel?.getAgendaState()?.first) {
            1 -> exhibitorDao
                    .queryBuilder()
                    .where(ExhibitorDao.Properties.EventId.eq(eventId),
                            ExhibitorDao.Properties.InterestLevel.eq(1),
                            ExhibitorDao.Properties.IsActive.eq(true))

            2 -> exhibitorDao
                    .queryBuilder()
                    .where(ExhibitorDao.Properties.EventId.eq(eventId),
                            ExhibitorDao.Properties.InterestLevel.eq(2),
                            ExhibitorDao.Properties.IsActive.eq(true))

            else -> exhibitorDao
                    .queryBuilder()
                    .where(ExhibitorDao.Properties.EventId.eq(eventId),
                            ExhibitorDao.Properties.IsActive.eq(true))
        }

        // Adds Notes <> ''. Under SQL comparison rules, rows with NULL notes also fail this test,
        // so only non-empty notes pass.
        if (controlPanel?.getNotesToggleState() == true) {
            queryBuilder.where(ExhibitorDao.Properties.Notes.notEq(""))
        }

        // Each tag becomes an IN subquery on the EXHIBITOR_TAG table. Conditions within one group
        // are ORed, and groups are ANDed: with {1: [5, 6], 2: [9]}, an exhibitor must carry tag 5
        // or tag 6, and also tag 9.
        for ((_, tags) in groupedTags) {
            val whereConditions = ArrayList<WhereCondition>()

            for (tagId in tags.tagIds) {
                whereConditions.add(
                        WhereCondition.StringCondition(ExhibitorDao.Properties.Id.columnName + " IN" +
                                " (SELECT " + ExhibitorTagDao.Properties.ExhibitorId.columnName +
                                " FROM " + "EXHIBITOR_TAG WHERE " +
                                ExhibitorTagDao.Properties.TagId.columnName + " = " + tagId + ")")
                )
            }

            // greenDAO's or() and where() take one or two leading conditions plus varargs, which
            // is why the branches are split by count.
            if (whereConditions.size == 1) {
                tagsWhereConditions.add(whereConditions[0])
            } else if (whereConditions.size == 2) {
                tagsWhereConditions.add(queryBuilder.or(whereConditions[0], whereConditions[1]))
            } else if (whereConditions.size >= 3) {
                val secondConditions = whereConditions.drop(2).toTypedArray()
                tagsWhereConditions.add(queryBuilder.or(whereConditions[0], whereConditions[1],
                        *secondConditions))
            }
        }

        // Tag conditions are added on top of the conditions already set; with no tag groups the
        // query stays as it was built.
        if (tagsWhereConditions.size == 1) {
            queryBuilder = queryBuilder.where(tagsWhereConditions[0])
        } else if (tagsWhereConditions.size >= 2) {
            val secondTagsWhereConditions = tagsWhereConditions.drop(1).toTypedArray()
            queryBuilder = queryBuilder.where(tagsWhereConditions[0],
                    *secondTagsWhereConditions)
        }

        // The search below runs in memory on these rows, after the database filters have been
        // applied.
        val queriedExhibitors = queryBuilder.list()
        val filteredExhibitors = ArrayList<Exhibitor>()

        // Get search query from control panel
        val searchQuery = controlPanel?.getActiveSearch()

        // Add the search results
        if (!searchQuery.isNullOrBlank()) {
            for (exhibitor in queriedExhibitors) {
                val lowerCaseExhibitor = exhibitor.toString().lowercase(Locale.getDefault())
                // Matches the search text against the exhibitor's toString() with a case-insensitive
                // contains.
                if (lowerCaseExhibitor.contains(searchQuery.lowercase(Locale.getDefault()))) {
                    filteredExhibitors.add(exhibitor)
                }
            }
        } else {
            filteredExhibitors.addAll(queriedExhibitors)
        }

        // Sorting must come before grouping, because the grouping below only works when equal
        // first letters sit next to each other.
        filteredExhibitors.sortWith(ExhibitorsComparator())
        // The adapter is backed by this same list, so the list is cleared and refilled in place
        // rather than replaced.
        exhibitors.clear()

        // Custom sorting is sometimes used to group exhibitors,
        // so all items whose sort label starts with the same
        // character are grouped together
        if (sortMode == R.id.sortBySortOrder && !hideCustomSortHeaders) {
            // Starts at a space, which no trimmed label can be, so the first exhibitor always
            // opens a group. Blank or absent sort values give a null label and share one group.
            var previousLabel: Char? = ' '

            for (exhibitor in filteredExhibitors) {
                // Example: sort values a1, A2 and b1 give A, A and B, marked first, middle, then
                // first again.
                val currentLabel = exhibitor.sorting?.trim()?.firstOrNull()?.uppercaseChar()

                if (!Tools.areBothNullOrEqual(previousLabel, currentLabel)) {
                    // sorting labels are different, so:
                    // Mark the previous group as the last in the group
                    Tools.terminatePreviousGroupIfNecessary(exhibitors)
                    // Mark the current item as the start of a new group
                    exhibitors.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, exhibitor))
                } else {
                    // sorting labels are the same, so:
                    exhibitors.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, exhibitor))
                }

                previousLabel = currentLabel
            }

            // mark the last item in the group
            Tools.terminatePreviousGroupIfNecessary(exhibitors)
        } else if (sortMode == R.id.sortByName) {
            var previousLabel: Char? = ' '

            for (exhibitor in filteredExhibitors) {
                // Example: the names apple, Avocado and banana give A, A and B, so banana opens a
                // second group.
                val currentLabel = exhibitor.name?.trim()?.firstOrNull()?.uppercaseChar()

                if (!Tools.areBothNullOrEqual(previousLabel, currentLabel)) {
                    // names are different, so:
                    // Mark the previous group as the last in the group
                    Tools.terminatePreviousGroupIfNecessary(exhibitors)
                    // Mark the current item as the start of a new group
                    exhibitors.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, exhibitor))
                } else {
                    // names are the same, so:
                    exhibitors.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, exhibitor))
                }

                previousLabel = currentLabel
            }

            // mark the last item in the group
            Tools.terminatePreviousGroupIfNecessary(exhibitors)
        } else {
            // we aren't using the custom sorting, so there wouldn't be
            // any discrete groups, so we will treat them all the same way
            exhibitors.addAll(filteredExhibitors.map {
                GroupedListItem(
                        GroupedListItemType.MIDDLE_OF_GROUP, it)
            })

            // Booth order, or custom order with headers hidden, forms a single group. A single row
            // becomes ONLY_ITEM_IN_GROUP; otherwise the two ends are marked first and last and the
            // rest stay middle.
            when {
                exhibitors.size == 1 -> exhibitors.single().type = GroupedListItemType.ONLY_ITEM_IN_GROUP
                exhibitors.size > 1 -> {
                    exhibitors.first().type = GroupedListItemType.FIRST_IN_GROUP
                    exhibitors.last().type = GroupedListItemType.LAST_IN_GROUP
                }
            }
        }

        if (exhibitors.size > 0) {
            // The existing adapter is kept unless reinitAdapter is set. Featured labels are
            // recomputed in both cases because the listed exhibitors may have changed.
            if (this.adapter != null && !reinitAdapter) {
                this.adapter!!.updateFeaturedItems()
                this.adapter!!.notifyDataSetChanged()
            } else {
                // Carries the tablet selection highlight over when a new adapter replaces the old
                // one; -1 means nothing is selected.
                val selectedId = this.adapter?.selectedId ?: -1L
                this.adapter = ExhibitorsAdapter(activity,
                        R.layout.listitem_exhibitors, exhibitors).apply {
                    this.selectedId = selectedId
                }
                this.adapter!!.updateFeaturedItems()
                binding.listView.setAdapter(this.adapter)
                reinitAdapter = false
            }

            // The row's default tag holds the exhibitor id set in getView; rows without a positive
            // id ignore taps.
            binding.listView.setOnItemClickListener { _, view, _, _ ->
                val exhibitorId = view.tag as? Long

                if (exhibitorId != null && exhibitorId > 0) {
                    // In tablet mode the tapped row is highlighted before the detail pane loads.
                    if (ESApp.getInstance().isTabletMode) {
                        adapter?.selectedId = exhibitorId
                        adapter?.notifyDataSetChanged()
                    }

                    openExhibitorDetails(exhibitorId)
                }
            }

            binding.noItems.hide()
            binding.listView.show()
        } else {
            // no search results this time
            // update based on active filters
            val filterQuery = controlPanel?.getActiveSearch()
            // The first matching case wins: search text, then tag filters, then notes together
            // with the selected state, then notes alone, then selected, then visited, and finally
            // the plain empty message. Each case replaces [exhibitors] with the event's lowercase
            // collective exhibitor term.
            when {
                !filterQuery.isNullOrBlank() -> {
                    binding.noItems.text = getString(R.string.ExhibitorsNoResults)
                            .replace("[exhibitors]", EventTerminologyHelper.getExhibitorName(activity,
                                    TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))
                }

                !controlPanel?.getActiveFilters().isNullOrEmpty() -> {
                    binding.noItems.text = getString(R.string.ExhibitorsNoResultsMultipleCriteria)
                            .replace("[exhibitors]", EventTerminologyHelper.getExhibitorName(activity,
                                    TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))
                }

                controlPanel?.getNotesToggleState() == true && controlPanel?.getAgendaState()?.first == 1 -> {
                    binding.noItems.text = getString(R.string.ExhibitorsNoResultsMultipleCriteria)
                            .replace("[exhibitors]", EventTerminologyHelper.getExhibitorName(activity,
                                    TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))
                }

                controlPanel?.getNotesToggleState() == true -> {
                    binding.noItems.text = getString(R.string.ExhibitorsNoItemsNotes)
                            .replace("[exhibitors]", EventTerminologyHelper.getExhibitorName(activity,
                                    TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))
                }

                controlPanel?.getAgendaState()?.first == 1 -> {
                    binding.noItems.text = getString(R.string.ExhibitorsNoItemsSelected)
                            .replace("[exhibitors]", EventTerminologyHelper.getExhibitorName(activity,
                                    TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))
                }

                controlPanel?.getAgendaState()?.first == 2 -> {
                    binding.noItems.text = getString(R.string.ExhibitorsNoItemsVisited)
                            .replace("[exhibitors]", EventTerminologyHelper.getExhibitorName(activity,
                                    TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))
                }

                else -> {
                    binding.noItems.text = getString(R.string.ExhibitorsNoItemsAll)
                            .replace("[exhibitors]", EventTerminologyHelper.getExhibitorName(activity,
                                    TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))
                }
            }

            binding.listView.hide()
            binding.noItems.show()

            adapter?.notifyDataSetChanged()
        }

        // hide the map button if there aren't any exhibitors on the map
        setUpMenu()
    }

    /**
     * Loads exhibitor tags for filter panel display.
     */
    private fun loadTags() {
        // Rebuilds filterListItems from scratch: the state toggles come first, then, for each
        // exhibitor tag group in SortOrder, a heading followed by its tags.
        val activity = lifecycleActivity ?: return
        val selectedEventId = ESApp.getInstance().selectedEvent?.id ?: return

        filterListItems.clear()

        // Add agenda state toggles at the top
        addStateTogglesToFilterList()

        val daoSession = ESApp.getInstance().daoSession
        val tagGroups = daoSession
                .tagGroupDao
                .queryBuilder()
                .where(TagGroupDao.Properties.EventId.eq(selectedEventId),
                        TagGroupDao.Properties.ItemType.eq("exhibitor"))
                .orderAsc(TagGroupDao.Properties.SortOrder)
                .list()

        for (tagGroup in tagGroups) {
            val tags = tagGroup.tags
            // Tags sort case-insensitively by sortLabel, falling back to name when the label is
            // blank. The list returned by tagGroup.tags is sorted and pruned in place.
            tags.sortWith { t1, t2 ->
                val t1Name = if (t1.sortLabel.isNullOrBlank()) t1.name else t1.sortLabel
                val t2Name = if (t2.sortLabel.isNullOrBlank()) t2.name else t2.sortLabel
                t1Name.compareTo(t2Name, ignoreCase = true)
            }

            if (tags.isEmpty()) {
                continue
            }

            // Get a list of tags to remove since they aren't linked to any active exhibitors
            val temp = ArrayList<Tag>()
            for (tag in tags) {
                // Counts the tag's links to active exhibitors through a join. Tags with no links
                // are collected and removed after the loop, because removing them while iterating
                // would throw.
                val exhibitorTags = daoSession.exhibitorTagDao.queryBuilder()
                        .where(ExhibitorTagDao.Properties.TagId.eq(tag.id))

                exhibitorTags.join(ExhibitorTagDao.Properties.ExhibitorId, Exhibitor::class.java,
                        ExhibitorDao.Properties.Id)
                        .where(ExhibitorDao.Properties.IsActive.eq(true))
                if (exhibitorTags.count() == 0L) {
                    temp.add(tag)
                }
            }
            tags.removeAll(temp)

            // A group left with no tags gets no heading, so the panel shows no empty sections.
            if (tags.isEmpty()) {
                continue
            }

            filterListItems.add(FilterListItem(tagGroup.name, FilterListItem.RowType.HEADING, null, null, null))

            for (tag in tags) {
                // Each row carries the tag id and the tag's group id.
                filterListItems.add(FilterListItem(tag.name, FilterListItem.RowType.ITEM,
                        null, tag.id, tag.groupId))
            }
        }

        // Update or create the filter panel adapter
        if (filterPanelAdapter == null) {
            // The adapter is created only once; later calls just notify it, and its selectedItems
            // map is not cleared here.
            createFilterPanelAdapter(activity, filterListItems)
        } else {
            filterPanelAdapter?.notifyDataSetChanged()
        }
    }

    private fun openExhibitorDetails(exhibitorId: Long) {
        val activity = lifecycleActivity ?: return
        val currentEventId = ESApp.getInstance().selectedEvent?.id ?: return

        // On phones a separate detail activity opens with the exhibitor and event ids. On tablets,
        // a detail fragment found by its tag is reused and reloaded in place; otherwise a new one
        // is put into detailFragmentStub.
        if (!ESApp.getInstance().isTabletMode) {
            val intent = Intent(activity, ExhibitorDetailActivity::class.java)
            intent.putExtra("ExhibitorID", exhibitorId)
            intent.putExtra("ContextEventID", currentEventId)
            startActivity(intent)
        } else {
            val fragment = fragmentManager?.findFragmentByTag("ExhibitorDetailFragment")

            if (fragment is ExhibitorDetailFragment) {
                fragment.setExhibitorId(exhibitorId)
                fragment.loadDetails()
            } else {
                val newDetailFragment = ExhibitorDetailFragment()
                val pass = Bundle()

                pass.putLong("ExhibitorID", exhibitorId)
                newDetailFragment.arguments = pass
                fragmentManager?.beginTransaction()?.replace(R.id.detailFragmentStub,
                        newDetailFragment, "ExhibitorDetailFragment")?.commit()
            }
        }
    }

    private fun updateExhibitorSelection(exhibitorId: Long, interestLevel: Int) {
        // Does nothing when no event is selected; otherwise the new level is passed, with the
        // event id, to the app-wide helper.
        ESApp.getInstance().selectedEvent?.let {
            ESApp.getInstance().updateExhibitorFlag(
                    exhibitorId, it.id, interestLevel)
        }
    }

    //region Control Panel Callbacks

    /**
     * Called from base class when search button is pressed in action bar.
     */
    override fun onSearchPressed() {
        // Opens the control panel's search field rather than an action bar search view.
        controlPanel?.expandSearch()
    }

    private fun openMap() {
        val activity = lifecycleActivity ?: return
        val selectedEventId = ESApp.getInstance().selectedEvent?.id ?: return

        // With no map ids, a toast reports the failure. Several maps open MapsActivity with every
        // map id and every listed exhibitor id. A single map opens its floorplan URL in a web
        // view, with the listed booths.
        val mapIds = getMapsForSelectedExhibitors()

        if (mapIds.isNullOrEmpty()) {
            Timber.e("mapIds was null or empty")
            activity.toast(R.string.ErrorFailedToLoadExhibitorMap)
        } else {
            if (mapIds.size > 1) {
                try {
                    // Collects the ids of every row in the current filtered list, not only the
                    // selected ones; a null id throws and is handled by the catch below.
                    val exhibitorIds = LongArray(exhibitors.size)
                    for (x in exhibitors.indices) {
                        exhibitorIds[x] = exhibitors[x].item.id!!
                    }

                    val mapsIntent = Intent(activity, MapsActivity::class.java)
                    mapsIntent.putExtra("FloorplanType", "Exhibitors")
                    mapsIntent.putExtra("MapIds", mapIds)
                    mapsIntent.putExtra("ExhibitorID", exhibitorIds)
                    startActivity(mapsIntent)
                } catch (e: Exception) {
                    Timber.e(e, "Exception caught while attempting to open map")
                    activity.toast(R.string.ErrorFailedToLoadExhibitorMap)
                }
            } else if (mapIds.size == 1) {
                val mapId = try {
                    mapIds[0]
                } catch (e: Exception) {
                    Timber.e("Unable to retrieve map ID")
                    activity.toast(R.string.ErrorFailedToLoadExhibitorMap)
                    return
                }

                // Load booths
                val allExhibitorBooths = ArrayList<ExhibitorBooth>()
                for (exhibitor in exhibitors) {
                    allExhibitorBooths.addAll(exhibitor.item.booths)
                }

                // The set removes booth values shared by several exhibitors; their order in the
                // string follows set iteration.
                val boothNumbers = HashSet<String?>()
                for (booth in allExhibitorBooths) {
                    boothNumbers.add(booth.booth)
                }

                val booths = StringBuilder()
                for (bn in boothNumbers) {
                    booths.append(bn).append(",")
                }

                var boothsString = booths.toString()

                // Trim trailing comma
                if (boothsString.endsWith(",")) {
                    // Example: booths A1 and B2 give A1,B2 after the trailing comma is trimmed.
                    boothsString = boothsString.substring(0, boothsString.length - 1)
                }

                // Get the map
                val selectedFloorplan = ESApp.getInstance()
                        .daoSession
                        .floorplanDao
                        .queryBuilder()
                        .where(FloorplanDao.Properties.EventId.eq(selectedEventId),
                                FloorplanDao.Properties.Area.eq("Exhibitors"),
                                FloorplanDao.Properties.IsActive.eq(true),
                                FloorplanDao.Properties.MapId.eq(mapId),
                                FloorplanDao.Properties.Type.eq("Dynamic"))
                        .unique()

                if (selectedFloorplan == null) {
                    Timber.e("Couldn't find map ID $mapId")
                    activity.toast(R.string.ErrorFailedToLoadExhibitorMap)
                } else {
                    // Replace the map ID and booths in the URL then load up the URL
                    val replaceRegex = Regex("[0-9]+")
                    val name = selectedFloorplan.name
                    // Every digit run is removed from the floorplan URL, and the map id and booth
                    // list are appended: floor/7 with map 12 and booths A1,B2 becomes
                    // floor/12?booths=A1,B2.
                    val url = selectedFloorplan.url.replace(replaceRegex, "")
                    val mapsIntent = Intent(activity, WebViewActivity::class.java)
                    mapsIntent.putExtra("ContentType", "URL")
                    mapsIntent.putExtra("URL", "$url$mapId?booths=$boothsString")
                    mapsIntent.putExtra("Title", name)
                    startActivity(mapsIntent)
                }
            }
        }
    }

    /**
     * Exports all notes in the notebook for the event
     *
     * @param textFormat Either TextFormat.HTML or TextFormat.PLAINTEXT, or null to ask the user
     */
    private fun exportAllNotes(textFormat: TextFormat?) {
        val activity = lifecycleActivity ?: return
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return

        // Gathers every session and exhibitor of the event that has non-empty notes, whatever the
        // list's filters are. The local exhibitors below shadows the fragment's filtered list.
        val sessions = ESApp.getInstance()
                .daoSession
                .sessionDao
                .queryBuilder()
                .where(SessionDao.Properties.EventId.eq(selectedEvent.id),
                        SessionDao.Properties.Notes.isNotNull(),
                        SessionDao.Properties.Notes.notEq("")).list()

        val exhibitors = ESApp.getInstance()
                .daoSession
                .exhibitorDao
                .queryBuilder()
                .where(ExhibitorDao.Properties.EventId.eq(selectedEvent.id),
                        ExhibitorDao.Properties.Notes.isNotNull(),
                        ExhibitorDao.Properties.Notes.notEq("")).list()

        // An empty notebook ends here with a toast, before any format dialog is shown.
        if (sessions.isEmpty() && exhibitors.isEmpty()) {
            lifecycleActivity?.let {
                it.toast(R.string.ErrorEmptyNotebook)
            }

            return
        }

        // Ask the user if they want HTML or PlainText format
        if (textFormat == null) {
            if (fragmentManager == null) {
                lifecycleActivity?.let {
                    it.toast(R.string.ErrorFailedToExport)
                }

                return
            }

            // When no format is given, a dialog asks for one. Positive re-enters this method with
            // HTML, negative with plain text, and neutral does nothing here. Both queries run
            // again on re-entry.
            fragmentManager?.let {
                val dialog: ShareFormatDialog = ShareFormatDialog()
                dialog.setListener(object : MultiButtonDialogFragmentListener {
                    override fun onPositiveActionSelected() {
                        exportAllNotes(TextFormat.HTML)
                        dialog.dismiss()
                    }

                    override fun onNegativeActionSelected() {
                        exportAllNotes(TextFormat.PLAINTEXT)
                        dialog.dismiss()
                    }

                    override fun onNeutralActionSelected() {
                        // nothing
                    }
                })
                dialog.show(it, "YesNoDialogFragment")
            }

            return
        }

        val notesExporter = NotesExporter(activity)
        val exportedNotes = notesExporter.exportAllNotes(sessions, exhibitors, textFormat)

        // A blank export also counts as an empty notebook.
        if (exportedNotes.toString().isBlank()) {
            lifecycleActivity?.let {
                it.toast(R.string.ErrorEmptyNotebook)
            }

            return
        }

        Analytics.logEvent_shared_content(null, selectedEvent, "Notebook", "summary")

        // Launch a menu that lets the user kick the notebook off to some app
        val intent = Intent()
        intent.action = Intent.ACTION_SEND

        // The MIME type follows the chosen format, and the chooser lets the user pick the
        // receiving app.
        if (textFormat === TextFormat.HTML) {
            intent.type = "text/html"
        } else {
            intent.type = "text/plain"
        }

        intent.putExtra(Intent.EXTRA_TEXT, exportedNotes.toString())
        startActivity(Intent.createChooser(intent,
                getString(R.string.MenuItemShareAllNotes)))
    }

    private fun setUpMenu() {
        val menu: Menu = menu ?: return

        // The map item is shown only when a default map id exists, the list is not empty, and the
        // agenda state is 1 or 2; state 0 hides it. Its title names the selected or visited
        // exhibitors.
        if (!defaultMapId.isNullOrBlank()) {
            val agendaState = controlPanel?.getAgendaState()?.first

            when {
                agendaState != null && agendaState == 1 && !exhibitors.isEmpty() -> {
                    val mapItem = menu.findItem(R.id.floorplan)
                    mapItem.show()
                    menu.findItem(R.id.floorplan).title = getString(R.string.MenuItemFloorplanSelected)
                            .replace("[exhibitors]", EventTerminologyHelper.getExhibitorName(ESApp.getInstance(), TerminologyStyle.COLLECTIVE))

                    if (ESApp.getInstance().isTabletMode) {
                        // On tablets, the map button goes in the overflow menu
                        menu.findItem(R.id.floorplan).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    } else {
                        // On phones, the map button is shown in the action bar if there is room
                        menu.findItem(R.id.floorplan).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                    }
                }

                agendaState != null && agendaState == 2 && !exhibitors.isEmpty() -> {
                    val mapItem = menu.findItem(R.id.floorplan)
                    mapItem.show()
                    menu.findItem(R.id.floorplan).title = getString(R.string.MenuItemFloorplanVisited)
                            .replace("[exhibitors]", EventTerminologyHelper.getExhibitorName(ESApp.getInstance(), TerminologyStyle.COLLECTIVE))

                    if (ESApp.getInstance().isTabletMode) {
                        // On tablets, the map button goes in the overflow menu
                        menu.findItem(R.id.floorplan).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    } else {
                        // On phones, the map button is shown in the action bar if there is room
                        menu.findItem(R.id.floorplan).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                    }
                }

                else -> {
                    // findItem returns null when the menu has no floorplan item, so this branch
                    // checks for it before hiding.
                    val item = menu.findItem(R.id.floorplan)

                    if (item != null) {
                        item.hide()
                    }
                }
            }
        } else {
            val item = menu.findItem(R.id.floorplan)

            if (item != null) {
                item.hide()
            }
        }
    }

    /**
     * Stores the menu so that setUpMenu can adjust the map item after each later loadData.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.exhibitors, menu)
        this.menu = menu
        setUpMenu()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.floorplan) {
            openMap()

            return true
        }

        if (id == R.id.shareAllNotes) {
            exportAllNotes(null)

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Row adapter backed by the fragment's exhibitors list. It reads the fragment's sortMode,
     * hideCustomSortHeaders, drawables and brandingColor on each bind, so every row reflects the
     * current fragment state.
     */
    private inner class ExhibitorsAdapter(
            private val ctx: Context,
            private val resource: Int,
            items: ArrayList<GroupedListItem<Exhibitor>>) : ArrayAdapter<GroupedListItem<Exhibitor>>(ctx, resource, items) {

        private val inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Maps an exhibitor id to its featured label; updateFeaturedItems refills it before each
         * refresh.
         */
        private val featuredItems: HashMap<Long, String> = HashMap<Long, String>()
        /**
         * Exhibitor id of the tablet selection, or -1 for none; each row is compared against it to
         * pick its arrow.
         */
        var selectedId: Long = -1L

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val listItem = getItem(position)

            // Any failure while reading the row's item returns an empty placeholder view, built on
            // the application context when the fragment has no activity.
            val exhibitor = try {
                listItem?.item
            } catch (e: NullPointerException) {
                Timber.e("List item was null (position: $position)")

                return lifecycleActivity?.let {
                    View(it)
                } ?: View(ESApp.getInstance().applicationContext)
            } catch (e: IndexOutOfBoundsException) {
                Timber.e(e, "Index out of bounds")

                return lifecycleActivity?.let {
                    View(it)
                } ?: View(ESApp.getInstance().applicationContext)
            } catch (e: Exception) {
                Timber.e(e, "Unknown exception")

                return lifecycleActivity?.let {
                    View(it)
                } ?: View(ESApp.getInstance().applicationContext)
            }

            // A recycled view must be the FrameLayout built below; a view of any other type is
            // replaced by a fresh, empty FrameLayout. New rows wrap the inflated layout in a
            // FrameLayout.
            val view = if (convertView != null) {
                convertView as? FrameLayout ?: return FrameLayout(ctx)
            } else {
                FrameLayout(ctx).apply {
                    inflater.inflate(resource, this, true)
                }
            }

            if (listItem != null && exhibitor != null) {
                // The holder is stored under the viewHolder key, apart from the default tag that
                // holds the exhibitor id, so both live on the same view.
                val viewHolder = if (view.getTag(R.id.viewHolder) != null) {
                    view.getTag(R.id.viewHolder) as ExhibitorViewHolder
                } else {
                    val toggleButton = view.findViewById<ImageView>(R.id.exhibitorToggle)
                    val exhibitorNameTextView = view.findViewById<TextView>(R.id.exhibitorName)
                    val exhibitorDetailsTextView = view.findViewById<TextView>(R.id.exhibitorDetails)
                    val featuredTextView = view.findViewById<TextView>(R.id.featured)
                    // The featured badge is tinted only once, when the holder is built, so a
                    // recycled row keeps the branding color it had at that time.
                    featuredTextView.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                    featuredTextView.setTextColor(brandingColor)
                    val selectionArrowImageView = view.findViewById<ImageView>(R.id.selectionArrow)
                    val backgroundTop = view.findViewById<View>(R.id.backgroundTop)
                    val backgroundBottom = view.findViewById<View>(R.id.backgroundBottom)
                    val divider = view.findViewById<View>(R.id.divider)
                    val sectionHeader = view.findViewById<TextView>(R.id.sectionHeader)
                    val topPadding = view.findViewById<View>(R.id.topPadding)

                    ExhibitorViewHolder(
                            toggleButton,
                            selectionArrowImageView,
                            exhibitorNameTextView,
                            exhibitorDetailsTextView,
                            featuredTextView,
                            backgroundTop,
                            backgroundBottom,
                            divider,
                            sectionHeader,
                            topPadding).also {
                        view.setTag(R.id.viewHolder, it)
                    }
                }

                // The background, divider and padding views depend on the row's group position.
                Tools.setGroupedListItemViews(listItem.type, viewHolder.backgroundTop,
                        viewHolder.backgroundBottom, viewHolder.divider, viewHolder.topPadding)

                // Headers show only on rows that open a group, matching the letters that loadData
                // grouped by. Booth order never shows headers.
                if (sortMode == R.id.sortByName) {
                    if (listItem.type == GroupedListItemType.FIRST_IN_GROUP ||
                            listItem.type == GroupedListItemType.ONLY_ITEM_IN_GROUP) {
                        // The section header will always be the first character of the name
                        val exhibitorName = exhibitor.name?.trim()
                        val exhibitorChar = exhibitorName?.firstOrNull()?.uppercaseChar()

                        viewHolder.sectionHeader.showText(exhibitorChar?.toString())
                    } else {
                        viewHolder.sectionHeader.hide()
                    }
                } else if (sortMode == R.id.sortBySortOrder) {
                    if (listItem.type == GroupedListItemType.FIRST_IN_GROUP ||
                            listItem.type == GroupedListItemType.ONLY_ITEM_IN_GROUP) {
                        if (hideCustomSortHeaders) {
                            viewHolder.sectionHeader.hide()
                        } else {
                            // This section header will always be the first character of the sort order field.
                            val sortOrder = exhibitor.sorting?.trim()
                            val sortChar = sortOrder?.firstOrNull()
                            viewHolder.sectionHeader.showText(
                                    sortChar?.uppercaseChar()?.toString(),
                                    sortOrder.isNullOrBlank())
                        }
                    } else {
                        viewHolder.sectionHeader.hide()
                    }
                } else {
                    // If the list items are unsorted, we hide all section headers
                    viewHolder.sectionHeader.hide()
                }

                when (exhibitor.interestLevel) {
                    1 -> viewHolder.toggle.setImageDrawable(selected)
                    2 -> viewHolder.toggle.setImageDrawable(visited)
                    else -> viewHolder.toggle.setImageDrawable(unselected)
                }

                // The id and level are stored on the toggle itself, so the click listener reads
                // the current values from the view instead of the bound item.
                viewHolder.toggle.setTag(R.id.exhibitorListItemExhibitorId,
                        exhibitor.id)
                viewHolder.toggle.setTag(R.id.exhibitorListItemInterestLevel,
                        exhibitor.interestLevel)

                viewHolder.toggle.setOnClickListener {
                    try {
                        val id = it.getTag(R.id.exhibitorListItemExhibitorId) as? Long ?: return@setOnClickListener
                        val interestLevel = it.getTag(R.id.exhibitorListItemInterestLevel) as? Int ?: 0
                        // The tap cycles interest level 0 → 1 → 2 → 0. Any other value, such as 3
                        // or -1, resets to 0. A missing level counts as 0.
                        val newInterestLevel = if (interestLevel in 0..1) (interestLevel + 1) else 0
                        // If this update throws, the catch below logs the error, and the image and
                        // the stored level stay unchanged.
                        updateExhibitorSelection(id, newInterestLevel)
                        when (newInterestLevel) {
                            1 -> (it as? ImageView)?.setImageDrawable(selected)
                            2 -> (it as? ImageView)?.setImageDrawable(visited)
                            else -> (it as ImageView).setImageDrawable(unselected)
                        }
                        // Store the new interest level for the next tap
                        it.setTag(R.id.exhibitorListItemInterestLevel, newInterestLevel)
                        it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    } catch (e: Exception) {
                        Timber.e(e, "Exception caught while attempting to update exhibitor selection")
                    }
                }

                viewHolder.title.text = exhibitor.name
                val booth = exhibitor.booth
                // The literal text null counts as no booth. [Booth] becomes the event's booth term
                // and [boothNumber] the value, which gives for example Booth A1.
                if (!booth.isNullOrBlank() && booth != "null") {
                    val format = getString(R.string.ExhibitorBooth).replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(ESApp.getInstance()), false)
                    viewHolder.details.text = format.replace("[boothNumber]", booth)
                    viewHolder.details.show()
                } else {
                    viewHolder.details.makeInvisible()
                }

                // A featured tag label takes precedence over the exhibitor's own featured flag.
                if (featuredItems.containsKey(exhibitor.id)) {
                    viewHolder.featured.show()
                    viewHolder.featured.text = featuredItems[exhibitor.id]
                } else if (exhibitor.isFeatured == true) {
                    // Fall back to the exhibitor's own featured flag
                    viewHolder.featured.show()
                    viewHolder.featured.setText(R.string.ExhibitorOldFeaturedLabel)
                } else {
                    viewHolder.featured.hide()
                }

                // The filled arrow marks only the tablet selection; on phones every row gets the
                // plain arrow.
                if (ESApp.getInstance().isTabletMode && exhibitor.id != null && exhibitor.id == selectedId) {
                    viewHolder.arrow.setImageDrawable(disclosureDrawableFilled)
                } else {
                    viewHolder.arrow.setImageDrawable(disclosureDrawable)
                }

                // Read by the item click listener in loadData to find which exhibitor was tapped.
                view.tag = exhibitor.id
            }

            return view
        }

        fun updateFeaturedItems() {
            featuredItems.clear()

            // For any tag on any exhibitor that is in a tag group with a role of "featured", add the tag name to the map of featured items
            val featuredTagDao = ESApp.getInstance().daoSession.tagDao
            // For each listed exhibitor, the first tag in its tag list whose group role is
            // featured supplies the label, and the break skips any later ones. Tags that fail to
            // load are skipped.
            for (exhibitor in exhibitors.map { it.item }) {
                val tags = exhibitor.tags
                for (exhibitorTag in tags) {
                    val tag = featuredTagDao.load(exhibitorTag.tagId) ?: continue
                    try {
                        if (tag.tagGroup?.role == "featured") {
                            featuredItems[exhibitor.id] = tag.name
                            break
                        }
                    } catch (e: Exception) {
                        // The tag group might not exist if something has gone wrong
                        Timber.w(e, "Unable to check tag featured status")
                    }
                }
            }
        }
    }

    /**
     * Holds a row's views and is cached on the row, so the view lookups run only once per inflated
     * row.
     */
    private class ExhibitorViewHolder(val toggle: ImageView,
                                      val arrow: ImageView,
                                      val title: TextView,
                                      val details: TextView,
                                      val featured: TextView,
                                      val backgroundTop: View,
                                      val backgroundBottom: View,
                                      val divider: View,
                                      val sectionHeader: TextView,
                                      val topPadding: View)

    private inner class ExhibitorsComparator : Comparator<Exhibitor> {
        /**
         * Orders by the fragment's sortMode as it is at compare time, so loadData must set
         * sortMode before sorting. An unknown mode logs an error and falls back to name order.
         */
        override fun compare(lhs: Exhibitor, rhs: Exhibitor): Int {
            when (sortMode) {
                R.id.sortByName -> {
                    // Names compare trimmed and case-insensitively, so Apple and apple compare
                    // equal.
                    return lhs.name.trim().compareTo(rhs.name.trim(), ignoreCase = true)
                }

                R.id.sortByBooth -> {
                    // Rows with a boothNumber sort after rows without one; two numbered rows
                    // compare by boothNumber.
                    if (lhs.boothNumber != null && rhs.boothNumber != null) {
                        return lhs.boothNumber.compareTo(rhs.boothNumber)
                    } else if (lhs.boothNumber != null && rhs.boothNumber == null) {
                        return 1
                    } else if (rhs.boothNumber != null && lhs.boothNumber == null) {
                        return -1
                    } else {
                        // Without boothNumbers, blank or null booth text sorts first. Two real
                        // booths compare as case-insensitive text, so a10 comes before A9 because
                        // 1 precedes 9.
                        if (lhs.booth.isNullOrBlank() && rhs.booth.isNullOrBlank()) {
                            return lhs.name.trim().compareTo(rhs.name.trim(), ignoreCase = true)
                        }

                        if ((lhs.booth.isNullOrBlank() || lhs.booth == "null") && (!rhs.booth.isNullOrBlank() && rhs.booth != "null")) {
                            return -1
                        }

                        if ((rhs.booth.isNullOrBlank() || rhs.booth == "null") && (!lhs.booth.isNullOrBlank() && lhs.booth != "null")) {
                            return 1
                        }

                        if (!lhs.booth.isNullOrBlank() && lhs.booth != "null") {
                            return lhs.booth.orEmpty().compareTo(rhs.booth.orEmpty(), true)
                        }

                        if (!rhs.booth.isNullOrBlank() && rhs.booth != "null") {
                            return lhs.booth.orEmpty().compareTo(rhs.booth.orEmpty(), true)
                        }

                        // Reached when neither booth holds real text but they are not both blank,
                        // such as null text against an empty booth; names then decide.
                        return if (lhs.name != null && rhs.name != null) {
                            lhs.name.trim().compareTo(rhs.name.trim(), ignoreCase = true)
                        } else if (!lhs.name.isNullOrBlank() && lhs.name != "null") {
                            -1
                        } else if (rhs.name.isNullOrBlank() || rhs.name == "null") {
                            0
                        } else {
                            1
                        }
                    }
                }

                R.id.sortBySortOrder -> {
                    // Rows with a sort value come before rows without one. Two values compare
                    // trimmed and case-insensitively, and only two blank values fall back to name.
                    // Equal values return 0, so ties keep their query order because the list sort
                    // is stable.
                    if (!lhs.sorting.isNullOrBlank() && rhs.sorting.isNullOrBlank()) {
                        return -1
                    }

                    if (lhs.sorting.isNullOrBlank() && !rhs.sorting.isNullOrBlank()) {
                        return 1
                    }

                    if (!lhs.sorting.isNullOrBlank() && !rhs.sorting.isNullOrBlank()) {
                        return lhs.sorting.trim().compareTo(rhs.sorting.trim(), true)
                    }

                    return lhs.name.trim().compareTo(rhs.name.trim(), ignoreCase = true)
                }

                else -> {
                    Timber.e("Invalid sort mode specified! $sortMode")
                }
            }

            // Reached only through the unknown-mode branch, since each known mode returns above.
            return lhs.name.trim().compareTo(rhs.name.trim(), ignoreCase = true)
        }
    }

    inner class ExhibitorsUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ESApp.getInstance().selectedEvent != null) {
                val updateEventId = intent.getLongExtra("EventID", 0)
                val selectedEventId = ESApp.getInstance().selectedEvent?.id
                val updateSuccess = intent.getBooleanExtra("Success", false)

                // Reloads only after a successful update of the currently selected event; an
                // absent EventID reads as 0 and an absent Success flag as false.
                if (selectedEventId != null && updateEventId == selectedEventId && updateSuccess) {
                    loadData()
                }
            }
        }
    }
}
