package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.TenantResource
import com.telrerix.eventsential.greendao.dao.TenantResourceDao
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions.configureDividers
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools
import java.util.HashMap
import java.util.Locale
import timber.log.Timber

// This file shows part 4 of 8 of the CustomContentDetailFragment class. This part
// loads the related tenant resources into the resources section and wires each
// resource row so that tapping it opens the linked asset.
// Members used here but declared in other parts of the class:
//   private val binding: FragmentCustomListDetailBinding
//   private val item: CustomListItem?
//   private fun populateRelatedItemsLookup()
class CustomContentDetailFragment : ContentDetailFragment() {

    private var disclosureArrow: Drawable? = null
    /**
     * Maps a resource id to its type name. Only entries whose value is "Handout" are queried here.
     */
    private var relatedItems: HashMap<Long, String>? = null
    private var hasPopulatedRelatedItems: Boolean = false

    /** Load the related tenant resources into the resources section according to the current item. */
    private fun loadRelatedTenantResources() {
        // Fail fast if there is no activity
        val activity = lifecycleActivity ?: return

        // Hide this section until we've determined what items to show
        binding.resourcesHeader.hide()
        // All three views are hidden before any early return, so every exit below leaves the
        // section hidden. This method never shows resourcesNoItemsContainer.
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
            // The lookup below depends on this call having filled relatedItems. When it is still
            // null or empty, the section stays hidden.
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
            // No active handouts match the ids, so the section stays hidden.
            return
        }

        // Get the layout inflater
        val inflater = lifecycleActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return

        // Show the section
        binding.resourcesHeader.showText(getString(R.string.OrganizationResourcesHeader))
        // The old rows are cleared before new ones are added, so calling this method again does
        // not duplicate them.
        binding.resourcesContainer.show()

        // Remove any existing views
        binding.resourcesContainer.removeAllViews()

        // Add each resource to the section
        for (resource in resources) {
            // skip a handout without an asset url
            val url = resource.associatedAssetUrl
            // The literal text "null" counts as a missing url, like blank. A skipped row is simply
            // left out, so the header can show above fewer rows than the query returned.
            if (url.isNullOrBlank() || url == "null") {
                continue
            }

            // Inflate the list item
            val listItemView = inflater.inflate(
                R.layout.listitem_related_resource,
                binding.resourcesContainer,
                false,
            )
            // This cast assumes the root of listitem_related_resource is a RelativeLayout. Any
            // other root throws a ClassCastException here.
            val listItem = listItemView as RelativeLayout
            val titleView = listItem.findViewById<TextView>(R.id.title)
            val descriptionView = listItem.findViewById<TextView>(R.id.description)
            val disclosure = listItem.findViewById<ImageView>(R.id.disclosure)

            // Set the title
            titleView.text = resource.name

            // Set the description
            if (!resource.aboutContent.isNullOrBlank() && resource.aboutContent != "null") {
                // As with the url, the text "null" is treated as no description, and the
                // description view is hidden.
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
                    // Only rows whose isGateway is true get the token. A null isGateway is treated
                    // as false, and the url is used unchanged.
                    Tools.appendGatewayToken(activity, url)
                } else {
                    url
                }
            // The final url is kept on the view so the click listener reads it back from the
            // tapped view.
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
                        // If parsing throws, uri becomes null and the user sees the error toast
                        // below instead.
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
                            // "[resource]" in the error text is replaced with the singular
                            // resource term in lower case.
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
                    // This covers failures outside parsing, such as startActivity finding no app
                    // to handle ACTION_VIEW, or a tag that is not a String.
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
}
