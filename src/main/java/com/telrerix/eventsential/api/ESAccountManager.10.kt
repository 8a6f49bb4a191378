package com.telrerix.eventsential.api

import android.content.Context
import android.os.AsyncTask
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.FavoritePerson
import com.telrerix.eventsential.greendao.MutedUser
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.model.ESAuthToken
import java.lang.ref.WeakReference
import java.util.UUID
import timber.log.Timber

object ESAccountManager {

    private var authToken: ESAuthToken? = null
    /**
     * Held so a later push can see whether a refresh is still RUNNING and not start a second one.
     * Read and written only in onPostExecute, on the main thread.
     */
    private var refreshProfileFromAPITask: RefreshProfileFromAPITask? = null
    /**
     * Uploads local profile edits for the given token, clears their modified flags, then starts a
     * profile refresh.
     */
    private class PushProfileChangesToAPITask
        internal constructor(private val ctxRef: WeakReference<Context>,
                             private val taskId: UUID?,
                             private val authToken: String,
                             private val favoriteUsers: List<FavoritePerson>?,
                             private val mutedUsers: List<MutedUser>?,
                             private val selectedTenants: List<SelectedTenant>?) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg voids: Void): Boolean? {

            var result = false
            val ctx = ctxRef.get() ?: return result

            if (!ESApp.instance.isOnline()) {
                return result
            }

            // Uploads are not attempted without a valid session, which gives false and no refresh.
            if (!ESAccountManager.validateSession(ctx)) {
                return result
            }

            // Each non-empty list is uploaded on its own, so one failure does not stop the others,
            // but any failure makes the whole task report false.
            var successfulUploads = true

            val dataSession = ESApp.instance.daoSession

            // A null or empty list makes no call and counts as success, so with nothing to send
            // the task returns true and still starts a profile refresh.
            if (favoriteUsers != null && !favoriteUsers.isEmpty()) {
                val resp = NetworkDelegate.updateSocialFavoritePeople(ctx, authToken, favoriteUsers)
                if (!resp.success) {
                    Timber.e("Failed to upload changes to favorite users: ${resp.statusCode}")
                    successfulUploads = false
                } else {
                    // Rows are cleared and saved only after the server accepts them, so rows from
                    // a failed upload keep isModified set.
                    for (favPers in favoriteUsers) {
                        favPers.isModified = false
                    }
                    dataSession.favoritePersonDao.updateInTx(favoriteUsers)
                }
            }

            if (mutedUsers != null && !mutedUsers.isEmpty()) {
                val resp = NetworkDelegate.updateSocialMutedUsers(ctx, authToken, mutedUsers)
                if (!resp.success) {
                    Timber.e("Failed to upload changes to muted users: ${resp.statusCode}")
                    successfulUploads = false
                } else {
                    for (mutedUser in mutedUsers) {
                        mutedUser.isModified = false
                    }
                    dataSession.mutedUserDao.updateInTx(mutedUsers)
                }
            }

            if (selectedTenants != null && !selectedTenants.isEmpty()) {
                val resp = NetworkDelegate.updateSelectedOrganizations(ctx, authToken, selectedTenants)
                if (!resp.success) {
                    Timber.e("Failed to upload changes to selected tenants: ${resp.statusCode}")
                    successfulUploads = false
                } else {
                    for (selectedTenant in selectedTenants) {
                        selectedTenant.isModified = false
                    }
                    dataSession.selectedTenantDao.updateInTx(selectedTenants)
                }
            }

            return successfulUploads
        }

        override fun onPostExecute(success: Boolean?) {

            super.onPostExecute(success)

            // The task id is released before the context check, so it is marked finished even when
            // the context has been collected.
            if (taskId != null) {
                ESApp.instance.updateTaskFinished(taskId)
            }

            val ctx = ctxRef.get() ?: return

            // doInBackground never returns null, so the non-null assertion holds.
            if (success!!) {
                Timber.v("Profile modifications uploaded successfully.")
                // Start a profile refresh unless one is already running
                if (refreshProfileFromAPITask == null || refreshProfileFromAPITask!!.status != AsyncTask.Status.RUNNING) {
                    ESAccountManager.refreshProfileFromAPITask = RefreshProfileFromAPITask(WeakReference(ctx), taskId)
                    refreshProfileFromAPITask!!.execute()
                }
            } else {
                Timber.e("Failed to upload profile modifications.")
            }
        }
    }

    /**
     * Fetches known contacts for one organization. There is no onPostExecute, so nothing is
     * broadcast.
     */
    private class FetchKnownContactsTask internal constructor(private val ctxRef: WeakReference<Context>, private val orgId: Long) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg params: Void): NetworkResponse? {

            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            if (!ESApp.instance.isOnline()) {
                // Offline is reported as status -999, set apart from the plain failure returned
                // when the context is gone.
                return NetworkResponse(false, -999)
            }

            // Unlike the push tasks, the fetch goes ahead whatever validateSession returns.
            ESAccountManager.validateSession(ctx)

            return ESAccountManager.getKnownContacts(ctx, orgId)
        }
    }

    private class FetchAllMessagesTask internal constructor(private val ctxRef: WeakReference<Context>, private val taskId: UUID?) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg params: Void): NetworkResponse? {

            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            if (!ESApp.instance.isOnline()) {
                return NetworkResponse(false, -999)
            }

            ESAccountManager.validateSession(ctx)

            return ESAccountManager.getAllMessages(ctx)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            // Sent on failure too; listeners read the outcome from the success flag.
            ESApp.instance.sendUpdateBroadcast("RD_Palermo_Messages", null, null, resp.success)
            if (taskId != null) {
                ESApp.instance.updateTaskFinished(taskId)
            }
        }
    }

    private class FetchOrganizationAnnouncementsTask internal constructor(private val ctxRef: WeakReference<Context>, private val orgId: Long) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg params: Void): NetworkResponse? {

            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            if (!ESApp.instance.isOnline()) {
                return NetworkResponse(false, -999)
            }

            ESAccountManager.validateSession(ctx)

            return ESAccountManager.pullOrganizationAnnouncementsFromAPI(ctx, orgId, null, null)
        }

        override fun onPostExecute(resp: NetworkResponse?) {

            super.onPostExecute(resp)

            // Listeners hear only about a successful pull for this orgId; failures send nothing.
            if (resp != null) {
                if (resp.success) {
                    ESApp.instance.sendUpdateBroadcast("RD_Palermo_TenantAlertsUpdated", orgId, null, true)
                }
            }
        }
    }

    /**
     * Uploads selected organizations alone and refreshes the profile on success. This task has no
     * task id to release.
     */
    private class PushSelectedOrgsToAPITask internal constructor(private val ctxRef: WeakReference<Context>, private val selectedTenants: List<SelectedTenant>) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg sender: Void): Boolean? {

            var success = false
            val ctx = ctxRef.get() ?: return success

            if (!ESApp.instance.isOnline()) {
                return false
            }

            if (!ESAccountManager.validateSession(ctx)) {
                return false
            }

            val dataSession = ESApp.instance.daoSession

            val resp = ESAccountManager.pushSelectedOrgsToAPI(ctx, selectedTenants)
            if (!resp.success) {
                Timber.e("Failed to upload changes to selected tenants: ${resp.statusCode}")
            } else {
                success = true
                for (selectedTenant in selectedTenants) {
                    selectedTenant.isModified = false
                }
                dataSession.selectedTenantDao.updateInTx(selectedTenants)
            }

            return success
        }

        override fun onPostExecute(success: Boolean?) {
            super.onPostExecute(success)
            val ctx = ctxRef.get() ?: return
            if (success!!) {
                Timber.v("Selected organizations uploaded successfully.")
                // Start a profile refresh unless one is already running
                if (refreshProfileFromAPITask == null || refreshProfileFromAPITask!!.status != AsyncTask.Status.RUNNING) {
                    ESAccountManager.refreshProfileFromAPITask = RefreshProfileFromAPITask(WeakReference(ctx), null)
                    refreshProfileFromAPITask!!.execute()
                }
            } else {
                Timber.e("Failed to upload changes to selected organizations.")
            }
        }
    }

    /**
     * Pulls the profile, broadcasts the outcome and releases taskId if one was given.
     */
    private class RefreshProfileFromAPITask internal constructor(private val ctxRef: WeakReference<Context>, private val taskId: UUID?) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg sender: Void): Boolean? {

            val ctx = ctxRef.get() ?: return false

            if (!ESApp.instance.isOnline()) {
                return false
            }

            ESAccountManager.validateSession(ctx)
            ESAccountManager.pullProfileFromAPI(ctx)

            // True means the pull was attempted, not that it succeeded; the result of
            // pullProfileFromAPI is not used.
            return true
        }

        override fun onPostExecute(success: Boolean?) {

            super.onPostExecute(success)

            // Sent even when offline or the context is gone, with success false.
            ESApp.instance.sendUpdateBroadcast("RD_Palermo_Profile", null, null, success!!)

            if (taskId != null) {
                ESApp.instance.updateTaskFinished(taskId)
            }
        }
    }
}
