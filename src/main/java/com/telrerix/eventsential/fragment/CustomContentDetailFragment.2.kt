package com.telrerix.eventsential.fragment

import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.widget.ImageView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.MainActivity
import com.telrerix.eventsential.greendao.CustomListDefinition
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.configureDividers
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.isVisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import java.text.DateFormat
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import kotlin.math.min
import kotlin.math.roundToInt
import timber.log.Timber

class CustomContentDetailFragment : ContentDetailFragment() {
    private var itemId: Long = 0
    private var listDefinition: CustomListDefinition? = null
    private var defaultTimeZone: TimeZone? = null
    private var overrideTimeZone: TimeZone? = null
    private var userTimeZone: TimeZone? = null
    private val userRoles = HashSet<String>()

    private var hideTimes = false
    private var dateStyle: Constants.DateStyle = Constants.DateStyle.NONE
    private var f: DateFormat? = null

    private var customSelected: Drawable? = null
    private var customUnselected: Drawable? = null

    /**
     * Fills every detail row from the current item and its list definition. Any exception inside
     * the try is logged and swallowed, and the divider and menu updates below still run.
     */
    fun loadDetails() {
        val activity = lifecycleActivity ?: return

        try {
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

            val selectedEvent = ESApp.getInstance().getSelectedEvent()
            // Time zone order: the selected event's zone, else the list definition's named zone
            // when not blank, else the device zone. TimeZone.getTimeZone falls back to GMT for an
            // unrecognised ID.
            defaultTimeZone = selectedEvent?.timeZone ?: if (!listDefinition?.defaultTimeZone.isNullOrBlank()) TimeZone.getTimeZone(listDefinition?.defaultTimeZone) else TimeZone.getDefault()
            if (item.overrideTimeZone != null) {
                // Assigned only when the item carries an override; this method never clears it.
                overrideTimeZone = TimeZone.getTimeZone(item.overrideTimeZone)
            }
            userTimeZone = TimeZone.getDefault()
            // Cleared before refilling so repeated loads do not pile up roles from earlier events.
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
                hasDifferentTimeZones = true
            }

            if (fields.contains("Date")) {
                dateStyle = when (listDefinition!!.getDateStyle()) {
                    "Date" -> Constants.DateStyle.DATE
                    "DateTime" -> Constants.DateStyle.DATETIME
                    "Span" -> Constants.DateStyle.SPAN
                    else -> Constants.DateStyle.NONE
                }
                // SPAN with hideTimes drops the time part, so a span reads as two dates.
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

            // The literal string "null" is treated the same as a missing URL.
            if (fields.contains("PhotoImage") && !item.photoImageUrl.isNullOrBlank() && item.photoImageUrl != "null") {
                val desiredSize = resources.getDimension(R.dimen.detail_photo_size).roundToInt()
                // The same pixel size goes into the URL and into resize, and centerCrop makes the
                // photo square.
                PicassoHttp.getInstance(activity)?.load(item.photoImageUrl.withMaxSize(desiredSize))?.resize(desiredSize, desiredSize)?.centerCrop()?.into(binding!!.photoImage)
                binding!!.photoImage.show()
            } else {
                binding!!.photoImage.hide()
            }

            if (fields.contains("Date") && item.startTime != null) {
                if (dateStyle == Constants.DateStyle.SPAN && item.endTime != null) {
                    if (hideTimes) {
                        binding!!.date1.showText(f!!.format(item.startTime) + " - " + f!!.format(item.endTime))
                    } else {
                        // The label is computed at startTime, so a daylight-saving abbreviation
                        // matches the start instant even if the span crosses a change.
                        binding!!.date1.showText(f!!.format(item.startTime) + " - " + f!!.format(item.endTime) + " " + Tools.getTimeZoneLabel(f!!.getTimeZone(), item.startTime))
                    }
                } else {
                    binding!!.date1.showText(f!!.format(item.startTime) + " " + Tools.getTimeZoneLabel(f!!.getTimeZone(), item.startTime))
                }
            } else {
                binding!!.date1.hide()
                // With no primary date shown, the user-zone row is suppressed too.
                hasDifferentTimeZones = false
            }

            // Also show the dates in the user's own time zone when it differs
            if (hasDifferentTimeZones && userTimeZone != null && userTimeZone != f!!.getTimeZone()) {
                val secondaryTimeZone = userTimeZone

                // This changes the shared formatter, which stays in the user zone for any later
                // use.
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

            if (fields.contains("LogoImage") && !item.logoImageUrl.isNullOrBlank() && item.logoImageUrl != "null") {
                val maxSize = resources.getDimension(R.dimen.custom_list_detail_logo_scalewidth).roundToInt()
                val displayMetrics = DisplayMetrics()
                activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
                // Capped at screen width. A height of 0 in Picasso's resize keeps the aspect
                // ratio.
                val maxWidth = min(maxSize, displayMetrics.widthPixels) // Make sure the image does not exceed the physical screen width
                PicassoHttp.getInstance(activity)?.load(item.logoImageUrl.withMaxSize(maxWidth))?.resize(maxWidth, 0)?.into(binding!!.logoImage)
                binding!!.logoImage.show()
            } else {
                binding!!.logoImage.hide()
            }

            val description = StringBuilder()

            val itemTags = item.tags
            val tenantItemTags = item.tenantTags
            val hasItemTags = itemTags?.isNotEmpty() ?: false
            // Event tags take precedence. Tenant (year-round) tags are used only when the item has
            // no event tags.
            if (hasItemTags) {
                Timber.v("Found tags: " + itemTags!!.size)

                // TreeMap keeps group names in alphabetical order. Tags in one group are joined
                // with ", " in the item's tag order, e.g. tags A then B in group "Topic" give
                // "<b>Topic:</b> A, B".
                val matchedTags = TreeMap<String, String>()

                // Find the references records for each case of an item-tag mapping record
                val daoTag = ESApp.getInstance().daoSession.tagDao
                val daoTagGroup = ESApp.getInstance().daoSession.tagGroupDao
                for (itemTag in itemTags) {
                    val tag = daoTag.load(itemTag.tagId)
                    // Tags absent from the local database are skipped without a log.
                    if (tag == null) {
                        continue
                    }

                    val tagGroup = daoTagGroup.load(tag.groupId)
                    if (tagGroup == null) {
                        Timber.w("TagGroup is null")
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
                    // Group names are unique keys, so comparing with lastKey leaves no trailing
                    // <br/> after the final group.
                    if (name != matchedTags.lastKey()) {
                        description.append("<br/>")
                    }
                }
            } else if (tenantItemTags?.isNotEmpty() ?: false) {
                Timber.v("Found year-round tags: " + tenantItemTags!!.size)

                // Same grouping and formatting as the event tag branch, using the tenant tag
                // tables.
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

            if (fields.contains("AboutContent") && !item.aboutContent.isNullOrBlank()) {
                description.append(item.aboutContent)
            }

            // Tracks whether any information row is visible. The header and container are hidden
            // when none are.
            var hasAny = false
            val descriptionText = description.toString()
            if (descriptionText.isNotBlank()) {
                hasAny = true

                binding!!.description.showText(Tools.trim(Tools.fromHtml(descriptionText)))
                binding!!.descriptionContainer.show()
            } else {
                binding!!.descriptionContainer.hide()
            }

            if (fields.contains("Custom1") && !item.custom1.isNullOrBlank()) {
                hasAny = true

                // The optional label is bolded ahead of the value, and both are parsed as HTML
                // together.
                var notMarkdown = ""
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

            binding!!.informationHeader.showIf(hasAny)
            binding!!.informationContainer.showIf(hasAny)

            if (listDefinition?.getIsSelectable() == true) {
                when (this.item?.interestLevel) {
                    1 -> binding!!.toggle.setImageDrawable(customSelected)
                    else -> binding!!.toggle.setImageDrawable(customUnselected)
                }

                // The id and selection state live in view tags, so the listener reads the state as
                // last toggled on the view rather than from the item.
                binding!!.toggle.setTag(R.id.itemId, this.item?.id)
                binding!!.toggle.setTag(R.id.interestLevel, this.item?.interestLevel)
                binding!!.toggle.setOnClickListener { view ->
                    val id = view.getTag(R.id.itemId) as Long
                    val interestLevel = view.getTag(R.id.interestLevel) as Int
                    // Any level other than 1, including 0, counts as unselected, and a click
                    // selects it.
                    if (interestLevel != 1) {
                        // Add to user's list of selected items
                        (view as ImageView).setImageDrawable(customSelected)
                        // The tag is updated immediately so the next click toggles back without
                        // reloading the item.
                        view.setTag(R.id.interestLevel, 1)

                        (lifecycleActivity as MainActivity?)!!.selectCustomItem(id)
                    } else {
                        // Remove from user's list of selected items
                        (view as ImageView).setImageDrawable(customUnselected)
                        view.setTag(R.id.interestLevel, 0)

                        (lifecycleActivity as MainActivity?)!!.deselectCustomItem(id)
                    }
                }
                binding!!.toggle.show()
            } else {
                binding!!.toggle.hide()
            }

            // Pipe-separated like includedFields. Each type present triggers its loader, and each
            // absent type hides its section.
            val relatedItemTypes = listDefinition?.relatedItemTypes?.split("|")?.toSet() ?: HashSet()
            if (relatedItemTypes.contains("Handout")) {
                // When the definition has an eventId, event resources are loaded in preference to
                // tenant resources.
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

        // This runs outside the try, so it executes even when loading failed partway.
        if (binding!!.informationContainer.isVisible()) {
            binding!!.informationContainer.configureDividers()
        }
        updateMenuItems()
    }
}
