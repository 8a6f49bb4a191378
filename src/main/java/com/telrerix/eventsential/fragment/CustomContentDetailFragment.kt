/*
 * Shows one custom list item on a detail screen. The screen holds the item's enabled fields, its
 * tags and description, its dates in one or two time zones, and sections of related handouts,
 * sessions, speakers, exhibitors and custom items. The item is loaded lazily by id from the local
 * database, and its list definition decides which fields and related sections appear. loadDetails
 * rebuilds the whole view from those two records; it runs on resume, after session selection
 * changes, and when a successful sync broadcast for the list arrives. Related ids are turned into
 * item types by populateRelatedItemsLookup, which fills the shared relatedItems map that each
 * related-section loader filters by type name. Drawables and the list definition are prepared in
 * onActivityCreated before onResume uses them, and setItemId swaps the item while keeping the
 * receiver registration matched to the current list definition.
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
import android.util.DisplayMetrics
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
import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.SpeakerDetailActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.FragmentCustomListDetailBinding
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.CustomListItemExporter
import com.telrerix.eventsential.greendao.CustomListDefinition
import com.telrerix.eventsential.greendao.CustomListItem
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.EventItemType
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.NavMenuItem
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.TenantResource
import com.telrerix.eventsential.greendao.dao.CustomListItemDao
import com.telrerix.eventsential.greendao.dao.EventItemTypeDao
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.HandoutDao
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.SpeakerDao
import com.telrerix.eventsential.greendao.dao.TenantResourceDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.configureDividers
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.isVisible
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import java.io.Serializable
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import kotlin.math.min
import kotlin.math.roundToInt
import org.greenrobot.greendao.query.Query
import org.json.JSONArray
import timber.log.Timber

/**
 * Relies on members that this class does not declare, such as brandingColor, which tints icons and
 * labels. It also relies on the superclass methods updateCustomItemSelection and
 * loadRelatedCustomItems, which it calls explicitly through super.
 */
class CustomContentDetailFragment : ContentDetailFragment() {
    /**
     * Holds the view binding from onCreateView until onDestroyView; clearing it there stops the
     * fragment from holding on to a destroyed view hierarchy.
     */
    private var _binding: FragmentCustomListDetailBinding? = null

    /**
     * Non-null accessor that throws if used before onCreateView or after onDestroyView. Every
     * caller, including setItemId and loadDetails when started by the broadcast receiver, must
     * therefore run while the view exists.
     */
    private val binding get() = _binding!!


    /**
     * Primary key of the CustomListItem to show. It is set from the "id" argument in onCreate or
     * by setItemId, and stays 0 when no argument was given.
     */
    private var itemId: Long = 0L
    /**
     * Checked by each related-section loader before it calls populateRelatedItemsLookup; setItemId
     * resets it to false together with relatedItems, so a new item gets a fresh lookup.
     */
    private var hasPopulatedRelatedItems = false

    /**
     * Cached item row; setting it to null, as setItemId does, makes the next read of item load the
     * row again for the current itemId.
     */
    private var _item: CustomListItem? = null
    private val item:CustomListItem?
        get() {
            if (_item == null) {
                _item = ESApp.instance.daoSession.customListItemDao.load(itemId)
            }
            return _item
        }

    /**
     * List definition of the current item, loaded in onActivityCreated or setItemId. It supplies
     * the enabled fields, date style, labels, related item types, default time zone and access
     * rules. Whether it is null also decides whether the update receiver is registered.
     */
    private var listDefinition: CustomListDefinition? = null

    /**
     * Created once in onCreate, then registered and unregistered in onResume, onPause and
     * setItemId, always keyed to the current list definition's id.
     */
    private var receiver: UpdateReceiver? = null

    /**
     * Toggle icons prepared in onActivityCreated. The selected variants are tinted with
     * brandingColor, the unselected ones keep their resource colors, and the rows choose between
     * them by interest level.
     */
    private var customUnselected: Drawable? = null
    private var customSelected: Drawable? = null
    private var sessionUnselected: Drawable? = null
    private var sessionSelected: Drawable? = null
    private var parentSessionUnselected: Drawable? = null
    private var parentSessionSelected: Drawable? = null
    private var exhibitorUnselected: Drawable? = null
    private var exhibitorSelected: Drawable? = null
    private var exhibitorVisited: Drawable? = null
    private var lockUnselected: Drawable? = null
    private var lockSelected: Drawable? = null

    /**
     * Tinted arrow shared by the website, phone and email rows and by every related-item row built
     * later.
     */
    private var disclosureArrow: Drawable? = null

    /**
     * Options menu kept by onCreateOptionsMenu so that updateMenuItems can change the calendar
     * entry after later loads; it is null until the menu has been created.
     */
    private var menu: Menu? = null
    /**
     * Roles of the user in the selected event, refilled on every loadDetails. They decide which
     * restricted related sessions are accessible or listed, and which child sessions are counted
     * or updated with a parent.
     */
    private val userRoles = HashSet<String>()
    /**
     * Device time zone captured by loadDetails; the secondary date line uses it when it differs
     * from the zone of the primary line.
     */
    private var userTimeZone: TimeZone? = null
    /**
     * Zone taken from the item's own overrideTimeZone field. It has precedence over
     * defaultTimeZone for the item dates and for the related session times. It is assigned only
     * when the item has an override, and setItemId clears it.
     */
    private var overrideTimeZone: TimeZone? = null
    /**
     * Date style from the list definition. It stays at its previous value, initially NONE, unless
     * the "Date" field is enabled.
     */
    private var dateStyle = Constants.DateStyle.NONE
    /**
     * Formatter for the item dates. loadDetails replaces it according to the date style and resets
     * its zone on every run, because drawing the secondary line leaves it set to the user's zone.
     */
    private var f: DateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
    /**
     * Event zone, or the list definition's zone, or the device zone, as resolved in loadDetails;
     * related session times also fall back to it.
     */
    private var defaultTimeZone = TimeZone.getDefault()
    /**
     * Maps each related item id to its type name: "Session", "Speaker", "Exhibitor", "Custom" or
     * "Handout". populateRelatedItemsLookup builds it, and it is null until then.
     */
    private var relatedItems: HashMap<Long, String>? = null
    /**
     * Prepared query for active child sessions, ordered by start time and name. Its first
     * parameter is a placeholder that loadRelatedSessions replaces with a parent session id before
     * each use.
     */
    private var qryChildSessions: Query<Session>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments itemId keeps 0; getLong also returns 0 when the "id" key is absent, so
        // loadDetails then reports that the item could not be loaded.
        arguments?.let {
            itemId = it.getLong("id")
        }

        receiver = UpdateReceiver()
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    /**
     * Inflates the layout and wires the phone, email and website rows. The listeners read item
     * when clicked, so they act on whichever item setItemId last selected, not the one present at
     * inflation.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCustomListDetailBinding.inflate(inflater, container, false)

        binding.phoneRow.setOnClickListener {
            // Returns silently when there is no item or no usable number; the row is normally
            // hidden in that case by loadDetails anyway.
            item ?: return@setOnClickListener

            val phone = item?.phone
            phone ?: return@setOnClickListener
            if (phone.isBlank()) return@setOnClickListener

            try {
                var telephone = phone
                // A number without the tel: scheme gets it prepended, so the URI handed to
                // ACTION_DIAL carries the scheme the dialer expects.
                if (!telephone.startsWith("tel:")) telephone = "tel:$telephone"
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(telephone))
                startActivity(intent)
            } catch (e: Exception) {
                Timber.w(e, "Unable to parse phone number")
                lifecycleActivity?.toast(R.string.ErrorUnableToDialNumber)
            }
        }

        binding.emailRow.setOnClickListener {
            item ?: return@setOnClickListener

            val email = item?.email
            email ?: return@setOnClickListener
            if (email.isBlank()) return@setOnClickListener

            // uri stays null when parsing throws, and that leads to the error toast below instead
            // of an intent.
            var uri : Uri? = null
            try {

                try {
                    var mail = email
                    // mailto: is prepended when absent, so a bare address becomes a mailto URI
                    // that ACTION_VIEW can hand to a mail app.
                    if (!mail.startsWith("mailto:")) mail = "mailto:$mail"
                    uri = Uri.parse(mail)
                } catch (e: Exception) {
                    Timber.w(e, "Unable to parse email address")
                }

                if (uri != null) {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
                else
                    lifecycleActivity?.toast(R.string.ErrorUnableToLoadEmail)
            } catch (e: Exception) {
                Timber.w(e, "Unable to open a new email message")
                lifecycleActivity?.toast(R.string.ErrorUnableToLoadEmail)
            }
        }

        binding.websiteRow.setOnClickListener {
            item ?: return@setOnClickListener

            var url = item?.websiteUrl
            url ?: return@setOnClickListener
            if (url.isBlank()) return@setOnClickListener

            try {
                if (!url.startsWith("http")) url = "http://$url"

                // Tools.shouldOpenUrlInExternalBrowser chooses between an external browser and the
                // in-app WebViewActivity, which receives the address through the ContentType and
                // URL extras.
                if (Tools.shouldOpenUrlInExternalBrowser(url)) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }
                else {
                    val i = Intent(lifecycleActivity, WebViewActivity::class.java)
                    i.putExtra("ContentType", "URL")
                    i.putExtra("URL", url)
                    startActivity(i)
                }
            } catch (e: Exception) {
                Timber.w(e, "Unable to open website")
                lifecycleActivity?.toast(getString(R.string.ErrorUnableToLoadURL))
            }
        }

        return binding.root
    }

    /**
     * Prepares the tinted icons, the child-session query and the list definition. All three must
     * exist before onResume registers the receiver and runs loadDetails, both of which read them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Get icons
        try {
            // This return sits inside the try, so without an activity the whole method ends here:
            // icons stay null, and neither the query nor the list definition is set up.
            lifecycleActivity ?: return
            customUnselected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.custom_unselected)
            customSelected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.custom_selected)
            sessionUnselected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.schedule_unselected)
            sessionSelected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.schedule_selected)
            parentSessionUnselected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.parent_session_unselected)
            parentSessionSelected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.parent_session_selected)
            exhibitorUnselected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.exhibitor_unselected)
            exhibitorSelected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.exhibitor_selected)
            exhibitorVisited = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.exhibitor_visited)

            // Both lock icons come from the same resource. mutate() gives each one its own
            // drawable state, so the two different color filters below do not overwrite each
            // other.
            lockUnselected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.ic_menu_locked)?.mutate()
            lockSelected = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.ic_menu_locked)?.mutate()

            // SRC_ATOP keeps each icon's shape and alpha and replaces its color with
            // brandingColor.
            customSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            sessionSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            parentSessionSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            exhibitorSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            // The unselected lock uses a fixed color resource rather than the branding color, so
            // locked but unselected rows keep a neutral lock.
            lockUnselected?.setColorFilter(ContextCompat.getColor(lifecycleActivity!!, R.color.DefaultAgendaToggleColor), PorterDuff.Mode.SRC_ATOP)
            lockSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

            disclosureArrow = AppCompatResources.getDrawable(lifecycleActivity!!, R.drawable.ic_disclosure)
            disclosureArrow?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            // The same arrow instance goes on the three contact rows here and later on every
            // related-item row.
            binding.websiteDisclosure.setImageDrawable(disclosureArrow)
            binding.phoneDisclosure.setImageDrawable(disclosureArrow)
            binding.emailDisclosure.setImageDrawable(disclosureArrow)
        } catch (e: Exception) {
            Timber.e(e, "Failed to set up branded drawables")
        }

        // ParentSessionId.eq(0) is a placeholder. loadRelatedSessions replaces parameter 0 with
        // each parent session's id, so one built query serves every parent row.
        qryChildSessions = ESApp.instance.daoSession.sessionDao.queryBuilder()
            .where(SessionDao.Properties.ParentSessionId.eq(0),
                SessionDao.Properties.IsActive.eq(true))
            .orderAsc(SessionDao.Properties.StartTime, SessionDao.Properties.Name)
            .build()

        // The list definition is loaded once here; setItemId reloads it when the item changes.
        if (item != null && item?.listDefinitionId != null)
            listDefinition = ESApp.instance.daoSession.customListDefinitionDao.load(item?.listDefinitionId)
    }

    override fun onResume() {
        super.onResume()

        if (listDefinition != null) {
            // The action is specific to this list, e.g. id "42" gives "RD_CustomListID_42".
            // Registration here pairs with the unregister in onPause under the same null check,
            // and listDefinition is set only in onActivityCreated or in setItemId, which
            // re-registers to match.
            lifecycleActivity?.registerReceiver(receiver, IntentFilter("RD_CustomListID_[id]".replace("[id]", listDefinition!!.id)))
        }

        // Reloads on every resume, so database changes made while the fragment was paused appear
        // when it returns to the foreground.
        loadDetails()
    }

    override fun onPause() {
        // Must mirror the registration condition in onResume and setItemId, so that
        // unregisterReceiver is only called for a receiver that was registered.
        if (listDefinition != null)
            lifecycleActivity?.unregisterReceiver(receiver)

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding makes later uses of binding throw rather than touch views that no
        // longer belong to the fragment.
        _binding = null
    }


    /**
     * Day-of-week formatter for related session times. Because it is a shared field,
     * loadRelatedSessions reassigns its zone on every call.
     */
    private val dfDayOfWeek = SimpleDateFormat("E", Locale.getDefault())
    /**
     * Event terminology for sub-sessions, read when the fragment is constructed. The lowercase
     * form fills the [sub-sessions] placeholder in the child count text.
     */
    private val childSessionsLabel = EventTerminologyHelper.getSubSessionNameCollective(ESApp.instance)
    private val childSessionsLabelLowercase = childSessionsLabel.lowercase(Locale.getDefault())

    /**
     * When true, SPAN dates use a date-only format and omit the zone label; it starts false.
     */
    private var hideTimes = false

    /**
     * Rebuilds the whole detail view from the item and its list definition: header fields, dates,
     * tag summary and description, contact rows, the selection toggle and each related section. It
     * then refreshes dividers and the menu. A missing item or list definition shows a toast and
     * returns before those final steps. Any other exception is logged, and whatever was already
     * drawn stays on screen while the divider and menu steps still run.
     */
    fun loadDetails() {
        val activity = lifecycleActivity ?: return

        try {
            // Reading item once into a local keeps the field reads below consistent, and avoids
            // repeated database loads while no row exists.
            val item = item
            if (item == null) {
                Timber.e("Failed to load custom list item $itemId")
                activity.toast(getString(R.string.ErrorUnableToLoadNonspecific))
                return
            }

            if (listDefinition == null) {
                Timber.e("Failed to load list definition for list ID ${item.listDefinitionId}")
                activity.toast(getString(R.string.ErrorUnableToLoadNonspecific))
                return
            }

            // Determine which fields are enabled for this list
            val fields = listDefinition?.includedFields?.split("|")?.toSet() ?: HashSet()

            // Time zone precedence: the selected event's zone first, then the list definition's
            // named default zone when it is not blank, then the device zone.
            val selectedEvent = ESApp.getInstance().getSelectedEvent()
            defaultTimeZone = selectedEvent?.timeZone ?: if (!listDefinition?.defaultTimeZone.isNullOrBlank()) TimeZone.getTimeZone(listDefinition?.defaultTimeZone) else TimeZone.getDefault()
            // The override is assigned only when this item has one; setItemId clears it when
            // another item is shown.
            if (item.overrideTimeZone != null) {
                overrideTimeZone = TimeZone.getTimeZone(item.overrideTimeZone)
            }
            userTimeZone = TimeZone.getDefault()
            // Roles are rebuilt on every load, so role changes that arrive with a sync take effect
            // in the session access checks.
            userRoles.clear()
            ESApp.getInstance().getSelectedEvent()?.let {
                userRoles.addAll(Tools.getUserRoles(it.id))
            }

            // See if time zone label is needed
            var hasDifferentTimeZones = false

            // If time zone is overridden, use it instead of default time zone
            var aggregateTimeZone: TimeZone? = defaultTimeZone
            if (overrideTimeZone != null) {
                aggregateTimeZone = overrideTimeZone
            }

            // See if overridden time zone is different from user time zone
            if (aggregateTimeZone != userTimeZone) {
                // Example: an event zone of America/New_York on a device set to Europe/London sets
                // this flag, and a second date line in London time appears under the first.
                hasDifferentTimeZones = true
            }

            // Fields come from a pipe-separated string. For example "Name|Date|Phone" gives {Name,
            // Date, Phone}, and a null string gives an empty set, which hides every optional row.
            if (fields.contains("Date")) {
                // Maps the definition's date style text to the enum; any unknown value falls back
                // to NONE.
                dateStyle = when (listDefinition!!.getDateStyle()) {
                    "Date" -> Constants.DateStyle.DATE
                    "DateTime" -> Constants.DateStyle.DATETIME
                    "Span" -> Constants.DateStyle.SPAN
                    else -> Constants.DateStyle.NONE
                }
                // DATE gives a long date, and DATETIME adds a short time. SPAN uses the same
                // date-time form unless hideTimes is set. NONE and any other style fall back to a
                // long date.
                f = when (dateStyle) {
                    Constants.DateStyle.DATE -> DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
                    Constants.DateStyle.DATETIME -> DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault())
                    Constants.DateStyle.SPAN -> if (hideTimes) DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
                    else DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault())
                    else -> DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
                }
            }

            // Set date formatter to desired time zone
            f!!.setTimeZone(aggregateTimeZone)

            if (fields.contains("Name")) {
                binding!!.name.showText(item.name)
            } else {
                binding!!.name.hide()
            }

            // A literal "null" string counts as no URL. The photo is center-cropped into a square
            // of detail_photo_size pixels, and the same size is passed to withMaxSize.
            if (fields.contains("PhotoImage") && !item.photoImageUrl.isNullOrBlank() && item.photoImageUrl != "null") {
                val desiredSize = resources.getDimension(R.dimen.detail_photo_size).roundToInt()
                PicassoHttp.getInstance(activity)?.load(item.photoImageUrl.withMaxSize(desiredSize))?.resize(desiredSize, desiredSize)?.centerCrop()?.into(binding!!.photoImage)
                binding!!.photoImage.show()
            } else {
                binding!!.photoImage.hide()
            }

            // With SPAN and an end time, the line reads start - end, followed by the zone label
            // for the start instant. Otherwise only the start is shown, with its label.
            if (fields.contains("Date") && item.startTime != null) {
                if (dateStyle == Constants.DateStyle.SPAN && item.endTime != null) {
                    if (hideTimes) {
                        binding!!.date1.showText(f!!.format(item.startTime) + " - " + f!!.format(item.endTime))
                    } else {
                        binding!!.date1.showText(f!!.format(item.startTime) + " - " + f!!.format(item.endTime) + " " + Tools.getTimeZoneLabel(f!!.getTimeZone(), item.startTime))
                    }
                } else {
                    binding!!.date1.showText(f!!.format(item.startTime) + " " + Tools.getTimeZoneLabel(f!!.getTimeZone(), item.startTime))
                }
            } else {
                // Resetting the flag keeps the secondary date line hidden whenever the primary one
                // is hidden.
                binding!!.date1.hide()
                hasDifferentTimeZones = false
            }

            // Also show the dates in the user's own time zone when it differs
            if (hasDifferentTimeZones && userTimeZone != null && userTimeZone != f!!.getTimeZone()) {
                // Reuses f with the user's zone, so date2 has the same style as date1; the next
                // loadDetails sets f back to the item's zone before using it.
                val secondaryTimeZone = userTimeZone

                f!!.setTimeZone(secondaryTimeZone)
                if (dateStyle == Constants.DateStyle.SPAN && item.endTime != null) {
                    if (hideTimes) {
                        binding!!.date2.showText(f!!.format(item.startTime) + " - " + f!!.format(item.endTime))
                    } else {
                        binding!!.date2.showText(f!!.format(item.startTime) + " - " + f!!.format(item.endTime) + " " + Tools.getTimeZoneLabel(f!!.getTimeZone(), item.startTime))
                    }
                } else {
                    binding!!.date2.showText(f!!.format(item.startTime) + " " + Tools.getTimeZoneLabel(f!!.getTimeZone(), item.startTime))
                }
            } else {
                binding!!.date2.hide()
            }

            // maxWidth is the smaller of the configured logo width and the screen width; for
            // example 600 px against a 480 px wide screen gives 480. Passing 0 as the height to
            // resize keeps the logo's aspect ratio.
            if (fields.contains("LogoImage") && !item.logoImageUrl.isNullOrBlank() && item.logoImageUrl != "null") {
                val maxSize = resources.getDimension(R.dimen.custom_list_detail_logo_scalewidth).roundToInt()
                val displayMetrics = DisplayMetrics()
                activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
                val maxWidth = min(maxSize, displayMetrics.widthPixels) // Make sure the image does not exceed the physical screen width
                PicassoHttp.getInstance(activity)?.load(item.logoImageUrl.withMaxSize(maxWidth))?.resize(maxWidth, 0)?.into(binding!!.logoImage)
                binding!!.logoImage.show()
            } else {
                binding!!.logoImage.hide()
            }

            // The description is the tag summary followed by the about content, and the combined
            // text is rendered as HTML.
            val description = StringBuilder()

            val itemTags = item.tags
            val tenantItemTags = item.tenantTags
            val hasItemTags = itemTags?.isNotEmpty() ?: false
            // Event tags have precedence; tenant (year-round) tags are used only when the item has
            // no event tags.
            if (hasItemTags) {
                Timber.v("Found tags: " + itemTags!!.size)

                // TreeMap sorts groups by name, so the summary is alphabetical by group, while
                // tags inside a group keep the order of the item's tag list.
                val matchedTags = TreeMap<String, String>()

                // Find the references records for each case of an item-tag mapping record
                val daoTag = ESApp.getInstance().daoSession.tagDao
                val daoTagGroup = ESApp.getInstance().daoSession.tagGroupDao
                for (itemTag in itemTags) {
                    // Tags or groups absent from the database are skipped, so a dangling mapping
                    // drops just that one tag from the summary.
                    val tag = daoTag.load(itemTag.tagId)
                    if (tag == null) {
                        continue
                    }

                    val tagGroup = daoTagGroup.load(tag.groupId)
                    if (tagGroup == null) {
                        Timber.w("TagGroup is null")
                        continue
                    }

                    // Tags of one group are joined with ", ". For example, Herbal and Natural
                    // Medicine in group Subcategory, plus Online in group Format, give
                    // "<b>Format:</b> Online<br/><b>Subcategory:</b> Herbal, Natural Medicine".
                    if (matchedTags.containsKey(tagGroup.name)) {
                        matchedTags[tagGroup.name] = matchedTags[tagGroup.name] + ", " + tag.name
                    } else {
                        matchedTags[tagGroup.name] = tag.name
                    }
                }

                for (name in matchedTags.keys) {
                    val values = matchedTags[name]

                    // Example: <b>Subcategory:</b> Natural Medicine<br/>
                    description.append("<b>")
                    description.append(name)
                    description.append(":</b> ")
                    description.append(values)
                    // Line breaks go only between groups; the last group is not followed by one.
                    if (name != matchedTags.lastKey()) {
                        description.append("<br/>")
                    }
                }
            } else if (tenantItemTags?.isNotEmpty() ?: false) {
                Timber.v("Found year-round tags: " + tenantItemTags!!.size)

                // Same grouping as for event tags, but built from the tenant tag and tenant tag
                // group tables, keyed by tenantTagId.
                val matchedTags = TreeMap<String, String>()

                // Find the references records for each case of an item-tag mapping record
                val daoTag = ESApp.getInstance().daoSession.tenantTagDao
                val daoTagGroup = ESApp.getInstance().daoSession.tenantTagGroupDao
                for (itemTag in tenantItemTags) {
                    val tag = daoTag.load(itemTag.tenantTagId)
                    if (tag == null) {
                        continue
                    }

                    val tagGroup = daoTagGroup.load(tag.groupId)
                    if (tagGroup == null) {
                        Timber.w("TenantTagGroup is null")
                        continue
                    }

                    if (matchedTags.containsKey(tagGroup.name)) {
                        matchedTags[tagGroup.name] = matchedTags[tagGroup.name] + ", " + tag.name
                    } else {
                        matchedTags[tagGroup.name] = tag.name
                    }
                }

                for (name in matchedTags.keys) {
                    val values = matchedTags[name]

                    // Example: <b>Subcategory:</b> Natural Medicine<br/>
                    description.append("<b>")
                    description.append(name)
                    description.append(":</b> ")
                    description.append(values)
                    if (name != matchedTags.lastKey()) {
                        description.append("<br/>")
                    }
                }
            }

            // About content is appended as-is after any tag summary, so HTML markup inside it is
            // kept for rendering.
            if (fields.contains("AboutContent") && !item.aboutContent.isNullOrBlank()) {
                description.append(item.aboutContent)
            }

            // Records whether the description or any contact or custom row has content; it
            // controls the shared Information header and container.
            var hasAny = false
            val descriptionText = description.toString()
            if (descriptionText.isNotBlank()) {
                hasAny = true

                // The combined text is parsed as HTML and then passed through Tools.trim before
                // display.
                binding!!.description.showText(Tools.trim(Tools.fromHtml(descriptionText)))
                binding!!.descriptionContainer.show()
            } else {
                binding!!.descriptionContainer.hide()
            }

            // Example: custom1Label "Booth" and a custom1 value "A12" render as "<b>Booth:</b>
            // A12", with the label in bold.
            if (fields.contains("Custom1") && !item.custom1.isNullOrBlank()) {
                hasAny = true

                var notMarkdown = ""
                // A prefix is added only when the definition has a label, so a blank label shows
                // the bare value.
                if (!listDefinition?.custom1Label.isNullOrBlank()) {
                    notMarkdown = "<b>" + listDefinition?.custom1Label + ":</b> "
                }

                binding!!.custom1.setText(Tools.fromHtml(notMarkdown + item.custom1))
                binding!!.custom1Row.show()
            } else {
                binding!!.custom1Row.hide()
            }

            if (fields.contains("Custom2") && !item.custom2.isNullOrBlank()) {
                hasAny = true

                var notMarkdown = ""
                if (!listDefinition?.custom2Label.isNullOrBlank()) {
                    notMarkdown = "<b>" + listDefinition?.custom2Label + ":</b> "
                }

                binding!!.custom2.setText(Tools.fromHtml(notMarkdown + item.custom2))
                binding!!.custom2Row.show()
            } else {
                binding!!.custom2Row.hide()
            }

            // The website, phone and email rows follow the same rule: each is shown only when its
            // field is enabled and its value is not blank. Their click handlers were set in
            // onCreateView.
            if (fields.contains("WebsiteUrl") && !item.websiteUrl.isNullOrBlank()) {
                hasAny = true

                binding!!.website.setText(item.websiteUrl)
                binding!!.websiteRow.show()
            } else {
                binding!!.websiteRow.hide()
            }

            if (fields.contains("Phone") && !item.phone.isNullOrBlank()) {
                hasAny = true

                binding!!.phone.setText(item.phone)
                binding!!.phoneRow.show()
            } else {
                binding!!.phoneRow.hide()
            }

            if (fields.contains("Email") && !item.email.isNullOrBlank()) {
                hasAny = true

                binding!!.email.setText(item.email)
                binding!!.emailRow.show()
            } else {
                binding!!.emailRow.hide()
            }

            // Header and container share one visibility, so an empty information block never
            // leaves a heading with nothing under it.
            binding!!.informationHeader.showIf(hasAny)
            binding!!.informationContainer.showIf(hasAny)

            // The selection toggle exists only for selectable lists. Interest level 1 shows as
            // selected, and any other value, including null, shows as unselected.
            if (listDefinition?.getIsSelectable() == true) {
                when (this.item?.interestLevel) {
                    1 -> binding!!.toggle.setImageDrawable(customSelected)
                    else -> binding!!.toggle.setImageDrawable(customUnselected)
                }

                // The id and level are stored on the view as tags, and the listener flips the
                // level tag, so repeated taps alternate without reloading the item.
                binding!!.toggle.setTag(R.id.itemId, this.item?.id)
                binding!!.toggle.setTag(R.id.interestLevel, this.item?.interestLevel)
                // Example: a level tag of 0 or null becomes 1 and the selected icon, while a level
                // tag of 1 becomes 0 and the unselected icon.
                binding!!.toggle.setOnClickListener { view ->
                    val id = view.getTag(R.id.itemId) as Long
                    val interestLevel = view.getTag(R.id.interestLevel) as? Int ?: 0
                    if (interestLevel != 1) {
                        // Add to user's list of selected items
                        (view as ImageView).setImageDrawable(customSelected)
                        view.setTag(R.id.interestLevel, 1)

                        // Persists the new level for the id read from the view's tag.
                        updateCustomItemSelection(id, 1)
                    } else {
                        // Remove from user's list of selected items
                        (view as ImageView).setImageDrawable(customUnselected)
                        view.setTag(R.id.interestLevel, 0)

                        updateCustomItemSelection(id, 0)
                    }
                }
                binding!!.toggle.show()
            } else {
                binding!!.toggle.hide()
            }

            // Related types are also pipe-separated. Each enabled type fills its section, and each
            // disabled type hides it.
            val relatedItemTypes = listDefinition?.relatedItemTypes?.split("|")?.toSet() ?: HashSet()
            // Handouts come from the event's handouts when the list belongs to an event, and
            // otherwise from tenant resources. With neither id set, the section keeps its current
            // state.
            if (relatedItemTypes.contains("Handout")) {
                if (listDefinition!!.eventId != null) {
                    loadRelatedEventResources()
                } else if (listDefinition!!.tenantId != null) {
                    loadRelatedTenantResources()
                }
            } else {
                binding!!.resourcesHeader.hide()
                binding!!.resourcesContainer.hide()
                binding!!.resourcesNoItemsContainer.hide()
            }

            if (relatedItemTypes.contains("Session")) {
                loadRelatedSessions()
            } else {
                binding!!.sessionsHeader.hide()
                binding!!.sessionsItemsContainer.hide()
            }

            if (relatedItemTypes.contains("Speaker")) {
                loadRelatedSpeakers()
            } else {
                binding!!.speakersHeader.hide()
                binding!!.speakersItemsContainer.hide()
            }

            if (relatedItemTypes.contains("Exhibitor")) {
                loadRelatedExhibitors()
            } else {
                binding!!.exhibitorsHeader.hide()
                binding!!.exhibitorsItemsContainer.hide()
            }

            if (relatedItemTypes.contains("Custom")) {
                loadRelatedCustomItems()
            } else {
                binding!!.customItemsContainer.hide()
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to load custom list item details")
        }

        // Dividers are configured only on a visible container, after its rows have been shown or
        // hidden above.
        if (binding!!.informationContainer.isVisible()) {
            binding!!.informationContainer.configureDividers()
        }
        // On the first load the menu may not exist yet; onCreateOptionsMenu calls updateMenuItems
        // again once it does.
        updateMenuItems()
    }

    // Events' handlers
    private var updateCustomItemSelection: View.OnClickListener? = View.OnClickListener { v: View ->
        try {
            // A missing or mistyped id tag gives null, which skips persistence but still flips the
            // icon and the level tag.
            val itemId = (v.getTag(R.id.itemId) as? Long)
            val currentInterestLevel = (v.getTag(R.id.interestLevel) as? Int) ?: 0
            val item = item ?: return@OnClickListener
            if (item.id == null || item.name == null) return@OnClickListener
            // Only level 1 counts as selected, so 0, 2 or a missing tag all toggle to selected.
            val selected = (currentInterestLevel != 1)
            val interestLevel = if (selected) 1 else 0

            if (itemId != null) {
                // Persist the new interest level
                super.updateCustomItemSelection(itemId, interestLevel)
            }

            // Update visual state
            if (interestLevel == 1) {
                // Update image
                val image = v as? ImageView
                image?.setImageDrawable(customSelected)
            } else {
                // Update image
                val image = v as? ImageView
                image?.setImageDrawable(customUnselected)
            }
            // Persist new selection state as tag
            v.setTag(R.id.interestLevel, interestLevel)
            // Haptic effect: vibrate to confirm selection
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to update custom list item selection")
        }
    }

    /**
     * Fills the resources section from the item's pipe-separated handout ids. It shows either the
     * list of active handouts, or an access-denied message when the list definition requires
     * access the user lacks.
     */
    private fun loadRelatedEventResources() {
        // Lifecycle check to avoid using inflater/context when the fragment is not attached.
        val ctx = lifecycleActivity ?: return

        // Requires a selected event, whose id is used in the access check below.
        val event = ESApp.instance.selectedEvent ?: return

        // 1) Hide everything initially
        Extensions.hide(binding.resourcesHeader)
        Extensions.hide(binding.resourcesContainer)
        Extensions.hide(binding.resourcesNoItemsContainer)

        // 2) Parse association IDs & fetch
        if (item?.handoutIds.isNullOrBlank()) return
        // Non-numeric parts are dropped; for example "5|x|7" gives [5, 7].
        val handoutIds = item?.handoutIds
            ?.split("|")
            ?.mapNotNull { it.toLongOrNull() } ?: return
        if (handoutIds.isEmpty()) return
        // Only active handouts are shown, ordered by SortOrder and then by Name.
        val linkedResources = ESApp.instance.daoSession.handoutDao
                .queryBuilder()
                .where(
                    HandoutDao.Properties.Id.`in`(handoutIds),
                    HandoutDao.Properties.IsActive.eq(true)
                )
                .orderAsc(HandoutDao.Properties.SortOrder, HandoutDao.Properties.Name)
                .list() ?: return
        // Each early return leaves the whole section hidden, as set in step 1.
        if (linkedResources.isEmpty()) return

        val inflater = (lifecycleActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater) ?: return

        // 3) Render all related resources
        if (linkedResources.isNotEmpty()) {
            Extensions.showText(
                binding.resourcesHeader,
                EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE)
            )

            // Check whether current user has proper access to view this resource
            if (!listDefinition?.resourceRequirementId.isNullOrBlank()) {
                // Being logged out, or logged in without access to the required resource, both
                // hide the list. The header stays shown, with the explanation in the no-items
                // container below it.
                if (!ESAccountManager.isLoggedIn(ctx) ||
                    !ESAccountManager.canAccessResource(event.id, null, listDefinition?.resourceRequirementId))
                {
                    // We do not display the resources if current user does not have access
                    Extensions.hide(binding.resourcesContainer)
                    Extensions.show(binding.resourcesNoItemsContainer)
                    // A logged-out user gets the sign-in message with no details button or
                    // instructions.
                    if (!ESAccountManager.isLoggedIn(ctx)) {
                        binding.resourcesNoItemsMainText.text =
                            getString(R.string.AccessDeniedResourcesNotLoggedIn)
                                .replace(
                                    "[resources]",
                                    EventTerminologyHelper.getResourceName(
                                        ESApp.instance,
                                        EventTerminologyHelper.TerminologyStyle.COLLECTIVE
                                    ).lowercase(Locale.getDefault())
                                )
                        return
                    } else
                    {
                        binding.resourcesNoItemsMainText.text =
                            getString(R.string.AccessDeniedResources)
                                .replace(
                                    "[resources]",
                                    EventTerminologyHelper.getResourceName(
                                        ESApp.instance,
                                        EventTerminologyHelper.TerminologyStyle.COLLECTIVE
                                    ).lowercase(Locale.getDefault())
                                )
                        // Check whether we have a description of where to go to obtain access
                        if (!listDefinition?.resourceAccessInstructions.isNullOrBlank()) {
                            // Display button to allow for more details
                            Extensions.show(binding.resourcesNoItemsDetailsButton)
                            // The details button, in the branding color, shows or hides the
                            // instruction text, which holds the definition's
                            // resourceAccessInstructions.
                            binding.resourcesNoItemsDetailsButton.setTextColor(brandingColor)
                            binding.resourcesNoItemsDetailsButton.setOnClickListener {
                                Extensions.toggleVisibility(binding.resourcesNoItemsDetailsText)
                            }

                            binding.resourcesNoItemsDetailsText.text =
                                listDefinition?.resourceAccessInstructions
                        }
                        // Returns before any rows are built, so a user without access never gets
                        // handout rows.
                        return
                    }
                }
            }
            // Clear old views
            binding.resourcesContainer.removeAllViews()
            // Rows are rebuilt on each load; handouts without a file URL, or with the text "null",
            // are skipped.
            linkedResources.forEach { resource ->
                if (resource.fileUrl == null || resource.fileUrl == "null") return@forEach
                val view = inflater.inflate(
                    R.layout.listitem_related_resource,
                    binding.resourcesContainer,
                    false
                ) as RelativeLayout

                view.findViewById<TextView>(R.id.title).text = resource.name
                val descTxt: TextView = view.findViewById(R.id.description)
                if (resource.aboutContent.isNullOrBlank() || resource.aboutContent == "null") {
                    Extensions.hide(descTxt)
                } else {
                    descTxt.text = resource.aboutContent
                    Extensions.show(descTxt)
                }
                view.findViewById<ImageView>(R.id.disclosure).setImageDrawable(disclosureArrow)

                // Tag with the file URL
                view.isFocusable = true
                // The file URL is stored on the view's tag, so the listener reads it when clicked.
                view.tag = resource.fileUrl
                view.setOnClickListener {
                    try {
                        val url = it.tag as? String
                        var uri: Uri? = null
                        if (url != null) {
                            try {
                                // Default to http when the URL has no scheme
                                uri = if (!url.contains("://")) Uri.parse("http://$url") else Uri.parse(url)
                            } catch (ex: Exception) {
                                Timber.w(ex, "Unable to open resource")
                            }
                        }
                        // A null uri, from an absent tag or a parse failure, shows an error toast
                        // that names the resource in singular terminology.
                        if (uri != null) {
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } else {
                            Extensions.toast(
                                ctx,
                                getString(R.string.ErrorUnableToLoadAsset)
                                    .replace(
                                        "[resource]",
                                        EventTerminologyHelper.getResourceName(
                                            ESApp.instance,
                                            EventTerminologyHelper.TerminologyStyle.SINGULAR
                                        ).lowercase(Locale.getDefault())
                                    ),
                                Toast.LENGTH_LONG
                            )
                        }
                    } catch (ex: Exception) {
                        // startActivity can throw when no app can open the URI; the same error
                        // toast is then shown.
                        Timber.w(ex, "Unable to open resources")
                        Extensions.toast(
                            ctx, getString(R.string.ErrorUnableToLoadAsset)
                                .replace(
                                    "[resource]",
                                    EventTerminologyHelper.getResourceName(
                                        ctx,
                                        EventTerminologyHelper.TerminologyStyle.SINGULAR
                                    ).lowercase(Locale.getDefault())
                                    , true
                                ),
                            Toast.LENGTH_LONG
                        )
                    }
                }
                binding.resourcesContainer.addView(view)
            }

            // The container is shown only after all rows are added, and the no-items container is
            // hidden in case an earlier load showed it.
            Extensions.show(binding.resourcesContainer)
            Extensions.configureDividers(binding.resourcesContainer)
            Extensions.hide(binding.resourcesNoItemsContainer)
        } else {
            Extensions.hide(binding.resourcesHeader)
            Extensions.hide(binding.resourcesContainer)
            Extensions.hide(binding.resourcesNoItemsContainer)
        }
    }

    /** Load the related tenant resources into the resources section according to the current item. */
    private fun loadRelatedTenantResources() {
        // Fail fast if there is no activity
        val activity = lifecycleActivity ?: return

        // Hide this section until we've determined what items to show
        binding.resourcesHeader.hide()
        binding.resourcesContainer.hide()
        binding.resourcesNoItemsContainer.hide()

        // Fail fast if there's no organization
        ESApp.getInstance().selectedOrg ?: return

        // Fail fast if we haven't set any related tenant resources
        if (item?.relatedItemIds.isNullOrBlank()) {
            return
        }

        // Populate the related items lookup if it hasn't been populated yet
        if (!hasPopulatedRelatedItems) {
            // Builds relatedItems when the flag is clear; the lookup decides which related ids
            // count as handouts.
            populateRelatedItemsLookup()
        }

        // Fail fast if there are no related items
        val relatedItemsLookup = relatedItems?.takeIf { it.isNotEmpty() } ?: return

        // Find the resources in the database corresponding to the ids
        // Extract the db ids of the related handouts and load from the database
        val tenantResourceDao = ESApp.getInstance().daoSession.tenantResourceDao
        // Find the active tenant resources, ordered by name
        val provider =
            tenantResourceDao.queryBuilder()
                .where(
                    TenantResourceDao.Properties.Id.`in`(
                        relatedItemsLookup.filterValues { it == "Handout" }.keys,
                    ),
                    TenantResourceDao.Properties.IsActive.eq(true),
                )
                .orderAsc(TenantResourceDao.Properties.Name)
        // Find the related resources
        val resources: List<TenantResource>? = provider.list()
        // Fail fast if there are no resources
        if (resources.isNullOrEmpty()) {
            return
        }

        // Get the layout inflater
        val inflater = lifecycleActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return

        // Show the section
        binding.resourcesHeader.showText(getString(R.string.OrganizationResourcesHeader))
        // The header uses the OrganizationResourcesHeader string rather than event terminology,
        // and no access requirement is checked for these resources.
        binding.resourcesContainer.show()

        // Remove any existing views
        binding.resourcesContainer.removeAllViews()

        // Add each resource to the section
        for (resource in resources) {
            // skip a handout without an asset url
            val url = resource.associatedAssetUrl
            // The asset URL is what gets opened; a blank URL or the text "null" skips the row.
            if (url.isNullOrBlank() || url == "null") {
                continue
            }

            // Inflate the list item
            val listItemView = inflater.inflate(
                R.layout.listitem_related_resource,
                binding.resourcesContainer,
                false,
            )
            val listItem = listItemView as RelativeLayout
            val titleView = listItem.findViewById<TextView>(R.id.title)
            val descriptionView = listItem.findViewById<TextView>(R.id.description)
            val disclosure = listItem.findViewById<ImageView>(R.id.disclosure)

            // Set the title
            titleView.text = resource.name

            // Set the description
            if (!resource.aboutContent.isNullOrBlank() && resource.aboutContent != "null") {
                descriptionView.text = resource.aboutContent
                descriptionView.show()
            } else {
                descriptionView.hide()
            }

            // Style the disclosure
            disclosure.setImageDrawable(disclosureArrow)

            // Make the list item focusable
            listItem.isFocusable = true
            // Add any token to ensure they can access a gateway
            val resourceUrl =
                if (!url.isNullOrEmpty() && url != "null" && resource.isGateway == true) {
                    // Gateway resources get a token appended by Tools.appendGatewayToken before
                    // the URL is stored on the tag, so the token is added when the row is built,
                    // not when it is clicked.
                    Tools.appendGatewayToken(activity, url)
                } else {
                    url
                }
            listItem.tag = resourceUrl
            // Assign the on click listener
            listItem.setOnClickListener { view ->
                // Attempt to open the URL
                try {
                    // Get the resource url
                    val tag = view.tag as String
                    // Attempt to parse the URL to ensure it is valid
                    val uri = try {
                        // Prefix the url with a scheme if it has none
                        Uri.parse(
                            if (tag.startsWith("http")) {
                                tag
                            } else {
                                "http://$tag"
                            },
                        )
                    } catch (e: Exception) {
                        Timber.w(e, "Unable to open handout")
                        null
                    }
                    // If we have a valid uri then display it, else alert the user the url is incorrect
                    if (uri != null) {
                        // Open the asset
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } else {
                        // Fail with an error message
                        lifecycleActivity?.let {
                            it.toast(
                                getString(R.string.ErrorUnableToLoadAsset).replace(
                                    "[resource]",
                                    EventTerminologyHelper
                                        .getResourceName(
                                            ESApp.getInstance(),
                                            EventTerminologyHelper.TerminologyStyle.SINGULAR,
                                        )!!
                                        .lowercase(Locale.getDefault()),
                                ),
                                Toast.LENGTH_LONG,
                            )
                        }
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Unable to open handout")
                    // Fail with an error message
                    lifecycleActivity?.let {
                        it.toast(
                            getString(R.string.ErrorUnableToLoadAsset).replace(
                                "[resource]",
                                EventTerminologyHelper
                                    .getResourceName(
                                        ESApp.getInstance(),
                                        EventTerminologyHelper.TerminologyStyle.SINGULAR,
                                    )!!
                                    .lowercase(Locale.getDefault()),
                            ),
                            Toast.LENGTH_LONG,
                        )
                    }
                }
            }

            // Add the item to the view
            binding.resourcesContainer.addView(listItem)
        }

        // Add dividers to the list items
        binding.resourcesContainer.configureDividers()
    }

    /**
     * Builds the related sessions section. It loads the active sessions whose ids are typed
     * "Session", ordered by start time. Each row gets a selection toggle, a lock, a time range in
     * the item's zone, its location, a featured label and any parent or child relationship text.
     * Role-restricted sessions may be locked or left out, and parent rows count how many of their
     * visible child sessions the user has selected.
     */
    private fun loadRelatedSessions() {
        val activity = lifecycleActivity ?: return
        Extensions.hide(binding.sessionsHeader)
        Extensions.hide(binding.sessionsItemsContainer)

        // Requires a selected event; its id scopes the parent-name query, and it supplies fallback
        // locked-item instructions.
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
        val inflaterServ = lifecycleActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
        inflater = inflaterServ
        // The header first takes the related-sessions string with [Sessions] replaced by
        // terminology. The schedule menu item's title then replaces it, if that menu item exists
        // for the event.
        val replacementText = resources.getString(R.string.RelatedSessionsHeader)
        Extensions.showText(binding.sessionsHeader, replacementText
                .replace("[Sessions]", EventTerminologyHelper.getSessionName(ESApp.instance,
                        EventTerminologyHelper.TerminologyStyle.COLLECTIVE)))
        Extensions.show(binding.sessionsItemsContainer)
        // Old rows are removed so that repeated loads do not stack duplicates.
        binding.sessionsItemsContainer.removeAllViews()
        // Want to get the updated menu title for the schedule item
        val tmpItem: NavMenuItem? = ESApp.instance.daoSession.navMenuItemDao.queryBuilder()
                .where(NavMenuItemDao.Properties.EventId.eq(ESApp.instance.selectedEvent?.id ?: 0),
                        NavMenuItemDao.Properties.Href.eq("screen://schedule"))
                .unique()
        if (null != tmpItem) {
            val tmpText = tmpItem.title
            binding.sessionsHeader.setText(tmpText)
        }
        //Set up the date and time formats in the event's time zone
        val dfTime = SimpleDateFormat("EEE d MMM", Locale.getDefault())
        val dfDate = SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault())
        // The SHORT time instance follows the device locale; its zone is set below together with
        // the date formatters.
        val tfTime = DateFormat.getTimeInstance(DateFormat.SHORT)
        // Session times use the same zone as the item's primary date line: the override if one is
        // set, otherwise the event or list default.
        var tz = overrideTimeZone
        if (tz == null) tz = defaultTimeZone
        Timber.v("Time zone for related sessions: " + tz!!.displayName)
        dfTime.timeZone = tz
        dfDate.timeZone = tz
        tfTime.timeZone = tz
        // dfDayOfWeek is a shared field, so its zone must be reassigned on every call to match the
        // other formatters.
        dfDayOfWeek.timeZone = tz
        //Grab parent session names in one query
        val parentSessionNames = LongSparseArray<String?>()
        // Parent names are fetched in one query for all parents rather than one query per row;
        // sessions with a null parent id are left out of the set.
        val parentSessionIds = allRelatedSessions.mapNotNull { it.parentSessionId }.toHashSet()
        ESApp.instance.daoSession.sessionDao.queryBuilder()
                .where(SessionDao.Properties.EventId.eq(selectedEvent.id),
                        SessionDao.Properties.IsActive.eq(true),
                        SessionDao.Properties.Id.`in`(parentSessionIds))
                .list()
                .map { s -> Pair(s.id, s.name) }
                .forEach { (key, value) -> parentSessionNames.put(key, value) }

        //Collect featured items
        val featuredSessions = getFeaturedSessions(allRelatedSessions)
        // Each row is built inside its own try, so a failure on one session is logged and the
        // remaining rows are still added.
        for (currentSession in allRelatedSessions) {
            try {
                //Work out whether the session is listed and whether the user may open it
                var hasAccess = true
                var isVisible = true
                // Restrictions apply only when visibility is set to something other than Visible
                // (case ignored) and access requirements are present; otherwise the session is
                // open and listed.
                if (!currentSession.visibility.isNullOrBlank()
                        && !currentSession.visibility.equals(VISIBILITY_VISIBLE, ignoreCase = true)
                        && !currentSession.accessRequirements.isNullOrBlank()) {
                    try {
                        val requiredRoles = JSONArray(currentSession.accessRequirements)
                        // Example: requirements ["Speaker"] for a user whose roles are {Attendee}.
                        // Visibility "Hidden" skips the row, and any other value lists it as
                        // locked. A user holding Speaker gets it listed and open.
                        if (requiredRoles.length() > 0) {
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
                        // If the requirements are not a valid JSON array, the error is logged and
                        // the session stays open and listed.
                        Timber.e(e, "Failed to check user roles against restricted item " + currentSession
                                        .name)
                    }
                }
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
                // The row click receives hasAccess as computed for this session, so locked
                // sessions open the access-denied screen instead of their details.
                inflatedView.isFocusable = true

                //Add info to item where it will be needed
                inflatedView.setTag(R.id.scheduleListItemId, currentSession.id)

                //Assign click handler to row to go to the session
                inflatedView.setOnClickListener { onRelatedSessionClick(hasAccess, currentSession, selectedEvent) }
                //Set schedule item name
                val itemName = currentSession.name
                var isParent = false
                //Set image for toggle
                if (PARENT == currentSession.relationshipType) {
                    isParent = true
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
                // The lock is shown exactly when hasAccess is false.
                Extensions.showIfNot(locked, hasAccess)
                //Tags for fancy UI interaction
                sessionToggle.setTag(R.id.scheduleListItemId, currentSession.id)
                // The tag holds the interest level, 0 when null, which the toggle handlers read;
                // only 1 counts as selected.
                sessionToggle.setTag(R.id.scheduleListItemIsSelected, currentSession.interestLevel ?: 0)
                // Parent toggles go through a confirmation dialog because they also change the
                // child sessions; other sessions toggle directly.
                if (PARENT == currentSession.relationshipType) {
                    sessionToggle.setOnClickListener { onSessionSelectionClick(this@CustomContentDetailFragment, itemName, it!!) }
                } else sessionToggle.setOnClickListener { toggleSessionSelection(this@CustomContentDetailFragment, it!!) }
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
                    // The label text is the name of the session's first featured tag, and both its
                    // background and its text take the branding color.
                    Extensions.show(featuredLabel)
                    featuredLabel.text = featuredSessions[currentSession.id]
                    featuredLabel.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                    featuredLabel.setTextColor(brandingColor)
                } else Extensions.hide(featuredLabel)
                //Setting the relationship label
                if (isParent) {
                    // Parents show the collective sub-session name in the branding color. Children
                    // show their parent's name in the ParentSessionIdentifier text, in the
                    // secondary text color, but only when that name was found.
                    Extensions.showText(relationshipText, childSessionsLabel)
                    relationshipText.setTextColor(brandingColor)
                } else if (CHILD == currentSession.relationshipType) {
                    val parentSessionId = currentSession.parentSessionId
                    val parentSessionName = parentSessionNames[parentSessionId]
                    if (!parentSessionName.isNullOrBlank()) {
                        Extensions.showText(relationshipText, resources
                                .getString(R.string.ParentSessionIdentifier)
                                .replace("[parentSessionName]", parentSessionName))
                        relationshipText.setTextColor(ContextCompat.getColor(activity, R.color.MaterialSecondaryTextColor))
                    }
                }
                //If the related session has child session(s), they should be identified and displayed
                if (isParent) {
                    // Binds the placeholder to this parent and lists its active children, dropping
                    // those hidden for the user's roles. For example, 5 visible children, 2 of
                    // them at interest level 1, fill the counts with 2 and 5.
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
        // Dividers are configured once, after every row has been added or skipped.
        Extensions.configureDividers(binding.sessionsItemsContainer)
    }

    // Opens the related session, or explains why it is locked when the user has no access to it.
    private fun onRelatedSessionClick(canAccess: Boolean, session: Session, event: Event) {
        try {
            if (canAccess) {
                // Only reached when the user has access; the session id is passed to
                // SessionDetailActivity.
                openSessionDetails(session.id)
            } else {
                val lockedItemInstructions =
                    if (!session.lockedItemInstructions.isNullOrBlank()) session.lockedItemInstructions else event.lockedItemInstructions
                openAccessDeniedUI(session.name, lockedItemInstructions)
            }
        } catch (e: Exception) {
            Timber.w(e, "Unable to open session")
            val activity = lifecycleActivity
            if (activity != null) {
                // The error toast uses the singular resource term inside the
                // ErrorUnableToLoadAsset text.
                val resourceName = EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.SINGULAR)
                    .toLowerCase(Locale.getDefault())
                val message = getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", resourceName, false)
                activity.toast(message, Toast.LENGTH_LONG)
            }
        }
    }

    // Asks for confirmation before changing the selection of a parent session together with its child sessions.
    private fun onSessionSelectionClick(customContentDetailFragment: CustomContentDetailFragment, preSelectedSessionName: String, view: View) {
        // Without an activity no dialog can be shown, so the tap is ignored.
        val activity = getLifecycleActivity() ?: return
        try {
            // Tag reads are hard casts; a view without these tags throws, and the tap is only
            // logged.
            val preSelectedSessionId = view.getTag(R.id.scheduleListItemId) as Long
            val preSelectedInterestLevel = view.getTag(R.id.scheduleListItemIsSelected) as Int
            // Only 1 becomes 0; every other level becomes 1, as the toggle below maps it.
            val newSelectionState = if (preSelectedInterestLevel == 1) 0 else 1
            var message: String
            if (preSelectedInterestLevel == 1) {
                // Message and positive button follow the current state: a selected parent offers
                // Remove, any other offers Add, and [sub-sessions] and [parentSessionName] are
                // filled in.
                message = customContentDetailFragment.resources.getString(R.string.RemoveChildSessions)
            } else {
                message = customContentDetailFragment.resources.getString(R.string.AddChildSessions)
            }
            message = message.replace("[sub-sessions]", customContentDetailFragment.childSessionsLabel, false)
            message = message.replace("[parentSessionName]", preSelectedSessionName, false)

            var positiveButtonLabelResId = R.string.Add
            if (preSelectedInterestLevel == 1) {
                positiveButtonLabelResId = R.string.Remove
            }

            val imageView = view as ImageView
            val dialog = AlertDialog.Builder(activity).apply {
                setMessage(message)
                setNegativeButton(R.string.Cancel) { di, i -> onRelatedSessionCancel(di, i) }
                // On confirm, the parent and its visible children are updated together, the icon
                // and tag follow, and loadDetails redraws the view so the child counts change.
                setPositiveButton(positiveButtonLabelResId) { _, _ ->
                    customContentDetailFragment.updateSessionSelection(preSelectedSessionId, newSelectionState)
                    customContentDetailFragment.updateChildSessionSelections(preSelectedSessionId, newSelectionState)
                    imageView.setImageDrawable(if (newSelectionState == 1) customContentDetailFragment.parentSessionSelected else customContentDetailFragment.parentSessionUnselected)
                    imageView.setTag(R.id.scheduleListItemIsSelected, newSelectionState)
                    imageView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    customContentDetailFragment.loadDetails()
                }
            }.create()

            dialog.show()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to update session selection")
        }

    }

    // Cancelling the parent-session dialog leaves the selection, its icon and its tag as they were; it only closes the dialog.
    private fun onRelatedSessionCancel(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Flips a non-parent session's selection: 1 becomes 0, and any other level becomes 1. The
     * change is persisted through updateSessionSelection, then the icon and tag are updated and
     * the whole view is reloaded.
     */
    private fun toggleSessionSelection(customContentDetailFragment: CustomContentDetailFragment, view: View) {
        try {
            val sessionId = view.getTag(R.id.scheduleListItemId) as Long
            val preSelectedInterestLevel = view.getTag(R.id.scheduleListItemIsSelected) as Int
            val newSelectionState = if (preSelectedInterestLevel == 1) 0 else 1
            customContentDetailFragment.updateSessionSelection(sessionId, newSelectionState)
            val imageView = view as ImageView
            imageView.setImageDrawable(if (newSelectionState == 1) customContentDetailFragment.sessionSelected else customContentDetailFragment.sessionUnselected)
            imageView.setTag(R.id.scheduleListItemIsSelected, newSelectionState)
            imageView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // Reloading rebuilds every related section, so the tapped row is replaced by a freshly
            // built one.
            customContentDetailFragment.loadDetails()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to update session selection")
        }
    }

    /**
     * Builds the related speakers section from ids typed "Speaker". It shows active speakers with
     * avatar, name, title and company, and each row opens that speaker's details.
     */
    private fun loadRelatedSpeakers() {
        binding.speakersHeader.hide()
        binding.speakersItemsContainer.hide()

        if (ESApp.instance.selectedEvent == null) {
            return
        }

        if (item?.relatedItemIds.isNullOrBlank()) {
            return
        }

        if (!this.hasPopulatedRelatedItems)
            this.populateRelatedItemsLookup()

        if (relatedItems.isNullOrEmpty())
            return

        val speakerQueryResults = ESApp.instance.daoSession.speakerDao
            .queryBuilder()
            .where(SpeakerDao.Properties.Id.`in`(relatedItems?.filterValues { it == "Speaker" }?.keys?.toList()),
                SpeakerDao.Properties.IsActive.eq(true)
            )
            .list()

        // The section stays hidden when no active speaker matches.
        if (speakerQueryResults.any()) {
            val inflater =
                lifecycleActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
                    ?: return

            var speakersHeaderText = resources.getString(R.string.RelatedSpeakersHeader)
            speakersHeaderText = speakersHeaderText.replace(
                "[Speakers]",
                EventTerminologyHelper.getSpeakerName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE)
            )
            binding.speakersHeader.showText(speakersHeaderText)
            binding.speakersItemsContainer.show()

            // Old rows are removed so that repeated loads do not stack duplicates.
            binding.speakersItemsContainer.removeAllViews()

            val header = ESApp.instance.daoSession.navMenuItemDao.queryBuilder()
                .where(NavMenuItemDao.Properties.EventId.eq(ESApp.instance.selectedEvent?.id ?: 0),
                    NavMenuItemDao.Properties.Href.eq("screen://speakers"))
                .unique()

            if (header != null) {
                // The speakers menu item's title, when the event has one, replaces the
                // terminology-based header.
                binding.speakersHeader.text = header.title
            }

            for (relatedSpeaker in speakerQueryResults) {
                try {
                    val itemView = inflater.inflate(R.layout.listitem_related_speaker, binding.speakersItemsContainer as ViewGroup?, false) as RelativeLayout?
                    val listItemSpeakerPhoto = itemView!!.findViewById<AvatarLayout>(R.id.photo)
                    val listItemSpeakerName = itemView.findViewById<TextView>(R.id.name)
                    val listItemSpeakerTitle = itemView.findViewById<TextView>(R.id.title)
                    val listItemSpeakerCompany = itemView.findViewById<TextView>(R.id.company)
                    val listItemDisclosure = itemView.findViewById<ImageView>(R.id.disclosure)
                    // The avatar receives the photo URL, the first and last names and
                    // brandingColor.
                    listItemSpeakerPhoto.setAvatar(relatedSpeaker.photoUrl, relatedSpeaker.firstName, relatedSpeaker.lastName, brandingColor)
                    // A blank or "null" name falls back to the first name and last name joined by
                    // a space.
                    listItemSpeakerName.text = if (relatedSpeaker.name.isNullOrBlank() || relatedSpeaker.name == "null") "${relatedSpeaker.firstName} ${relatedSpeaker.lastName}" else relatedSpeaker.name
                    if (relatedSpeaker.title.isNullOrBlank() || relatedSpeaker.title == "null") {
                        listItemSpeakerTitle.hide()
                    } else {
                        listItemSpeakerTitle.text = relatedSpeaker.title
                        listItemSpeakerTitle.show()
                    }
                    if (relatedSpeaker.company.isNullOrBlank() || relatedSpeaker.company == "null") {
                        listItemSpeakerCompany.hide()
                    } else {
                        listItemSpeakerCompany.text = relatedSpeaker.company
                        listItemSpeakerCompany.show()
                    }
                    listItemDisclosure.setImageDrawable(disclosureArrow)
                    itemView.isFocusable = true
                    // The listener reads the id tag set just below, which is in place before any
                    // click can happen.
                    itemView.setOnClickListener {
                        (it.getTag(R.id.itemId) as? Long)?.let { speakerId -> openSpeakerDetails(speakerId) }
                    }
                    itemView.setTag(R.id.itemId, relatedSpeaker.id)
                    binding.speakersItemsContainer.addView(itemView)
                } catch (e: Exception) {
                    Timber.e(e, "Failed to add related speaker")
                }
            }
            binding.speakersItemsContainer.configureDividers()
        }
    }

    // Load related exhibitors.
    private fun loadRelatedExhibitors() {
        // Initially hide the related exhibitors header and list container.
        binding.exhibitorsHeader.hide()
        binding.exhibitorsItemsContainer.hide()

        // Abort if no event is selected.
        if (ESApp.instance.selectedEvent == null) {
            return
        }

        // If no related item ids then abort.
        if (item?.relatedItemIds.isNullOrBlank()) {
            return
        }

        // Populate related items lookup.
        if (!hasPopulatedRelatedItems) {
            populateRelatedItemsLookup()
        }

        // If no related items then abort.
        if (relatedItems.isNullOrEmpty()) {
            return
        }

        // Only active exhibitors among the ids typed "Exhibitor" are loaded.
        val exhibitors = ESApp.instance.daoSession.exhibitorDao
            .queryBuilder()
            .where(
                ExhibitorDao.Properties.Id.`in`(
                    relatedItems!!.filterValues { it == "Exhibitor" }.keys
                ),
                ExhibitorDao.Properties.IsActive.eq(true)
            )
            .list()

        // If there are no exhibitors in the results then abort.
        if (exhibitors.isNullOrEmpty()) {
            return
        }

        // Uses the fragment's activity, rather than lifecycleActivity, to get the inflater;
        // without one the section stays hidden.
        val layoutInflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        if (layoutInflater == null) {
            return
        }

        // Determine list name based on event terminology.
        val exhibitorsHeaderText = getString(R.string.RelatedExhibitorsHeader)
            .replace(
                "[Exhibitors]",
                EventTerminologyHelper.getExhibitorName(
                    ESApp.instance,
                    EventTerminologyHelper.TerminologyStyle.COLLECTIVE
                )
            )

        // Show the related exhibitors header and the container for related exhibitor list items.
        binding.exhibitorsHeader.showText(exhibitorsHeaderText)
        binding.exhibitorsItemsContainer.show()
        // Old rows are removed so that repeated loads do not stack duplicates.
        binding.exhibitorsItemsContainer.removeAllViews()

        // If menu item name available, use that.
        val navMenuItem =
            ESApp.instance.daoSession.navMenuItemDao.queryBuilder()
                .where(
                    NavMenuItemDao.Properties.EventId.eq(
                        ESApp.instance.selectedEvent?.id ?: 0
                    ),
                    NavMenuItemDao.Properties.Href.eq("screen://exhibitors")
                )
                .unique()
        if (navMenuItem != null) {
            // The exhibitors menu item's title, when the event has one, replaces the
            // terminology-based header.
            binding.exhibitorsHeader.text = navMenuItem.title
        }

        val featuredExhibitors = getFeaturedExhibitors(exhibitors)
        for (e in exhibitors) {
            try {
                val relatedExhibitorListItem = layoutInflater.inflate(
                    R.layout.listitem_related_exhibitor,
                    binding.exhibitorsItemsContainer,
                    false
                ) as RelativeLayout

                val exhibitorToggle =
                    relatedExhibitorListItem.findViewById<ImageView>(R.id.exhibitorToggle)
                val exhibitorName =
                    relatedExhibitorListItem.findViewById<TextView>(R.id.exhibitorName)
                val exhibitorDetails =
                    relatedExhibitorListItem.findViewById<TextView>(R.id.exhibitorDetails)
                val featuredTextView = relatedExhibitorListItem.findViewById<TextView>(R.id.featured)

                // Interest level 1 shows selected, 2 shows visited, and anything else, including
                // null, shows unselected.
                exhibitorToggle.setImageDrawable(
                    when (e.interestLevel) {
                        1 -> exhibitorSelected
                        2 -> exhibitorVisited
                        else -> exhibitorUnselected
                    }
                )
                exhibitorToggle.setTag(R.id.exhibitorListItemExhibitorId, e.id)
                exhibitorToggle.setTag(R.id.exhibitorListItemInterestLevel, e.interestLevel ?: 0)
                exhibitorToggle.setOnClickListener { view ->
                    try {
                        val exhibitorId = view.getTag(R.id.exhibitorListItemExhibitorId) as Long
                        val currentInterestLevel = view.getTag(R.id.exhibitorListItemInterestLevel) as? Int ?: 0

                        // Increment interest level or reset to 0
                        val newInterestLevel =
                            if (currentInterestLevel in 0..1) currentInterestLevel + 1 else 0

                        // Taps cycle 0 to 1 to 2 and back to 0, and any level outside 0..1, such
                        // as 2 or an unexpected 5, resets to 0. The new level is persisted before
                        // the icon changes, and the view is not reloaded afterwards.
                        updateExhibitorSelection(exhibitorId, newInterestLevel)

                        // Update toggle
                        when (newInterestLevel) {
                            1 -> (view as? ImageView)?.setImageDrawable(exhibitorSelected)
                            2 -> (view as? ImageView)?.setImageDrawable(exhibitorVisited)
                            else -> (view as? ImageView)?.setImageDrawable(exhibitorUnselected)
                        }

                        // Update the interest level on the view.
                        view.setTag(R.id.exhibitorListItemInterestLevel, newInterestLevel)

                        // Provide haptic feedback
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    } catch (e: Exception) {
                        Timber.e(e, "Exception caught while attempting to update exhibitor selection")
                    }
                }

                exhibitorName.text = e.name
                // Example: ExhibitorBooth has [Booth] replaced by the event's booth term and
                // [boothNumber] by the booth value. Without a booth, the details text is made
                // invisible.
                if (!e.booth.isNullOrBlank() && e.booth != "null") {
                    // Determine booth label based on event terminology.
                    val boothLabel = getString(R.string.ExhibitorBooth)
                        .replace(
                            "[Booth]",
                            EventTerminologyHelper.getExhibitorPropertyBooth(ESApp.instance)
                        )
                    exhibitorDetails.text =
                        boothLabel.replace("[boothNumber]", e.booth)
                    exhibitorDetails.show()
                } else {
                    exhibitorDetails.makeInvisible()
                }

                // The name of a featured tag has precedence. Otherwise the exhibitor's isFeatured
                // flag shows a fixed label when true, and the label is hidden when the flag is
                // false or null.
                if (featuredExhibitors.containsKey(e.id)) {
                    featuredTextView.show()
                    featuredTextView.text = featuredExhibitors[e.id]
                    featuredTextView.background.setColorFilter(
                        brandingColor, PorterDuff.Mode.SRC_ATOP
                    )
                    featuredTextView.setTextColor(brandingColor)
                } else if (e.isFeatured != null) {
                    if (e.isFeatured) {
                        featuredTextView.setText(R.string.ExhibitorOldFeaturedLabel)
                        featuredTextView.show()
                    } else {
                        featuredTextView.hide()
                    }
                } else {
                    featuredTextView.hide()
                }

                relatedExhibitorListItem.isFocusable = true
                relatedExhibitorListItem.setOnClickListener { view ->
                    val itemId = view.getTag(R.id.itemId) as? Long
                    if (itemId != null) {
                        openExhibitorDetails(itemId)
                    }
                }

                // The row listener reads this id tag to open the exhibitor details.
                relatedExhibitorListItem.setTag(R.id.itemId, e.id)

                binding.exhibitorsItemsContainer.addView(relatedExhibitorListItem)
            } catch (e: Exception) {
                Timber.e(e, "Failed to add related exhibitor")
            }
        }

        binding.exhibitorsItemsContainer.configureDividers()
    }

    /**
     * Load related custom items
     */
    private fun loadRelatedCustomItems() {
        // If no related custom list item ids then abort.
        if (item?.relatedItemIds.isNullOrBlank()) {
            return
        }

        // Populate related items lookup.
        if (!hasPopulatedRelatedItems) {
            populateRelatedItemsLookup()
        }

        // If no related items then abort.
        if (relatedItems.isNullOrEmpty()) {
            return
        }

        // Fetch related custom list item ids.
        val relatedCustomIds = relatedItems!!.filterValues { it == "Custom" }.keys.toList()

        // Rendering is left to the superclass, which receives the container, the ids typed
        // "Custom" and the type name.
        super.loadRelatedCustomItems(binding.customItemsContainer, relatedCustomIds, "Custom")
    }

    /**
     * Builds relatedItems, mapping each related id to a type name. Ids already in the
     * EventItemType cache table keep their stored type. Every other id is probed by counting
     * matching rows: sessions, speakers and exhibitors only when an event is selected, then custom
     * list items, then tenant resources only when an organization is selected. The first match
     * wins. New findings are written back to the cache so later lookups can skip the probing.
     */
    private fun populateRelatedItemsLookup() {
        try {
            // Get the item and its related item IDs
            val item = item
            val relatedItemIdStrings = item?.relatedItemIds?.split("|")
            // Non-numeric parts are dropped, so "12|abc|34" gives [12, 34]. An empty result stores
            // an empty map and sets the flag.
            val relatedItemIds = relatedItemIdStrings?.mapNotNull { it.toLongOrNull() }
            
            if (relatedItemIds.isNullOrEmpty()) {
                relatedItems = HashMap()
                hasPopulatedRelatedItems = true
                return
            }
            
            // Query EventItemType table for these IDs
            val eventItemTypeDao = ESApp.getInstance().daoSession.eventItemTypeDao
            val cachedTypes = eventItemTypeDao.queryBuilder()
                .where(EventItemTypeDao.Properties.ItemId.`in`(relatedItemIds))
                .list()
            
            // Find which IDs we haven't cached yet
            val cachedIds = cachedTypes.map { it.itemId }.toSet()
            // Example: ids [12, 34, 56] with only 12 in the cache probe just 34 and 56.
            val uncachedIds = relatedItemIds.filter { it !in cachedIds }

            // Build the relatedItems map with cached values
            relatedItems = HashMap()
            for (type in cachedTypes) {
                relatedItems?.put(type.itemId, type.itemType)
            }
            
            // If we have uncached IDs, query each table individually to find them
            if (uncachedIds.isNotEmpty()) {
                val newTypes = ArrayList<EventItemType>()
                
                val daoSession = ESApp.getInstance().daoSession
                // Count queries are built once with placeholder id 0 and bound again for each id,
                // instead of building a new query per lookup.
                val sessionCountQuery = daoSession.sessionDao.queryBuilder()
                    .where(SessionDao.Properties.Id.eq(0)).buildCount()
                val speakerCountQuery = daoSession.speakerDao.queryBuilder()
                    .where(SpeakerDao.Properties.Id.eq(0)).buildCount()
                val exhibitorCountQuery = daoSession.exhibitorDao.queryBuilder()
                    .where(ExhibitorDao.Properties.Id.eq(0)).buildCount()
                val customItemCountQuery = daoSession.customListItemDao.queryBuilder()
                    .where(CustomListItemDao.Properties.Id.eq(0)).buildCount()
                val handoutCountQuery = daoSession.tenantResourceDao.queryBuilder()
                    .where(TenantResourceDao.Properties.Id.eq(0)).buildCount()

                for (itemId in uncachedIds) {
                    var found = false
                    
                    // Try Session (only if in event context)
                    if (ESApp.getInstance().selectedEvent != null) {
                        sessionCountQuery.setParameter(0, itemId)
                        if (sessionCountQuery.count() > 0) {
                            newTypes.add(EventItemType(itemId, "Session"))
                            relatedItems?.put(itemId, "Session")
                            found = true
                        }
                        
                        // Try Speaker
                        if (!found) {
                            speakerCountQuery.setParameter(0, itemId)
                            if (speakerCountQuery.count() > 0) {
                                newTypes.add(EventItemType(itemId, "Speaker"))
                                relatedItems?.put(itemId, "Speaker")
                                found = true
                            }
                        }
                        
                        // Try Exhibitor
                        if (!found) {
                            exhibitorCountQuery.setParameter(0, itemId)
                            if (exhibitorCountQuery.count() > 0) {
                                newTypes.add(EventItemType(itemId, "Exhibitor"))
                                relatedItems?.put(itemId, "Exhibitor")
                                found = true
                            }
                        }
                    }
                    
                    // Try CustomListItem
                    if (!found) {
                        customItemCountQuery.setParameter(0, itemId)
                        if (customItemCountQuery.count() > 0) {
                            newTypes.add(EventItemType(itemId, "Custom"))
                            relatedItems?.put(itemId, "Custom")
                            found = true
                        }
                    }

                    // Try Handout (TenantResource)
                    if (ESApp.getInstance().selectedOrg != null && !found) {
                        // Handout is checked last and only for ids not yet matched. An id found in
                        // no table gets no entry and is not cached, so it is probed again on the
                        // next lookup.
                        handoutCountQuery.setParameter(0, itemId)
                        if (handoutCountQuery.count() > 0) {
                            newTypes.add(EventItemType(itemId, "Handout"))
                            relatedItems?.put(itemId, "Handout")
                        }
                    }
                }
                
                // Bulk insert the newly found types for caching
                if (newTypes.isNotEmpty()) {
                    // All newly found types are written in a single transaction.
                    eventItemTypeDao.insertOrReplaceInTx(newTypes)
                }
            }
        } catch (e: Exception) {
            // A failure leaves relatedItems as far as it was built, or unchanged if the cache
            // query failed first, and the flag is not changed here.
            Timber.e(e, "Failed to populate related items lookup table")
        }
    }

    /**
     * Does nothing without an activity; otherwise it starts SessionDetailActivity with the id as a
     * Serializable extra under SessionID.
     */
    private fun openSessionDetails(sessionId: Long?) {
        if (lifecycleActivity == null) {
            return
        }

        startActivity(Intent(lifecycleActivity, SessionDetailActivity::class.java)
            .putExtra("SessionID", sessionId as Serializable?)
        )
    }

    /**
     * Same pattern as openSessionDetails, starting SpeakerDetailActivity with the SpeakerID extra.
     */
    private fun openSpeakerDetails(speakerId: Long?) {
        if (lifecycleActivity == null) {
            return
        }

        startActivity(Intent(lifecycleActivity, SpeakerDetailActivity::class.java)
            .putExtra("SpeakerID", speakerId as Serializable?)
        )
    }

    /**
     * Same pattern as openSessionDetails, starting ExhibitorDetailActivity with the ExhibitorID
     * extra.
     */
    private fun openExhibitorDetails(exhibitorId: Long?) {
        if (lifecycleActivity == null) {
            return
        }

        startActivity(Intent(lifecycleActivity, ExhibitorDetailActivity::class.java)
            .putExtra("ExhibitorID", exhibitorId as Serializable?)
        )
    }

    /**
     * Maps each session id to the name of its first tag whose group role is "featured". Sessions
     * without such a tag are absent from the map, and tags not found in the database are skipped.
     */
    private fun getFeaturedSessions(sessions: List<Session>): MutableMap<Long, String> {
        val featured: MutableMap<Long, String> = HashMap()
        val tagDao = ESApp.getInstance().daoSession.tagDao
        for (session in sessions) {
            for (junction in session.tags) {
                val tag = tagDao.load(junction.tagId) ?: continue
                try {
                    // Each tag's group lookup is guarded, so one bad tag is logged without
                    // stopping the scan of the remaining tags.
                    val tagGroup = tag.getTagGroup()
                    if (tagGroup != null && tagGroup.role != null && tagGroup.role == "featured") {
                        featured[session.id] = tag.name
                        break
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Unable to check tag featured status")
                }
            }
        }
        return featured
    }

    /**
     * Same rule as getFeaturedSessions, applied to the exhibitors' tags.
     */
    private fun getFeaturedExhibitors(exhibitors: List<Exhibitor>): MutableMap<Long, String> {
        val featured: MutableMap<Long, String> = HashMap()
        val tagDao = ESApp.getInstance().daoSession.tagDao
        for (exhibitor in exhibitors) {
            for (junction in exhibitor.tags) {
                val tag = tagDao.load(junction.tagId) ?: continue
                try {
                    val tagGroup = tag.getTagGroup()
                    if (tagGroup != null && tagGroup.role != null && tagGroup.role == "featured") {
                        featured[exhibitor.id] = tag.name
                        break
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Unable to check tag featured status")
                }
            }
        }
        return featured
    }

    private fun updateSessionSelection(sessionId: Long, flag: Int) {
        // Does nothing without a selected event; ESApp.updateSessionFlag receives the session id,
        // event id and flag.
        val event = ESApp.getInstance().selectedEvent ?: return
        ESApp.getInstance().updateSessionFlag(sessionId, event.id, flag)
    }

    /**
     * Applies the parent's new flag to its active child sessions that are visible for the user's
     * roles, in one bulk update that also receives the parent id.
     */
    private fun updateChildSessionSelections(parentSessionId: Long, flag: Int) {
        val event = ESApp.getInstance().selectedEvent ?: return

        // Get sessions and filter here, instead of using DAO.  That way we can use role-specific hide methods.
        val daoSession = ESApp.getInstance().daoSession
        val childSessions = daoSession.sessionDao.queryBuilder()
            .where(SessionDao.Properties.ParentSessionId.eq(parentSessionId),
                SessionDao.Properties.IsActive.eq(true))
            .list()
        val filteredSessions = Tools.removeHidden(childSessions, userRoles)
        ESApp.getInstance().bulkUpdateSessionFlags(filteredSessions, parentSessionId, event.id, flag)
    }

    private fun updateExhibitorSelection(exhibitorId: Long, flag: Int) {
        // Does nothing without a selected event; ESApp.updateExhibitorFlag receives the exhibitor
        // id, event id and flag.
        val event = ESApp.getInstance().selectedEvent ?: return
        ESApp.getInstance().updateExhibitorFlag(exhibitorId, event.id, flag)
    }

    private fun updateMenuItems() {
        // Before the menu exists this is a no-op; the calendar entry is shown only when the item
        // has a start time.
        if (menu == null) return

        val menuItem = menu!!.findItem(R.id.addToCalendar)
        if (menuItem != null) {
            menuItem.showIf(item?.startTime != null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.custom_list_item_detail, menu)
        // Keeps the menu so updateMenuItems can run again after later loads.
        this.menu = menu
        updateMenuItems()
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.shareAsText) {
            // A null format makes shareText ask the user for one first.
            shareText(null)
            return true
        }

        if (menuItem.itemId == R.id.addToCalendar) {
            shareCalendarEvent()
            return true
        }

        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Shares the item as HTML or plain text. Called with null, it first shows ShareFormatDialog,
     * whose positive button re-enters with HTML and whose negative button re-enters with plain
     * text. With a format, it exports the item with dates in the event's zone, logs sharing
     * analytics and opens a chooser.
     */
    private fun shareText(textFormat: TextFormat?) {
        val activity = lifecycleActivity ?: return
        val item = item ?: return

        if (textFormat == null) {
            /* If we don't have a format yet, allow the user to choose one, then
             * call back into this method. */
            if (fragmentManager == null) {
                // Without a fragment manager the dialog cannot be shown, so an export error toast
                // appears instead.
                lifecycleActivity?.toast(R.string.ErrorFailedToExport)
                return
            }

            val dialog = ShareFormatDialog()
            dialog.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    shareText(TextFormat.HTML)
                    dialog.dismiss()
                }

                override fun onNegativeActionSelected() {
                    shareText(TextFormat.PLAINTEXT)
                    dialog.dismiss()
                }

                override fun onNeutralActionSelected() {
                    /* Intentionally empty */
                }
            })
            fragmentManager?.let { dialog.show(it, "YesNoDialogFragment") }
            return
        }

        // FULL dates and SHORT times use the device zone, unless the selected event has its own
        // zone.
        val dateFormat = DateFormat.getDateInstance(DateFormat.FULL)
        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        run {
            // When both an event and an organization are selected, the share is logged once for
            // each.
            val currentEvent = ESApp.getInstance().selectedEvent
            if (currentEvent != null) {
                if (currentEvent.timeZone != null) {
                    dateFormat.timeZone = currentEvent.timeZone
                    timeFormat.timeZone = currentEvent.timeZone
                }

                Analytics.logEvent_shared_content(null, currentEvent, "Custom", "summary")
            }

            val currentOrg = ESApp.getInstance().selectedOrg
            if (currentOrg != null) {
                Analytics.logEvent_shared_content(currentOrg, null, "Custom", "summary")
            }
        }

        // The same format decides the exporter's output and the MIME type, text/html or
        // text/plain.
        val out = CustomListItemExporter(activity).export(item, textFormat, null, dateFormat, timeFormat).toString()
        val sendIntent = Intent()
        sendIntent.setAction(Intent.ACTION_SEND)
        if (textFormat == TextFormat.HTML) {
            sendIntent.setType("text/html")
        }
        else {
            sendIntent.setType("text/plain")
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, out)
        startActivity(Intent.createChooser(sendIntent, getString(R.string.MenuItemShareAsSummary)))
    }

    /**
     * Exports the item as a calendar share intent, logs analytics for the selected event and
     * organization, and opens a chooser. If starting the chooser throws, ErrorMissingFeature is
     * shown.
     */
    private fun shareCalendarEvent() {
        val activity = lifecycleActivity ?: return
        val item = item ?: return
        val context: Context = activity

        val shareIntent = CustomListItemExporter(context).exportCalendarEvent(item)

        run {
            val currentEvent = ESApp.getInstance().selectedEvent
            if (currentEvent != null) {
                Analytics.logEvent_shared_content(null, currentEvent, "Custom", "calendar event")
            }

            val currentOrg = ESApp.getInstance().selectedOrg
            if (currentOrg != null) {
                Analytics.logEvent_shared_content(currentOrg, null, "Custom", "calendar event")
            }
        }

        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.MenuItemShareAsEvent)))
        }
        catch (e: Exception) {
            context.toast(R.string.ErrorMissingFeature, Toast.LENGTH_LONG)

        }
    }

    /**
     * Switches the fragment to another item. It unregisters the receiver for the old list, clears
     * the cached item, the related lookup and the override zone, loads the new list definition and
     * registers the receiver again for it. The view is not reloaded here, so a later loadDetails
     * shows the new item; binding must exist when this runs.
     */
    fun setItemId(itemId: Long) {
        // Unregisters only while resumed with a list definition, the same condition under which
        // onResume registered the receiver.
        if (isResumed && listDefinition != null) lifecycleActivity?.unregisterReceiver(receiver)
        this.itemId = itemId
        _item = null
        hasPopulatedRelatedItems = false
        relatedItems = null
        overrideTimeZone = null
        // Reading item here loads the row for the new id, because _item was just cleared.
        listDefinition = item?.listDefinitionId?.let { ESApp.instance.daoSession.customListDefinitionDao.load(it) }
        if (isResumed && listDefinition != null)
            lifecycleActivity?.registerReceiver(receiver, IntentFilter("RD_CustomListID_[id]".replace("[id]", listDefinition!!.id)))

        // When switching between items, scroll to the top. The view isn't refreshed here.
        binding.scrollView.scrollTo(0, 0)
    }

    /**
     * Receives sync results for the current list. It reloads the details only when the sync
     * succeeded and concerns the event or organization currently selected.
     */
    private inner class UpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (lifecycleActivity == null) {
                return
            }

            // Only do lengthy processing if the user is looking at the same stuff
            val eventId = intent.getLongExtra("EventID", 0)
            val tenantId = intent.getLongExtra("TenantID", 0)
            val currentEvent = ESApp.getInstance().selectedEvent
            val currentOrg = ESApp.getInstance().selectedOrg

            // A zero or absent EventID skips the event check; otherwise a mismatch, such as
            // EventID 42 while event 7 is selected, ignores the broadcast. TenantID is checked the
            // same way against the selected organization.
            if (eventId != 0L) {
                if (currentEvent == null) {
                    return
                }
                if (currentEvent.id == null || currentEvent.id != eventId) {
                    return
                }
            }
            if (tenantId != 0L) {
                if (currentOrg == null) {
                    return
                }
                if (currentOrg.id == null || currentOrg.id != tenantId) {
                    return
                }
            }

            // If we were successful in syncing the update, reload the details
            if (intent.getBooleanExtra("Success", false)) {
                // Only a successful sync reloads; a failed one leaves the screen as it was.
                loadDetails()
            }
        }
    }

    companion object {
        // Values of the session relationship type field
        private const val CHILD = "Child"
        private const val PARENT = "Parent"

        /**
         * Visible means no restriction. Hidden removes a restricted row for users without a
         * matching role, and any other value lists the row as locked. Both comparisons ignore
         * case.
         */
        private const val VISIBILITY_HIDDEN = "Hidden"
        private const val VISIBILITY_VISIBLE = "Visible"
    }
}
