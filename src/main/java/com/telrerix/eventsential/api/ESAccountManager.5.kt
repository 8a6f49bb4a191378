package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.Message
import com.telrerix.eventsential.greendao.TenantSocialProfile
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.ESAuthToken
import com.telrerix.eventsential.model.PackedConversationSet
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools
import java.util.Date
import org.json.JSONObject
import timber.log.Timber

object ESAccountManager {

    /**
     * This single token is shared by every call on this object. Each call reads it once into a
     * local before use.
     */
    private var authToken: ESAuthToken? = null

    fun getAllMessages(ctx: Context): NetworkResponse {
        return try {

            val session = authToken?.token
            // -998 means there is no usable session: either validation failed or the token is null
            // or blank.
            if (!validateSession(ctx) || session.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            //Retrieve new messages, if any.
            val response = NetworkDelegate.getMessages(ctx,
                session,
                null,
                null,
                null,
                getLatestMessageTimestamp(ctx),
                null,
                null)

            // The last-checked timestamp advances only after the messages are stored. If the
            // insert fails, the next call asks again from the same latest-message timestamp.
            if (response.success) {
                // On success, data must be a PackedConversationSet. Anything else throws
                // ClassCastException, which the catch turns into NetworkResponse(false).
                val packedConversationSet = response.data as PackedConversationSet
                val insertResponse = insertOrUpdateMessages(ctx, packedConversationSet, null, null, null)
                if (insertResponse.success) {
                    SettingsManager.setLastCheckedAllMessagesTimestamp(ctx, Date().time)
                }
                insertResponse
            } else {
                Timber.e("Account-wide message data import failed")
                onAPIRequestFailed(ctx, response)
                response
            }

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to download messages from API")
            NetworkResponse(false)
        }

    }

    fun getMessagesForEvent(ctx: Context, eventId: Long): NetworkResponse {
        return try {

            val session = authToken?.token
            if (!validateSession(ctx) || session.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            // -997 means there is a session, but this event is not approved for social features.
            // The approval check runs before any network call.
            if(!isApprovedForSocialFeatures(eventId)) {
                return NetworkResponse(false, -997)
            }

            //Retrieve new messages, if any.
            val response = NetworkDelegate.getMessages(ctx,
                    session,
                    null,
                    eventId,
                    null,
                    getLastEventMessageTimestamp(ctx, eventId),
                    null,
                    null)

            if (response.success) {
                val packedConversationSet = response.data as PackedConversationSet
                // Unlike getAllMessages, this returns the insert result and does not update any
                // last-checked timestamp.
                insertOrUpdateMessages(ctx, packedConversationSet, null, eventId, null)
            } else {
                Timber.e("Message data import failed for event ID $eventId")
                onAPIRequestFailed(ctx, response)
                response
            }

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to download messages from API")
            NetworkResponse(false)
        }

    }

    fun getMessagesForOrganization(ctx: Context, orgId: Long): NetworkResponse {
        return try {

            val session = authToken?.token
            if (!validateSession(ctx) || session.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            //Retrieve new messages, if any.
            val response = NetworkDelegate.getMessages(ctx,
                    session,
                    orgId,
                    null,
                    null,
                    getLastOrgMessageTimestamp(ctx, orgId),
                    null,
                    null)

            if (response.success) {
                val packedConversationSet = response.data as PackedConversationSet
                insertOrUpdateMessages(ctx, packedConversationSet, orgId, null, null)
            } else {
                Timber.e("Message data import failed for org ID $orgId")
                onAPIRequestFailed(ctx, response)
                response
            }

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to download messages from API")
            NetworkResponse(false)
        }

    }

    /**
     * Needs either a non-blank otherUserId or a non-blank explicitUrl. since and olderThan are
     * passed through to the request unchanged.
     */
    fun getOrganizationMessageThread(ctx: Context, orgId: Long, otherUserId: String, since: Long?, olderThan: Long?, explicitUrl: String?): NetworkResponse {
        return getMessageThread(ctx, orgId, Constants.ESContext.ORGANIZATION, otherUserId, since, olderThan, explicitUrl)
    }

    fun getEventMessageThread(ctx: Context, eventId: Long, otherUserId: String, since: Long?, olderThan: Long?, explicitUrl: String?): NetworkResponse {
        return getMessageThread(ctx, eventId, Constants.ESContext.EVENT, otherUserId, since, olderThan, explicitUrl)
    }

    private fun getMessageThread(ctx: Context, esContextId: Long, esContext: Constants.ESContext, otherUserId: String, since: Long?, olderThan: Long?, explicitUrl: String?): NetworkResponse {
        return try {

            //Either a valid other user ID or an explicit url is a requirement
            if (explicitUrl.isNullOrBlank() && otherUserId.isBlank()) {
                throw IllegalArgumentException("OtherUserID is required.")
            }

            val session = authToken?.token
            if (!validateSession(ctx) || session.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            //Retrieve messages
            val response: NetworkResponse = when (esContext) {
                Constants.ESContext.EVENT    -> {
                    NetworkDelegate.getMessages(ctx,
                            session,
                            null,
                            esContextId,
                            otherUserId,
                            since,
                            olderThan,
                            explicitUrl)
                }
                Constants.ESContext.ORGANIZATION -> {
                    NetworkDelegate.getMessages(ctx,
                            session,
                            esContextId,
                            null,
                            otherUserId,
                            since,
                            olderThan,
                            explicitUrl)
                }
            }

            if (response.success) {
                val packedConversationSet = response.data as PackedConversationSet
                when (esContext) {
                    Constants.ESContext.EVENT    -> {
                        insertOrUpdateMessages(ctx, packedConversationSet, null, esContextId, otherUserId)
                    }
                    Constants.ESContext.ORGANIZATION -> {
                        insertOrUpdateMessages(ctx, packedConversationSet, esContextId, null, otherUserId)
                    }
                }
            } else {
                Timber.e("Message data import failed")
                onAPIRequestFailed(ctx, response)
            }
            // The API response is returned even when the local insert fails. The insert result is
            // only used for its side effects on the database.
            response

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to download conversation from API")
            NetworkResponse(false)
        }

    }

    fun sendMessageToUser(context: Context,
                          orgId: Long?,
                          eventId: Long?,
                          otherUserId: String,
                          messageId: String,
                          content: String): NetworkResponse {
        return try {

            //Must have one non-null context ID
            if (orgId == null && eventId == null) {
                throw IllegalArgumentException("OrgId or EventId is required.")
            } else if (orgId != null && eventId != null) {
                throw IllegalArgumentException("OrgId and EventId are mutually-exclusive.")
            }

            if (otherUserId.isBlank()) {
                throw IllegalArgumentException("OtherUserID is required.")
            }

            if (messageId.isBlank()) {
                throw IllegalArgumentException("Message ID is required.")
            }

            if (content.isBlank()) {
                throw IllegalArgumentException("A message is required.")
            }

            val session = authToken?.token
            if (!validateSession(context) || session.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            //Send message
            val response = NetworkDelegate.sendMessage(context,
                    session,
                    messageId,
                    orgId,
                    eventId,
                    otherUserId,
                    content)

            if (response.success) {
                // On success, data holds the raw JSON string. It is replaced with the stored
                // Message below, so callers receive the entity.
                val messageData = response.data as String
                val data = JSONObject(messageData)
                val message = Message(Tools.optString(data, "id"),
                        otherUserId,
                        orgId,
                        eventId,
                        true,
                        Tools.optString(data, "content"),
                        Tools.parseDateString(Tools.optString(data, "sentOn")),
                        data.optLong("timestamp"),
                        true)

                val dao = ESApp.getInstance().daoSession!!.messageDao
                // insertOrReplace means a returned id that is already stored overwrites the
                // existing row.
                dao.insertOrReplace(message)

                response.data = message

                Timber.v("Message sent successfully.")

            } else {

                Timber.e("Failed to send message")
                onAPIRequestFailed(context, response)

            }
            response

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to send message")
            NetworkResponse(false)
        }

    }

    private fun getKnownContacts(context: Context, orgId: Long): NetworkResponse {
        return try {

            val org = ESApp.getInstance().daoSession!!.tenantDao.load(orgId)
            // A missing tenant, or one where hasBologna is not true, fails without a status code
            // and without any network call.
            if (org?.hasBologna != true) {
                return NetworkResponse(false)
            }

            val session = authToken?.token
            if (!validateSession(context) || session.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val response = NetworkDelegate.getMyKnownContacts(context, session, orgId)
            if (response.success) {

                @Suppress("UNCHECKED_CAST")
                val profileData = response.data as List<TenantSocialProfile>

                val profilesToDelete = hashSetOf<String>()
                val profilesToSave = hashMapOf<String, TenantSocialProfile>()
                val profileDao = ESApp.getInstance().daoSession!!.tenantSocialProfileDao

                // Profiles are keyed by userId. If the API lists the same user twice, the later
                // entry wins.
                for (profile in profileData) {
                    profile.isKnownContact = true
                    profilesToSave[profile.userId] = profile
                }

                //Also record what profiles we'll remove from the db when person isn't in API's returned data
                val oldProfiles = profileDao
                        .queryBuilder()
                        .where(TenantSocialProfileDao.Properties.TenantId.eq(orgId))
                        .list()

                // Local profiles for this org that are absent from the API data are marked for
                // deletion. Profiles still present take over the stored lastViewedConversation, so
                // replacing the row keeps that local value.
                for (profile in oldProfiles) {
                    if (!profilesToSave.containsKey(profile.userId)) {
                        profilesToDelete.add(profile.userId)
                    } else {
                        val updatedProfile = profilesToSave[profile.userId]
                        updatedProfile?.lastViewedConversation = profile.lastViewedConversation
                    }
                }

                // The delete query is skipped entirely when no local profile is stale.
                if (profilesToDelete.isNotEmpty()) {
                    val deleteQuery = profileDao.queryBuilder()
                            .where(TenantSocialProfileDao.Properties.TenantId.eq(orgId), TenantSocialProfileDao.Properties.UserId.`in`(profilesToDelete))
                            .buildDelete()

                    // This greenDAO delete leaves already-loaded entity instances attached to the
                    // session's identity scope.
                    deleteQuery.forCurrentThread().executeDeleteWithoutDetachingEntities()
                    Timber.v("Deleted ${profilesToDelete.size} old known contacts that were no longer present in the API's data")
                }

                // Saving runs after the delete, in one transaction. Every profile from the API is
                // written whether or not it changed.
                profileDao.insertOrReplaceInTx(profilesToSave.values)
                // The broadcast is sent only after the database is updated, so receivers read the
                // new contacts.
                ESApp.getInstance().sendUpdateBroadcast("RD_Palermo_Messages", orgId, null, true)

            } else {
                Timber.e("Known contacts data import for organization $orgId failed")
            }
            response

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to download known contacts data for organization $orgId from API")
            NetworkResponse(false)
        }

    }

    fun searchForUsers(context: Context,
                       orgId: Long,
                       query: String,
                       searchType: String?): NetworkResponse {
        return try {

            // Unlike the other calls, a failed search does not trigger onAPIRequestFailed. The
            // delegate's response is returned as is.
            val session = authToken?.token
            if (!validateSession(context) || session.isNullOrBlank()) {
                NetworkResponse(false, -998)
            } else {
                NetworkDelegate.searchForUsers(context, session, orgId, query, searchType)
            }

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to perform user search")
            NetworkResponse(false)
        }

    }

    fun getEventItemSocialStats(context: Context,
                                eventItemId: Long): NetworkResponse {

        return try {

            //Don't require session validation for this service so that it's available in public timelines
            val session = authToken?.token
            // The token is sent only when the session validates and
            // Extensions.isComplete(authToken) holds. Otherwise the stats are requested with a
            // null session instead of failing.
            val validSession = validateSession(context) && Extensions.isComplete(authToken)
            val networkResponse = if (validSession && !session.isNullOrBlank()) {
                NetworkDelegate.getEventItemSocialStats(context, session, eventItemId)
            } else {
                NetworkDelegate.getEventItemSocialStats(context, null, eventItemId)
            }

            if (!networkResponse.success) {
                Timber.e("Failed to retrieve event item social stats: ${networkResponse.statusCode}")
                onAPIRequestFailed(context, networkResponse)
            }
            networkResponse

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to retrieve event item social stats")
            NetworkResponse(false)
        }

    }

    fun postToTimeline(context: Context,
                       eventId: Long,
                       postId: String,
                       content: String,
                       photoAssetId: Long?,
                       eventItemId: Long?): NetworkResponse {
        return try {

            val session = authToken?.token
            if (!validateSession(context) || session.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val networkResponse = NetworkDelegate.postToTimeline(context, session, postId, eventId, content, photoAssetId, eventItemId)
            if (networkResponse.success) {

                val data = JSONObject(networkResponse.data as String)
                val id = Tools.optString(data, "id")
                val postEventId = data.optLong("eventID")
                val posterId = Tools.optString(data, "posterID")
                val postContent = Tools.optString(data, "content")
                val photoURL = Tools.optString(data, "photoURL")
                val timestamp = data.optLong("timestamp")
                val eventItem = data.optJSONObject("eventItem")
                // Without an "eventItem" object, niId is 0 and niName and niType are null. An
                // eventItem without "id" also gives 0.
                val niId = eventItem?.optLong("id") ?: 0L
                val niName = eventItem?.let { Tools.optString(it, "name") }
                val niType = eventItem?.let { Tools.optString(it, "type") }
                val postedOn = Tools.parseDateString(Tools.optString(data, "postedOn"), null, Date())
                val latestContentOn = Tools.parseDateString(Tools.optString(data, "latestContentOn"), null, Date())
                val isRemoved = data.optBoolean("isRemoved")

                val timelineDAO = ESApp.getInstance().daoSession!!.timelinePostDao
                val post = TimelinePost(id, postEventId, posterId,
                        postContent, photoURL, niId, niType,
                        niName, postedOn, timestamp, latestContentOn,
                        0, 0, false,
                        isRemoved, false)

                // A post with the returned id may already be stored. In that case the existing row
                // is kept unchanged and the new one is not inserted.
                val alreadyPersisted = timelineDAO.queryBuilder().where(TimelinePostDao.Properties.Id.eq(id)).unique()
                if(alreadyPersisted != null) {
                    Timber.w("Database record already exists for newly-created timeline post; not adding again.")
                } else {
                    timelineDAO.insert(post)
                }

            } else {
                // Only network failures go through onAPIRequestFailed. A parse or database error
                // falls to the catch and returns NetworkResponse(false).
                ESAccountManager.onAPIRequestFailed(context, networkResponse)
            }
            networkResponse

        } catch (ex: Exception) {
            Timber.e(ex, "Failed to send timeline post to API")
            NetworkResponse(false)
        }

    }
}
