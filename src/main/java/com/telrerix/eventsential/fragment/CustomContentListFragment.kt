/*
 * Shows the items of one custom list, chosen by the "id" argument, as a filterable, searchable and
 * optionally grouped list below a header image and text. Each loadData pass reloads the list
 * definition and turns its display, date and sort settings into fields. It then queries the items
 * with the agenda toggle and the selected tag filters applied, narrows them by search text and
 * marks each row's place in its group for ContentAdapter. onActivityCreated must run before
 * loadData, because it sets up the header views, drawables and control panel callbacks that both
 * the load and the adapter read. A receiver, registered in onResume and removed in onPause,
 * reloads the list when a matching update broadcast reports success.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.LongSparseArray
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.CustomListDetailActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.databinding.FragmentCustomListBinding
import com.telrerix.eventsential.greendao.CustomListDefinition
import com.telrerix.eventsential.greendao.CustomListItem
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Handout
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.Speaker
import com.telrerix.eventsential.greendao.Tag
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.TenantResource
import com.telrerix.eventsential.greendao.TenantTag
import com.telrerix.eventsential.greendao.dao.CustomListItemDao
import com.telrerix.eventsential.greendao.dao.CustomListItemTagDao
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.HandoutDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.SpeakerDao
import com.telrerix.eventsential.greendao.dao.TagGroupDao
import com.telrerix.eventsential.greendao.dao.TenantCustomListItemTagDao
import com.telrerix.eventsential.greendao.dao.TenantResourceDao
import com.telrerix.eventsential.greendao.dao.TenantTagGroupDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.FilterListItem
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.TreeSet
import kotlin.math.roundToInt
import org.greenrobot.greendao.Property
import org.greenrobot.greendao.query.Query
import org.greenrobot.greendao.query.WhereCondition
import org.greenrobot.greendao.query.WhereCondition.StringCondition
import timber.log.Timber

/**
 * The fields from shouldShowYear through sortMode are written by loadData and read by
 * ContentAdapter.getView. Rows drawn between two loads therefore use the settings of the most
 * recent load.
 */
class CustomContentListFragment : FilterableListFragment() {

    private var _binding: FragmentCustomListBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!
    /**
     * Assigned only in onActivityCreated, once a list definition loads. loadData writes to both
     * views on every pass.
     */
    private lateinit var headerImage: ImageView
    private lateinit var headerText: TextView
    /**
     * Created on the first loadData pass and kept afterwards. Later passes refill listItems in
     * place and notify this adapter.
     */
    private var adapter: ContentAdapter? = null
    private lateinit var receiver: UpdateReceiver
    /**
     * Built in onActivityCreated. Each query is limited to active rows and to the ids in its IN
     * clause, which starts as the single value 0.
     */
    private var qryEventResources: Query<Handout>? = null
    private var qryTenantResources: Query<TenantResource>? = null
    private var qrySpeakers: Query<Speaker>? = null
    private var qryExhibitors: Query<Exhibitor>? = null
    private var qrySessions: Query<Session>? = null
    /**
     * Read from the "id" argument in onCreate. A null or blank value makes loadData return at
     * once.
     */
    private var listId: String? = null
    /**
     * The most recently loaded definition. It stays null until onActivityCreated or loadData finds
     * one. The click listener, the receiver registration and the adapter all read it.
     */
    private var _listDefinition: CustomListDefinition? = null
    /**
     * Row icons, tinted in onActivityCreated. The selected and unselected drawables are for the
     * agenda toggle; the plain and filled disclosure arrows mark the tablet selection.
     */
    private var unselected: Drawable? = null
    private var selected: Drawable? = null
    private var disclosureDrawable: Drawable? = null
    private var disclosureDrawableFilled: Drawable? = null
    /**
     * The backing list given to ContentAdapter. loadData clears and refills this same instance, so
     * the adapter sees the new rows after notifyDataSetChanged.
     */
    private val listItems = ArrayList<GroupedListItem<CustomListItem>>()
    /**
     * Search text for each item, keyed by item id. buildSearchContents rebuilds it on every load.
     */
    private val listItemSearchText = LongSparseArray<String>()
    private var shouldShowYear = false
    private var showDate = false
    private var showCustom1 = false
    private var showCustom2 = false
    private var showImage = false
    private var hideTimes = false
    /**
     * dateStyle, dateFormat and defaultTimeZone are recomputed only when the definition includes
     * "Date" among its display fields. Otherwise they keep their earlier values.
     */
    private var dateStyle = Constants.DateStyle.NONE
    private var dateFormat: DateFormat? = null
    private var defaultTimeZone: TimeZone? = null
    /**
     * The field rows are sorted and grouped by. loadData sets it from the first sort field. It
     * keeps its last value when the definition has no sort fields.
     */
    private var sortMode = R.id.sortBySortOrder
    /**
     * Formats for date section headers: weekday, day and short month. The second format adds the
     * year and is used when shouldShowYear is set.
     */
    private val dfSectionHeader = SimpleDateFormat("EEE d MMM", Locale.getDefault())
    private val dfSectionHeaderWithYear =
        SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault())
    private var isYearRound = false
    /**
     * Width of the header image in pixels. onResume refreshes it from the screen before loadData
     * uses it.
     */
    private var screenWidth = 720

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { listId = it.getString("id") }
        setHasOptionsMenu(true)
        // Created once here, then registered with the activity in onResume and unregistered in
        // onPause.
        receiver = UpdateReceiver()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // With no parent container, a bare View is returned. The binding stays null and no list is
        // set up.
        if (container == null) {
            return View(lifecycleActivity)
        }
        _binding = FragmentCustomListBinding.inflate(inflater, container, false)
        val rootView: View = binding.root
        // Each row carries its item id and website in view tags set by ContentAdapter.getView. The
        // listener reads them from the tapped view instead of using the position, which the header
        // view added in onActivityCreated shifts by one.
        binding.listView.onItemClickListener =
            AdapterView.OnItemClickListener { _, view, _, _ ->
                if (_listDefinition?.hideDetails == true) {
                    val url: String? = view.getTag(R.id.url) as? String
                    if (url == null || url.isBlank()) {
                        lifecycleActivity?.let {
                            it.toast(R.string.ErrorUnableToLoadURL)
                        }
                        return@OnItemClickListener
                    }
                    openWebsite(url)
                } else {
                    val itemId: Long? = view.getTag(R.id.itemId) as? Long
                    if (itemId == null) {
                        return@OnItemClickListener
                    } else if (ESApp.getInstance().isTabletMode) {
                        adapter?.selectedId = itemId
                        adapter?.notifyDataSetChanged()
                    }
                    openDetails(itemId)
                }
            }
        assignFilterPanelViews(rootView)
        setUpFilterControls()
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The definition is loaded here as well as in loadData, because the drawables, header and
        // control panel setup below all depend on it. When it is missing, the method shows a toast
        // and stops, leaving those unset.
        val activity = lifecycleActivity ?: return
        val listDefinition = ESApp.getInstance().daoSession.customListDefinitionDao.load(listId)
        if (listDefinition == null) {
            Timber.e("Failed to load list definition for list ID $listId")
            lifecycleActivity?.let {
                it.toast(getString(R.string.ErrorUnableToLoadNonspecific))
            }
            return
        }
        _listDefinition = listDefinition
        unselected =
            AppCompatResources.getDrawable(activity, R.drawable.custom_unselected)
        selected =
            AppCompatResources.getDrawable(activity, R.drawable.custom_selected)
        disclosureDrawable =
            AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure)
        disclosureDrawableFilled =
            AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure_filled)
        // Only the selected toggle and the two disclosure arrows take the branding colour; the
        // unselected toggle keeps its own colours. SRC_ATOP replaces each drawable's colour while
        // keeping its alpha shape.
        selected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawableFilled?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        val inflater = LayoutInflater.from(activity)
        // Inflated with no parent and added as a list header, so it scrolls with the rows and
        // takes list position 0.
        val header: View =
            inflater.inflate(R.layout.listitem_custom_list_header, null)
        headerImage = header.findViewById(R.id.image)
        headerText = header.findViewById(R.id.text)
        binding.listView.addHeaderView(header)
        // Each query matches active rows whose id is in the list passed to in(). Here that list is
        // the single value 0.
        qryEventResources =
            ESApp.getInstance().daoSession.handoutDao.queryBuilder()
                .where(
                    HandoutDao.Properties.Id.`in`(0),
                    HandoutDao.Properties.IsActive.eq(true),
                )
                .build()
        qryTenantResources =
            ESApp.getInstance().daoSession.tenantResourceDao.queryBuilder()
                .where(
                    TenantResourceDao.Properties.Id.`in`(0),
                    TenantResourceDao.Properties.IsActive.eq(true),
                )
                .build()
        qrySessions =
            ESApp.getInstance().daoSession.sessionDao.queryBuilder()
                .where(
                    SessionDao.Properties.Id.`in`(0),
                    SessionDao.Properties.IsActive.eq(true),
                )
                .build()
        qrySpeakers =
            ESApp.getInstance().daoSession.speakerDao.queryBuilder()
                .where(
                    SpeakerDao.Properties.Id.`in`(0),
                    SpeakerDao.Properties.IsActive.eq(true),
                )
                .build()
        qryExhibitors =
            ESApp.getInstance().daoSession.exhibitorDao.queryBuilder()
                .where(
                    ExhibitorDao.Properties.Id.`in`(0),
                    ExhibitorDao.Properties.IsActive.eq(true),
                )
                .build()
        // The control panel reports actions as a code plus optional data. Code 0 reloads. Code 1
        // opens or closes the filter panel. Code 2 removes the tag id given in d from the selected
        // filters, then reloads. Any other code is logged and also reloads.
        controlPanel?.let {
            it.configure(
                { v, d ->
                    when (v) {
                        0 -> {
                            loadData()
                        }
                        1 -> {
                            if (filterPanelOpen) {
                                closeFilterPanel()
                            } else {
                                openFilterPanel()
                            }
                        }
                        2 -> {
                            // Only a Long payload is treated as a tag id. The list reloads even
                            // when the payload is something else.
                            if (d is Long) {
                                filterPanelAdapter?.selectedItems?.remove(d)
                                filterPanelAdapter?.notifyDataSetChanged()
                            }
                            loadData()
                        }
                        else -> {
                            Timber.e("Received unrecognized event from control panel ($v)")
                            loadData()
                        }
                    }
                },
                brandingColor,
                true,
                true,
                false,
                null,
                if (ESApp.getInstance().selectedEvent != null && listDefinition.isSelectable == true) {
                    arrayListOf(
                        Pair(0, getString(R.string.ListAgendaStateLabelSelected)),
                        Pair(1, getString(R.string.ListAgendaStateLabelSelected)),
                    )
                } else {
                    null
                },
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // A view is logged only when both a definition and a selected event exist.
        _listDefinition?.let { listDefinition ->
            ESApp.getInstance().selectedEvent?.let { event ->
                Analytics.logView_customList(null, event, listDefinition.name, listDefinition.id)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val activity = lifecycleActivity ?: return

        _listDefinition?.let {
            // The action name embeds the list id: id "42" gives "RD_CustomListID_42". Only
            // broadcasts about this list reach the receiver.
            activity.registerReceiver(
                receiver,
                IntentFilter("RD_CustomListID_[id]".replace("[id]", it.id, false)),
            )
        }

        // Refreshed on every resume, before loadData sizes the header image from it.
        screenWidth = Tools.getScreenWidth(activity)

        val event = ESApp.getInstance().selectedEvent
        val org = ESApp.getInstance().selectedOrg
        // Filters come from the event's tag groups when an event is selected, and from the
        // organisation's tenant tag groups otherwise. isYearRound records which source was used,
        // and loadData uses it to pick the matching item-tag table for its subqueries. With
        // neither selected, the filter list stays as it was.
        if (event != null) {
            isYearRound = false
            loadEventTags(event)
        } else if (org != null) {
            // No event selected: use the organisation's year-round tags
            isYearRound = true
            loadYearRoundTags(org)
        }

        // Reloading on every resume shows data written while the fragment was paused, when the
        // receiver was not registered.
        loadData()
    }

    override fun onPause() {
        // Unregistering mirrors onResume, which registers only when a definition is loaded.
        // Unregistering a receiver that is not registered throws IllegalArgumentException; the
        // catch logs it.
        if (_listDefinition != null) {
            try {
                val activity = lifecycleActivity
                activity?.unregisterReceiver(receiver)
            } catch (ex: java.lang.Exception) {
                Timber.e(ex, "Failed to unregister receiver")
            }
        }
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Rebuilds filterListItems from this event's tag groups whose item type is "custom-" plus the
     * list id, such as "custom-42". Groups are ordered by sort order, then name. State toggle rows
     * go in first. Each group then adds a heading and one row per remaining tag, after its tags
     * are sorted and pruned. Finally the control panel is told whether any rows exist.
     */
    private fun loadEventTags(event: Event) {
        val activity = lifecycleActivity ?: return
        val listId = _listDefinition?.id
        // A missing or blank list id leaves the filter list untouched.
        if (listId == null || listId.isBlank()) return

        filterListItems.clear()
        addStateTogglesToFilterList()
        val daoSession = ESApp.getInstance().daoSession
        val groups = daoSession.tagGroupDao.queryBuilder()
            .where(
                TagGroupDao.Properties.EventId.eq(event.id),
                TagGroupDao.Properties.ItemType.eq("custom-$listId"),
            )
            .orderAsc(
                TagGroupDao.Properties.SortOrder,
                TagGroupDao.Properties.Name,
            )
            .list()
        for (group in groups) {
            val tags = group.tags
            // Tags sort case-insensitively on sortLabel, falling back to name when the label is
            // null or blank. For example, a tag named "Zoo" with label "a" sorts before a tag
            // named "Bee" with no label.
            tags.sortWith { o1: Tag, o2: Tag ->
                val name1 = if (o1.sortLabel.isNullOrBlank()) {
                    o1.name
                } else {
                    o1.sortLabel
                }
                val name2 = if (o2.sortLabel.isNullOrBlank()) {
                    o2.name
                } else {
                    o2.sortLabel
                }
                name1.compareTo(name2, true)
            }
            if (!tags.isEmpty()) {
                // Find all the tags with no active items.  We'll remove
                // those from the list.
                val tagsToRemove = ArrayList<Tag>()
                // Each tag costs one count query: the item-tag links for that tag, joined to
                // active CustomListItems. A count of 0 marks the tag for removal. Removal happens
                // after the loop, so the list is not changed while it is being iterated.
                for (tag in tags) {
                    val tagQuery = daoSession.customListItemTagDao.queryBuilder()
                        .where(CustomListItemTagDao.Properties.TagId.eq(tag.id))
                    tagQuery.join(
                        CustomListItemTagDao.Properties.CustomListItemId,
                        CustomListItem::class.java,
                        CustomListItemDao.Properties.Id,
                    )
                        .where(CustomListItemDao.Properties.IsActive.eq(true))
                    val tagCount: Long = tagQuery.count()
                    if (tagCount == 0L) tagsToRemove.add(tag)
                }
                tags.removeAll(tagsToRemove)
                // A group left with no tags after pruning adds neither a heading nor rows.
                if (!tags.isEmpty()) {
                    // Heading rows carry only the group name. Item rows carry the tag id and its
                    // group id, which loadData later uses to OR tags within one group.
                    filterListItems.add(FilterListItem(group.name, FilterListItem.RowType.HEADING, null, null, null))
                    tags.forEach {
                        filterListItems.add(
                            FilterListItem(it.name, FilterListItem.RowType.ITEM, null, it.id, it.groupId),
                        )
                    }
                }
            }
        }

        // The panel adapter is created once with filterListItems and only notified after that,
        // because this same list instance is cleared and refilled on every call.
        if (filterPanelAdapter == null) {
            createFilterPanelAdapter(activity, filterListItems)
        } else {
            filterPanelAdapter?.notifyDataSetChanged()
        }
        controlPanel?.setHasFilters(filterListItems.isNotEmpty())
    }

    /**
     * Follows the same steps as loadEventTags, but reads the organisation's TenantTagGroups and
     * TenantTags. Active items are counted through the TenantCustomListItemTag links instead of
     * the event's item-tag links.
     */
    private fun loadYearRoundTags(org: Tenant) {
        val activity = lifecycleActivity ?: return
        val listId = _listDefinition?.id
        if (listId == null || listId.isBlank()) return

        filterListItems.clear()
        addStateTogglesToFilterList()
        val daoSession = ESApp.getInstance().daoSession
        val groups = daoSession.tenantTagGroupDao.queryBuilder()
            .where(
                TenantTagGroupDao.Properties.TenantId.eq(org.id),
                TenantTagGroupDao.Properties.ItemType.eq("custom-$listId"),
            )
            .orderAsc(
                TenantTagGroupDao.Properties.SortOrder,
                TenantTagGroupDao.Properties.Name,
            )
            .list()
        for (group in groups) {
            val tags = group.tags
            tags.sortWith { o1: TenantTag, o2: TenantTag ->
                val name1 = if (o1.sortLabel.isNullOrBlank()) {
                    o1.name
                } else {
                    o1.sortLabel
                }
                val name2 = if (o2.sortLabel.isNullOrBlank()) {
                    o2.name
                } else {
                    o2.sortLabel
                }
                name1.compareTo(name2, true)
            }
            if (!tags.isEmpty()) {
                // Find all the tags with no active items.  We'll remove
                // those from the list.
                val tagsToRemove = ArrayList<TenantTag>()
                for (tag in tags) {
                    val tagQuery = daoSession.tenantCustomListItemTagDao.queryBuilder()
                        .where(TenantCustomListItemTagDao.Properties.TenantTagId.eq(tag.id))
                    tagQuery.join(
                        TenantCustomListItemTagDao.Properties.CustomListItemId,
                        CustomListItem::class.java,
                        CustomListItemDao.Properties.Id,
                    )
                        .where(CustomListItemDao.Properties.IsActive.eq(true))
                    val tagCount: Long = tagQuery.count()
                    if (tagCount == 0L) tagsToRemove.add(tag)
                }
                tags.removeAll(tagsToRemove)
                if (!tags.isEmpty()) {
                    filterListItems.add(FilterListItem(group.name, FilterListItem.RowType.HEADING, null, null, null))
                    tags.forEach {
                        filterListItems.add(
                            FilterListItem(
                                it.name,
                                FilterListItem.RowType.ITEM,
                                null,
                                it.id,
                                it.groupId,
                            ),
                        )
                    }
                }
            }
        }

        if (filterPanelAdapter == null) {
            createFilterPanelAdapter(activity, filterListItems)
        } else {
            filterPanelAdapter?.notifyDataSetChanged()
        }
        controlPanel?.setHasFilters(filterListItems.isNotEmpty())
    }

    /**
     * Rebuilds listItems from the database and redraws the list. The order is: reload the
     * definition, refresh display and date settings, draw the header, query this list's active
     * items with agenda, tag and sort settings, index and filter by search text, assign group
     * positions, then update the adapter and the empty-state message. It returns early, changing
     * nothing, when the context, list id or definition is missing.
     */
    override fun loadData() {
        val context = context ?: return
        if (listId.isNullOrBlank()) {
            return
        }
        // Reloaded on every pass, so a reload triggered by a broadcast sees changes to the
        // definition itself, not only to its items.
        val listDefinition =
            ESApp.getInstance().daoSession.customListDefinitionDao.load(listId)
        if (listDefinition == null) {
            Timber.e("Failed to load list definition for list ID $listId")
            lifecycleActivity?.let {
                it.toast(getString(R.string.ErrorUnableToLoadNonspecific))
            }
            return
        }
        _listDefinition = listDefinition

        // The control panel receives the filter panel's current selection, the same selection the
        // query below reads.
        filterPanelAdapter?.let {
            controlPanel?.setActiveFilters(it.selectedItems.values.toList())
        }

        val event = ESApp.getInstance().selectedEvent
        // With no event selected, date section headers always show the year.
        shouldShowYear = if (event != null) {
            Tools.shouldShowYear(event)
        } else {
            true
        }

        // listDisplayFields is a "|"-separated list. For example, "Date|Custom2" turns on showDate
        // and showCustom2 and turns off showCustom1 and showImage. A null value leaves all four
        // flags as they were.
        val displayFields = listDefinition.listDisplayFields?.split("|")
        if (displayFields != null) {
            showDate = displayFields.contains("Date")
            showCustom1 = displayFields.contains("Custom1")
            showCustom2 = displayFields.contains("Custom2")
            showImage = displayFields.contains("PhotoImage")
        }

        if (showDate) {
            // Any dateStyle other than "Date", "DateTime" or "Span", including null, gives NONE.
            // NONE leads to a null dateFormat, so rows show no date.
            dateStyle = when (listDefinition.dateStyle) {
                "Date" -> {
                    Constants.DateStyle.DATE
                }
                "DateTime" -> {
                    Constants.DateStyle.DATETIME
                }
                "Span" -> {
                    Constants.DateStyle.SPAN
                }
                else -> {
                    Constants.DateStyle.NONE
                }
            }
            hideTimes = listDefinition.hideTimeComponents ?: false
            // DATE uses a medium date. DATETIME uses a medium date with a short time. SPAN uses
            // short dates, plus short times unless hideTimeComponents is set.
            dateFormat = when (dateStyle) {
                Constants.DateStyle.DATE -> {
                    DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                }
                Constants.DateStyle.DATETIME -> {
                    DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM,
                        DateFormat.SHORT,
                        Locale.getDefault(),
                    )
                }
                Constants.DateStyle.SPAN -> {
                    if (hideTimes) {
                        DateFormat.getDateInstance(
                            DateFormat.SHORT,
                            Locale.getDefault(),
                        )
                    } else {
                        DateFormat.getDateTimeInstance(
                            DateFormat.SHORT,
                            DateFormat.SHORT,
                            Locale.getDefault(),
                        )
                    }
                }
                else -> {
                    null
                }
            }
            // Zone precedence is the event's display zone, then the definition's defaultTimeZone
            // id, then the device zone. TimeZone.getTimeZone returns GMT for an id it does not
            // recognise.
            defaultTimeZone = if (event != null) {
                Tools.getEventDisplayTimezone(context, event)
            } else {
                null
            }
            if (defaultTimeZone == null) {
                defaultTimeZone = if (listDefinition.defaultTimeZone.isNullOrBlank()) {
                    TimeZone.getDefault()
                } else {
                    TimeZone.getTimeZone(listDefinition.defaultTimeZone)
                }
            }
        }
        headerText.showText(listDefinition.headerText)
        // The header image is requested at full screen width and the header height dimension, then
        // center-cropped to fill that box. A null or blank URL hides the image view.
        if (listDefinition.headerImageUrl.isNullOrBlank()) {
            headerImage.hide()
        } else {
            headerImage.show()
            val imageWidth = screenWidth
            val imageHeight =
                resources.getDimension(R.dimen.custom_list_header_height).roundToInt()
            PicassoHttp.getInstance(context)
                ?.load(
                    listDefinition.headerImageUrl.withMaxSize(
                        imageWidth,
                        imageHeight,
                    ),
                )
                ?.resize(
                    imageWidth,
                    imageHeight,
                )
                ?.centerCrop()
                ?.into(
                    headerImage,
                )
        }
        val itemDao: CustomListItemDao = ESApp.getInstance().daoSession.customListItemDao
        val conditions = ArrayList<WhereCondition>()
        // The base query selects this list's active items. Each later where() call on the builder
        // is ANDed with these conditions.
        val queryBuilder = itemDao.queryBuilder()
            .where(
                CustomListItemDao.Properties.ListDefinitionId.eq(listId),
                CustomListItemDao.Properties.IsActive.eq(true),
            )
        // Agenda state 1 narrows the list to items with InterestLevel 1, the value the row toggle
        // writes when an item is selected.
        if (controlPanel?.agendaState?.first == 1) {
            queryBuilder.where(CustomListItemDao.Properties.InterestLevel.eq(1))
        }
        // Selected tags become one condition per tag group: tags within a group are ORed, and
        // groups are ANDed. For example, tags 5 and 6 from group 1 plus tag 9 from group 2 give
        // (item tagged 5 OR item tagged 6) AND item tagged 9. Selections with no group id are
        // skipped.
        filterPanelAdapter?.let { adapter ->
            val entries = adapter.selectedItems.entries
            val tagsByGroup = HashMap<Long, ArrayList<Long>>()
            for (entry in entries) {
                val tagId = entry.key
                val groupId = entry.value.tagGroupId
                if (groupId != null) {
                    val v = tagsByGroup[groupId]
                    if (v != null) {
                        v.add(tagId)
                    } else {
                        tagsByGroup[groupId] = arrayListOf(tagId)
                    }
                }
            }
            for (entry in tagsByGroup) {
                val tagIds = entry.value
                val tagConditions = ArrayList<WhereCondition>()
                for (tagId in tagIds) {
                    // Raw subquery: match the items that carry this tag
                    val processedEventTag = if (isYearRound) {
                        StringCondition(
                            CustomListItemDao.Properties.Id.columnName +
                                " IN (SELECT " +
                                TenantCustomListItemTagDao.Properties.CustomListItemId.columnName +
                                " FROM TENANT_CUSTOM_LIST_ITEM_TAG WHERE " +
                                TenantCustomListItemTagDao.Properties.TenantTagId.columnName + " = " +
                                tagId +
                                ")",
                        )
                    } else {
                        StringCondition(
                            CustomListItemDao.Properties.Id.columnName +
                                " IN (SELECT " +
                                CustomListItemTagDao.Properties.CustomListItemId.columnName +
                                " FROM CUSTOM_LIST_ITEM_TAG WHERE " +
                                CustomListItemTagDao.Properties.TagId.columnName + " = " +
                                tagId +
                                ")",
                        )
                    }
                    tagConditions.add(processedEventTag)
                }
                // greenDAO's or() takes two conditions plus a vararg array. So one condition is
                // used as it is, two are passed directly, and three or more are split into the
                // first two and the rest. For example, c0..c3 become or(c0, c1, c2, c3), with c2
                // and c3 taken from a copy with the first two removed.
                if (tagConditions.size == 1) {
                    conditions.add(tagConditions[0])
                } else if (tagConditions.size == 2) {
                    conditions.add(
                        queryBuilder.or(
                            tagConditions[0],
                            tagConditions[1],
                        ),
                    )
                } else if (tagConditions.size >= 3) {
                    val tagConditionsArray = ArrayList(tagConditions)
                    tagConditionsArray.removeAt(0)
                    tagConditionsArray.removeAt(0)
                    conditions.add(
                        queryBuilder.or(
                            tagConditions[0],
                            tagConditions[1],
                            *tagConditionsArray.toTypedArray(),
                        ),
                    )
                }
            }

            // where() likewise takes one condition plus varargs. With no group conditions, nothing
            // is added and only the base and agenda filters apply.
            if (conditions.size == 1) {
                queryBuilder.where(conditions[0])
            } else if (conditions.size >= 2) {
                val conditionsArray =
                    ArrayList<WhereCondition>(conditions)
                conditionsArray.removeAt(0)
                queryBuilder.where(
                    conditions[0],
                    *conditionsArray.toTypedArray(),
                )
            }
        }

        // sortByFields holds up to two "|"-separated entries, each a field name plus an optional
        // "^"-separated direction flag. For example, "Name^true|Date" sorts by Name descending,
        // then StartTime ascending. Only "true", in any case, means descending; any other or
        // missing flag means ascending. Entries past the second are ignored.
        val sortingFields =
            listDefinition.sortByFields?.split("|")
        var primarySortDirection = false
        var secondarySortDirection = false
        try {
            if (sortingFields != null && sortingFields.isNotEmpty()) {
                val sortFields = sortingFields[0].split("^")
                val secondarySortFields = if (sortingFields.size > 1) {
                    sortingFields[1].split("^")
                } else {
                    null
                }
                val primaryFieldName = sortFields[0]
                val secondaryFieldName = secondarySortFields?.get(0)
                if (sortFields.size > 1) {
                    primarySortDirection = sortFields[1].toBoolean()
                }
                if (secondarySortFields != null && secondarySortFields.size > 1) {
                    secondarySortDirection = secondarySortFields[1].toBoolean()
                }
                // The primary field also sets sortMode, which decides how rows group and how
                // section headers read. An unrecognised name sorts by Name but groups as
                // sortBySortOrder, that is, by the first character of Sorting.
                val primarySortField = when (primaryFieldName) {
                    "Custom1" -> {
                        sortMode = R.id.sortByCustom1
                        CustomListItemDao.Properties.Custom1
                    }
                    "Custom2" -> {
                        sortMode = R.id.sortByCustom2
                        CustomListItemDao.Properties.Custom2
                    }
                    "Name" -> {
                        sortMode = R.id.sortByName
                        CustomListItemDao.Properties.Name
                    }
                    "Sorting" -> {
                        sortMode = R.id.sortBySortOrder
                        CustomListItemDao.Properties.Sorting
                    }
                    "Date" -> {
                        sortMode = R.id.sortByDate
                        CustomListItemDao.Properties.StartTime
                    }
                    else -> {
                        sortMode = R.id.sortBySortOrder
                        Timber.w("Unrecognized sort field: $primaryFieldName")
                        Timber.w("Unrecognized sort field for first property: $primaryFieldName")
                        CustomListItemDao.Properties.Name
                    }
                }
                Timber.v("Setting primary sort mode to ${primarySortField.columnName}")
                var secondarySortField: Property? = null
                if (secondaryFieldName != null) {
                    // Mapped the same way as the primary field, but sortMode is left alone.
                    // Unknown names fall back to Name.
                    secondarySortField = when (secondaryFieldName) {
                        "Custom1" -> CustomListItemDao.Properties.Custom1
                        "Custom2" -> CustomListItemDao.Properties.Custom2
                        "Name" -> CustomListItemDao.Properties.Name
                        "Sorting" -> CustomListItemDao.Properties.Sorting
                        "Date" -> CustomListItemDao.Properties.StartTime
                        else -> {
                            Timber.w(
                                "Unrecognized sort field for second property: " + secondaryFieldName,
                            )
                            CustomListItemDao.Properties.Name
                        }
                    }
                }
                Timber.v(
                    "Setting secondary sort mode to ${secondarySortField?.columnName}",
                )
                // A secondary field equal to the primary adds nothing, so only the primary
                // ordering is applied. orderAsc and orderDesc append in call order, so the primary
                // field always comes first.
                if (secondarySortField != null && secondarySortField != primarySortField) {
                    if (primarySortDirection) {
                        if (secondarySortDirection) {
                            queryBuilder.orderDesc(primarySortField, secondarySortField)
                        } else {
                            queryBuilder.orderDesc(primarySortField)
                                .orderAsc(secondarySortField)
                        }
                    } else {
                        if (secondarySortDirection) {
                            queryBuilder.orderAsc(primarySortField)
                                .orderDesc(secondarySortField)
                        } else {
                            queryBuilder.orderAsc(primarySortField, secondarySortField)
                        }
                    }
                } else {
                    if (primarySortDirection) {
                        queryBuilder.orderDesc(primarySortField)
                    } else {
                        queryBuilder.orderAsc(primarySortField)
                    }
                }
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to sort list items")
            // On any exception in the block above, Name ascending is appended as an ordering.
            // sortMode keeps whatever value was set before the failure.
            queryBuilder.orderAsc(CustomListItemDao.Properties.Name)
        }
        val items = queryBuilder.list()
        val filteredItems = ArrayList<CustomListItem>()
        val search = controlPanel?.activeSearch
        // Search matches each item's search text (buildSearchContents) with a case-sensitive
        // contains(), applied after the query's tag and agenda filters.
        buildSearchContents(items)
        if (search.isNullOrBlank()) {
            filteredItems.addAll(items)
        } else {
            items.forEach { item ->
                if (listItemSearchText.get(item.id, item.toString()).contains(search)) {
                    filteredItems.add(item)
                }
            }
        }
        listItems.clear()
        // A null isGrouped counts as grouped. Only an explicit false gives one ungrouped run.
        if (listDefinition.isGrouped == null || listDefinition.isGrouped == true) {
            var currentGroup: String? = null
            filteredItems.forEach { item ->
                val groupName = when (sortMode) {
                    R.id.sortByName -> {
                        item.name?.trim()
                            ?.firstOrNull()
                            ?.uppercaseChar()?.toString() ?: ""
                    }
                    R.id.sortBySortOrder -> {
                        item.sorting?.trim()
                            ?.firstOrNull()
                            ?.uppercaseChar()?.toString() ?: ""
                    }
                    R.id.sortByDate -> {
                        if (shouldShowYear) {
                            dfSectionHeaderWithYear.format(item.startTime)
                        } else {
                            dfSectionHeader.format(item.startTime)
                        }
                    }
                    R.id.sortByCustom1 -> {
                        item.custom1?.trim()
                            ?.firstOrNull()
                            ?.uppercaseChar()?.toString() ?: ""
                    }
                    R.id.sortByCustom2 -> {
                        item.custom2?.trim()
                            ?.firstOrNull()
                            ?.uppercaseChar()?.toString() ?: ""
                    }
                    else -> {
                        ""
                    }
                }
                // A change of key starts a new group, so keys A, A, B give FIRST, MIDDLE, FIRST.
                // terminatePreviousGroupIfNecessary is called before each new group and once more
                // after the loop, so the last group is handled as well.
                if (!Tools.areBothNullOrEqual(currentGroup, groupName)) {
                    Tools.terminatePreviousGroupIfNecessary(listItems)
                    listItems.add(
                        GroupedListItem(
                            type = GroupedListItemType.FIRST_IN_GROUP,
                            item = item,
                        ),
                    )
                } else {
                    listItems.add(
                        GroupedListItem(
                            type = GroupedListItemType.MIDDLE_OF_GROUP,
                            item = item,
                        ),
                    )
                }
                currentGroup = groupName
            }
            Tools.terminatePreviousGroupIfNecessary(listItems)
        } else {
            // Ungrouped lists form one run. A single row is ONLY_ITEM_IN_GROUP. Otherwise the
            // first row is FIRST_IN_GROUP, the last is LAST_IN_GROUP and the rest stay
            // MIDDLE_OF_GROUP. An empty list adds nothing.
            filteredItems.forEach {
                listItems.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, item = it))
            }
            if (listItems.size == 1) {
                listItems.single().type = GroupedListItemType.ONLY_ITEM_IN_GROUP
            } else if (listItems.size > 1) {
                listItems.first().type = GroupedListItemType.FIRST_IN_GROUP
                listItems.last().type = GroupedListItemType.LAST_IN_GROUP
            }
        }

        // The first pass creates the adapter over listItems and attaches it to the list view.
        // Later passes only notify it, because listItems is the same instance.
        if (adapter == null) {
            adapter = ContentAdapter(
                context,
                R.layout.listitem_custom_list_item,
                listItems,
            )
            binding.listView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
        // The empty message names the most specific cause first: an active search, then active
        // filters, then whether the agenda toggle is off (no items at all) or on (no selected
        // items).
        if (listItems.isEmpty()) {
            val search = controlPanel?.activeSearch
            if (!search.isNullOrBlank()) {
                binding.noItems.text = getString(R.string.CustomListNoResults)
            } else if (!controlPanel?.getActiveFilters().isNullOrEmpty()) {
                binding.noItems.text = getString(R.string.CustomListNoResultsMultipleCriteria)
            } else if (controlPanel?.agendaState?.first != 1) {
                binding.noItems.text = getString(R.string.CustomListNoItemsAll)
            } else {
                binding.noItems.text = getString(R.string.CustomListNoItemsSelected)
            }
            binding.listView.hide()
            binding.noItems.show()
        } else {
            binding.listView.show()
            binding.noItems.hide()
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Builds listItemSearchText for the given items, keyed by item id. Each entry is the item's
     * text followed by " | " and the lowercased text of each active related handout, tenant
     * resource, session, speaker or exhibitor. relatedItemIds is "|"-separated and non-numeric
     * parts are skipped, so "12|x|40" looks up 12 and 40. Any failure is logged and leaves the map
     * partly filled.
     */
    private fun buildSearchContents(items: List<CustomListItem>) {
        try {
            listItemSearchText.clear()
            // A TreeSet keeps each related id once across all items, so an id shared by many items
            // is queried once.
            val relatedIds = TreeSet<Long>()
            items.forEach { item ->
                if (item.relatedItemIds == null) return@forEach
                val related =
                    item.relatedItemIds?.split("|")
                if (related != null) {
                    for (id in related) {
                        val relatedId = id.toLongOrNull() ?: continue
                        relatedIds.add(relatedId)
                    }
                }
            }
            val daoSession = ESApp.getInstance().daoSession
            val handouts = ArrayList<Handout>()
            val tenantResources = ArrayList<TenantResource>()
            val sessions = ArrayList<Session>()
            val speakers = ArrayList<Speaker>()
            val exhibitors = ArrayList<Exhibitor>()
            // chunked(998) keeps each IN list plus the IsActive parameter within SQLite's default
            // limit of 999 bound parameters per statement.
            relatedIds.chunked(998).forEach {
                // Every id is looked up in all five tables, because relatedItemIds does not say
                // which kind of record an id names.
                handouts.addAll(
                    daoSession.handoutDao.queryBuilder()
                        .where(
                            HandoutDao.Properties.Id.`in`(it),
                            HandoutDao.Properties.IsActive.eq(true),
                        )
                        .list(),
                )
                tenantResources.addAll(
                    daoSession.tenantResourceDao.queryBuilder()
                        .where(
                            TenantResourceDao.Properties.Id.`in`(it),
                            TenantResourceDao.Properties.IsActive.eq(true),
                        )
                        .list(),
                )
                sessions.addAll(
                    daoSession.sessionDao.queryBuilder()
                        .where(
                            SessionDao.Properties.Id.`in`(it),
                            SessionDao.Properties.IsActive.eq(true),
                        )
                        .list(),
                )
                speakers.addAll(
                    daoSession.speakerDao.queryBuilder()
                        .where(
                            SpeakerDao.Properties.Id.`in`(it),
                            SpeakerDao.Properties.IsActive.eq(true),
                        )
                        .list(),
                )
                exhibitors.addAll(
                    daoSession.exhibitorDao.queryBuilder()
                        .where(
                            ExhibitorDao.Properties.Id.`in`(it),
                            ExhibitorDao.Properties.IsActive.eq(true),
                        )
                        .list(),
                )
            }
            // All five kinds share one map keyed only by id. When two tables hold the same id, the
            // later put wins, in the order handouts, tenant resources, sessions, speakers,
            // exhibitors.
            val relatedItemsText = LongSparseArray<String>()
            for (resource in handouts) {
                relatedItemsText.put(
                    resource.id,
                    resource.toString().lowercase(Locale.getDefault()),
                )
            }
            for (resource in tenantResources) {
                relatedItemsText.put(
                    resource.id,
                    resource.toString().lowercase(Locale.getDefault()),
                )
            }
            for (session in sessions) {
                relatedItemsText.put(
                    session.id,
                    session.toString().lowercase(Locale.getDefault()),
                )
            }
            for (speaker in speakers) {
                relatedItemsText.put(
                    speaker.id,
                    speaker.toString().lowercase(Locale.getDefault()),
                )
            }
            for (exhibitor in exhibitors) {
                relatedItemsText.put(
                    exhibitor.id,
                    exhibitor.toString().lowercase(Locale.getDefault()),
                )
            }
            // Related text is appended in the order the ids appear in relatedItemIds. Ids with no
            // active match add nothing.
            for (item in items) {
                var searchText = item.toString()
                if (item.relatedItemIds != null) {
                    val related = item.relatedItemIds?.split("|")
                    if (related != null) {
                        for (id in related) {
                            val relatedId = id.toLongOrNull() ?: continue
                            if (relatedItemsText.get(relatedId) != null) {
                                searchText += " | ${relatedItemsText.get(relatedId)}"
                            }
                        }
                    }
                }
                listItemSearchText.put(item.id, searchText)
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to build search index")
        }
    }

    /**
     * Draws one row per GroupedListItem. It reads the display flags, date settings, sortMode,
     * drawables and list definition from the fragment, which loadData refreshes before notifying
     * it.
     */
    private inner class ContentAdapter(
        val ctx: Context,
        val resource: Int,
        items: ArrayList<GroupedListItem<CustomListItem>>,
    ) : ArrayAdapter<GroupedListItem<CustomListItem>>(ctx, resource, items) {
        /**
         * Edge of the square photo, 64 dp converted to pixels. It is also passed to withMaxSize
         * for the image request.
         */
        private val photoSize = Tools.convertDipsIntoPx(ctx, 64)
        /**
         * Id of the row currently shown in the tablet detail pane. The value -1 matches no row
         * until the click listener sets an id.
         */
        var selectedId: Long = -1L

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup,
        ): View {
            val item: GroupedListItem<CustomListItem>? = getItem(position)
            val content: CustomListItem? = item?.item
            // New rows wrap the inflated layout in a RelativeLayout created here. Recycled rows
            // are cast back, which works because every view this adapter returns is a
            // RelativeLayout.
            val v: RelativeLayout = if (convertView == null) {
                val v: RelativeLayout = RelativeLayout(ctx)
                layoutInflater.inflate(resource, v, true)
                v
            } else {
                convertView as RelativeLayout
            }
            if (item != null && content != null) {
                // Child views are looked up once per row view and cached in its tag under
                // R.id.viewHolder for later binds.
                var holder: ContentViewHolder? = v.getTag(R.id.viewHolder) as? ContentViewHolder
                if (holder == null) {
                    holder = ContentViewHolder(
                        v.findViewById(R.id.title),
                        v.findViewById(R.id.date),
                        v.findViewById(R.id.details1),
                        v.findViewById(R.id.details2),
                        v.findViewById(R.id.photo),
                        v.findViewById(R.id.toggle),
                        v.findViewById(R.id.selectionArrow),
                        v.findViewById(R.id.backgroundTop),
                        v.findViewById(R.id.backgroundBottom),
                        v.findViewById(R.id.divider),
                        v.findViewById(R.id.sectionHeader),
                        v.findViewById(R.id.topPadding),
                    )
                    v.setTag(R.id.viewHolder, holder)
                }
                // The following call takes care of hiding and showing the grouping
                // elements
                Tools.setGroupedListItemViews(
                    item.type,
                    holder.backgroundTop,
                    holder.backgroundBottom,
                    holder.divider,
                    holder.topPadding,
                )
                holder.title.showText(content.name?.trim())
                // Section headers follow the same rule as loadData, where null means grouped: only
                // isGrouped == false hides them all.
                if (_listDefinition?.isGrouped != null && _listDefinition?.isGrouped != true) {
                    holder.sectionHeader.hide()
                } else {
                    // Only a group's first or only row shows a header. Its text is recomputed with
                    // loadData's key rules, except that a missing value gives null instead of "".
                    if (item.type == GroupedListItemType.FIRST_IN_GROUP ||
                        item.type == GroupedListItemType.ONLY_ITEM_IN_GROUP
                    ) {
                        val groupName = when (sortMode) {
                            R.id.sortByName -> {
                                content.name?.trim()
                                    ?.firstOrNull()
                                    ?.uppercaseChar()?.toString()
                            }
                            R.id.sortBySortOrder -> {
                                content.sorting?.trim()
                                    ?.firstOrNull()
                                    ?.uppercaseChar()?.toString()
                            }
                            R.id.sortByDate -> {
                                if (shouldShowYear) {
                                    dfSectionHeaderWithYear.format(content.startTime)
                                } else {
                                    dfSectionHeader.format(content.startTime)
                                }
                            }
                            R.id.sortByCustom1 -> {
                                content.custom1?.trim()
                                    ?.firstOrNull()
                                    ?.uppercaseChar()?.toString()
                            }
                            R.id.sortByCustom2 -> {
                                content.custom2
                                    ?.trim()
                                    ?.firstOrNull()
                                    ?.uppercaseChar()?.toString()
                            }
                            else -> {
                                null
                            }
                        }
                        holder.sectionHeader.showText(groupName)
                    } else {
                        holder.sectionHeader.hide()
                    }
                }
                // dateFormat is shared by all rows, so its zone is set again on every bind;
                // otherwise one item's overrideTimeZone would carry over to the next row.
                // Precedence is the item's override, then defaultTimeZone, then the device zone.
                if (showDate && dateFormat != null && content.startTime != null) {
                    val df = dateFormat
                    if (df != null) {
                        val zone = defaultTimeZone
                        if (!content.overrideTimeZone.isNullOrBlank()) {
                            df.timeZone = TimeZone.getTimeZone(content.overrideTimeZone)
                        } else if (zone != null) {
                            df.timeZone = zone
                        } else {
                            df.timeZone = TimeZone.getDefault()
                        }
                        // SPAN with an end time shows "start - end", followed by the zone's short
                        // name when defaultTimeZone is set. Daylight time is judged at the start
                        // instant. Without an end time, SPAN shows only the start.
                        if (dateStyle == Constants.DateStyle.SPAN && content.endTime != null) {
                            val sb = StringBuilder()
                            sb.append(df.format(content.startTime))
                            sb.append(" - ")
                            sb.append(df.format(content.endTime))
                            if (zone != null) {
                                sb.append(" ")
                                sb.append(
                                    df.timeZone.getDisplayName(
                                        df.timeZone.inDaylightTime(
                                            content.startTime,
                                        ),
                                        TimeZone.SHORT,
                                    ),
                                )
                            }
                            holder.date.showText(sb.toString())
                        } else {
                            holder.date.showText(df.format(content.startTime))
                        }
                    }
                } else {
                    holder.date.hide()
                }
                if (showCustom1) {
                    holder.details1.showText(
                        content.custom1?.trim(),
                    )
                } else {
                    holder.details1.hide()
                }
                if (showCustom2) {
                    holder.details2.showText(
                        content.custom2?.trim(),
                    )
                } else {
                    holder.details2.hide()
                }

                if (showImage) {
                    // A photo URL equal to the text "null" is treated like a missing one and hides
                    // the image.
                    if (content.photoImageUrl.isNullOrBlank() || content.photoImageUrl == "null") {
                        holder.photo.hide()
                    } else {
                        PicassoHttp.getInstance(ctx)
                            ?.load(
                                content.photoImageUrl.withMaxSize(
                                    photoSize,
                                ),
                            )
                            ?.resize(photoSize, photoSize)
                            ?.centerCrop()
                            ?.into(holder.photo)
                        holder.photo.show()
                    }
                } else {
                    holder.photo.hide()
                }
                // The toggle flips between 1 (selected) and 0. Level 1 becomes 0; anything else,
                // including null, becomes 1. The icon changes at once, without waiting for a
                // reload, and a haptic tick confirms the tap.
                if (_listDefinition?.isSelectable == true) {
                    holder.toggle.show()
                    holder.toggle.setOnClickListener { view ->
                        try {
                            var newLevel = 1
                            if (content.interestLevel != null && content.interestLevel == 1) {
                                newLevel = 0
                            }
                            updateAgendaSelection(content.id, newLevel)
                            (view as? ImageView)?.setImageDrawable(
                                if (newLevel == 1) {
                                    selected
                                } else {
                                    unselected
                                },
                            )
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                        } catch (ex: Exception) {
                            Timber.e(
                                ex,
                                "Exception caught while attempting to update session selection",
                            )
                        }
                    }
                    if (content.interestLevel == null || content.interestLevel != 1) {
                        holder.toggle.setImageDrawable(unselected)
                    } else {
                        holder.toggle.setImageDrawable(selected)
                    }
                } else {
                    // The listener is cleared because row views are recycled and may still carry
                    // one from an earlier bind.
                    holder.toggle.hide()
                    holder.toggle.setOnClickListener(null)
                }
                // Only in tablet mode does the row matching selectedId get the filled arrow. Every
                // other row gets the plain one.
                if (ESApp.getInstance().isTabletMode && content.id == selectedId) {
                    holder.selectionArrow.setImageDrawable(disclosureDrawableFilled)
                } else {
                    holder.selectionArrow.setImageDrawable(disclosureDrawable)
                }
                // The click listener in onCreateView reads these tags to open the item's details
                // or its website.
                v.setTag(R.id.itemId, content.id)
                v.setTag(R.id.url, content.websiteUrl)
                return v
            } else {
                // Rows with no item or no content get an empty view.
                return RelativeLayout(ctx)
            }
        }
    }

    /**
     * Phones start CustomListDetailActivity with the item id. Tablets show the item in the detail
     * pane: a CustomContentDetailFragment already tagged "CustomListDetailFragment" gets the new
     * id and reloads. Otherwise a new one, given the id in its arguments, replaces the contents of
     * detailFragmentStub.
     */
    private fun openDetails(itemId: Long) {
        val activity = lifecycleActivity ?: return
        if (!ESApp.getInstance().isTabletMode) {
            startActivity(
                Intent(activity, CustomListDetailActivity::class.java)
                    .putExtra(
                        "id",
                        itemId,
                    ),
            )
        } else {
            val fm = fragmentManager
            val existingDetailFragment =
                fm?.findFragmentByTag("CustomListDetailFragment") as? CustomContentDetailFragment
            if (existingDetailFragment == null) {
                val detailsFragment = CustomContentDetailFragment()
                val arguments = Bundle()
                arguments.putLong("id", itemId)
                detailsFragment.arguments = arguments
                activity.supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.detailFragmentStub,
                        detailsFragment,
                        "CustomListDetailFragment",
                    )
                    .commit()
            } else {
                existingDetailFragment.setItemId(itemId)
                existingDetailFragment.loadDetails()
            }
        }
    }

    private fun openWebsite(vendorUrl: String) {
        if (vendorUrl.isBlank()) {
            lifecycleActivity?.let {
                it.toast(R.string.ErrorUnableToLoadURL)
            }
            return
        }
        try {
            val fullVendorUrl = if (vendorUrl.startsWith("http")) {
                vendorUrl
            } else {
                "http://$vendorUrl"
            }
            if (Tools.shouldOpenUrlInExternalBrowser(fullVendorUrl)) {
                val browserIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(fullVendorUrl))
                startActivity(browserIntent)
            } else {
                val intent =
                    Intent(lifecycleActivity, WebViewActivity::class.java)
                intent.putExtra("ContentType", "URL")
                intent.putExtra("URL", fullVendorUrl)
                startActivity(intent)
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Unable to open website")
            lifecycleActivity?.let {
                it.toast(getString(R.string.ErrorUnableToLoadURL))
            }
        }
    }

    override fun onSearchPressed() {
        // expand the search field
        controlPanel?.expandSearch()
    }

    /**
     * Records the item's interest level against the selected event. With no event selected,
     * nothing is written.
     */
    private fun updateAgendaSelection(itemId: Long, interestLevel: Int) {
        val event = ESApp.getInstance().selectedEvent ?: return
        ESApp.getInstance().updateCustomItemFlag(itemId, event.id, interestLevel)
    }

    /**
     * Holds a row's child views, found once in getView. The fields follow the order of the layout
     * ids passed to its constructor there.
     */
    private inner class ContentViewHolder(
        var title: TextView,
        var date: TextView,
        var details1: TextView,
        var details2: TextView,
        var photo: ImageView,
        var toggle: ImageView,
        var selectionArrow: ImageView,
        var backgroundTop: View,
        var backgroundBottom: View,
        var divider: View,
        var sectionHeader: TextView,
        var topPadding: View,
    )

    /**
     * Reloads the list when an update broadcast for this list reports success. The EventID and
     * TenantID extras default to 0, which means no scope.
     */
    private inner class UpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts are ignored while the fragment has no activity.
            if (lifecycleActivity == null) return

            val eventId = intent.getLongExtra("EventID", 0)
            val tenantId = intent.getLongExtra("TenantID", 0)
            val curEvent = ESApp.getInstance().selectedEvent
            val curTenant = ESApp.getInstance().selectedOrg
            // A non-zero id that differs from the current event or organisation, or that arrives
            // when none is selected, causes the broadcast to be ignored.
            if (eventId != 0L && (curEvent == null || curEvent.id != eventId)) return
            if (tenantId != 0L && (curTenant == null || curTenant.id != tenantId)) return

            // A missing Success extra counts as false, so only broadcasts that report success
            // cause a reload.
            val data: Boolean = intent.getBooleanExtra("Success", false)
            if (data) loadData()
        }
    }
}
