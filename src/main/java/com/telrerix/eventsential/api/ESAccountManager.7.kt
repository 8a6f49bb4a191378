package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.ExternalIdentityProvider
import com.telrerix.eventsential.greendao.OrgExternalIdentity
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.SocialProfile
import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.EventDirectoryEntryDao
import com.telrerix.eventsential.greendao.dao.OrgExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.SocialProfileDao
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao
import com.telrerix.eventsential.model.ESAuthToken
import com.telrerix.eventsential.model.PackedTimelinePost
import com.telrerix.eventsential.model.PackedTimelinePostSet
import com.telrerix.eventsential.util.Extensions.isPositive
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.util.ArrayList
import java.util.Date
import java.util.HashSet

object ESAccountManager {

    private var authToken: ESAuthToken? = null

    private fun notifyAPIOfSelectedEventsAndOrgs(context: Context): NetworkResponse {
        try {
            val token = authToken?.token
            // Without a valid session and a non-blank token no request is sent, and the caller
            // gets a failed response with status -998.
            if (!validateSession(context) || token.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }
            // Each ID is added once even if several selected rows share it, so the request carries
            // no duplicates.
            val selectedEvents = ArrayList<Long>()
            val events = ESApp.instance.daoSession.eventDao.queryBuilder().where(EventDao.Properties.IsSelected.eq(true)).list()
            for (event in events) {
                if (!selectedEvents.contains(event.id)) {
                    selectedEvents.add(event.id)
                }
            }
            val selectedOrgs = ArrayList<Long>()
            val tenants = ESApp.instance.daoSession.selectedTenantDao.queryBuilder().where(SelectedTenantDao.Properties.IsActive.eq(true)).list()
            for (tenant in tenants) {
                if (!selectedOrgs.contains(tenant.tenantId)) {
                    selectedOrgs.add(tenant.tenantId)
                }
            }

            val response = NetworkDelegate.notifyAPIOfSelectedEventsAndOrgs(context, token, selectedEvents, selectedOrgs)
            if (response.success) {
                // A body that is not valid JSON throws here and ends in the generic failed
                // response at the bottom, not the server's response.
                val json = JSONObject(response.data as String)

                // Missing participation data only logs a warning and does not turn a successful
                // response into a failure. Entries that are not objects are skipped, and each
                // valid one is upserted on its own.
                val socialParticipationJSON = json.optJSONArray("socialParticipation")
                if (socialParticipationJSON != null) {
                    for (i in 0 until socialParticipationJSON.length()) {
                        socialParticipationJSON.optJSONObject(i)?.let { parseSocialParticipation(it) }
                    }
                } else Timber.w("Social participation was not present in server response to list of selected event IDs")

                val selectedOrgsJSON = json.optJSONArray("selectedOrgs")
                // The parsed result is only checked for null, which happens only when the
                // "selectedOrgs" key is absent.
                val selectedOrgsParsed = selectedOrgsJSON?.let { parseSelectedTenants(it) }
                if (selectedOrgsParsed == null) Timber.w("Selected organizations were not present in server response to list of selected event IDs")
            } else {
                Timber.e("Failed to notify API of selected events on this device: ${response.statusCode}")
                onAPIRequestFailed(context, response)
            }
            return response
        } catch (e: Exception) {
            Timber.e(e, "Failed to update password")
        }
        return NetworkResponse(false)
    }

    private fun parseSocialParticipation(json: JSONObject): Boolean {
        try {
            // A record without eventID reads as 0 and is stored under event 0.
            val eventID = json.optLong("eventID")
            val isApproved = json.optBoolean("isApproved", false)
            val directoryOption = json.optBoolean("directoryOption", false)
            val messagingOption = json.optBoolean("messagingOption", false)
            val showEmail = json.optBoolean("showEmail", false)
            val version = Tools.optString(json, "version")
            val updatedOn = Tools.parseDateString(Tools.optString(json, "updatedOn"), null, Date())
            val sp = SocialParticipation(eventID, isApproved, directoryOption, messagingOption, showEmail, updatedOn, version)
            ESApp.instance.daoSession.socialParticipationDao.insertOrReplace(sp)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to parse social participation data from server")
            return false
        }
        return true
    }

    private fun parseExternalIdentityProviders(json: JSONArray): Boolean {
        try {
            // All entries are parsed before anything is deleted, so a parse error leaves the
            // stored providers unchanged.
            val externalIdentityProviders = ArrayList<ExternalIdentityProvider>()

            for (i in 0 until json.length()) {
                val eip = json.optJSONObject(i) ?: continue

                val name = Tools.optString(eip, "name")
                val auth = Tools.optString(eip, "auth")
                val provider = Tools.optString(eip, "provider")
                val helpURL = Tools.optString(eip, "helpURL")
                externalIdentityProviders.add(ExternalIdentityProvider(name, auth, provider, helpURL))
            }

            // The stored list is replaced as a whole: providers missing from the response are
            // dropped, and an empty array clears them all.
            ESApp.instance.daoSession.externalIdentityProviderDao.deleteAll()
            ESApp.instance.daoSession.externalIdentityProviderDao.insertOrReplaceInTx(externalIdentityProviders)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to parse external identity providers list from server")
            return false
        }
        return true
    }

    private fun parseOrgIdentities(orgID: Long, json: JSONArray): Boolean {
        try {
            val externalIdentities = ArrayList<OrgExternalIdentity>()

            for (i in 0..json.length()) {
                // Each entry has its own try, so one malformed identity is logged and skipped
                // without losing the rest of the organization's identities.
                try {
                    val jsonObj = json.optJSONObject(i) ?: continue

                    val id = Tools.optString(jsonObj, "id")
                    val sourceID = jsonObj.optLong("sourceID")
                    val linkMethod = Tools.optString(jsonObj, "linkMethod")
                    val externalKey = Tools.optString(jsonObj, "externalKey")
                    val authIdentifier = Tools.optString(jsonObj, "authIdentifier")
                    val email = Tools.optString(jsonObj, "emailAddress")
                    val isActive = jsonObj.optBoolean("isActive")

                    externalIdentities.add(OrgExternalIdentity(id, sourceID, orgID, linkMethod, externalKey, authIdentifier, email, isActive))
                } catch (e: Exception) {
                    Timber.e(e, "Failed to parse org identity")
                }
            }

            val dao = ESApp.instance.daoSession.orgExternalIdentityDao
            // Identities are upserted first. Then this organization's rows whose IDs are not in
            // the response are deleted, so the local table matches the server for this orgID.
            dao.insertOrReplaceInTx(externalIdentities)
            Timber.v("Updated ${externalIdentities.size} identities for organization $orgID")

            val externalIdentityIds = ArrayList<String?>(externalIdentities.size)
            for (externalIdentity in externalIdentities) {
                externalIdentityIds.add(externalIdentity.id)
            }

            val obsoleteIdentities = dao.queryBuilder()
                    .where(OrgExternalIdentityDao.Properties.TenantId.eq(orgID), OrgExternalIdentityDao.Properties.Id.notIn(externalIdentityIds))
                    .list()

            if (!obsoleteIdentities.isEmpty()) {
                Timber.w("Found ${obsoleteIdentities.size} obsolete identities for organization $orgID; removing")
                dao.deleteInTx(obsoleteIdentities)
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to parse org identity data from server")
            return false
        }
        return true
    }

    /**
     * Inserts or updates social posts in the local database.
     *
     * @param eventItemId Null if not associated with a snapshot-able feed.
     * @param postSet The data to be inserted/updated
     * @param markAffectedSnapshotsAsOutdated If true, snapshots for the same event will be updated
     * to be marked "outdated" if new posts are found.
     */
    fun insertOrUpdateTimelineData(context: Context, eventItemId: Long?, postSet: PackedTimelinePostSet, markAffectedSnapshotsAsOutdated: Boolean) {
        val timelinePosts = ArrayList<PackedTimelinePost>()
        val socialProfiles = ArrayList<SocialProfile>()
        val posts = ArrayList<TimelinePost>()
        val comments = ArrayList<TimelineComment>()
        val likes = ArrayList<TimelineLike>()
        val postIds = HashSet<Long?>()

        val session = ESApp.instance.daoSession
        val eventDao = ESApp.instance.daoSession.eventDao

        postSet.posts?.let { timelinePosts.addAll(it) }
        postSet.posters?.let { socialProfiles.addAll(it) }
        // A zero or negative event ID counts as absent. The event may then be taken from the first
        // poster further down.
        var eventId: Long? = if (postSet.eventId.isPositive()) postSet.eventId else null

        if (eventId != null) {
            val event = eventDao.load(eventId)

            if (event != null) {
                // Only the event-wide feed (item ID null or 0) moves the event's timeline cursor.
                // Item-level feeds can still update page size and discontinuity.
                if (eventItemId == null || eventItemId == 0L) {
                    if (postSet.cursor.isPositive()) event.socialTimelineCursor = postSet.cursor
                }
                if (postSet.pageSize.isPositive())
                    event.socialTimelinePageSize = postSet.pageSize
                // Stored posts with a timestamp before the discontinuity are deleted. The delete
                // is filtered by the currently selected event's ID.
                if (postSet.discontinuity.isPositive()) {
                    Timber.v("API response indicates a discontinuity at ${postSet.discontinuity}")
                    event.lastSocialTimelineDiscontinuity = postSet.discontinuity
                    session.timelinePostDao.queryBuilder().where(TimelinePostDao.Properties.EventId.eq(ESApp.instance.selectedEvent?.id),
                            TimelinePostDao.Properties.Timestamp.lt(postSet.discontinuity)).buildDelete().executeDeleteWithoutDetachingEntities()
                }
                eventDao.update(event)

                // The selected event is swapped for the freshly updated instance, so it reflects
                // the new cursor, page size and discontinuity.
                ESApp.instance.selectedEvent?.let {
                    if (it.id != null && it.id == eventId) ESApp.instance.selectedEvent = event
                }
            }
        }

        // Extract and maybe store the other content
        for (timelinePost in timelinePosts) {
            timelinePost.post?.let {
                posts.add(it)
                postIds.add(it.id)
            }
            timelinePost.comments?.let { comments.addAll(it) }
            timelinePost.likes?.let { likes.addAll(it) }
        }

        // Store the social profiles first
        if (!socialProfiles.isEmpty()) {
            // When the post set carried no event, the event of the first poster is used for the
            // profile checks and the pending-post lookup.
            if (eventId == null) eventId = socialProfiles.iterator().next().eventId

            // Check for directory entries or known social profiles before trying to store these fully.
            val existingIds = HashSet<String?>()
            val filteredProfiles = ArrayList<SocialProfile>()
            val existingProfiles = ESApp.instance.daoSession.socialProfileDao.queryBuilder().where(SocialProfileDao.Properties.EventId.eq(eventId)).list()
            val directoryEntries = ESApp.instance.daoSession.eventDirectoryEntryDao.queryBuilder().where(EventDirectoryEntryDao.Properties.EventId.eq(eventId),
                    EventDirectoryEntryDao.Properties.Type.eq("Profile")).list()
            // A profile is stored only if its userId is non-blank and not already known, either
            // from a stored profile or a "Profile" directory entry for this event. Existing
            // profiles are never overwritten, and within one batch the first profile for a userId
            // wins.
            for (existingProfile in existingProfiles) if (!existingProfile.userId.isNullOrBlank()) existingIds.add(existingProfile.userId)
            for (directoryEntry in directoryEntries) existingIds.add(directoryEntry.id)
            for (profile in socialProfiles) {
                if (profile.userId.isNullOrBlank() || existingIds.contains(profile.userId)) continue
                filteredProfiles.add(profile)
                existingIds.add(profile.userId)
            }

            if (filteredProfiles.isNotEmpty()) {
                ESApp.instance.daoSession.socialProfileDao.insertOrReplaceInTx(filteredProfiles)
            }
        }

        // Now, store the posts and like/comment data
        if (timelinePosts.isNotEmpty()) {
            // Comments and likes of the incoming posts are deleted before reinsertion, so ones no
            // longer in the response disappear. Posts outside this batch keep theirs.
            session.timelineCommentDao.queryBuilder().where(TimelineCommentDao.Properties.TimelinePostId.`in`(postIds)).buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities()
            session.timelineLikeDao.queryBuilder().where(TimelineLikeDao.Properties.TimelinePostId.`in`(postIds)).buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities()
            session.timelinePostDao.insertOrReplaceInTx(posts)
            session.timelineCommentDao.insertOrReplaceInTx(comments)
            session.timelineLikeDao.insertOrReplaceInTx(likes)
        }

        if (markAffectedSnapshotsAsOutdated) {
            // Identify posts that were newly created by the user (from within this app).
            // When we find local posts, we need to remove the ID from the pending timeline
            // posts set so that we don't check on them again until the user posts something
            // new on this device.
            val pendingTimelinePostIds = SettingsManager.getPendingTimelinePostIds(context, eventId)
            val postIdsToMarkAsOutdated = HashSet<Long?>() // Which timeline post IDs need to be checked against snapshots?
            val affectedItemIds = HashSet<Long?>() // Which event item IDs have affected snapshots?
            val remainingPendingPostIds = HashSet<Long?>(pendingTimelinePostIds)
            var locatedLocalPost = false // Did we find at least 1 locally-posted post?

            // Posts whose IDs are pending are ones this user created on this device. They are
            // dropped from the pending set and never mark snapshots outdated.
            for (post in posts) {
                if (pendingTimelinePostIds.contains(post.id)) {
                    remainingPendingPostIds.remove(post.id)
                    locatedLocalPost = true
                    continue
                }

                postIdsToMarkAsOutdated.add(post.id)
                // Only a positive item ID narrows the snapshots affected by this post.
                if (post.eventItemId.isPositive()) affectedItemIds.add(post.eventItemId)
            }

            if (postIdsToMarkAsOutdated.isNotEmpty()) {
                val queryBuilder = session.timelineSnapshotDao.queryBuilder().where(TimelineSnapshotDao.Properties.EventId.eq(eventId))
                // For this event, event-wide snapshots (item ID null or 0) are always marked
                // outdated. Item snapshots are marked only when one of the new posts belongs to
                // that item.
                queryBuilder.whereOr(TimelineSnapshotDao.Properties.EventItemId.isNull,
                        TimelineSnapshotDao.Properties.EventItemId.eq(0L), TimelineSnapshotDao.Properties.EventItemId.`in`(affectedItemIds))
                val affectedSnapshots = queryBuilder.list()
                for (snapshot in affectedSnapshots) snapshot.isOutdated = true
                session.timelineSnapshotDao.updateInTx(affectedSnapshots)
            }

            // The pending set is rewritten only when at least one pending post was found, so
            // unmatched IDs stay pending.
            if (locatedLocalPost) SettingsManager.setPendingTimelinePostIds(context, eventId, remainingPendingPostIds)
        }

        if (postSet.removedPostIds?.isNotEmpty() == true) {
            val removedPostIds = postSet.removedPostIds ?: HashSet()
            // Removed posts are flagged, not deleted, both in the post table and in snapshot
            // posts. IDs not stored locally are ignored.
            val posts = session.timelinePostDao.queryBuilder().where(TimelinePostDao.Properties.Id.`in`(removedPostIds)).list()
            for (post in posts)
                post.isRemoved = true
            session.timelinePostDao.updateInTx(posts)

            val snapshotPosts = session.timelineSnapshotPostDao.queryBuilder().where(TimelineSnapshotPostDao.Properties.PostId.`in`(removedPostIds)).list()
            for (snapshotPost in snapshotPosts)
                snapshotPost.isRemoved = true
            session.timelineSnapshotPostDao.updateInTx(snapshotPosts)
        }
    }

}
