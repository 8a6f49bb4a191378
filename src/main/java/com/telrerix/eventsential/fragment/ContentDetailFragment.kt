/*
 * Builds the "related custom list items" section of a detail screen: it turns a set of item ids
 * into rows grouped under one header per list definition, and it adds a few helpers that
 * subclasses use to persist a selection or open an access-denied screen. Data flows from the id
 * string or list through two database queries (items, then their definitions). The definitions are
 * filtered by content type, sorted, and then turned into inflated header, container and row views
 * appended to the caller's container. Each definition's display, date, sort and selection settings
 * are read per section and applied to every row in it. Row clicks are resolved at click time from
 * view tags, so the tags must be set on each row for its listener to work.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccessDeniedActivity
import com.telrerix.eventsential.activity.CustomListDetailActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.greendao.CustomListDefinition
import com.telrerix.eventsential.greendao.CustomListItem
import com.telrerix.eventsential.greendao.dao.CustomListDefinitionDao
import com.telrerix.eventsential.greendao.dao.CustomListItemDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.configureDividers
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import com.squareup.picasso.Picasso
import java.text.DateFormat
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import timber.log.Timber

/**
 * Base fragment for viewing details of various content types.
 */
open class ContentDetailFragment : BaseFragment() {

    /**
     * Overload for a pipe-delimited id string. For example, "12|abc|7" gives [12, 7]. An empty
     * string splits into one empty token, which yields an empty list, so the delegate hides the
     * container and returns.
     */
    protected fun loadRelatedCustomItems(
        customItemsContainer: LinearLayout,
        relatedItemIdsString: String,
        contentType: String
    ) {
        // Ids are separated by "|"; tokens that are not numbers are skipped
        val ids: List<Long> = relatedItemIdsString.split("|").mapNotNull { it.toLongOrNull() }
        loadRelatedCustomItems(customItemsContainer, ids, contentType)
    }

    /**
     * Requires an attached activity. Without one it returns before touching the container, so any
     * previous contents stay as they were.
     */
    protected fun loadRelatedCustomItems(
        customItemsContainer: LinearLayout,
        relatedItemIds: List<Long>,
        contentType: String
    ) {
        val context: Context = lifecycleActivity ?: return
        // Device time zone is the fallback; it is replaced by the event's display zone when an
        // event is selected. Per-list and per-item zones can still override it further down.
        var eventTimeZone: TimeZone = TimeZone.getDefault()

        val selectedEvent = ESApp.getInstance().selectedEvent
        if (selectedEvent != null) {
            eventTimeZone = Tools.getEventDisplayTimezone(context, selectedEvent)
        }

        // The unchecked drawable stays untinted. The checked and disclosure drawables get the
        // branding colour. All three are created once and shared by every row built in this call.
        val unChecked: Drawable? =
            AppCompatResources.getDrawable(context, R.drawable.custom_unselected)
        val checked: Drawable? = AppCompatResources.getDrawable(context, R.drawable.custom_selected)
        checked?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        val disclosure: Drawable? =
            AppCompatResources.getDrawable(context, R.drawable.ic_disclosure)
        disclosure?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        // Hiding comes before every early return below. An empty id list, no active items or no
        // inflater all leave the container hidden rather than showing stale rows.
        customItemsContainer.hide()
        if (relatedItemIds.isEmpty()) return
        // Only items that are active and whose id is in the list are loaded. Repeated ids match
        // the same row once.
        val relatedCustomItems: List<CustomListItem>? =
            ESApp.getInstance().daoSession.customListItemDao.queryBuilder()
                .where(
                    CustomListItemDao.Properties.Id.`in`(
                        relatedItemIds
                    ),
                    CustomListItemDao.Properties.IsActive.eq(true)
                ).list()
        if (relatedCustomItems.isNullOrEmpty()) return
        val inflater =
            lifecycleActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
                ?: return
        // Old rows are cleared before rebuilding, so calling this again replaces the section
        // instead of appending a second copy.
        customItemsContainer.show()
        customItemsContainer.removeAllViews()

        // Group items by list definition
        val customItemsByDefinitionId: MutableMap<String, MutableList<CustomListItem>> =
            LinkedHashMap()
        // Groups items by their list definition id. The LinkedHashMap keeps first-seen order,
        // though sections are re-sorted later.
        for (item in relatedCustomItems) {
            customItemsByDefinitionId.getOrPut(item.listDefinitionId) { mutableListOf() }.add(item)
        }
        val definitionsMap = customItemsByDefinitionId.toMutableMap()
        if (definitionsMap.keys.isEmpty()) return

        // Retrieve the relevant definitions
        val definitions: MutableList<CustomListDefinition> =
            ESApp.getInstance().daoSession.customListDefinitionDao.queryBuilder()
                .where(CustomListDefinitionDao.Properties.Id.`in`(definitionsMap.keys)).list()
        // Drops definitions whose relatedItemTypes does not contain the requested content type.
        // Their items are then never shown.
        definitions.removeAll { def -> !def.relatedItemTypes.contains(contentType) }

        // Then build a map to keep track of all things
        val getItemsByDefinition = HashMap<CustomListDefinition, List<CustomListItem>>()
        // Pairs each remaining definition with its items. A definition without a matching group is
        // skipped.
        definitions.forEach { def ->
            val items = definitionsMap[def.id] ?: return@forEach
            getItemsByDefinition[def] = items
        }

        // Pixel size is used both for the width/height query parameters and for the Picasso
        // resize, so server and client agree on one square size.
        val profilePhotoSize =
            resources.getDimension(R.dimen.default_photo_size).roundToInt()
        // Sections are ordered by sectionTitle and then by name. Kotlin's compareBy orders null
        // values first.
        getItemsByDefinition.entries
            .sortedWith(
                compareBy<Map.Entry<CustomListDefinition, List<CustomListItem>>> {
                    it.key.sectionTitle
                }
                    .thenBy { it.key.name }
            )
            .forEach { (additionalListDefinition, items) ->
                if (items.isNotEmpty()) {
                    // Display fields are pipe-separated tokens. A null list means no date, custom
                    // fields or photo are shown for that definition.
                    val listDisplayFields = additionalListDefinition.listDisplayFields?.split("|")
                    val hasDate = listDisplayFields?.contains("Date") == true
                    val hasCustomField1 = listDisplayFields?.contains("Custom1") == true
                    val hasCustomField2 = listDisplayFields?.contains("Custom2") == true
                    val hasPhoto = listDisplayFields?.contains("PhotoImage") == true
                    // The date style is NONE unless "Date" is in the display fields and dateStyle
                    // is one of the three known values.
                    val dateStyle = if (hasDate) {
                        when (additionalListDefinition.dateStyle) {
                            "Date" -> Constants.DateStyle.DATE
                            "Span" -> Constants.DateStyle.SPAN
                            "DateTime" -> Constants.DateStyle.DATETIME
                            else -> Constants.DateStyle.NONE
                        }
                    } else {
                        Constants.DateStyle.NONE
                    }

                    // True only when dates are displayed and the definition asks to hide times. It
                    // changes the SPAN format and suppresses the zone label.
                    val listDateTime =
                        hasDate && additionalListDefinition.hideTimeComponents == true
                    // DATE uses a medium date and DATETIME uses a medium date with a short time.
                    // SPAN uses a short date, or a short date and time when times are shown. Any
                    // other style gives null, which hides the date view for every row.
                    val customTimeFormat: DateFormat? = when (dateStyle) {
                        Constants.DateStyle.DATE -> DateFormat.getDateInstance(
                            DateFormat.MEDIUM,
                            Locale.getDefault()
                        )

                        Constants.DateStyle.DATETIME -> DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM,
                            DateFormat.SHORT,
                            Locale.getDefault()
                        )

                        Constants.DateStyle.SPAN -> {
                            if (listDateTime) DateFormat.getDateInstance(
                                DateFormat.SHORT,
                                Locale.getDefault()
                            ) else DateFormat.getDateTimeInstance(
                                DateFormat.SHORT,
                                DateFormat.SHORT,
                                Locale.getDefault()
                            )
                        }

                        else -> null
                    }

                    // Built once per definition. Java's TimeZone.getTimeZone returns GMT for an id
                    // it does not recognise.
                    val defaultTimeZone: TimeZone? =
                        if (additionalListDefinition.defaultTimeZone != null) TimeZone.getTimeZone(
                            additionalListDefinition.defaultTimeZone
                        ) else null
                    // Only the first pipe token is used, in the form Field^true for descending.
                    // For example, "Date^true|Name" sorts by startTime descending and ignores
                    // Name.
                    val sortOn =
                        additionalListDefinition.sortByFields?.split("|")
                    val sortedItems: List<CustomListItem> = try {
                        if (sortOn.isNullOrEmpty()) {
                            // The default order is the sorting value, with name as a tie-breaker.
                            items.sortedWith(
                                compareBy(
                                    { it.sorting },
                                    { it.name })
                            )
                        } else {
                            val propertySplit =
                                sortOn[0].split("^")
                            val propertyName = propertySplit[0]
                            // parseBoolean accepts "true" in any case. Anything else, or a missing
                            // "^" part, sorts ascending.
                            val descending =
                                propertySplit.size > 1 && java.lang.Boolean.parseBoolean(
                                    propertySplit[1]
                                )
                            val selector: java.util.Comparator<CustomListItem> = when (propertyName) {
                                "Custom1" -> compareBy({ it.custom1 })
                                "Custom2" -> compareBy({ it.custom2 })
                                "Name" -> compareBy({ it.name })
                                "Sorting" -> compareBy({ it.sorting })
                                "Date" -> compareBy({ it.startTime })
                                else -> {
                                    // An unknown field name is logged, and the section falls back
                                    // to sorting by name.
                                    Timber.w("Unrecognized sort field for first property: $propertyName")
                                    compareBy({ it.name })
                                }
                            }
                            val temp: List<CustomListItem> = items.sortedWith(selector)
                            // asReversed returns a reversed view of the ascending result, so equal
                            // keys also appear in reverse order.
                            if (descending) temp.asReversed() else temp
                        }
                    } catch (ex: Exception) {
                        // Any failure while sorting is logged and replaced by the default
                        // sorting-then-name order, so the section still renders.
                        Timber.e(ex, "Failed to sort list items")
                        items.sortedWith(
                            compareBy(
                                { it.sorting },
                                { it.name })
                        )
                    }
                    // Inflating with the parent but attachToRoot false applies the container's
                    // layout params without attaching. The view is added explicitly just after.
                    val sectionHeaderView: FrameLayout = inflater.inflate(
                        R.layout.listitem_related_header,
                        customItemsContainer,
                        false
                    ) as FrameLayout
                    val headerText = sectionHeaderView.findViewById<TextView>(R.id.header)
                    headerText.showText(additionalListDefinition.name)
                    customItemsContainer.addView(sectionHeaderView)
                    // Rows go into this per-section container. It is added to the outer container
                    // only after all its rows, at the end of the loop.
                    val categoryContainer: LinearLayout = inflater.inflate(
                        R.layout.listitem_related_container,
                        customItemsContainer,
                        false
                    ) as LinearLayout
                    for (item in sortedItems) {
                        val row: RelativeLayout = inflater.inflate(
                            R.layout.listitem_related_custom,
                            categoryContainer,
                            false
                        ) as RelativeLayout
                        val title = row.findViewById<TextView>(R.id.title)
                        val date = row.findViewById<TextView>(R.id.date)
                        val details1 = row.findViewById<TextView>(R.id.details1)
                        val details2 = row.findViewById<TextView>(R.id.details2)
                        val photo =
                            row.findViewById<ImageView>(R.id.photo)
                        val toggle =
                            row.findViewById<ImageView>(R.id.toggle)
                        val disclosureView =
                            row.findViewById<ImageView>(R.id.disclosure)
                        if (title != null) {
                            title.showText(item.name?.trim())
                        }
                        try {
                            // The date view is hidden when dates are not listed, no format applies
                            // or the item has no start time.
                            if (!hasDate || customTimeFormat == null || item.startTime == null) {
                                date.hide()
                            } else {
                                // Most times we will display all dates in the event's timezone
                                // BUT if the entire list definition has a default time zone specified
                                // then show any dates assigned to its entries that are not overridden
                                // by an item-level time zone, in the default configured by administrator
                                if (!item.overrideTimeZone.isNullOrBlank()) {
                                    // The formatter is shared by every row in the section, so its
                                    // zone is reset for each item. Precedence is item override,
                                    // then the list default, then the event zone.
                                    customTimeFormat.timeZone =
                                        TimeZone.getTimeZone(item.overrideTimeZone)
                                } else {
                                    customTimeFormat.timeZone =
                                        if (defaultTimeZone != null) defaultTimeZone else eventTimeZone
                                }
                                // A span needs an end time. Without one, the single-date branch
                                // below is used instead.
                                if (dateStyle == Constants.DateStyle.SPAN && item.endTime != null) {
                                    // With times hidden, the span is two short dates without a
                                    // zone label. Otherwise it is "start - end" plus a label
                                    // computed for the start time only.
                                    if (listDateTime) {
                                        date.showText(
                                            "${customTimeFormat.format(item.startTime)} - ${
                                                customTimeFormat.format(
                                                    item.endTime
                                                )
                                            }"
                                        )
                                    } else {
                                        val start = customTimeFormat.format(item.startTime)
                                        val end = customTimeFormat.format(item.endTime)
                                        val timeZoneLabel = Tools.getTimeZoneLabel(
                                            customTimeFormat.timeZone,
                                            item.startTime
                                        )
                                        val dteStr = "$start - $end $timeZoneLabel"
                                        date.showText(dteStr)
                                    }
                                } else {
                                    // DATE style and hidden times show only the formatted start.
                                    // DATETIME, and SPAN without an end time, append the zone
                                    // label after a space.
                                    val display = if (dateStyle == Constants.DateStyle.DATE || listDateTime) {
                                        customTimeFormat.format(item.startTime)
                                    } else {
                                        customTimeFormat.format(item.startTime) + " " + Tools.getTimeZoneLabel(
                                            customTimeFormat.timeZone,
                                            item.startTime
                                        )
                                    }
                                    date.showText(display)
                                }
                            }
                        } catch (ex: Exception) {
                            // A formatting failure is logged, and the rest of the row is still
                            // built.
                            Timber.e(ex, "Exception caught while attempting to display date")
                        }
                        // Each custom detail is shown only when its field token appears in the
                        // display fields. Values are trimmed first.
                        if (hasCustomField1) {
                            details1.showText(item.custom1?.trim())
                        } else {
                            details1.hide()
                        }
                        if (hasCustomField2) {
                            details2.showText(item.custom2?.trim())
                        } else {
                            details2.hide()
                        }
                        // Blank URLs and the literal text "null" are treated as no photo.
                        if (hasPhoto && !item.photoImageUrl.isNullOrBlank() && item.photoImageUrl != "null") {
                            // Size parameters are appended with "&" when the URL already has a
                            // query, otherwise with "?". For a size of 96, a URL without a query
                            // gains "?width=96&height=96".
                            val dots = item.photoImageUrl.trim().contains("?")
                            val photoUrl =
                                item.photoImageUrl.trim() + (if (dots) "&" else "?") + "width=" + profilePhotoSize + "&height=" + profilePhotoSize
                            // Picasso loads asynchronously into the photo view, resized and
                            // centre-cropped to the square size. A null Picasso instance skips
                            // loading.
                            val imgBuilder: Picasso? =
                                PicassoHttp.getInstance(context)
                            imgBuilder?.load(photoUrl.withMaxSize(profilePhotoSize))?.resize(profilePhotoSize, profilePhotoSize)
                                ?.centerCrop()?.into(photo)
                            if (photo != null) {
                                photo.show()
                            }
                        } else {
                            if (photo != null) {
                                photo.hide()
                            }
                        }
                        // Selectable definitions show the toggle and wire a click that persists
                        // and redraws the state. Others hide it and clear the listener.
                        if (additionalListDefinition.isSelectable == true) {
                            if (toggle != null) {
                                toggle.show()
                            }
                            if (toggle != null) {
                                toggle.setOnClickListener(OnClickListener { v: View ->
                                    try {
                                        // A current interestLevel of 1 becomes 0; any other value,
                                        // null included, becomes 1. Persistence runs first, then
                                        // the icon and haptic feedback. Errors are only logged.
                                        val curVal = item.interestLevel
                                        val newVal =
                                            if (curVal != null && curVal == 1) 0 else 1
                                        updateCustomItemSelection(item.id, newVal)
                                        val checkBox = v as? ImageView
                                        checkBox?.setImageDrawable(
                                            if (newVal == 1) checked else unChecked
                                        )
                                        v.performHapticFeedback(
                                            HapticFeedbackConstants.VIRTUAL_KEY
                                        )
                                    } catch (ex: Exception) {
                                        Timber.e(
                                            ex,
                                            "Exception caught while attempting to update session selection"
                                        )
                                    }
                                })
                            }
                            // Initial icon: only an interestLevel of exactly 1 shows as checked.
                            val curVal = item.interestLevel
                            if (curVal == null || curVal != 1) {
                                if (toggle != null) {
                                    toggle.setImageDrawable(unChecked)
                                }
                            } else {
                                if (toggle != null) {
                                    toggle.setImageDrawable(checked)
                                }
                            }
                        } else {
                            if (toggle != null) {
                                toggle.hide()
                            }
                            if (toggle != null) {
                                // Clearing the listener ensures no click on a hidden toggle
                                // changes the selection.
                                toggle.setOnClickListener(null)
                            }
                        }
                        disclosureView.setImageDrawable(disclosure)
                        row.setFocusable(true)
                        // With hideDetails, a row click opens the item's website. Otherwise it
                        // opens the in-app detail screen for the item id.
                        if (additionalListDefinition.hideDetails == true) {
                            row.setOnClickListener(OnClickListener { v: View ->
                                val url = v.getTag(R.id.url) as? String
                                if (url.isNullOrBlank()) {
                                    val act = lifecycleActivity ?: return@OnClickListener
                                    act.toast(R.string.ErrorUnableToLoadURL)
                                    return@OnClickListener
                                }
                                var fullUrl = url
                                try {
                                    if (!fullUrl.startsWith("http")) {
                                        fullUrl = "http://$fullUrl"
                                    }

                                    // Tools decides whether the URL goes to an external browser
                                    // via ACTION_VIEW or to the in-app WebViewActivity. The latter
                                    // receives ContentType "URL" and the full URL.
                                    if (Tools.shouldOpenUrlInExternalBrowser(fullUrl)) {
                                        val browser =
                                            Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl))
                                        startActivity(browser)
                                    } else {
                                        val webView = Intent(
                                            lifecycleActivity,
                                            WebViewActivity::class.java
                                        )
                                        webView.putExtra("ContentType", "URL")
                                        webView.putExtra("URL", fullUrl)
                                        startActivity(webView)
                                    }
                                } catch (ex: Exception) {
                                    // Failures while starting either activity are logged and
                                    // reported with the same toast as a blank URL.
                                    Timber.e(ex, "Unable to open website")
                                    val act = lifecycleActivity ?: return@OnClickListener
                                    act.toast(R.string.ErrorUnableToLoadURL)
                                }
                            })
                        } else {
                            row.setOnClickListener(OnClickListener { v: View ->
                                val itemId = v.getTag(R.id.itemId) as? Long
                                if (itemId == null) return@OnClickListener
                                if (lifecycleActivity == null) return@OnClickListener
                                val detailsIntent = Intent(
                                    lifecycleActivity,
                                    CustomListDetailActivity::class.java
                                ).putExtra("id", itemId)
                                startActivity(detailsIntent)
                            })
                        }
                        // Tags are set after the listeners but before any click can happen; both
                        // listeners rely on them.
                        row.setTag(R.id.itemId, item.id)
                        row.setTag(R.id.url, item.websiteUrl)
                        categoryContainer.addView(row)
                    }
                    customItemsContainer.addView(categoryContainer)
                }

            }
        // Dividers are configured once, after every section and row has been added.
        customItemsContainer.configureDividers()
    }

    /**
     * Does nothing when no event is selected. The flag is stored per item and per event, so the
     * same item can carry different levels in different events.
     */
    protected fun updateCustomItemSelection(itemId: Long, interestLevel: Int) {
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return
        ESApp.getInstance().updateCustomItemFlag(itemId, selectedEvent.id, interestLevel)
    }

    /**
     * Passes the title and the optional instructions as the "Title" and "Subtitle" extras. A null
     * instructions value is passed through unchanged.
     */
    protected fun openAccessDeniedUI(title: String, instructions: String?) {
        val intent = Intent(lifecycleActivity, AccessDeniedActivity::class.java)
        intent.putExtra("Title", title)
        intent.putExtra("Subtitle", instructions)
        startActivity(intent)
    }
}
