package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.CustomListDefinition
import com.telrerix.eventsential.greendao.dao.HandoutDao
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import java.util.Locale
import timber.log.Timber

class CustomContentDetailFragment : ContentDetailFragment() {

    private var itemId: Long = 0
    private var listDefinition: CustomListDefinition? = null
    private var customSelected: Drawable? = null
    private var customUnselected: Drawable? = null
    private var disclosureArrow: Drawable? = null

    // Events' handlers
    private var updateCustomItemSelection: View.OnClickListener? = View.OnClickListener { v: View ->
        try {
            // The tag may be missing. The image and the interestLevel tag still flip, but nothing
            // is persisted.
            val itemId = (v.getTag(R.id.itemId) as? Long)
            val currentInterestLevel = (v.getTag(R.id.interestLevel) as? Int) ?: 0
            // Refers to the fragment's item, not the view. A tap does nothing while the item or
            // its id or name is null.
            val item = item ?: return@OnClickListener
            if (item.id == null || item.name == null) return@OnClickListener
            // Toggles between 1 and 0. Any level other than 1 counts as unselected, including a
            // missing tag (read as 0), so a tap sets 1. A tap on 1 sets 0.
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
            // Errors are logged and not rethrown. Steps already done before the failure stay in
            // effect.
            Timber.e(ex, "Exception caught while attempting to update custom list item selection")
        }
    }

    /**
     * Everything starts hidden, so each early return below leaves the resource sections hidden.
     */
    private fun loadRelatedEventResources() {
        // Lifecycle check to avoid using inflater/context when the fragment is not attached.
        val ctx = lifecycleActivity ?: return

        val event = ESApp.instance.selectedEvent ?: return

        // 1) Hide everything initially
        Extensions.hide(binding.resourcesHeader)
        Extensions.hide(binding.resourcesContainer)
        Extensions.hide(binding.resourcesNoItemsContainer)

        // 2) Parse association IDs & fetch
        if (item?.handoutIds.isNullOrBlank()) return
        // Ids are pipe-separated, and tokens that are not numbers are dropped. For example,
        // "12|x|7" gives [12, 7], and "x|y" gives an empty list, which returns with every section
        // hidden.
        val handoutIds = item?.handoutIds
            ?.split("|")
            ?.mapNotNull { it.toLongOrNull() } ?: return
        if (handoutIds.isEmpty()) return
        // Ids with no matching row, or with an inactive row, are skipped without notice. Rows sort
        // by SortOrder, then by Name when SortOrder ties.
        val linkedResources = ESApp.instance.daoSession.handoutDao
                .queryBuilder()
                .where(
                    HandoutDao.Properties.Id.`in`(handoutIds),
                    HandoutDao.Properties.IsActive.eq(true)
                )
                .orderAsc(HandoutDao.Properties.SortOrder, HandoutDao.Properties.Name)
                .list() ?: return
        if (linkedResources.isEmpty()) return

        // The inflater comes from the activity, and the method returns if the activity is gone.
        val inflater = (lifecycleActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater) ?: return

        // 3) Render all related resources
        if (linkedResources.isNotEmpty()) {
            Extensions.showText(
                binding.resourcesHeader,
                EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE)
            )

            // Check whether current user has proper access to view this resource
            if (!listDefinition?.resourceRequirementId.isNullOrBlank()) {
                // The login check short-circuits, so canAccessResource runs only for logged-in
                // users. The whole check runs only when the list definition names a requirement.
                if (!ESAccountManager.isLoggedIn(ctx) ||
                    !ESAccountManager.canAccessResource(event.id, null, listDefinition?.resourceRequirementId))
                {
                    // We do not display the resources if current user does not have access
                    Extensions.hide(binding.resourcesContainer)
                    Extensions.show(binding.resourcesNoItemsContainer)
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
                        // Returning here leaves the header and the no-items message shown and no
                        // rows inflated.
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
                            binding.resourcesNoItemsDetailsButton.setTextColor(brandingColor)
                            // Each tap flips the instructions text between shown and hidden.
                            binding.resourcesNoItemsDetailsButton.setOnClickListener {
                                Extensions.toggleVisibility(binding.resourcesNoItemsDetailsText)
                            }

                            binding.resourcesNoItemsDetailsText.text =
                                listDefinition?.resourceAccessInstructions
                        }
                        return
                    }
                }
            }
            // Clear old views
            binding.resourcesContainer.removeAllViews()
            linkedResources.forEach { resource ->
                if (resource.fileUrl == null || resource.fileUrl == "null") return@forEach
                val view = inflater.inflate(
                    R.layout.listitem_related_resource,
                    binding.resourcesContainer,
                    false
                ) as RelativeLayout

                view.findViewById<TextView>(R.id.title).text = resource.name
                val descTxt: TextView = view.findViewById(R.id.description)
                // A blank value or the text "null" hides the description instead of showing it.
                if (resource.aboutContent.isNullOrBlank() || resource.aboutContent == "null") {
                    Extensions.hide(descTxt)
                } else {
                    descTxt.text = resource.aboutContent
                    Extensions.show(descTxt)
                }
                view.findViewById<ImageView>(R.id.disclosure).setImageDrawable(disclosureArrow)

                // Tag with the file URL
                view.isFocusable = true
                // The click listener reads the URL back from this tag.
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
                        if (uri != null) {
                            // If no installed app handles the URI, startActivity throws. The outer
                            // catch then logs it and shows the error toast.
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

            Extensions.show(binding.resourcesContainer)
            Extensions.configureDividers(binding.resourcesContainer)
            // Hides the no-items message left over from an earlier call that was denied access.
            Extensions.hide(binding.resourcesNoItemsContainer)
        } else {
            Extensions.hide(binding.resourcesHeader)
            Extensions.hide(binding.resourcesContainer)
            Extensions.hide(binding.resourcesNoItemsContainer)
        }
    }

}
