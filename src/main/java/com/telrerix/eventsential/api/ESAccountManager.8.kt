package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.Message
import com.telrerix.eventsential.greendao.SocialProfile
import com.telrerix.eventsential.greendao.TenantSocialProfile
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao
import com.telrerix.eventsential.model.Conversation
import com.telrerix.eventsential.model.PackedConversationSet
import com.telrerix.eventsential.model.SocialProfileContainer
import com.telrerix.eventsential.util.Extensions.isPositive
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools
import org.greenrobot.greendao.DaoException
import timber.log.Timber

object ESAccountManager {

    /**
     * The DAO session must be non-null, because the !! calls throw otherwise. Failures surface as
     * exceptions, and the return value is always a success response.
     */
    private fun insertOrUpdateMessages(context: Context, conversationPack: PackedConversationSet, organizationId: Long?, eventId: Long?, userId: String?): NetworkResponse {
        val messageDao = ESApp.instance.daoSession?.messageDao

        val conversations = conversationPack.conversations
        val allMessages = ArrayList<Message>()
        val socialProfileDao = ESApp.instance.daoSession?.socialProfileDao
        val knownSocialProfileIds = HashSet<String>()
        val newSocialProfiles = ArrayList<SocialProfile>()
        // A non-positive event ID or a blank user ID is passed as null rather than as a filter
        // value.
        val eventUserProfiles = Tools.locateEventUserProfilesList(
                ESApp.instance.daoSession,
                if (eventId.isPositive()) eventId else null,
                if (!userId.isNullOrBlank()) listOf<String>(userId!!) else null)
        val tenantSocialProfileDao = ESApp.instance.daoSession?.tenantSocialProfileDao
        val knownTenantSocialProfileIds = HashSet<String>()
        val newTenantSocialProfiles = ArrayList<TenantSocialProfile>()
        // These are four cases: organization and user, organization only, user only, or every
        // stored tenant profile when neither is set.
        val organizationUserProfiles = ( if (organizationId.isPositive()) {
            if (userId.isNullOrBlank()) {
                tenantSocialProfileDao!!.queryBuilder().where(TenantSocialProfileDao.Properties.TenantId.eq(organizationId)).list()
            } else {
                tenantSocialProfileDao!!.queryBuilder().where(
                        TenantSocialProfileDao.Properties.TenantId.eq(organizationId),
                        TenantSocialProfileDao.Properties.UserId.eq(userId)
                ).list()
            }
        } else {
            if (userId.isNullOrBlank()) {
                tenantSocialProfileDao!!.loadAll()
            } else {
                tenantSocialProfileDao!!.queryBuilder().where(TenantSocialProfileDao.Properties.UserId.eq(userId)).list()
            }
        } )

        for (profile in eventUserProfiles) {
            knownSocialProfileIds.add(profile.profile.id)
        }
        for (profile in organizationUserProfiles) {
            knownTenantSocialProfileIds.add(profile.userId)
        }

        if (conversations.isNotEmpty()) {
            for (convo in conversations) {
                if (convo.otherUserId.isNullOrBlank()) {
                    Timber.e("No other user ID specified for conversation!")
                } else {
                    allMessages.addAll(convo.messages)

                    if (convo.discontinuity.isPositive()) {
                        // Remove any local messages that we may have for this conversation. There has been a
                        // discontinuity and any existing messages are now out of date.

                        if (!userId.isNullOrBlank() && (eventId.isPositive() || organizationId.isPositive())) {
                            // The delete runs only when a user and a positive event or
                            // organization are given. Otherwise a flagged discontinuity leaves
                            // local messages in place. The pack's messages are re-inserted at the
                            // end, so they replace what is removed here.
                            val discontinuedMessages = messageDao!!.queryBuilder().where(MessageDao.Properties.OtherPartyId.eq(userId))
                            if (eventId.isPositive()) {
                                discontinuedMessages.where(MessageDao.Properties.EventId.eq(eventId))
                            } else {
                                discontinuedMessages.where(MessageDao.Properties.TenantId.eq(organizationId)).
                                whereOr(MessageDao.Properties.EventId.isNull, MessageDao.Properties.EventId.eq(0L))
                            }

                            // This is a bulk SQL delete, so Message objects already loaded stay in
                            // the session's identity scope.
                            discontinuedMessages.buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities()
                        }
                    }

                    // If there are any outgoing messages in the pack, pluck out the last one and set
                    // LAST_OUTGOING_MSG_TIMESTAMP. As messages get inserted to the DAO, isRead will be set to true
                    // for all prior messages.
                    var highestTimestamp: Long = 0
                    var latestOutgoingMessage: Message? = null
                    // Only outgoing messages can raise highestTimestamp, and the earliest of equal
                    // timestamps wins. With no outgoing message it stays 0 and nothing is stored.
                    for (message in convo.messages) {
                        if (highestTimestamp < message.timestamp) {
                            if (message.isOutgoing == true) {
                                highestTimestamp = message.timestamp
                                latestOutgoingMessage = message
                            }
                        }
                    }

                    if (highestTimestamp > 0 && latestOutgoingMessage != null) {
                        SettingsManager.setLastOutgoingMessageTimestamp(context, latestOutgoingMessage.eventId, latestOutgoingMessage.otherPartyId, highestTimestamp)
                    }

                    // A positive event ID always produces an event profile and never a tenant
                    // profile. The known-ID sets stop the same user from being inserted twice from
                    // one pack or when already stored. They are keyed by user ID alone.
                    if (convo.eventId.isPositive() && !knownSocialProfileIds.contains(convo.otherUserId)) {
                        newSocialProfiles.add(SocialProfile(
                                convo.otherUserId,
                                convo.eventId,
                                null,
                                convo.otherUserId,
                                null,
                                convo.otherUserEmailHash,
                                convo.otherUserGivenName,
                                convo.otherUserFamilyName,
                                convo.otherUserTitle,
                                convo.otherUserOrganization,
                                null,
                                null,
                                null,
                                convo.otherUserPictureUrl,
                                null,
                                null,
                                null,
                                true,
                                false,
                                true,
                                null))

                        knownSocialProfileIds.add(convo.otherUserId!!)
                    } else if (convo.tenantId.isPositive() && !knownTenantSocialProfileIds.contains(convo.otherUserId)) {
                        newTenantSocialProfiles.add(TenantSocialProfile(
                                null, // id
                                convo.otherUserId, // userId
                                convo.tenantId, // tenantId
                                convo.otherUserEmailHash, // emailHash
                                convo.otherUserGivenName, // givenName
                                convo.otherUserFamilyName, // familyName
                                convo.otherUserTitle, // title
                                convo.otherUserOrganization, // organization
                                convo.otherUserPictureUrl, // profile picture URL
                                null,
                                true,
                                false,
                                false,
                                null
                        ))

                        knownTenantSocialProfileIds.add(convo.otherUserId!!)
                    }
                }
            }
        }

        // Store the social profiles
        if (!newSocialProfiles.isEmpty()) {
            // Each batch is written in one transaction, and profiles are stored before the
            // messages that refer to them.
            socialProfileDao!!.insertOrReplaceInTx(newSocialProfiles)
        }
        if (!newTenantSocialProfiles.isEmpty()) {
            tenantSocialProfileDao!!.insertOrReplaceInTx(newTenantSocialProfiles)
        }

        // Collect the IDs of the messages that are already stored locally
        val existingMessages = messageDao!!.loadAll()
        val messageIds = HashSet<String>()
        for (message in existingMessages) {
            if (!messageIds.contains(message.id)) {
                messageIds.add(message.id)
            }
        }

        // If any of the messages have the as-read flag set to true, we want to ensure that flag is set for
        // any messages that we're still waiting on confirmation that they've been marked as read on the
        // server. Otherwise, we'll see a flicker where they appear on the list as-new and then revert back to
        // being as read.
        val readMessageIds = HashSet<String>()
        // An event filter wins over an organization filter. With neither set, read messages from
        // all scopes count. A null or zero ID means unset, unlike the isPositive checks elsewhere.
        val messageQueryBuilder = messageDao!!.queryBuilder().where(MessageDao.Properties.IsRead.eq(true))
        if (eventId != null && eventId != 0L) {
            messageQueryBuilder.where(MessageDao.Properties.EventId.eq(eventId))
        } else if (organizationId != null && organizationId != 0L) {
            messageQueryBuilder.where(MessageDao.Properties.TenantId.eq(organizationId))
        }
        if (!userId.isNullOrBlank()) {
            messageQueryBuilder.where(MessageDao.Properties.OtherPartyId.eq(userId))
        }
        val readMessages = messageQueryBuilder.list()
        for (readMessage in readMessages) {
            if (!readMessageIds.contains(readMessage.id)) {
                readMessageIds.add(readMessage.id)
            }
        }
        // Update the read flags and collect the new incoming unread messages
        val newMessages = ArrayList<Message>()
        for (message in allMessages) {
            val newTimestamp = message.timestamp
            // The stored last-outgoing timestamp is written by the first loop over this same pack,
            // so a reply in the pack also marks older incoming messages as read. Example: last
            // outgoing at 5000, an incoming message at 4000 becomes read; one at exactly 5000
            // keeps its own flag.
            if (newTimestamp < SettingsManager.getLastOutgoingMessageTimestamp(context, message.eventId, message.otherPartyId)) {
                // If this is older than the latest outgoing message from the device's user, it must be a read
                // message regardless of what the pack told us
                message.isRead = true
            }
            // A message already read locally stays read even if the pack reports it unread.
            // Outgoing messages are always read.
            if (message.isOutgoing == true || readMessageIds.contains(message.id)) {
                message.isRead = true
            }
            // A message counts as new only if it is incoming, was not stored before, and is still
            // unread after the rules above.
            if (message.isOutgoing != true && !messageIds.contains(message.id) && !readMessageIds.contains(message.id) && message.isRead != true) {
                newMessages.add(message)
            }
        }
        newMessages.sortWith(Comparator { lh, rh -> compareSentOnDescending(lh, rh) })
        // If a current-through time was provided in the conversation pack, store it if this was not a request
        // for a specific user
        if (userId.isNullOrBlank() && conversationPack.currentThrough.isPositive()) {
            conversationPack.currentThrough?.let { currentThrough ->
                if (eventId != null && eventId.isPositive()) {
                    ESAccountManager.setLatestEventMessageTimestamp(context, eventId, currentThrough)
                } else if (organizationId != null && organizationId.isPositive()) {
                    ESAccountManager.setLatestOrgMessageTimestamp(context, organizationId, currentThrough)
                } else {
                    ESAccountManager.setLatestMessageTimestamp(context, currentThrough)
                }
            }
        }
        // Rows with the same key are overwritten, so any read flags set above are what persist.
        messageDao!!.insertOrReplaceInTx(allMessages)

        return NetworkResponse(true)
    }

    private fun compareSentOnDescending(lh: Message, rh: Message) : Int {
        // Newer messages sort first. Both sentOn values must be non-null.
        return rh.sentOn.compareTo(lh.sentOn)
    }

    /**
     * Fetches the message history for the specified event from the local database and creates conversation
     * threads from those messages.
     * @param eventId the ID of the event to retrieve the messages from.
     * @return a list of the loaded conversations.
     */
    fun getConversationsForEvent(eventId: Long) : List<Conversation> {
        val messageDao = ESApp.instance.daoSession?.messageDao
        val messageConversations = ArrayList<Conversation>()
        val messages = messageDao!!.queryBuilder().where(MessageDao.Properties.EventId.eq(eventId)).list()

        val userIds = ArrayList<String>()
        for (message in messages) {
            if (message.otherPartyId != null) {
                // The user ID is recorded even when no conversation could be built. Later messages
                // from that user then find no match and retry creation in the else branch.
                if (!userIds.contains(message.otherPartyId)) {
                    // If a conversation hasn't been created for this user ID, create a new one
                    userIds.add(message.otherPartyId)
                    val newConvo = createNewConversationFromMessage(message, false)
                    if (newConvo != null) {
                        messageConversations.add(newConvo)
                    }
                } else {
                    // If a conversation with this user already exists, add the message to their conversation
                    var matchedConversation: Conversation? = null
                    var conversationIndex = 0
                    for (conversation in messageConversations) {
                        try {
                            // Conversations are matched by the profile's user ID, not by the
                            // message that created them.
                            if (conversation.otherUserProfile?.userId == message.otherPartyId) {
                                matchedConversation = conversation
                                conversationIndex = messageConversations.indexOf(conversation)
                                break
                            }
                        } catch (ex: Exception) {
                            Timber.e(ex, "Unable to add message to conversation")
                        }
                    }

                    if (matchedConversation != null) {
                        matchedConversation.messages.add(message)
                        // latestMessageTimestamp keeps the newest sentOn seen. Example: messages
                        // sent at 10:00 and then 09:00 leave it at 10:00.
                        if (message.sentOn.after(matchedConversation.latestMessageTimestamp)) {
                            matchedConversation.latestMessageTimestamp = message.sentOn
                        }
                        if (message.isRead != true) {
                            matchedConversation.unreadMessageCount++
                        }

                        // Update the list
                        messageConversations[conversationIndex] = matchedConversation
                    } else {
                        val newConvo = createNewConversationFromMessage(message, false)
                        if (newConvo != null) {
                            messageConversations.add(newConvo)
                        }
                    }
                }
            } else {
                Timber.e("OtherPartyID was null for message ID " + message.id)
            }
        }

        // Remove any conversations that did not have an associated profile
        return messageConversations.filter({ it.otherUserProfile != null })
    }

    /**
     * Fetches the message history for the specified organization from the local database and creates
     * conversation threads from those messages.
     * @param orgId the ID of the organization to retrieve the messages from.
     * @return a list of the loaded conversations.
     */
    fun getConversationsForOrg(orgId: Long) : List<Conversation> {
        val messageDao = ESApp.instance.daoSession?.messageDao
        val messageConversations = ArrayList<Conversation>()
        val eventDao = ESApp.instance.daoSession?.eventDao
        val organizationEvents = eventDao!!.queryBuilder().where(EventDao.Properties.TenantId.eq(orgId)).list()
        val recordedEventIds = HashSet<Long>()
        for (event in organizationEvents) {
            recordedEventIds.add(event.id)
        }
        val messageQueryBuilder = messageDao!!.queryBuilder()
        // Get the messages that are associated with the organization, but not with any event
        val orgMessagesQueryBuilder = messageQueryBuilder.and(MessageDao.Properties.TenantId.eq(orgId), MessageDao.Properties.EventId.isNull)

        // As well as any messages associated with the organization's events
        messageQueryBuilder.whereOr(orgMessagesQueryBuilder, MessageDao.Properties.EventId.`in`(recordedEventIds))

        val messages = messageQueryBuilder.list()

        val userIds = ArrayList<String>()
        for (message in messages) {
            if (message.otherPartyId != null) {
                if (!userIds.contains(message.otherPartyId)) {
                    // If a conversation hasn't been created for this user ID, create a new one
                    val newConvo = createNewConversationFromMessage(message, true)
                    if (newConvo != null) {
                        // Unlike the event variant, the user is recorded only once a conversation
                        // exists, so later messages retry the profile lookup.
                        userIds.add(message.otherPartyId)
                        messageConversations.add(newConvo)
                    }
                } else {
                    // If a conversation with this user already exists, add the message to their conversation
                    var matchedConversation: Conversation? = null
                    var conversationIndex = 0
                    for (conversation in messageConversations) {
                        try {
                            if (conversation.otherUserProfile?.userId == message.otherPartyId) {
                                matchedConversation = conversation
                                conversationIndex = messageConversations.indexOf(conversation)
                                break
                            }
                        } catch (ex: Exception) {
                            Timber.e(ex, "Unable to add message to conversation")
                        }
                    }

                    if (matchedConversation != null) {
                        matchedConversation.messages.add(message)
                        if (message.sentOn.after(matchedConversation.latestMessageTimestamp)) {
                            matchedConversation.latestMessageTimestamp = message.sentOn
                        }
                        if (message.isRead != true) {
                            matchedConversation.unreadMessageCount++
                        }
                        messageConversations[conversationIndex] = matchedConversation
                    } else {
                        val newConvo = createNewConversationFromMessage(message, true)
                        if (newConvo != null) {
                            messageConversations.add(newConvo)
                        }
                    }
                }
            } else {
                Timber.e("OtherPartyID was null for message ID " + message.id)
            }
        }

        return messageConversations
    }

    /**
     * The lookup order is a tenant profile when requested, then an event profile, then a tenant
     * profile as a fallback. The result is null when none is found, so callers can skip the
     * conversation.
     */
    private fun createNewConversationFromMessage(msg: Message, includeTenantProfile: Boolean) : Conversation? {
        val daoSession = ESApp.instance.daoSession
        val newConversation = Conversation()
        val messages = ArrayList<Message>()
        messages.add(msg)
        newConversation.messages = messages
        var userProfile: SocialProfileContainer? = null

        if (includeTenantProfile && msg.tenantId.isPositive()) {
            try {
                // unique() throws DaoException if more than one row matches. Any exception here is
                // treated as no profile.
                val primaryTenantProfile = daoSession?.tenantSocialProfileDao?.queryBuilder()
                        ?.where(TenantSocialProfileDao.Properties.UserId.eq(msg.otherPartyId),
                                TenantSocialProfileDao.Properties.TenantId.eq(msg.tenantId))?.unique()

                userProfile = if (primaryTenantProfile != null) SocialProfileContainer(primaryTenantProfile) else null
            } catch (ex: Exception) {
                userProfile = null
                Timber.e("createNewConversationFromMessages: Failed to load organization user profile")
            }
        }

        if (userProfile == null && msg.eventId.isPositive()) {
            try {
                val profile = Tools.locateEventUserProfile(daoSession, msg.eventId!!, msg.otherPartyId)
                userProfile = if (profile != null) SocialProfileContainer(profile) else null
            } catch (ex: Exception) {
                Timber.e("createNewConversationFromMessages: Failed to load event user profile")
            }

            // This fallback ignores includeTenantProfile, and it is only reached for messages with
            // a positive event ID.
            if (userProfile == null && msg.tenantId.isPositive()) {
                try {
                    val primaryTenantProfile = daoSession?.tenantSocialProfileDao?.queryBuilder()
                            ?.where(TenantSocialProfileDao.Properties.UserId.eq(msg.otherPartyId),
                                    TenantSocialProfileDao.Properties.TenantId.eq(msg.tenantId))?.unique()

                    if (primaryTenantProfile != null) {
                        userProfile = SocialProfileContainer(primaryTenantProfile)
                    }
                } catch (daoEx: DaoException) {
                    Timber.e("createNewConversationFromMessages: Failed to load organization user profile")
                }
            }
        }

        if (userProfile != null) {
            newConversation.otherUserProfile = userProfile
            newConversation.latestMessageTimestamp = msg.sentOn
            // The seed message sets the starting unread count to 1 or 0. Later messages are added
            // by the callers.
            newConversation.unreadMessageCount = if (msg.isRead == true) 0 else 1
        } else {
            // If the profile was not found by this point, we'll skip this conversation
            Timber.e("No social profile was found in createNewConversationFromMessage for user id " + msg.otherPartyId)
            return null
        }

        return newConversation
    }
}
