package com.telrerix.eventsential.api

import android.content.Context
import android.os.AsyncTask
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.FavoritePerson
import com.telrerix.eventsential.greendao.MutedUser
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.UserProfile
import com.telrerix.eventsential.greendao.dao.FavoritePersonDao
import com.telrerix.eventsential.greendao.dao.MutedUserDao
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.greendao.dao.UserRoleDao
import com.telrerix.eventsential.model.ESAuthToken
import com.telrerix.eventsential.model.ESEmailAddress
import com.telrerix.eventsential.util.Extensions.isComplete
import org.greenrobot.greendao.query.Query
import timber.log.Timber
import java.lang.ref.WeakReference
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Singleton holding the signed-in account's cached state and the background tasks. Each task field
 * allows only one task of its kind to run at a time.
 */
object ESAccountManager {
    private var authToken: ESAuthToken? = null

    private val emailAddresses = ConcurrentHashMap<String, ESEmailAddress>()

    /**
     * Built once per event and reused. socialParticipationEventId records which event the cached
     * query filters on.
     */
    private var socialParticipation: Query<SocialParticipation>? = null
    private var socialParticipationEventId: Long? = null

    private var fetchAllMessagesTask: FetchAllMessagesTask? = null
    private var fetchOrganizationAnnouncementsTask: FetchOrganizationAnnouncementsTask? = null
    private var fetchKnownContactsTask: FetchKnownContactsTask? = null

    private var refreshProfileFromAPITask: RefreshProfileFromAPITask? = null
    private var pushProfileChangesToAPITask: PushProfileChangesToAPITask? = null
    private var pushSelectedOrgsToAPITask: PushSelectedOrgsToAPITask? = null
    /**
     * These three queries are rebuilt on every updateProfile call. updateSelectedOrgs reuses
     * modifiedSelectedTenants, so it does nothing until updateProfile has run once.
     */
    private var modifiedFavorites: Query<FavoritePerson>? = null
    private var modifiedMutes: Query<MutedUser>? = null
    private var modifiedSelectedTenants: Query<SelectedTenant>? = null

    fun getEmailAddresses(): Collection<ESEmailAddress> {
        // This is a live view of the map, not a copy, so later adds and removes show through it.
        return emailAddresses.values
    }

    fun removeEmailAddress(emailAddress: String) {
        if (emailAddress.isBlank()) throw IllegalArgumentException("The supplied email address was invalid.")
        emailAddresses.remove(emailAddress)
    }

    fun isEmailAddressVerified(emailAddress: String?): Boolean {
        var verified = false
        try {
            // ConcurrentHashMap rejects null keys, so a null address throws here and ends up as
            // false through the catch.
            val address = emailAddresses[emailAddress]
            if (address != null) {
                verified = address.isVerified
            }
        } catch (e: Exception) {
            Timber.e(
                e,
                "Unable to check if email address " + emailAddress + " is verified"
            )
        }

        return verified
    }

    fun isFavoriteEmailHash(emailHash: String?): Boolean {
        return !emailHash.isNullOrBlank() && getFavoriteEmailHashes().containsKey(emailHash)
    }

    fun setIsFavoriteEmailHash(emailHash: String, isFavorite: Boolean) {
        if (emailHash.isBlank()) throw IllegalArgumentException("Email address hash is required")

        val favoriteDao = ESApp.getInstance().daoSession.favoritePersonDao
        var fp = favoriteDao.queryBuilder().where(FavoritePersonDao.Properties.EmailHash.eq(emailHash)).unique()
        if (fp == null) {
            fp = FavoritePerson(emailHash, isFavorite, Date(), true)
        } else {
            // An existing row is kept with isActive false rather than deleted. isModified makes
            // updateProfile pick it up and push the change.
            fp.isActive = isFavorite
            fp.updatedOn = Date()
            fp.isModified = true
        }
        favoriteDao.insertOrReplace(fp)

        // The in-memory set is changed only after the row is written, so it follows the stored
        // state.
        if (isFavorite) getFavoriteEmailHashes()[emailHash] = false
        else getFavoriteEmailHashes().remove(emailHash)
    }

    fun isMutedUserId(userId: String): Boolean {
        return !userId.isBlank() && getMutedUserIds().containsKey(userId)
    }

    fun setIsMuted(userId: String, name: String?, isMuted: Boolean) {
        if (userId.isBlank()) throw IllegalArgumentException("User ID is required")
        // A name is needed only to create a mute. Unmuting can pass null.
        if (isMuted && name.isNullOrBlank()) throw IllegalArgumentException("When muting, display name is required")

        val mutedDao = ESApp.getInstance().daoSession.mutedUserDao
        var mu = mutedDao.queryBuilder().where(MutedUserDao.Properties.UserId.eq(userId)).unique()
        // Muting creates a row if none exists. Unmuting with no row throws instead of writing
        // anything.
        if (mu == null && isMuted)
            mu = MutedUser(userId, name, true, Date(), true)
        else if (mu != null){
            mu.isActive = isMuted
            mu.updatedOn = Date()
            mu.isModified = true
        }else
            throw IllegalStateException("Attempted to unmute user $userId, but no MutedUser record exists.")

        mutedDao.insertOrReplace(mu)

        if (isMuted) getMutedUserIds()[userId] = false
        else getMutedUserIds().remove(userId)
    }

    fun isApprovedForSocialFeatures(eventId: Long): Boolean {
        var approved = false
        try {
            // The query is rebuilt only when the event changes. For example, a call for event 5
            // after event 5 reuses it, and a call for event 6 replaces it.
            if (this.socialParticipation == null || this.socialParticipationEventId == null || eventId != this.socialParticipationEventId) {
                this.socialParticipation = ESApp.getInstance().daoSession.socialParticipationDao.queryBuilder()
                    .where(SocialParticipationDao.Properties.EventId.eq(eventId)).build()
                this.socialParticipationEventId = eventId
            }
            // forCurrentThread gives a copy bound to this thread, because a greenDAO Query must
            // not be shared across threads. No row for the event counts as not approved.
            approved = this.socialParticipation?.forCurrentThread()?.unique()?.isApproved ?: false
        }catch (e: Exception) {
            Timber.e("Unable to load social participation status")
            // Clearing the cache makes the next call rebuild the query.
            this.socialParticipation = null
        }
        return approved
    }

    fun canAccessResource(eventId: Long?, orgId: Long?, accessRoleId: String?): Boolean {
        // A resource with no role requirement is open to everyone.
        if (accessRoleId.isNullOrBlank()) return true
        if (eventId == null && orgId == null) {
            Timber.e("No event or organization was specified in order to check the user's access permissions.")
            return false
        }
        val query = ESApp.getInstance().daoSession.userRoleDao.queryBuilder()
            .where(UserRoleDao.Properties.RoleId.eq(accessRoleId))
        // When both ids are given, both conditions must match the same role row.
        if (eventId != null) query.where(UserRoleDao.Properties.EventId.eq(eventId))
        if (orgId != null) query.where(UserRoleDao.Properties.TenantId.eq(orgId))
        return query.buildCount().forCurrentThread().count() > 0
    }

    private fun getLatestMessageTimestamp(context: Context): Long {
        return context.getSharedPreferences(
            "PALERMO_ACCOUNT",
            Context.MODE_PRIVATE
        ).getLong(
            "ESPROFILELATESTMESSAGE", 0
        )
    }

    private fun setLatestMessageTimestamp(context: Context, timestamp: Long) {
        val editor = context.getSharedPreferences("PALERMO_ACCOUNT", Context.MODE_PRIVATE).edit()
        editor.putLong("ESPROFILELATESTMESSAGE", timestamp)
        editor.apply()
    }

    private fun getLastEventMessageTimestamp(context: Context, eventId: Long): Long {
        // Each event has its own key, so event 42 is stored under "ESPROFILELATESTMESSAGE_42". A
        // missing key reads as 0.
        return context.getSharedPreferences("PALERMO_ACCOUNT", Context.MODE_PRIVATE)
            .getLong("ESPROFILELATESTMESSAGE_" + eventId, 0)
    }

    private fun setLatestEventMessageTimestamp(context: Context, eventId: Long, timestamp: Long) {
        val editor = context.getSharedPreferences("PALERMO_ACCOUNT", Context.MODE_PRIVATE).edit()
        editor.putLong("ESPROFILELATESTMESSAGE_" + eventId, timestamp)
        editor.apply()
    }

    private fun getLastOrgMessageTimestamp(context: Context, orgId: Long): Long {
        // Org keys carry an ORG_ infix, so org 42 does not collide with event 42.
        return context.getSharedPreferences("PALERMO_ACCOUNT", Context.MODE_PRIVATE)
            .getLong("ESPROFILELATESTMESSAGE_ORG_" + orgId, 0)
    }

    private fun setLatestOrgMessageTimestamp(context: Context, orgId: Long, timestamp: Long) {
        val editor = context.getSharedPreferences("PALERMO_ACCOUNT", Context.MODE_PRIVATE).edit()
        editor.putLong("ESPROFILELATESTMESSAGE_ORG_" + orgId, timestamp)
        editor.apply()
    }

    fun getMyProfile(context: Context): UserProfile? {
        if (!this.isLoggedIn(context)) return null

        val accountInfo = this.getAccountInfo(context)
        var profile: UserProfile? = null
        if (accountInfo != null && !accountInfo.id.isNullOrBlank()) {
            profile = ESApp.getInstance().daoSession.userProfileDao.load(accountInfo.id)
        }
        return profile
    }

    // Pushes locally modified favorites, mutes and selected orgs if there are any,
    // otherwise refreshes the profile from the API.
    fun updateProfile(context: Context, taskId: UUID?) {
        val authToken = this.authToken ?: return
        if (!this.isLoggedIn(context) || !authToken.isComplete() || authToken.isInvalidated) {
            // The task is reported finished even though nothing ran.
            ESApp.getInstance().updateTaskFinished(taskId)
            return
        }
        val apiKey = authToken.token

        val daoSession = ESApp.getInstance().daoSession
        this.modifiedFavorites = daoSession.favoritePersonDao.queryBuilder()
            .where(FavoritePersonDao.Properties.IsModified.eq(true)).build()
        this.modifiedMutes = daoSession.mutedUserDao.queryBuilder()
            .where(MutedUserDao.Properties.IsModified.eq(true)).build()
        this.modifiedSelectedTenants = daoSession.selectedTenantDao.queryBuilder()
            .where(SelectedTenantDao.Properties.IsModified.eq(true)).build()

        val favorites = this.modifiedFavorites?.forCurrentThread()?.list()
        val mutes = this.modifiedMutes?.forCurrentThread()?.list()
        val selections = this.modifiedSelectedTenants?.forCurrentThread()?.list()

        // Pending local changes are pushed first. A refresh from the API happens only when nothing
        // is marked modified.
        if (favorites.isNullOrEmpty() && mutes.isNullOrEmpty() && selections.isNullOrEmpty()) {
            // A RUNNING task is not restarted, and the new taskId is marked finished at once.
            // Since an AsyncTask can execute only once, a fresh instance is made each time.
            if (this.refreshProfileFromAPITask == null
                || this.refreshProfileFromAPITask!!.status !== AsyncTask.Status.RUNNING
            ) {
                refreshProfileFromAPITask =
                    RefreshProfileFromAPITask(WeakReference(context), taskId)
                refreshProfileFromAPITask!!.execute()
            } else {
                ESApp.getInstance().updateTaskFinished(taskId)
            }
        } else {
            if (this.pushProfileChangesToAPITask == null
                || this.pushProfileChangesToAPITask!!.status !== AsyncTask.Status.RUNNING
            ) {
                pushProfileChangesToAPITask =
                    PushProfileChangesToAPITask(WeakReference(context), taskId, apiKey, favorites, mutes, selections)
                pushProfileChangesToAPITask!!.execute()
            } else {
                ESApp.getInstance().updateTaskFinished(taskId)
            }
        }
    }

    fun fetchAllMessages(context: Context, taskId: UUID?) {
        if (!this.isLoggedIn(context)) {
            ESApp.getInstance().updateTaskFinished(taskId)
            return
        }
        if (this.fetchAllMessagesTask == null || this.fetchAllMessagesTask!!.status !== AsyncTask.Status.RUNNING) {
            this.fetchAllMessagesTask = FetchAllMessagesTask(WeakReference(context), taskId)
            this.fetchAllMessagesTask!!.execute()
        }
    }

    fun fetchOrganizationAnnouncements(context: Context, orgId: Long) {
        if (this.fetchOrganizationAnnouncementsTask == null || this.fetchOrganizationAnnouncementsTask!!.status !== AsyncTask.Status.RUNNING) {
            this.fetchOrganizationAnnouncementsTask =
                FetchOrganizationAnnouncementsTask(WeakReference(context), orgId)
            this.fetchOrganizationAnnouncementsTask!!.execute()
        }
    }

    fun fetchKnownContacts(context: Context, orgId: Long) {
        if (this.fetchKnownContactsTask == null || this.fetchKnownContactsTask!!.status !== AsyncTask.Status.RUNNING) {
            this.fetchKnownContactsTask = FetchKnownContactsTask(WeakReference(context), orgId)
            this.fetchKnownContactsTask!!.execute()
        }
    }

    fun updateSelectedOrgs(context: Context) {
        if (!this.isLoggedIn(context)) return

        val selections = this.modifiedSelectedTenants?.list() ?: return

        // An empty list starts no task.
        if (selections.isNotEmpty()) {
            if (this.pushSelectedOrgsToAPITask == null || this.pushSelectedOrgsToAPITask!!.status !== AsyncTask.Status.RUNNING) {
                pushSelectedOrgsToAPITask =
                    PushSelectedOrgsToAPITask(WeakReference(context), selections)
                pushSelectedOrgsToAPITask!!.execute()
            }
        }
    }

    /**
     * The context is held weakly so this task does not keep it alive. If it has been collected,
     * the task returns a plain failure.
     */
    private class FetchKnownContactsTask(private val ctxRef: WeakReference<Context>, private val orgId: Long) : AsyncTask<Void, Void, NetworkResponse>() {
        override fun doInBackground(vararg voids: Void?): NetworkResponse? {
            val context = ctxRef.get()

            if (context == null) return NetworkResponse(false)
            else {
                // Being offline returns failure with code -999, which tells it apart from a lost
                // context.
                if (!ESApp.getInstance().isOnline()) return NetworkResponse(false, -999)
                else {
                    // The session is validated before the contacts request is made.
                    validateSession(context)

                    return getKnownContacts(context, orgId)
                }
            }
        }
    }
}
