package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.EventDirectoryEntry
import com.telrerix.eventsential.greendao.SocialExternalIdentity
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.TenantAlert
import com.telrerix.eventsential.greendao.UserExternalIdentity
import com.telrerix.eventsential.greendao.dao.SocialExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.TenantAlertDao
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.model.ESAuthToken
import com.telrerix.eventsential.model.ESEmailAddress
import com.telrerix.eventsential.model.PackedDirectoryEntrySet
import com.telrerix.eventsential.model.PackedTimelinePostSet
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

object ESAccountManager {

    private var authToken: ESAuthToken? = null
    private val emailAddresses = ConcurrentHashMap<String, ESEmailAddress>()

    /**
     * Extracts and saves the organization alerts, marking retired ones as inactive.
     */
    private fun parseOrganizationAnnouncements(obj: JSONObject, tenantId: Long): Boolean {
        try {
            val announcementsArray = obj.optJSONArray("announcements")
            val deletedIdsArray = obj.optJSONArray("inactiveAnnouncementIDs")
            val latestAlertVersion = obj.optString("lastVersion")
                    ?: ""
            val dao = ESApp.getInstance().daoSession.tenantAlertDao

            // Retired IDs are applied before the announcements array, so if an ID appears in both,
            // the array's isActive value is written last and wins.
            if (deletedIdsArray != null) {
                val idSet = HashSet<Long>()
                var i = 0
                val d = deletedIdsArray.length()
                while (i < d) {
                    val thisId = deletedIdsArray.optLong(i)
                    // optLong yields 0 for missing or non-numeric entries, so IDs of zero or below
                    // are dropped rather than matched.
                    if (thisId > 0) idSet.add(thisId)
                    i += 1
                }
                if (idSet.isNotEmpty()) {
                    val outList = dao.queryBuilder()
                            .where(TenantAlertDao.Properties.Id.`in`(idSet))
                            .list()
                    for (alert in outList) {
                        alert.isActive = false
                    }
                    // Retired alerts are kept and flagged inactive rather than deleted. Only IDs
                    // that already exist locally are touched.
                    dao.insertOrReplaceInTx(outList)
                }
            }

            if (announcementsArray != null) {
                val tenantAlertList = ArrayList<TenantAlert>()
                var i = 0
                val d = announcementsArray.length()
                while (i < d) {
                    val thisAlert = announcementsArray.optJSONObject(i)
                    if (thisAlert != null) {
                        val existing = dao.load(thisAlert.optLong("id"))
                        // The server record has no seen flag, so it is carried over from any
                        // stored copy. Without this, insertOrReplace would reset alerts the user
                        // already viewed to unseen. A missing record or a null flag gives false.
                        val seen = (existing != null && existing.seen != null && existing.seen)
                        tenantAlertList.add(TenantAlert(
                                thisAlert.optLong("id"),
                                tenantId,
                                Tools.optString(thisAlert, "title"),
                                Tools.parseDateString(Tools.optString(thisAlert, "postedOn")),
                                Tools.optString(thisAlert, "content"),
                                thisAlert.optBoolean("isUrgent"),
                                seen,
                                thisAlert.optBoolean("isActive"),
                                thisAlert.optLong("timestamp"),
                                Tools.optString(thisAlert, "version"),
                                thisAlert.optJSONArray("accessRequirements")?.toString()))
                    }
                    i += 1
                }
                dao.insertOrReplaceInTx(tenantAlertList)
            }

            // The version is advanced only after both writes above succeed. If an exception is
            // thrown earlier, the old version is kept and the next fetch asks again from it. Any
            // deactivations already committed stay in place.
            if (!latestAlertVersion.isBlank()) {
                val tenantDao = ESApp.getInstance().daoSession.tenantDao
                val tenant = tenantDao.load(tenantId)
                if (tenant != null) {
                    tenant.alertsLatestVersion = latestAlertVersion
                    tenantDao.update(tenant)
                }
            }

            return true

        } catch (e: Exception) {
            Timber.e(e, "Failed to parse organization alerts")
            return false
        }

    }

    /**
     * The lookup is an exact string match on the key, so case and whitespace must match the stored
     * address.
     */
    fun hasEmailAddress(emailAddress: String): Boolean {
        return emailAddresses.containsKey(emailAddress)
    }

    /**
     * @return `Null` on parsing failure; otherwise a new instance of [UserExternalIdentity] reflecting the properties held in
     * the specified [JSONObject].
     */
    private fun parseExternalIdentity(json: JSONObject): UserExternalIdentity? {
        try {
            return UserExternalIdentity(Tools.optString(json, "id"),
                    Tools.optString(json, "name"),
                    Tools.optString(json, "auth"),
                    Tools.optString(json, "provider"),
                    Tools.optString(json, "externalName"),
                    Tools.optString(json, "externalKey"),
                    Tools.optString(json, "profileURL"))

        } catch (e: Exception) {
            Timber.e(e, "Failed to parse external identity")
            return null
        }

    }

    /**
     * Retrieves the external identity providers from the API.
     */
    fun pullExternalIdentityProvidersFromAPI(ctx: Context): NetworkResponse {
        try {
            val token = authToken?.token ?: ""

            // If this isn't a valid session, it's not worth proceeding further
            if (!validateSession(ctx) || token.isBlank()) {
                // A status code of -998 marks a call that was refused locally because there is no
                // usable session. No request is sent in that case.
                return NetworkResponse(false, -998)
            }

            val resp = NetworkDelegate.getExternalIdentityProviders(ctx, token)

            if (resp.success) {
                // Attempt to parse the response data
                if (!parseExternalIdentityProviders(JSONArray(resp.data as String))) {
                    Timber.e("External identity provider data was received from server, but couldn't parse it")
                    return NetworkResponse(false)
                }
            } else {
                // The network request failed for some reason
                onAPIRequestFailed(ctx, resp)
            }

            return resp

        } catch (e: Exception) {
            Timber.e(e, "Failed to pull external identity provider data from API")
            return NetworkResponse(false)
        }

    }

    /**
     * Updates an external identity record linked to the associated user account.
     */
    fun addOrUpdateExternalIdentity(ctx: Context, auth: String, provider: String?, externalName: String, externalKey: String?, profileUrl: String?): NetworkResponse {
        try {
            val token = authToken?.token ?: ""

            // If this isn't a valid session, it's not worth proceeding further
            if (!validateSession(ctx) || token.isBlank()) {
                return NetworkResponse(false, -998)
            }

            val resp = NetworkDelegate.addOrUpdateExternalIdentity(ctx, token, auth, provider,
                    externalName, externalKey, profileUrl)
            if (resp.success) {
                val rawData = resp.data as String
                val json = JSONObject(rawData)

                val externalIdentity = parseExternalIdentity(json)
                if (externalIdentity != null) {
                    ESApp.getInstance().daoSession.userExternalIdentityDao.insertOrReplace(externalIdentity)
                    Timber.v("External identity record updated successfully")
                    // Return the inserted external identity
                    return NetworkResponse(true, resp.statusCode, externalIdentity)
                } else {
                    Timber.e("External identity was accepted by server, but failed to parse the server response")
                }
            } else {
                // The network request failed for some reason
                onAPIRequestFailed(ctx, resp)
            }

            return resp

        } catch (e: Exception) {
            Timber.e(e, "Failed to update external identity record")
            return NetworkResponse(false)
        }

    }

    fun deleteExternalIdentity(ctx: Context, id: String): NetworkResponse {
        try {
            val token = authToken?.token
            // If this isn't a valid session, it's not worth proceeding further
            if (!validateSession(ctx) || !Extensions.isComplete(authToken) || token == null) {
                return NetworkResponse(false, -998)
            }

            val resp = NetworkDelegate.deleteExternalIdentity(ctx, token, id)
            if (resp.success) {
                Timber.v("External identity record deleted successfully")
            } else {
                // The network request failed for some reason
                Timber.e("Failed to delete external identity record")
                onAPIRequestFailed(ctx, resp)
            }

            return resp

        } catch (e: Exception) {
            Timber.e(e, "Failed to delete external identity record")
            return NetworkResponse(false)
        }

    }

    /**
     * Pulls a block of event directory entries from the API into the local database.
     * @param explicitUrl The location of the page of directory entries to fetch.
     */
    fun pullEventDirectoryFromAPI(ctx: Context, eventId: Long, explicitUrl: String?): NetworkResponse {

        try {
            val token = authToken?.token
            // The result isn't checked. The directory is still requested, with a null token when
            // there is no session.
            validateSession(ctx)

            val daoSession = ESApp.getInstance().daoSession

            val targetEvent = daoSession.eventDao.load(eventId)
            if (targetEvent == null) {
                Timber.e("Event ID $eventId was not found")
                return NetworkResponse(false)
            }

            val resp = NetworkDelegate.getEventDirectory(ctx, token, eventId,
                    targetEvent.lastDirectoryVersion, explicitUrl)

            if (resp.success) {
                val packedDirectory = resp.data as PackedDirectoryEntrySet
                val directoryPairList = packedDirectory.entries
                val directoryEntries = ArrayList<EventDirectoryEntry>()
                val externalIdentities = ArrayList<SocialExternalIdentity>()
                val signatureMap = HashMap<String, List<SocialExternalIdentity>>()
                for (entry in directoryPairList) {
                    directoryEntries.add(entry.directoryEntry)
                    val thisId = entry.directoryEntry.id
                    // Keyed by entry ID, so if one page repeats an ID, only the last entry's
                    // identities are kept here, while both entries go into directoryEntries.
                    signatureMap[thisId] = entry.externalIdentities
                }

                for ((key, value) in signatureMap) {
                    for (thisIdentity in value) {
                        externalIdentities.add(thisIdentity)

                        // The user's stored identities for this event are removed before the new
                        // set is inserted at the end. An entry that arrives with an empty identity
                        // list keeps whatever identities it already had.
                        daoSession.socialExternalIdentityDao
                                .queryBuilder()
                                .where(SocialExternalIdentityDao.Properties.EventId.eq(eventId), SocialExternalIdentityDao.Properties.UserId.eq(key))
                                .buildDelete()
                                .forCurrentThread()
                                .executeDeleteWithoutDetachingEntities()
                    }
                }

                // Delete any entries that need to be deleted
                Tools.deleteEventDirectoryEntriesById(daoSession, eventId, packedDirectory.deletedIds)

                // Insert the new entries
                daoSession.eventDirectoryEntryDao.insertOrReplaceInTx(directoryEntries)
                // Plain insert is used here, which relies on the deletes above having removed the
                // earlier rows for these users.
                daoSession.socialExternalIdentityDao.insertInTx(externalIdentities)

                targetEvent.socialDirectoryCustom1Label = packedDirectory.custom1Label
                targetEvent.socialDirectoryCustom2Label = packedDirectory.custom2Label
                // The version is saved per page. The recursive call reloads the event, so the next
                // page is requested with this page's version.
                targetEvent.lastDirectoryVersion = packedDirectory.lastVersion
                daoSession.eventDao.update(targetEvent)

                // Process additional directory entries, if necessary.
                return if (!packedDirectory.nextPageUrl.isNullOrBlank()) {
                    // Each further page recurses. The result is the last page's response, and
                    // pages already stored stay stored if a later page fails.
                    pullEventDirectoryFromAPI(ctx, eventId, packedDirectory.nextPageUrl)
                } else resp

            } else {
                Timber.e("Directory data import for event $eventId failed")
            }

            // Unlike the other pulls, a failed directory request doesn't go through
            // onAPIRequestFailed.
            return resp

        } catch (e: Exception) {
            Timber.e(e, "Failed to download social directory for event $eventId from API")
            return NetworkResponse(false)
        }

    }

    /**
     * Pulls a block of timeline posts (optionally filtered to a single event item)
     * from the API into the local database.
     */
    fun pullTimelineFromAPI(ctx: Context, eventId: Long, eventItemId: Long?,
                            cursor: Long?, olderThanCursor: Boolean?, explicitUrl: String?,
                            markAffectedSnapshotsAsOutdated: Boolean): NetworkResponse {

        try {
            validateSession(ctx)
            val token = authToken?.token

            val resp = NetworkDelegate.getTimeline(ctx, token, eventId, eventItemId,
                    cursor, olderThanCursor, explicitUrl)

            if (resp.success) {
                val postSet: PackedTimelinePostSet? = resp.data as PackedTimelinePostSet?

                if (postSet == null) {
                    Timber.e("Failed to parse timeline data")
                    return NetworkResponse(false)
                }

                val daoSession = ESApp.getInstance().daoSession

                // The reported flag exists only locally, so it is read for all events before the
                // server copies are stored and then copied onto matching incoming posts and
                // comments.
                val reportedPosts = daoSession.timelinePostDao
                        .queryBuilder()
                        .where(TimelinePostDao.Properties.HasBeenReportedByUser.eq(true))
                        .list()

                val reportedComments = daoSession.timelineCommentDao
                        .queryBuilder()
                        .where(TimelineCommentDao.Properties.HasBeenReportedByUser.eq(true))
                        .list()

                val reportedPostIds = ArrayList<Long>()
                for (next in reportedPosts) {
                    reportedPostIds.add(next.id)
                }

                val reportedCommentsIds = ArrayList<Long>()
                for (next in reportedComments) {
                    reportedCommentsIds.add(next.id)
                }

                if (postSet.posts != null) {
                    for (next in postSet.posts ?: listOf()) {
                        val post = next.post ?: continue
                        if (reportedPostIds.size > 0 && reportedPostIds.contains(post.id)) {
                            post.hasBeenReportedByUser = true
                        }

                        if (next.comments != null) {
                            for (comment in next.comments ?: listOf()) {
                                if (reportedCommentsIds.size > 0) {
                                    if (reportedCommentsIds.contains(comment.id)) {
                                        comment.hasBeenReportedByUser = true
                                    }
                                }
                            }
                        }
                    }
                }

                // A positive discontinuity means stored posts older than that timestamp are
                // dropped for this event, or only for this event item when eventItemId is
                // positive. Their comments and likes are dropped too.
                if (Extensions.isPositive(postSet.discontinuity)) {
                    // Purge any known records older than the discontinuity.
                    val purgePostIds = HashSet<Long>()
                    val postBuilder = daoSession.timelinePostDao
                            .queryBuilder()
                            .where(TimelinePostDao.Properties.EventId.eq(eventId),
                                    TimelinePostDao.Properties.Timestamp.lt(postSet.discontinuity))
                    if (Extensions.isPositive(eventItemId)) {
                        postBuilder.where(TimelinePostDao.Properties.EventItemId.isNotNull(),
                                TimelinePostDao.Properties.EventItemId.eq(eventItemId))
                    }
                    val dropPosts = postBuilder.list()

                    // Post IDs must be collected before the delete below, because comments and
                    // likes are removed by post ID afterwards.
                    for (nextPost in dropPosts) {
                        purgePostIds.add(nextPost.id)
                    }

                    // Delete all of the posts older than the discontinuity
                    postBuilder.buildDelete().executeDeleteWithoutDetachingEntities()

                    // Now cascade outward to comments and likes.
                    daoSession.timelineCommentDao
                            .queryBuilder()
                            .where(TimelineCommentDao.Properties.TimelinePostId.`in`(purgePostIds))
                            .buildDelete()
                            .executeDeleteWithoutDetachingEntities()

                    daoSession.timelineLikeDao
                            .queryBuilder()
                            .where(TimelineLikeDao.Properties.TimelinePostId.`in`(purgePostIds))
                            .buildDelete()
                            .executeDeleteWithoutDetachingEntities()

                    val workingEvent = daoSession.eventDao.load(eventId)
                    if (workingEvent != null) {
                        workingEvent.lastSocialTimelineDiscontinuity = postSet.discontinuity
                        daoSession.eventDao.update(workingEvent)
                        // The in-memory selected event is replaced so that it carries the new
                        // discontinuity. A different selected event is left alone.
                        val selectedEvent = ESApp.getInstance().selectedEvent
                        if (selectedEvent != null) {
                            if (selectedEvent.id != null) {
                                if (selectedEvent.id == eventId) {
                                    // Re-sync the selected event so it carries the updated
                                    // discontinuity information
                                    ESApp.getInstance().selectedEvent = workingEvent
                                }
                            }
                        }
                    }
                }

                insertOrUpdateTimelineData(ctx, eventItemId, postSet, markAffectedSnapshotsAsOutdated)

            } else {
                // The network request failed for some reason
                Timber.e("Timeline data import failed")
                onAPIRequestFailed(ctx, resp)
            }

            return resp

        } catch (e: Exception) {
            Timber.e(e, "Failed to download timeline from API")
            return NetworkResponse(false)
        }

    }

    fun pullOrganizationAnnouncementsFromAPI(ctx: Context, orgId: Long, olderThan: Long?, explicitUrl: String?): NetworkResponse {
        val tenant: Tenant? = ESApp.getInstance().daoSession.tenantDao.load(orgId)
        if (tenant == null) {
            Timber.e("Failed to locate organization ID $orgId")
            return NetworkResponse(false)
        }

        // A null hasBologna counts as unsupported, the same as false, so announcements are only
        // fetched when the flag is explicitly true.
        if (tenant.hasBologna != true) {
            Timber.e("Organization $orgId doesn't currently support organization announcements.")
            return NetworkResponse(false)
        }

        // Announcements are still requested without a session: the token is sent as null rather
        // than the request being abandoned.
        val token = if (Extensions.isComplete(authToken) && validateSession(ctx)) authToken?.token else null
        val resp = NetworkDelegate.getOrganizationAnnouncements(ctx, token, orgId, tenant.previewCode,
                if (olderThan == null) tenant.alertsLatestVersion else null,
                olderThan, explicitUrl)

        // A failure keeps the server status code, but drops the response body.
        if (!resp.success || resp.data == null) {
            Timber.e("Tried to fetch organization announcements, but failed: ${resp.statusCode}")
            return NetworkResponse(false, resp.statusCode)
        }

        try {
            val jsonRaw = resp.data as String
            if (!parseOrganizationAnnouncements(JSONObject(jsonRaw), orgId)) {
                return NetworkResponse(false)
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while fetching organization announcements")
            return NetworkResponse(false)
        }

        // On success the data is still the raw JSON string, while the parsed alerts are already in
        // the database.
        return resp
    }
}
