package com.telrerix.eventsential.fragment

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions.configureDividers
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import timber.log.Timber

class CustomContentDetailFragment : ContentDetailFragment() {
    private var itemId: Long = 0
    /**
     * The lookup is built once and then shared by the exhibitor and custom-item loaders.
     */
    private var hasPopulatedRelatedItems = false
    /**
     * This maps each related item id to its type name, e.g. "Exhibitor" or "Custom".
     */
    private var relatedItems: HashMap<Long, String>? = null
    private var exhibitorUnselected: Drawable? = null
    private var exhibitorSelected: Drawable? = null
    private var exhibitorVisited: Drawable? = null

    // Load related exhibitors.
    private fun loadRelatedExhibitors() {
        // Initially hide the related exhibitors header and list container.
        binding.exhibitorsHeader.hide()
        // Both views are hidden before any check, so every early return leaves the section hidden.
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
            // This is only attempted after a non-blank `relatedItemIds` check.
            populateRelatedItemsLookup()
        }

        // If no related items then abort.
        if (relatedItems.isNullOrEmpty()) {
            return
        }

        // Only ids tagged "Exhibitor" in the lookup are queried, and inactive exhibitors are
        // excluded.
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
        // Clearing the container first keeps rows from being duplicated when this runs again.
        binding.exhibitorsItemsContainer.removeAllViews()

        // If menu item name available, use that.
        val navMenuItem =
            ESApp.instance.daoSession.navMenuItemDao.queryBuilder()
                .where(
                    NavMenuItemDao.Properties.EventId.eq(
                        ESApp.instance.selectedEvent ?: 0
                    ),
                    NavMenuItemDao.Properties.Href.eq("screen://exhibitors")
                )
                .unique()
        // When this event has a menu item for the exhibitors screen, its title replaces the
        // terminology-based header text.
        if (navMenuItem != null) {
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

                // Any level other than 1 or 2, including null, shows the unselected icon.
                exhibitorToggle.setImageDrawable(
                    when (e.interestLevel) {
                        1 -> exhibitorSelected
                        2 -> exhibitorVisited
                        else -> exhibitorUnselected
                    }
                )
                exhibitorToggle.setTag(R.id.exhibitorListItemExhibitorId, e.id)
                // A null interest level is stored as 0, so the first tap moves it to 1. The click
                // handler reads this tag rather than `e`, so each tap advances from the last shown
                // level.
                exhibitorToggle.setTag(R.id.exhibitorListItemInterestLevel, e.interestLevel ?: 0)
                exhibitorToggle.setOnClickListener { view ->
                    try {
                        val exhibitorId = view.getTag(R.id.exhibitorListItemExhibitorId) as Long
                        // The interest level cycles 0 → 1 → 2 → 0. Any stored value outside 0..1,
                        // such as 2, resets to 0, and a missing or non-Int tag counts as 0.
                        val currentInterestLevel = view.getTag(R.id.exhibitorListItemInterestLevel) as? Int ?: 0

                        // Increment interest level or reset to 0
                        val newInterestLevel =
                            if (currentInterestLevel in 0..1) currentInterestLevel + 1 else 0

                        // The selection is persisted before the icon and tag change, so if this
                        // throws, the row keeps showing its previous level.
                        updateExhibitorSelection(exhibitorId, newInterestLevel)

                        // Update toggle
                        when (newInterestLevel) {
                            1 -> (view as? ImageView)?.setImageResource(R.drawable.exhibitor_selected)
                            2 -> (view as? ImageView)?.setImageResource(R.drawable.exhibitor_visited)
                            else -> (view as? ImageView)?.setImageResource(R.drawable.exhibitor_unselected)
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
                // A booth stored as the literal text "null" is treated the same as a missing
                // booth.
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

                // Entries in the featured lookup take precedence over the older `isFeatured` flag,
                // which is used only when the exhibitor has no entry there.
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

                // The row's click handler reads the exhibitor id from this tag, so it must be set
                // before the row can be clicked.
                relatedExhibitorListItem.setTag(R.id.itemId, e.id)

                binding.exhibitorsItemsContainer.addView(relatedExhibitorListItem)
            } catch (e: Exception) {
                Timber.e(e, "Failed to add related exhibitor")
            }
        }

        // This runs after every row is added, so the dividers cover the final list.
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

        // Only ids tagged "Custom" are passed on; exhibitor ids are handled by
        // `loadRelatedExhibitors`.
        super.loadRelatedCustomItems(binding.customItemsContainer, relatedCustomIds, "Custom")
    }
}
