package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.SpeakerDetailActivity
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.CustomListItemExporter
import com.telrerix.eventsential.greendao.CustomListItem
import com.telrerix.eventsential.greendao.EventItemType
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.dao.CustomListItemDao
import com.telrerix.eventsential.greendao.dao.EventItemTypeDao
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.SpeakerDao
import com.telrerix.eventsential.greendao.dao.TenantResourceDao
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools
import java.io.Serializable
import java.text.DateFormat
import timber.log.Timber

class CustomContentDetailFragment : ContentDetailFragment() {
    private var itemId: Long = 0L
    private var _item: CustomListItem? = null
    private var hasPopulatedRelatedItems = false
    private var menu: Menu? = null
    private var relatedItems: HashMap<Long, String>? = null
    private val userRoles = HashSet<String>()

    private fun populateRelatedItemsLookup() {
        try {
            // Get the item and its related item IDs
            val item = getItem()
            // relatedItemIds is a "|"-separated list, and non-numeric parts are dropped. For
            // example, "12|abc|34" gives [12, 34].
            val relatedItemIdStrings = item?.relatedItemIds?.split("|")
            val relatedItemIds = relatedItemIdStrings?.mapNotNull { it.toLongOrNull() }
            
            // A null item, a null string or no numeric IDs all leave an empty lookup map and mark
            // it as populated.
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
            // The order of relatedItemIds is kept, so uncached IDs are checked in their stored
            // order.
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
                // Each count query is built once with a placeholder ID of 0, and parameter 0 is
                // rebound for every uncached ID. This avoids rebuilding five queries per ID.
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

                // Lookup order matters: an ID found in several tables gets the first matching
                // type. Session, Speaker and Exhibitor are checked only while an event is
                // selected, Custom always, and Handout only while an org is selected.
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
                        handoutCountQuery.setParameter(0, itemId)
                        if (handoutCountQuery.count() > 0) {
                            newTypes.add(EventItemType(itemId, "Handout"))
                            relatedItems?.put(itemId, "Handout")
                        }
                    }
                }
                
                // Bulk insert the newly found types for caching
                if (newTypes.isNotEmpty()) {
                    // Found types are cached so later calls resolve them from EventItemType
                    // without querying each table. IDs matched in no table are never cached, so
                    // they are searched again on every call.
                    eventItemTypeDao.insertOrReplaceInTx(newTypes)
                }
            }
        } catch (e: Exception) {
            // On failure, relatedItems keeps whatever entries were added before the exception.
            Timber.e(e, "Failed to populate related items lookup table")
        }
    }

    private fun openSessionDetails(sessionId: Long?) {
        if (lifecycleActivity == null) {
            return
        }

        // The cast picks the Serializable overload of putExtra so a null ID can be passed.
        startActivity(Intent(lifecycleActivity, SessionDetailActivity::class.java)
            .putExtra("SessionID", sessionId as Serializable?)
        )
    }

    private fun openSpeakerDetails(speakerId: Long?) {
        if (lifecycleActivity == null) {
            return
        }

        startActivity(Intent(lifecycleActivity, SpeakerDetailActivity::class.java)
            .putExtra("SpeakerID", speakerId as Serializable?)
        )
    }

    private fun openExhibitorDetails(exhibitorId: Long?) {
        if (lifecycleActivity == null) {
            return
        }

        startActivity(Intent(lifecycleActivity, ExhibitorDetailActivity::class.java)
            .putExtra("ExhibitorID", exhibitorId as Serializable?)
        )
    }

    private fun getFeaturedSessions(sessions: List<Session>): MutableMap<Long, String> {
        val featured: MutableMap<Long, String> = HashMap()
        val tagDao = ESApp.getInstance().daoSession.tagDao
        for (session in sessions) {
            for (junction in session.tags) {
                // Tags that no longer load are skipped. A failure on one tag is logged and the
                // next tag is tried.
                val tag = tagDao.load(junction.tagId) ?: continue
                try {
                    val tagGroup = tag.getTagGroup()
                    if (tagGroup != null && tagGroup.role != null && tagGroup.role == "featured") {
                        featured[session.id] = tag.name
                        // Only the first featured tag per session is recorded, so its name becomes
                        // the session's label.
                        break
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Unable to check tag featured status")
                }
            }
        }
        return featured
    }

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
                        // Only the first featured tag per exhibitor is recorded.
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
        val event = ESApp.getInstance().selectedEvent ?: return
        ESApp.getInstance().updateSessionFlag(sessionId, event.id, flag)
    }

    private fun updateChildSessionSelections(parentSessionId: Long, flag: Int) {
        val event = ESApp.getInstance().selectedEvent ?: return

        // Get sessions and filter here, instead of using DAO.  That way we can use role-specific hide methods.
        val daoSession = ESApp.getInstance().daoSession
        // Only active child sessions of this parent are updated.
        val childSessions = daoSession.sessionDao.queryBuilder()
            .where(SessionDao.Properties.ParentSessionId.eq(parentSessionId),
                SessionDao.Properties.IsActive.eq(true))
            .list()
        // Children are loaded unfiltered and then passed through the role-aware hide check for
        // userRoles, so child sessions hidden for this user keep their current flag.
        val filteredSessions = Tools.removeHidden(childSessions, userRoles)
        ESApp.getInstance().bulkUpdateSessionFlags(filteredSessions, parentSessionId, event.id, flag)
    }

    private fun updateExhibitorSelection(exhibitorId: Long, flag: Int) {
        val event = ESApp.getInstance().selectedEvent ?: return
        ESApp.getInstance().updateExhibitorFlag(exhibitorId, event.id, flag)
    }

    private fun updateMenuItems() {
        if (menu == null) return

        val menuItem = menu!!.findItem(R.id.addToCalendar)
        if (menuItem != null) {
            // The calendar action is shown only when the item has a start time.
            menuItem.showIf(getItem()?.startTime != null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.custom_list_item_detail, menu)
        // The menu is kept so updateMenuItems can change its visibility later. Until this runs,
        // updateMenuItems does nothing.
        this.menu = menu
        updateMenuItems()
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.shareAsText) {
            shareText(null)
            return true
        }

        if (menuItem.itemId == R.id.addToCalendar) {
            shareCalendarEvent()
            return true
        }

        return super.onOptionsItemSelected(menuItem)
    }

    private fun shareText(textFormat: TextFormat?) {
        val activity = lifecycleActivity ?: return
        val item = getItem() ?: return

        // A null format means the user has not chosen one yet. The dialog calls this method again
        // with HTML for the positive button and plain text for the negative one. The neutral
        // button cancels the share.
        if (textFormat == null) {
            /* If we don't have a format yet, allow the user to choose one, then
             * call back into this method. */
            if (fragmentManager == null) {
                // Without a fragment manager the dialog cannot be shown, so the share is reported
                // as failed.
                lifecycleActivity?.toast(R.string.ErrorFailedToExport)
                return
            }

            val dialog = ShareFormatDialog()
            dialog.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    shareText(TextFormat.HTML)
                }

                override fun onNegativeActionSelected() {
                    shareText(TextFormat.PLAINTEXT)
                }

                override fun onNeutralActionSelected() {
                    /* Intentionally empty */
                }
            })
            fragmentManager?.let { dialog.show(it, "YesNoDialogFragment") }
            return
        }

        val dateFormat = DateFormat.getDateInstance(DateFormat.FULL)
        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        run {
            val currentEvent = ESApp.getInstance().selectedEvent
            if (currentEvent != null) {
                if (currentEvent.timeZone != null) {
                    // Dates and times are formatted in the event's time zone when it has one.
                    // Otherwise the device default is used.
                    dateFormat.timeZone = currentEvent.timeZone
                    timeFormat.timeZone = currentEvent.timeZone
                }

                // When both an event and an org are selected, the share is logged once for each.
                Analytics.logEvent_shared_content(null, currentEvent, "Custom", "summary")
            }

            val currentOrg = ESApp.getInstance().selectedOrg
            if (currentOrg != null) {
                Analytics.logEvent_shared_content(currentOrg, null, "Custom", "summary")
            }
        }

        val out = CustomListItemExporter(activity).export(item, textFormat, null, dateFormat, timeFormat).toString()
        val sendIntent = Intent()
        sendIntent.setAction(Intent.ACTION_SEND)
        // The MIME type follows the chosen format so receiving apps treat the text as HTML or
        // plain text.
        if (textFormat == TextFormat.HTML) {
            sendIntent.setType("text/html")
        }
        else {
            sendIntent.setType("text/plain")
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, out)
        startActivity(Intent.createChooser(sendIntent, getString(R.string.MenuItemShareAsSummary)))
    }

    private fun shareCalendarEvent() {
        val activity = lifecycleActivity ?: return
        val item = getItem() ?: return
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

        // startActivity throws when no installed app can handle the calendar intent. This is
        // reported as a missing feature instead of crashing.
        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.MenuItemShareAsEvent)))
        }
        catch (e: Exception) {
            context.toast(R.string.ErrorMissingFeature, Toast.LENGTH_LONG)

        }
    }

    fun setItemId(itemId: Long) {
        this.itemId = itemId
        // Clearing the cached item makes getItem load the new ID on its next call.
        _item = null

        // When switching between items, scroll to the top. The view isn't refreshed here.
        getBinding().scrollView.scrollTo(0, 0)
    }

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

            // An ID of 0 means the broadcast is not scoped to an event or tenant. A non-zero ID
            // that does not match the current selection causes the broadcast to be ignored.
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
                // Details are reloaded only when the sync reported success.
                loadDetails()
            }
        }
    }
}
