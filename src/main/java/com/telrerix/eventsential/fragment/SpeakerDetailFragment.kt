/*
 * Shows one speaker's detail screen: name, bio, handouts, contact rows, related sessions, related
 * exhibitors and related custom items. It also lets the user flag sessions and exhibitors and
 * share the speaker as text. onCreate reads the speaker and session ids from the arguments,
 * onActivityCreated loads drawables and builds a reusable child-session query, and onResume tints
 * the drawables, registers the update receiver and calls loadDetails. loadDetails rebuilds every
 * section from the greenDAO tables, reading the speaker through a lazily cached property that
 * setSpeakerId clears. The toggle handlers write flags through ESApp and then call loadDetails
 * again, so icons and counts follow the stored state.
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
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.FragmentSpeakerdetailBinding
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.SpeakerExporter
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Handout
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.SessionSpeaker
import com.telrerix.eventsential.greendao.Speaker
import com.telrerix.eventsential.greendao.SpeakerExhibitor
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.HandoutDao
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.SessionSpeakerDao
import com.telrerix.eventsential.greendao.dao.SpeakerExhibitorDao
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions.configureDividers
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showIfNot
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.toggleVisibility
import com.telrerix.eventsential.util.Tools

import java.io.Serializable
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

import org.greenrobot.greendao.query.Query
import org.json.JSONArray

import timber.log.Timber

/**
 * Everything on screen is rebuilt by loadDetails, which can run many times per visit: on each
 * resume, after a session toggle, and on a matching broadcast.
 */
class SpeakerDetailFragment : ContentDetailFragment() {
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so broadcasts are
     * handled only while the fragment is resumed.
     */
    private var receiver: SpeakersUpdateReceiver? = null
    /**
     * Nullable, but the arguments always give a primitive long, so a missing key becomes 0 rather
     * than null; the receiver skips reloading when this is exactly 0.
     */
    private var speakerId: Long? = 0
    /**
     * The session this screen was opened from, 0 when none; it decides whether a lone related
     * session is listed and is forwarded to ExhibitorDetailActivity.
     */
    private var sessionId: Long? = 0

    /**
     * The icon drawables are loaded once in onActivityCreated and the same instances are set on
     * every row, so a color filter applied to one of them shows on all rows that use it.
     */
    private var sessionUnselected: Drawable? = null
    private var sessionSelected: Drawable? = null
    private var parentSessionUnselected: Drawable? = null
    private var parentSessionSelected: Drawable? = null
    private var lockUnselected: Drawable? = null
    private var lockSelected: Drawable? = null
    private var exhibitorUnselected: Drawable? = null
    private var exhibitorSelected: Drawable? = null
    private var exhibitorVisited: Drawable? = null
    private var disclosureArrow: Drawable? = null
    /**
     * Refilled at the start of each loadDetails. It unlocks restricted sessions and filters child
     * sessions for both the count text and updateChildSessionsSelection.
     */
    private val userRoles = HashSet<String>()
    /**
     * Built once in onActivityCreated; its parameter 0 is rebound to each parent session's id just
     * before list() is called for that row.
     */
    private var qryChildSessions: Query<Session>? = null
    /**
     * All three formatters are switched to the selected event's time zone in onResume, so session
     * times render in the event's zone rather than the device's.
     */
    private val dfDate = SimpleDateFormat("EEE d MMM", Locale.getDefault())
    private val dfTime = DateFormat.getTimeInstance(DateFormat.SHORT)
    private val dfDayOfWeek = java.text.SimpleDateFormat("E", Locale.getDefault())
    /**
     * A pixel size read from a dimension resource and truncated to an int; it is only passed on to
     * setAvatar.
     */
    private var initialsTextSize = 0
    /**
     * Resolved when the fragment object is constructed, through ESApp.instance rather than the
     * fragment's context. The lowercase copy fills the "[sub-sessions]" placeholder in dialog and
     * count strings.
     */
    private val childSessionsLabel = EventTerminologyHelper.getSubSessionNameCollective(ESApp.instance)
    private val childSessionsLabelLowercase = childSessionsLabel.lowercase(Locale.getDefault())

    // -------------------------------------------------------------------------
    // ViewBinding
    private var _binding: FragmentSpeakerdetailBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; the !! throws if loadDetails,
     * setSpeakerId or a click handler touches it outside that window.
     */
    private val binding get() = _binding!!

    private var _speaker: Speaker? = null
    /**
     * Loads the speaker by speakerId on first access and caches it. A null result is not cached,
     * so every later access queries again until a row exists.
     */
    private val speaker: Speaker?
        get() {
            if (_speaker == null) {
                _speaker = ESApp.instance.daoSession.speakerDao.load(speakerId)
            }
            return _speaker
        }


    // -------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // getLong returns 0 for an absent key, so both ids fall back to 0 when the caller
            // supplied only one of them.
            speakerId = requireArguments().getLong("SpeakerID")
            sessionId = requireArguments().getLong("SessionID")
        }
        receiver = SpeakersUpdateReceiver()
        // Without this call onCreateOptionsMenu and onOptionsItemSelected would not run, and the
        // share action would never appear.
        setHasOptionsMenu(true)
    }


    // -------------------------------------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSpeakerdetailBinding.inflate(inflater, container, false)
        return binding.root
    }


    // -------------------------------------------------------------------------
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Returns before anything is loaded when detached; the drawables then stay null and the
        // later ?. calls and setImageDrawable(null) leave icons blank instead of crashing.
        val context = lifecycleActivity ?: return

        // Create non-theme drawables
        sessionUnselected = AppCompatResources.getDrawable(context, R.drawable.schedule_unselected_selector)
        sessionSelected = AppCompatResources.getDrawable(context, R.drawable.schedule_selected_selector)
        parentSessionUnselected = AppCompatResources.getDrawable(context, R.drawable.parent_session_unselected)
        parentSessionSelected = AppCompatResources.getDrawable(context, R.drawable.parent_session_selected)
        exhibitorUnselected = AppCompatResources.getDrawable(context, R.drawable.exhibitor_unselected)
        exhibitorSelected = AppCompatResources.getDrawable(context, R.drawable.exhibitor_selected)
        exhibitorVisited = AppCompatResources.getDrawable(context, R.drawable.exhibitor_visited)
        // Both lock icons come from the same resource. mutate() gives each its own state, so the
        // grey and branding tints applied in onResume do not overwrite each other.
        lockUnselected = AppCompatResources.getDrawable(context, R.drawable.ic_menu_locked)?.mutate()
        lockSelected = AppCompatResources.getDrawable(context, R.drawable.ic_menu_locked)?.mutate()
        disclosureArrow = AppCompatResources.getDrawable(context, R.drawable.ic_disclosure)

        // Get dimens
        initialsTextSize = resources.getDimension(R.dimen.detail_initials_text_size).toInt()

        // Active children of one parent, ordered by start time and then name; the eq(0) condition
        // is query parameter 0, which each parent row in loadDetails replaces with its own id.
        qryChildSessions = ESApp.instance.daoSession.sessionDao.queryBuilder()
                .where(SessionDao.Properties.ParentSessionId.eq(0),
                        SessionDao.Properties.IsActive.eq(true))
                .orderAsc(SessionDao.Properties.StartTime,
                        SessionDao.Properties.Name).build()
    }


    // -------------------------------------------------------------------------
    override fun onResume() {
        super.onResume()
        val context = lifecycleActivity ?: return
        // Paired with unregisterReceiver in onPause; the receiver reacts only when the intent's
        // EventID matches the selected event.
        context.registerReceiver(receiver, IntentFilter("RD_Palermo_SpeakersUpdated"))
        val event = ESApp.instance.selectedEvent
        if (event != null) {
            val timeZone = event.timeZone
            // When the event has no time zone, the formatters keep whatever zone they already had,
            // the device default on first use.
            if (timeZone != null) {
                dfDate.timeZone = timeZone
                dfTime.timeZone = timeZone
                dfDayOfWeek.timeZone = timeZone
            }
        }

        // Set up colors that are based on theme
        disclosureArrow?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        sessionSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        parentSessionSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        lockUnselected?.setColorFilter(ContextCompat.getColor(context, R.color.DefaultAgendaToggleColor), PorterDuff.Mode.SRC_ATOP)
        lockSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        binding.emailDisclosure.setImageDrawable(disclosureArrow)
        binding.phoneDisclosure.setImageDrawable(disclosureArrow)
        binding.twitterDisclosure.setImageDrawable(disclosureArrow)
        binding.websiteDisclosure.setImageDrawable(disclosureArrow)
        // Reloading here makes the screen pick up data that changed while it was paused, such as
        // flags set on another screen.
        loadDetails()
    }


    // -------------------------------------------------------------------------
    override fun onPause() {
        val context = lifecycleActivity
        // Must mirror the registration in onResume; the super call comes after so the activity is
        // still reachable.
        context?.unregisterReceiver(receiver)
        super.onPause()
    }


    // -------------------------------------------------------------------------
    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the fragment does not keep a destroyed view hierarchy
        // alive; binding throws from here on.
        _binding = null
    }


    // -------------------------------------------------------------------------
    fun loadDetails() {
        // Every list container is emptied with removeAllViews before rows are added, so repeated
        // calls replace rows instead of duplicating them. Each section sets both its shown and
        // hidden states, so stale visibility from an earlier call is overwritten.
        val context = lifecycleActivity ?: return
        val event = ESApp.instance.selectedEvent ?: return

        // Get a list of roles the user qualifies for
        userRoles.clear()
        // Roles are fetched per event id and drive both the lock icons and which hidden sessions
        // the user may see.
        userRoles.addAll(Tools.getUserRoles(event.id))

        val speaker = speaker

        // If the speaker was not found, show an error and return
        if (speaker == null) {
            // With no speaker row, the whole content area is hidden and nothing below runs; the
            // toast is shown only outside tablet mode.
            binding.innerContainer.hide()
            if (!ESApp.instance.isTabletMode) {
                lifecycleActivity?.let {
                    it.toast(R.string.ErrorUnableToLoadItem)
                }
            }
            return
        }
        binding.innerContainer.show()

        // Name
        binding.name.showText(speaker.firstName + " " + speaker.lastName)
        binding.title.showText(speaker.title)
        binding.company.showText(speaker.company)

        // Bio
        if (!speaker.bio.isNullOrBlank()) {
            // A speaker with a bio but no first name gets an empty name in the heading.
            binding.bioHeader.showText(getString(R.string.SpeakerBioHeading).replace("[name]", speaker.firstName.orEmpty()))
            // The bio is treated as HTML: fromHtml converts markup to styled text before
            // Tools.trim runs on the result.
            binding.bio.showText(Tools.trim(Tools.fromHtml(speaker.bio)))
        } else {
            binding.bioHeader.hide()
            binding.bio.hide()
        }

        // Handouts
        val handouts: List<Handout> = ESApp.instance.daoSession.handoutDao.queryBuilder()
                .where(HandoutDao.Properties.SpeakerId.eq(speakerId),
                        HandoutDao.Properties.IsActive.eq(true))
                .orderAsc(HandoutDao.Properties.SortOrder,
                        HandoutDao.Properties.Name).list()
        // Handouts are active rows for this speaker, ordered by their sort order and then by name.
        if (handouts.isNotEmpty()) {
            binding.resourcesHeader.showText(EventTerminologyHelper.getResourceName(ESApp.instance,
                    EventTerminologyHelper.TerminologyStyle.COLLECTIVE))
            var abortResourceFillOut = false
            // The gate applies only when the event defines a requirement id. A logged-out user and
            // a logged-in user without access get different messages, and only the second can see
            // the event's access instructions.
            if (!event.speakerResourceRequirementId.isNullOrBlank()) {
                val hasAccess = ESAccountManager.isLoggedIn(context) && ESAccountManager.canAccessResource(event.id, null, event.speakerResourceRequirementId)
                if (!hasAccess) {
                    abortResourceFillOut = true
                    binding.resourcesContainer.hide()
                    binding.resourcesNoItemsContainer.show()
                    if (!ESAccountManager.isLoggedIn(context)) {
                        binding.resourcesNoItemsMainText.text = getString(R.string.AccessDeniedResourcesNotLoggedIn)
                                .replace("[resources]", EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))
                    } else {
                        binding.resourcesNoItemsMainText.text = getString(R.string.AccessDeniedResources).replace("[resources]", EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))
                        if (!event.speakerResourceAccessInstructions.isNullOrBlank()) {
                            binding.resourcesNoItemsDetailsButton.show()
                            binding.resourcesNoItemsDetailsButton.setTextColor(brandingColor)
                            // The details button only toggles the instruction text, which stays in
                            // place between taps.
                            binding.resourcesNoItemsDetailsButton.setOnClickListener { binding.resourcesNoItemsDetailsText.toggleVisibility() }
                            binding.resourcesNoItemsDetailsText.text = event.speakerResourceAccessInstructions
                        }
                    }
                }
            }
            // Rows are built only for handouts whose fileUrl is neither null nor the literal text
            // "null"; the same literal is treated as missing throughout this method.
            if (!abortResourceFillOut) {
                binding.resourcesContainer.removeAllViews()
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                for (handout in handouts) {
                    if (handout.fileUrl != null && handout.fileUrl != "null") {
                        val view = inflater.inflate(R.layout.listitem_related_resource, binding.resourcesContainer, false)
                        val titleView = view.findViewById<View>(R.id.title) as TextView
                        val descriptionView = view.findViewById<View>(R.id.description) as TextView
                        val disclosureView = view.findViewById<View>(R.id.disclosure) as ImageView
                        titleView.text = handout.name
                        if (!handout.aboutContent.isNullOrBlank() && handout.aboutContent != "null") {
                            descriptionView.text = handout.aboutContent
                            descriptionView.show()
                        } else {
                            descriptionView.hide()
                        }
                        disclosureView.setImageDrawable(disclosureArrow)
                        view.isFocusable = true
                        // The URL is parked in the view's tag and read back in the click handler,
                        // so the listener reads no loop variable.
                        view.tag = handout.fileUrl
                        view.setOnClickListener { v: View ->
                            try {
                                val url = v.tag as? String

                                var uri: Uri? = null
                                try {
                                    if (url != null) {
                                        uri = if (!url.contains("://")) {
                                            Uri.parse("http://$url")
                                        } else {
                                            Uri.parse(url)
                                        }
                                    }
                                } catch (ex: Exception) {
                                    Timber.w(ex, "Unable to open resource")
                                }
                                if (uri != null) {
                                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                                } else {
                                    context.toast(getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())), Toast.LENGTH_LONG)
                                }
                            } catch (ex: Exception) {
                                Timber.w(ex, "Unable to open resources")
                                context.toast(getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.getResourceName(context, EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(Locale.getDefault()), ignoreCase = true), Toast.LENGTH_LONG)
                            }
                        }
                        binding.resourcesContainer.addView(view)
                    }
                }
                binding.resourcesContainer.show()
                binding.resourcesContainer.configureDividers()
                binding.resourcesNoItemsContainer.hide()
            }
        } else {
            binding.resourcesHeader.hide()
            binding.resourcesContainer.hide()
            binding.resourcesNoItemsContainer.hide()
        }

        // Contact info
        if (speaker.email != null && speaker.email!!.trim { it <= ' ' }.length > 1 && speaker.email != "null") {
            binding.email.text = speaker.email
            binding.emailRow.show()
            binding.emailRow.setOnClickListener {
                var uri: Uri? = null
                try {
                    // The address is taken from the TextView at click time, not captured from the
                    // speaker object.
                    uri = Uri.parse("mailto:" + binding.email.text)
                } catch (e: Exception) {
                    Timber.w(e, "Unable to parse speaker's email")
                }
                try {
                    if (uri != null) {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } else {
                        lifecycleActivity?.let {
                            it.toast(R.string.ErrorUnableToLoadEmail)
                        }
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Unable to open a new email message")
                    lifecycleActivity?.let {
                        it.toast(R.string.ErrorUnableToLoadEmail)
                    }
                }
            }
        } else {
            binding.emailRow.hide()
        }
        if (speaker.phone != null && speaker.phone!!.trim { it <= ' ' }.length > 1 && speaker.phone != "null") {
            binding.phone.text = speaker.phone
            binding.phoneRow.show()
            binding.phoneRow.setOnClickListener {
                var uri: Uri? = null
                try {
                    uri = Uri.parse("tel:" + binding.phone.text)
                } catch (ex: Exception) {
                    Timber.w(ex, "Unable to parse speaker's phone number")
                }
                try {
                    if (uri != null) {
                        // ACTION_DIAL opens the dialer with the number filled in; it does not
                        // place the call.
                        startActivity(Intent(Intent.ACTION_DIAL, uri))
                    } else {
                        lifecycleActivity?.let {
                            it.toast(R.string.ErrorUnableToDialNumber)
                        }
                    }
                } catch (ex: Exception) {
                    Timber.w(ex, "Unable to parse speaker's phone number")
                    lifecycleActivity?.let {
                        it.toast(R.string.ErrorUnableToDialNumber)
                    }
                }
            }
        } else {
            binding.phoneRow.hide()
        }
        if (speaker.twitter != null && speaker.twitter!!.trim { it <= ' ' }.length > 1 && speaker.twitter != "null") {
            // Only one leading "@" is removed: "@handle" becomes "handle" and displays as
            // "@handle", and a value without "@" gets one added for display.
            val twitterScreenName = if (speaker.twitter!!.startsWith("@")) {
                speaker.twitter!!.substring(1, speaker.twitter!!.length)
            } else {
                speaker.twitter!!
            }
            binding.twitter.text = "@$twitterScreenName"
            // The bare screen name is kept in the row's tag, and the click handler reads it from
            // there to build the profile URL.
            binding.twitterRow.tag = twitterScreenName
            binding.twitterRow.setOnClickListener { v: View ->
                try {
                    val screenName = v.tag as String
                    var uri: Uri? = null
                    try {
                        // The profile address is the service's base URL plus the bare screen name.
                        uri = Uri.parse("https://twitter.com/$screenName")
                    } catch (e: Exception) {
                        Timber.w(e, "Unable to open twitter profile")
                    }
                    if (uri != null) {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } else {
                        lifecycleActivity?.let {
                            it.toast(R.string.ErrorUnableToLoadURL)
                        }
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Unable to open twitter profile")
                    lifecycleActivity?.let {
                        it.toast(R.string.ErrorUnableToLoadURL)
                    }
                }
            }
            binding.twitterRow.show()
        } else {
            binding.twitter.tag = null
            binding.twitterRow.hide()
        }
        if (speaker.websiteUrl != null && speaker.websiteUrl!!.trim { it <= ' ' }.length > 1 && speaker.websiteUrl != "null") {
            binding.website.text = speaker.websiteUrl
            binding.websiteRow.show()
            binding.websiteRow.setOnClickListener {
                try {
                    var url = binding.website.text.toString()
                    if (!url.startsWith("http")) {
                        url = "http://$url"
                    }
                    var uri: Uri? = null
                    try {
                        uri = Uri.parse(url)
                    } catch (ex: Exception) {
                        Timber.w(ex, "Unable to parse speaker's website")
                    }
                    if (uri != null) {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } else {
                        lifecycleActivity?.let {
                            it.toast(R.string.ErrorUnableToLoadURL)
                        }
                    }
                } catch (ex: Exception) {
                    Timber.w(ex, "Unable to open speaker's website")
                    lifecycleActivity?.let {
                        it.toast(R.string.ErrorUnableToLoadURL)
                    }
                }
            }
        } else {
            binding.websiteRow.hide()
        }
        // The two custom rows take their labels from the event and their values from the speaker,
        // and each row is hidden when its value is blank.
        if (!speaker.custom1.isNullOrBlank()) {
            binding.custom1Label.showText(event.speakerCustom1Label)
            binding.custom1.showText(speaker.custom1)
            binding.custom1Row.show()
        } else {
            binding.custom1Row.hide()
        }
        if (!speaker.custom2.isNullOrBlank()) {
            binding.custom2Label.showText(event.speakerCustom2Label)
            binding.custom2.showText(speaker.custom2)
            binding.custom2Row.show()
        } else {
            binding.custom2Row.hide()
        }
        // Must run after all six rows have been shown or hidden; the header and container appear
        // only if at least one row is visible.
        val canShowContactInfo = Tools.isAnyVisible(binding.emailRow, binding.phoneRow, binding.websiteRow, binding.twitterRow, binding.custom1Row, binding.custom2Row)
        binding.contactInfoHeader.showIf(canShowContactInfo)
        binding.contactInfoContainer.showIf(canShowContactInfo)
        if (canShowContactInfo) {
            binding.contactInfoContainer.configureDividers()
        }

        // Photo
        binding.avatar.avatarLayout.setAvatar(speaker.photoUrl, speaker.firstName, speaker.lastName, initialsTextSize, brandingColor, false)

        // Relationships - sessions
        val sessionSpeakersDao = ESApp.instance.daoSession.sessionSpeakerDao
        val sessionsDao = ESApp.instance.daoSession.sessionDao
        // Related sessions come in two steps: session ids from the speaker join table, then active
        // sessions with those ids, ordered by start and then end time.
        val sessionSpeakers: List<SessionSpeaker> = sessionSpeakersDao.queryBuilder()
                .where(SessionSpeakerDao.Properties.SpeakerId.eq(speakerId))
                .list()
        val sessionIds: MutableList<Long?> = ArrayList()
        for (sessionSpeaker in sessionSpeakers) {
            sessionIds.add(sessionSpeaker.sessionId)
        }
        val sessions: List<Session> = sessionsDao.queryBuilder()
                .where(SessionDao.Properties.Id.`in`(sessionIds),
                        SessionDao.Properties.IsActive.eq(true))
                .orderAsc(SessionDao.Properties.StartTime,
                        SessionDao.Properties.EndTime).list()
        // With two or more sessions the list always shows. With exactly one, it shows only when
        // the screen was not opened from a session: sessionId 0 with one session shows it,
        // sessionId 42 with one session hides the section.
        if (sessions.size > 1 || sessions.size == 1 && sessionId != null && sessionId == 0L) {
            binding.sessionsItemsContainer.removeAllViews()
            val navMenuItemDao = ESApp.instance.daoSession.navMenuItemDao
            // unique() expects at most one navigation item with the "schedule" icon for this
            // event.
            val sessionsMenuItem = navMenuItemDao.queryBuilder()
                    .where(NavMenuItemDao.Properties.EventId.eq(speaker.eventId),
                            NavMenuItemDao.Properties.Icon.eq("schedule")).unique()
            if (sessionsMenuItem != null) {
                binding.sessionsHeader.text = sessionsMenuItem.title
            }
            // Maps parent session id to name, filled from active parents in the selected event; a
            // child whose parent is missing or inactive gets no lookup hit.
            val parentSessionNames = LongSparseArray<String>()
            // Parent names are looked up once for the whole list. Child rows then read them from
            // parentSessionNames instead of querying per row.
            val parentSessionIds = sessions.mapNotNull { it.parentSessionId }.toSet()
            // Sessions without a parent id are dropped by mapNotNull, so the id set holds only
            // real parent references.
            val parentSessions: List<Session> = sessionsDao.queryBuilder()
                    .where(SessionDao.Properties.EventId.eq(event.id),
                            SessionDao.Properties.IsActive.eq(true),
                            SessionDao.Properties.Id.`in`(parentSessionIds)).list()
            parentSessions.map { Pair(it.id, it.name) }.forEach {
                parentSessionNames.put(it.first, it.second)
            }
            // Featured tag names are keyed by session id and computed once for the whole list.
            val sessionsWithFeaturedTag = buildSessionsTagMap(sessions)
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            for (session in sessions) {
                var canAccess = true
                var isVisible = true

                // Sessions marked as hidden are skipped
                if (!session.visibility.isNullOrBlank() && session.visibility.equals("Hidden", ignoreCase = true)) {
                    isVisible = false
                }

                // Restricted sessions: check the user's roles against the access requirements
                if (!session.visibility.isNullOrBlank() && !session.visibility.equals("Visible", ignoreCase = true)) {
                    if (!session.accessRequirements.isNullOrBlank()) {
                        try {
                            val roles = JSONArray(session.accessRequirements)
                            if (roles.length() > 0) {
                                canAccess = false
                                for (i in 0 until roles.length()) {
                                    val role = Tools.optString(roles, i)
                                    if (userRoles.contains(role)) {
                                        canAccess = true
                                        isVisible = true
                                        break
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Timber.e(e, "Failed to check user roles against restricted item " + session.name)
                        }
                    }
                }
                // A skipped session creates no view at all, so it also adds no divider.
                if (!isVisible) {
                    continue
                }
                val view = inflater.inflate(R.layout.listitem_related_session, binding.sessionsItemsContainer, false)
                val toggleView = view.findViewById<View>(R.id.sessionToggle) as ImageView
                val lockView = view.findViewById<View>(R.id.lock) as ImageView
                val titleView = view.findViewById<View>(R.id.sessionName) as TextView
                val dateView = view.findViewById<View>(R.id.sessionDate) as TextView
                val locationView = view.findViewById<View>(R.id.sessionLocation) as TextView
                val relationshipView = view.findViewById<View>(R.id.sessionRelationship) as TextView
                val childSessionsInfoView = view.findViewById<View>(R.id.childSessionCount) as TextView
                val featuredView = view.findViewById<View>(R.id.featured) as TextView
                val disclosureView = view.findViewById<View>(R.id.disclosure) as ImageView
                view.isFocusable = true
                // The session id is stored on the row under a resource-id key, leaving the plain
                // tag free.
                view.setTag(R.id.scheduleListItemId, session.id)
                val name = session.name
                // Parent and other sessions use different toggle icons, and the lock icon takes
                // its selected or unselected tint from the same interest level; only interestLevel
                // 1 counts as selected.
                if (session.relationshipType == "Parent") {
                    if (session.interestLevel != null && session.interestLevel == 1) {
                        toggleView.setImageDrawable(parentSessionSelected)
                        if (!canAccess) {
                            lockView.setImageDrawable(lockSelected)
                        }
                    } else {
                        toggleView.setImageDrawable(parentSessionUnselected)
                        if (!canAccess) {
                            lockView.setImageDrawable(lockUnselected)
                        }
                    }
                } else {
                    if (session.interestLevel != null && session.interestLevel == 1) {
                        toggleView.setImageDrawable(sessionSelected)
                        if (!canAccess) {
                            lockView.setImageDrawable(lockSelected)
                        }
                    } else {
                        toggleView.setImageDrawable(sessionUnselected)
                        if (!canAccess) {
                            lockView.setImageDrawable(lockUnselected)
                        }
                    }
                }
                // The lock shows only for sessions the role check left locked; an accessible
                // session never shows it.
                lockView.showIfNot(canAccess)
                view.setOnClickListener { v: View? ->
                    try {
                        if (canAccess) {
                            openSessionDetails(session.id)
                        } else {
                            // Session-specific locked instructions win, and the event-level text
                            // is used when they are null or blank.
                            val instructions = if (!session.lockedItemInstructions.isNullOrBlank()) {
                                session.lockedItemInstructions
                            } else {
                                event.lockedItemInstructions
                            }
                            openAccessDeniedUI(session.name!!, instructions)
                        }
                    } catch (e: Exception) {
                        Timber.w(e, "Unable to open session")
                        lifecycleActivity?.let {
                            it.toast(getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())), Toast.LENGTH_LONG)
                        }
                    }
                }
                // The handlers read the id and current level from these tags rather than from the
                // session object, and rewrite the level tag after each toggle.
                toggleView.setTag(R.id.scheduleListItemId, session.id)
                toggleView.setTag(R.id.scheduleListItemIsSelected, session.interestLevel)
                if (session.relationshipType == "Parent") {
                    // Parent toggles ask for confirmation, because confirming also flips every
                    // visible active child session along with the parent.
                    toggleView.setOnClickListener { v: View ->
                        val activity = lifecycleActivity ?: return@setOnClickListener
                        try {
                            val id = v.getTag(R.id.scheduleListItemId) as Long
                            // A missing level counts as 0, and the new value flips on whether the
                            // old one was exactly 1: 1 becomes 0, while 0, null or 2 become 1.
                            val alreadySelected = v.getTag(R.id.scheduleListItemIsSelected) as? Int ?: 0
                            val makeNewSelection = if (alreadySelected == 1) 0 else 1
                            var dialogMessage = if (alreadySelected == 1) {
                                resources.getString(R.string.RemoveChildSessions)
                            } else {
                                resources.getString(R.string.AddChildSessions)
                            }
                            dialogMessage = dialogMessage.replace("[sub-sessions]", childSessionsLabelLowercase)
                            // If the session name is null, the !! throws inside the try; the error
                            // is logged and no dialog appears.
                            dialogMessage = dialogMessage.replace("[parentSessionName]", name!!)
                            val dialogButtonName = when (alreadySelected) {
                                1 -> {
                                    R.string.Remove
                                }
                                else -> {
                                    R.string.Add
                                }
                            }
                            val toggleImage = v as ImageView
                            val builder = AlertDialog.Builder(activity)
                            builder.setMessage(dialogMessage)
                            builder.setNegativeButton(R.string.Cancel) { dialog, whichButton -> }
                            // The parent flag is written first, then its children, then the icon
                            // and tag are updated, and loadDetails redraws the list with fresh
                            // child counts.
                            builder.setPositiveButton(dialogButtonName) { dialog, whichButton ->
                                updateSessionSelection(id, makeNewSelection)
                                updateChildSessionsSelection(id, makeNewSelection)
                                toggleImage.setImageDrawable(if (makeNewSelection == 1) parentSessionSelected else parentSessionUnselected)
                                toggleImage.setTag(R.id.scheduleListItemIsSelected, makeNewSelection)
                                toggleImage.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                                loadDetails()
                            }
                            builder.show()
                        } catch (e: Exception) {
                            Timber.e(e, "Exception caught while attempting to update session selection")
                        }
                    }
                } else {
                    // Ordinary sessions toggle at once without a dialog, then reload the screen so
                    // the stored flag and the drawn state agree.
                    toggleView.setOnClickListener { v: View ->
                        try {
                            val id = v.getTag(R.id.scheduleListItemId) as Long
                            val alreadySelected = v.getTag(R.id.scheduleListItemIsSelected) as? Int ?: 0
                            val makeNewSelection = if (alreadySelected == 1) 0 else 1
                            updateSessionSelection(id, makeNewSelection)
                            val toggleImage = v as ImageView
                            toggleImage.setImageDrawable(if (makeNewSelection == 1) sessionSelected else sessionUnselected)
                            toggleImage.setTag(R.id.scheduleListItemIsSelected, makeNewSelection)
                            toggleImage.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                            loadDetails()
                        } catch (e: Exception) {
                            Timber.e(e, "Exception caught while attempting to update session selection")
                        }
                    }
                }
                titleView.text = session.name
                // Produces day of week, date, start time, a dash and end time in the event's time
                // zone, all taken from the session's start and end.
                val dateDescription = StringBuilder()
                dateDescription.append(dfDayOfWeek.format(session.startTime))
                dateDescription.append(" ")
                dateDescription.append(dfDate.format(session.startTime))
                dateDescription.append(" ")
                dateDescription.append(dfTime.format(session.startTime))
                // "&ndash;" is an HTML entity. It becomes a dash only because the text goes
                // through fromHtml.
                dateDescription.append(" &ndash; ")
                dateDescription.append(dfTime.format(session.endTime))
                dateView.text = Tools.fromHtml(dateDescription.toString())
                // The location row is hidden for null or the literal "null", but a blank string
                // would still be shown.
                if (session.location != null && session.location != "null") {
                    locationView.text = session.location
                    locationView.show()
                } else {
                    locationView.hide()
                }
                // The featured label is the name of the first featured tag found for the session,
                // tinted with the branding color on both text and background.
                if (sessionsWithFeaturedTag.containsKey(session.id)) {
                    featuredView.show()
                    featuredView.text = sessionsWithFeaturedTag[session.id]
                    featuredView.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                    featuredView.setTextColor(brandingColor)
                } else {
                    featuredView.hide()
                }
                // Parents get the collective sub-session label in the branding color. A child
                // shows its parent's name only when the parent was found among the active parents
                // loaded above.
                if (session.relationshipType == "Parent") {
                    relationshipView.showText(childSessionsLabel)
                    relationshipView.setTextColor(brandingColor)
                } else {
                    if (session.relationshipType == "Child") {
                        val parentSessionName = parentSessionNames[session.parentSessionId]
                        if (!parentSessionName.isNullOrBlank()) {
                            val childText = resources.getString(R.string.ParentSessionIdentifier).replace("[parentSessionName]", parentSessionName)
                            relationshipView.showText(childText)
                            relationshipView.setTextColor(ContextCompat.getColor(context, R.color.MaterialSecondaryTextColor))
                        }
                    }
                }
                if (session.relationshipType == "Parent") {
                    // The shared query is rebound to this parent and filtered by
                    // Tools.removeHidden with userRoles. For example, 5 active children reduced to
                    // 4 with 2 at interestLevel 1 fill the text with 2 and 4.
                    qryChildSessions?.setParameter(0, session.id)
                    val childSessions = qryChildSessions?.list()?.let { Tools.removeHidden(it, userRoles) } ?: ArrayList()
                    val selectedChildSessions = childSessions.count { a: Session -> a.interestLevel != null && a.interestLevel == 1 }
                    childSessionsInfoView.show()
                    var text = resources.getString(R.string.ChildSessionsSelected)
                    text = text.replace("[selectedChildrenCount]", selectedChildSessions.toString())
                    text = text.replace("[totalChildrenCount]", childSessions.size.toString())
                    text = text.replace("[sub-sessions]", childSessionsLabelLowercase)
                    childSessionsInfoView.text = text
                } else {
                    childSessionsInfoView.hide()
                }
                disclosureView.setImageDrawable(disclosureArrow)
                binding.sessionsItemsContainer.addView(view)
            }
            // The header and container are shown after the loop even when every session was
            // skipped as hidden.
            binding.sessionsHeader.show()
            binding.sessionsHeader.text = getString(R.string.RelatedSessionsHeader).replace("[Sessions]", EventTerminologyHelper.getSessionName(ESApp.instance,
                    EventTerminologyHelper.TerminologyStyle.COLLECTIVE))
            binding.sessionsItemsContainer.show()
            binding.sessionsItemsContainer.configureDividers()
        } else {
            binding.sessionsHeader.hide()
            binding.sessionsItemsContainer.hide()
        }

        // Relationships - exhibitors
        val speakerExhibitorsDao = ESApp.instance.daoSession.speakerExhibitorDao
        val exhibitorsDao = ESApp.instance.daoSession.exhibitorDao
        // Exhibitors follow the same two-step lookup as sessions, sorted by name, and apply no
        // visibility or role checks.
        val speakerExhibitors: List<SpeakerExhibitor> = speakerExhibitorsDao.queryBuilder()
                .where(SpeakerExhibitorDao.Properties.SpeakerId.eq(speakerId))
                .list()
        val exhibitorIds: MutableList<Long?> = ArrayList()
        for (speakerExhibitor in speakerExhibitors) {
            exhibitorIds.add(speakerExhibitor.exhibitorId)
        }
        val exhibitors: List<Exhibitor> = exhibitorsDao.queryBuilder()
                .where(ExhibitorDao.Properties.Id.`in`(exhibitorIds),
                        ExhibitorDao.Properties.IsActive.eq(true))
                .orderAsc(ExhibitorDao.Properties.Name).list()
        if (exhibitors.size > 0) {
            val exhibitorsWithFeaturedTag = getFeaturedExhibitors(exhibitors)
            binding.exhibitorsItemsContainer.removeAllViews()
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            for (exhibitor in exhibitors) {
                val view = inflater.inflate(R.layout.listitem_related_exhibitor, binding.exhibitorsItemsContainer, false)
                val visitedIconView = view.findViewById<View>(R.id.exhibitorToggle) as ImageView
                val nameView = view.findViewById<View>(R.id.exhibitorName) as TextView
                val boothView = view.findViewById<View>(R.id.exhibitorDetails) as TextView
                val featuredView = view.findViewById<View>(R.id.featured) as TextView
                nameView.text = exhibitor.name
                // An interest level of 1 means selected, 2 means visited, and anything else,
                // including null, shows the unselected icon.
                if (exhibitor.interestLevel != null && exhibitor.interestLevel == 1) {
                    visitedIconView.setImageDrawable(exhibitorSelected)
                } else if (exhibitor.interestLevel != null && exhibitor.interestLevel == 2) {
                    visitedIconView.setImageDrawable(exhibitorVisited)
                } else {
                    visitedIconView.setImageDrawable(exhibitorUnselected)
                }
                visitedIconView.setTag(R.id.exhibitorListItemExhibitorId, exhibitor.id)
                visitedIconView.setTag(R.id.exhibitorListItemInterestLevel, exhibitor.interestLevel)
                visitedIconView.setOnClickListener { v: View ->
                    try {
                        val id = v.getTag(R.id.exhibitorListItemExhibitorId) as Long
                        // Each tap cycles 0 to 1 to 2 and back to 0, and a null or out-of-range
                        // stored value restarts at 0 before the step. A tag of 2 becomes 0, and a
                        // null tag becomes 1.
                        var interestLevel = v.getTag(R.id.exhibitorListItemInterestLevel) as? Int ?: 0
                        if (interestLevel < 2 && interestLevel >= 0) {
                            interestLevel += 1
                        } else {
                            interestLevel = 0
                        }
                        updateExhibitorSelection(id, interestLevel)
                        val visitedImageView = v as? ImageView
                        // Unlike the session toggles, this handler does not call loadDetails; only
                        // the tapped icon and its tag are updated.
                        when (interestLevel) {
                            1 -> {
                                visitedImageView?.setImageDrawable(exhibitorSelected)
                            }
                            2 -> {
                                visitedImageView?.setImageDrawable(exhibitorVisited)
                            }
                            else -> {
                                visitedImageView?.setImageDrawable(exhibitorUnselected)
                            }
                        }
                        v.setTag(R.id.exhibitorListItemInterestLevel, interestLevel)
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    } catch (e: Exception) {
                        Timber.e(e, "Exception caught while attempting to update exhibitor selection")
                    }
                }
                // Both the booth terminology and the booth number are substituted into the
                // template.
                if (!exhibitor.booth.isNullOrBlank()) {
                    var text = getString(R.string.ExhibitorBooth)
                    text = text.replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(ESApp.instance))
                    text = text.replace("[boothNumber]", exhibitor.booth!!)
                    boothView.text = text
                    boothView.show()
                } else {
                    // makeInvisible is used here instead of hide, unlike the other empty fields on
                    // this screen.
                    boothView.makeInvisible()
                }
                if (exhibitorsWithFeaturedTag.containsKey(exhibitor.id)) {
                    featuredView.text = exhibitorsWithFeaturedTag[exhibitor.id]
                    featuredView.show()
                } else {
                    featuredView.hide()
                }
                view.isFocusable = true
                // The listener reads the exhibitor id from the tag set on the next line; it runs
                // only on a later tap, so the order is harmless.
                view.setOnClickListener { v: View -> openExhibitorDetails(v.tag as Long) }
                view.tag = exhibitor.id
                binding.exhibitorsItemsContainer.addView(view)
            }
            binding.exhibitorsHeader.show()
            binding.exhibitorsHeader.text = getString(R.string.RelatedExhibitorsHeader).replace("[Exhibitors]", EventTerminologyHelper.getExhibitorName(ESApp.instance,
                    EventTerminologyHelper.TerminologyStyle.COLLECTIVE))
            binding.exhibitorsItemsContainer.show()
            binding.exhibitorsItemsContainer.configureDividers()
        } else {
            binding.exhibitorsHeader.hide()
            binding.exhibitorsItemsContainer.hide()
        }

        // Custom Items
        loadRelatedCustomItems()
    }


    // -------------------------------------------------------------------------
    private fun loadRelatedCustomItems() {
        // The container is hidden first, so a speaker without related custom items leaves it
        // hidden after a reload.
        lifecycleActivity ?: return
        val speaker = speaker ?: return
        binding.customItemsContainer.hide()
        if (speaker.relatedCustomItemIds.isNullOrBlank()) {
            return
        }
        // Delegates to the parent's container-based overload with the speaker's id list and the
        // type name "Speaker".
        super.loadRelatedCustomItems(binding.customItemsContainer, speaker.relatedCustomItemIds, "Speaker")
    }


    // -------------------------------------------------------------------------
    private fun openSessionDetails(sessionId: Long?) {
        val intent = Intent(lifecycleActivity, SessionDetailActivity::class.java)
        // The cast makes putExtra pick the Serializable overload, so a null id can still be
        // passed.
        intent.putExtra("SessionID", sessionId as Serializable?)
        startActivity(intent)
    }


    // -------------------------------------------------------------------------
    private fun openExhibitorDetails(exhibitorId: Long?) {
        lifecycleActivity ?: return
        val intent = Intent(lifecycleActivity, ExhibitorDetailActivity::class.java)
        intent.putExtra("ExhibitorID", exhibitorId as Serializable?)
        // The session this screen came from travels on to the exhibitor screen along with the
        // exhibitor id.
        intent.putExtra("SessionID", sessionId as Serializable?)
        startActivity(intent)
    }


    // -------------------------------------------------------------------------
    private fun updateSessionSelection(sessionId: Long, interestLevel: Int) {
        // Does nothing when no event is selected; otherwise the flag is stored for this session in
        // the selected event.
        val event = ESApp.instance.selectedEvent ?: return
        ESApp.instance.updateSessionFlag(sessionId, event.id, interestLevel)
    }


    // -------------------------------------------------------------------------
    private fun updateChildSessionsSelection(parentSessionId: Long, interestLevel: Int) {
        val event = ESApp.instance.selectedEvent ?: return
        // Only active children are considered, then Tools.removeHidden drops those the user's
        // roles should not see before the bulk update runs.
        val sessions: List<Session> = ESApp.instance.daoSession.sessionDao.queryBuilder()
                .where(SessionDao.Properties.ParentSessionId.eq(parentSessionId),
                        SessionDao.Properties.IsActive.eq(true)).list()
        val filteredSessionList = Tools.removeHidden(sessions, userRoles)
        ESApp.instance.bulkUpdateSessionFlags(filteredSessionList, parentSessionId, event.id, interestLevel)
    }


    // -------------------------------------------------------------------------
    private fun updateExhibitorSelection(exhibitorId: Long, interestLevel: Int) {
        val event = ESApp.instance.selectedEvent ?: return
        ESApp.instance.updateExhibitorFlag(exhibitorId, event.id, interestLevel)
    }


    // -------------------------------------------------------------------------
    private fun buildSessionsTagMap(sessions: List<Session>): Map<Long, String> {
        // Each session maps to the name of its first tag whose group role is "featured"; the break
        // stops at that match, so tag order decides which label wins.
        val sessionsWithFeaturedTag: MutableMap<Long, String> = HashMap()
        val tagDao = ESApp.instance.daoSession.tagDao
        for (session in sessions) {
            for (sessionTag in session.tags) {
                // Tags whose row cannot be loaded, or whose group is null, are skipped without
                // stopping the loop.
                val tag = tagDao.load(sessionTag.tagId) ?: continue
                try {
                    val group = tag.tagGroup ?: continue
                    if (group.role != null && group.role == "featured") {
                        sessionsWithFeaturedTag[session.id!!] = tag.name!!
                        break
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Unable to check tag featured status")
                }
            }
        }
        return sessionsWithFeaturedTag
    }


    // -------------------------------------------------------------------------
    private fun getFeaturedExhibitors(exhibitors: List<Exhibitor>): Map<Long, String> {
        // Follows the same first-featured-tag rule as buildSessionsTagMap, applied to exhibitors.
        val exhibitorsWithFeaturedTag: MutableMap<Long, String> = HashMap()
        val tagDao = ESApp.instance.daoSession.tagDao
        for (exhibitor in exhibitors) {
            for (exhibitorTag in exhibitor.tags) {
                val tag = tagDao.load(exhibitorTag.tagId) ?: continue
                try {
                    val group = tag.tagGroup ?: continue
                    if (group.role != null && group.role == "featured") {
                        exhibitorsWithFeaturedTag[exhibitor.id!!] = tag.name!!
                        break
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Unable to check tag featured status")
                }
            }
        }
        return exhibitorsWithFeaturedTag
    }


    // -------------------------------------------------------------------------
    fun setSpeakerId(speakerId: Long?) {
        // Clearing the cache makes the next read of speaker load the new id. This method does not
        // reload the screen itself, and it needs the view to exist because it touches binding.
        this.speakerId = speakerId
        _speaker = null
        binding.scrollView.scrollTo(0, 0)
    }


    // -------------------------------------------------------------------------
    private fun shareText(textFormat: TextFormat?) {
        // Runs in two passes: called with null it only shows the format dialog, and each dialog
        // button calls it again with a concrete format.
        val context = lifecycleActivity ?: return

        // Make sure a valid event is selected (if not, do nothing)
        val event = ESApp.instance.selectedEvent ?: return
        val speaker = speaker ?: return

        // No text format supplied? Ask the user for one
        if (textFormat == null) {
            // Without a fragment manager the dialog cannot be shown, so the user gets an export
            // error instead.
            if (fragmentManager == null) {
                context.toast(R.string.ErrorFailedToExport, Toast.LENGTH_SHORT)
                return
            }
            fragmentManager?.also { fragmentManager ->
                val dialog = ShareFormatDialog()
                dialog.setListener(object : MultiButtonDialogFragmentListener {
                    // The positive button shares as HTML and the negative as plain text; the
                    // neutral button leaves the dialog open.
                    override fun onPositiveActionSelected() {
                        shareText(TextFormat.HTML)
                        dialog.dismiss()
                    }

                    override fun onNegativeActionSelected() {
                        shareText(TextFormat.PLAINTEXT)
                        dialog.dismiss()
                    }

                    override fun onNeutralActionSelected() {
                        // Nothing to do
                    }
                })
                dialog.show(fragmentManager, "YesNoDialogFragment")
            }
            return
        }

        // Export the speaker (with the right text format)
        val exporter = SpeakerExporter(context)
        // The exporter writes the speaker into a fresh StringBuilder in the chosen format.
        val content = exporter.export(speaker, textFormat, StringBuilder())

        // Share it
        Analytics.logEvent_shared_content(null, event, "Session", "summary")
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        // The MIME type follows the format, so receiving apps can tell HTML from plain text.
        if (textFormat == TextFormat.HTML) {
            sendIntent.type = "text/html"
        } else { // Plain text
            sendIntent.type = "text/plain"
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, content.toString())
        // Wrapping the intent in a chooser lets the user pick the target app every time.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.MenuItemShareAsSummary)))
    }


    // -------------------------------------------------------------------------
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The speaker menu is inflated before the super call.
        inflater.inflate(R.menu.speaker_detail, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }


    // -------------------------------------------------------------------------
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the share item is handled here; any other item goes to the superclass.
        when (item.itemId) {
            R.id.shareAsText -> {
                shareText(null)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }


    // -------------------------------------------------------------------------
    inner class SpeakersUpdateReceiver : BroadcastReceiver() {
        /**
         * The broadcast reloads the screen only when the fragment is attached, an event is
         * selected, the intent's EventID equals that event's id, Success is true, and speakerId is
         * not 0.
         */
        override fun onReceive(context: Context, intent: Intent) {
            lifecycleActivity ?: return
            if (ESApp.instance.selectedEvent != null) {
                // getLongExtra returns 0 when EventID is absent, so such intents match only an
                // event whose id is 0.
                if (intent.getLongExtra("EventID", 0) == ESApp.instance.selectedEvent?.id) {
                    if (lifecycleActivity != null) {
                        Timber.v("Received broadcast notification for schedule update")
                        if (intent.getBooleanExtra("Success", false)) {
                            // A speakerId of 0 skips the reload, while a null id still reloads.
                            if (speakerId == null || speakerId != 0L) {
                                loadDetails()
                            }
                        }
                    }
                }
            }
        }
    }
}
