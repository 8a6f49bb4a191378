/*
 * Shows and edits the signed-in user's preferences for the selected event or, when no event is
 * selected, the selected organization. The preferences are social participation switches, time
 * zone display, push notification switches and a muted-user count. onCreate wires the switch
 * listeners. onResume registers a broadcast receiver, reloads the selection and its push
 * preference rows, starts server refreshes and calls setUpView. A successful broadcast runs
 * setUpView again. Social switch changes are written to the local SocialParticipation row first,
 * then uploaded by a background task two seconds after the last change. onPause undoes the
 * registration, calls updateSelectedOrgs, and refreshes UA properties when a notification switch
 * was toggled.
 */
package com.telrerix.eventsential.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MenuItem

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityProfilePreferencesBinding
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.EventPushPreferences
import com.telrerix.eventsential.greendao.MutedUser
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.TenantPushPreferences
import com.telrerix.eventsential.greendao.dao.MutedUserDao
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.ProductBranding
import com.telrerix.eventsential.util.SettingsManager

import java.lang.ref.WeakReference

import org.greenrobot.greendao.query.CountQuery

import timber.log.Timber

class ProfilePreferencesActivity : BaseActivity() {

    private lateinit var binding: ActivityProfilePreferencesBinding
    /**
     * selectedEvent and selectedOrg are never both set: the org is only looked up when no event is
     * selected.
     */
    private var selectedEvent: Event? = null
    private var selectedOrg: Tenant? = null
    /**
     * At most one of these two rows is non-null, because each is loaded only for its own kind of
     * selection.
     */
    private var eventPushPreferences: EventPushPreferences? = null
    private var tenantPushPreferences: TenantPushPreferences? = null
    /**
     * Set by any push switch toggle and never reset here. It stops setUpView from overwriting the
     * switches with stored values and makes onPause call updateUAProperties.
     */
    private var notificationPreferencesChanged = false
    private lateinit var profileUpdateReceiver: ProfileUpdateReceiver
    private var fetchSocialParticipationTask: FetchSocialParticipationTask? = null
    /**
     * Debounce timer shared by the three social switches; created lazily and restarted on each
     * change.
     */
    private var socialParticipationUploadTimer: CountDownTimer? = null
    private var uploadSocialParticipationTask: UploadSocialParticipationTask? = null
    /**
     * The count query is built once in onCreate. mutedUsers caches its last result so the click
     * listener can check it without querying.
     */
    private var qryMutedUsers: CountQuery<MutedUser>? = null
    private var mutedUsers: Long = 0
    private var dateTimePreferencesChanged = false
    /**
     * unregisterReceiver throws for a receiver that is not registered, so onPause checks this
     * flag. It stays false when onResume exits on contextInvalid before registering.
     */
    private var receiverRegistered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfilePreferencesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Returning here leaves profileUpdateReceiver uninitialized, which is acceptable only
        // because onPause touches it solely when receiverRegistered is true.
        if (contextInvalid) {
            finish()
            return
        }

        profileUpdateReceiver = ProfileUpdateReceiver()

        selectedEvent = ESApp.instance.getSelectedEvent()
        selectedOrg = if (selectedEvent == null) ESApp.instance.getSelectedOrg() else null

        // Title priority is event, then organization, then a generic profile title when neither is
        // selected.
        val bar = setUpActionBar(binding.toolbar.toolbar, ProductBranding.getProductBrandingColor(this), false)
        bar?.setTitle(
            if (selectedEvent != null) {
                getString(R.string.ActivityTitleProfileEventPreferences)
            } else if (selectedOrg != null) {
                getString(R.string.ActivityTitleProfileOrgPreferences)
            } else {
                getString(R.string.ActivityTitleProfilePreferences)
            }
        )

        qryMutedUsers = ESApp.instance.getDaoSession().getMutedUserDao().queryBuilder()
            .where(MutedUserDao.Properties.IsActive.eq(true)).buildCount()

        // Opens the muted list only when the count taken at the last setUpView was positive; a
        // zero count makes the row inert.
        binding.mutedUsersContainer.setOnClickListener {
            if (mutedUsers > 0L) {
                val intent = Intent(this, MutedUsersActivity::class.java)
                startActivity(intent)
            }
        }

        // Each social switch loads the single SocialParticipation row for the event. unique()
        // throws when several rows match, which the catch logs. A missing row is logged and
        // nothing is saved or uploaded. On success the row is updated locally and the upload timer
        // restarts.
        binding.swShowInDirectory.setOnCheckedChangeListener { buttonView, isChecked ->
            if (selectedEvent != null) {
                try {
                    val daoSession = ESApp.instance.getDaoSession()
                    val socialParticipationDao = daoSession.getSocialParticipationDao()
                    val sp = socialParticipationDao.queryBuilder()
                        .where(SocialParticipationDao.Properties.EventId.eq(selectedEvent!!.id))
                        .unique()
                    if (sp != null) {
                        sp.directoryOption = isChecked
                        socialParticipationDao.update(sp)
                        startSocialParticipationUploadTimer()
                    } else {
                        Timber.e("Social participation record was not found")
                    }
                } catch (ex: Exception) {
                    Timber.e(ex, "Social participation record was not unique")
                }
            }
        }

        // Same flow as the directory switch, but it stores the showEmail flag.
        binding.swShowEmail.setOnCheckedChangeListener { buttonView, isChecked ->
            if (selectedEvent != null) {
                try {
                    val daoSession = ESApp.instance.getDaoSession()
                    val socialParticipationDao = daoSession.getSocialParticipationDao()
                    val sp = socialParticipationDao.queryBuilder()
                        .where(SocialParticipationDao.Properties.EventId.eq(selectedEvent!!.id))
                        .unique()
                    if (sp != null) {
                        sp.showEmail = isChecked
                        socialParticipationDao.update(sp)
                        startSocialParticipationUploadTimer()
                    } else {
                        Timber.e("Social participation record was not found")
                    }
                } catch (ex: Exception) {
                    Timber.e(ex, "Social participation record was not unique")
                }
            }
        }

        // Same flow as the directory switch, but it stores messagingOption.
        binding.swAvailableForMessaging.setOnCheckedChangeListener { buttonView, isChecked ->
            if (selectedEvent != null) {
                try {
                    val daoSession = ESApp.instance.getDaoSession()
                    val socialParticipationDao = daoSession.getSocialParticipationDao()
                    val sp = socialParticipationDao.queryBuilder()
                        .where(SocialParticipationDao.Properties.EventId.eq(selectedEvent!!.id))
                        .unique()
                    if (sp != null) {
                        sp.messagingOption = isChecked
                        socialParticipationDao.update(sp)
                        startSocialParticipationUploadTimer()
                    } else {
                        Timber.e("Social participation record was not found")
                    }
                } catch (ex: Exception) {
                    Timber.e(ex, "Social participation record was not unique")
                }
            }
        }

        // Saved per event id as a string. setUpView turns the switch on only when the stored value
        // equals "UserTimeZone", so any other or missing value shows it off.
        binding.swUseLocalTime.setOnCheckedChangeListener { buttonView, isChecked ->
            if (selectedEvent != null) {
                val preference = if (isChecked) "UserTimeZone" else "EventTimeZone"
                SettingsManager.setEventTimezoneDisplayPreference(this, selectedEvent!!.id, preference)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (contextInvalid) {
            finish()
            return
        }
        // Registered on every resume and released in onPause, so broadcasts are handled only while
        // the screen is in front.
        registerReceiver(profileUpdateReceiver, IntentFilter("RD_Palermo_Profile"))
        receiverRegistered = true

        // This check runs after registration. finish() still leads to onPause, which undoes the
        // registration through receiverRegistered.
        if (!ESAccountManager.isLoggedIn(this)) {
            Timber.e("Not logged in; finishing activity")
            finish()
            return
        }

        // The selection and push rows are reloaded on each resume, so returning to the screen
        // reflects the current selection.
        selectedEvent = ESApp.instance.getSelectedEvent()
        selectedOrg = if (selectedEvent == null) ESApp.instance.getSelectedOrg() else null

        // load returns null when no row exists for the event. setUpView then hides both
        // notification switches.
        eventPushPreferences = if (selectedEvent != null) {
            ESApp.instance.getDaoSession().getEventPushPreferencesDao().load(selectedEvent!!.id)
        } else null

        tenantPushPreferences = if (selectedOrg != null) {
            ESApp.instance.getDaoSession().getTenantPushPreferencesDao().load(selectedOrg!!.id)
        } else null

        // Both refreshes are asynchronous. setUpView renders the locally stored data immediately,
        // and the fetch task and the broadcast receiver update it later.
        refreshProfile()
        setUpView()
    }

    override fun onPause() {
        if (receiverRegistered) {
            unregisterReceiver(profileUpdateReceiver)
            receiverRegistered = false
        }
        updateSelectedOrgs()
        if (notificationPreferencesChanged) {
            ESApp.instance.updateUAProperties(this)
        }
        super.onPause()
    }

    private fun refreshProfile() {
        fetchSocialParticipationStatus()
        ESAccountManager.updateProfile(this, null)
    }

    /**
     * Toggles each section's visibility from the selection, fills the switches and rebinds the
     * push listeners. It runs on every resume and after each successful profile broadcast, so it
     * must stay safe to call repeatedly.
     */
    private fun setUpView() {
        val profile = ESAccountManager.getMyProfile(this)
        if (profile == null) {
            Timber.e("Profile not found; finishing activity")
            finish()
            return
        }

        val event = selectedEvent
        val org = selectedOrg

        // The date/time section starts hidden and is shown only for events whose timeDisplay is
        // "Virtual".
        Extensions.hide(binding.dateTimeHeader)
        Extensions.hide(binding.dateTimeContainer)
        Extensions.hide(binding.dateTimeHelp)

        if (event != null) {
            Extensions.show(binding.notificationsHeader)
            Extensions.show(binding.notificationsContainer)
            Extensions.show(binding.swNotifyAnnouncements)
            Extensions.show(binding.notificationsHelp)

            // hasSocial is nullable; null is treated like false and hides the social block.
            if (event.hasSocial == true) {
                updateSocialParticipationControls()
                Extensions.show(binding.socialStatusContainer)
                Extensions.show(binding.swShowInDirectory)
                Extensions.show(binding.swShowEmail)
                Extensions.show(binding.swAvailableForMessaging)
                Extensions.show(binding.socialStatusDivider)
                Extensions.show(binding.swDirectoryDivider)
                Extensions.show(binding.swShowEmailDivider)
                Extensions.show(binding.swMessagingDivider)
            } else {
                Extensions.hide(binding.socialStatusContainer)
                Extensions.hide(binding.swShowInDirectory)
                Extensions.hide(binding.swShowEmail)
                Extensions.hide(binding.swAvailableForMessaging)
                Extensions.hide(binding.socialStatusDivider)
                Extensions.hide(binding.swDirectoryDivider)
                Extensions.hide(binding.swShowEmailDivider)
                Extensions.hide(binding.swMessagingDivider)
            }

            // A null timeDisplay falls back to "InPerson", so only an explicit "Virtual" shows the
            // time zone switch.
            val timeDisplay = event.timeDisplay ?: "InPerson"
            if (timeDisplay == "Virtual") {
                Extensions.show(binding.dateTimeHeader)
                Extensions.show(binding.dateTimeContainer)
                Extensions.show(binding.dateTimeHelp)

                val checked = SettingsManager.getEventTimezoneDisplayPreference(this, event.id) == "UserTimeZone"
                binding.swUseLocalTime.silentlySetChecked(checked)
            }
        } else if (org != null) {
            Extensions.hide(binding.socialStatusContainer)
            Extensions.hide(binding.swShowInDirectory)
            Extensions.hide(binding.swShowEmail)
            Extensions.hide(binding.swAvailableForMessaging)
            Extensions.hide(binding.socialStatusDivider)
            Extensions.hide(binding.swDirectoryDivider)
            Extensions.hide(binding.swShowEmailDivider)
            Extensions.hide(binding.swMessagingDivider)

            if (tenantPushPreferences != null) {
                binding.swNotifyAnnouncements.setText(R.string.ProfileEditNotifyOrgAnnouncements)
                Extensions.show(binding.swNotifyMessages)
            } else {
                Extensions.hide(binding.notificationsHeader)
                Extensions.hide(binding.notificationsContainer)
                Extensions.hide(binding.notificationsHelp)
            }
        }

        // The count is recomputed on each call, so unmuting users elsewhere is reflected after
        // returning here.
        mutedUsers = qryMutedUsers?.count() ?: 0L
        binding.mutedUsersValue.setText(mutedUsers.toString())

        // Listeners are replaced on every call. Each toggle saves the whole row with
        // insertOrReplace, so the stored row always matches the in-memory object.
        if (eventPushPreferences != null) {
            binding.swNotifyAnnouncements.setOnCheckedChangeListener { buttonView, isChecked ->
                if (eventPushPreferences != null) {
                    notificationPreferencesChanged = true
                    eventPushPreferences!!.announcements = isChecked
                    ESApp.instance.getDaoSession().getEventPushPreferencesDao().insertOrReplace(eventPushPreferences)
                }
            }
            Extensions.show(binding.swNotifyMessages)
            binding.swNotifyMessages.setOnCheckedChangeListener { buttonView, isChecked ->
                if (eventPushPreferences != null) {
                    notificationPreferencesChanged = true
                    eventPushPreferences!!.privateMessages = isChecked
                    ESApp.instance.getDaoSession().getEventPushPreferencesDao().insertOrReplace(eventPushPreferences)
                }
            }
            Extensions.show(binding.swNotifyMessages)
        } else if (tenantPushPreferences != null) {
            binding.swNotifyAnnouncements.setOnCheckedChangeListener { buttonView, isChecked ->
                if (tenantPushPreferences != null) {
                    notificationPreferencesChanged = true
                    tenantPushPreferences!!.announcements = isChecked
                    ESApp.instance.getDaoSession().getTenantPushPreferencesDao().insertOrReplace(tenantPushPreferences)
                }
            }
            Extensions.show(binding.swNotifyMessages)
            binding.swNotifyMessages.setOnCheckedChangeListener { buttonView, isChecked ->
                if (tenantPushPreferences != null) {
                    notificationPreferencesChanged = true
                    tenantPushPreferences!!.privateMessages = isChecked
                    ESApp.instance.getDaoSession().getTenantPushPreferencesDao().insertOrReplace(tenantPushPreferences)
                }
            }
            Extensions.show(binding.swNotifyMessages)
        } else {
            Extensions.hide(binding.swNotifyAnnouncements)
            Extensions.hide(binding.swNotifyMessages)
        }

        // Until the user toggles something, the switches mirror the stored rows. After that they
        // are left as the user set them, so a later broadcast refresh cannot revert them.
        if (!notificationPreferencesChanged) {
            if (eventPushPreferences != null) {
                binding.swNotifyAnnouncements.silentlySetChecked(eventPushPreferences!!.announcements)
                binding.swNotifyMessages.silentlySetChecked(eventPushPreferences!!.privateMessages)
            }
            if (tenantPushPreferences != null) {
                binding.swNotifyAnnouncements.silentlySetChecked(tenantPushPreferences!!.announcements)
                binding.swNotifyMessages.silentlySetChecked(tenantPushPreferences!!.privateMessages)
            }
        }
    }

    /**
     * Runs only for social events. It skips when a previous fetch is still RUNNING, so repeated
     * resumes do not stack requests. The task holds the activity through a WeakReference.
     */
    private fun fetchSocialParticipationStatus() {
        val event = selectedEvent
        if (event != null && event.hasSocial == true) {
            if (fetchSocialParticipationTask == null || fetchSocialParticipationTask!!.status != AsyncTask.Status.RUNNING) {
                val appContext = WeakReference<Context>(this)
                fetchSocialParticipationTask = FetchSocialParticipationTask(appContext, event.id)
                fetchSocialParticipationTask!!.execute()
            }
        }
    }

    /**
     * Each switch uses the stored field when it is non-null and otherwise the event default. For
     * example, directoryOption null with socialDirectoryDefault true shows the directory switch
     * on. Status reads Approved only when isApproved is exactly true; null or false shows Pending.
     */
    private fun updateSocialParticipationControls() {
        val event = selectedEvent
        if (event != null) {
            val daoSession = ESApp.instance.getDaoSession()
            val socialParticipationDao = daoSession.getSocialParticipationDao()
            val socialParticipation = socialParticipationDao.queryBuilder()
                .where(SocialParticipationDao.Properties.EventId.eq(event.id))
                .unique()

            if (socialParticipation != null) {
                binding.socialStatusValue.setText(if (socialParticipation.isApproved == true) {
                    getString(R.string.ProfileSocialStatusApproved)
                } else {
                    getString(R.string.ProfileSocialStatusPending)
                })
                binding.swShowInDirectory.silentlySetChecked(socialParticipation.directoryOption ?: event.socialDirectoryDefault)
                binding.swShowEmail.silentlySetChecked(socialParticipation.showEmail ?: event.socialShowEmailDefault)
                binding.swAvailableForMessaging.silentlySetChecked(socialParticipation.messagingOption ?: event.socialMessagingDefault)
            } else {
                binding.socialStatusValue.setText(getString(R.string.ProfileSocialStatusPending))
                binding.swShowInDirectory.silentlySetChecked(event.socialDirectoryDefault)
                binding.swShowEmail.silentlySetChecked(event.socialShowEmailDefault)
                binding.swAvailableForMessaging.silentlySetChecked(event.socialMessagingDefault)
            }
        }
    }

    private fun updateSelectedOrgs() {
        ESAccountManager.updateSelectedOrgs(this)
    }

    /**
     * The timer's tick interval equals its duration, so onTick has nothing to do and onFinish does
     * the work. Each change cancels and restarts the countdown, so the upload happens two seconds
     * after the last change. For example, toggles at 0 s and 1.5 s give a single upload at 3.5 s.
     */
    private fun startSocialParticipationUploadTimer() {
        if (socialParticipationUploadTimer == null) {
            socialParticipationUploadTimer = object : CountDownTimer(2000, 2000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    uploadSocialParticipation()
                }
            }
            socialParticipationUploadTimer!!.start()
        } else {
            socialParticipationUploadTimer!!.cancel()
            socialParticipationUploadTimer!!.start()
        }
    }

    /**
     * The row is re-read when the timer fires, so the upload carries every change made during the
     * debounce window. If an upload is still RUNNING, this call starts none.
     */
    private fun uploadSocialParticipation() {
        val event = selectedEvent
        if (event != null) {
            if (uploadSocialParticipationTask == null || uploadSocialParticipationTask!!.status != AsyncTask.Status.RUNNING) {
                val daoSession = ESApp.instance.getDaoSession()
                val socialParticipationDao = daoSession.getSocialParticipationDao()
                val socialParticipation = socialParticipationDao.queryBuilder()
                    .where(SocialParticipationDao.Properties.EventId.eq(event.id))
                    .unique()
                val appContext = WeakReference<Context>(this)
                uploadSocialParticipationTask = UploadSocialParticipationTask(appContext, socialParticipation)
                uploadSocialParticipationTask!!.execute()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar home/up button closes the screen rather than navigating to a parent.
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    inner class ProfileUpdateReceiver : BroadcastReceiver() {

        /**
         * The rebuild runs only when the broadcast carries Success=true; a missing extra counts as
         * false.
         */
        override fun onReceive(context: Context, data: Intent) {
            if (data.getBooleanExtra("Success", false)) {
                setUpView()
            }
        }
    }

    /**
     * Pulls the user's social participation for one event from the API on a background thread.
     */
    private inner class FetchSocialParticipationTask(
        private val ctxRef: WeakReference<Context>,
        private val eventId: Long
    ) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg params: Void?): NetworkResponse {
            // If the activity has been collected, no request is made and a failed response is
            // returned.
            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            return ESAccountManager.pullSocialParticipationFromAPI(ctx, eventId)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            // Skips the UI update when the activity has been collected, since the update touches
            // the binding.
            if (ctxRef.get() == null) {
                return
            }
            if (resp.success) {
                // Re-reads the local row and refreshes the social status and switches.
                updateSocialParticipationControls()
            } else {
                Timber.e("Failed to refresh social participation status from server: ${resp.statusCode}")
            }
        }
    }

    /**
     * Sends the row's event id, its three option flags and its version in one request.
     */
    private inner class UploadSocialParticipationTask(
        private val ctxRef: WeakReference<Context>,
        private val sp: SocialParticipation
    ) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg params: Void?): NetworkResponse {
            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            return ESAccountManager.pushSocialParticipationToAPI(
                ctx,
                sp.eventId,
                sp.directoryOption,
                sp.messagingOption,
                sp.showEmail,
                sp.version
            )
        }

        /**
         * The outcome is only logged. The local row is left as it is and no retry is scheduled.
         */
        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            if (ctxRef.get() == null) {
                return
            }
            if (resp.success) {
                Timber.v("Social participation data uploaded to server successfully")
            } else {
                Timber.e("Failed to upload social participation data to server: ${resp.statusCode}")
            }
        }
    }
}
