/*
 * Shows a ranked leaderboard of sessions, exhibitors or contributors, built from a JSON string
 * passed in the fragment arguments. onCreate reads the arguments, and onActivityCreated turns them
 * into an item type and a ranking metric. One of three loaders then parses the JSON, matches each
 * entry against local database rows or event user profiles, and fills a shared list of grouped
 * items in ranking order. LeaderboardAdapter draws that list and writes each row's id into a view
 * tag, which the click listener from onCreateView reads back to open the matching detail or
 * profile screen. Missing, unparsable or empty JSON hides the list and shows the empty view.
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
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.SocialProfileActivity
import com.telrerix.eventsential.databinding.FragmentLeaderboardBinding
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Depends on the arguments "ContentType", "RankingMetric" and "Content"; the first two are plain
 * labels, and the last is the JSON payload.
 */
class LeaderboardFragment : BaseFragment() {

    // Binding
    private var _binding: FragmentLeaderboardBinding? = null
    /**
     * Non-null view of the binding, valid only between onCreateView and onDestroyView; after
     * _binding is cleared this getter throws.
     */
    private val binding get() = _binding!!

    // Fragment intent parameters
    private var intentItemType: String = ""
    /**
     * Label such as "Most Liked", mapped to rankingMetric in onActivityCreated.
     */
    private var intentMetric: String = ""
    /**
     * JSON text with an "items" array for sessions and exhibitors or a "leaders" array for
     * contributors.
     */
    private var content: String? = null

    // Miscellaneous fields
    private var itemType: ItemType? = null
    /**
     * An unmatched metric leaves this null, which gives the first row no header text.
     */
    private var rankingMetric: RankingMetric? = null
    /**
     * Singular event term for sessions or exhibitors, put in place of "[type]" in the header; it
     * stays empty for contributors.
     */
    private var typeLabel: String = ""
    /**
     * One drawable instance shared by every row's arrow, so tinting it once recolors all rows.
     */
    private var disclosureDrawable: Drawable? = null
    /**
     * Backing list handed to the adapter; each loader clears and refills it.
     */
    private val listItems = ArrayList<GroupedListItem<Any>>()
    private var adapter: LeaderboardAdapter? = null
    /**
     * Roles of the current user for the selected event; loadSessions fills it and getView reads it
     * to decide whether a restricted session shows a lock.
     */
    private val userRoles = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            intentItemType = it.getString("ContentType") ?: ""
            intentMetric = it.getString("RankingMetric") ?: ""
            content = it.getString("Content")
        }
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The list is filled later, once onActivityCreated has resolved the item type.
        _binding = FragmentLeaderboardBinding.inflate(inflater, container, false)

        if (itemType != ItemType.UNKNOWN) {
            // itemType is read when a row is tapped, by which time onActivityCreated has set it;
            // the R.id.itemId tag was written by getView.
            binding.listView.setOnItemClickListener { _, view, _, _ ->
                val event = ESApp.instance.selectedEvent ?: return@setOnItemClickListener
                val activity = getLifecycleActivity() ?: return@setOnItemClickListener

                when (itemType) {
                    ItemType.SESSION, ItemType.EXHIBITOR -> {
                        // getView stores a Long id for sessions and exhibitors and a String user
                        // id for contributors, so each cast matches the branch that wrote the tag.
                        val id = view.getTag(R.id.itemId) as Long
                        val intent = if (itemType == ItemType.SESSION) {
                            Intent(activity, SessionDetailActivity::class.java).apply {
                                putExtra("SessionID", id)
                            }
                        } else {
                            Intent(activity, ExhibitorDetailActivity::class.java).apply {
                                putExtra("ExhibitorID", id)
                            }
                        }
                        // Both detail screens receive the event id so they open in the context of
                        // the selected event.
                        intent.putExtra("ContextEventID", event.id)
                        startActivity(intent)
                    }
                    ItemType.CONTRIBUTOR -> {
                        val id = view.getTag(R.id.itemId) as String
                        val intent = Intent(activity, SocialProfileActivity::class.java).apply {
                            putExtra("UserID", id)
                            putExtra("EventID", event.id)
                            putExtra("ContextEventID", event.id)
                        }
                        startActivity(intent)
                    }
                    else -> {}
                }
            }
        }

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = getLifecycleActivity() ?: return
        // Loaded once here and given to each arrow when its view holder is first built.
        disclosureDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure)

        // Only sessions and exhibitors set a type label; the contributor header uses a fixed
        // string instead.
        when (intentItemType) {
            "Session" -> {
                itemType = ItemType.SESSION
                typeLabel = EventTerminologyHelper.getSessionName(activity, EventTerminologyHelper.TerminologyStyle.SINGULAR)
            }
            "Exhibitor" -> {
                itemType = ItemType.EXHIBITOR
                typeLabel = EventTerminologyHelper.getExhibitorName(activity, EventTerminologyHelper.TerminologyStyle.SINGULAR)
            }
            "Contributor" -> itemType = ItemType.CONTRIBUTOR
            else -> {
                Timber.e("Item type was unrecognized: $intentItemType")
                ItemType.UNKNOWN
            }
        }

        rankingMetric = when (intentMetric) {
            "Most Liked" -> RankingMetric.MOST_LIKED
            "Top Contributor" -> RankingMetric.TOP_CONTRIBUTOR
            "Most Discussed" -> RankingMetric.MOST_DISCUSSED
            "Most Selected" -> RankingMetric.MOST_SELECTED
            else -> {
                Timber.e("Ranking metric was unrecognized: $intentMetric")
                null
            }
        }

        // The loaders run only after both itemType and rankingMetric are set, because the adapter
        // reads both when it draws rows.
        when (itemType) {
            ItemType.SESSION -> loadSessions()
            ItemType.EXHIBITOR -> loadExhibitors()
            ItemType.CONTRIBUTOR -> loadContributors()
            else -> showEmpty()
        }
    }

    override fun onResume() {
        super.onResume()
        // brandingColor comes from BaseFragment; applying it here tints the shared arrow drawable
        // again each time the fragment resumes.
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view tree, so binding must not be touched after this point.
        _binding = null
    }

    private fun loadSessions() {
        val activity = getLifecycleActivity() ?: return
        val event = ESApp.instance.selectedEvent ?: return
        // Roles are reloaded for the current event on each load, so the access checks in getView
        // match it.
        userRoles.clear()
        userRoles.addAll(Tools.getUserRoles(event.id))
        val sessionIds = ArrayList<Long>()

        // A null content makes content!! throw; the catch turns that into null like any malformed
        // JSON, and the empty view is shown.
        val sessionsArray = try {
            val jsonObject = JSONObject(content!!)
            jsonObject.optJSONArray("items")
        } catch (e: Exception) {
            Timber.e(e, "Could not parse JSON content")
            null
        }

        if (sessionsArray == null || sessionsArray.length() == 0) {
            showEmpty()
            return
        }

        for (i in 0 until sessionsArray.length()) {
            val sessionObject = sessionsArray.optJSONObject(i) ?: continue
            // optLong yields 0 when "id" is absent, so such an entry looks up id 0.
            sessionIds.add(sessionObject.optLong("id"))
        }

        // The query returns rows in database order, so the loop below rebuilds the ranking from
        // sessionIds.
        val sessions = ESApp.instance.daoSession.sessionDao.queryBuilder()
            .where(SessionDao.Properties.EventId.eq(event.id), SessionDao.Properties.Id.`in`(sessionIds))
            .list()

        listItems.clear()
        // Position counts only the sessions that were found in the database
        var index = 0
        // For JSON ids [5, 9, 7] with 9 absent from the database, session 5 becomes
        // ONLY_ITEM_IN_GROUP and 7 becomes FIRST_IN_GROUP. The top entry therefore stands in its
        // own group and the rest form a second group.
        sessionIds.forEach { sessionId ->
            sessions.firstOrNull { it.id == sessionId }?.let { session ->
                when (index) {
                    0 -> listItems.add(GroupedListItem(GroupedListItemType.ONLY_ITEM_IN_GROUP, session))
                    1 -> listItems.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, session))
                    else -> listItems.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, session))
                }
                index++
            }
        }
        // Runs once the list is complete, so it sees the final type of every row.
        Tools.terminatePreviousGroupIfNecessary(listItems)

        // Each load creates a new adapter over listItems instead of notifying an existing one.
        adapter = LeaderboardAdapter(activity, R.layout.listitem_leaderboard, listItems)
        binding.listView.adapter = adapter
    }

    private fun loadExhibitors() {
        val activity = getLifecycleActivity() ?: return
        val event = ESApp.instance.selectedEvent ?: return
        val exhibitorIds = ArrayList<Long>()

        // Parsed the same way as the session payload, from the "items" array.
        val exhibitorsArray = try {
            val jsonObject = JSONObject(content!!)
            jsonObject.optJSONArray("items")
        } catch (e: Exception) {
            Timber.e(e, "Could not parse JSON content")
            null
        }

        if (exhibitorsArray == null || exhibitorsArray.length() == 0) {
            showEmpty()
        } else {
            for (i in 0 until exhibitorsArray.length()) {
                val exhibitorObject = exhibitorsArray.optJSONObject(i) ?: continue
                exhibitorIds.add(exhibitorObject.optLong("id"))
            }
        }

        // Filtered by the selected event and the collected ids, then reordered below by JSON
        // position.
        val exhibitors = ESApp.instance.daoSession.exhibitorDao.queryBuilder()
            .where(ExhibitorDao.Properties.EventId.eq(event.id), ExhibitorDao.Properties.Id.`in`(exhibitorIds))
            .list()

        listItems.clear()
        // Position counts only the exhibitors that were found in the database
        var index = 0
        exhibitorIds.forEach { exhibitorId ->
            exhibitors.firstOrNull { it.id == exhibitorId }?.let { exhibitor ->
                when (index) {
                    0 -> listItems.add(GroupedListItem(GroupedListItemType.ONLY_ITEM_IN_GROUP, exhibitor))
                    1 -> listItems.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, exhibitor))
                    else -> listItems.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, exhibitor))
                }
                index++
            }
        }
        Tools.terminatePreviousGroupIfNecessary(listItems)

        adapter = LeaderboardAdapter(activity, R.layout.listitem_leaderboard, listItems)
        binding.listView.adapter = adapter
    }

    private fun loadContributors() {
        val activity = getLifecycleActivity() ?: return
        val event = ESApp.instance.selectedEvent ?: return
        // Ids are gathered so all profiles can be fetched in one lookup.
        val userIds = ArrayList<String>()
        val contributors = ArrayList<LeaderboardContributor>()

        val contributorsArray = try {
            val jsonObject = JSONObject(content!!)
            jsonObject.optJSONArray("leaders")
        } catch (e: Exception) {
            Timber.e(e, "Could not parse JSON content")
            null
        }

        if (contributorsArray == null || contributorsArray.length() == 0) {
            showEmpty()
        } else {
            for (i in 0 until contributorsArray.length()) {
                val contributorObject = contributorsArray.optJSONObject(i) ?: continue
                // Entries without a "poster" object are skipped; optString gives an empty string
                // for a missing "userID".
                val posterObject = contributorObject.optJSONObject("poster") ?: continue
                val userId = posterObject.optString("userID")
                userIds.add(userId)
                // optInt yields 0 when "score" is missing.
                val score = contributorObject.optInt("score")
                contributors.add(LeaderboardContributor(userId, null, score))
            }
        }

        // Returns profiles keyed by user id; contributors with no entry are left out of the list.
        val userProfilesMap = Tools.locateEventUserProfilesMap(ESApp.instance.daoSession, event.id, userIds)

        listItems.clear()
        // Position follows the rows already added, so contributors skipped below for lack of a
        // profile do not advance it.
        contributors.forEachIndexed { index, contributor ->
            if (userProfilesMap.containsKey(contributor.userId)) {
                contributor.profile = userProfilesMap[contributor.userId]
                // For leaders A, B and C with no profile for A, B becomes ONLY_ITEM_IN_GROUP and C
                // becomes FIRST_IN_GROUP.
                when (listItems.size) {
                    0 -> listItems.add(GroupedListItem(GroupedListItemType.ONLY_ITEM_IN_GROUP, contributor))
                    1 -> listItems.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, contributor))
                    else -> listItems.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, contributor))
                }
            }
        }
        Tools.terminatePreviousGroupIfNecessary(listItems)

        adapter = LeaderboardAdapter(activity, R.layout.listitem_leaderboard, listItems)
        binding.listView.adapter = adapter
    }

    /**
     * An inner class, so it reads the fragment's itemType, rankingMetric, typeLabel, userRoles and
     * disclosureDrawable directly.
     */
    private inner class LeaderboardAdapter(
        private val ctx: Context,
        private val resource: Int,
        items: ArrayList<GroupedListItem<Any>>
    ) : ArrayAdapter<GroupedListItem<Any>>(ctx, resource, items) {

        private val inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Reused across getView calls and emptied at the start of each one.
         */
        private val sb = StringBuilder()

        private val dfDate: DateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
        private val dfTime: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        /**
         * The "E" pattern gives the abbreviated day name in the device locale.
         */
        private val dfDayOfWeek: DateFormat = SimpleDateFormat("E", Locale.getDefault())

        init {
            // When the selected event has a time zone, all three formats use it, so session times
            // read in the event's zone; otherwise the device default applies.
            ESApp.instance.selectedEvent?.timeZone?.let {
                dfDate.timeZone = it
                dfTime.timeZone = it
                dfDayOfWeek.timeZone = it
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A null item yields a blank placeholder view.
            val listItem = getItem(position) ?: return RelativeLayout(ctx)
            sb.setLength(0)

            val rowView: RelativeLayout = if (convertView == null) {
                RelativeLayout(ctx).apply {
                    inflater.inflate(resource, this, true)
                }
            } else {
                // A recycled view that is not a RelativeLayout is not reused; an empty layout is
                // returned instead.
                convertView as? RelativeLayout ?: return RelativeLayout(ctx)
            }

            val leaderboardItem: Any
            var session: Session? = null
            var exhibitor: Exhibitor? = null
            var contributor: LeaderboardContributor? = null
            try {
                // The cast must match itemType. A mismatch, or an UNKNOWN or null type, is logged
                // and the row is returned unfilled.
                when (itemType) {
                    ItemType.SESSION -> {
                        leaderboardItem = listItem.item as Session
                        session = leaderboardItem
                    }
                    ItemType.EXHIBITOR -> {
                        leaderboardItem = listItem.item as Exhibitor
                        exhibitor = leaderboardItem
                    }
                    ItemType.CONTRIBUTOR -> {
                        leaderboardItem = listItem.item as LeaderboardContributor
                        contributor = leaderboardItem
                    }
                    else -> throw IllegalArgumentException("Item was not a recognized type.")
                }
            } catch (e: Exception) {
                Timber.e(e, "Exception while trying to cast leaderboard item")
                return rowView
            }

            // The holder is cached on the row under R.id.viewHolder, so the findViewById calls run
            // only when a row is first built.
            val holder: LeaderboardViewHolder =
                if (rowView.getTag(R.id.viewHolder) != null) {
                    rowView.getTag(R.id.viewHolder) as LeaderboardViewHolder
                } else {
                    val title = rowView.findViewById<TextView>(R.id.title)
                    val subtitle1 = rowView.findViewById<TextView>(R.id.subtitle1)
                    val subtitle2 = rowView.findViewById<TextView>(R.id.subtitle2)
                    val arrow = rowView.findViewById<ImageView>(R.id.disclosure)
                    // Set only when the row is created; recycled rows keep the same shared
                    // drawable.
                    arrow.setImageDrawable(disclosureDrawable)
                    val lock = rowView.findViewById<ImageView>(R.id.lock)
                    val backgroundTop = rowView.findViewById<View>(R.id.backgroundTop)
                    val backgroundBottom = rowView.findViewById<View>(R.id.backgroundBottom)
                    val divider = rowView.findViewById<View>(R.id.divider)
                    val sectionHeader = rowView.findViewById<TextView>(R.id.sectionHeader)
                    val topPadding = rowView.findViewById<View>(R.id.topPadding)

                    LeaderboardViewHolder(
                        title, subtitle1, subtitle2, arrow, lock,
                        backgroundTop, backgroundBottom, divider, sectionHeader, topPadding
                    ).also { rowView.setTag(R.id.viewHolder, it) }
                }

            // Backgrounds, divider and padding follow the group type chosen by the loaders.
            Tools.setGroupedListItemViews(
                listItem.type,
                holder.backgroundTop,
                holder.backgroundBottom,
                holder.divider,
                holder.topPadding
            )

            // Only the first row carries the header that names the metric; every other row hides
            // it, which also clears a header left on a recycled row.
            if (position == 0) {
                val sectionHeaderText = when (rankingMetric) {
                    RankingMetric.MOST_SELECTED -> getString(R.string.LeaderboardMostSelected).replace("[type]", typeLabel)
                    RankingMetric.MOST_DISCUSSED -> getString(R.string.LeaderboardMostDiscussed).replace("[type]", typeLabel)
                    RankingMetric.MOST_LIKED -> getString(R.string.LeaderboardMostLiked).replace("[type]", typeLabel)
                    RankingMetric.TOP_CONTRIBUTOR -> getString(R.string.LeaderboardTopContributor)
                    else -> null
                }
                Extensions.showText(holder.sectionHeader, sectionHeaderText)
            } else {
                Extensions.hide(holder.sectionHeader)
            }

            if (session != null) {
                holder.title.text = session.name
                // Joins day name, short date, start time, an en dash entity and end time; the
                // entity is why the text goes through fromHtml.
                sb.append(dfDayOfWeek.format(session.startTime)).append(" ")
                    .append(dfDate.format(session.startTime)).append(" ")
                    .append(dfTime.format(session.startTime))
                    .append(" &ndash; ")
                    .append(dfTime.format(session.endTime))
                Extensions.showText(holder.subtitle1, Tools.fromHtml(sb.toString()))
                Extensions.showText(holder.subtitle2, session.location)

                // Restricted sessions are accessible only if the user holds one of the required roles
                var hasAccess = true
                // Blank visibility, or "Visible" in any case, means open access. Otherwise
                // accessRequirements is read as a JSON array of role names. An empty array keeps
                // access open, and a non-empty one grants access only if userRoles holds a listed
                // role. If the text does not parse as an array, the error is logged and access
                // stays open.
                if (!session.visibility.isNullOrBlank() && !session.visibility.equals("Visible", ignoreCase = true)) {
                    try {
                        val requiredRoles = JSONArray(session.accessRequirements)
                        if (requiredRoles.length() > 0) {
                            hasAccess = false
                            for (index in 0 until requiredRoles.length()) {
                                val role = Tools.optString(requiredRoles, index)
                                if (userRoles.contains(role)) {
                                    hasAccess = true
                                    break
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to check user roles against restricted item ${session.name}")
                    }
                }

                // Exactly one of arrow and lock is shown, depending on access.
                if (hasAccess) {
                    Extensions.show(holder.arrow)
                    Extensions.makeInvisible(holder.lock)
                } else {
                    Extensions.makeInvisible(holder.arrow)
                    Extensions.show(holder.lock)
                }

                // Read back by the click listener set in onCreateView.
                rowView.setTag(R.id.itemId, session.id)
            } else if (exhibitor != null) {
                holder.title.text = exhibitor.name
                // A booth stored as the text "null" counts as missing, so the subtitle is hidden.
                if (!exhibitor.booth.isNullOrBlank() && exhibitor.booth != "null") {
                    // Fills two placeholders: the event's term for booth and the booth number.
                    val booth = getString(R.string.ExhibitorBooth).replace(
                        "[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(ESApp.instance)
                    ).replace("[boothNumber]", exhibitor.booth)
                    Extensions.showText(holder.subtitle1, booth)
                } else {
                    Extensions.hide(holder.subtitle1)
                }
                Extensions.hide(holder.subtitle2)

                rowView.setTag(R.id.itemId, exhibitor.id)
            } else if (contributor != null) {
                // Without a profile, the title falls back to a fixed unknown-item string.
                if (contributor.profile?.profile != null) {
                    Extensions.showText(holder.title, "${contributor.profile?.profile?.givenName} ${contributor.profile?.profile?.familyName}")
                } else {
                    Extensions.showText(holder.title, getString(R.string.LeaderboardUnknownItem))
                }
                // "[n]" is replaced with the contributor's score taken from the JSON.
                val text = getString(R.string.LeaderboardScoreLikes).replace("[n]", contributor.score.toString())
                Extensions.showText(holder.subtitle1, text)
                Extensions.hide(holder.subtitle2)

                // The user id is a String, matching the cast in the contributor click branch.
                rowView.setTag(R.id.itemId, contributor.userId)
            }

            return rowView
        }
    }

    /**
     * Called for an unknown type and for missing, unparsable or empty JSON.
     */
    private fun showEmpty() {
        Extensions.hide(binding.listView)
        Extensions.show(binding.noItems)
    }

    // Enumerations
    private enum class ItemType {
        SESSION, EXHIBITOR, CONTRIBUTOR, UNKNOWN
    }

    private enum class RankingMetric {
        MOST_SELECTED, MOST_DISCUSSED, MOST_LIKED, TOP_CONTRIBUTOR
    }

    // Nested classes
    private class LeaderboardViewHolder(
        val title: TextView,
        val subtitle1: TextView,
        val subtitle2: TextView,
        val arrow: ImageView,
        val lock: ImageView,
        val backgroundTop: View,
        val backgroundBottom: View,
        val divider: View,
        val sectionHeader: TextView,
        val topPadding: View
    )

    /**
     * profile starts null and is set in loadContributors only when a matching profile is found.
     */
    private inner class LeaderboardContributor(
        var userId: String,
        var profile: EventUserProfile?,
        var score: Int
    )
}
