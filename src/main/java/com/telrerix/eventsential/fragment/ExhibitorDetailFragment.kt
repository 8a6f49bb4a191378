/*
 * Shows one exhibitor from the local greenDAO database and lets the user act on it: follow contact
 * and social links, dial numbers, open handouts, sessions and speakers, find its booth on a
 * floorplan, share it, keep notes and cycle an interest flag. The exhibitor is loaded lazily by
 * exhibitorId and cached. loadDetails rebuilds every section from it and runs from onResume, after
 * session toggles and when the update broadcast arrives. Drawables are created in
 * onActivityCreated and tinted in onResume before loadDetails uses them. A dirty flag set by the
 * notes watcher is flushed by saveNotesIfNecessary on pause, on exhibitor change and before
 * sharing.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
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
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.ExhibitorContactActivity
import com.telrerix.eventsential.activity.NoteEntryActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.SpeakerDetailActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.FragmentExhibitordetailBinding
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.ExhibitorExporter
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.ExhibitorBooth
import com.telrerix.eventsential.greendao.Floorplan
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.dao.ExhibitorBoothDao
import com.telrerix.eventsential.greendao.dao.FloorplanDao
import com.telrerix.eventsential.greendao.dao.HandoutDao
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.SessionExhibitorDao
import com.telrerix.eventsential.greendao.dao.SpeakerDao
import com.telrerix.eventsential.greendao.dao.SpeakerExhibitorDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.isVisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showIfNot
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toggleVisibility
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import org.greenrobot.greendao.query.Query
import org.json.JSONArray
import timber.log.Timber
import java.io.File
import java.net.URLEncoder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TreeMap

/**
 * A fragment representing details of an exhibitor.
 */
class ExhibitorDetailFragment : ContentDetailFragment() {

    /**
     * Non-null view of the binding, usable only between onCreateView and onDestroyView; any read
     * outside that window throws on the !! because _binding is null then.
     */
    private val binding get() = _binding!!
    /**
     * Set by onCreateView and cleared in onDestroyView, so the fragment holds no views after they
     * are destroyed.
     */
    private var _binding: FragmentExhibitordetailBinding? = null

    /**
     * Dirty flag for the tablet notes field. The TextWatcher sets it on every text change; it is
     * cleared by saveNotesIfNecessary after writing, and by loadDetails right after it fills the
     * field itself.
     */
    private var userHasChangedNotes: Boolean = false
    /**
     * Roles of the current user for the selected event, refilled at the start of each loadDetails.
     * The session access checks, the child-count filter and the bulk child update all read
     * whatever the last loadDetails stored.
     */
    private val userRoles = HashSet<String>()
    /**
     * Kept from onCreateOptionsMenu so setUpMenu can run again after details load; while it is
     * null, setUpMenu does nothing.
     */
    private var menu: Menu? = null
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it reloads
     * details only while the fragment is resumed.
     */
    private var receiver: ExhibitorsUpdateReceiver? = null
    /**
     * The three formatters build the related-session date line. onResume switches all of them to
     * the event's time zone when one is set; otherwise they keep the zone they already had.
     */
    private val dfDate = SimpleDateFormat("EEE d MMM", Locale.getDefault())
    private val dfTime = DateFormat.getTimeInstance(DateFormat.SHORT)
    private val dfDayOfWeek = SimpleDateFormat("E", Locale.getDefault())
    /**
     * Exhibitor toggle icons for interest level 1 (selected), level 2 (visited) and any other
     * value (unselected). Of the three, only selected gets the branding tint in onResume.
     */
    private var unselected: Drawable? = null
    private var selected: Drawable? = null
    private var visited: Drawable? = null
    /**
     * Session toggle icons for parent and ordinary sessions; the selected variants are tinted with
     * the branding color in onResume.
     */
    private var parentSessionUnselected: Drawable? = null
    private var parentSessionSelected: Drawable? = null
    private var sessionUnselected: Drawable? = null
    private var sessionSelected: Drawable? = null
    /**
     * Lock overlays for sessions the user cannot access. The unselected one takes the default
     * agenda toggle color and the selected one the branding color.
     */
    private var lockUnselected: Drawable? = null
    private var lockSelected: Drawable? = null
    private var disclosureArrow: Drawable? = null
    /**
     * Collective sub-session term, read once when the fragment object is created. The lowercase
     * form fills the "[sub-sessions]" placeholder in the child-count text and in the parent
     * session dialog.
     */
    private val childSessionsLabel = EventTerminologyHelper.getSubSessionNameCollective(ESApp.instance)
    private val childSessionsLabelLowercase = childSessionsLabel.lowercase(Locale.getDefault())
    /**
     * Reusable query for active sessions under a parent, ordered by start time and then name. It
     * is built with a placeholder parent of 0, and loadDetails swaps in each parent's ID through
     * parameter index 0 before listing.
     */
    private var qryChildSessions: Query<Session>? = null
    private var _exhibitor: Exhibitor? = null
    /**
     * Loads the exhibitor for exhibitorId on first read and caches it; setExhibitorId and
     * refreshExhibitor clear the cache. If the row is missing, the cache stays null and every read
     * queries the database again.
     */
    private val exhibitor: Exhibitor?
        get() {
            if (_exhibitor == null) {
                _exhibitor = ESApp.instance.daoSession.exhibitorDao.load(exhibitorId)
            }
            return _exhibitor
        }

    private var _defaultMapUrl: String? = null
    private val defaultMapUrl: String?
        get() {
            // A non-null cache ends the lookup, including the empty string that marks "no default
            // map". After one successful read, the floorplan query does not run again for this
            // fragment.
            if (_defaultMapUrl != null) {
                return _defaultMapUrl
            }
            // Without a selected event nothing is cached, so a later read tries again.
            val selectedEvent = ESApp.instance.selectedEvent ?: return null
            // When the event has no default map, the first active dynamic "Exhibitors" floorplan
            // with a URL, by URL order, is adopted. It is written back to the event row and to
            // ESApp.selectedEvent, so later reads find it directly.
            if (selectedEvent.defaultMap.isNullOrBlank()) {
                val defaultMap = ESApp.instance.daoSession.floorplanDao
                        .queryBuilder()
                        .where(FloorplanDao.Properties.EventId.eq(selectedEvent.id), FloorplanDao.Properties.Type.eq("Dynamic"), FloorplanDao.Properties.IsActive.eq(true), FloorplanDao.Properties.Area.eq("Exhibitors"), FloorplanDao.Properties.Url.notEq(""))
                        .orderAsc(FloorplanDao.Properties.Url)
                        .limit(1)
                        .unique()

                if (defaultMap != null && !defaultMap.url.isNullOrBlank()) {
                    Timber.v("Repairing default map property: " + defaultMap.url)
                    selectedEvent.defaultMap = defaultMap.url
                    ESApp.instance.daoSession.eventDao.update(selectedEvent)
                    ESApp.instance.selectedEvent = selectedEvent
                }
            }

            // Blank is normalised to "" so that the cache check above succeeds next time. Callers
            // treat "" the same as null through isNullOrBlank.
            _defaultMapUrl = if (selectedEvent.defaultMap.isNullOrBlank()) "" else selectedEvent.defaultMap
            return _defaultMapUrl
        }

    private var _defaultMapId: String? = null
    /**
     * Numeric ID of the default map, derived from defaultMapUrl and cached in the same way. A null
     * result is not cached, so a failed derivation is retried on the next read.
     */
    private val defaultMapId: String?
        get() {
            if (_defaultMapId != null) {
                return _defaultMapId
            }

            try {
                val defaultMapUrl = this.defaultMapUrl
                // Every run of non-digits is removed and the remaining digits are joined. A URL
                // whose only digits are "12" in its path and "3" in its query yields "123"; a URL
                // with no digits yields "", which callers treat as no map.
                _defaultMapId = if (defaultMapUrl.isNullOrBlank()) "" else defaultMapUrl.replace("[^0-9]+".toRegex(), "")
            } catch (e: Exception) {
                Timber.e(e, "Unable to generate default map ID")
                // Left null on failure, so the next read tries again instead of reusing a bad
                // value.
                _defaultMapId = null
            }

            return _defaultMapId
        }

    /**
     * ID of the shown exhibitor. It stays 0 when no "ExhibitorID" argument was given, because
     * Bundle.getLong returns 0 for a missing key; the update receiver skips reloading in that
     * case.
     */
    private var exhibitorId: Long? = 0L

    /**
     * Switches the fragment to another exhibitor and needs the view binding to exist. Pending
     * notes are saved first so they go to the previous exhibitor's row; then the cache is cleared
     * and the scroll reset. The views still show the old data until loadDetails runs.
     */
    fun setExhibitorId(exhibitorId: Long?) {
        this.saveNotesIfNecessary()
        this.exhibitorId = exhibitorId
        this._exhibitor = null
        this.binding.scrollView.scrollTo(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true)
        if (arguments != null) {
            exhibitorId = arguments!!.getLong("ExhibitorID")
        }
        receiver = ExhibitorsUpdateReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentExhibitordetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Builds the drawables, the child-session query and all fixed click listeners once the host
     * activity exists. With no activity it returns before any of this, leaving the drawables null
     * and the rows without listeners.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val ctx: Context = lifecycleActivity ?: return
        unselected = AppCompatResources.getDrawable(ctx, R.drawable.exhibitor_unselected_selector)
        selected = AppCompatResources.getDrawable(ctx, R.drawable.exhibitor_selected_selector)
        visited = AppCompatResources.getDrawable(ctx, R.drawable.exhibitor_visited_selector)
        parentSessionUnselected = AppCompatResources.getDrawable(ctx, R.drawable.parent_session_unselected)
        parentSessionSelected = AppCompatResources.getDrawable(ctx, R.drawable.parent_session_selected)
        sessionUnselected = AppCompatResources.getDrawable(ctx, R.drawable.schedule_unselected)
        sessionSelected = AppCompatResources.getDrawable(ctx, R.drawable.schedule_selected)
        // Both lock drawables come from the same resource. mutate gives each its own state, so the
        // two different color filters set in onResume do not overwrite each other.
        lockUnselected = AppCompatResources.getDrawable(ctx, R.drawable.ic_menu_locked)?.mutate()
        lockSelected = AppCompatResources.getDrawable(ctx, R.drawable.ic_menu_locked)?.mutate()
        disclosureArrow = AppCompatResources.getDrawable(ctx, R.drawable.ic_disclosure)

        this.qryChildSessions = ESApp.instance.daoSession.sessionDao
                .queryBuilder()
                .where(SessionDao.Properties.ParentSessionId.eq(0), SessionDao.Properties.IsActive.eq(true))
                .orderAsc(SessionDao.Properties.StartTime, SessionDao.Properties.Name)
                .build()

        // One listener serves every row whose view tag holds a URL. loadDetails stores the URL in
        // the tag, so a row opens whatever URL it was last given.
        val clickListenerForExternalLink = View.OnClickListener { view: View -> this.openUrlFromTag(view) }
        binding.scheduleAppointmentRow.setOnClickListener(clickListenerForExternalLink)
        binding.contactRow.setOnClickListener { this.openContactForm() }
        binding.phoneRow.setOnClickListener { view: View -> dialFromTag(view) }
        binding.faxRow.setOnClickListener { view: View -> dialFromTag(view) }
        binding.websiteRow.setOnClickListener(clickListenerForExternalLink)
        binding.addressRow.setOnClickListener { view: View -> openAddressFromTag(view) }
        binding.facebookRow.setOnClickListener(clickListenerForExternalLink)
        binding.linkedinRow.setOnClickListener(clickListenerForExternalLink)
        binding.twitterRow.setOnClickListener(clickListenerForExternalLink)
        binding.youtubeRow.setOnClickListener(clickListenerForExternalLink)
        // Only onTextChanged matters here. Any change, including one made by setText, marks the
        // notes as changed.
        binding.notes.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                userHasChangedNotes = true
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
    }

    /**
     * Opens the URL held in the view's tag. A missing or non-String tag returns quietly, and
     * failures are only logged.
     */
    private fun openUrlFromTag(view: View) {
        try {
            val tag = view.tag as? String ?: return
            openUrl(tag)
        } catch (e: Exception) {
            Timber.e(e, "Failed to open URL")
        }
    }

    /**
     * Opens the dialer with the number from the view's tag prefilled; ACTION_DIAL does not place
     * the call. A non-String tag or a missing dialer app ends in the catch, which logs and shows a
     * toast. Both the phone row and the fax row use this.
     */
    private fun dialFromTag(view: View) {
        try {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + view.tag as String)))
        } catch (ex: Exception) {
            Timber.w(ex, "Unable to parse exhibitor's fax number")
            lifecycleActivity?.let { Extensions.toast(it, R.string.ErrorUnableToDialNumber) }
        }
    }

    /**
     * Opens a map search for the address in the view's tag. The address is URL-encoded first, so
     * "1 Main St" becomes "1+Main+St" in the query; a cast or launch failure shows a toast
     * instead.
     */
    private fun openAddressFromTag(view: View) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?q=" + URLEncoder.encode(view.tag as String, "UTF-8"))))
        } catch (ex: Exception) {
            Timber.w(ex, "Unable to parse exhibitor's address")
            lifecycleActivity?.let { Extensions.toast(it, R.string.ErrorUnableToParseAddress) }
        }
    }

    /**
     * Registers the update receiver, tints the shared drawables, applies the event time zone to
     * the date formatters and then reloads details. The tints and the time zone must be in place
     * before loadDetails, which hands these drawables to views and formats session times.
     */
    override fun onResume() {
        super.onResume()
        val ctx: Context = this.lifecycleActivity ?: return
        ctx.registerReceiver(receiver, IntentFilter("RD_Palermo_ExhibitorsUpdated"))
        // setColorFilter changes the drawable itself, so every view showing one of these instances
        // picks up the tint. The disclosure arrow below is a single instance shared by all of the
        // rows.
        selected?.setColorFilter(this.brandingColor, PorterDuff.Mode.SRC_ATOP)
        parentSessionSelected?.setColorFilter(this.brandingColor, PorterDuff.Mode.SRC_ATOP)
        sessionSelected?.setColorFilter(this.brandingColor, PorterDuff.Mode.SRC_ATOP)
        lockUnselected?.setColorFilter(ContextCompat.getColor(ctx, R.color.DefaultAgendaToggleColor), PorterDuff.Mode.SRC_ATOP)
        lockSelected?.setColorFilter(this.brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureArrow?.setColorFilter(this.brandingColor, PorterDuff.Mode.SRC_ATOP)
        binding.scheduleAppointmentDisclosure.setImageDrawable(disclosureArrow)
        binding.contactDisclosure.setImageDrawable(disclosureArrow)
        binding.emailDisclosure.setImageDrawable(disclosureArrow)
        binding.websiteDisclosure.setImageDrawable(disclosureArrow)
        binding.phoneDisclosure.setImageDrawable(disclosureArrow)
        binding.faxDisclosure.setImageDrawable(disclosureArrow)
        binding.addressDisclosure.setImageDrawable(disclosureArrow)
        binding.facebookDisclosure.setImageDrawable(disclosureArrow)
        binding.twitterDisclosure.setImageDrawable(disclosureArrow)
        binding.linkedinDisclosure.setImageDrawable(disclosureArrow)
        binding.youtubeDisclosure.setImageDrawable(disclosureArrow)
        binding.notesDisclosure.setImageDrawable(disclosureArrow)

        // Without a selected event, or without a time zone on it, the formatters keep their
        // previous zone.
        val selectedEvent = ESApp.instance.selectedEvent
        if (selectedEvent != null) {
            if (selectedEvent.timeZone != null) {
                this.dfDate.timeZone = selectedEvent.timeZone
                this.dfTime.timeZone = selectedEvent.timeZone
                this.dfDayOfWeek.timeZone = selectedEvent.timeZone
            }
        }

        this.loadDetails()
    }

    /**
     * Unregisters the receiver that onResume registered, then writes any unsaved notes while the
     * binding still exists.
     */
    override fun onPause() {
        val ctx: Context? = lifecycleActivity
        ctx?.unregisterReceiver(receiver)
        this.saveNotesIfNecessary()
        super.onPause()
    }

    /**
     * After this, any binding access such as a notes save throws until onCreateView runs again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Rebuilds every section of the screen from the cached exhibitor and the database. It returns
     * unchanged when there is no activity or selected event, and it requires the selected event's
     * ID to be non-null. Each section is shown or hidden according to its data, so calling it
     * again replaces earlier content. With no exhibitor, the inner container is hidden but custom
     * items and the menu are still refreshed.
     */
    fun loadDetails() {
        val ctx: FragmentActivity = this.lifecycleActivity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return
        // Roles are reloaded on each call, so the access checks below follow the latest login
        // state.
        userRoles.clear()
        userRoles.addAll(Tools.getUserRoles(selectedEvent.id!!))

        val exhibitor = this.exhibitor
        if (exhibitor != null) {
            Extensions.show(binding.innerContainer)
            binding.title.text = exhibitor.name
            // The literal string "null" is treated like a missing value here and for most of the
            // text fields below.
            if (!exhibitor.aboutContent.isNullOrBlank() && exhibitor.aboutContent != "null") {
                binding.description.text = Tools.trim(Tools.fromHtml(exhibitor.aboutContent))
                show(binding.description)
            } else {
                hide(binding.description)
            }

            if (!exhibitor.booth.isNullOrBlank() && exhibitor.booth != "null") {
                // In the template, "[Booth]" is replaced by the event's term for a booth and
                // "[boothNumber]" by the value. With the term "Stand" and booth "A12", a template
                // "[Booth] [boothNumber]" gives "Stand A12".
                binding.booth.text = getString(R.string.ExhibitorBooth).replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(ESApp.instance)).replace("[boothNumber]", exhibitor.booth)
                show(binding.booth)
            } else {
                Extensions.makeInvisible(binding.booth)
            }

            // The featured badge starts hidden. It then shows the first tag, in the exhibitor's
            // tag order, whose group role is "featured", and the loop stops there. Errors while
            // reading a tag's group are logged and that tag is skipped.
            hide(binding.featured)
            val tagDao = ESApp.instance.daoSession.tagDao
            for (tagID in exhibitor.tags) {
                val tag = tagDao.load(tagID.tagId)
                if (tag != null) {
                    try {
                        val tagGroup = tag.tagGroup
                        if (tagGroup != null && tagGroup.role != null && tagGroup.role == "featured") {
                            binding.featured.text = tag.name
                            binding.featured.background.setColorFilter(this.brandingColor, PorterDuff.Mode.SRC_ATOP)
                            binding.featured.setTextColor(this.brandingColor)
                            show(binding.featured)
                            break
                        }
                    } catch (ignored: Exception) {
                        Timber.w(ignored, "Unable to check tag featured status")
                    }
                }
            }

            // If no featured tag was found, fall back to the legacy featured flag instead.
            if (binding.featured.visibility == View.GONE && exhibitor.isFeatured != null && exhibitor.isFeatured) {
                binding.featured.setText(R.string.ExhibitorOldFeaturedLabel)
                binding.featured.background.setColorFilter(this.brandingColor, PorterDuff.Mode.SRC_ATOP)
                binding.featured.setTextColor(this.brandingColor)
                show(binding.featured)
            }

            // Builds one line per tag group. Groups follow the TreeMap's alphabetical key order;
            // tags within a group follow the exhibitor's tag order. For example, tags Food and
            // Drinks in group Industry and Hall 2 in group Location give "<b>Industry:</b> Food,
            // Drinks<br/><b>Location:</b> Hall 2". Tags whose group row is missing are left out.
            // An exception before the text is set leaves the section hidden.
            hide(binding.tags)
            try {
                if (exhibitor.tags != null && exhibitor.tags.size > 0) {
                    val groups = TreeMap<String, String>()
                    val tagGroupDao = ESApp.instance.daoSession.tagGroupDao
                    for (tagID in exhibitor.tags) {
                        val tag = tagDao.load(tagID.tagId) ?: continue
                        val tagGroup = tagGroupDao.load(tag.groupId)
                        if (tagGroup == null) {
                            Timber.w("TagGroup is null")
                            continue
                        }

                        if (groups.containsKey(tagGroup.name)) {
                            // Later tags of a group already seen are appended after a comma.
                            groups[tagGroup.name] = groups[tagGroup.name] + ", " + tag.name
                        } else {
                            groups[tagGroup.name] = tag.name
                        }
                    }

                    if (groups.size > 0) {
                        val formattedText = StringBuilder()
                        for ((key, value) in groups) {
                            formattedText.append("<b>").append(key).append(":</b> ").append(value)
                            // The line break goes only between groups, never after the last one.
                            if (key != groups.lastKey()) {
                                formattedText.append("<br/>")
                            }
                        }

                        binding.tags.text = Tools.fromHtml(formattedText.toString())
                        show(binding.tags)
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "Exception caught while attempting to build list of tags")
            }

            // Contact rows need more than one character after trimming spaces and control
            // characters, so a value such as "-" hides the row. The value goes into the row's tag
            // for the click handler.
            if (!exhibitor.scheduleAppointmentUrl.isNullOrBlank() && exhibitor.scheduleAppointmentUrl.trim { it <= ' ' }.length > 1 && exhibitor.scheduleAppointmentUrl != "null") {
                binding.scheduleAppointmentRow.tag = exhibitor.scheduleAppointmentUrl
                show(binding.scheduleAppointmentRow)
            } else {
                hide(binding.scheduleAppointmentRow)
            }

            // The contact form row needs both a login and a usable email; the email row below
            // shows whether or not the user is logged in.
            if (ESAccountManager.isLoggedIn(ctx)) {
                if (!exhibitor.email.isNullOrBlank() && exhibitor.email.trim { it <= ' ' }.length > 1 && exhibitor.email != "null") {
                    show(binding.contactRow)
                    binding.contact.text = EventTerminologyHelper.getExhibitorPropertyContactLabel(ctx)
                } else {
                    hide(binding.contactRow)
                }
            } else {
                hide(binding.contactRow)
            }

            if (!exhibitor.email.isNullOrBlank() && exhibitor.email.trim { it <= ' ' }.length > 1 && exhibitor.email != "null") {
                binding.email.text = exhibitor.email
                show(binding.emailRow)
                // The email handler reads the displayed email text rather than a tag.
                binding.emailRow.setOnClickListener { view: View -> openEmailFromRow(view) }
            } else {
                hide(binding.emailRow)
            }

            if (!exhibitor.url.isNullOrBlank() && exhibitor.url.trim { it <= ' ' }.length > 1 && exhibitor.url != "null") {
                binding.website.text = exhibitor.url
                show(binding.websiteRow)
                binding.websiteRow.tag = exhibitor.url
            } else {
                hide(binding.websiteRow)
            }

            if (!exhibitor.phone.isNullOrBlank() && exhibitor.phone.trim { it <= ' ' }.length > 1 && exhibitor.phone != "null") {
                binding.phone.text = exhibitor.phone
                binding.phoneRow.tag = exhibitor.phone
                show(binding.phoneRow)
            } else {
                hide(binding.phoneRow)
            }

            if (!exhibitor.fax.isNullOrBlank() && exhibitor.fax.trim { it <= ' ' }.length > 1 && exhibitor.fax != "null") {
                binding.fax.text = exhibitor.fax
                binding.faxRow.tag = exhibitor.fax
                show(binding.faxRow)
            } else {
                hide(binding.faxRow)
            }

            if (!exhibitor.address.isNullOrBlank() && exhibitor.address.trim { it <= ' ' }.length > 1 && exhibitor.address != "null") {
                binding.address.text = exhibitor.address
                binding.addressRow.tag = exhibitor.address
                show(binding.addressRow)
            } else {
                hide(binding.addressRow)
            }

            if (!exhibitor.custom1.isNullOrBlank()) {
                showText(binding.custom1Label, selectedEvent.exhibitorCustom1Label)
                showText(binding.custom1, exhibitor.custom1)
                show(binding.custom1Row)
            } else {
                hide(binding.custom1Row)
            }

            if (!exhibitor.custom2.isNullOrBlank()) {
                showText(binding.custom2Label, selectedEvent.exhibitorCustom2Label)
                showText(binding.custom2, exhibitor.custom2)
                show(binding.custom2Row)
            } else {
                hide(binding.custom2Row)
            }

            // The contact header and container appear only if at least one of these rows ended up
            // visible; dividers are then recomputed for the rows now shown.
            val bAnyContactInfo = Tools.isAnyVisible(
                    binding.scheduleAppointmentRow,
                    binding.emailRow,
                    binding.phoneRow,
                    binding.faxRow,
                    binding.websiteRow,
                    binding.addressRow,
                    binding.custom1Row,
                    binding.custom2Row
            )

            showIf(binding.contactInfoHeader, bAnyContactInfo)
            showIf(binding.contactInfoContainer, bAnyContactInfo)
            if (bAnyContactInfo) {
                Extensions.configureDividers(binding.contactInfoContainer)
            }

            if (!exhibitor.logoUrl.isNullOrBlank() && exhibitor.logoUrl.length > 1 && exhibitor.logoUrl != "null") {
                val picasso = PicassoHttp.getInstance(ctx)
                // The logo request asks for an image no wider than the screen. If PicassoHttp
                // returns null, nothing is loaded but the view is still shown.
                picasso?.load(Extensions.withMaxSize(exhibitor.logoUrl, Tools.getScreenWidth(ctx)))?.into(binding.logo)
                show(binding.logo)
            } else {
                hide(binding.logo)
            }

            // Social rows only need a non-blank URL; unlike the contact rows, neither the length
            // nor the "null" string is checked. The URL is opened through openUrlFromTag.
            if (!exhibitor.facebookUrl.isNullOrBlank()) {
                binding.facebookRow.tag = exhibitor.facebookUrl
                show(binding.facebookRow)
            } else {
                hide(binding.facebookRow)
            }

            if (!exhibitor.linkedinUrl.isNullOrBlank()) {
                binding.linkedinRow.tag = exhibitor.linkedinUrl
                show(binding.linkedinRow)
            } else {
                hide(binding.linkedinRow)
            }

            if (!exhibitor.twitterUrl.isNullOrBlank()) {
                binding.twitterRow.tag = exhibitor.twitterUrl
                show(binding.twitterRow)
            } else {
                hide(binding.twitterRow)
            }

            if (!exhibitor.youtubeUrl.isNullOrBlank()) {
                binding.youtubeRow.tag = exhibitor.youtubeUrl
                show(binding.youtubeRow)
            } else {
                hide(binding.youtubeRow)
            }

            val bAnySocialItems = Tools.isAnyVisible(
                    binding.facebookRow,
                    binding.linkedinRow,
                    binding.twitterRow,
                    binding.youtubeRow
            )

            showIf(binding.socialMediaHeader, bAnySocialItems)
            showIf(binding.socialMediaContainer, bAnySocialItems)
            if (bAnySocialItems) {
                Extensions.configureDividers(binding.socialMediaContainer)
            }

            // Handouts are matched by their ExhibitorId column, and listed by SortOrder, then Name.
            val handouts = ESApp.instance.daoSession.handoutDao
                    .queryBuilder()
                    .where(HandoutDao.Properties.ExhibitorId.eq(exhibitorId), HandoutDao.Properties.IsActive.eq(true))
                    .orderAsc(HandoutDao.Properties.SortOrder, HandoutDao.Properties.Name)
                    .list()

            // The resources section appears when there is at least one active handout. Access
            // rules then decide between the list and a locked placeholder.
            if (handouts.size > 0) {
                binding.resourcesHeader.text = EventTerminologyHelper.getResourceName(ctx, EventTerminologyHelper.TerminologyStyle.COLLECTIVE)

                val eventResourceRequirementId = selectedEvent.exhibitorResourceRequirementId
                // Handouts are locked when the event names an exhibitor resource requirement and
                // the user is either logged out or fails canAccessResource for it. With no
                // requirement, they are listed for everyone.
                if (!eventResourceRequirementId.isNullOrBlank() && (!ESAccountManager.isLoggedIn(ctx) || !ESAccountManager.canAccessResource(selectedEvent.id, null, selectedEvent.exhibitorResourceRequirementId))) {
                    hide(binding.resourcesContainer)
                    show(binding.resourcesNoItemsContainer)

                    // A logged-out user gets the not-logged-in message. A logged-in user without
                    // access gets the access-denied message and, if the event has instructions, a
                    // button that shows or hides them.
                    if (!ESAccountManager.isLoggedIn(ctx)) {
                        val message = getString(R.string.AccessDeniedResourcesNotLoggedIn)
                        binding.resourcesNoItemsMainText.text = message.replace("[resources]", EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))
                    } else {
                        val message = getString(R.string.AccessDeniedResources)
                        binding.resourcesNoItemsMainText.text = message.replace("[resources]", EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))

                        val instructions = selectedEvent.exhibitorResourceAccessInstructions
                        if (!instructions.isNullOrBlank()) {
                            show(binding.resourcesNoItemsDetailsButton)
                            binding.resourcesNoItemsDetailsButton.setTextColor(this.brandingColor)
                            binding.resourcesNoItemsDetailsButton.setOnClickListener { toggleVisibility(binding.resourcesNoItemsDetailsText) }
                            binding.resourcesNoItemsDetailsText.text = instructions
                        }
                    }

                } else {
                    // Rows are rebuilt from scratch on each load. A handout with a null file URL,
                    // or with the string "null", gets no row.
                    binding.resourcesContainer.removeAllViews()
                    val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    for (handout in handouts) {
                        if (handout.fileUrl == null || handout.fileUrl == "null") {
                            continue
                        }

                        val row = inflater.inflate(R.layout.listitem_related_resource, binding.resourcesContainer as ViewGroup?, false) as RelativeLayout
                        val title = row.findViewById<View>(R.id.title) as TextView
                        val description = row.findViewById<View>(R.id.description) as TextView
                        val disclosure = row.findViewById<View>(R.id.disclosure) as ImageView
                        title.text = handout.name
                        if (!handout.aboutContent.isNullOrBlank() && handout.aboutContent != "null") {
                            description.text = handout.aboutContent
                            show(description)
                        } else {
                            hide(description)
                        }

                        disclosure.setImageDrawable(disclosureArrow)
                        row.isFocusable = true
                        // The tag carries the file URL to openResourceFromTag.
                        row.tag = handout.fileUrl
                        row.setOnClickListener { v: View -> openResourceFromTag(v) }
                        binding.resourcesContainer.addView(row)
                    }

                    show(binding.resourcesContainer)
                    Extensions.configureDividers(binding.resourcesContainer)
                    hide(binding.resourcesNoItemsContainer)
                }
            } else {
                hide(binding.resourcesHeader)
                hide(binding.resourcesContainer)
                hide(binding.resourcesNoItemsContainer)
            }

            // Related sessions come through the session–exhibitor link rows. Their session IDs are
            // collected, and the active sessions among them are loaded in order of start time,
            // then end time.
            val sessionExhibitorDao = ESApp.instance.daoSession.sessionExhibitorDao
            val sessionDao = ESApp.instance.daoSession.sessionDao
            val links = sessionExhibitorDao.queryBuilder().where(SessionExhibitorDao.Properties.ExhibitorId.eq(exhibitorId)).list()
            val relatedSessionIds: MutableList<Long?> = ArrayList()
            for (link in links) {
                relatedSessionIds.add(link.sessionId)
            }

            val sessions = sessionDao
                    .queryBuilder()
                    .where(SessionDao.Properties.Id.`in`(relatedSessionIds), SessionDao.Properties.IsActive.eq(true))
                    .orderAsc(SessionDao.Properties.StartTime, SessionDao.Properties.EndTime)
                    .list()
            if (sessions.size > 0) {
                binding.sessionsItemsContainer.removeAllViews()
                val sessionsMenuItem = ESApp.instance.daoSession.navMenuItemDao
                        .queryBuilder()
                        .where(NavMenuItemDao.Properties.EventId.eq(exhibitor.eventId), NavMenuItemDao.Properties.Icon.eq("schedule"))
                        .unique()
                if (sessionsMenuItem != null) {
                    binding.sessionsHeader.text = sessionsMenuItem.title
                }

                // Parent names are needed only for "Child" rows. The distinct parent IDs of the
                // listed sessions are loaded as active sessions of the selected event and kept as
                // a map from ID to name.
                val parentSessionIDs = sessions.mapNotNull { it.parentSessionId }.toHashSet()
                val parentSessions =
                        sessionDao.queryBuilder()
                                .where(
                                        SessionDao.Properties.EventId.eq(selectedEvent.id),
                                        SessionDao.Properties.IsActive.eq(true),
                                        SessionDao.Properties.Id.`in`(parentSessionIDs)
                                )
                                .list()
                                .map { session -> Pair<Long?, String>(session.id, session.name) }
                val parentSessionNamesById = LongSparseArray<String>()
                for (entry in parentSessions) {
                    parentSessionNamesById.put(entry.first!!, entry.second)
                }

                // Maps a session's ID to the name of its first featured tag; a session with none
                // has no entry, and its badge stays hidden.
                val featuredLabelsByParentId = buildSessionsTagMap(sessions)
                val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                for (session in sessions) {

                    // First check to make sure that the session visibility is not "Hidden" before continuing.
                    var canView = session.visibility.isNullOrBlank() || !session.visibility.equals("Hidden", ignoreCase = true)

                    // Next, check to see if the user is allowed to access the session via special
                    // access rules.
                    var canAccess = true
                    if (!session.visibility.isNullOrBlank() && !session.visibility.equals("Visible", ignoreCase = true) && !session.accessRequirements.isNullOrBlank()) {
                        try {
                            // Example: a session with visibility "Members" and requirements
                            // ["VIP","Staff"] stays visible but locked for a user with no matching
                            // role, and becomes accessible for a user holding "Staff". A "Hidden"
                            // session with the same list appears only to users with one of those
                            // roles.
                            val requirements = JSONArray(session.accessRequirements)
                            if (requirements.length() > 0) {
                                canAccess = false
                                val count = requirements.length()

                                // Loop through the access requirements and make sure that the user has
                                // at least one of the access tags.
                                if (count > 0) for (i in 0 until count) {
                                    val role = Tools.optString(requirements, i)
                                    if (userRoles.contains(role)) {
                                        canAccess = true
                                        canView = true
                                        break
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Timber.e(e, "Failed to check user roles against restricted item " + session.name)
                        }
                    }

                    // Rows are created only for sessions that pass the visibility check. A session
                    // that is visible but not accessible still gets a row, with a lock.
                    if (!canView) continue

                    val row = inflater.inflate(R.layout.listitem_related_session, binding.sessionsItemsContainer as ViewGroup?, false) as RelativeLayout
                    val sessionToggle = row.findViewById<View>(R.id.sessionToggle) as ImageView
                    val sessionLock = row.findViewById<View>(R.id.lock) as ImageView
                    val sessionName = row.findViewById<View>(R.id.sessionName) as TextView
                    val sessionDate = row.findViewById<View>(R.id.sessionDate) as TextView
                    val sessionLocation = row.findViewById<View>(R.id.sessionLocation) as TextView
                    val sessionRelationship = row.findViewById<View>(R.id.sessionRelationship) as TextView
                    val sessionChildCount = row.findViewById<View>(R.id.childSessionCount) as TextView
                    val sessionFeatured = row.findViewById<View>(R.id.featured) as TextView
                    val sessionDisclosure = row.findViewById<View>(R.id.disclosure) as ImageView
                    row.isFocusable = true
                    row.setTag(R.id.scheduleListItemId, session.id)
                    // Tapping an accessible row opens its details. Otherwise the access-denied
                    // view shows the session's own locked-item instructions, or the event's when
                    // the session has none. canAccess is captured per row when the list is built.
                    row.setOnClickListener { _ ->
                        try {
                            if (canAccess) openSessionDetails(session.id)
                            else openAccessDeniedUI(session.name,
                                    if (!session.lockedItemInstructions.isNullOrBlank()) session.lockedItemInstructions else selectedEvent.lockedItemInstructions)
                        } catch (ex: Exception) {
                            Timber.w(ex, "Unable to open session")
                            val ctx: Context? = lifecycleActivity
                            ctx?.let {
                                Extensions.toast(it,
                                        ctx.getString(R.string.ErrorUnableToLoadAsset)
                                                .replace("[resource]", EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())),
                                        Toast.LENGTH_LONG)
                            }
                        }
                    }
                    val sessionNameStr = session.name
                    // Interest level 1 counts as selected for both kinds of session; null or any
                    // other value counts as unselected. The lock icon, set only for inaccessible
                    // sessions, follows the same state so its tint matches the toggle.
                    if (session.relationshipType == "Parent") {
                        if (session.interestLevel != null && session.interestLevel == 1) {
                            sessionToggle.setImageDrawable(parentSessionSelected)
                            if (!canAccess) sessionLock.setImageDrawable(lockSelected)
                        } else {
                            sessionToggle.setImageDrawable(parentSessionUnselected)
                            if (!canAccess) sessionLock.setImageDrawable(lockUnselected)
                        }
                    } else {
                        if (session.interestLevel == null || session.interestLevel != 1) {
                            sessionToggle.setImageDrawable(sessionUnselected)
                            if (!canAccess) sessionLock.setImageDrawable(lockUnselected)
                        } else {
                            sessionToggle.setImageDrawable(sessionSelected)
                            if (!canAccess) sessionLock.setImageDrawable(lockSelected)
                        }
                    }

                    showIfNot(sessionLock, canAccess)
                    // The toggle handlers read these tags back. A null interest level is stored as
                    // null and read there as 0.
                    sessionToggle.setTag(R.id.scheduleListItemId, session.id)
                    sessionToggle.setTag(R.id.scheduleListItemIsSelected, session.interestLevel)
                    // Parent toggles go through a confirmation dialog that also updates the
                    // children; other sessions toggle at once.
                    if (session.relationshipType == "Parent") sessionToggle.setOnClickListener { view: View -> this.openParentSessionDialog(view, sessionNameStr) }
                    else sessionToggle.setOnClickListener { view: View -> this.toggleChildSession(view) }

                    sessionName.text = session.name
                    // All parts use the event time zone set in onResume; "&ndash;" becomes an en
                    // dash through fromHtml.
                    sessionDate.text = Tools.fromHtml(dfDayOfWeek.format(session.startTime) + " " + dfDate.format(session.startTime) + " " + dfTime.format(session.startTime) + " &ndash; " + dfTime.format(session.endTime))
                    if (session.location != null && session.location != "null") {
                        sessionLocation.text = session.location
                        show(sessionLocation)
                    } else {
                        hide(sessionLocation)
                    }

                    if (featuredLabelsByParentId.containsKey(session.id)) {
                        show(sessionFeatured)
                        sessionFeatured.text = featuredLabelsByParentId[session.id]
                        sessionFeatured.background.setColorFilter(this.brandingColor, PorterDuff.Mode.SRC_ATOP)
                        sessionFeatured.setTextColor(this.brandingColor)
                    } else {
                        hide(sessionFeatured)
                    }

                    // Parent rows show the collective sub-session label. Child rows show the
                    // parent's name only when that parent was loaded above; otherwise the label
                    // keeps its layout state.
                    if (session.relationshipType == "Parent") {
                        showText(sessionRelationship, childSessionsLabel)
                        sessionRelationship.setTextColor(this.brandingColor)
                    } else if (session.relationshipType == "Child") {
                        val parentSessionName = parentSessionNamesById[session.parentSessionId]
                        if (!parentSessionName.isNullOrBlank()) {
                            showText(sessionRelationship,
                                    resources.getString(R.string.ParentSessionIdentifier).replace("[parentSessionName]", parentSessionName))
                            sessionRelationship.setTextColor(ContextCompat.getColor(ctx, R.color.MaterialSecondaryTextColor))
                        }
                    }

                    if (session.relationshipType == "Parent") {
                        // Parameter 0 is the ParentSessionId condition of the shared query, and
                        // the list is then filtered by removeHidden using the current roles. For
                        // example, 5 children with 1 hidden and 2 of the remaining 4 at interest
                        // level 1 fill the template with 2 selected of 4.
                        qryChildSessions?.setParameter(0, session.id)
                        val allChildSessions = qryChildSessions?.list()?.let { Tools.removeHidden(it, userRoles) } ?: ArrayList()

                        val selectedChildSessions = allChildSessions
                                .filter { childSession -> childSession.interestLevel != null && childSession.interestLevel == 1 }
                                .toList()

                        val countSelected = selectedChildSessions.size
                        show(sessionChildCount)
                        sessionChildCount.text = resources.getString(R.string.ChildSessionsSelected)
                                .replace("[selectedChildrenCount]", countSelected.toString())
                                .replace("[totalChildrenCount]", allChildSessions.size.toString())
                                .replace("[sub-sessions]", childSessionsLabelLowercase)
                    } else {
                        hide(sessionChildCount)
                    }

                    sessionDisclosure.setImageDrawable(disclosureArrow)
                    binding.sessionsItemsContainer.addView(row)
                }

                show(binding.sessionsHeader)
                // This header text, built from the event's session term, is the one left on screen
                // after the loop.
                binding.sessionsHeader.text = getString(R.string.RelatedSessionsHeader).replace("[Sessions]", EventTerminologyHelper.getSessionName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE))
                show(binding.sessionsItemsContainer)
                Extensions.configureDividers(binding.sessionsItemsContainer)
            } else {
                hide(binding.sessionsHeader)
                hide(binding.sessionsItemsContainer)
            }

            // Speakers follow the same link-table pattern as sessions and are ordered by last
            // name, then first name. Every active linked speaker is listed, with no access check.
            val linkDao = ESApp.instance.daoSession.speakerExhibitorDao
            val speakerDao = ESApp.instance.daoSession.speakerDao
            val speakerLinks = linkDao.queryBuilder().where(SpeakerExhibitorDao.Properties.ExhibitorId.eq(exhibitorId)).list()
            val relatedSpeakerIds: MutableList<Long?> = ArrayList()
            for (link in speakerLinks) {
                relatedSpeakerIds.add(link.speakerId)
            }

            val speakers = speakerDao
                    .queryBuilder()
                    .where(SpeakerDao.Properties.Id.`in`(relatedSpeakerIds), SpeakerDao.Properties.IsActive.eq(true))
                    .orderAsc(SpeakerDao.Properties.LastName, SpeakerDao.Properties.FirstName)
                    .list()
            if (speakers.size > 0) {
                binding.speakersItemsContainer.removeAllViews()
                val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                for (speaker in speakers) {
                    val row = inflater.inflate(R.layout.listitem_related_speaker, binding.speakersItemsContainer as ViewGroup?, false) as RelativeLayout
                    val photo = row.findViewById<View>(R.id.photo) as AvatarLayout
                    val name = row.findViewById<View>(R.id.name) as TextView
                    val title = row.findViewById<View>(R.id.title) as TextView
                    val company = row.findViewById<View>(R.id.company) as TextView
                    val disclosure = row.findViewById<View>(R.id.disclosure) as ImageView
                    photo.setAvatar(speaker.photoUrl, speaker.firstName, speaker.lastName, this.brandingColor)
                    // When the full name is missing, falls back to the first and last names joined
                    // by a space.
                    if (!speaker.name.isNullOrBlank() && speaker.name != "null") {
                        name.text = speaker.name
                    } else {
                        name.text = speaker.firstName + " " + speaker.lastName
                    }

                    if (!speaker.title.isNullOrBlank() && speaker.title != "null") {
                        title.text = speaker.title
                        show(title)
                    } else {
                        hide(title)
                    }

                    if (!speaker.company.isNullOrBlank() && speaker.company != "null") {
                        company.text = speaker.company
                        show(company)
                    } else {
                        hide(company)
                    }

                    disclosure.setImageDrawable(disclosureArrow)
                    row.isFocusable = true
                    // The speaker ID is read from the row's tag at click time; the tag is set just
                    // below, before any click can happen.
                    row.setOnClickListener { view -> openSpeakerDetails(view.tag as Long) }
                    row.tag = speaker.id
                    binding.speakersItemsContainer.addView(row)
                }

                show(binding.speakersHeader)
                binding.speakersHeader.text = getString(R.string.RelatedSpeakersHeader).replace("[Speakers]", EventTerminologyHelper.getSpeakerName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE))
                show(binding.speakersItemsContainer)
                Extensions.configureDividers(binding.speakersItemsContainer)
            } else {
                hide(binding.speakersHeader)
                hide(binding.speakersItemsContainer)
            }

            // Interest level 1 shows the selected icon, level 2 the visited icon, and null or any
            // other value the unselected icon. The tags set below feed toggleExhibitor.
            if (exhibitor.interestLevel == 1) {
                binding.toggle.setImageDrawable(selected)
            } else if (exhibitor.interestLevel == 2) {
                binding.toggle.setImageDrawable(visited)
            } else {
                binding.toggle.setImageDrawable(unselected)
            }

            binding.toggle.setTag(R.id.exhibitorListItemExhibitorId, exhibitor.id)
            binding.toggle.setTag(R.id.exhibitorListItemInterestLevel, exhibitor.interestLevel)
            binding.toggle.setOnClickListener { view: View -> this.toggleExhibitor(view) }
            // On tablets, notes are edited inline and saved through saveNotesIfNecessary. On
            // phones, a preview opens NoteEntryActivity for this exhibitor.
            if (ESApp.instance.isTabletMode) {
                show(binding.notes)
                hide(binding.notesLink)
                hide(binding.notesDisclosure)

                // The field is refilled only when there are no unsaved edits, so reloads from
                // toggles or broadcasts do not wipe text being typed.
                if (!userHasChangedNotes) {
                    binding.notes.setText(exhibitor.notes)
                    // setText above fires the TextWatcher, which sets the flag; resetting it keeps
                    // this fill from counting as a user edit.
                    userHasChangedNotes = false
                }
            } else {
                hide(binding.notes)
                show(binding.notesLink)
                binding.notesLink.setOnClickListener {
                    val intent = Intent(lifecycleActivity, NoteEntryActivity::class.java)
                    intent.putExtra("ExhibitorID", exhibitorId)
                    startActivity(intent)
                }

                show(binding.notesDisclosure)
                if (!exhibitor.notes.isNullOrBlank()) {
                    binding.notesLink.text = exhibitor.notes
                    binding.notesLink.setTextColor(ContextCompat.getColor(ctx, R.color.MaterialPrimaryTextColor))
                } else {
                    binding.notesLink.setText(R.string.NotesLinkEmpty)
                    binding.notesLink.setTextColor(ContextCompat.getColor(ctx, R.color.MaterialHintTextColor))
                }
            }

            // The information header and container depend on the description or the tag list being
            // visible; the spacer appears only when both are.
            var shouldShowHeader = isVisible(binding.description) || isVisible(binding.tags)
            showIf(binding.informationHeader, shouldShowHeader)
            var shouldShowContainer = isVisible(binding.description) || isVisible(binding.tags)
            showIf(binding.informationContainer, shouldShowContainer)
            var shouldShowSpacer = isVisible(binding.description) && isVisible(binding.tags)
            showIf(binding.bodySpacer, shouldShowSpacer)
        } else {
            // A missing exhibitor hides everything. Phones also show an error toast, while tablets
            // show none.
            hide(binding.innerContainer)
            if (!ESApp.instance.isTabletMode) {
                Extensions.toast(ctx, R.string.ErrorUnableToLoadItem)
            }
        }

        // Both calls run whether or not the exhibitor loaded, and both return early when it is
        // missing.
        loadRelatedCustomItems()
        this.setUpMenu()
    }

    /**
     * Builds a mailto URI from the email text shown on screen and opens it with ACTION_VIEW. A
     * parse failure and a missing mail app both end in the same error toast.
     */
    private fun openEmailFromRow(view: View) {
        try {
            var uri: Uri? = null
            try {
                uri = Uri.parse("mailto:" + binding.email.text)
            } catch (e: Exception) {
                Timber.w(e, "Unable to parse exhibitor's email")
            }

            if (uri != null) {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } else {
                lifecycleActivity?.let { Extensions.toast(it, R.string.ErrorUnableToLoadEmail) }
            }
        } catch (ex: Exception) {
            Timber.w(ex, "Unable to open a new email message")
            val ctx = lifecycleActivity
            ctx?.let { Extensions.toast(it, R.string.ErrorUnableToLoadEmail) }
        }
    }

    private fun openResourceFromTag(view: View) {
        try {
            var uri: Uri? = null
            uri = try {
                val resourceUrl = view.tag as String
                Uri.parse(if (!resourceUrl.startsWith("http")) "http://$resourceUrl" else resourceUrl)
            } catch (e: Exception) {
                Timber.w(e, "Unable to open resources")
                null
            }
            if (uri != null) {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } else {
                val ctx: Context? = lifecycleActivity
                ctx?.let {
                    Extensions.toast(it,
                            ctx.getString(R.string.ErrorUnableToLoadAsset)
                                    .replace("[resource]", EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())),
                            Toast.LENGTH_LONG)
                }
            }
        } catch (e: Exception) {
            Timber.w(e, "Unable to open resources")
            val ctx: Context? = lifecycleActivity
            ctx?.let {
                Extensions.toast(it,
                        ctx.getString(R.string.ErrorUnableToLoadAsset)
                                .replace("[resource]", EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())),
                        Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Asks before changing a parent session and all of its visible children. The current state
     * comes from the toggle's tags: level 0 or a missing tag means select, any other value means
     * deselect. On confirmation, the parent flag and the child flags are written, the icon and tag
     * are updated, and the whole view is rebuilt so the child counts refresh.
     */
    private fun openParentSessionDialog(view: View, sessionName: String) {
        val ctx = this.lifecycleActivity ?: return
        try {
            val sessionID = view.getTag(R.id.scheduleListItemId) as Long
            val isCurrentlySelected = view.getTag(R.id.scheduleListItemIsSelected) as? Int ?: 0
            val nextSelectedState = if (isCurrentlySelected == 0) 1 else 0
            val message = if (isCurrentlySelected == 1) resources.getString(R.string.RemoveChildSessions) else resources.getString(R.string.AddChildSessions)
            val formattedMessage = message.replace("[sub-sessions]", this.childSessionsLabelLowercase).replace("[parentSessionName]", sessionName)
            val buttonText = if (isCurrentlySelected == 1) R.string.Remove else R.string.Add
            val toggle = view as ImageView
            val adb = AlertDialog.Builder(ctx)
            adb.setMessage(formattedMessage)
            adb.setNegativeButton(R.string.Cancel) { _: DialogInterface?, _: Int -> }
            adb.setPositiveButton(buttonText) { _: DialogInterface?, _: Int ->
                updateSessionSelection(sessionID, nextSelectedState)
                updateChildSessionsSelection(sessionID, nextSelectedState)
                toggle.setImageDrawable(if (nextSelectedState == 1) parentSessionSelected else parentSessionUnselected)
                toggle.setTag(R.id.scheduleListItemIsSelected, nextSelectedState)
                toggle.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                loadDetails()
            }
            adb.show()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to update session selection")
        }
    }

    /**
     * Flips a non-parent session between 1 and 0: level 1 becomes 0 and any other value becomes 1.
     * The flag is written first; then the icon and tag are updated and loadDetails rebuilds the
     * list.
     */
    private fun toggleChildSession(view: View) {
        try {
            val sessionID = view.getTag(R.id.scheduleListItemId) as Long
            val isCurrentlySelected = view.getTag(R.id.scheduleListItemIsSelected) as? Int ?: 0
            val nextSelectedState = if (isCurrentlySelected == 1) 0 else 1
            updateSessionSelection(sessionID, nextSelectedState)
            (view as ImageView).setImageDrawable(if (nextSelectedState == 1) selected else unselected)
            view.setTag(R.id.scheduleListItemIsSelected, nextSelectedState)
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            loadDetails()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to update session selection")
        }
    }

    /**
     * Cycles the exhibitor's interest level 0 → 1 → 2 → 0, writes it, and updates the icon and tag
     * in place without reloading. Values outside 0..2 restart at 0. For example, a stored 1
     * becomes 2 and a stored 2 becomes 0.
     */
    private fun toggleExhibitor(view: View) {
        try {
            // If the ID tag is missing or of another type, the call returns and nothing is
            // changed. A missing interest level counts as 0.
            val exhibitorId = view.getTag(R.id.exhibitorListItemExhibitorId) as? Long ?: return
            val isSelected = view.getTag(R.id.exhibitorListItemInterestLevel) as? Int ?: 0
            val nextInterestLevel = if (isSelected < 2 && isSelected >= 0) isSelected + 1 else 0

            updateExhibitorSelection(exhibitorId, nextInterestLevel)
            if (nextInterestLevel == 1) {
                (view as ImageView).setImageDrawable(selected)
            } else if (nextInterestLevel == 2) {
                (view as ImageView).setImageDrawable(visited)
            } else {
                (view as ImageView).setImageDrawable(unselected)
            }

            // The tag must carry the new level so the next tap continues the cycle from it.
            view.setTag(R.id.exhibitorListItemInterestLevel, nextInterestLevel)
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to update exhibitor selection")
        }
    }

    /**
     * Hides the custom items container first, so items from a previous exhibitor do not remain. It
     * then hands the exhibitor's related custom item IDs to ContentDetailFragment's loader with
     * the type "Exhibitor". Blank IDs leave the container hidden.
     */
    private fun loadRelatedCustomItems() {
        val ctx = this.lifecycleActivity ?: return
        val exhibitor = this.exhibitor ?: return
        hide(binding.customItemsContainer)
        if (exhibitor.relatedCustomItemIds.isNullOrBlank()) return
        super.loadRelatedCustomItems(binding.customItemsContainer, exhibitor.relatedCustomItemIds, "Exhibitor")
    }

    /**
     * Writes the notes field to the exhibitor row when the user changed it. It loads a fresh row
     * instead of using the cache, saves it, then reloads the cache so later reads see the new
     * notes. It reads the binding, so it must run while the view exists.
     */
    private fun saveNotesIfNecessary() {
        if (exhibitorId != null && userHasChangedNotes) {
            val exhibitor = ESApp.instance.daoSession.exhibitorDao.load(exhibitorId)
            if (exhibitor != null) {
                exhibitor.notes = binding.notes.text.toString()
                ESApp.instance.daoSession.exhibitorDao.update(exhibitor)
                refreshExhibitor()
            }
            // The flag is cleared even when the row no longer exists, and those edits are then not
            // kept.
            userHasChangedNotes = false
        }
    }

    /**
     * Opens session details, passing this exhibitor's ID along with the session ID.
     */
    private fun openSessionDetails(sessionID: Long?) {
        val ctx: Context = this.lifecycleActivity ?: return
        val intent = Intent(ctx, SessionDetailActivity::class.java).apply {
            putExtra("SessionID", sessionID)
            putExtra("ExhibitorID", exhibitorId)
        }
        startActivity(intent)
    }

    private fun openSpeakerDetails(speakerID: Long?) {
        val ctx: Context = this.lifecycleActivity ?: return
        val intent = Intent(ctx, SpeakerDetailActivity::class.java).apply {
            putExtra("SpeakerID", speakerID)
            putExtra("ExhibitorID", exhibitorId)
        }
        startActivity(intent)
    }

    /**
     * Opens the contact form for this exhibitor. It is reached from the contact row, which
     * loadDetails shows only to logged-in users when the exhibitor has an email.
     */
    private fun openContactForm() {
        val ctx: Context = lifecycleActivity ?: return
        val intent = Intent(ctx, ExhibitorContactActivity::class.java).apply {
            putExtra("ExhibitorID", exhibitorId)
        }
        startActivity(intent)
    }

    private fun openUrl(url: String) {
        var url = url
        if (url.isBlank()) {
            return
        }

        try {
            if (!url.startsWith("http")) {
                url = "http://$url"
            }

            if (Tools.shouldOpenUrlInExternalBrowser(url)) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } else {
                val intent = Intent(lifecycleActivity, WebViewActivity::class.java)
                intent.putExtra("ContentType", "URL")
                intent.putExtra("URL", url)
                startActivity(intent)
            }
        } catch (e: Exception) {
            Timber.w(e, "Unable to open exhibitor's website")
            val ctx = lifecycleActivity
            ctx?.let { Extensions.toast(it, R.string.ErrorUnableToLoadURL) }
        }
    }

    /**
     * For each session, records the name of its first tag whose group role is "featured" and stops
     * looking at that session's tags. Sessions without such a tag get no entry. Tags that fail to
     * load are skipped, and errors while reading a group are logged.
     */
    private fun buildSessionsTagMap(sessions: List<Session>): Map<Long, String?> {
        val sessionsToTags = HashMap<Long, String?>()
        val tagDao = ESApp.instance.daoSession.tagDao
        for (session in sessions) {
            for (tagID in session.tags) {
                val tag = tagDao.load(tagID.tagId) ?: continue
                try {
                    val tagGroup = tag.tagGroup
                    if (tagGroup != null && tagGroup.role != null && tagGroup.role == "featured") {
                        sessionsToTags[session.id] = tag.name
                        break
                    }
                } catch (ignored: Exception) {
                    Timber.w(ignored, "Unable to check tag featured status")
                }
            }
        }

        return sessionsToTags
    }

    /**
     * Clears the cached exhibitor and loads it again from the database.
     */
    private fun refreshExhibitor() {
        // Reading the property after clearing the field makes the getter load the row again.
        _exhibitor = null
        exhibitor
    }

    /**
     * Updates the exhibitor's interest level flag for the selected event.
     *
     * @param exhibitorID the ID of the exhibitor to update
     * @param value the new interest level
     */
    private fun updateExhibitorSelection(exhibitorID: Long, value: Int) {
        // Writes the exhibitor's interest flag through ESApp for the selected event. With no
        // selected event nothing is written; the event must have an ID.
        val selectedEvent = ESApp.instance.selectedEvent
        if (selectedEvent != null) {
            ESApp.instance.updateExhibitorFlag(exhibitorID, selectedEvent.id!!, value)
        }
    }

    /**
     * Updates the session's interest level flag for the selected event.
     *
     * @param sessionID the ID of the session
     * @param value the new interest level
     */
    private fun updateSessionSelection(sessionID: Long, value: Int) {
        // Same pattern as the exhibitor flag, for one session; with no selected event nothing is
        // written.
        val selectedEvent = ESApp.instance.selectedEvent
        if (selectedEvent != null) {
            ESApp.instance.updateSessionFlag(sessionID, selectedEvent.id!!, value)
        }
    }

    /**
     * Updates the interest level flag on all visible child sessions of a parent session.
     *
     * @param parentSessionID the ID of the parent session
     * @param value the new interest level
     */
    private fun updateChildSessionsSelection(parentSessionID: Long, value: Int) {
        // Finds the active children of the parent and drops those that removeHidden excludes for
        // the roles stored by the last loadDetails. All remaining children are set to the given
        // value in one bulk call; without a selected event, nothing happens.
        val selectedEvent = ESApp.instance.selectedEvent ?: return
        val sessions: MutableList<Session> = ESApp.instance.daoSession.sessionDao.queryBuilder()
                .where(SessionDao.Properties.ParentSessionId.eq(parentSessionID), SessionDao.Properties.IsActive.eq(true))
                .list()

        val filteredSessions = Tools.removeHidden(sessions, userRoles)
        ESApp.instance.bulkUpdateSessionFlags(filteredSessions, parentSessionID, selectedEvent.id!!, value)
    }

    /**
     * Guesses a MIME type from the URL's extension. For example, a path ending in "hall.pdf" gives
     * "pdf" and then "application/pdf"; an unknown extension yields null.
     */
    private fun getMimeType(url: String): String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }

        return type
    }

    /**
     * Shows where the exhibitor's booth is. Several booths open a picker dialog whose rows carry
     * map details from BoothsAdapter. A single booth with a map ID opens that floorplan; a single
     * booth without one opens the default map with the booth number. Returns quietly when the
     * activity, event, exhibitor or booth list is missing.
     */
    private fun openMap() {
        val ctx: FragmentActivity = lifecycleActivity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return
        val exhibitor = this.exhibitor ?: return
        if (exhibitor.booths == null) return
        var booths = ArrayList<ExhibitorBooth>(exhibitor.booths)
        // Booths are sorted by label, ignoring case, and the picker lists them in that order.
        Collections.sort(booths, ExhibitorBoothsComparator())
        if (booths.size > 1) {  // More than one booth; prompt for which one.
            val lv = ListView(lifecycleActivity)
            lv.adapter = BoothsAdapter(ctx, R.layout.listitem_exhibitordetail_booth, booths)
            // Each click hands the tapped row, with the tags set in BoothsAdapter.getView, to
            // openMapFromBooth.
            lv.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, row: View, _: Int, _: Long -> openMapFromBooth(selectedEvent, ctx, row, parent) }
            val builder = AlertDialog.Builder(ctx)
                    .setTitle(getString(R.string.ExhibitorDetailsDialogTitle).replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(ESApp.instance)))
                    .setMessage(getString(R.string.ExhibitorDetailsDialogMessage).replace("[booth]", EventTerminologyHelper.getExhibitorPropertyBooth(ESApp.instance).lowercase(Locale.getDefault())))
                    .setView(lv)
                    .setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, id: Int -> }
                    .show()
        } else if (booths.size == 1 && !booths[0].mapId.isNullOrBlank() && booths[0].mapId != "null") {
            var floorplan: Floorplan?
            var isDynamic: Boolean

            // A dynamic Exhibitors floorplan with this map ID is preferred; a non-dynamic one with
            // the same ID is used only if none exists.
            floorplan = ESApp.instance.daoSession.floorplanDao
                    .queryBuilder()
                    .where(
                            FloorplanDao.Properties.EventId.eq(exhibitor.eventId),
                            FloorplanDao.Properties.Area.eq("Exhibitors"),
                            FloorplanDao.Properties.IsActive.eq(true),
                            FloorplanDao.Properties.Type.eq("Dynamic"),
                            FloorplanDao.Properties.MapId.eq(booths[0].mapId)
                    )
                    .unique()

            // Records which query matched, since the fallback reuses the floorplan variable.
            isDynamic = floorplan != null

            if (floorplan == null) { // Fall back to static maps.
                floorplan = ESApp.instance.daoSession.floorplanDao
                        .queryBuilder()
                        .where(
                                FloorplanDao.Properties.EventId.eq(exhibitor.eventId),
                                FloorplanDao.Properties.Area.eq("Exhibitors"),
                                FloorplanDao.Properties.IsActive.eq(true),
                                FloorplanDao.Properties.Type.notEq("Dynamic"),
                                FloorplanDao.Properties.MapId.eq(booths[0].mapId))
                        .unique()
            }

            if (floorplan != null) {
                val boothNumber = booths[0].booth
                // Dynamic maps receive the booth as a query parameter, so a floorplan URL ending
                // in "/hall" with booth "A12" opens ".../hall?booths=A12".
                if (isDynamic) { // Dynamic maps; can highlight interactively
                    val intent = Intent(lifecycleActivity, WebViewActivity::class.java)
                    intent.putExtra("ContentType", "URL")
                    intent.putExtra("URL", floorplan.url + "?booths=" + boothNumber)
                    if (!floorplan.name.isNullOrBlank()) intent.putExtra("Title", floorplan.name)
                    startActivity(intent)
                } else if (!floorplan.filePath.isNullOrBlank()) { // Static maps
                    // A stored static map file is shared through the app's FileProvider, whose
                    // authority is the package name plus ".fileprovider". Read access is granted
                    // to the viewer, and the type comes from the content resolver.
                    val file = File(floorplan.filePath)
                    val contentUri: Uri?
                    try {
                        contentUri = FileProvider.getUriForFile(
                                ctx,
                                ESApp.instance.packageName + ".fileprovider",
                                file
                        )
                        if (contentUri != null) {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.setDataAndTypeAndNormalize(contentUri, ctx.contentResolver.getType(contentUri))
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            startActivity(intent)
                        } else {
                            Timber.e("Unable to open map: file URI is null")
                        }
                    } catch (e: Exception) {
                        Timber.w(e, "Unable to open map")
                        val context: Context? = lifecycleActivity
                        context?.let { Extensions.toast(it, R.string.ErrorUnableToLoadMap) }
                    }
                } else if (!floorplan.url.isNullOrBlank()) {
                    // When there is no local file, a static map's URL opens in the web view.
                    val intent = Intent(ctx, WebViewActivity::class.java)
                    intent.putExtra("ContentType", "URL")
                    intent.putExtra("URL", floorplan.url)
                    intent.putExtra("Title", floorplan.name)
                    startActivity(intent)
                } else {
                    Timber.e("Could not open static map: path and URL were both empty")
                    val context: Context? = lifecycleActivity
                    context?.let { Extensions.toast(it, R.string.ErrorUnableToLoadMap) }
                }
            } else {
                Extensions.toast(ctx, getString(R.string.ErrorFailedToLoadExhibitorMap)
                        .replace("[exhibitors]", EventTerminologyHelper.getExhibitorName(ctx, EventTerminologyHelper.TerminologyStyle.SINGULAR)))
            }
        } else if (booths.size == 1 && (booths[0].mapId.isNullOrBlank() || booths[0].mapId == "null")) {
            // With no booth map ID, the booth number is appended to the default map URL; a blank
            // booth label leaves the URL ending in "?booths=". The matching floorplan, if one is
            // found, only supplies the title. With no default map, nothing opens.
            var mapUrl = this.defaultMapUrl
            if (!mapUrl.isNullOrBlank()) {
                val floorplan = ESApp.instance.daoSession.floorplanDao
                        .queryBuilder()
                        .where(
                                FloorplanDao.Properties.EventId.eq(exhibitor.eventId),
                                FloorplanDao.Properties.Area.eq("Exhibitors"),
                                FloorplanDao.Properties.IsActive.eq(true),
                                FloorplanDao.Properties.Type.eq("Dynamic"),
                                FloorplanDao.Properties.Url.eq(mapUrl)
                        )
                        .unique()

                val booth = if (!booths[0].booth.isNullOrBlank()) "" + booths[0].booth else ""
                val intent = Intent(lifecycleActivity, WebViewActivity::class.java)
                intent.putExtra("ContentType", "URL")
                intent.putExtra("URL", mapUrl + "?booths=" + booth)
                if (floorplan != null) intent.putExtra("Title", floorplan.name)
                startActivity(intent)
            }
        } else {
            // Default case, generate a URL and open the default map.
            var booth = if (!booths[0].booth.isNullOrBlank()) "" + booths[0].booth else ""
            if (booth.isBlank()) {
                Extensions.toast(ctx, R.string.ErrorUnableToLoadMap)
            } else {
                val defaultMapId = this.defaultMapId
                val url = this.defaultMapUrl
                val floorplan = ESApp.instance.daoSession.floorplanDao
                        .queryBuilder()
                        .where(
                                FloorplanDao.Properties.EventId.eq(selectedEvent.id),
                                FloorplanDao.Properties.Area.eq("Exhibitors"),
                                FloorplanDao.Properties.IsActive.eq(true),
                                FloorplanDao.Properties.MapId.eq(defaultMapId),
                                FloorplanDao.Properties.Type.eq("Dynamic")).unique()
                val intent = Intent(lifecycleActivity, WebViewActivity::class.java)
                intent.putExtra("ContentType", "URL")
                intent.putExtra("URL", url + "?booths=" + booth)
                intent.putExtra("Title", floorplan.name)
                startActivity(intent)
            }
        }
    }

    /**
     * Opens the map chosen in the booth picker, using the tags BoothsAdapter stored on the row.
     * Default-map rows and dynamic rows open the map URL with "?booths=" and the booth number in
     * WebViewActivity. PDF and Image rows open the local file through the FileProvider. Anything
     * else, including rows whose map was not found, shows an error toast.
     */
    private fun openMapFromBooth(event: Event, ctx: FragmentActivity, row: View, parent: AdapterView<*>?) {
        try {
            val url = row.getTag(R.id.boothListItemMapUrl) as? String
            val path = row.getTag(R.id.boothListItemMapPath) as? String
            val title = row.getTag(R.id.boothListItemMapTitle) as? String
            val boothNumber = row.getTag(R.id.boothListItemId) as? String
            val mapType = row.getTag(R.id.boothListItemMapType) as? String
            val isDefault = row.getTag(R.id.boothListItemIsDefault) as? Boolean

            // For default-map rows the URL tag already holds the default floorplan's URL; the
            // query here only supplies the title.
            if (isDefault == true) {
                val mapId = defaultMapId
                if (!mapId.isNullOrBlank()) {
                    val floorplan = ESApp.instance.daoSession.floorplanDao
                            .queryBuilder()
                            .where(FloorplanDao.Properties.EventId.eq(event.id),
                                    FloorplanDao.Properties.Area.eq("Exhibitors"),
                                    FloorplanDao.Properties.IsActive.eq(true),
                                    FloorplanDao.Properties.MapId.eq(mapId),
                                    FloorplanDao.Properties.Type.eq("Dynamic"))
                            .unique()
                    val intent = Intent(ctx, WebViewActivity::class.java)
                    intent.putExtra("ContentType", "URL")
                    intent.putExtra("URL", "$url?booths=$boothNumber")
                    intent.putExtra("Title", floorplan.name)
                    startActivity(intent)
                }
            } else if (mapType == "Dynamic" && !url.isNullOrBlank()) {
                val intent = Intent(ctx, WebViewActivity::class.java)
                intent.putExtra("ContentType", "URL")
                intent.putExtra("URL", "$url?booths=$boothNumber")
                intent.putExtra("Title", title)
                startActivity(intent)
            } else if ((mapType == "PDF" || mapType == "Image") && !path.isNullOrBlank()) {
                try {
                    val file = File(path)
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        // Unlike openMap, this takes the MIME type from the file path's extension
                        // through getMimeType.
                        val contentUri = FileProvider.getUriForFile(ctx, ESApp.instance.packageName + ".fileprovider", file)
                        intent.setDataAndType(contentUri, getMimeType(path))
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivity(intent)
                    } catch (ex: Exception) { // Can fail if no app for this file type is installed; show a message.
                        Timber.w(ex, "Unable to open floorplan")
                        Extensions.toast(ctx, R.string.ErrorMissingFeature, Toast.LENGTH_LONG)
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Unable to open floorplan")
                    Extensions.toast(ctx, R.string.ErrorUnableToLoadMap)
                }
            } else {
                Timber.e("Invalid map type, or required fields were missing")
                Extensions.toast(ctx, getString(R.string.ErrorUnableToLoadMap))
            }
        } catch (e: Exception) {
            Timber.w(e, "Unable to open floorplan")
            Extensions.toast(ctx, getString(R.string.ErrorUnableToLoadMap))
        }
    }

    /**
     * Shows the floorplan menu item only when three things hold: the exhibitor's booth field is
     * filled and not "null", a default map ID exists, and at least one ExhibitorBooth row is
     * linked. It runs both after the menu is created and after loadDetails, since either may
     * happen first. It does nothing until both the menu and the exhibitor exist.
     */
    private fun setUpMenu() {
        if (this.menu == null) {
            return
        }

        val exhibitor = this.exhibitor ?: return
        val numBooths = ESApp.instance.daoSession.exhibitorBoothDao.queryBuilder().where(ExhibitorBoothDao.Properties.ExhibitorId.eq(exhibitor.id)).count()
        val item = this.menu?.findItem(R.id.floorplanHighlight)
        if (item != null) {
            showIf(item, !exhibitor.booth.isNullOrBlank() && exhibitor.booth != "null" && !defaultMapId.isNullOrBlank() && numBooths > 0.toLong())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.exhibitor_detail, menu)
        // Stored before setUpMenu, which needs it.
        this.menu = menu
        this.setUpMenu()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The share items pass a null format, which opens the format dialog first; the floorplan item
     * opens the booth map.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.shareAsText -> {
                this.shareText(null, false)
                true
            }
            R.id.shareNotes -> {
                this.shareText(null, true)
                true
            }
            R.id.floorplanHighlight -> {
                this.openMap()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shares either the exhibitor or only its notes. With a null format it shows
     * ShareFormatDialog: the positive button re-enters with HTML, the negative button with plain
     * text, and the neutral button does nothing. With a format it exports through
     * ExhibitorExporter, logs the share, and opens a chooser for an ACTION_SEND intent of type
     * text/html or text/plain.
     */
    private fun shareText(format: TextFormat?, sendNotesOnly: Boolean) {
        val ctx: Context = lifecycleActivity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return
        val exhibitor = this.exhibitor ?: return
        if (format == null) {
            if (this.fragmentManager == null) {
                Extensions.toast(ctx, R.string.ErrorFailedToExport)
                return
            }

            val fragmentManager: FragmentManager? = this.fragmentManager
            if (fragmentManager != null) {
                // lateinit lets the listener, created inside the dialog's apply block, dismiss the
                // dialog it belongs to.
                lateinit var dialog: ShareFormatDialog
                dialog = ShareFormatDialog().apply {
                    listener = object : MultiButtonDialogFragmentListener {
                        override fun onPositiveActionSelected() {
                            shareText(TextFormat.HTML, sendNotesOnly)
                            dialog.dismiss()
                        }

                        override fun onNeutralActionSelected() {
                        }

                        override fun onNegativeActionSelected() {
                            shareText(TextFormat.PLAINTEXT, sendNotesOnly)
                            dialog.dismiss()
                        }
                    }
                }

                dialog.show(fragmentManager, "YesNoDialogFragment")
            }
        } else {
            val dfDate = DateFormat.getDateInstance(DateFormat.FULL)
            val dfTime = DateFormat.getTimeInstance(DateFormat.SHORT)
            dfDate.timeZone = selectedEvent.timeZone
            dfTime.timeZone = selectedEvent.timeZone
            // Pending notes are written to the database before the export runs.
            this.saveNotesIfNecessary()
            val exporter = ExhibitorExporter(ctx)
            val exported = StringBuilder()
            val result: StringBuilder
            if (sendNotesOnly) {
                result = exporter.exportNotes(exhibitor, format, exported)
                Analytics.logEvent_shared_content(null, selectedEvent, "Exhibitor Notes", "summary")
            } else {
                result = exporter.export(exhibitor, format, exported)
                Analytics.logEvent_shared_content(null, selectedEvent, "Exhibitor", "summary")
            }

            val share = Intent()
            share.action = Intent.ACTION_SEND
            if (format == TextFormat.HTML) {
                share.type = "text/html"
            } else {
                share.type = "text/plain"
            }

            share.putExtra(Intent.EXTRA_TEXT, result.toString())
            startActivity(Intent.createChooser(share, getString(if (sendNotesOnly) R.string.MenuItemShareNotes else R.string.MenuItemShareAsSummary)))
        }
    }

    /**
     * Orders booths by label, ignoring case, character by character rather than by number: "a10"
     * sorts before "A2" because '1' comes before '2'.
     */
    private inner class ExhibitorBoothsComparator : Comparator<ExhibitorBooth> {
        override fun compare(lhs: ExhibitorBooth, rhs: ExhibitorBooth): Int {
            return lhs.booth.compareTo(rhs.booth, ignoreCase = true)
        }
    }

    /**
     * Adapter for the booth picker. Each row shows the booth label and carries as view tags the
     * URL, file path, title and type of the floorplan to open, the booth label, and whether the
     * default map was used. openMapFromBooth reads these tags back. A recycled view is reused only
     * when it is a LinearLayout.
     */
    private inner class BoothsAdapter(private val ctx: Context,
            private val resource: Int, items: ArrayList<ExhibitorBooth>) : ArrayAdapter<ExhibitorBooth>(ctx, resource, items) {
        private val inflater: LayoutInflater
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A missing item or selected event yields an empty placeholder row.
            val booth = getItem(position) ?: return LinearLayout(ctx)
            val selectedEvent = ESApp.instance.selectedEvent ?: return LinearLayout(ctx)
            val cp: LinearLayout?
            if (convertView == null) {
                cp = LinearLayout(ctx)
                inflater.inflate(resource, cp as ViewGroup, true)
            } else {
                if (convertView !is LinearLayout) return LinearLayout(ctx)
                cp = convertView
            }

            val boothNumber = cp.findViewById<View>(R.id.booth) as TextView
            boothNumber.text = booth.booth
            // A booth's own map ID wins and marks the row as non-default; otherwise the default
            // map ID is used and the row is marked default. With neither, the row is returned
            // showing only its label.
            var mapIdToFind: String? = defaultMapId
            if (booth.mapId != null && booth.mapId != "null") {
                mapIdToFind = booth.mapId
                cp.setTag(R.id.boothListItemIsDefault, false)
            } else if (!mapIdToFind.isNullOrBlank()) cp.setTag(R.id.boothListItemIsDefault, true)
            else return cp

            // First assume that it's a dynamic map.
            var map = ESApp.instance.daoSession.floorplanDao
                    .queryBuilder()
                    .where(
                            FloorplanDao.Properties.EventId.eq(selectedEvent.id),
                            FloorplanDao.Properties.Area.eq("Exhibitors"),
                            FloorplanDao.Properties.IsActive.eq(true),
                            FloorplanDao.Properties.MapId.eq(mapIdToFind),
                            FloorplanDao.Properties.Type.eq("Dynamic"))
                    .unique()
            // Floorplans are looked up in the event's Exhibitors area in the order Dynamic, then
            // PDF, then Image. type records the first kind that matched and stays "" when none
            // did; in that case every map tag is an empty string.
            var type = if (map != null) "Dynamic" else ""
            if (map == null) {
                map = ESApp.instance.daoSession.floorplanDao
                        .queryBuilder()
                        .where(
                                FloorplanDao.Properties.EventId.eq(selectedEvent.id),
                                FloorplanDao.Properties.Area.eq("Exhibitors"),
                                FloorplanDao.Properties.IsActive.eq(true),
                                FloorplanDao.Properties.MapId.eq(mapIdToFind),
                                FloorplanDao.Properties.Type.eq("PDF"))
                        .unique()

                if (map != null) {
                    type = "PDF"
                }

                if (map == null) {
                    map = ESApp.instance.daoSession.floorplanDao
                            .queryBuilder()
                            .where(
                                    FloorplanDao.Properties.EventId.eq(selectedEvent.id),
                                    FloorplanDao.Properties.Area.eq("Exhibitors"),
                                    FloorplanDao.Properties.IsActive.eq(true),
                                    FloorplanDao.Properties.MapId.eq(mapIdToFind),
                                    FloorplanDao.Properties.Type.eq("Image"))
                            .unique()

                    if (map != null) {
                        type = "Image"
                    }
                }
            }

            cp.setTag(R.id.boothListItemMapUrl, map?.url ?: "")
            cp.setTag(R.id.boothListItemMapPath, map?.filePath ?: "")
            cp.setTag(R.id.boothListItemMapTitle, map?.name ?: "")
            cp.setTag(R.id.boothListItemMapType, type)
            cp.setTag(R.id.boothListItemId, booth.booth)
            return cp
        }

        init {
            inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }
    }

    /**
     * Reloads details when a broadcast reports a successful update for the selected event, matched
     * through the "EventID" extra. A missing extra reads as 0 and matches only an event whose ID
     * is 0. Nothing happens while the fragment is detached.
     */
    inner class ExhibitorsUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val selectedEvent = ESApp.instance.selectedEvent ?: return
            val primaryEventId = intent.getLongExtra("EventID", 0)
            if (selectedEvent.id == null || primaryEventId != selectedEvent.id) {
                return
            }

            if (lifecycleActivity != null && intent.getBooleanExtra("Success", false)) {
                // Reloads unless exhibitorId is exactly 0, the value it keeps when no argument was
                // passed.
                if (exhibitorId == null || exhibitorId != 0L) {
                    this@ExhibitorDetailFragment.loadDetails()
                }
            }
        }
    }
}
