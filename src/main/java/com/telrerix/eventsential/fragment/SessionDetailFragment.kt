/*
 * Shows one session of the selected event (time, location, tags, video, parent and child sessions,
 * handouts, speakers, exhibitors, notes and post counts) and lets the user toggle schedule and
 * exhibitor flags and share the session. The session id comes from the arguments or from
 * setSessionId, and the Session row is loaded lazily from the DAO and cached until refreshSession
 * or setSessionId clears it. onResume tints drawables with brandingColor, reloads the session and
 * calls loadDetails, which rebuilds every section from the database. onPause saves edited notes
 * and unregisters the broadcast receiver that reruns loadDetails after a successful schedule
 * update.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccountLoginMagicLinkActivity
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.NoteEntryActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.SpeakerDetailActivity
import com.telrerix.eventsential.activity.TimelineActivity
import com.telrerix.eventsential.activity.TimelinePostComposeActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.FragmentSessiondetailBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.SessionExporter
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.HandoutDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.SessionExhibitorDao
import com.telrerix.eventsential.greendao.dao.SessionSpeakerDao
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.greendao.dao.SpeakerDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.EventTerminologyHelper.TerminologyStyle
import com.telrerix.eventsential.util.EventTerminologyHelper.getExhibitorName
import com.telrerix.eventsential.util.EventTerminologyHelper.getExhibitorPropertyBooth
import com.telrerix.eventsential.util.EventTerminologyHelper.getResourceName
import com.telrerix.eventsential.util.EventTerminologyHelper.getSessionName
import com.telrerix.eventsential.util.EventTerminologyHelper.getSpeakerName
import com.telrerix.eventsential.util.Extensions.configureDividers
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.isVisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showIfNot
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.toggleVisibility
import com.telrerix.eventsential.util.Tools
import com.telrerix.eventsential.util.Tools.appendGatewayToken
import com.telrerix.eventsential.util.Tools.fromHtml
import com.telrerix.eventsential.util.Tools.getEventDisplayTimezone
import com.telrerix.eventsential.util.Tools.getTimeZoneLabel
import com.telrerix.eventsential.util.Tools.optString
import com.telrerix.eventsential.util.Tools.removeHidden
import com.telrerix.eventsential.util.Tools.trim

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TreeMap

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Every view access goes through binding, which throws when the view is absent, so methods that
 * touch views may only run between onCreateView and onDestroyView.
 */
class SessionDetailFragment : ContentDetailFragment() {

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause; receiverRegistered
     * keeps onPause from unregistering when onResume returned early before registering, for
     * example when no event was selected.
     */
    private lateinit var receiver: ScheduleUpdateReceiver
    private var receiverRegistered = false
    /**
     * Set in onCreateView and cleared in onDestroyView; it stays null when onCreateView received a
     * null container and returned a bare placeholder View instead of inflating the layout.
     */
    private var _binding: FragmentSessiondetailBinding? = null
    private val binding get() = _binding!!

    /**
     * Zero means no session; saveNotesIfNecessary and the schedule receiver skip their work while
     * it is zero, and a missing "SessionID" argument leaves it at zero.
     */
    private var sessionId: Long = 0
    private var _session: Session? = null
    /**
     * Loads the row by sessionId on the first read after _session is cleared and caches it; if the
     * DAO finds no row the null is not cached, so every later read queries again.
     */
    private val session: Session?
        get() {
            if (_session == null) {
                _session = ESApp.instance.daoSession.sessionDao.load(sessionId)
            }
            return _session
        }

    /**
     * Pair used by the main toggle and child rows for sessions without children; onResume tints
     * only the selected one with brandingColor.
     */
    private var selected: Drawable? = null
    private var unselected: Drawable? = null

    /**
     * Small icons for the select-all-children control, swapped by
     * updateChildSessionsSelectAllButton.
     */
    private var smallSelected: Drawable? = null
    private var smallUnselected: Drawable? = null

    /**
     * Icons for the main toggle when the session has visible child sessions.
     */
    private var parentSelected: Drawable? = null
    private var parentUnselected: Drawable? = null

    /**
     * Lock icons for locked child rows, tinted to match each row's selection state.
     */
    private var lockSelected: Drawable? = null
    private var lockUnselected: Drawable? = null

    /**
     * Evaluated once when the fragment object is constructed, from the application instance rather
     * than a view context, and reused for the child header and the add or remove dialog text.
     */
    private val childSessionsLabelText = EventTerminologyHelper.getSubSessionNameCollective(ESApp.instance)

    /**
     * One drawable per exhibitor interest level: 1 selected, 2 visited, anything else unselected.
     */
    private var exhibitorSelected: Drawable? = null
    private var exhibitorUnselected: Drawable? = null
    private var exhibitorVisited: Drawable? = null

    /**
     * Compound drawables for the posts link and the compose button, tinted in onResume.
     */
    private var posts: Drawable? = null
    private var postCompose: Drawable? = null

    private var disclosureArrow: Drawable? = null

    /**
     * Saved from onCreateOptionsMenu so the access-denied branch of loadDetails can clear the
     * share items.
     */
    private var menu: Menu? = null

    /**
     * Checked by the post button; a null record or one that is not approved leads to the approval
     * prompt for a logged-in user.
     */
    private var socialParticipation: SocialParticipation? = null
    /**
     * -1 means no server count has arrived for the current session, so refreshSocialStats falls
     * back to counting local posts; setSessionId resets it to -1.
     */
    private var socialPosts: Int = -1

    /**
     * Set by the notes TextWatcher; saveNotesIfNecessary writes only while it is set and clears it
     * afterwards, and loadDetails leaves inline notes text alone while it is set.
     */
    private var userHasChangedNotes = false

    /**
     * Cleared and refilled at the start of each loadDetails, then matched against the JSON
     * requirement arrays of the session, its parent and its children.
     */
    private val userRoles = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bundle.getLong returns 0 for a missing key, which leaves the fragment without a session.
        val arguments = arguments
        if (arguments != null) {
            sessionId = arguments.getLong("SessionID")
        }

        receiver = ScheduleUpdateReceiver()
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container nothing is inflated and _binding stays null.
        if (container == null) {
            return View(lifecycleActivity)
        }

        _binding = FragmentSessiondetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Drawables are loaded here, once per activity creation, and tinted later in onResume
        // because brandingColor is applied there.
        val activity = lifecycleActivity ?: return
        unselected = AppCompatResources.getDrawable(activity, R.drawable.schedule_unselected_selector)
        selected = AppCompatResources.getDrawable(activity, R.drawable.schedule_selected_selector)

        parentUnselected = AppCompatResources.getDrawable(activity, R.drawable.parent_session_unselected)
        parentSelected = AppCompatResources.getDrawable(activity, R.drawable.parent_session_selected)

        // Both lock drawables come from the same resource; mutate gives each its own state, so the
        // two different color filters set in onResume do not overwrite each other.
        lockUnselected = AppCompatResources.getDrawable(activity, R.drawable.ic_menu_locked)?.mutate()
        lockSelected = AppCompatResources.getDrawable(activity, R.drawable.ic_menu_locked)?.mutate()

        smallSelected = AppCompatResources.getDrawable(activity, R.drawable.schedule_selected_selector_small)
        smallUnselected = AppCompatResources.getDrawable(activity, R.drawable.schedule_unselected_selector_small)

        exhibitorUnselected = AppCompatResources.getDrawable(activity, R.drawable.exhibitor_unselected)
        exhibitorSelected = AppCompatResources.getDrawable(activity, R.drawable.exhibitor_selected)
        exhibitorVisited = AppCompatResources.getDrawable(activity, R.drawable.exhibitor_visited)

        disclosureArrow = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure)

        posts = AppCompatResources.getDrawable(activity, R.drawable.cus_conversation)
        postCompose = AppCompatResources.getDrawable(activity, R.drawable.cus_compose)

        // EventItemID limits the timeline to posts about this session.
        binding.postsLink.setOnClickListener {
            val postsIntent = Intent(activity, TimelineActivity::class.java)
            postsIntent.putExtra("EventItemID", sessionId)
            startActivity(postsIntent)
        }

        // Three outcomes: a logged-out user goes to login with a TimelinePost message and the
        // event id, a logged-in user without an approved participation record gets the approval
        // prompt, and only an approved user reaches the composer.
        binding.postButton.setOnClickListener {
            if (!ESAccountManager.isLoggedIn(activity)) {
                val currentEvent = ESApp.instance.selectedEvent ?: return@setOnClickListener
                val loginIntent = Intent(activity, AccountLoginMagicLinkActivity::class.java)
                loginIntent.putExtra("LoginMessage", "TimelinePost")
                loginIntent.putExtra("EventID", currentEvent.id)
                startActivity(loginIntent)
            } else if (socialParticipation?.isApproved != true) {
                displayApprovalPrompt()
            } else {
                val postIntent = Intent(activity, TimelinePostComposeActivity::class.java)
                postIntent.putExtra("EventItemID", sessionId)
                startActivity(postIntent)
            }
        }

        // Any change to the inline notes field marks them as edited so onPause or setSessionId
        // persist them.
        binding.notes.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {
                // Intentionally left blank
            }

            override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
                userHasChangedNotes = true
            }

            override fun afterTextChanged(editable: Editable) {
                // Intentionally left blank
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Returning here skips registration, which is why receiverRegistered exists.
        val activity = lifecycleActivity ?: return
        val currentEvent = ESApp.instance.selectedEvent ?: return

        activity.registerReceiver(receiver, IntentFilter("RD_Palermo_ScheduleUpdated"))
        receiverRegistered = true

        try {
            // unique throws when more than one participation row matches the event; the catch then
            // treats the user as having no record.
            socialParticipation = ESApp.instance.daoSession.socialParticipationDao.queryBuilder()
                .where(SocialParticipationDao.Properties.EventId.eq(currentEvent.id))
                .unique()
        } catch (exception: Exception) {
            Timber.e("Social participation record was not unique!")
            socialParticipation = null
        }

        // Filters are reapplied on every resume so drawables pick up the current brandingColor.
        selected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        parentSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        lockUnselected?.setColorFilter(
            ContextCompat.getColor(activity, R.color.DefaultAgendaToggleColor),
            PorterDuff.Mode.SRC_ATOP
        )
        lockSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        smallSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        exhibitorSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        posts?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        binding.postsLink.setCompoundDrawablesWithIntrinsicBounds(posts, null, null, null)
        binding.postsLink.setTextColor(brandingColor)

        postCompose?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        binding.postButton.setCompoundDrawablesWithIntrinsicBounds(postCompose, null, null, null)
        binding.postButton.setTextColor(brandingColor)

        binding.childSessionsSelectLabel.setTextColor(brandingColor)

        disclosureArrow?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        binding.notesDisclosure.setImageDrawable(disclosureArrow)

        // Dropping the cached row first makes loadDetails read fresh data, such as notes saved
        // from another screen.
        refreshSession()
        loadDetails()
    }

    override fun onPause() {
        // Notes are saved before the view may be torn down, while binding still holds the notes
        // field.
        saveNotesIfNecessary()

        if (receiverRegistered) {
            lifecycleActivity?.unregisterReceiver(receiver)
            receiverRegistered = false
        }

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Rebuilds the whole screen from the database for the current sessionId: it first checks
     * access, then fills each section, hiding sections with nothing to show. Click handlers read
     * ids and states from view tags rather than captured values, so repeated taps see the latest
     * state. It is called from onResume, from the schedule receiver and from another fragment that
     * reuses this one.
     */
    fun loadDetails() {
        val activity = lifecycleActivity ?: return
        val currentEvent = ESApp.instance.selectedEvent ?: return

        userRoles.clear()
        userRoles.addAll(Tools.getUserRoles(currentEvent.id))

        // When the session is inactive neither branch below runs and the view state is left as it
        // was.
        val currentSession = session
        if (currentSession != null) {
            if (currentSession.isActive == true) {
                val visibility = currentSession.visibility
                var accessDeniedToUser = false

                // Restricted sessions are only open to users holding one of the required roles
                if (!visibility.isNullOrBlank() && !visibility.equals("Visible", ignoreCase = true)) {
                    // Example: visibility "Locked", requirements ["Staff","Speaker"] and roles
                    // {"Staff"} match at index 0 and unlock the session; roles {} leave it denied.
                    // An empty array or unparseable JSON also leaves it denied, while blank
                    // requirements leave it open.
                    val accessRequirements = currentSession.accessRequirements
                    if (!accessRequirements.isNullOrBlank()) {
                        accessDeniedToUser = true

                        try {
                            val requirements = JSONArray(accessRequirements)
                            if (requirements.length() > 0) {
                                for (index in 0 until requirements.length()) {
                                    val role = optString(requirements, index)
                                    if (userRoles.contains(role)) {
                                        accessDeniedToUser = false
                                        break
                                    }
                                }
                            }
                        } catch (exception: Exception) {
                            Timber.e(exception, "Failed to check user roles for access permissions")
                        }
                    }
                }

                if (!accessDeniedToUser) {
                    // The stored ids are pipe-separated; a null string skips the query and yields
                    // an empty list.
                    val childSessionIdValues = currentSession.childSessionIds?.split("|")
                    val childSessions = if (childSessionIdValues.isNullOrEmpty()) {
                        ArrayList<Session>()
                    } else {
                        // Only rows whose parent is this session, that are active and that are
                        // listed in the id string qualify, ordered by start time and then name.
                        val sessions = ESApp.instance.daoSession.sessionDao.queryBuilder()
                            .where(
                                SessionDao.Properties.ParentSessionId.eq(sessionId),
                                SessionDao.Properties.IsActive.eq(true),
                                SessionDao.Properties.Id.`in`(childSessionIdValues)
                            )
                            .orderAsc(SessionDao.Properties.StartTime, SessionDao.Properties.Name)
                            .list()

                        removeHidden(sessions, userRoles)
                    }

                    binding.innerContainer.show()
                    binding.title.showText(currentSession.name)

                    // All four formatters use the same display time zone, so the session, parent
                    // and child rows agree with the time zone label.
                    val dateFormatter = DateFormat.getDateInstance(DateFormat.FULL)
                    val timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT)
                    val compactDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT)
                    val dayOfWeekFormatter = SimpleDateFormat("E", Locale.getDefault())
                    val timezone = getEventDisplayTimezone(activity, currentEvent)

                    dateFormatter.timeZone = timezone
                    timeFormatter.timeZone = timezone
                    compactDateFormatter.timeZone = timezone
                    dayOfWeekFormatter.timeZone = timezone

                    val startDate = dateFormatter.format(currentSession.startTime)
                    val startTime = timeFormatter.format(currentSession.startTime)
                    val endTime = timeFormatter.format(currentSession.endTime)
                    val timeZoneLabel = getTimeZoneLabel(timezone, currentSession.startTime)

                    // The second line reads like "9:00 AM – 10:00 AM" followed by the zone label;
                    // fromHtml turns the HTML entity into the dash.
                    binding.date.showText(startDate + "\n" + fromHtml("$startTime &ndash; $endTime $timeZoneLabel"))
                    binding.location.showText(currentSession.location)

                    binding.featured.hide()
                    val tagDao = ESApp.instance.daoSession.tagDao

                    // The chip shows the name of the first tag whose group role is "featured" and
                    // stops looking after it; with no such tag it stays hidden.
                    for (sessionTag in currentSession.tags) {
                        val tag = tagDao.load(sessionTag.tagId) ?: continue

                        try {
                            val tagGroup = tag.tagGroup
                            if (tagGroup != null && tagGroup.role != null && tagGroup.role == "featured") {
                                binding.featured.text = tag.name
                                binding.featured.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                                binding.featured.setTextColor(brandingColor)
                                binding.featured.show()
                                break
                            }
                        } catch (exception: Exception) {
                            Timber.w(exception, "Unable to check tag featured status")
                        }
                    }

                    val videoContentUrl = currentSession.videoContentUrl
                    // The container appears whenever a video URL exists; without resource access
                    // the button shows the restricted label and its click listener is removed.
                    if (!videoContentUrl.isNullOrBlank()) {
                        binding.embeddedVideoContainer.show()
                        binding.embeddedVideoLabel.showText(currentSession.videoAdditionalText)
                        binding.embeddedVideoButton.setTextColor(brandingColor)
                        ViewCompat.setBackgroundTintList(
                            binding.embeddedVideoButton,
                            ColorStateList.valueOf(Color.WHITE)
                        )

                        if (hasResourceAccess(activity, currentEvent)) {
                            binding.embeddedVideoButton.text = currentSession.videoButtonLabel
                                ?: getString(R.string.EmbeddedVideoView)
                            binding.embeddedVideoButton.setOnClickListener {
                                // The gateway token is appended at click time, so the URL reflects
                                // the account state then.
                                openVideo(activity, appendGatewayToken(activity, videoContentUrl))
                            }
                        } else {
                            binding.embeddedVideoButton.text = getString(R.string.EmbeddedVideoViewAccessRestricted)
                            binding.embeddedVideoButton.setOnClickListener(null)
                        }
                    } else {
                        binding.embeddedVideoContainer.hide()
                    }

                    // Hidden first so it appears only when the HTML built below is not empty.
                    binding.tags.hide()

                    try {
                        val tagsHtml = StringBuilder()
                        val custom1 = currentSession.custom1
                        // Each custom field adds an optional "label: " prefix, its value and a
                        // line break.
                        if (!custom1.isNullOrBlank()) {
                            val custom1Label = currentEvent.sessionCustom1Label
                            if (!custom1Label.isNullOrBlank()) {
                                tagsHtml.append(currentEvent.sessionCustom1Label).append(": ")
                            }
                            tagsHtml.append(currentSession.custom1).append("<br/>")
                        }

                        val custom2 = currentSession.custom2
                        if (!custom2.isNullOrBlank()) {
                            val custom2Label = currentEvent.sessionCustom2Label
                            if (!custom2Label.isNullOrBlank()) {
                                tagsHtml.append(currentEvent.sessionCustom2Label).append(": ")
                            }
                            tagsHtml.append(currentSession.custom2).append("<br/>")
                        }

                        if (!currentSession.tags.isNullOrEmpty()) {
                            // TreeMap keeps groups sorted by name; tags A and B in group "Topic"
                            // and C in group "Level" produce "Level: C" then "Topic: A, B", with
                            // group names in bold.
                            val tagNamesByGroup = TreeMap<String, String>()
                            val tagDao = ESApp.instance.daoSession.tagDao
                            val tagGroupDao = ESApp.instance.daoSession.tagGroupDao

                            for (sessionTag in currentSession.tags) {
                                val tag = tagDao.load(sessionTag.tagId) ?: continue
                                val tagGroup = tagGroupDao.load(tag.groupId)
                                if (tagGroup == null) {
                                    Timber.w("TagGroup is null")
                                    continue
                                }

                                val groupName = tagGroup.name
                                if (tagNamesByGroup.containsKey(groupName)) {
                                    // Later tags of the same group are appended to that group's
                                    // comma-separated list.
                                    tagNamesByGroup[groupName] = tagNamesByGroup[groupName] + ", " + tag.name
                                } else {
                                    tagNamesByGroup[groupName] = tag.name
                                }
                            }

                            for (groupName in tagNamesByGroup.keys) {
                                tagsHtml.append("<b>").append(groupName).append(":</b> ").append(tagNamesByGroup[groupName])
                                // No break after the last group, so the text ends without an empty
                                // line.
                                if (groupName != tagNamesByGroup.lastKey()) {
                                    tagsHtml.append("<br/>")
                                }
                            }
                        }

                        if (tagsHtml.isNotEmpty()) {
                            binding.tags.showText(fromHtml(tagsHtml.toString()))
                        }
                    } catch (exception: Exception) {
                        Timber.e(exception, "Exception caught while attempting to build list of tags")
                    }

                    val detailsContent = currentSession.aboutContent
                    // The literal string "null" is treated like missing content.
                    if (detailsContent.isNullOrBlank() || detailsContent == "null") {
                        binding.details.hide()
                    } else {
                        binding.details.showText(trim(fromHtml(currentSession.aboutContent)))
                    }

                    // The spacer only separates tags from details, so both must be visible.
                    binding.informationSpacer.showIf(binding.tags.isVisible() && binding.details.isVisible())

                    val sessionName = currentSession.name
                    val interestLevel = currentSession.interestLevel
                    // Interest level 1 counts as selected; a session with children uses the parent
                    // icons and also sets the select-all control to match.
                    if (interestLevel == 1) {
                        if (!childSessions.isNullOrEmpty()) {
                            binding.toggle.setImageDrawable(parentSelected)
                            updateChildSessionsSelectAllButton(true)
                        } else {
                            binding.toggle.setImageDrawable(selected)
                        }
                    } else {
                        if (!childSessions.isNullOrEmpty()) {
                            binding.toggle.setImageDrawable(parentUnselected)
                            updateChildSessionsSelectAllButton(false)
                        } else {
                            binding.toggle.setImageDrawable(unselected)
                        }
                    }

                    // The click handlers below read these tags instead of captured values, so a
                    // second tap sees the state written by the first.
                    binding.toggle.setTag(R.id.scheduleListItemId, currentSession.id)
                    binding.toggle.setTag(R.id.scheduleListItemIsSelected, currentSession.interestLevel)
                    binding.childSessionsSelectButton.setTag(R.id.scheduleListItemIsSelected, currentSession.interestLevel)

                    if (!childSessions.isNullOrEmpty()) {
                        binding.toggle.setOnClickListener {
                            try {
                                val sessionId = it.getTag(R.id.scheduleListItemId) as Long
                                val selected = it.getTag(R.id.scheduleListItemIsSelected) as? Int ?: 0
                                // Only 1 counts as selected here, as in the dialog text, so the
                                // tap removes level 1 and adds any other level.
                                val toggledValue = if (selected == 1) 0 else 1
                                val messageTemplate = if (selected == 1) {
                                    resources.getString(R.string.RemoveChildSessions)
                                } else {
                                    resources.getString(R.string.AddChildSessions)
                                }

                                val message = messageTemplate
                                    .replace("[sub-sessions]", childSessionsLabelText.lowercase(Locale.getDefault()))
                                    .replace("[parentSessionName]", sessionName)

                                val actionLabel = if (selected == 1) R.string.Remove else R.string.Add
                                val imageView = it as ImageView

                                AlertDialog.Builder(activity)
                                    .setMessage(message)
                                    .setNegativeButton(R.string.Cancel) { _, _ -> }
                                    .setPositiveButton(actionLabel) { _, _ ->
                                        updateSessionSelection(sessionId, toggledValue)
                                        updateChildSessionSelections(childSessions, sessionId, toggledValue)
                                        imageView.setImageDrawable(if (toggledValue == 1) parentSelected else parentUnselected)
                                        imageView.setTag(R.id.scheduleListItemIsSelected, toggledValue)
                                        imageView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                                        updateChildSessionsSelectAllButton(toggledValue == 1)
                                        binding.childSessionsSelectButton.setTag(R.id.scheduleListItemIsSelected, toggledValue)
                                    }
                                    .show()
                            } catch (exception: Exception) {
                                Timber.e(exception, "Exception caught while attempting to update session selection")
                            }
                        }
                    } else {
                        binding.toggle.setOnClickListener {
                            try {
                                val sessionId = it.getTag(R.id.scheduleListItemId) as Long
                                val selectionState = it.getTag(R.id.scheduleListItemIsSelected) as? Int ?: 0
                                // Level 1 becomes 0 and any other level, including a missing tag,
                                // becomes 1.
                                val toggledValue = if (selectionState == 1) 0 else 1

                                updateSessionSelection(sessionId, toggledValue)
                                val imageView = it as ImageView
                                imageView.setImageDrawable(if (toggledValue == 1) selected else unselected)
                                imageView.setTag(R.id.scheduleListItemIsSelected, toggledValue)
                                imageView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                            } catch (exception: Exception) {
                                Timber.e(exception, "Exception caught while attempting to update session selection")
                            }
                        }
                    }

                    // The parent block is shown unless its visibility is "Hidden", but a role
                    // match against its requirements shows it even when hidden.
                    val parentSession = currentSession.parent
                    if (parentSession != null) {
                        var openedForParent = true
                        var showParent = true
                        val parentVisibility = parentSession.visibility

                        if (!parentVisibility.isNullOrBlank() && parentVisibility.equals("Hidden", ignoreCase = true)) {
                            showParent = false
                        }

                        val parentVisibilityForAccessCheck = parentSession.visibility
                        // Unlike the session's own check, openedForParent turns false only when
                        // the array has entries, so an empty array or unparseable JSON leaves the
                        // parent open.
                        if (!parentVisibilityForAccessCheck.isNullOrBlank() &&
                            !parentVisibilityForAccessCheck.equals("Visible", ignoreCase = true)
                        ) {
                            val parentAccessRequirements = parentSession.accessRequirements
                            if (!parentAccessRequirements.isNullOrBlank()) {
                                try {
                                    val requirements = JSONArray(parentAccessRequirements)
                                    if (requirements.length() > 0) {
                                        openedForParent = false
                                        for (index in 0 until requirements.length()) {
                                            val role = optString(requirements, index)
                                            if (userRoles.contains(role)) {
                                                openedForParent = true
                                                showParent = true
                                                break
                                            }
                                        }
                                    }
                                } catch (exception: Exception) {
                                    Timber.e(exception, "Failed to check user roles against restricted parent session ${parentSession.name}")
                                }
                            }
                        }

                        if (showParent) {
                            binding.parentSessionName.showText(parentSession.name)

                            // Parent and child rows use the compact form: short weekday, short
                            // date, start and end time, then the zone label.
                            val parentDate = compactDateFormatter.format(parentSession.startTime)
                            val parentDayOfWeek = dayOfWeekFormatter.format(parentSession.startTime)
                            val parentStartTime = timeFormatter.format(parentSession.startTime)
                            val parentEndTime = timeFormatter.format(parentSession.endTime)
                            val parentTimeZoneLabel = getTimeZoneLabel(timezone, parentSession.startTime)

                            binding.parentSessionDate.showText(
                                fromHtml("$parentDayOfWeek $parentDate $parentStartTime &ndash; $parentEndTime $parentTimeZoneLabel")
                            )
                            binding.parentSessionLocation.showText(parentSession.location)

                            binding.parentSessionDisclosure.setImageDrawable(disclosureArrow)
                            binding.parentSessionContainer.setTag(R.id.scheduleListItemId, parentSession.id)
                            binding.parentSessionContainer.setOnClickListener {
                                try {
                                    // A locked parent shows the access-denied screen with the
                                    // parent's own locked instructions, or the event's when the
                                    // parent has none.
                                    if (openedForParent) {
                                        openSessionDetails(parentSession.id)
                                    } else {
                                        val instructions = if (!parentSession.lockedItemInstructions.isNullOrBlank()) {
                                            parentSession.lockedItemInstructions
                                        } else {
                                            currentEvent.lockedItemInstructions
                                        }
                                        openAccessDeniedUI(parentSession.name, instructions)
                                    }
                                } catch (exception: Exception) {
                                    Timber.w(exception, "Unable to open session")
                                    lifecycleActivity?.let {
                                        it.toast(
                                            getString(R.string.ErrorUnableToLoadAsset)
                                                .replace("[resource]", getResourceName(ESApp.instance, TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())),
                                            Toast.LENGTH_LONG
                                        )
                                    }
                                }
                            }

                            binding.parentSessionHeader.show()
                            binding.parentSessionContainer.show()
                        } else {
                            binding.parentSessionHeader.hide()
                            binding.parentSessionContainer.hide()
                        }
                    } else {
                        binding.parentSessionHeader.hide()
                        binding.parentSessionContainer.hide()
                    }

                    if (!childSessions.isNullOrEmpty()) {
                        binding.childSessionsHeader.show()
                        binding.childSessionsContainer.show()
                        binding.childSessionsContainer.removeAllViews()

                        binding.childSessionsLabel.text = childSessionsLabelText
                        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                        for (childSession in childSessions) {
                            // Inflating against innerContainer without attaching supplies layout
                            // params; the row is added to childSessionsContainer afterwards.
                            val itemView = inflater.inflate(R.layout.listitem_related_session, binding.innerContainer, false)
                            val listItemView = itemView as RelativeLayout
                            val childToggle = listItemView.findViewById<ImageView>(R.id.sessionToggle)
                            val lockIcon = listItemView.findViewById<ImageView>(R.id.lock)
                            val nameView = listItemView.findViewById<TextView>(R.id.sessionName)
                            val detailsView = listItemView.findViewById<TextView>(R.id.sessionDate)
                            val locationView = listItemView.findViewById<TextView>(R.id.sessionLocation)
                            val disclosure = listItemView.findViewById<ImageView>(R.id.disclosure)

                            var openedForChild = true
                            val lowerSessionVisibility = childSession.visibility
                            // Child rows are checked only when visibility is "Locked"; as with the
                            // parent, they lock only when the array has entries and no role
                            // matches.
                            if (!lowerSessionVisibility.isNullOrBlank() && lowerSessionVisibility.equals("Locked", ignoreCase = true)) {
                                val accessRequirements = childSession.accessRequirements
                                if (!accessRequirements.isNullOrBlank()) {
                                    try {
                                        val requirements = JSONArray(accessRequirements)
                                        if (requirements.length() > 0) {
                                            openedForChild = false
                                            for (index in 0 until requirements.length()) {
                                                val role = optString(requirements, index)
                                                if (userRoles.contains(role)) {
                                                    openedForChild = true
                                                    break
                                                }
                                            }
                                        }
                                    } catch (exception: Exception) {
                                        Timber.e(exception, "Failed to check user roles against restricted child session ${childSession.name}")
                                    }
                                }
                            }

                            // The lock icon appears only on rows the user cannot open.
                            lockIcon.showIfNot(openedForChild)
                            nameView.showText(childSession.name)
                            disclosure.setImageDrawable(disclosureArrow)

                            val childDate = compactDateFormatter.format(childSession.startTime)
                            val childDayOfWeek = dayOfWeekFormatter.format(childSession.startTime)
                            val childStartTime = timeFormatter.format(childSession.startTime)
                            val childEndTime = timeFormatter.format(childSession.endTime)
                            val childTimeZoneLabel = getTimeZoneLabel(timezone, childSession.startTime)
                            detailsView.text = fromHtml("$childDayOfWeek $childDate $childStartTime &ndash; $childEndTime $childTimeZoneLabel")

                            locationView.showText(childSession.location)

                            // The lock tint follows the row's selection, so a selected locked row
                            // shows a branded lock.
                            if (childSession.interestLevel == 1) {
                                childToggle.setImageDrawable(selected)
                                lockIcon.setImageDrawable(lockSelected)
                            } else {
                                childToggle.setImageDrawable(unselected)
                                lockIcon.setImageDrawable(lockUnselected)
                            }

                            childToggle.setTag(R.id.scheduleListItemId, childSession.id)
                            childToggle.setTag(R.id.scheduleListItemName, childSession.name)
                            childToggle.setTag(R.id.scheduleListItemIsSelected, childSession.interestLevel)
                            childToggle.setOnClickListener {
                                // A row whose id tag is missing ignores the tap; a missing level
                                // tag counts as unselected and toggles to 1.
                                val sessionId = it.getTag(R.id.scheduleListItemId) as? Long ?: return@setOnClickListener
                                val interestLevel = it.getTag(R.id.scheduleListItemIsSelected) as? Int

                                val toggledValue = if (interestLevel == 1) 0 else 1
                                updateSessionSelection(sessionId, toggledValue)
                                val imageView = it as? ImageView
                                imageView?.setImageDrawable(if (toggledValue == 1) selected else unselected)
                                it.setTag(R.id.scheduleListItemIsSelected, toggledValue)
                                it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                            }

                            listItemView.setTag(R.id.scheduleListItemId, childSession.id)
                            listItemView.setOnClickListener {
                                try {
                                    // Each row captures its own openedForChild, so an open row
                                    // goes to the child's details and a locked row shows
                                    // access-denied instructions with the event's text as
                                    // fallback.
                                    if (openedForChild) {
                                        openSessionDetails(childSession.id)
                                    } else {
                                        val instructions = if (!childSession.lockedItemInstructions.isNullOrBlank()) {
                                            childSession.lockedItemInstructions
                                        } else {
                                            currentEvent.lockedItemInstructions
                                        }
                                        openAccessDeniedUI(childSession.name, instructions)
                                    }
                                } catch (exception: Exception) {
                                    Timber.w(exception, "Unable to open session")
                                    lifecycleActivity?.let {
                                        it.toast(
                                            getString(R.string.ErrorUnableToLoadAsset)
                                                .replace("[resource]", getResourceName(ESApp.instance, TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())),
                                            Toast.LENGTH_LONG
                                        )
                                    }
                                }
                            }

                            binding.childSessionsContainer.addView(listItemView)
                        }

                        binding.childSessionsContainer.configureDividers()
                        // Confirms and then applies the same parent-and-children update as the
                        // main toggle, using the fragment's sessionId as the parent, and syncs the
                        // main toggle icon and tag.
                        binding.childSessionsSelectButton.setOnClickListener {
                            try {
                                val selected = it.getTag(R.id.scheduleListItemIsSelected) as? Int ?: 0
                                val toggledValue = if (selected == 1) 0 else 1
                                val messageTemplate = if (selected == 1) {
                                    resources.getString(R.string.RemoveChildSessions)
                                } else {
                                    resources.getString(R.string.AddChildSessions)
                                }

                                val message = messageTemplate
                                    .replace("[sub-sessions]", childSessionsLabelText.lowercase(Locale.getDefault()))
                                    .replace("[parentSessionName]", sessionName)

                                val actionLabel = if (selected == 1) R.string.Remove else R.string.Add

                                AlertDialog.Builder(activity)
                                    .setMessage(message)
                                    .setNegativeButton(R.string.Cancel) { _, _ -> }
                                    .setPositiveButton(actionLabel) { _, _ ->
                                        updateSessionSelection(sessionId, toggledValue)
                                        updateChildSessionSelections(childSessions, sessionId, toggledValue)
                                        binding.toggle.setImageDrawable(if (toggledValue == 1) parentSelected else parentUnselected)
                                        binding.toggle.setTag(R.id.scheduleListItemIsSelected, toggledValue)
                                        binding.childSessionsSelectIcon.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                                        updateChildSessionsSelectAllButton(toggledValue == 1)
                                        binding.childSessionsSelectButton.setTag(R.id.scheduleListItemIsSelected, toggledValue)
                                    }
                                    .show()
                            } catch (exception: Exception) {
                                Timber.e(exception, "Exception caught while attempting to update session selection")
                            }
                        }
                    } else {
                        binding.childSessionsHeader.hide()
                        binding.childSessionsContainer.hide()
                    }

                    // Active handouts of this session, ordered by sort order and then name.
                    val handouts = ESApp.instance.daoSession.handoutDao.queryBuilder()
                        .where(
                            HandoutDao.Properties.SessionId.eq(sessionId),
                            HandoutDao.Properties.IsActive.eq(true)
                        )
                        .orderAsc(HandoutDao.Properties.SortOrder, HandoutDao.Properties.Name)
                        .list()

                    // The header is set on every load regardless of whether handouts exist.
                    binding.resourcesHeader.showText(
                        getString(R.string.RelatedResourcesHeader).replace(
                            "[Resources]",
                            getResourceName(ESApp.instance, TerminologyStyle.COLLECTIVE)
                        )
                    )

                    if (handouts.isNotEmpty()) {
                        // With handouts but no access, the list is replaced by a message that
                        // differs for logged-out and logged-in users; only logged-in users get the
                        // expandable instructions when the event defines them.
                        if (!hasResourceAccess(activity, currentEvent)) {
                            binding.resourcesContainer.hide()
                            binding.resourcesNoItemsContainer.show()

                            if (!ESAccountManager.isLoggedIn(activity)) {
                                binding.resourcesNoItemsMainText.text = getString(R.string.AccessDeniedResourcesNotLoggedIn)
                                    .replace("[resources]", getResourceName(ESApp.instance, TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))
                            } else {
                                binding.resourcesNoItemsMainText.text = getString(R.string.AccessDeniedResources)
                                    .replace("[resources]", getResourceName(ESApp.instance, TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))

                                val accessInstructions = currentEvent.sessionResourceAccessInstructions
                                if (!accessInstructions.isNullOrBlank()) {
                                    binding.resourcesNoItemsDetailsButton.show()
                                    binding.resourcesNoItemsDetailsButton.setTextColor(brandingColor)
                                    binding.resourcesNoItemsDetailsButton.setOnClickListener {
                                        binding.resourcesNoItemsDetailsText.toggleVisibility()
                                    }
                                    binding.resourcesNoItemsDetailsText.text = accessInstructions
                                }
                            }
                        } else {
                            binding.resourcesContainer.removeAllViews()
                            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                            for (handout in handouts) {
                                // Handouts without a file URL, including the literal string
                                // "null", get no row.
                                if (handout.fileUrl == null || handout.fileUrl == "null") {
                                    continue
                                }

                                val itemView = inflater.inflate(R.layout.listitem_related_resource, binding.innerContainer, false)
                                val listItemView = itemView as RelativeLayout
                                val titleView = listItemView.findViewById<TextView>(R.id.title)
                                val descriptionView = listItemView.findViewById<TextView>(R.id.description)
                                val disclosure = listItemView.findViewById<ImageView>(R.id.disclosure)

                                titleView.showText(handout.name)
                                descriptionView.showText(handout.aboutContent)
                                disclosure.setImageDrawable(disclosureArrow)
                                listItemView.isFocusable = true

                                var destinationUrl = handout.fileUrl
                                // Only handouts flagged as gateway get the token appended; the
                                // final URL is kept in the row's tag for the click handler.
                                if (!destinationUrl.isNullOrEmpty() && destinationUrl != "null" && handout.isGateway == true) {
                                    destinationUrl = appendGatewayToken(activity, destinationUrl)
                                }
                                listItemView.tag = destinationUrl

                                listItemView.setOnClickListener {
                                    try {
                                        val urlValue = it.tag as String
                                        var uri: Uri? = null

                                        try {
                                            val targetUrl = if (!urlValue.startsWith("http")) "http://$urlValue" else urlValue
                                            uri = Uri.parse(targetUrl)
                                        } catch (exception: Exception) {
                                            Timber.w(exception, "Unable to open resource")
                                        }

                                        // A URL that cannot be parsed falls back to the error
                                        // toast; an exception from starting the view intent is
                                        // handled by the outer catch.
                                        if (uri != null) {
                                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                                        } else {
                                            lifecycleActivity?.let {
                                                it.toast(
                                                    getString(R.string.ErrorUnableToLoadAsset)
                                                        .replace("[resource]", getResourceName(ESApp.instance, TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())),
                                                    Toast.LENGTH_LONG
                                                )
                                            }
                                        }
                                    } catch (exception: Exception) {
                                        Timber.w(exception, "Unable to open resource")
                                        lifecycleActivity?.let {
                                            it.toast(
                                                getString(R.string.ErrorUnableToLoadAsset)
                                                    .replace("[resource]", getResourceName(ESApp.instance, TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())),
                                                Toast.LENGTH_LONG
                                            )
                                        }
                                    }
                                }

                                binding.resourcesContainer.addView(listItemView)
                            }

                            binding.resourcesContainer.show()
                            binding.resourcesContainer.configureDividers()
                            binding.resourcesNoItemsContainer.hide()
                        }
                    } else {
                        // Without handouts the message names both the resources term and the
                        // session term from the event terminology.
                        binding.resourcesContainer.hide()
                        binding.resourcesNoItemsContainer.show()

                        val noItemsText = getString(R.string.SessionResourcesNoItems).replace(
                            "[resources]",
                            getResourceName(ESApp.instance, TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault())
                        )

                        binding.resourcesNoItemsMainText.text = noItemsText.replace(
                            "[session]",
                            getSessionName(ESApp.instance, TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())
                        )

                        binding.resourcesNoItemsDetailsButton.hide()
                        binding.resourcesNoItemsDetailsText.hide()
                    }

                    // Speakers are found through the session-speaker join rows, then limited to
                    // active speakers and ordered by last and then first name.
                    val sessionSpeakers = ESApp.instance.daoSession.sessionSpeakerDao.queryBuilder()
                        .where(SessionSpeakerDao.Properties.SessionId.eq(sessionId))
                        .list()

                    val speakerIds = ArrayList<Long>()
                    for (sessionSpeaker in sessionSpeakers) {
                        speakerIds.add(sessionSpeaker.speakerId)
                    }

                    val speakers = ESApp.instance.daoSession.speakerDao.queryBuilder()
                        .where(
                            SpeakerDao.Properties.Id.`in`(speakerIds),
                            SpeakerDao.Properties.IsActive.eq(true)
                        )
                        .orderAsc(SpeakerDao.Properties.LastName, SpeakerDao.Properties.FirstName)
                        .list()

                    if (speakers.isNotEmpty()) {
                        binding.speakersItemsContainer.removeAllViews()

                        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        for (speaker in speakers) {
                            val itemView = inflater.inflate(R.layout.listitem_related_speaker, binding.innerContainer, false)
                            val listItemView = itemView as RelativeLayout
                            val photo = listItemView.findViewById<AvatarLayout>(R.id.photo)
                            val name = listItemView.findViewById<TextView>(R.id.name)
                            val title = listItemView.findViewById<TextView>(R.id.title)
                            val company = listItemView.findViewById<TextView>(R.id.company)
                            val disclosure = listItemView.findViewById<ImageView>(R.id.disclosure)

                            photo.setAvatar(
                                speaker.photoUrl,
                                speaker.firstName,
                                speaker.lastName,
                                brandingColor
                            )

                            val speakerName = speaker.name
                            // Falls back to first and last name when the full name is blank or the
                            // literal "null".
                            if (speakerName.isNullOrBlank() || speakerName == "null") {
                                name.text = speaker.firstName + " " + speaker.lastName
                            } else {
                                name.text = speaker.name
                            }

                            title.showText(speaker.title)
                            company.showText(speaker.company)
                            disclosure.setImageDrawable(disclosureArrow)
                            listItemView.isFocusable = true
                            // The listener runs later, after the tag holding the speaker id has
                            // been set below.
                            listItemView.setOnClickListener {
                                val speakerId = it.tag as Long
                                openSpeakerDetails(speakerId)
                            }
                            listItemView.tag = speaker.id

                            binding.speakersItemsContainer.addView(listItemView)
                        }

                        binding.speakersHeader.show()
                        binding.speakersHeader.text = getString(R.string.RelatedSpeakersHeader).replace(
                            "[Speakers]",
                            getSpeakerName(ESApp.instance, TerminologyStyle.COLLECTIVE)
                        )
                        binding.speakersItemsContainer.show()
                        binding.speakersItemsContainer.configureDividers()
                    } else {
                        binding.speakersHeader.hide()
                        binding.speakersItemsContainer.hide()
                    }

                    // Exhibitors are found the same way through the session-exhibitor join rows,
                    // limited to active ones and ordered by name.
                    val sessionExhibitors = ESApp.instance.daoSession.sessionExhibitorDao.queryBuilder()
                        .where(SessionExhibitorDao.Properties.SessionId.eq(sessionId))
                        .list()

                    val exhibitorIds = ArrayList<Long>()
                    for (sessionExhibitor in sessionExhibitors) {
                        exhibitorIds.add(sessionExhibitor.exhibitorId)
                    }

                    val exhibitors = ESApp.instance.daoSession.exhibitorDao.queryBuilder()
                        .where(
                            ExhibitorDao.Properties.Id.`in`(exhibitorIds),
                            ExhibitorDao.Properties.IsActive.eq(true)
                        )
                        .orderAsc(ExhibitorDao.Properties.Name)
                        .list()

                    if (exhibitors.isNotEmpty()) {
                        // Maps each exhibitor id to the name of its first featured tag, used for
                        // the per-row chip.
                        val featuredExhibitors = getFeaturedExhibitors(exhibitors)
                        binding.exhibitorsItemsContainer.removeAllViews()

                        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        for (exhibitor in exhibitors) {
                            val itemView = inflater.inflate(R.layout.listitem_related_exhibitor, binding.innerContainer, false)
                            val listItemView = itemView as RelativeLayout
                            val toggle = listItemView.findViewById<ImageView>(R.id.exhibitorToggle)
                            val nameView = listItemView.findViewById<TextView>(R.id.exhibitorName)
                            val boothView = listItemView.findViewById<TextView>(R.id.exhibitorDetails)
                            val featuredView = listItemView.findViewById<TextView>(R.id.featured)
                            val selectionArrow = listItemView.findViewById<ImageView>(R.id.selectionArrow)

                            nameView.text = exhibitor.name

                            when (exhibitor.interestLevel) {
                                1 -> toggle.setImageDrawable(exhibitorSelected)
                                2 -> toggle.setImageDrawable(exhibitorVisited)
                                else -> toggle.setImageDrawable(exhibitorUnselected)
                            }

                            toggle.setTag(R.id.exhibitorListItemExhibitorId, exhibitor.id)
                            toggle.setTag(R.id.exhibitorListItemInterestLevel, exhibitor.interestLevel)
                            toggle.setOnClickListener {
                                try {
                                    val exhibitorId = it.getTag(R.id.exhibitorListItemExhibitorId) as Long
                                    val interestLevel = it.getTag(R.id.exhibitorListItemInterestLevel) as? Int ?: 0
                                    // Interest cycles 0 to 1 to 2 and back to 0; a tag of 2
                                    // becomes 0, and a negative or missing tag becomes 0 or 1
                                    // respectively.
                                    val updatedInterestLevel = if (interestLevel >= 2 || interestLevel < 0) 0 else interestLevel + 1

                                    updateExhibitorSelection(exhibitorId, updatedInterestLevel)
                                    val imageView = it as ImageView
                                    when (updatedInterestLevel) {
                                        1 -> imageView.setImageDrawable(exhibitorSelected)
                                        2 -> imageView.setImageDrawable(exhibitorVisited)
                                        else -> imageView.setImageDrawable(exhibitorUnselected)
                                    }
                                    imageView.setTag(R.id.exhibitorListItemInterestLevel, updatedInterestLevel)
                                    imageView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                                } catch (exception: Exception) {
                                    Timber.e(exception, "Exception caught while attempting to update exhibitor selection")
                                }
                            }

                            if (!exhibitor.booth.isNullOrBlank()) {
                                // Both placeholders are replaced: the event's booth term and this
                                // exhibitor's booth number.
                                boothView.text = getString(R.string.ExhibitorBooth)
                                    .replace("[Booth]", getExhibitorPropertyBooth(ESApp.instance))
                                    .replace("[boothNumber]", exhibitor.booth)
                                boothView.show()
                            } else {
                                boothView.hide()
                            }

                            if (featuredExhibitors.containsKey(exhibitor.id)) {
                                featuredView.text = featuredExhibitors[exhibitor.id]
                                featuredView.show()
                            } else {
                                featuredView.hide()
                            }

                            selectionArrow.setImageDrawable(disclosureArrow)
                            listItemView.isFocusable = true
                            listItemView.setOnClickListener {
                                val exhibitorId = it.tag as Long
                                openExhibitorDetails(exhibitorId)
                            }
                            listItemView.tag = exhibitor.id

                            binding.exhibitorsItemsContainer.addView(listItemView)
                        }

                        binding.exhibitorsHeader.showText(
                            getString(R.string.RelatedExhibitorsHeader).replace(
                                "[Exhibitors]",
                                getExhibitorName(ESApp.instance, TerminologyStyle.COLLECTIVE)
                            )
                        )
                        binding.exhibitorsItemsContainer.show()
                        binding.exhibitorsItemsContainer.configureDividers()
                    } else {
                        binding.exhibitorsHeader.hide()
                        binding.exhibitorsItemsContainer.hide()
                    }

                    // The divider separates details from the social links, so it needs both
                    // details and social features.
                    binding.detailsDivider.showIf(
                        !currentSession.aboutContent.isNullOrBlank() && currentEvent.hasSocial == true
                    )
                    binding.postsLink.showIf(currentEvent.hasSocial == true)
                    binding.postButton.showIf(currentEvent.hasSocial == true)
                    binding.postButton.text = getString(R.string.SessionPostButton).replace(
                        "[session]",
                        getSessionName(activity, TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())
                    )

                    // The information section shows when there is about content, social features,
                    // visible tags or a visible video.
                    val hasInformation = (!currentSession.aboutContent.isNullOrBlank())
                        || currentEvent.hasSocial == true
                        || binding.tags.isVisible()
                        || binding.embeddedVideoContainer.isVisible()

                    binding.informationHeader.showIf(hasInformation)
                    binding.informationContainer.showIf(hasInformation)

                    // Tablets edit notes inline; the text is loaded only while the user has no
                    // unsaved edits, so a reload from a broadcast does not discard typing.
                    if (ESApp.instance.isTabletMode) {
                        binding.notes.show()
                        binding.notesLink.hide()
                        binding.notesDisclosure.hide()

                        if (!userHasChangedNotes) {
                            binding.notes.setText(currentSession.notes)
                        }
                    } else {
                        // Phones show a link to the note editor, previewing the saved notes or a
                        // hint text when there are none.
                        binding.notes.hide()
                        binding.notesLink.show()
                        binding.notesLink.setOnClickListener {
                            val notesIntent = Intent(activity, NoteEntryActivity::class.java)
                            notesIntent.putExtra("SessionID", sessionId)
                            startActivity(notesIntent)
                        }
                        binding.notesDisclosure.show()

                        if (!currentSession.notes.isNullOrBlank()) {
                            binding.notesLink.text = currentSession.notes
                            binding.notesLink.setTextColor(
                                ContextCompat.getColor(activity, R.color.MaterialPrimaryTextColor)
                            )
                        } else {
                            binding.notesLink.setText(R.string.NotesLinkEmpty)
                            binding.notesLink.setTextColor(
                                ContextCompat.getColor(activity, R.color.MaterialHintTextColor)
                            )
                        }
                    }

                    // The count shown first comes from the cached server value or the local
                    // database, and the async task replaces it when the server answers.
                    loadRelatedCustomItems()
                    refreshSocialStats()

                    if (currentEvent.hasSocial == true) {
                        FetchSocialStatsTask(activity, sessionId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                } else {
                    // The session name goes into the title, instructions fall back to the event's,
                    // the content is hidden and the share menu is cleared; onOptionsItemSelected
                    // also blocks sharing while this view is visible.
                    binding.accessDeniedTitle.text = getString(R.string.AccessDeniedMessage)
                        .replace("[ScreenName]", currentSession.name)

                    binding.accessDeniedInstructions.showText(
                        if (!currentSession.lockedItemInstructions.isNullOrBlank()) {
                            currentSession.lockedItemInstructions
                        } else {
                            currentEvent.lockedItemInstructions
                        }
                    )

                    binding.accessDenied.show()
                    binding.innerContainer.hide()
                    menu?.clear()
                }
            }
        }

        // A missing row hides the content; only phones show the error toast.
        if (session == null) {
            binding.innerContainer.hide()
            if (!ESApp.instance.isTabletMode) {
                lifecycleActivity?.let {
                    it.toast(getString(R.string.ErrorUnableToLoadItem))
                }
            }
        }
    }

    /**
     * Hidden first so a session without related custom item ids shows no custom section; otherwise
     * the base class fills the container for type "Session".
     */
    private fun loadRelatedCustomItems() {
        lifecycleActivity ?: return
        val currentSession = session ?: return

        binding.customItemsContainer.hide()

        if (currentSession.relatedCustomItemIds.isNullOrBlank()) {
            return
        }

        super.loadRelatedCustomItems(
            binding.customItemsContainer,
            currentSession.relatedCustomItemIds,
            "Session"
        )
    }

    /**
     * For each exhibitor only the first tag whose group role is "featured" counts; exhibitors
     * without one are absent from the map.
     */
    private fun getFeaturedExhibitors(exhibitors: List<Exhibitor>): Map<Long, String> {
        val featuredExhibitors = HashMap<Long, String>()
        val tagDao = ESApp.instance.daoSession.tagDao

        for (exhibitor in exhibitors) {
            for (exhibitorTag in exhibitor.tags) {
                val tag = tagDao.load(exhibitorTag.tagId) ?: continue

                try {
                    val tagGroup = tag.tagGroup
                    if (tagGroup != null && tagGroup.role != null && tagGroup.role == "featured") {
                        featuredExhibitors[exhibitor.id] = tag.name
                        break
                    }
                } catch (exception: Exception) {
                    Timber.w(exception, "Unable to check tag featured status")
                }
            }
        }

        return featuredExhibitors
    }

    /**
     * Of the dialog's three callbacks, only the negative one, labelled to check status, does
     * anything: it starts the approval check.
     */
    private fun displayApprovalPrompt() {
        val manager = fragmentManager ?: return
        val dialog = MultiButtonDialogFragment.newInstance()
        val arguments = Bundle()
        arguments.putInt("iconId", 0)
        arguments.putString("title", getString(R.string.DialogUnapprovedTitle))
        arguments.putString("message", getString(R.string.DialogUnapprovedMessageTimeline))
        arguments.putString("yesButtonText", getString(android.R.string.ok))
        arguments.putString("noButtonText", getString(R.string.DialogUnapprovedCheckStatus))
        dialog.arguments = arguments
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                // Intentionally left blank
            }

            override fun onNegativeActionSelected() {
                checkApprovalStatus()
            }

            override fun onNeutralActionSelected() {
                // Intentionally left blank
            }
        })
        dialog.show(manager, "YesNoDialogFragment")
    }

    /**
     * Holds the last approval check so a second one is not started while it is still running.
     */
    private var checkApprovalTask: CheckApprovalTask? = null
    private fun checkApprovalStatus() {
        val activity = lifecycleActivity ?: return
        val currentEvent = ESApp.instance.selectedEvent ?: return

        if (checkApprovalTask == null || checkApprovalTask!!.status != AsyncTask.Status.RUNNING) {
            checkApprovalTask = CheckApprovalTask(activity, currentEvent.id)
            checkApprovalTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Loads a fresh row rather than the cache, stores the notes text with a new lastModified and
     * isModified set, then refreshes the cache so later reads see the saved notes; the flag is
     * cleared even if the row is missing.
     */
    private fun saveNotesIfNecessary() {
        if (sessionId != 0L && userHasChangedNotes) {
            val currentSession = ESApp.instance.daoSession.sessionDao.load(sessionId)
            if (currentSession != null) {
                currentSession.notes = binding.notes.text.toString()
                currentSession.lastModified = Date()
                currentSession.isModified = true
                ESApp.instance.daoSession.sessionDao.update(currentSession)

                refreshSession()
            }

            userHasChangedNotes = false
        }
    }

    /**
     * Example: no server count and three local posts, none removed or from muted users, shows the
     * plural text with 3; exactly 1 uses the singular string, and 0 uses the plural with 0.
     */
    private fun refreshSocialStats() {
        lifecycleActivity ?: return
        val countToDisplay = if (socialPosts != -1) {
            socialPosts.toLong()
        } else {
            ESApp.instance.daoSession.timelinePostDao.queryBuilder()
                .where(
                    TimelinePostDao.Properties.EventItemId.eq(sessionId),
                    TimelinePostDao.Properties.IsRemoved.notEq(true),
                    TimelinePostDao.Properties.UserId.notIn(ESAccountManager.mutedUsersList)
                )
                .count()
        }

        if (countToDisplay == 1L) {
            binding.postsLink.setText(R.string.SessionPostsButtonSingle)
        } else {
            binding.postsLink.text = getString(R.string.SessionPostsButton).replace("[n]", countToDisplay.toString())
        }
    }

    /**
     * The session id travels along so the speaker screen knows which session it came from.
     */
    private fun openSpeakerDetails(speakerId: Long?) {
        val activity = lifecycleActivity ?: return
        val speakerIntent = Intent(activity, SpeakerDetailActivity::class.java)
        speakerIntent.putExtra("SpeakerID", speakerId)
        speakerIntent.putExtra("SessionID", sessionId)
        startActivity(speakerIntent)
    }

    private fun openExhibitorDetails(exhibitorId: Long?) {
        val activity = lifecycleActivity ?: return
        val exhibitorIntent = Intent(activity, ExhibitorDetailActivity::class.java)
        exhibitorIntent.putExtra("ExhibitorID", exhibitorId)
        exhibitorIntent.putExtra("SessionID", sessionId)
        startActivity(exhibitorIntent)
    }

    /**
     * The menu reference is kept so loadDetails can clear it for a denied session.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.session_detail, menu)
        this.menu = menu
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val activity = lifecycleActivity ?: return false

        // While the access-denied view is visible every item, including ones handled by the base
        // class, only shows a toast.
        if (binding.accessDenied.isVisible()) {
            activity.toast(R.string.AccessDeniedToast)
            return true
        }

        when (item.itemId) {
            R.id.shareAsEvent -> shareCalendarEvent()
            // A null format makes shareText ask for the format first; the second argument selects
            // notes only.
            R.id.shareAsText -> shareText(null, false)
            R.id.shareNotes -> shareText(null, true)
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * Notes of the previous session are saved before the id changes, since saveNotesIfNecessary
     * writes to the row for the current sessionId; the cache and server post count are then reset
     * and the view scrolls to the top. Callers call loadDetails afterwards.
     */
    fun setSessionId(sessionId: Long = 0) {
        saveNotesIfNecessary()

        this.sessionId = sessionId
        _session = null
        socialPosts = -1
        binding.scrollView.scrollTo(0, 0)
    }

    /**
     * Reading session after clearing the cache reloads the row immediately.
     */
    private fun refreshSession() {
        _session = null
        session
    }

    /**
     * Phones open a new activity; tablets reuse the detail fragment found by tag, switching its
     * session and reloading, or create one in the detail pane when none exists.
     */
    private fun openSessionDetails(selectedSessionId: Long) {
        val activity = lifecycleActivity ?: return

        if (!ESApp.instance.isTabletMode) {
            val sessionIntent = Intent(activity, SessionDetailActivity::class.java)
            sessionIntent.putExtra("SessionID", selectedSessionId)
            startActivity(sessionIntent)
        } else {
            val fragment = fragmentManager?.findFragmentByTag("SessionDetailFragment") as SessionDetailFragment?
            if (fragment == null) {
                val sessionDetailFragment = SessionDetailFragment()
                val arguments = Bundle()
                arguments.putLong("SessionID", selectedSessionId)
                sessionDetailFragment.arguments = arguments
                fragmentManager?.beginTransaction()
                    ?.replace(R.id.detailFragmentStub, sessionDetailFragment, "SessionDetailFragment")
                    ?.commit()
            } else {
                fragment.setSessionId(selectedSessionId)
                fragment.loadDetails()
            }
        }
    }

    private fun openVideo(ctx: Context, videoUrl: String) {
        val intent = Intent(ctx, WebViewActivity::class.java)
        intent.putExtra("URL", videoUrl)
        startActivity(intent)
    }

    /**
     * Both updates do nothing when no event is selected; the flag writes themselves are delegated
     * to the application object.
     */
    private fun updateSessionSelection(sessionId: Long, interestLevel: Int) {
        val currentEvent = ESApp.instance.selectedEvent ?: return
        ESApp.instance.updateSessionFlag(sessionId, currentEvent.id, interestLevel)
    }

    private fun updateChildSessionSelections(childSessions: List<Session>, parentSessionId: Long, interestLevel: Int) {
        val currentEvent = ESApp.instance.selectedEvent ?: return
        ESApp.instance.bulkUpdateSessionFlags(childSessions, parentSessionId, currentEvent.id, interestLevel)
    }

    /**
     * The label text is the opposite action: selected children offer unselect-all.
     */
    private fun updateChildSessionsSelectAllButton(childSessionsAreSelected: Boolean) {
        if (childSessionsAreSelected) {
            binding.childSessionsSelectIcon.setImageDrawable(smallSelected)
            binding.childSessionsSelectLabel.setText(R.string.ChildSessionsUnselectAll)
        } else {
            binding.childSessionsSelectIcon.setImageDrawable(smallUnselected)
            binding.childSessionsSelectLabel.setText(R.string.ChildSessionsSelectAll)
        }
    }

    private fun updateExhibitorSelection(exhibitorId: Long, interestLevel: Int) {
        val currentEvent = ESApp.instance.selectedEvent ?: return
        ESApp.instance.updateExhibitorFlag(exhibitorId, currentEvent.id, interestLevel)
    }

    /**
     * Called first with a null format, which opens a dialog whose positive button reenters with
     * HTML and negative with plain text; sharing happens only on the second call.
     */
    private fun shareText(textFormat: TextFormat?, notesOnly: Boolean) {
        val activity = lifecycleActivity ?: return
        val currentEvent = ESApp.instance.selectedEvent ?: return
        val currentSession = session ?: return

        if (textFormat == null) {
            if (fragmentManager == null) {
                activity.toast(R.string.ErrorFailedToExport, Toast.LENGTH_SHORT)
                return
            }

            val manager = fragmentManager ?: return
            val formatDialog = ShareFormatDialog()
            formatDialog.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    shareText(TextFormat.HTML, notesOnly)
                    formatDialog.dismiss()
                }

                override fun onNegativeActionSelected() {
                    shareText(TextFormat.PLAINTEXT, notesOnly)
                    formatDialog.dismiss()
                }

                override fun onNeutralActionSelected() {
                    // Intentionally left blank
                }
            })
            formatDialog.show(manager, "YesNoDialogFragment")
            return
        }

        // These formatters use the event's own time zone, passed to the exporter for the summary.
        val dateFormatter = DateFormat.getDateInstance(DateFormat.FULL)
        val timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT)
        dateFormatter.timeZone = currentEvent.timeZone
        timeFormatter.timeZone = currentEvent.timeZone

        // Pending notes are saved first so the export includes text typed but not yet persisted.
        saveNotesIfNecessary()
        val exporter = SessionExporter(activity)
        val shareText = if (notesOnly) {
            val exported = exporter.exportNotes(currentSession, textFormat, StringBuilder())
            Analytics.logEvent_shared_content(null, currentEvent, "Session Notes", "summary")
            exported.toString()
        } else {
            val exported = exporter.export(currentSession, textFormat, StringBuilder(), dateFormatter, timeFormatter)
            Analytics.logEvent_shared_content(null, currentEvent, "Session", "summary")
            exported.toString()
        }

        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            // The MIME type follows the chosen format so receiving apps can render HTML.
            type = if (textFormat == TextFormat.HTML) {
                "text/html"
            } else {
                "text/plain"
            }
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        startActivity(Intent.createChooser(sendIntent, getString(if (notesOnly) R.string.MenuItemShareNotes else R.string.MenuItemShareAsSummary)))
    }

    private fun shareCalendarEvent() {
        val activity = lifecycleActivity ?: return
        val currentEvent = ESApp.instance.selectedEvent ?: return
        val currentSession = session ?: return

        // The exporter builds the intent; when starting the chooser throws, the user sees a
        // missing-feature toast.
        val intent = SessionExporter(activity).exportCalendarEvent(currentSession)
        Analytics.logEvent_shared_content(null, currentEvent, "Session", "calendar event")
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.MenuItemShareAsEvent)))
        } catch (exception: Exception) {
            activity.toast(R.string.ErrorMissingFeature, Toast.LENGTH_LONG)
        }
    }

    /**
     * Access is granted when the event sets no resource requirement id, otherwise only to a
     * logged-in user allowed by the account manager.
     */
    private fun hasResourceAccess(ctx: Context, event: Event): Boolean {
        return event.sessionResourceRequirementId.isNullOrBlank() ||
            (ESAccountManager.isLoggedIn(ctx) &&
             ESAccountManager.canAccessResource(event.id, null, event.sessionResourceRequirementId))
    }

    /**
     * Reloads details only when the broadcast carries the selected event's id and Success true and
     * a session is loaded; an EventID extra that is missing reads as 0.
     */
    inner class ScheduleUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            lifecycleActivity ?: return

            if (ESApp.instance.selectedEvent == null) {
                return
            }

            val updatedEventId = intent.getLongExtra("EventID", 0)
            if (updatedEventId == ESApp.instance.selectedEvent?.id) {
                lifecycleActivity ?: return

                if (intent.getBooleanExtra("Success", false)) {
                    if (sessionId != 0L) {
                        loadDetails()
                    }
                }
            }
        }
    }

    /**
     * Asks the server for the user's participation record while a loading dialog is shown, then
     * reports whether social features are approved.
     */
    private inner class CheckApprovalTask(
        private val ctx: Context,
        private val eventId: Long
    ) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun onPreExecute() {
            super.onPreExecute()

            val manager = fragmentManager
            if (manager != null) {
                val loadingDialogFragment = LoadingDialogFragment.newInstance(
                    getString(R.string.DialogMessageCheckingApprovalStatus)
                )
                loadingDialogFragment.show(manager, "LoadingDialogFragment")
            }
        }

        /**
         * Offline requests are answered locally with status -999, which onPostExecute maps to the
         * no-connection message.
         */
        override fun doInBackground(vararg params: Void?): NetworkResponse {
            return if (ESApp.instance.isOnline) {
                ESAccountManager.pullSocialParticipationFromAPI(ctx, eventId)
            } else {
                NetworkResponse(false, -999)
            }
        }

        override fun onPostExecute(resp: NetworkResponse?) {
            super.onPostExecute(resp)

            // The dialog is found by the tag used in onPreExecute; dismissing with state loss
            // allowed avoids failing if state has already been saved.
            val loadingDialog = fragmentManager?.findFragmentByTag("LoadingDialogFragment")
                as? LoadingDialogFragment
            loadingDialog?.dismissAllowingStateLoss()

            if (resp != null && !resp.success) {
                val errorMessage = when (resp.statusCode) {
                    -998 -> ctx.getString(R.string.ErrorInvalidSession)
                    -999 -> ctx.getString(R.string.ErrorNoConnection)
                    -996 -> ctx.getString(R.string.ErrorPermissionDeniedInternet)
                    else -> ctx.getString(R.string.ErrorServiceUnavailable)
                }

                ctx.toast(errorMessage)
            } else if (resp != null && resp.success) {
                // On success the participation record is reread from the database by the event id,
                // so the post button sees the new approval state.
                socialParticipation = ESApp.instance.daoSession.socialParticipationDao.load(eventId)

                if (socialParticipation?.isApproved == true) {
                    ctx.toast(R.string.ApprovedForSocialFeatures)
                } else {
                    ctx.toast(R.string.NotYetApprovedForSocialFeatures)
                }
            } else {
                ctx.toast(R.string.ErrorServiceUnavailable)
            }
        }
    }

    /**
     * Fetches this session's social stats; on success the posts count replaces the local count
     * shown by refreshSocialStats.
     */
    private inner class FetchSocialStatsTask(
        private val ctx: Context,
        private val eventItemId: Long
    ) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg params: Void?): NetworkResponse {
            return if (ESApp.instance.isOnline) {
                ESAccountManager.getEventItemSocialStats(ctx, eventItemId)
            } else {
                NetworkResponse(false, -999)
            }
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)

            if (resp.success) {
                try {
                    val responseJson = JSONObject(resp.data as String)
                    // optInt gives 0 when the key is missing; a body that is not valid JSON is
                    // only logged and leaves the earlier count.
                    socialPosts = responseJson.optInt("posts")
                    refreshSocialStats()
                } catch (exception: Exception) {
                    Timber.e(exception, "Unable to parse JSON response")
                }
            }
        }
    }
}
