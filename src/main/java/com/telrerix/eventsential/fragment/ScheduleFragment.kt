/*
 * Shows the selected event's schedule as a list of sessions and personal appointments, grouped by
 * day, and lets the user filter it, mark sessions, open details and share exports. loadData is the
 * core path: it queries greenDAO for the agenda state, notes toggle, tag filters and search, drops
 * hidden sessions, sorts with ScheduleItemsComparator and refills scheduleItems as GroupedListItem
 * rows that ScheduleAdapter binds. The adapter reads fragment state that loadData fills first:
 * userRoles, selectedChildCounts, parentSessionNames, upNextPosition and the tinted drawables.
 * onResume runs loadTags before loadData, because loadData stops when no filter panel adapter
 * exists yet.
 */
package com.telrerix.eventsential.fragment

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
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
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccessDeniedActivity
import com.telrerix.eventsential.activity.AppointmentDetailActivity
import com.telrerix.eventsential.activity.AppointmentEditActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.databinding.FragmentScheduleBinding
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.AppointmentExporter
import com.telrerix.eventsential.export.NotesExporter
import com.telrerix.eventsential.export.SessionExporter
import com.telrerix.eventsential.greendao.Appointment
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.Tag
import com.telrerix.eventsential.greendao.dao.AppointmentDao
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.SessionTagDao
import com.telrerix.eventsential.greendao.dao.TagGroupDao
import com.telrerix.eventsential.model.FilterListItem
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone

import org.greenrobot.greendao.query.Query
import org.greenrobot.greendao.query.QueryBuilder
import org.greenrobot.greendao.query.WhereCondition
import org.json.JSONArray

import timber.log.Timber

/**
 * Fragment behind the schedule list. State such as controlPanel, filterPanelAdapter,
 * filterListItems, brandingColor, reinitAdapter and menu comes from the FilterableListFragment
 * base; this class fills and reads it but does not declare it.
 */
class ScheduleFragment : FilterableListFragment() {

    /**
     * Built once and then reused: loadData makes a new adapter only when this is null or
     * reinitAdapter is set, and otherwise just notifies the existing one.
     */
    private var adapter: ScheduleAdapter? = null
    /**
     * The toggle drawables are loaded in onActivityCreated and tinted with brandingColor in
     * onResume. getView reads them on every bind, so until they are loaded a toggle has no image.
     */
    private var selected: Drawable? = null
    private var unselected: Drawable? = null
    private var parentSelected: Drawable? = null
    private var parentUnselected: Drawable? = null
    /**
     * Both lock fields come from the same resource, and each is mutate()d, so each gets its own
     * drawable state. Without that, the tint for the selected lock would also change the
     * unselected lock.
     */
    private var lockSelected: Drawable? = null
    private var lockUnselected: Drawable? = null
    private var check: Drawable? = null
    private var disclosureDrawable: Drawable? = null
    /**
     * The filled arrow marks the row whose id equals the adapter's selectedId, which only happens
     * in tablet mode.
     */
    private var disclosureDrawableFilled: Drawable? = null
    /**
     * Arrow icons for the "jump to now" buttons above and below the list; onResume tints them and
     * sets them on the buttons.
     */
    private var skipArrowUp: Drawable? = null
    private var skipArrowDown: Drawable? = null

    /**
     * Backing list for ScheduleAdapter. loadData clears and refills this same instance rather than
     * replacing it, so an existing adapter sees the new rows once notifyDataSetChanged runs.
     */
    private val scheduleItems = ArrayList<GroupedListItem<Any?>>()
    private var getParentSession: Query<Session>? = null
    /**
     * Role names for the current user, reloaded at the start of every loadData. The hidden and
     * locked checks, Tools.removeHidden in the adapter and the exports all use whatever the last
     * load stored here.
     */
    private val userRoles = HashSet<String>()
    /**
     * Set from the "IsPickerMode" argument. When true, tapping a session returns it to the calling
     * activity as a result, and the selection toggles get no click listeners.
     */
    private var isPickerMode = false
    /**
     * Created once in onCreate; registered in onResume and unregistered in onPause.
     */
    private var eventReceiver: EventDataUpdateReceiver? = null
    private var scheduleReceiver: ScheduleUpdateReceiver? = null
    /**
     * Index in scheduleItems of the first item that starts after the current time, or -1 if none
     * does. It drives both the jump buttons and the "up next" marker that getView draws on that
     * row.
     */
    private var upNextPosition = -1
    /**
     * Chooses between the section header formats with and without the year; Tools.shouldShowYear
     * sets it on each load.
     */
    private var shouldShowYear = false
    private var disableNestedScrolling = false
    /**
     * Desired state of the two jump buttons. loadData and onScroll compute these flags, and
     * updateJumpControlsVisibility turns them into visible or hidden views.
     */
    private var shouldShowJumpControlsTop = true
    private var shouldShowJumpControlsBottom = true
    /**
     * The device zone until setTimeZone replaces it with the event's display zone on the first
     * loadData.
     */
    private var displayTimeZone: TimeZone = TimeZone.getDefault()

    private var _binding: FragmentScheduleBinding? = null
    /**
     * Non-null accessor for the view binding; it throws if used before onCreateView or after
     * onDestroyView has cleared _binding.
     */
    private val binding get() = _binding!!

    /**
     * Resolved once, when the fragment is constructed, from the application instance. It is shown
     * as-is on parent rows and in lowercase inside the dialog and count texts.
     */
    private val childSessionsLabel = EventTerminologyHelper.getSubSessionNameCollective(ESApp.instance)
    private val childSessionsLabelLowercase = childSessionsLabel.lowercase(Locale.getDefault())
    /**
     * Parent session id mapped to the number of its active children that the user may see and has
     * marked (interestLevel 1). loadData rebuilds it, and getView uses it for the parent toggle
     * state and the "selected of total" text.
     */
    private val selectedChildCounts = LongSparseArray<Int>()
    /**
     * Id mapped to name for every active session whose relationshipType is "Parent", so that a
     * child row can name its parent.
     */
    private val parentSessionNames = LongSparseArray<String>()

    /**
     * Every formatter here gets the display time zone from setTimeZone, so times and day headers
     * are shown in the event's zone rather than the device's zone.
     */
    private val shortTimeFormat
            = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
    /**
     * dfDate output is also the grouping key in loadData: two items belong to the same day group
     * only if they format to the same short date in the display zone.
     */
    private val dfDate = DateFormat.getDateInstance(DateFormat.SHORT)
    private val dfTime = DateFormat.getTimeInstance(DateFormat.SHORT)
    private val dfSectionHeader = SimpleDateFormat("EEE d MMM", Locale.getDefault())
    private val dfSectionHeaderWithYear = SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault())
    /**
     * The FULL date and SHORT time styles are used only in the shared export text.
     */
    private val dfExportDate = DateFormat.getDateInstance(DateFormat.FULL)
    private val dfExportTime = DateFormat.getTimeInstance(DateFormat.SHORT)

    /**
     * Reads the two boolean arguments, both false when absent, and creates the receivers that
     * onResume registers later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        arguments?.apply {
            isPickerMode = getBoolean("IsPickerMode", false)
            disableNestedScrolling = getBoolean("DisableNestedScrolling", false)
        }

        eventReceiver = EventDataUpdateReceiver()
        scheduleReceiver = ScheduleUpdateReceiver()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentScheduleBinding.inflate(inflater, container, false)

        // Reads back the tags that getView wrote on the row. A row with no Long id tag, such as
        // the empty FrameLayout that getView returns on errors, is ignored.
        binding.listView.setOnItemClickListener { _, view, _, _ ->

            val id = view.getTag(R.id.scheduleListItemId) as? Long ?: return@setOnItemClickListener
            val name = view.getTag(R.id.scheduleListItemName) as? String ?: ""
            val isAppointment
                    = view.getTag(R.id.scheduleListItemIsAppointment) as? Boolean ?: false
            val locked = view.getTag(R.id.locked) as? Boolean ?: false
            val lockedInstructions = view.getTag(R.id.instructions) as? String

            // In picker mode an appointment cannot be picked, so a toast is shown; a session is
            // returned to the caller as its id and name, and the activity finishes.
            if (isPickerMode) {

                if (isAppointment) {
                    lifecycleActivity?.apply {
                        toast(R.string.ErrorTimelinePostTriedToTagAppointment)
                    }
                } else {
                    lifecycleActivity?.apply {

                        // The caller reads "SessionID" and "SessionName" from the RESULT_OK
                        // intent.
                        setResult(Activity.RESULT_OK, Intent()
                            .putExtra("SessionID", id)
                            .putExtra("SessionName", name))

                        finish()

                    }
                }

            } else {

                // In tablet mode the tapped row is marked as selected and the list is redrawn, so
                // that getView swaps in the filled disclosure arrow for that row.
                if (ESApp.instance.isTabletMode) {
                    adapter?.selectedId = id
                    adapter?.selectedItemIsAppointment = isAppointment
                    adapter?.notifyDataSetChanged()
                }

                // The lock check comes first, so a locked session opens the access-denied screen
                // with its instructions instead of its details.
                if (locked) {
                    openAccessDeniedUI(name, lockedInstructions)
                } else if (isAppointment) {
                    openAppointmentDetails(id)
                } else {
                    openSessionDetails(id)
                }

            }

        }

        binding.listView.setOnScrollListener(object: AbsListView.OnScrollListener {

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) { }

            // Sets the jump flags from the visible range of rows. Example: with upNextPosition 12,
            // firstVisibleItem 3 and visibleItemCount 6, rows 3 to 8 are on screen and 12 >= 9, so
            // only the bottom button is wanted; with upNextPosition 2 only the top one is.
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int,
                                  totalItemCount: Int) {

                // The early return skips updateJumpControlsVisibility. With -1 the buttons were
                // already hidden by the update that loadData runs when it finishes.
                if (upNextPosition == -1) {
                    shouldShowJumpControlsTop = false
                    shouldShowJumpControlsBottom = false
                    return
                } else if (upNextPosition < firstVisibleItem) {
                    shouldShowJumpControlsTop = true
                    shouldShowJumpControlsBottom = false
                } else if (upNextPosition >= firstVisibleItem + visibleItemCount) {
                    shouldShowJumpControlsTop = false
                    shouldShowJumpControlsBottom = true
                } else {
                    shouldShowJumpControlsTop = false
                    shouldShowJumpControlsBottom = false
                }

                updateJumpControlsVisibility()

            }

        })

        // The "DisableNestedScrolling" argument lets a host turn off nested scrolling for the
        // list.
        binding.listView.isNestedScrollingEnabled = !disableNestedScrolling

        // Both flags are cleared and the list scrolls toward the up-next row. The onScroll calls
        // fired while it moves compute the flags again from the new visible range.
        binding.jumpToNowTop.setOnClickListener {
            shouldShowJumpControlsBottom = false
            shouldShowJumpControlsTop = false
            binding.listView.smoothScrollToPosition(upNextPosition)
        }

        binding.jumpToNowBottom.setOnClickListener {
            shouldShowJumpControlsBottom = false
            shouldShowJumpControlsTop = false
            binding.listView.smoothScrollToPosition(upNextPosition)
        }

        // Binds the filter panel to views in this layout before the filter controls are set up and
        // before the root is returned.
        assignFilterPanelViews(binding.root)
        setUpFilterControls()

        return binding.root

    }

    /**
     * Returns early with nothing loaded when there is no activity or no selected event; in that
     * case the row drawables stay null.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val ctx = lifecycleActivity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        unselected = AppCompatResources.getDrawable(ctx, R.drawable.schedule_unselected)
        selected = AppCompatResources.getDrawable(ctx, R.drawable.schedule_selected)
        parentUnselected = AppCompatResources.getDrawable(ctx, R.drawable.parent_session_unselected)
        parentSelected = AppCompatResources.getDrawable(ctx, R.drawable.parent_session_selected)
        // mutate() gives this drawable its own state, so the different tints that onResume applies
        // to lockSelected and lockUnselected do not leak into each other.
        lockUnselected = AppCompatResources.getDrawable(ctx, R.drawable.ic_menu_locked)?.mutate()
        lockSelected = AppCompatResources.getDrawable(ctx, R.drawable.ic_menu_locked)?.mutate()
        check = AppCompatResources.getDrawable(ctx, R.drawable.check_simple)
        disclosureDrawable = AppCompatResources.getDrawable(ctx, R.drawable.ic_disclosure)
        disclosureDrawableFilled =
                AppCompatResources.getDrawable(ctx, R.drawable.ic_disclosure_filled)
        skipArrowUp = AppCompatResources.getDrawable(ctx, R.drawable.skip_up)
        skipArrowDown = AppCompatResources.getDrawable(ctx, R.drawable.skip_down)

        getParentSession =
            ESApp.instance.daoSession.sessionDao.queryBuilder()
                .where(
                    SessionDao.Properties.Id.eq(0L),
                    SessionDao.Properties.IsActive.eq(true)
                ).build()

        // The callback is the control panel's only way to request changes here, and every branch
        // of it ends up calling loadData.
        controlPanel?.apply {

            configure(
                { action, data ->

                    // 1 toggles the filter panel, 2 removes the filter passed as data
                    when (action) {
                        // Action 0 only reloads the list with the control panel's current state.
                        0 -> { loadData() }
                        1 -> {
                            if (filterPanelOpen) {
                                closeFilterPanel()
                            } else {
                                openFilterPanel()
                            }
                        }
                        // The removed tag id leaves the filter adapter's selection before the
                        // reload, so loadData no longer builds a condition for it and the panel
                        // stops showing it as checked.
                        2 -> {
                            (data as? Long)?.let { selectedFilterId ->
                                filterPanelAdapter?.selectedItems?.remove(selectedFilterId)
                                filterPanelAdapter?.notifyDataSetChanged()
                            }
                            loadData()
                        }
                        else -> {
                            // An unknown action is logged and still causes a reload, so the list
                            // matches whatever the panel now holds.
                            Timber.e("Received unrecognized event from control panel ($action)")
                            loadData()
                        }
                    }

                },
                brandingColor, true, true, true, null,
                arrayListOf(
                    Pair(0, getString(R.string.ListAgendaStateLabelSelected)),
                    Pair(1, getString(R.string.ListAgendaStateLabelSelected))
                )
            )

        }

        // Switch to the selected-only agenda state if the user has already selected sessions
        val selectedItemCount = ESApp.instance.daoSession.sessionDao.queryBuilder()
            .where(
                SessionDao.Properties.EventId.eq(selectedEvent.id),
                SessionDao.Properties.IsActive.eq(true),
                SessionDao.Properties.InterestLevel.eq(1)
            )
            .count()

        // count() runs a SQL COUNT, so no rows are loaded just to decide the state. Any selected
        // session at all switches to state 1, which makes the loadData in onResume list only the
        // selected sessions.
        if (selectedItemCount > 0) {
            controlPanel?.apply {
                setAgendaState(
                    Pair(1, getString(R.string.ListAgendaStateLabelSelected))
                )
            }
        }

    }

    /**
     * Logs a schedule view for the selected event each time the fragment becomes visible.
     */
    override fun onStart() {
        super.onStart()
        ESApp.instance.selectedEvent?.apply { Analytics.logView_schedule(this) }
    }

    /**
     * Registers the receivers, tints the drawables, then loads tags and data. The tinting runs on
     * every resume with the current brandingColor; SRC_ATOP paints the color only over the
     * drawable's opaque pixels, so icon shapes are kept.
     */
    override fun onResume() {

        super.onResume()
        val ctx = lifecycleActivity ?: return

        // The event receiver listens for the event-details update broadcast and the schedule
        // receiver for the schedule update broadcast; both are unregistered in onPause.
        ctx.registerReceiver(eventReceiver, IntentFilter("RD_Palermo_EventDetailsUpdated"))
        ctx.registerReceiver(scheduleReceiver, IntentFilter("RD_Palermo_ScheduleUpdated"))

        selected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        parentSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        check?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawableFilled?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        // An unselected lock gets the neutral default toggle color, while a selected lock takes
        // the branding color.
        lockUnselected?.setColorFilter(
            ContextCompat.getColor(ctx, R.color.DefaultAgendaToggleColor),
            PorterDuff.Mode.SRC_ATOP
        )
        lockSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        skipArrowUp?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        skipArrowDown?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        // The backgrounds of the jump buttons' labels and circles are tinted in place to match the
        // branding.
        binding.jumpToNowTopText.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        binding.jumpToNowBottomText.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        binding.jumpToNowTopButtonBackground.background
            .setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        binding.jumpToNowBottomButtonBackground.background
            .setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        binding.jumpToNowTopButton.setImageDrawable(skipArrowUp)
        binding.jumpToNowBottomButton.setImageDrawable(skipArrowDown)

        // loadTags must come first: on the first resume it creates the filter panel adapter, and
        // loadData returns without loading anything while that adapter is null.
        loadTags()
        loadData()

    }

    /**
     * Unregisters both receivers before super.onPause, so no broadcast can start a reload while
     * the fragment is paused.
     */
    override fun onPause() {

        lifecycleActivity?.unregisterReceiver(eventReceiver)
        lifecycleActivity?.unregisterReceiver(scheduleReceiver)

        super.onPause()
    }

    /**
     * Clearing the binding drops the references to the destroyed views; binding throws until
     * onCreateView runs again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Rebuilds the whole list. It sets the time zone and roles, counts selected children per
     * parent, builds the session query from the agenda state, search, notes toggle and tag
     * filters, removes hidden sessions, adds appointments when no filters are active, applies the
     * search text, sorts, groups by day, refreshes or creates the adapter, and finally works out
     * the up-next row and the empty-state text.
     */
    public override fun loadData() {

        val ctx = lifecycleActivity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return
        val id = selectedEvent.id
        // The time zone is set before any formatting, because the day grouping below relies on
        // dfDate using the event's zone.
        setTimeZone(ctx)
        shouldShowYear = Tools.shouldShowYear(selectedEvent)

        // Roles are fetched again on each load, so visibility checks follow role changes without
        // recreating the fragment.
        userRoles.clear()
        userRoles.addAll(Tools.getUserRoles(selectedEvent.id))

        val sessionDao = ESApp.instance.daoSession.sessionDao
        val appointmentDao = ESApp.instance.daoSession.appointmentDao

        val tagCriteria = ArrayList<WhereCondition>()

        // Selected tag filters live in this adapter, so without it no filter state can be read and
        // the load stops.
        val filterAdapter = filterPanelAdapter
        if (filterAdapter == null) {
            Timber.e("FilterPanelAdapter was null")
            return
        }

        // Passes the current selections on to the control panel before the query is built.
        controlPanel?.setActiveFilters(filterAdapter.selectedItems.values.toList())

        // selectedItems maps a tag id to its FilterListItem. The loop groups the ids by tag group:
        // tags 5 and 7 in group 2 plus tag 9 in group 3 give {2: [5, 7], 3: [9]}.
        val selectedFilterIds = filterAdapter.selectedItems.entries
        val sessionIds = HashMap<Long, ArrayList<Long>>()

        // Group the selected tag ids by their tag group
        for (item in selectedFilterIds) {
            val id = item.key
            // An entry with no tagGroupId is skipped here, so it adds no tag condition.
            val tagGroupId = item.value.tagGroupId ?: continue
            if (sessionIds.containsKey(tagGroupId)) {
                sessionIds[tagGroupId]?.add(id) ?: continue
            } else {
                val ids = ArrayList<Long>().apply { add(id) }
                sessionIds[tagGroupId] = ids
            }
        }

        val itemsToFilterBy = sessionIds.entries

        // All active sessions of the event, whatever the filters. They are used only to build the
        // parent-name map and the selected-child counts.
        val sessions = sessionDao.queryBuilder()
            .where(
                SessionDao.Properties.EventId.eq(id),
                SessionDao.Properties.IsActive.eq(true)
            )
            .list()

        parentSessionNames.clear()

        // Only sessions whose relationshipType is exactly "Parent" go into the map; child rows
        // look up their parent's name here.
        for (session in sessions) {
            if (session.relationshipType == "Parent") {
                parentSessionNames.put(session.id, session.name)
            }
        }

        // Count the selected child sessions of each parent session
        selectedChildCounts.clear()

        // Runs one child query for each session that has a non-blank childSessionIds, so the work
        // grows with the number of parent sessions.
        for (session in sessions) {

            // childSessionIds only decides whether to query; the children themselves are found
            // through their ParentSessionId.
            if (session.childSessionIds == null || session.childSessionIds.isBlank()) continue

            val childSessions =
                ESApp.instance.daoSession.sessionDao.queryBuilder()
                    .where(
                        SessionDao.Properties.ParentSessionId.eq(session.id),
                        SessionDao.Properties.IsActive.eq(true)
                    )
                    .list()

            // Hidden children the user may not see are removed before counting, so the count
            // matches what the user can reach.
            val visibleChildSessions = Tools.removeHidden(childSessions, userRoles)
                .filter { it.interestLevel == 1 }

            // A count of 0 is stored too, and getView then shows "0" in the child count text.
            selectedChildCounts.put(session.id, visibleChildSessions.size)

        }

        // Filter by agenda state
        val myScheduleQuery: QueryBuilder<Session>
                = if (controlPanel?.agendaState?.first == 1) {
            sessionDao.queryBuilder()
                .where(
                    SessionDao.Properties.EventId.eq(id),
                    SessionDao.Properties.InterestLevel.eq(1),
                    SessionDao.Properties.IsActive.eq(true),
                    SessionDao.Properties.RelationshipType.notEq("Parent")
                )
        } else {
            sessionDao.queryBuilder()
                .where(
                    SessionDao.Properties.EventId.eq(id),
                    SessionDao.Properties.IsActive.eq(true),
                    SessionDao.Properties.RelationshipType.notEq("Child"))
        }

        val schedule: ArrayList<Any> = arrayListOf()

        val appointmentQuery = appointmentDao.queryBuilder()
            .where(
                AppointmentDao.Properties.EventId.eq(id),
                AppointmentDao.Properties.IsActive.eq(true)
            )

        // whereOr adds a single OR group that is combined by AND with the conditions already on
        // the query, so a search keeps only sessions with a null or 0 parent id.
        if (!controlPanel?.activeSearch.isNullOrBlank()) {
            // When searching, only include sessions without a parent
            myScheduleQuery.whereOr(
                SessionDao.Properties.ParentSessionId.isNull,
                SessionDao.Properties.ParentSessionId.eq(0L)
            )
        }

        // In SQL, NULL <> '' is not true, so the notes toggle keeps only rows whose notes are
        // non-null and non-empty, for both sessions and appointments.
        if (controlPanel?.notesToggleState == true) {
            myScheduleQuery.where(SessionDao.Properties.Notes.notEq(""))
            appointmentQuery.where(AppointmentDao.Properties.Notes.notEq(""))
        }

        // Builds one condition per tag group: tags in the same group are combined by OR, and
        // groups are combined by AND. For {2: [5, 7], 3: [9]} a session must carry tag 5 or tag 7,
        // and also tag 9.
        for (item in itemsToFilterBy) {

            val groupIds = item.value
            val groupCriteria = ArrayList<WhereCondition>()

            for (itemId in groupIds) {
                // Raw SQL subquery on the SESSION_TAG table. itemId is a Long, so only digits are
                // concatenated into the text.
                groupCriteria.add(WhereCondition.StringCondition(
                    SessionDao.Properties.Id.columnName + " IN " +
                            "(SELECT " + SessionTagDao.Properties.SessionId.columnName +
                            " FROM SESSION_TAG " +
                            "WHERE " + SessionTagDao.Properties.TagId.columnName +
                            " = " + itemId +
                            ")"))
            }

            when {
                // greenDAO's or() takes two conditions plus a vararg, so a single tag is used
                // directly and larger groups are split into that form. Every group holds at least
                // one id, so the size is never 0 here.
                groupCriteria.size == 1 -> {
                    tagCriteria.add(groupCriteria[0])
                }
                groupCriteria.size == 2 -> {
                    tagCriteria.add(myScheduleQuery.or(groupCriteria[0],groupCriteria[1]))
                }
                groupCriteria.size >= 3 -> {
                    // Copies the list without its first two entries to pass as the vararg: for
                    // [c0, c1, c2, c3] the call is or(c0, c1, c2, c3).
                    val additionalCriteria = ArrayList(groupCriteria).apply {
                        removeAt(0)
                        removeAt(0)
                    }
                    tagCriteria.add(myScheduleQuery.or(
                        groupCriteria[0],
                        groupCriteria[1],
                        *additionalCriteria.toTypedArray()
                    ))
                }
            }
        }

        when {
            // The same where(first, vararg) split as above. Each group condition is added to both
            // the session query and the appointment query.
            tagCriteria.size == 1 -> {
                myScheduleQuery.where(tagCriteria[0])
                appointmentQuery.where(tagCriteria[0])
            }
            tagCriteria.size >= 2 -> {
                val additionalCriteria = ArrayList(tagCriteria).apply {
                    removeAt(0)
                }
                myScheduleQuery.where(
                    tagCriteria[0],
                    *additionalCriteria.toTypedArray())
                appointmentQuery.where(
                    tagCriteria[0],
                    *additionalCriteria.toTypedArray())
            }
        }

        // Only sessions are in the list at this point, so every item in the loop below casts to
        // Session.
        schedule.addAll(myScheduleQuery.list())

        // Filter hidden sessions
        val hiddenSessions = ArrayList<Any>()

        // A session marked "Hidden" that has a non-blank accessRequirements JSON array of role
        // names is dropped unless the user holds one of them. Example: ["Speaker", "Staff"] with
        // roles {Staff} stays visible. "Hidden" without requirements stays, and a parse error is
        // logged with the session kept.
        for (item in schedule) {

            val session = item as? Session
            if (session == null) {
                Timber.e("Could not cast schedule item to session")
                continue
            }

            // Hidden items with access requirements are removed unless the user has one of the
            // permitted roles
            if (!session.visibility.isNullOrBlank() && session.visibility.equals("Hidden", true)) {

                if (!session.accessRequirements.isNullOrBlank()) {

                    try {

                        val accessRequirements = session.accessRequirements

                        // Check if the item is visible to the user's role
                        val array = JSONArray(accessRequirements)
                        var itemIsVisible = false

                        // An empty array leaves itemIsVisible false, so the session is removed.
                        if (array.length() > 0) {
                            for (index in 0 until array.length()) {
                                val accessItem = Tools.optString(array, index)
                                Timber.v("Item " + session.name + " is visible to role " + accessItem)
                                if (userRoles.contains(accessItem)) {
                                    Timber.v("User belongs to role " + accessItem +
                                            ", so granting visibility to " + session.name)
                                    itemIsVisible = true
                                    break
                                }
                            }
                        }

                        if (!itemIsVisible) {
                            hiddenSessions.add(item)
                        }

                    } catch (e: Exception) {
                        Timber.e(e, "Failed to check user roles against restricted item " +
                                session.name)
                    }

                }

            }

        }

        // Removal happens after the loop because removing from an ArrayList while iterating it
        // with for-in throws ConcurrentModificationException.
        schedule.removeAll(hiddenSessions)

        // Appointments are only included when no filters are active
        val agendaFilters = controlPanel?.getActiveFilters() ?: listOf()

        // When they are added, appointments have already been narrowed by the notes toggle on
        // appointmentQuery.
        if (agendaFilters.isEmpty()) {
            schedule.addAll(appointmentQuery.list())
        }

        // Filter by search
        val adjustedSchedule = ArrayList<Any>()
        val activeSearch = controlPanel?.activeSearch

        // The search text is matched case-sensitively as a substring of each item's toString(),
        // for sessions and appointments alike.
        if (!activeSearch.isNullOrBlank()) {
            for (i in schedule) {
                if (i.toString().contains(activeSearch)) {
                    adjustedSchedule.add(i)
                }
            }
        } else {
            adjustedSchedule.addAll(schedule)
        }

        // Sorting by start time, then name, puts each day's items next to each other, which the
        // grouping loop below depends on.
        val comparator = ScheduleItemsComparator()
        Collections.sort(adjustedSchedule, comparator)

        // Starts a new group whenever the day key changes. Example: Mon 9:00, Mon 11:00 and Tue
        // 10:00 give FIRST, MIDDLE, FIRST. Before each new group and once after the loop,
        // Tools.terminatePreviousGroupIfNecessary gets the chance to close the group that just
        // ended.
        scheduleItems.clear()
        var lastHeaderTitle: String? = null

        var headerTitle: String?
        for (item in adjustedSchedule) {

            // The header key is the short date in the display zone; items that are neither
            // sessions nor appointments get null.
            headerTitle = when (item) {
                is Session -> dfDate.format(item.startTime)
                is Appointment -> dfDate.format(item.startTime)
                else -> null
            }

            // Tools.areBothNullOrEqual treats two nulls as equal, so the first item, with
            // lastHeaderTitle still null, opens a group unless its own key is null as well.
            if (!Tools.areBothNullOrEqual(lastHeaderTitle, headerTitle)) {
                Tools.terminatePreviousGroupIfNecessary(scheduleItems)
                scheduleItems.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, item))
            } else {
                scheduleItems.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, item))
            }

            lastHeaderTitle = headerTitle

        }

        Tools.terminatePreviousGroupIfNecessary(scheduleItems)

        // Only modify the list adapter contents, do not recreate
        if (adapter != null && !reinitAdapter) {
            adapter?.updateFeaturedItems()
            adapter?.notifyDataSetChanged()
        } else {
            // The previous selectedId is carried over to the new adapter, so the tablet highlight
            // survives the rebuild. The reinitAdapter request is consumed by clearing it.
            val prevId = adapter?.selectedId ?: -1L
            adapter = ScheduleAdapter(ctx, R.layout.listitem_schedule, scheduleItems)
            adapter?.selectedId = prevId
            adapter?.updateFeaturedItems()
            adapter?.lockedItemInstructions = selectedEvent.lockedItemInstructions
            binding.listView.adapter = adapter
            reinitAdapter = false
        }

        // The list is sorted by start time, so the first item that starts after now is the
        // earliest upcoming one. Example: at 10:30, with items at 9:00, 10:00 and 11:00,
        // upNextPosition becomes 2.
        if (scheduleItems.size > 0) {

            // Determine the next upcoming row
            upNextPosition = -1
            val now = Date()

            for (item in scheduleItems) {

                val startTime: Date? = when (val itemData = item.item) {
                    is Session -> itemData.startTime
                    is Appointment -> itemData.startTime
                    else -> null
                }

                if (startTime != null && startTime.after(now)) {
                    upNextPosition = scheduleItems.indexOf(item)
                    break
                }

            }

            // Update the jump control visibility state
            val visibleFirstIndex = binding.listView.firstVisiblePosition
            val visibleLastIndex = binding.listView.lastVisiblePosition

            if (upNextPosition == -1) {
                // There are no future events, so no jump buttons are necessary
                shouldShowJumpControlsTop = false
                shouldShowJumpControlsBottom = false
            } else if (visibleFirstIndex <= upNextPosition && upNextPosition <= visibleLastIndex) {
                // The next item is already visible, no reason to display jump buttons
                shouldShowJumpControlsTop = false
                shouldShowJumpControlsBottom = false
            } else if (upNextPosition > visibleLastIndex) {
                // Our next item is hidden below
                shouldShowJumpControlsTop = false
                shouldShowJumpControlsBottom = true
            } else if (upNextPosition < visibleFirstIndex) {
                // Alternatively, our next item is hidden above
                shouldShowJumpControlsTop = true
                shouldShowJumpControlsBottom = false
            }

            binding.noItems.hide()
            binding.listView.show()

        } else {

            // The message is chosen in this order: search, tag filters, notes together with
            // selected-only, notes, selected-only, everything. Each replaces "[sessions]" with the
            // lowercase collective session name.
            when {

                !controlPanel?.activeSearch.isNullOrBlank() -> {
                    binding.noItems.text =
                        getString(R.string.ScheduleNoResults)
                            .replace("[sessions]",
                                EventTerminologyHelper.getSessionName(ctx,
                                    EventTerminologyHelper.TerminologyStyle.COLLECTIVE)
                                    .lowercase(Locale.getDefault()))
                }
                !controlPanel?.getActiveFilters().isNullOrEmpty() -> {
                    binding.noItems.text =
                        getString(R.string.ScheduleNoResultsMultipleCriteria)
                            .replace("[sessions]",
                                EventTerminologyHelper.getSessionName(ctx,
                                    EventTerminologyHelper.TerminologyStyle.COLLECTIVE)
                                    .lowercase(Locale.getDefault()))
                }
                // Notes together with the selected-only state counts as several criteria and gets
                // the same message as active tag filters.
                controlPanel?.notesToggleState == true && controlPanel?.agendaState?.first == 1 -> {
                    binding.noItems.text =
                        getString(R.string.ScheduleNoResultsMultipleCriteria)
                            .replace("[sessions]",
                                EventTerminologyHelper.getSessionName(ctx,
                                    EventTerminologyHelper.TerminologyStyle.COLLECTIVE)
                                    .lowercase(Locale.getDefault()))
                }
                controlPanel?.notesToggleState == true -> {
                    binding.noItems.text =
                        getString(R.string.ScheduleNoItemsNotes)
                            .replace("[sessions]",
                                EventTerminologyHelper.getSessionName(ctx,
                                    EventTerminologyHelper.TerminologyStyle.COLLECTIVE)
                                    .lowercase(Locale.getDefault()))
                }
                controlPanel?.agendaState?.first ?: 0 == 1 -> {
                    binding.noItems.text =
                        getString(R.string.ScheduleNoItemsPersonal)
                            .replace("[sessions]",
                                EventTerminologyHelper.getSessionName(ctx,
                                    EventTerminologyHelper.TerminologyStyle.COLLECTIVE)
                                    .lowercase(Locale.getDefault()))
                }
                else -> {
                    binding.noItems.text = getString(R.string.ScheduleNoItemsAll)
                        .replace("[sessions]",
                            EventTerminologyHelper.getSessionName(ctx,
                                EventTerminologyHelper.TerminologyStyle.COLLECTIVE)
                                .lowercase(Locale.getDefault()))
                }
            }

            binding.listView.hide()
            binding.noItems.show()
            // The list is hidden, and notifying the adapter makes it drop the rows it showed
            // before the list became empty.
            adapter?.notifyDataSetChanged()

        }

        // Runs for both the empty and the non-empty case, so leftover buttons are hidden when
        // there is nothing upcoming.
        updateJumpControlsVisibility()

    }

    /**
     * Rebuilds filterListItems: state toggles first, then for each session tag group a heading
     * followed by its tags, ordered by sortLabel or name without regard to case. Tags with no
     * active session are left out, and a group left with no tags gets no heading. The first call
     * creates the filter panel adapter; later calls only notify it.
     */
    private fun loadTags() {

        val ctx = lifecycleActivity ?: return
        val eventId = ESApp.instance.selectedEvent?.id ?: return

        filterListItems.clear()
        addStateTogglesToFilterList()

        // Only tag groups for the "session" item type of this event are read, in their configured
        // sort order.
        val groups = ESApp.instance.daoSession.tagGroupDao.queryBuilder()
            .where(TagGroupDao.Properties.EventId.eq(eventId),
                TagGroupDao.Properties.ItemType.eq("session"))
            .orderAsc(TagGroupDao.Properties.SortOrder)
            .list()

        for (group in groups) {

            val tags = group.tags
            // A blank sortLabel falls back to the tag name. Example: a tag named "AI" with
            // sortLabel "Artificial" sorts as "Artificial".
            tags.sortWith(kotlin.Comparator { lhs, rhs ->
                val lhsName = if (!lhs.sortLabel.isNullOrBlank()) lhs.sortLabel else lhs.name
                val rhsName = if (!rhs.sortLabel.isNullOrBlank()) rhs.sortLabel else rhs.name
                return@Comparator lhsName.compareTo(rhsName, ignoreCase = true)
            })

            if (tags.isNotEmpty()) {

                // Exclude tags which aren't associated with any active sessions
                val invalidTags = ArrayList<Tag>()

                for (tag in tags) {
                    // Counts the tag's links that join to an active session; a count of 0 means
                    // the filter could only ever produce an empty list.
                    val query = ESApp.instance.daoSession.sessionTagDao.queryBuilder()
                        .where(SessionTagDao.Properties.TagId.eq(tag.id))
                    query.join(SessionTagDao.Properties.SessionId,
                            Session::class.java, SessionDao.Properties.Id)
                        .where(SessionDao.Properties.IsActive.eq(true))
                    val count = query.count()

                    if (count == 0L) {
                        invalidTags.add(tag)
                    }
                }

                // Removal happens after the loop, so tags is not changed while it is being
                // iterated.
                tags.removeAll(invalidTags)

                if (tags.isNotEmpty()) {
                    filterListItems.add(
                        FilterListItem(group.name, FilterListItem.RowType.HEADING, null, null, null))
                    for (tag in tags) {
                        filterListItems.add(FilterListItem(tag.name, FilterListItem.RowType.ITEM,
                            null, tag.id, tag.groupId))
                    }
                }

            }

        }

        // The adapter is created on the first call only and then kept, together with its selected
        // items, across reloads.
        if (filterPanelAdapter == null) {
            createFilterPanelAdapter(ctx, filterListItems)
        } else {
            filterPanelAdapter?.notifyDataSetChanged()
        }

    }

    /**
     * Acts only on changes of state: a button is shown with its animation only when it is GONE and
     * wanted, and hidden only when it is VISIBLE and not wanted. Repeated calls from onScroll with
     * the same flags therefore do nothing and do not restart the animation.
     */
    private fun updateJumpControlsVisibility() {

        val ctx = lifecycleActivity ?: return

        val isJumpTopVisible = binding.jumpToNowTop.visibility
        if (shouldShowJumpControlsTop && isJumpTopVisible == View.GONE) {

            // The label is the current time in the display zone plus the zone label. It is set
            // only when the button appears and is not refreshed while the button stays visible.
            binding.jumpToNowTopText.text =
                shortTimeFormat.format(Date()) + "\n" + Tools.getTimeZoneLabel(displayTimeZone, Date())

            binding.jumpToNowTop.show()

            // The button slides in from 80 dp to the right while fading from transparent to
            // opaque, both over 500 ms.
            val displacement = Tools.convertDipsIntoPx(ctx, 80).toFloat()
            val moveOnScreen = ObjectAnimator.ofFloat(binding.jumpToNowTop, View.TRANSLATION_X,
                displacement,
                0f)
            val fadeIn = ObjectAnimator.ofFloat(binding.jumpToNowTop, View.ALPHA, 0.0f, 1.0f)
            val scrollInFromSide = AnimatorSet()
            scrollInFromSide.playTogether(moveOnScreen, fadeIn)
            scrollInFromSide.duration = 500
            scrollInFromSide.start()

        } else if (!shouldShowJumpControlsTop && isJumpTopVisible == View.VISIBLE) {
            binding.jumpToNowTop.hide()
        }

        val isJumpBottomVisible = binding.jumpToNowBottom.visibility
        // The bottom button follows the same show and hide rules as the top button.
        if (shouldShowJumpControlsBottom && isJumpBottomVisible == View.GONE) {

            binding.jumpToNowBottomText.text =
                shortTimeFormat.format(Date()) + "\n" + Tools.getTimeZoneLabel(displayTimeZone, Date())

            binding.jumpToNowBottom.show()

            val displacement = Tools.convertDipsIntoPx(ctx, 80).toFloat()
            val moveOnScreen = ObjectAnimator.ofFloat(binding.jumpToNowBottom, View.TRANSLATION_X,
                displacement,
                0f)
            val fadeIn = ObjectAnimator.ofFloat(binding.jumpToNowBottom, View.ALPHA, 0.0f, 1.0f)
            val scrollInFromSide = AnimatorSet()
            scrollInFromSide.playTogether(moveOnScreen, fadeIn)
            scrollInFromSide.duration = 500
            scrollInFromSide.start()

        } else if (!shouldShowJumpControlsBottom && isJumpBottomVisible == View.VISIBLE) {
            binding.jumpToNowBottom.hide()
        }

    }

    /**
     * Phone mode starts SessionDetailActivity. Tablet mode reuses a SessionDetailFragment already
     * tagged in the detail pane, and otherwise replaces the detail stub with a new one.
     */
    private fun openSessionDetails(sessionId: Long) {

        val selectedEvent = ESApp.instance.selectedEvent ?: return

        if (!ESApp.instance.isTabletMode) {

            val intent = Intent(lifecycleActivity, SessionDetailActivity::class.java)
            intent.putExtra("SessionID", sessionId)
            intent.putExtra("ContextEventID", selectedEvent.id)
            startActivity(intent)

        } else {

            // An existing detail fragment is pointed at the new session and reloaded in place,
            // with no new transaction; setSessionId must come before loadDetails.
            val f = fragmentManager?.findFragmentByTag("SessionDetailFragment") as? SessionDetailFragment

            if (f == null) {

                val fragment = SessionDetailFragment()
                fragment.arguments = Bundle().apply {
                    putLong("SessionID", sessionId)
                    putLong("ContextEventID", selectedEvent.id)
                }

                fragmentManager?.beginTransaction()
                    ?.replace(R.id.detailFragmentStub, fragment, "SessionDetailFragment")
                    ?.commit()

            } else {
                f.setSessionId(sessionId)
                f.loadDetails()
            }

        }

    }

    /**
     * Title and instructions travel as "Title" and "Subtitle". In tablet mode a new
     * AccessDeniedFragment always replaces whatever is in the detail pane.
     */
    private fun openAccessDeniedUI(title: String?, instructions: String?) {

        if (!ESApp.instance.isTabletMode) {

            val intent = Intent(lifecycleActivity, AccessDeniedActivity::class.java)
            intent.putExtra("Title", title)
            intent.putExtra("Subtitle", instructions)
            startActivity(intent)

        } else {

            val f = AccessDeniedFragment()
            val b = Bundle()
            b.putString("Title", title)
            b.putString("Subtitle", instructions)
            f.arguments = b
            fragmentManager?.beginTransaction()
                ?.replace(R.id.detailFragmentStub, f, "AccessDeniedFragment")
                ?.commit()

        }

    }

    /**
     * Same flow as for sessions. The tablet fragment's arguments carry only "AppointmentID", while
     * the activity intent also carries "ContextEventID".
     */
    private fun openAppointmentDetails(appointmentId: Long) {

        val selectedEvent = ESApp.instance.selectedEvent ?: return

        if (!ESApp.instance.isTabletMode) {

            val intent = Intent(lifecycleActivity, AppointmentDetailActivity::class.java)
            intent.putExtra("AppointmentID", appointmentId)
            intent.putExtra("ContextEventID", selectedEvent.id)
            startActivity(intent)

        } else {

            val f = fragmentManager?.findFragmentByTag("AppointmentDetailFragment") as? AppointmentDetailFragment

            if (f == null) {

                val fragment = AppointmentDetailFragment()
                fragment.arguments = Bundle().apply {
                    putLong("AppointmentID", appointmentId)
                }

                fragmentManager?.beginTransaction()
                    ?.replace(R.id.detailFragmentStub, fragment, "AppointmentDetailFragment")
                    ?.commit()

            } else {
                f.setAppointmentId(appointmentId)
                f.loadDetails()
            }

        }

    }

    /**
     * isSelected is the new interestLevel, 0 or 1, written through ESApp for the selected event.
     */
    private fun updateSessionSelection(id: Long, isSelected: Int) {
        val selectedEvent = ESApp.instance.selectedEvent ?: return
        ESApp.instance.updateSessionFlag(id, selectedEvent.id, isSelected)
    }

    /**
     * Applies the same flag to every active child of the parent that the user's roles allow them
     * to see, in a single bulk update.
     */
    private fun updateChildSessionsSelection(parentId: Long, isSelected: Int) {

        val selectedEvent = ESApp.instance.selectedEvent ?: return
        val query = ESApp.instance.daoSession.sessionDao.queryBuilder()
            .where(
                SessionDao.Properties.ParentSessionId.eq(parentId),
                SessionDao.Properties.IsActive.eq(true)
            )
            .list()

        val sessions = Tools.removeHidden(query, userRoles)
        ESApp.instance.bulkUpdateSessionFlags(sessions, parentId, selectedEvent.id, isSelected)

    }

    /**
     * The search action expands the control panel's search field; the text entered there is read
     * by loadData.
     */
    override fun onSearchPressed() {
        controlPanel?.expandSearch()
    }

    /**
     * With a null format, the user first picks HTML (positive) or plain text (negative) in a
     * dialog, and the method runs again with that format. Selected, non-hidden, unlocked sessions
     * and all active appointments are sorted together, each is appended to one StringBuilder, and
     * the text is offered through a share chooser.
     */
    private fun exportMySchedule(format: TextFormat?) {

        val ctx = lifecycleActivity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        val mySessions = ESApp.instance.daoSession.sessionDao.queryBuilder()
            .where(
                SessionDao.Properties.EventId.eq(selectedEvent.id),
                SessionDao.Properties.IsActive.eq(true),
                SessionDao.Properties.InterestLevel.eq(1)
            )
            .list()

        val session = Tools.removeHiddenOrLocked(mySessions, userRoles)
        val apts = ESApp.instance.daoSession.appointmentDao.queryBuilder()
            .where(
                AppointmentDao.Properties.EventId.eq(selectedEvent.id),
                AppointmentDao.Properties.IsActive.eq(true)
            )
            .list()

        // The empty check runs before the format dialog, so the user is not asked for a format
        // when there is nothing to share.
        if (session.isEmpty() && apts.isEmpty()) {
            ctx.toast(
                getString(R.string.ScheduleNoItemsPersonal)
                    .replace("[sessions]",
                        EventTerminologyHelper.getSessionName(ESApp.instance,
                            EventTerminologyHelper.TerminologyStyle.COLLECTIVE)
                            .lowercase(Locale.getDefault())))
            return
        }

        if (format == null) {

            // The dialog cannot be shown without a fragment manager, so the user gets an error
            // toast instead.
            if (fragmentManager == null) {
                ctx.toast(R.string.ErrorFailedToExport)
                return
            }

            ShareFormatDialog().apply {

                setListener(
                    object : MultiButtonDialogFragmentListener {
                        override fun onPositiveActionSelected() {
                            exportMySchedule(TextFormat.HTML)
                            dismiss()
                        }

                        override fun onNegativeActionSelected() {
                            exportMySchedule(TextFormat.PLAINTEXT)
                            dismiss()
                        }

                        override fun onNeutralActionSelected() {}
                    })

                // Inside apply the receiver is the dialog, which is a fragment with its own
                // fragmentManager, so the label is needed to use this fragment's manager.
                this@ScheduleFragment.fragmentManager?.let { show(it, "YesNoDialogFragment") }

            }
            return

        }

        // Each exporter returns the builder to keep using, so sb is reassigned after every item.
        var sb = StringBuilder()
        val exporter = SessionExporter(ctx)
        val aptExporter = AppointmentExporter(ctx)
        val mySchedule: ArrayList<Any> = ArrayList(session)
        mySchedule.addAll(apts)

        Collections.sort(mySchedule, ScheduleItemsComparator())

        // A failure on one item is logged and that item is left out; the rest of the schedule is
        // still exported.
        mySchedule.forEach {
            try {
                when {
                    it is Session -> {
                        sb = exporter.export(it, format, sb, dfExportDate, dfExportTime)
                    }
                    it is Appointment -> {
                        sb = aptExporter.export(it, format, sb, dfExportDate, dfExportTime)
                    }
                }
            } catch (e: Exception) {
                Timber.e("Failed to export schedule item")
            }
        }

        val exportedData = sb.toString()
        Analytics.logEvent_shared_content(null, selectedEvent, "My Schedule", "summary")

        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        // The MIME type follows the chosen format, so receiving apps can treat HTML text
        // differently from plain text.
        if (format == TextFormat.HTML) {
            shareIntent.type = "text/html"
        } else {
            shareIntent.type = "text/plain"
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, exportedData)
        startActivity(Intent.createChooser(shareIntent, getString(R.string.MenuItemShareMySchedule)))

    }

    /**
     * Same format-dialog and share flow as exportMySchedule, but for every active session the user
     * may see and open. They are exported in one call with no existing builder, so appointments
     * are not included.
     */
    private fun exportAllSessions(format: TextFormat?) {

        val ctx = lifecycleActivity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        val sessionsQuery = ESApp.instance.daoSession.sessionDao.queryBuilder()
            .where(
                SessionDao.Properties.EventId.eq(selectedEvent.id),
                SessionDao.Properties.IsActive.eq(true)
            )
            .list()

        val sessions = Tools.removeHiddenOrLocked(sessionsQuery, userRoles)

        // The message uses the "all items" wording, with [sessions] replaced by the collective
        // session name.
        if (sessions.isEmpty()) {
            ctx.toast(
                getString(R.string.ScheduleNoItemsAll)
                    .replace("[sessions]",
                        EventTerminologyHelper.getSessionName(ESApp.instance,
                            EventTerminologyHelper.TerminologyStyle.COLLECTIVE)
                            .lowercase(Locale.getDefault())))
            return
        }

        if (format == null) {

            if (fragmentManager == null) {
                ctx.toast(R.string.ErrorFailedToExport)
                return
            }

            ShareFormatDialog().apply {

                setListener(
                    object : MultiButtonDialogFragmentListener {
                        override fun onPositiveActionSelected() {
                            exportAllSessions(TextFormat.HTML)
                            dismiss()
                        }

                        override fun onNegativeActionSelected() {
                            exportAllSessions(TextFormat.PLAINTEXT)
                            dismiss()
                        }

                        override fun onNeutralActionSelected() {}
                    })

                this@ScheduleFragment.fragmentManager?.let { show(it, "YesNoDialogFragment") }

            }
            return

        }

        val exporter = SessionExporter(ctx)
        val exportedData: String
                = exporter.export(sessions, format, null, dfExportDate, dfExportTime).toString()
        Analytics.logEvent_shared_content(null, selectedEvent, "Full Schedule", "summary")

        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        if (format == TextFormat.HTML) {
            shareIntent.type = "text/html"
        } else {
            shareIntent.type = "text/plain"
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, exportedData)
        startActivity(
            Intent.createChooser(
                shareIntent,
                getString(R.string.MenuItemShareAllSessions)
                    .replace("[sessions]",
                        EventTerminologyHelper.getSessionName(ESApp.instance,
                            EventTerminologyHelper.TerminologyStyle.COLLECTIVE)
                            .lowercase(Locale.getDefault()))))

    }

    /**
     * Shares the user's notes: sessions with non-null, non-empty notes (hidden or locked ones
     * removed) together with exhibitors that have notes. It uses the same format-dialog and share
     * flow as the other exports.
     */
    private fun exportAllNotes(format: TextFormat?) {

        val ctx = lifecycleActivity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        val sessionsQuery = ESApp.instance.daoSession.sessionDao.queryBuilder()
            .where(
                SessionDao.Properties.EventId.eq(selectedEvent.id),
                SessionDao.Properties.Notes.isNotNull,
                SessionDao.Properties.Notes.notEq("")
            )
            .list()

        val data = Tools.removeHiddenOrLocked(sessionsQuery, userRoles)
        val exhibitors = ESApp.instance.daoSession.exhibitorDao.queryBuilder()
            .where(
                ExhibitorDao.Properties.EventId.eq(selectedEvent.id),
                ExhibitorDao.Properties.Notes.isNotNull,
                ExhibitorDao.Properties.Notes.notEq("")
            )
            .list()

        // Nothing to export unless at least one session or one exhibitor has notes.
        if (data.isEmpty() && exhibitors.isEmpty()) {
            ctx.toast(R.string.ErrorEmptyNotebook)
            return
        }

        if (format == null) {

            if (fragmentManager == null) {
                ctx.toast(R.string.ErrorFailedToExport)
                return
            }

            ShareFormatDialog().apply {

                setListener(
                    object : MultiButtonDialogFragmentListener {
                        override fun onPositiveActionSelected() {
                            exportAllNotes(TextFormat.HTML)
                            dismiss()
                        }

                        override fun onNegativeActionSelected() {
                            exportAllNotes(TextFormat.PLAINTEXT)
                            dismiss()
                        }

                        override fun onNeutralActionSelected() {}
                    })

                this@ScheduleFragment.fragmentManager?.let { show(it, "YesNoDialogFragment") }

            }
            return

        }

        val exporter = NotesExporter(ctx)
        val exportedData = exporter.exportAllNotes(data, exhibitors, format).toString()

        // Checked again after export, because the exporter's output can still be blank even when
        // the input lists were not empty.
        if (exportedData.isBlank()) {
            ctx.toast(R.string.ErrorEmptyNotebook)
            return
        }

        Analytics.logEvent_shared_content(null, selectedEvent, "Notebook", "summary")

        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        if (format == TextFormat.HTML) {
            shareIntent.type = "text/html"
        } else {
            shareIntent.type = "text/plain"
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, exportedData)
        startActivity(Intent.createChooser(shareIntent, getString(R.string.MenuItemShareAllNotes)))

    }

    /**
     * Points every formatter at the event's display zone. It runs at the start of each loadData
     * and from the event-update receiver, so times are formatted in the event's zone.
     */
    private fun setTimeZone(ctx: Context) {
        val selectedEvent: Event = ESApp.instance.selectedEvent ?: return
        displayTimeZone = Tools.getEventDisplayTimezone(ctx, selectedEvent)
        shortTimeFormat.timeZone = displayTimeZone
        dfDate.timeZone = displayTimeZone
        dfTime.timeZone = displayTimeZone
        dfSectionHeader.timeZone = displayTimeZone
        dfSectionHeaderWithYear.timeZone = displayTimeZone
        dfExportDate.timeZone = displayTimeZone
        dfExportTime.timeZone = displayTimeZone
    }

    /**
     * The "share all sessions" title is rewritten with the event's own word for sessions; the menu
     * is also stored on the fragment.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.schedule, menu)
        this.menu = menu
        menu.findItem(R.id.shareAllSessions)?.apply {
            title = getString(R.string.MenuItemShareAllSessions)
                .replace("[sessions]",
                    EventTerminologyHelper.getSessionName(ESApp.instance,
                        EventTerminologyHelper.TerminologyStyle.COLLECTIVE)
                        .lowercase(Locale.getDefault()))
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The four handled ids return true; any other id goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add -> { startActivity(Intent(lifecycleActivity, AppointmentEditActivity::class.java)) }
            R.id.shareAllNotes -> { exportAllNotes(null) }
            R.id.shareAllSessions -> { exportAllSessions(null) }
            R.id.shareMySchedule -> { exportMySchedule(null) }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Inner class, so binding can read the fragment's drawables, roles, counts and upNextPosition
     * directly. It is backed by the scheduleItems instance, so loadData's in-place refills show up
     * after notifyDataSetChanged.
     */
    private inner class ScheduleAdapter(
        private val ctx: Context,
        private val resource: Int,
        val items: ArrayList<GroupedListItem<Any?>>
        ): ArrayAdapter<GroupedListItem<Any?>>(ctx, resource, items) {

            private val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            /**
             * In tablet mode, the fragment's item click sets selectedItemIsAppointment together
             * with selectedId.
             */
            var selectedItemIsAppointment = false
            /**
             * Session id mapped to the name of its featured tag; updateFeaturedItems fills it and
             * getView shows it as a badge.
             */
            private val featuredItems = LongSparseArray<String>()
            var selectedId = -1L
            var lockedItemInstructions: String? = null

            /**
             * Binds one row for either a Session or an Appointment. Selection toggles, lock state,
             * day header, parent and child texts, time range, up-next marker, featured badge and
             * disclosure arrow are all set here, and the tags the fragment's click handler reads
             * are written onto the row.
             */
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

                var session: Session? = null
                var appointment: Appointment? = null
                var thisItem: GroupedListItem<Any?>? = null

                // If fetching the item throws, a bare FrameLayout is returned; it carries no id
                // tag, so tapping it does nothing.
                try {
                    thisItem = getItem(position)
                    when (val item = thisItem?.item) {
                        null -> {
                            // Null row; nothing to bind
                        }
                        is Session -> {
                            session = item
                        }
                        is Appointment -> {
                            appointment = item
                        }
                    }
                } catch (e: NullPointerException) {
                    Timber.e("List item was null (position: $position)")
                    return FrameLayout(ctx)
                } catch (e: IndexOutOfBoundsException) {
                    Timber.e(e, "Index out of bounds")
                    return FrameLayout(ctx)
                } catch (e: Exception) {
                    Timber.e(e, "Unknown exception")
                    return FrameLayout(ctx)
                }

                // Each row is a FrameLayout with the item layout inflated into it. A recycled view
                // is reused only if it is a FrameLayout.
                val listItemView = if (convertView == null) {
                    FrameLayout(context).apply {
                        inflater.inflate(
                            resource,
                            this,
                            true)
                    }
                } else {
                    convertView as? FrameLayout ?: return FrameLayout(ctx)
                }

                thisItem ?: return FrameLayout(ctx)
                // The holder is cached on the row under R.id.viewHolder, so findViewById runs only
                // when a row is first created. The featured badge tint is also set once, at that
                // point.
                val viewHolder =
                    if (listItemView.getTag(R.id.viewHolder) != null) {
                        listItemView.getTag(R.id.viewHolder) as ScheduleItemViewHolder
                    } else {
                        ScheduleItemViewHolder(
                            listItemView.findViewById(R.id.sessionToggle),
                            listItemView.findViewById(R.id.lock),
                            listItemView.findViewById(R.id.sessionRelationship),
                            listItemView.findViewById(R.id.sessionName),
                            listItemView.findViewById(R.id.sessionDate),
                            listItemView.findViewById(R.id.sessionLocation),
                            listItemView.findViewById(R.id.childSessionCount),
                            listItemView.findViewById<TextView>(R.id.featured).apply {
                                background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                                setTextColor(brandingColor)
                            },
                            listItemView.findViewById<ImageView>(R.id.selectionArrow).apply {
                                setImageDrawable(disclosureDrawable)
                            },
                            listItemView.findViewById(R.id.upNextTime),
                            listItemView.findViewById(R.id.upNextLabel),
                            listItemView.findViewById(R.id.upNextBar),
                            listItemView.findViewById(R.id.upNextDot),
                            listItemView.findViewById(R.id.upNext),
                            listItemView.findViewById(R.id.backgroundTop),
                            listItemView.findViewById(R.id.backgroundBottom),
                            listItemView.findViewById(R.id.divider),
                            listItemView.findViewById(R.id.sectionHeader),
                            listItemView.findViewById(R.id.topPadding))
                    }

                listItemView.setTag(R.id.viewHolder, viewHolder)
                val toggle = viewHolder.toggle
                val lock = viewHolder.lock
                val sessionRelationship = viewHolder.sessionRelationship
                val title = viewHolder.title
                val date = viewHolder.date
                val location = viewHolder.location
                val childSessionCount = viewHolder.childSessionCount
                val featured = viewHolder.featured
                val selector = viewHolder.arrow
                val upNextTime = viewHolder.upNextTime
                val upNextLabel = viewHolder.upNextLabel
                val upNextBar = viewHolder.upNextBar
                val upNextDot = viewHolder.upNextDot
                val upNext = viewHolder.upNext
                val sectionHeader = viewHolder.sectionHeader

                // The group position (first, middle and so on) decides the rounded backgrounds,
                // divider and top padding of the row.
                Tools.setGroupedListItemViews(thisItem.type,
                    viewHolder.backgroundTop, viewHolder.backgroundBottom, viewHolder.divider,
                    viewHolder.topPadding)

                if (session != null) {

                    val sessionName = session.name
                    var isParentSession = false

                    if (session.relationshipType != null &&
                        session.relationshipType == "Parent") {
                        isParentSession = true
                    }

                    // A session is locked only if its visibility is "Locked" and it has a
                    // non-blank accessRequirements array that lists none of the user's roles.
                    // Example: ["VIP"] with roles {Staff} is locked. A parse error leaves
                    // itemIsVisible false, so the session stays locked.
                    lock.hide()
                    // Locked items stay locked unless one of the user's roles is permitted
                    var isLockedItem = false
                    if (!session.visibility.isNullOrBlank() &&
                        session.visibility.equals("Locked", true)) {
                        if (!session.accessRequirements.isNullOrBlank()) {
                            var itemIsVisible = false
                            try {
                                val array = JSONArray(session.accessRequirements)
                                if (array.length() > 0) {
                                    itemIsVisible = (0 until array.length()).any {
                                        val item = Tools.optString(array, it)
                                        return@any userRoles.contains(item)
                                    }
                                }
                            } catch (e: Exception) {
                                Timber.e(e, "Failed to check user roles against restricted item " + session.name)
                            }
                            isLockedItem = !itemIsVisible
                        }
                    }

                    // The locked flag and instructions are stored on the row for the click
                    // handler; the session's own instructions win over the event-wide default.
                    if (isLockedItem) {
                        lock.show()
                        listItemView.setTag(R.id.locked, true)
                        listItemView.setTag(R.id.instructions,
                            if (!session.lockedItemInstructions.isNullOrBlank()) {
                                session.lockedItemInstructions
                            } else {
                                lockedItemInstructions
                            })
                    } else {
                        listItemView.setTag(R.id.locked, false)
                        listItemView.setTag(R.id.instructions, null)
                    }

                    when {
                        // A parent is drawn as selected if it is selected itself or if any of its
                        // visible children is. Example: interestLevel 0 with 2 selected children
                        // still shows parentSelected.
                        isParentSession -> {
                            if (session.interestLevel == 1 ||
                                (selectedChildCounts.get(session.id) ?: 0) > 0) {
                                toggle.setImageDrawable(parentSelected)
                                if (isLockedItem) {
                                    lock.setImageDrawable(lockSelected)
                                }
                            } else {
                                toggle.setImageDrawable(parentUnselected)
                                if (isLockedItem) {
                                    lock.setImageDrawable(lockUnselected)
                                }
                            }
                        }
                        session.interestLevel == 1 -> {
                            toggle.setImageDrawable(selected)
                            if (isLockedItem) {
                                lock.setImageDrawable(lockSelected)
                            }
                        }
                        else -> {
                            toggle.setImageDrawable(unselected)
                            if (isLockedItem) {
                                lock.setImageDrawable(lockUnselected)
                            }
                        }
                    }

                    // The listeners read the id and state from these tags rather than from
                    // captured values, so a recycled toggle acts on the row it now shows.
                    toggle.setTag(R.id.scheduleListItemId, session.id)
                    toggle.setTag(R.id.scheduleListItemIsSelected, session.interestLevel)
                    toggle.show()

                    // In picker mode no toggle listener is attached, so tapping a row only picks
                    // it.
                    if (!isPickerMode) {

                        when {
                            isParentSession -> {

                                // Toggling a parent asks for confirmation first. On confirm it
                                // writes the new flag to the parent and all its visible children,
                                // then updates the icon and the state tag. The child count text
                                // keeps its old numbers until loadData runs again.
                                toggle.setOnClickListener { imgView: View ->

                                    try {

                                        val name = sessionName
                                        val ctx = lifecycleActivity ?: return@setOnClickListener

                                        // A missing or non-Long tag throws here, and the catch
                                        // below only logs it.
                                        val sessionId = imgView.getTag(R.id.scheduleListItemId) as Long

                                        val isSessionSelected = imgView.getTag(R.id.scheduleListItemIsSelected) as? Int ?: 0

                                        // For a parent, 1 becomes 0 and any other value becomes 1, as
                                        // the dialog text and button (check == 1) say.
                                        val newSelectedState = if (isSessionSelected == 1) 0 else 1

                                        val msg =
                                            if (isSessionSelected == 1)
                                                resources.getString(R.string.RemoveChildSessions)
                                            else
                                                resources.getString(R.string.AddChildSessions)

                                        // The dialog names the parent and uses the event's
                                        // lowercase word for sub-sessions.
                                        val dialogMessage =
                                            msg.replace("[sub-sessions]", childSessionsLabelLowercase)
                                                .replace("[parentSessionName]", name)
                                        val confirmBtn =
                                            if (isSessionSelected == 1) R.string.Remove
                                            else R.string.Add

                                        val imageView = imgView as ImageView

                                        AlertDialog.Builder(ctx).apply {

                                            setMessage(dialogMessage)
                                            setNegativeButton(R.string.Cancel) { _, _ -> }
                                            setPositiveButton(confirmBtn) { _, _ ->

                                                updateSessionSelection(sessionId, newSelectedState)
                                                updateChildSessionsSelection(sessionId, newSelectedState)

                                                imageView.setImageDrawable(
                                                    if (newSelectedState == 1) parentSelected
                                                    else parentUnselected)

                                                imageView.setTag(R.id.scheduleListItemIsSelected,
                                                    newSelectedState)

                                                imageView.performHapticFeedback(
                                                    HapticFeedbackConstants.VIRTUAL_KEY)

                                            }

                                            show()

                                        }

                                    } catch (e: Exception) {
                                        Timber.e(e, "Exception caught while attempting to update session selection")
                                    }

                                }
                            }

                            else -> {

                                // A plain session toggles at once, without a dialog: a stored 1
                                // becomes 0, and any other value becomes 1, with the icon and tag
                                // updated to match.
                                toggle.setOnClickListener { imgView: View ->

                                    try {

                                        val sessionId =
                                            imgView.getTag(R.id.scheduleListItemId) as Long

                                        val isSessionSelected =
                                            imgView.getTag(R.id.scheduleListItemIsSelected) as? Int ?: 0

                                        val newSelectedState = if (isSessionSelected == 1) 0 else 1
                                        updateSessionSelection(sessionId, newSelectedState)

                                        (imgView as ImageView).setImageDrawable(
                                            if (newSelectedState == 1) selected else unselected
                                        )

                                        imgView.setTag(R.id.scheduleListItemIsSelected, newSelectedState)
                                        imgView.performHapticFeedback(
                                            HapticFeedbackConstants.VIRTUAL_KEY)

                                    } catch (e: Exception) {
                                        Timber.e(e, "Exception caught while attempting to update session selection")
                                    }

                                }

                            }
                        }

                    }

                } else if (appointment != null) {

                    // Appointments have no selection state, so the toggle is hidden and its
                    // listener cleared; a recycled row then cannot change a session it no longer
                    // shows.
                    toggle.makeInvisible()
                    toggle.setOnClickListener(null)

                    lock.hide()
                    listItemView.setTag(R.id.locked, false)

                }

                // Only the first, or only, row of a day shows the header, as a date with or
                // without the year followed by the time zone label at that start time.
                if (session != null) {

                    if (thisItem.type == GroupedListItemType.FIRST_IN_GROUP ||
                        thisItem.type == GroupedListItemType.ONLY_ITEM_IN_GROUP) {

                        val sectionHeaderTitle =
                            if (shouldShowYear) "${dfSectionHeaderWithYear.format(session.startTime)} ${Tools.getTimeZoneLabel(displayTimeZone, session.startTime)}"
                            else "${dfSectionHeader.format(session.startTime)} ${Tools.getTimeZoneLabel(displayTimeZone, session.startTime)}"

                        sectionHeader.showText(sectionHeaderTitle)

                    } else {
                        sectionHeader.hide()
                    }

                    title.showText(session.name)

                    // A missing parent id becomes 0; the map holds only ids of "Parent" sessions,
                    // so a session without a parent gets null here.
                    val parentSessionId = session.parentSessionId ?: 0L
                    val parentSessionName = parentSessionNames.get(parentSessionId)

                    // The three cases are: a child names its parent in secondary text, a parent
                    // shows the sub-session label in the branding color, and any other session
                    // hides the line.
                    if (!parentSessionName.isNullOrBlank()) {

                        val text = resources.getString(R.string.ParentSessionIdentifier)
                            .replace("[parentSessionName]", parentSessionName)

                        sessionRelationship.showText(text)
                        sessionRelationship.setTextColor(ContextCompat.getColor(ctx, R.color.MaterialSecondaryTextColor))

                    } else if (session.relationshipType == "Parent") {

                        sessionRelationship.showText(childSessionsLabel)
                        sessionRelationship.setTextColor(brandingColor)

                    } else {
                        sessionRelationship.hide()
                    }

                    // "&ndash;" is an HTML entity, so the text goes through fromHtml to show an en
                    // dash between the start and end times.
                    val text = "${dfTime.format(session.startTime)} &ndash; ${dfTime.format(session.endTime)} ${Tools.getTimeZoneLabel(displayTimeZone, session.startTime)}"

                    date.text = Tools.fromHtml(text)
                    location.showText(session.location)

                    // Queries the parent's active children on every bind to get the visible total.
                    // Example: 2 selected children out of 5 visible gives
                    // "[selectedChildrenCount]" 2 and "[totalChildrenCount]" 5.
                    if (session.relationshipType == "Parent") {

                        val getChildSessions =
                            ESApp.instance.daoSession.sessionDao.queryBuilder()
                                .where(
                                    SessionDao.Properties.ParentSessionId.eq(session.id),
                                    SessionDao.Properties.IsActive.eq(true)
                                )
                                .orderAsc(SessionDao.Properties.StartTime, SessionDao.Properties.Name)
                                .list()

                        val childSessions = Tools.removeHidden(getChildSessions, userRoles)

                        childSessionCount.show()

                        childSessionCount.text =
                            resources.getString(R.string.ChildSessionsSelected)
                            .replace("[selectedChildrenCount]",
                                selectedChildCounts.get(session.id)?.toString() ?: "0")
                            .replace("[totalChildrenCount]",
                                childSessions.size.toString())
                            .replace("[sub-sessions]",
                                childSessionsLabelLowercase)

                    } else {
                        childSessionCount.hide()
                    }

                } else if (appointment != null) {

                    // Appointments follow the same header and time-range layout as sessions, but
                    // never show relationship or child count text.
                    if (thisItem.type == GroupedListItemType.FIRST_IN_GROUP ||
                        thisItem.type == GroupedListItemType.ONLY_ITEM_IN_GROUP) {

                        val sectionHeaderTitle =
                            if (shouldShowYear) "${dfSectionHeaderWithYear.format(appointment.startTime)} ${Tools.getTimeZoneLabel(displayTimeZone, appointment.startTime)}"
                            else "${dfSectionHeader.format(appointment.startTime)} ${Tools.getTimeZoneLabel(displayTimeZone, appointment.startTime)}"

                        sectionHeader.showText(sectionHeaderTitle)

                    } else {
                        sectionHeader.hide()
                    }

                    title.showText(appointment.name)

                    val text = "${dfTime.format(appointment.startTime)} &ndash; ${dfTime.format(appointment.endTime)} ${Tools.getTimeZoneLabel(displayTimeZone, appointment.startTime)}"

                    date.text = Tools.fromHtml(text)
                    location.showText(appointment.location)

                    sessionRelationship.hide()
                    childSessionCount.hide()

                }

                // The marker is tied to the row position that loadData computed, and its time is
                // the current time in the display zone.
                if (upNextPosition == position) {
                    if (ESApp.instance.selectedEvent != null) {
                        upNextTime.setTextColor(brandingColor)
                        upNextLabel.background
                            .setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                        upNextBar.setBackgroundColor(brandingColor)
                        upNextDot.background
                            .setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                    }
                    upNextTime.text = shortTimeFormat.format(Date())
                    upNext.show()
                } else {
                    upNext.hide()
                }

                // Only sessions can carry a featured badge; appointment rows always hide it.
                if (session != null) {
                    val sessionId = session.id
                    if (featuredItems.get(sessionId) != null) {
                        featured.show()
                        featured.text = featuredItems.get(sessionId)
                    } else {
                        featured.hide()
                    }
                } else {
                    featured.hide()
                }

                when {
                    (ESApp.instance.isTabletMode &&
                            session != null &&
                            session.id == selectedId) -> {
                        selector.setImageDrawable(disclosureDrawableFilled)
                    }
                    (ESApp.instance.isTabletMode &&
                            appointment != null &&
                            appointment.id == selectedId) -> {
                        selector.setImageDrawable(disclosureDrawableFilled)
                    }
                    else -> selector.setImageDrawable(disclosureDrawable)
                }

                // These tags are what the fragment's item click handler reads to decide what a tap
                // opens.
                if (session != null) {
                    listItemView.setTag(R.id.scheduleListItemId, session.id)
                    listItemView.setTag(R.id.scheduleListItemName, session.name)
                    listItemView.setTag(R.id.scheduleListItemIsAppointment, false)
                } else if (appointment != null) {
                    listItemView.setTag(R.id.scheduleListItemId, appointment.id)
                    listItemView.setTag(R.id.scheduleListItemIsAppointment, true)
                }

                return listItemView

            }

            /**
             * Finds, for each session in the list, the first tag whose group role is "featured"
             * and records that tag's name. It reads the list through the fragment's adapter field,
             * so it does nothing until that field is assigned; loadData assigns it before calling
             * this.
             */
            fun updateFeaturedItems() {

                val scheduleItems = adapter?.items ?: return
                featuredItems.clear()
                val tagDao = ESApp.instance.daoSession.tagDao

                for (item in scheduleItems) {

                    val session = item.item as? Session ?: continue

                    for (tag in session.tags) {
                        // Each link row is resolved to its Tag by id; a link whose tag no longer
                        // loads is skipped.
                        val t = tagDao.load(tag.tagId) ?: continue
                        try {
                            val group = t.tagGroup
                            if (group != null && group.role != null && group.role == "featured") {
                                featuredItems.put(session.id, t.name)
                                break
                            }
                        } catch (e: Exception) {
                            Timber.w(e, "Unable to check tag featured status")
                        }
                    }
                }

            }
        }

        /**
         * Holds the row's child views, found once, so that rebinding a recycled row skips
         * findViewById.
         */
        private inner class ScheduleItemViewHolder(
            val toggle: ImageView,
            val lock: ImageView,
            val sessionRelationship: TextView,
            val title: TextView,
            val date: TextView,
            val location: TextView,
            val childSessionCount: TextView,
            val featured: TextView,
            val arrow: ImageView,
            val upNextTime: TextView,
            val upNextLabel: TextView,
            val upNextBar: View,
            val upNextDot: View,
            val upNext: RelativeLayout,
            val backgroundTop: View,
            val backgroundBottom: View,
            val divider: View,
            val sectionHeader: TextView,
            val topPadding: View
        )

    /**
     * Reacts only to a successful update for the currently selected event, and then only resets
     * the time zones. Rows pick up the new zone the next time they are bound or loaded.
     */
    inner class EventDataUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val selectedEvent = ESApp.instance.selectedEvent ?: return
            // A missing "EventID" extra reads as 0.
            val selectedEventId = intent.getLongExtra("EventID", 0)
            if (selectedEvent.id == null || selectedEventId != selectedEvent.id) {
                return
            }
            if (intent.getBooleanExtra("Success", false) && adapter != null) {
                setTimeZone(context)
            }
        }
    }

    /**
     * A successful schedule update for the selected event reloads the whole list.
     */
    inner class ScheduleUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ESApp.instance.selectedEvent != null) {
                val eventId = intent.getLongExtra("EventID", 0)
                if (eventId == ESApp.instance.selectedEvent?.id
                    && intent.getBooleanExtra("Success", false)) {
                    loadData()
                }
            }
        }
    }

    /**
     * Orders schedule items by start time, then by name trimmed of leading and trailing characters
     * up to U+0020 and compared without regard to case. Example: "Keynote" and " workshop" both at
     * 9:00 compare as "keynote" before "workshop".
     */
    private inner class ScheduleItemsComparator : Comparator<Any> {

        override fun compare(lhs: Any, rhs: Any): Int {

            val startLHS: Date?
            val nameLHS: String?
            when (lhs) {
                is Session -> {
                    startLHS = lhs.startTime
                    nameLHS = lhs.name.trim { it <= ' ' }.lowercase(Locale.getDefault())
                }
                is Appointment -> {
                    startLHS = lhs.startTime
                    nameLHS = lhs.name.trim { it <= ' ' }.lowercase(Locale.getDefault())
                }
                else -> {
                    startLHS = null
                    nameLHS = null
                }
            }

            val startRHS: Date?
            val nameRHS: String?
            when (rhs) {
                is Session -> {
                    startRHS = rhs.startTime
                    nameRHS = rhs.name.trim { it <= ' ' }.lowercase(Locale.getDefault())
                }
                is Appointment -> {
                    startRHS = rhs.startTime
                    nameRHS = rhs.name.trim { it <= ' ' }.lowercase(Locale.getDefault())
                }
                else -> {
                    startRHS = null
                    nameRHS = null
                }
            }

            // Time decides the order only when both start times exist and differ; otherwise the
            // names decide.
            if (startLHS != null && startRHS != null && startLHS != startRHS) {
                return startLHS.compareTo(startRHS)
            }

            return if (nameLHS != null && nameRHS != null) {
                nameLHS.compareTo(nameRHS, ignoreCase = true)
            } else {
                compare(lhs.hashCode(), rhs.hashCode())
            }

        }
    }

}
