/*
 * Shows the active speakers of the selected event as a searchable list, split into letter sections
 * by whichever name field the list is sorted on. Control panel events, onResume and a broadcast
 * receiver all lead to loadData. loadData queries the speaker DAO, filters by the search text,
 * marks where each letter group starts and hands the result to SpeakersAdapter. Each row carries
 * its speaker id as a tag, which the click listener reads to open details, either as an activity
 * or, in tablet mode, in a detail fragment. The receiver is registered only between onResume and
 * onPause.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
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
import com.telrerix.eventsential.activity.SpeakerDetailActivity
import com.telrerix.eventsential.databinding.FragmentSpeakersBinding
import com.telrerix.eventsential.greendao.Speaker
import com.telrerix.eventsential.greendao.dao.SpeakerDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools
import java.util.Locale
import timber.log.Timber

class SpeakersFragment : FilterableListFragment() {
    private var _binding: FragmentSpeakersBinding? = null
    /**
     * Non-null only from the inflate in onCreateView until onDestroyView; reading it outside that
     * window throws.
     */
    private val binding get() = _binding!!

    /**
     * The same list instance is given to the adapter, so clearing and refilling it, then calling
     * notifyDataSetChanged, updates the shown rows in place.
     */
    private var speakers = arrayListOf<GroupedListItem<Speaker>>()
    private var adapter: SpeakersAdapter? = null
    private var searchActionView: MenuItem? = null
    private var disclosureDrawable: Drawable? = null
    private var disclosureDrawableFilled: Drawable? = null
    /**
     * Holds a menu item id and defaults to last-name order; the adapter also reads it to pick the
     * section header letter, so both must use the same field.
     */
    private var sortMode: Int = R.id.sortByFamilyName

    private var receiver: SpeakersUpdateReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Created once per fragment instance and reused across every resume and pause cycle.
        receiver = SpeakersUpdateReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container nothing is inflated: a blank View is returned and _binding stays null.
        if (container == null) {
            return View(lifecycleActivity)
        }

        _binding = FragmentSpeakersBinding.inflate(inflater, container, false)
        val view = binding.root

        // Stored in the inherited controlPanel field, where loadData later reads the active search
        // text.
        controlPanel = binding.controlPanel.controlPanel

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // If detached, the drawables are not loaded and the control panel is not configured.
        val activity = this.lifecycleActivity ?: return
        disclosureDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure)
        disclosureDrawableFilled = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure_filled)

        controlPanel?.let {
            // Event 0 reloads. Event 3 switches the sort only for a positive Int payload, so a
            // null payload gives 0 and is ignored without a reload. Any other event is logged and
            // still reloads.
            it.configure({ event, data ->
                when (event) {
                    0 -> loadData()
                    // event 3 carries the chosen sort option id
                    3 -> {
                        // A payload that is not an Int becomes 0 and fails the check below.
                        val sortCriterion: Int = data as? Int ?: 0
                        if (sortCriterion > 0) {
                            sortMode = sortCriterion
                            loadData()
                        }
                    }
                    else -> {
                        Timber.e("Received unrecognized event from control panel (" + event + ")")
                        loadData()
                    }
                }
            }, brandingColor, true, false, false, arrayListOf(Pair(R.id.sortByFamilyName, getString(R.string.MenuItemSortByLastName)), Pair(R.id.sortByGivenName, getString(R.string.MenuItemSortByFirstName)), Pair(R.id.sortByOrganization, getString(R.string.MenuItemSortByOrganization).replace("[organization]", EventTerminologyHelper.getSpeakerPropertyOrganization(activity).lowercase(Locale.getDefault())))), null)
        }
    }

    override fun onStart() {
        super.onStart()

        ESApp.instance.selectedEvent?.let {
            Analytics.logView_speakers(it)
        }
    }

    override fun onResume() {
        super.onResume()

        // Paired with the unregister in onPause; broadcasts arriving while the fragment is paused
        // do not reach it.
        lifecycleActivity?.registerReceiver(receiver, IntentFilter("RD_Palermo_SpeakersUpdated"))

        // Tints the shared drawable instances that every row's arrow uses, so all rows pick up the
        // branding color.
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawableFilled?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        // Reloads on every resume so that data changed while paused is shown.
        this.loadData()
    }

    override fun onPause() {
        // Unregistered before super.onPause to match the registration in onResume.
        lifecycleActivity?.unregisterReceiver(receiver)

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops the view binding once the view hierarchy is gone.
        _binding = null
    }

    override fun loadData() {
        val activity = this.lifecycleActivity
        if (activity == null) {
            return
        }

        // With no selected event nothing runs and the list keeps its previous contents.
        ESApp.instance.selectedEvent?.let { event ->
            val qb = ESApp.instance.daoSession.speakerDao.queryBuilder().where(SpeakerDao.Properties.EventId.eq(event.id), SpeakerDao.Properties.IsActive.eq(true))
            // The first property is the sort key and the others break ties; for example, the
            // given-name sort orders by FirstName, then LastName, then Company.
            val speakersFull: List<Speaker> = when(sortMode) {
                R.id.sortByGivenName -> qb.orderAsc(SpeakerDao.Properties.FirstName, SpeakerDao.Properties.LastName, SpeakerDao.Properties.Company).list()
                R.id.sortByOrganization -> qb.orderAsc(SpeakerDao.Properties.Company, SpeakerDao.Properties.LastName, SpeakerDao.Properties.FirstName).list()
                else -> qb.orderAsc(SpeakerDao.Properties.LastName, SpeakerDao.Properties.FirstName, SpeakerDao.Properties.Company).list()
            }

            val search = controlPanel?.activeSearch
            var speakersFiltered = arrayListOf<Speaker>()
            // The match is a case-sensitive substring test on each speaker's toString result, so
            // "ann" does not match text that only contains "Ann".
            if (!search.isNullOrBlank()) {
                for (speaker in speakersFull) {
                    if (speaker.toString().contains(search)) {
                        speakersFiltered.add(speaker)
                    }
                }
            } else {
                speakersFiltered.addAll(speakersFull)
            }

            // Starts as a space, which a trimmed name can never begin with, so the first speaker
            // whose initial is not null opens a group.
            var previousInitial: Char? = ' '
            this.speakers.clear()
            for (speaker in speakersFiltered) {
                // Takes the initial from the same field as the sort and uppercases it, so "anna"
                // and "Adam" fall into group A.
                val initial = when(sortMode) {
                    R.id.sortByGivenName -> speaker.firstName?.trim()?.firstOrNull()?.uppercaseChar()
                    R.id.sortByOrganization -> speaker.company?.trim()?.firstOrNull()?.uppercaseChar()
                    else -> speaker.lastName?.trim()?.firstOrNull()?.uppercaseChar()
                }

                when {
                    // When the initial changes, Tools is given the list to close the preceding
                    // group before the new group's first item is added.
                    !Tools.areBothNullOrEqual(previousInitial, initial) -> {
                        Tools.terminatePreviousGroupIfNecessary(this.speakers)
                        speakers.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, speaker))
                    }
                    else -> speakers.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, speaker))
                }

                // Compared with the next speaker's initial to decide whether that speaker
                // continues the current group.
                previousInitial = initial
            }

            // Closes the final group, since no later change of initial would trigger that.
            Tools.terminatePreviousGroupIfNecessary(this.speakers)

            if (speakers.size > 0) {
                // A new adapter is built when none exists or when the inherited reinitAdapter flag
                // is set, and the previous selection is carried over.
                if (adapter == null || reinitAdapter) {
                    // -1L means that nothing is selected.
                    val selectedId = if (adapter != null) adapter?.selectedId else -1L
                    adapter = SpeakersAdapter(activity, R.layout.listitem_speakers, speakers)
                    adapter?.let {
                        it.selectedId = selectedId
                        binding.listView.adapter = it
                    }
                    reinitAdapter = false
                } else {
                    // The existing adapter already wraps the refilled speakers list, so a notify
                    // is enough.
                    adapter?.notifyDataSetChanged()
                }

                // Set again on every load. It depends on getView tagging each row with its
                // speaker's Long id, and clicks on rows without such a tag are ignored.
                binding.listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                    if (view.tag is Long) {
                        val speakerId = view.tag as Long
                        // In tablet mode the clicked row is marked as selected, so it redraws with
                        // the filled arrow.
                        if (ESApp.instance.isTabletMode) {
                            adapter?.selectedId = speakerId
                            adapter?.notifyDataSetChanged()
                        }
                        openSpeakerDetails(speakerId)
                    }
                }

                Extensions.hide(binding.noItems)
                Extensions.show(binding.listView)
            } else {
                // Shows a no-results message when a search is active and a no-speakers message
                // otherwise, with "[speakers]" replaced by the event's lowercase collective term.
                val search = controlPanel?.activeSearch
                if (!search.isNullOrBlank()) {
                    Extensions.showText(binding.noItems, getString(R.string.SpeakersNoResults).replace("[speakers]", EventTerminologyHelper.getSpeakerName(activity, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(
                        Locale.getDefault())))
                } else {
                    Extensions.showText(binding.noItems, getString(R.string.SpeakersNoItems).replace("[speakers]", EventTerminologyHelper.getSpeakerName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(
                        Locale.getDefault())))
                }
                Extensions.hide(binding.listView)

                // The adapter still holds the now-empty list, so notifying it clears any stale
                // rows.
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * On phones this starts SpeakerDetailActivity with a SpeakerID extra. On tablets it reuses a
     * detail fragment found by tag, or creates one in detailFragmentStub.
     */
    private fun openSpeakerDetails(speakerId: Long) {
        if (!ESApp.instance.isTabletMode) {
            val intent = Intent(this.lifecycleActivity, SpeakerDetailActivity::class.java)
            intent.putExtra("SpeakerID", speakerId)
            this.startActivity(intent)
        } else {
            // This tag must match the one passed to replace below, or every click would create a
            // new fragment.
            var fragment = this.fragmentManager?.findFragmentByTag("SpeakerDetailFragment") as? SpeakerDetailFragment
            if (fragment == null) {
                fragment = SpeakerDetailFragment()
                val data = Bundle()
                data.putLong("SpeakerID", speakerId)
                fragment.arguments = data

                val transaction = this.fragmentManager?.beginTransaction()
                if (transaction != null) {
                    transaction.replace(R.id.detailFragmentStub, fragment, "SpeakerDetailFragment")
                    transaction.commit()
                }
            } else {
                // An existing detail fragment is pointed at the new speaker and reloaded instead
                // of being replaced.
                fragment.setSpeakerId(speakerId)
                fragment.loadDetails()
            }
        }
    }

    override fun onSearchPressed() {
        // Does nothing while searchActionView is null.
        searchActionView?.expandActionView()
    }

    /**
     * Caches a row's child views so that a recycled row skips the findViewById lookups.
     */
    private class SpeakerViewHolder(avatar: AvatarLayout, name: TextView, title: TextView, company: TextView, arrow: ImageView, backgroundTop: View, backgroundBottom: View, topPadding: View, divider: View, sectionHeader: TextView) {
        val avatar = avatar

        val name = name
        val title = title
        val company = company
        val arrow = arrow

        val backgroundTop = backgroundTop
        val backgroundBottom = backgroundBottom
        val topPadding = topPadding
        val divider = divider
        val sectionHeader = sectionHeader
    }

    /**
     * Declared inner so that it reads sortMode, the disclosure drawables and brandingColor
     * straight from the fragment.
     */
    private inner class SpeakersAdapter(private val ctx: Context, private val resource: Int, items: ArrayList<GroupedListItem<Speaker>>) : ArrayAdapter<GroupedListItem<Speaker>>(ctx, resource, items) {
        private val inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Compared with each speaker's id to choose the filled arrow; -1 matches no speaker.
         */
        var selectedId: Long? = -1

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Any failure in getItem is logged and a blank View is returned in place of a row.
            val item: GroupedListItem<Speaker>? = try {
                getItem(position)
            } catch (ex: NullPointerException) {
                Timber.e(ex, "List item was null (position: " + position + ")")
                return when (lifecycleActivity) {
                    null -> View(ESApp.instance.applicationContext)
                    else -> View(lifecycleActivity)
                }
            } catch (ex: IndexOutOfBoundsException) {
                Timber.e(ex, "Index out of bounds")
                val ctx = lifecycleActivity
                return when (ctx) {
                    null -> View(ESApp.instance.applicationContext)
                    else -> View(ctx)
                }
            } catch (ex: Exception) {
                Timber.e(ex, "Unknown exception")
                val ctx = lifecycleActivity
                return when (ctx) {
                    null -> View(ESApp.instance.applicationContext)
                    else -> View(ctx)
                }
            }

            val speaker = item?.item

            var layout: RelativeLayout
            // A new row wraps the inflated resource in a RelativeLayout. A recycled view is reused
            // only if it is a RelativeLayout; otherwise an empty one is returned.
            if (convertView == null) {
                layout = RelativeLayout(ctx)
                inflater.inflate(resource, layout, true)
            } else {
                val convertLayout = convertView as? RelativeLayout
                if (convertLayout != null) {
                    layout = convertLayout
                } else {
                    return RelativeLayout(ctx)
                }
            }

            // This null check comes only after the layout has been prepared, so a missing item
            // still returns an empty RelativeLayout.
            if (item == null) {
                return RelativeLayout(ctx)
            }

            val holder: SpeakerViewHolder
            // The holder is stored under the R.id.viewHolder key so that the plain tag stays free
            // for the speaker id.
            if (layout.getTag(R.id.viewHolder) != null) {
                holder = layout.getTag(R.id.viewHolder) as SpeakerViewHolder
            } else {
                val avatar = layout.findViewById<AvatarLayout>(R.id.speakerPhoto)
                val name = layout.findViewById<TextView>(R.id.speakerName)
                val title = layout.findViewById<TextView>(R.id.speakerTitle)
                val company = layout.findViewById<TextView>(R.id.speakerCompany)
                val arrow = layout.findViewById<ImageView>(R.id.disclosure)

                // Sets the unfilled arrow as the default; the tablet selection check below may
                // replace it.
                arrow.setImageDrawable(disclosureDrawable)

                val backgroundTop = layout.findViewById<View>(R.id.backgroundTop)
                val backgroundBottom = layout.findViewById<View>(R.id.backgroundBottom)
                val topPadding = layout.findViewById<View>(R.id.topPadding)
                val divider = layout.findViewById<View>(R.id.divider)
                val sectionHeader = layout.findViewById<TextView>(R.id.sectionHeader)

                holder = SpeakerViewHolder(avatar, name, title, company, arrow, backgroundTop, backgroundBottom, topPadding, divider, sectionHeader)
                layout.setTag(R.id.viewHolder, holder)
            }

            // Sets the backgrounds, divider and top padding according to where the item sits in
            // its group.
            Tools.setGroupedListItemViews(item.type, holder.backgroundTop, holder.backgroundBottom, holder.divider, holder.topPadding)

            speaker?.let {
                // Only an item that opens a group shows a header. The initial is recomputed with
                // the same rule loadData used, so the header letter matches the grouping.
                if (item.type == GroupedListItemType.FIRST_IN_GROUP || item.type == GroupedListItemType.ONLY_ITEM_IN_GROUP) {
                    val initial = when(sortMode) {
                        R.id.sortByGivenName -> speaker.firstName?.trim()?.firstOrNull()?.uppercaseChar()
                        R.id.sortByOrganization -> speaker.company?.trim()?.firstOrNull()?.uppercaseChar()
                        else -> speaker.lastName?.trim()?.firstOrNull()?.uppercaseChar()
                    }

                    // A null initial or one that is not a letter or digit, such as "(", uses
                    // makeInvisible instead of showing a header letter.
                    if (initial?.isLetterOrDigit() == true) {
                        Extensions.showText(holder.sectionHeader, initial.toString())
                    } else {
                        Extensions.makeInvisible(holder.sectionHeader)
                    }
                } else {
                    Extensions.hide(holder.sectionHeader)
                }

                Extensions.showText(holder.name, it.name)
                Extensions.showText(holder.title, it.title)
                Extensions.showText(holder.company, it.company)

                holder.avatar.setAvatar(it.photoUrl, it.firstName, it.lastName, -1, brandingColor)

                // Both branches set the arrow because rows are recycled; otherwise a filled arrow
                // could stay on a row that is no longer selected.
                if (ESApp.instance.isTabletMode && it.id == this.selectedId) {
                    holder.arrow.setImageDrawable(disclosureDrawableFilled)
                } else {
                    holder.arrow.setImageDrawable(disclosureDrawable)
                }

                // Read by the list click listener in loadData to identify the speaker.
                layout.tag = it.id
            }

            return layout
        }
    }

    /**
     * Reloads the list when a broadcast reports a successful update for the currently selected
     * event.
     */
    inner class SpeakersUpdateReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (lifecycleActivity == null || ESApp.instance.selectedEvent == null) {
                return
            }

            // The EventID extra is compared with the selected event's id, and broadcasts about
            // other events are ignored.
            val eventId = intent.getLongExtra("EventID", 0L)
            if (eventId == ESApp.instance.selectedEvent?.id) {
                // A missing Success extra is treated as a failure, and no reload happens.
                val success = intent.getBooleanExtra("Success", false)
                if (success) {
                    loadData()
                }
            }
        }
    }}
