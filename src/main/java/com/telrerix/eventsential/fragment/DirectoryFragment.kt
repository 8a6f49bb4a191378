/*
 * Shows the selected event's attendee directory as a list grouped by family-name initial, with
 * favorites first, and opens a profile when a row is tapped. loadData reads the event's
 * EventDirectoryEntry rows and splits them into favorites (matched by email hash) and others. It
 * folds roster rows into matching profile rows through mergeProfiles and mergeFields, applies any
 * submitted search, sorts, and rebuilds the shared listItems that DirectoryAdapter draws. loadData
 * runs on each resume, after a search is submitted or collapsed, and when DirectoryUpdateReceiver
 * reports a successful update for the current event. Row taps read the IDs that getView stored as
 * view tags and pass them to openProfile.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SearchView

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.SocialProfileActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.FragmentDirectoryBinding
import com.telrerix.eventsential.greendao.EventDirectoryEntry
import com.telrerix.eventsential.greendao.dao.EventDirectoryEntryDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.dismissKeyboard
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import timber.log.Timber

class DirectoryFragment : BaseFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. Reading binding outside that window
     * throws, because the getter force-unwraps it.
     */
    private var _binding: FragmentDirectoryBinding? = null
    private val binding get() = _binding!!

    /**
     * Loaded in onActivityCreated and tinted with brandingColor on every resume. The filled
     * variant marks the selected row in tablet mode.
     */
    private var disclosureDrawable: Drawable? = null
    private var disclosureDrawableFilled: Drawable? = null

    /**
     * Holds the search menu item so that onSearchPressed can expand it. It stays null until the
     * options menu is created.
     */
    private var searchActionView: MenuItem? = null
    /**
     * loadData filters by activeSearchQuery only while this flag is true. Collapsing the search
     * clears the flag but keeps the old query text.
     */
    private var isSearchActive: Boolean = false
    private var activeSearchQuery: String? = null
    /**
     * Replaced from ESAccountManager on every loadData. The adapter also reads it to choose the
     * favorites header and the avatar's favorite state.
     */
    private var favoriteEmailHashes: Set<String> = HashSet()

    /**
     * This same list instance is handed to DirectoryAdapter, so loadData refills it in place and
     * only has to notify the adapter.
     */
    private val listItems = ArrayList<GroupedListItem<EventDirectoryEntry>>()
    private var directoryAdapter: DirectoryAdapter? = null
    private var directoryReceiver: DirectoryUpdateReceiver? = null

    // MARK: Activity Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The receiver is created once here and then registered and unregistered in step with
        // onResume and onPause.
        directoryReceiver = DirectoryUpdateReceiver()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentDirectoryBinding.inflate(inflater, container, false)

        // getView stores the directoryId tag only for "Roster" entries and the userId tag only for
        // "Profile" entries, so at most one of these is set on a row.
        binding.listView.setOnItemClickListener { _, view, _, _ ->
            val directoryId = view.getTag(R.id.directoryId) as? String
            val userId = view.getTag(R.id.userId) as? String
            // Mark the selected row
            if (ESApp.instance.isTabletMode) {
                // In tablet mode the selection prefers the profile ID over the roster ID. The
                // adapter then compares selectedId with each entry.id to draw the filled
                // disclosure arrow.
                when {
                    !userId.isNullOrBlank() -> directoryAdapter?.selectedId = userId
                    !directoryId.isNullOrBlank() -> directoryAdapter?.selectedId = directoryId
                    else -> directoryAdapter?.selectedId = ""
                }

                // A full redraw is needed because the previously selected row must switch back to
                // the plain arrow.
                directoryAdapter?.notifyDataSetChanged()
            }

            openProfile(directoryId, userId)
        }

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val lifecycleActivity = lifecycleActivity ?: return

        disclosureDrawable = AppCompatResources.getDrawable(
            lifecycleActivity,
            R.drawable.ic_disclosure
        )

        disclosureDrawableFilled = AppCompatResources.getDrawable(
            lifecycleActivity,
            R.drawable.ic_disclosure_filled
        )
    }

    override fun onStart() {
        super.onStart()
        ESApp.instance.selectedEvent?.let { Analytics.logView_directory(it) }
    }

    override fun onResume() {
        super.onResume()
        val lifecycleActivity = lifecycleActivity
        // Listens for directory update broadcasts only while the fragment is resumed. The
        // unregister in onPause must stay paired with this call, because unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        lifecycleActivity?.registerReceiver(
            directoryReceiver,
            IntentFilter("RD_Palermo_Directory")
        )
        // Tinting happens here rather than at load time. getView sets these same drawable objects
        // on each row, so the tint reaches every row.
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawableFilled?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        // Reloads on every resume, so favorites changed elsewhere are picked up when the user
        // returns.
        loadData()
    }

    override fun onPause() {
        val lifecycleActivity = lifecycleActivity
        lifecycleActivity?.unregisterReceiver(directoryReceiver)
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    // MARK: Display Management

    fun loadData() {
        // Does nothing before the fragment is attached or when no event is selected.
        val lifecycleActivity = this.lifecycleActivity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        val directoryDAO = ESApp.instance.daoSession.eventDirectoryEntryDao
        favoriteEmailHashes = ESAccountManager.favoriteEmailHashes.keys
        // Only rows of the selected event with a non-null Type are loaded. Both sort and merge
        // logic compare Type against "Roster" and "Profile".
        val unfilteredResults = directoryDAO.queryBuilder()
            .where(
                EventDirectoryEntryDao.Properties.EventId.eq(event.id),
                EventDirectoryEntryDao.Properties.Type.isNotNull
            )
            .list()

        // Merge roster/social profile duplicates
        val favoriteResults = unfilteredResults.filter {
            // A row counts as a favorite only when it has a non-blank email hash that appears in
            // the favorite set. The filterNot below uses the same test, so each row falls into
            // exactly one of the two lists.
            !it.emailHash.isNullOrBlank() && favoriteEmailHashes.contains(it.emailHash)
        }

        val other = unfilteredResults.filterNot {
            !it.emailHash.isNullOrBlank() && favoriteEmailHashes.contains(it.emailHash)
        }

        var mergedDirectory: HashMap<String, EventDirectoryEntry> = HashMap()
        // Favorites are merged first. A favorite profile is then already stored when its roster
        // duplicates arrive in the second pass.
        mergedDirectory = mergeProfiles(mergedDirectory, favoriteResults)
        mergedDirectory = mergeProfiles(mergedDirectory, other)
        val mergedList = mergedDirectory.values

        // Apply search criteria
        val filteredList = ArrayList<EventDirectoryEntry>()

        val searchQuery = activeSearchQuery
        if (isSearchActive) {
            if (!searchQuery.isNullOrBlank()) {
                for (entry in mergedList) {
                    // The match is case-sensitive and runs against the entry's toString() text.
                    // For example, the query "ann" does not match text containing only "Ann".
                    if (entry.toString().contains(searchQuery)) {
                        filteredList.add(entry)
                    }
                }
            } else {
                filteredList.addAll(mergedList)
            }
        } else {
            filteredList.addAll(mergedList)
        }

        // Sort
        filteredList.sortWith { lhs, rhs ->
              // Favorites always come first
              if (favoriteResults.contains(lhs) && !favoriteResults.contains(rhs)) {
                  return@sortWith -1
              }
              if (favoriteResults.contains(rhs) && !favoriteResults.contains(lhs)) {
                  return@sortWith 1
              }
              if ((lhs.familyName ?: "").compareTo(rhs.familyName ?: "", true) != 0) {
                  return@sortWith (lhs.familyName ?: "").compareTo(rhs.familyName ?: "", true)
              }
              if (lhs.givenName.compareTo(rhs.givenName, true) != 0) {
                  return@sortWith lhs.givenName.compareTo(rhs.givenName, true)
              }
              if (lhs.type.compareTo(rhs.type, true) != 0) {
                  return@sortWith lhs.type.compareTo(rhs.type, true)
              }

              lhs.updatedOn.compareTo(rhs.updatedOn)
          }

        // Calculate group boundaries
        listItems.clear()
        // Rows are grouped by consecutive key, so grouping relies on the sort above. Favorites all
        // share the key '*'. A null family name gives a null key, and consecutive null keys also
        // form a single group.
        var lastSectionFirstLetter: Char? = null

        for (entry in filteredList) {
            // Example: a favorite "Zed", then "Adams", "allen" and "Baker". This yields a '*'
            // group of one, an 'A' group of two (the initial is uppercased) and a 'B' group of
            // one.
            val firstLetter: Char? = if (!favoriteResults.contains(entry)) {
                entry.familyName?.trim()?.firstOrNull()?.uppercaseChar()
            } else {
                '*' // Groups the favorites together
            }

            if (!Tools.areBothNullOrEqual(lastSectionFirstLetter, firstLetter)) {
                // Before a new FIRST_IN_GROUP item is added, the last item of the running group is
                // handed to Tools.terminatePreviousGroupIfNecessary so that its group can be
                // closed off.
                Tools.terminatePreviousGroupIfNecessary(listItems)
                listItems.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, entry))
            } else {
                listItems.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, entry))
            }

            lastSectionFirstLetter = firstLetter
        }

        // Closes off the final group, which the loop leaves open.
        Tools.terminatePreviousGroupIfNecessary(listItems)

        // Reload list content
        if (directoryAdapter == null) {
            directoryAdapter = DirectoryAdapter(
                lifecycleActivity,
                R.layout.listitem_directory_person,
                listItems
            )

            binding.listView.adapter = directoryAdapter
        } else {
            directoryAdapter?.notifyDataSetChanged()
        }

        if (listItems.isNotEmpty()) {
            binding.noItems.hide()
            binding.listView.show()
        } else {
            // The empty-state text is shown both when the event has no entries and when a search
            // matches none.
            binding.noItems.setText(R.string.DirectoryNoItems)
            binding.noItems.show()
            binding.listView.hide()
        }
    }

    // This is where profiles that match a roster entry are merged into one
    // entry with the combined information. Profile data has priority.
    private fun mergeProfiles(
        mergedDirectory: HashMap<String, EventDirectoryEntry>,
        entries: List<EventDirectoryEntry>
    ): HashMap<String, EventDirectoryEntry> {
        // Each entry is stored under its own id, except when one of its alternate IDs is already
        // stored as a "Profile". In that case the entry's fields are merged into that profile,
        // which stays under the profile's id. Errors for one entry are logged and that entry is
        // skipped.
        for (entry in entries) {
            try {
                // Comma-separated alternate IDs; trailing empty pieces are dropped. For example,
                // "p1,p2," yields [p1, p2], while null or blank yields an empty list.
                val components = entry.alternateIds
                    ?.takeIf { it.isNotBlank() }
                    ?.split(",".toRegex())
                    ?.dropLastWhile { it.isEmpty() }
                    ?: emptyList()

                if (components.isNotEmpty()) {
                    // We have an alternate ID - see if we already have a match in the merge dictionary for this profile.
                    var matchingStoredProfile: EventDirectoryEntry? = null
                    for (alternateId in components) {
                        val temp = mergedDirectory[alternateId]
                        if (temp != null) {
                            // Only a stored "Profile" counts as a match. A stored roster row under
                            // an alternate ID does not cause a merge.
                            if (temp.type != null && temp.type == "Profile") {
                                matchingStoredProfile = temp
                                break
                            }
                        }
                    }

                    if (matchingStoredProfile == null) {
                        // When no profile matches, the entry replaces any rows already stored
                        // under its alternate IDs. For example, an entry with alternate ID "r7"
                        // removes a row stored under "r7".
                        mergedDirectory[entry.id] = entry

                        for (alternateId in components) {
                            mergedDirectory.remove(alternateId)
                        }
                    } else {
                        // mergeFields changes the stored profile object and returns it, so this
                        // assignment puts back the same object under the same key.
                        mergedDirectory[matchingStoredProfile.id] =
                            mergeFields(entry, matchingStoredProfile)
                    }
                } else {
                    mergedDirectory[entry.id] = entry
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to process directory entry")
            }
        }

        return mergedDirectory
    }

    /**
     * Modifies social in place and returns it. Roster values fill only blank profile fields,
     * except custom1 and custom2, which are always copied from the roster.
     */
    private fun mergeFields(
        roster: EventDirectoryEntry,
        social: EventDirectoryEntry
    ): EventDirectoryEntry {
        // Only take the roster's title and organization when the profile has neither.
        if (social.title.isNullOrBlank()) {
            if (social.organization.isNullOrBlank()) {
                // Title and organization are copied as a pair, and only when the profile has
                // neither.
                social.title = roster.title
                social.organization = roster.organization
            }
        }

        if (social.bio.isNullOrBlank()) {
            social.bio = roster.bio
        }

        if (social.phoneNumber.isNullOrBlank()) {
            social.phoneNumber = roster.phoneNumber
        }

        if (social.websiteUrl.isNullOrBlank()) {
            social.websiteUrl = roster.websiteUrl
        }

        if (social.pictureUrl.isNullOrBlank()) {
            social.pictureUrl = roster.pictureUrl
        }

        social.custom1 = roster.custom1
        social.custom2 = roster.custom2

        return social
    }

    // MARK: Search

    override fun onSearchPressed() {
        // Does nothing until onCreateOptionsMenu has found the search item.
        searchActionView?.expandActionView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.directory, menu)

        try {
            searchActionView = menu.findItem(R.id.search)
            val searchView = searchActionView?.actionView as? SearchView

            searchView?.apply {
                queryHint = getString(R.string.MenuItemSearch)
                setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Filtering happens only on submit. onQueryTextChange returns false, so typing
                    // alone does not reload the list.
                    override fun onQueryTextSubmit(query: String): Boolean {
                        isSearchActive = true
                        activeSearchQuery = query
                        loadData()
                        val lifecycleActivity = lifecycleActivity
                        if (lifecycleActivity != null) {
                            // Hides the keyboard using the list view's window token. The binding
                            // must still exist at this point, because submission happens while the
                            // view is shown.
                            lifecycleActivity.dismissKeyboard(binding.listView)
                        }
                        return true
                    }

                    override fun onQueryTextChange(newText: String): Boolean = false
                })
            }

            searchActionView?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                // Collapsing shows the full list again. activeSearchQuery is left as it was and is
                // ignored until the next submit sets the flag again.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    isSearchActive = false
                    loadData()
                    return true
                }
            })
        } catch (e: Exception) {
            Timber.e(e, "Unable to set up search view")
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    // MARK: ListView Adapter

    private class DirectoryViewHolder(
        val avatar: AvatarLayout,
        val name: TextView,
        val title: TextView,
        val company: TextView,
        val arrow: ImageView,
        val backgroundTop: View,
        val backgroundBottom: View,
        val topPadding: View,
        val divider: View,
        val sectionHeader: TextView
    )

    /**
     * Inner class so that it can read the fragment's drawables, favorite hashes and brandingColor.
     * It shares the listItems list with the fragment.
     */
    private inner class DirectoryAdapter(
        private val ctx: Context,
        private val resource: Int,
        items: ArrayList<GroupedListItem<EventDirectoryEntry>>
    ) : ArrayAdapter<GroupedListItem<EventDirectoryEntry>>(ctx, resource, items) {

        private val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Compared with entry.id in getView. Set from the click listener in tablet mode; an empty
         * string matches no row.
         */
        var selectedId: String? = null

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item: GroupedListItem<EventDirectoryEntry>
            val entry: EventDirectoryEntry
            try {
                // A missing item or any failure while reading the item produces an empty
                // placeholder row instead of a crash.
                item = getItem(position) ?: return RelativeLayout(ctx)
                entry = item.item
            } catch (e: NullPointerException) {
                Timber.e(e, "List item was null (position: $position)")
                return RelativeLayout(ctx)
            } catch (e: IndexOutOfBoundsException) {
                Timber.e(e, "Index out of bounds")
                return RelativeLayout(ctx)
            } catch (e: Exception) {
                Timber.e(e, "Unknown exception")
                return RelativeLayout(ctx)
            }

            // A new row wraps the inflated item layout in a fresh RelativeLayout. A recycled view
            // that is not a RelativeLayout is not reused, and an empty placeholder is returned
            // instead.
            val layout: RelativeLayout = if (convertView == null) {
                RelativeLayout(context).also {
                    inflater.inflate(resource, it, true)
                }
            } else {
                convertView as? RelativeLayout ?: return RelativeLayout(context)
            }

            // The view holder is cached under R.id.viewHolder, so findViewById runs only once per
            // created row.
            val holder = if (layout.getTag(R.id.viewHolder) != null) {
                layout.getTag(R.id.viewHolder) as DirectoryViewHolder
            } else {
                DirectoryViewHolder(
                    avatar = layout.findViewById(R.id.avatar),
                    name = layout.findViewById(R.id.name),
                    title = layout.findViewById(R.id.title),
                    company = layout.findViewById(R.id.company),
                    arrow = layout.findViewById<ImageView>(R.id.disclosure).apply {
                        setImageDrawable(disclosureDrawable)
                    },
                    backgroundTop = layout.findViewById(R.id.backgroundTop),
                    backgroundBottom = layout.findViewById(R.id.backgroundBottom),
                    topPadding = layout.findViewById(R.id.topPadding),
                    divider = layout.findViewById(R.id.divider),
                    sectionHeader = layout.findViewById(R.id.sectionHeader)
                ).also {
                    layout.setTag(R.id.viewHolder, it)
                }
            }

            // The row's backgrounds, divider and top padding are passed to
            // Tools.setGroupedListItemViews together with the item's group position type.
            Tools.setGroupedListItemViews(
                item.type,
                holder.backgroundTop,
                holder.backgroundBottom,
                holder.divider,
                holder.topPadding
            )

            // Add a section label to the first element of a group
            if (item.type == GroupedListItemType.FIRST_IN_GROUP ||
                item.type == GroupedListItemType.ONLY_ITEM_IN_GROUP
            ) {
                val firstLetter: Char? = entry.familyName?.trim()?.firstOrNull()?.uppercaseChar()

                // The header checks favoriteEmailHashes directly. A favorites group therefore
                // shows the favorites label and not an initial.
                if (favoriteEmailHashes.contains(entry.emailHash)) {
                    holder.sectionHeader.showText(getString(R.string.DirectoryFavoritesHeader))
                } else {
                    // A non-alphanumeric initial leaves the header invisible but still taking
                    // space. Rows that do not start a group hide the header entirely.
                    if (firstLetter != null && firstLetter.isLetterOrDigit()) {
                        holder.sectionHeader.showText(firstLetter.toString())
                    } else {
                        holder.sectionHeader.makeInvisible()
                    }
                }
            } else {
                holder.sectionHeader.hide()
            }

            holder.name.showText("${entry.givenName} ${entry.familyName}")
            holder.title.showText(entry.title)
            holder.company.showText(entry.organization)

            holder.avatar.setAvatar(
                entry.pictureUrl,
                entry.givenName,
                entry.familyName,
                Color.WHITE,
                brandingColor,
                favoriteEmailHashes.contains(entry.emailHash)
            )

            // The arrow drawable is set on every bind, because recycled rows may still show the
            // filled arrow from an earlier selection.
            if (ESApp.instance.isTabletMode && entry.id == selectedId) {
                holder.arrow.setImageDrawable(disclosureDrawableFilled)
            } else {
                holder.arrow.setImageDrawable(disclosureDrawable)
            }

            // These tags are what the list click listener reads. A tag is set to null for the
            // other type, so that values from a recycled row do not carry over.
            layout.setTag(R.id.directoryId, if (entry.type == "Roster") entry.id else null)
            layout.setTag(R.id.userId, if (entry.type == "Profile") entry.id else null)

            return layout
        }
    }

    // MARK: Directory Receiver

    inner class DirectoryUpdateReceiver : BroadcastReceiver() {
        /**
         * Reloads only for a successful update of the currently selected event. A missing EventID
         * extra reads as 0.
         */
        override fun onReceive(context: Context, intent: Intent) {
            lifecycleActivity?.let { activity ->
                ESApp.instance.selectedEvent?.let { event ->
                    val eventId = intent.getLongExtra("EventID", 0L)
                    if (event.id != null && eventId == event.id) {
                        if (intent.getBooleanExtra("Success", false)) {
                            loadData()
                        }
                    }
                }
            }
        }
    }

    // MARK: Navigation

    private fun openProfile(id: String?, userId: String?) {
        val lifecycleActivity = lifecycleActivity ?: return
        val selectedEvent = ESApp.instance.selectedEvent
        if (selectedEvent == null) {
            Timber.e("Unable to open profile: selected event is null")
            return
        }

        // Proceeds when at least one ID is present; a blank ID from the click listener still
        // passes this check. Otherwise the user sees an error toast.
        if (id == null && userId == null) {
            Timber.e("Unable to open profile: no ID specified")
            lifecycleActivity.toast(R.string.ErrorUnableToLoadProfile)
            return
        }

        // On phones the profile opens in SocialProfileActivity. The selected event ID is passed
        // both as "EventID" and as "ContextEventID".
        if (!ESApp.instance.isTabletMode) {
            val intent = Intent(lifecycleActivity, SocialProfileActivity::class.java).apply {
                putExtra("id", id)
                putExtra("UserID", userId)
                putExtra("EventID", selectedEvent.id)
                putExtra("ContextEventID", selectedEvent.id)
            }

            startActivity(intent)
        } else {
            // In tablet mode an existing detail fragment found by tag is updated in place.
            // Otherwise a new one replaces the contents of detailFragmentStub under the same tag,
            // so the next tap finds it.
            val frag = fragmentManager?.findFragmentByTag("SocialProfileFragment") as? SocialProfileFragment

            if (frag == null) {
                val newFrag = SocialProfileFragment()
                val arguments = Bundle().apply {
                    putString("id", id)
                    putString("UserID", userId)
                    putLong("EventID", selectedEvent.id)
                }

                newFrag.arguments = arguments
                val fragmentTransaction = fragmentManager
                    ?.beginTransaction()
                    ?.replace(R.id.detailFragmentStub, newFrag, "SocialProfileFragment")
                fragmentTransaction?.commit()
            } else {
                // setContent is called before loadDetails, because loadDetails must run after the
                // new IDs are in place.
                frag.setContent(id, userId, selectedEvent.id)
                frag.loadDetails()
            }
        }
    }
}
