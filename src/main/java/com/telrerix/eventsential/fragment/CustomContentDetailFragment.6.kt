package com.telrerix.eventsential.fragment

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.greendao.dao.SpeakerDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions.configureDividers
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import java.util.Locale
import timber.log.Timber

class CustomContentDetailFragment : ContentDetailFragment() {

    private var itemId: Long = 0
    private val childSessionsLabel: String
    private var sessionSelected: Drawable? = null
    private var sessionUnselected: Drawable? = null
    private var parentSessionSelected: Drawable? = null
    private var parentSessionUnselected: Drawable? = null
    private var disclosureArrow: Drawable? = null
    private var relatedItems: HashMap<Long, String>? = null
    private var hasPopulatedRelatedItems: Boolean = false

    // Opens the related session, or explains why it is locked when the user has no access to it.
    private fun onRelatedSessionClick(canAccess: Boolean, session: Session, event: Event) {
        try {
            if (canAccess) {
                openSessionDetails(session.id)
            } else {
                // The session's own locked-item instructions win; the event-wide instructions are
                // used only when the session's are null or blank.
                val lockedItemInstructions =
                    if (!session.lockedItemInstructions.isNullOrBlank()) session.lockedItemInstructions else event.lockedItemInstructions
                openAccessDeniedUI(session.name, lockedItemInstructions)
            }
        } catch (e: Exception) {
            Timber.w(e, "Unable to open session")
            val activity = lifecycleActivity
            if (activity != null) {
                val resourceName = EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.SINGULAR)
                    .toLowerCase(Locale.getDefault())
                // Fills the "[resource]" placeholder with the singular resource term in lowercase,
                // using the device locale.
                val message = getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", resourceName, false)
                activity.toast(message, Toast.LENGTH_LONG)
            }
        }
    }

    // Asks for confirmation before changing the selection of a parent session together with its child sessions.
    private fun onSessionSelectionClick(customContentDetailFragment: CustomContentDetailFragment, preSelectedSessionName: String, view: View) {
        val activity = getLifecycleActivity() ?: return
        try {
            // Both tags must hold a Long id and an Int interest level. A wrong or missing tag
            // throws here, so no dialog is shown and the error is only logged.
            val preSelectedSessionId = view.getTag(R.id.scheduleListItemId) as Long
            val preSelectedInterestLevel = view.getTag(R.id.scheduleListItemIsSelected) as Int
            // Only 0 becomes 1; every other level, 1 included, becomes 0. The toggle below maps
            // the other way: only 1 becomes 0.
            val newSelectionState = if (preSelectedInterestLevel == 0) 1 else 0
            var message: String
            // Only level 1 counts as selected here, so any other level gets the "add" wording and
            // the Add button.
            if (preSelectedInterestLevel == 1) {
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
                // The parent is updated before its children. The new state is then written back to
                // the tag, so the next tap reads it and flips again.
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

    /**
     * Flips a single session's selection at once, with no confirmation, and updates its icon and
     * tag to match.
     */
    private fun toggleSessionSelection(customContentDetailFragment: CustomContentDetailFragment, view: View) {
        try {
            val sessionId = view.getTag(R.id.scheduleListItemId) as Long
            val preSelectedInterestLevel = view.getTag(R.id.scheduleListItemIsSelected) as Int
            // Only 1 becomes 0; any other level becomes 1.
            val newSelectionState = if (preSelectedInterestLevel == 1) 0 else 1
            customContentDetailFragment.updateSessionSelection(sessionId, newSelectionState)
            val imageView = view as ImageView
            imageView.setImageDrawable(if (newSelectionState == 1) customContentDetailFragment.sessionSelected else customContentDetailFragment.sessionUnselected)
            imageView.setTag(R.id.scheduleListItemIsSelected, newSelectionState)
            imageView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            customContentDetailFragment.loadDetails()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to update session selection")
        }
    }

    /**
     * Rebuilds the related-speakers section. Both views are hidden first, so every early return
     * leaves the section hidden.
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

        // The related-items lookup is built once and then reused on later reloads.
        if (!this.hasPopulatedRelatedItems)
            this.populateRelatedItemsLookup()

        if (relatedItems.isNullOrEmpty())
            return

        // Keeps only ids whose related type is "Speaker", and only active speakers.
        val speakerQueryResults = ESApp.instance.daoSession.speakerDao
            .queryBuilder()
            .where(SpeakerDao.Properties.Id.`in`(relatedItems?.filterValues { it == "Speaker" }?.keys?.toList()),
                SpeakerDao.Properties.IsActive.eq(true)
            )
            .list()

        if (speakerQueryResults.any()) {
            // Returning here is safe because the header and container are still hidden.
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

            // Removes the rows from an earlier load so a reload does not add them twice.
            binding.speakersItemsContainer.removeAllViews()

            // If a speakers menu entry exists for this event, its title replaces the header text
            // set above. unique() expects at most one match.
            val header = ESApp.instance.daoSession.navMenuItemDao.queryBuilder()
                .where(NavMenuItemDao.Properties.EventId.eq(ESApp.instance.selectedEvent ?: 0),
                    NavMenuItemDao.Properties.Href.eq("screen://speakers"))
                .unique()

            if (header != null) {
                binding.speakersHeader.text = header.title
            }

            for (relatedSpeaker in speakerQueryResults) {
                try {
                    // Each row has its own try, so one bad speaker is logged and the rest are
                    // still shown.
                    val itemView = inflater.inflate(R.layout.listitem_related_speaker, binding.speakersItemsContainer as ViewGroup?, false) as RelativeLayout?
                    val listItemSpeakerPhoto = itemView!!.findViewById<AvatarLayout>(R.id.photo)
                    val listItemSpeakerName = itemView.findViewById<TextView>(R.id.name)
                    val listItemSpeakerTitle = itemView.findViewById<TextView>(R.id.title)
                    val listItemSpeakerCompany = itemView.findViewById<TextView>(R.id.company)
                    val listItemDisclosure = itemView.findViewById<ImageView>(R.id.disclosure)
                    listItemSpeakerPhoto.setAvatar(relatedSpeaker.photoUrl, relatedSpeaker.firstName, relatedSpeaker.lastName, brandingColor)
                    // A literal "null" string is treated like a missing name, and the first and
                    // last names are used instead.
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
                    // The speaker id is read from the tag when the row is clicked, so the tag set
                    // just below is what decides which speaker opens.
                    itemView.setOnClickListener {
                        (it.getTag(R.id.itemId) as? Long)?.let { speakerId -> openSpeakerDetails(speakerId) }
                    }
                    itemView.setTag(R.id.itemId, relatedSpeaker.id)
                    binding.speakersItemsContainer.addView(itemView)
                } catch (e: Exception) {
                    Timber.e(e, "Failed to add related speaker")
                }
            }
            // Runs after all rows are added, so the dividers match the final list.
            binding.speakersItemsContainer.configureDividers()
        }
    }
}
