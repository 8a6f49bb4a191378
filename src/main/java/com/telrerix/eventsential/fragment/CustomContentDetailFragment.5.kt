package com.telrerix.eventsential.fragment

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.NavMenuItem
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import org.greenrobot.greendao.query.Query
import org.json.JSONArray
import timber.log.Timber

class CustomContentDetailFragment : ContentDetailFragment() {
    private val userRoles = HashSet<String>()

    private var defaultTimeZone: TimeZone? = null
    private var overrideTimeZone: TimeZone? = null

    private var disclosureArrow: Drawable? = null
    private var parentSessionSelected: Drawable? = null
    private var parentSessionUnselected: Drawable? = null
    private var sessionSelected: Drawable? = null
    private var sessionUnselected: Drawable? = null
    private var lockSelected: Drawable? = null
    private var lockUnselected: Drawable? = null

    private var relatedItems: HashMap<Long?, String?>? = null
    private var hasPopulatedRelatedItems = false

    private val dfDayOfWeek: SimpleDateFormat
    private val childSessionsLabel: String
    private val childSessionsLabelLowercase: String
    private var qryChildSessions: Query<Session>? = null

    private fun loadRelatedSessions() {
        val activity = lifecycleActivity ?: return
        // The section is hidden before any early return, so every exit path below leaves it hidden
        // until rows are ready.
        Extensions.hide(binding.sessionsHeader)
        Extensions.hide(binding.sessionsItemsContainer)

        val selectedEvent = ESApp.instance.selectedEvent ?: return

        //Ensure the item is valid and grab it
        val item = item
        if (item == null || item.relatedItemIds?.isBlank() ?: true) return

        //Build the related items lookup once
        if (!hasPopulatedRelatedItems) populateRelatedItemsLookup()

        //Ensure related items are found
        val relatedItems = relatedItems
        if (relatedItems == null || relatedItems.isEmpty()) return

        //Fetch all Sessions that are related
        val allRelatedSessions: List<Session>? = ESApp.instance.daoSession.sessionDao.queryBuilder()
                .where(
                        SessionDao.Properties.Id.`in`(relatedItems.filterValues { c -> "Session" == c }.keys),
                        SessionDao.Properties.IsActive.eq(true))
                .orderAsc(SessionDao.Properties.StartTime)
                .list()

        //If no related sessions, we have nothing further to do here
        if (allRelatedSessions == null || allRelatedSessions.isEmpty()) return
        // (Just save the inflater here while a valid activity is confirmed.)
        val inflater: LayoutInflater
        // If the activity has gone by this point, nothing is inflated and the section stays
        // hidden.
        val inflaterServ = lifecycleActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
        inflater = inflaterServ
        val replacementText = resources.getString(R.string.RelatedSessionsHeader)
        Extensions.showText(binding.sessionsHeader, replacementText
                .replace("[Sessions]", EventTerminologyHelper.getSessionName(ESApp.instance,
                        EventTerminologyHelper.TerminologyStyle.COLLECTIVE)))
        Extensions.show(binding.sessionsItemsContainer)
        // Clearing first keeps a repeated load from duplicating rows.
        binding.sessionsItemsContainer.removeAllViews()
        // Want to get the updated menu title for the schedule item
        val tmpItem: NavMenuItem? = ESApp.instance.daoSession.navMenuItemDao.queryBuilder()
                .where(NavMenuItemDao.Properties.EventId.eq(ESApp.instance.selectedEvent?.id ?: 0),
                        NavMenuItemDao.Properties.Href.eq("screen://schedule"))
                .unique()
        // When the event has a schedule menu entry, its title replaces the header text set just
        // above.
        if (null != tmpItem) {
            val tmpText = tmpItem.title
            binding.sessionsHeader.setText(tmpText)
        }
        //Set up the date and time formats in the event's time zone
        val dfTime = SimpleDateFormat("EEE d MMM", Locale.getDefault())
        val dfDate = SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault())
        val tfTime = DateFormat.getTimeInstance(DateFormat.SHORT)
        // The override zone wins over the default. One of the two must be set, because tz!! throws
        // otherwise.
        var tz = overrideTimeZone
        if (tz == null) tz = defaultTimeZone
        Timber.v("Time zone for related sessions: " + tz!!.displayName)
        dfTime.timeZone = tz
        dfDate.timeZone = tz
        tfTime.timeZone = tz
        //Grab parent session names in one query
        val parentSessionNames = LongSparseArray<String?>()
        // Parent names are fetched in one query for the whole list rather than once per row. Only
        // active parents of the selected event are found.
        val parentSessionIds = allRelatedSessions.map { it.parentSessionId }.toHashSet()
        ESApp.instance.daoSession.sessionDao.queryBuilder()
                .where(SessionDao.Properties.EventId.eq(selectedEvent.id),
                        SessionDao.Properties.IsActive.eq(true),
                        SessionDao.Properties.Id.`in`(parentSessionIds))
                .list()
                .map { s -> Pair(s.id, s.name) }
                .forEach { (key, value) -> parentSessionNames.put(key, value) }

        //Collect featured items
        val featuredSessions = getFeaturedSessions(allRelatedSessions)
        // Each row is built inside its own try, so one failing session is logged and skipped while
        // the others are still added.
        for (currentSession in allRelatedSessions) {
            try {
                //Work out whether the session is listed and whether the user may open it
                var hasAccess = true
                var isVisible = true
                // Rows are listed and openable unless visibility is set to something other than
                // "Visible" (any case) and access requirements are present. A requirements array
                // that parses but is empty leaves both flags true.
                if (!currentSession.visibility.isNullOrBlank()
                        && !currentSession.visibility.equals(VISIBILITY_VISIBLE, ignoreCase = true)
                        && !currentSession.accessRequirements.isNullOrBlank()) {
                    try {
                        val requiredRoles = JSONArray(currentSession.accessRequirements)
                        if (requiredRoles.length() > 0) {
                            // A non-empty role list locks the row. It stays listed unless
                            // visibility is "Hidden" (any case), and any one role the user holds
                            // unlocks and lists it.
                            hasAccess = false
                            isVisible = !currentSession.visibility.equals(VISIBILITY_HIDDEN, ignoreCase = true)
                            for (i in 0 until requiredRoles.length()) {
                                val role = Tools.optString(requiredRoles, i)
                                if (userRoles.contains(role)) {
                                    hasAccess = true
                                    // A matching role also lists hidden sessions
                                    isVisible = true
                                    break
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to check user roles against restricted item " + currentSession
                                        .name)
                    }
                }
                // Locked but listed rows are still built. The click handler receives hasAccess and
                // decides what a locked tap does.
                if (!isVisible) continue

                //Inflate view instance
                val inflatedView = inflater.inflate(
                        R.layout.listitem_related_session,
                        binding.sessionsItemsContainer, false) as RelativeLayout

                //Assign views to variables
                val sessionToggle = inflatedView.findViewById<ImageView>(R.id.sessionToggle)
                val locked = inflatedView.findViewById<ImageView>(R.id.lock)
                val scheduleItemName = inflatedView.findViewById<TextView>(R.id.sessionName)
                val timeText = inflatedView.findViewById<TextView>(R.id.sessionDate)
                val locationText = inflatedView.findViewById<TextView>(R.id.sessionLocation)
                val relationshipText = inflatedView.findViewById<TextView>(R.id.sessionRelationship)
                val childSessionCount = inflatedView.findViewById<TextView>(R.id.childSessionCount)
                val featuredLabel = inflatedView.findViewById<TextView>(R.id.featured)
                val disclosure = inflatedView.findViewById<ImageView>(R.id.disclosure)
                inflatedView.isFocusable = true

                //Add info to item where it will be needed
                inflatedView.setTag(R.id.scheduleListItemId, currentSession.id)

                //Assign click handler to row to go to the session
                inflatedView.setOnClickListener { relatedSessionSelected(hasAccess, this@CustomContentDetailFragment, currentSession, selectedEvent) }
                //Set schedule item name
                val itemName = currentSession.name
                var isParent = false
                //Set image for toggle
                if (PARENT == currentSession.relationshipType) {
                    isParent = true
                    // An interestLevel of 1 marks the session as selected. Null or any other value
                    // shows the unselected icons.
                    if (currentSession.interestLevel != null && currentSession.interestLevel == 1) {
                        sessionToggle.setImageDrawable(parentSessionSelected)
                        // Setting lock selected icon only applied when hasAccess is false
                        if (!hasAccess) locked.setImageDrawable(lockSelected)
                    } else {
                        sessionToggle.setImageDrawable(parentSessionUnselected)
                        // Setting lock unSelected icon only applied when hasAccess is false
                        if (!hasAccess) locked.setImageDrawable(lockUnselected)
                    }
                } else {
                    if (currentSession.interestLevel != null && currentSession.interestLevel == 1) {
                        sessionToggle.setImageDrawable(sessionSelected)
                        // Setting lock selected icon only applied when hasAccess is false
                        if (!hasAccess) locked.setImageDrawable(lockSelected)
                    } else {
                        sessionToggle.setImageDrawable(sessionUnselected)
                        // Setting lock unSelected icon only applied when hasAccess is false
                        if (!hasAccess) locked.setImageDrawable(lockUnselected)
                    }
                }
                Extensions.showIfNot(locked, hasAccess)
                //Tags for fancy UI interaction
                sessionToggle.setTag(R.id.scheduleListItemId, currentSession.id)
                // The toggle handlers read the session id and current interest level from these
                // tags.
                sessionToggle.setTag(R.id.scheduleListItemIsSelected, currentSession.interestLevel)
                if (PARENT == currentSession.relationshipType) {
                    sessionToggle.setOnClickListener { handleParentSessionSelection(this@CustomContentDetailFragment, itemName, it!!) }
                } else sessionToggle.setOnClickListener { handleChildSessionSelection(this@CustomContentDetailFragment, it!!) }
                //Set schedule item name
                scheduleItemName.text = currentSession.name
                //Set schedule item time text
                val fromTime = currentSession.startTime
                val toTime = currentSession.endTime
                // The end time is formatted without a date, so a session ending on a later day
                // shows only its end time. The &ndash; entity is why the text goes through
                // Tools.fromHtml. With dfTime, "Tue 4 Mar" sits between the day-of-week text and
                // the times.
                timeText.text = Tools.fromHtml(
                        dfDayOfWeek.format(fromTime) + " " + dfTime.format(fromTime) + " " +
                                tfTime.format(fromTime) + " &ndash; " +
                                tfTime.format(toTime))

                //Set location text
                if (null != currentSession.location && ("null" != currentSession.location)) {
                    locationText.text = currentSession.location
                    Extensions.show(locationText)
                } else Extensions.hide(locationText)
                //Show and populate featured label text as well as adjust colors
                if (featuredSessions.containsKey(currentSession.id)) {
                    Extensions.show(featuredLabel)
                    featuredLabel.text = featuredSessions[currentSession.id]
                    featuredLabel.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                    featuredLabel.setTextColor(brandingColor)
                } else Extensions.hide(featuredLabel)
                //Setting the relationship label
                if (isParent) {
                    Extensions.showText(relationshipText, childSessionsLabel)
                    relationshipText.setTextColor(brandingColor)
                } else if (CHILD == currentSession.relationshipType) {
                    val parentSessionId = currentSession.parentSessionId
                    val parentSessionName = parentSessionNames[parentSessionId]
                    // If the parent is not found (inactive or in another event), the relationship
                    // label is left unchanged.
                    if (!parentSessionName.isNullOrBlank()) {
                        Extensions.showText(relationshipText, resources
                                .getString(R.string.ParentSessionIdentifier)
                                .replace("[parentSessionName]", parentSessionName))
                        relationshipText.setTextColor(ContextCompat.getColor(activity, R.color.MaterialSecondaryTextColor))
                    }
                }
                //If the related session has child session(s), they should be identified and displayed
                if (isParent) {
                    // The shared query is rebound to this parent's id on every row. If it is null,
                    // the count reads 0 of 0.
                    qryChildSessions?.setParameter(0, currentSession.id)
                    val childSessions: List<Session> = qryChildSessions?.list()
                            ?.let { Tools.removeHidden(it, userRoles) } ?: ArrayList()
                    val interestedChildSessions = childSessions.filter { s -> 1 == s.interestLevel }
                    val selectedChildrenCount = interestedChildSessions.size
                    Extensions.show(childSessionCount)
                    val txt = resources.getString(R.string.ChildSessionsSelected)
                    childSessionCount.text = txt.replace("[selectedChildrenCount]", selectedChildrenCount
                            .toString()).replace("[totalChildrenCount]", childSessions.size.toString())
                            .replace("[sub-sessions]", childSessionsLabelLowercase)
                } else {
                    Extensions.hide(childSessionCount)
                }
                //This icon will always be shown for any potential on-tap operations
                disclosure.setImageDrawable(disclosureArrow)

                //Add the newly assembled view to its holder
                binding.sessionsItemsContainer.addView(inflatedView)
            } catch (e: Exception) {
                Timber.e(e, "Failed to add related session")
            }
        }
        // Dividers are configured only after every row has been added.
        Extensions.configureDividers(binding.sessionsItemsContainer)
    }

    /**
     * Relationship types are compared case-sensitively, while visibility values are compared
     * ignoring case.
     */
    companion object {
        // Values of the session relationship type field
        private const val CHILD = "Child"
        private const val PARENT = "Parent"

        private const val VISIBILITY_HIDDEN = "Hidden"
        private const val VISIBILITY_VISIBLE = "Visible"
    }
}
