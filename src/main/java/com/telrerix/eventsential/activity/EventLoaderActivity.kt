/*
 * Shows a loading screen while an event's details are fetched, then opens the event's main screen.
 * onCreate reads the Event row named by the EventID extra, and loadEvent either opens it at once
 * or asks ESApp.fetchEventDetails to download it. LoadCompletedReceiver, registered only between
 * onResume and onPause, turns the matching broadcast into a completed state, a retry prompt, or a
 * hand-off to a login or authentication screen. The continue button calls openEvent, which first
 * saves any social switches the user changed through saveSocialParticipation and
 * PushSocialParticipationTask; a successful push calls openEvent again, which then marks the
 * tenant and event selected, writes default push preferences and starts EventMainActivity. If
 * loading has not finished when the screen pauses, onPause resets the event's stored version state
 * so the next attempt fetches from scratch.
 */
package com.telrerix.eventsential.activity

import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityEventloaderBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.EventPushPreferences
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.ProductBranding
import com.telrerix.eventsential.util.RSGaussianBlurTransformation
import com.telrerix.eventsential.util.Tools
import org.greenrobot.greendao.DaoException
import timber.log.Timber
import java.lang.ref.WeakReference
import java.util.Date

class EventLoaderActivity : BaseActivity() {
    /**
     * Set when a fresh fetch is requested or a saved "Loading" state is restored; together with
     * hasFinishedLoading it decides which flag onSaveInstanceState writes.
     */
    private var hasStartedLoading: Boolean = false
    /**
     * Set by showLoadComplete or by the already-selected path in loadEvent; it gates openEvent,
     * stops onPause from resetting the event, and makes the receiver ignore later failure
     * broadcasts.
     */
    private var hasFinishedLoading: Boolean = false
    private lateinit var loadCompletedReceiver: LoadCompletedReceiver
    /**
     * Kept so pushSocialParticipationToAPI can skip starting a second push while one is still
     * RUNNING.
     */
    private var pushSocialParticipationTask: PushSocialParticipationTask? = null
    /**
     * Read from the intent and passed on to EventMainActivity unchanged.
     */
    private var justAuthenticated: Boolean = false

    /**
     * Becomes true once onResume has set up the social switches for a logged-in user on a social
     * event; it is cleared after a successful push so the repeated openEvent call skips the save
     * step.
     */
    private var setPreferences = false

    /**
     * onCreate already calls loadEvent, so the first onResume skips it; only later resumes reload
     * the event.
     */
    private var firstLoad = true

    private lateinit var binding: ActivityEventloaderBinding
    private var event: Event? = null
    private var eventId = 0L
    private var isSchemaChanged = false

    /**
     * The three preference fields hold the latest switch values, but saveSocialParticipation
     * applies each one only when its matching hasTouched flag is set.
     */
    private var directoryPreference: Boolean = false
    private var showEmailPreference: Boolean = false

    private var messagingPreference: Boolean = false

    /**
     * Set only by the switch listeners; they keep refreshSocialControls from overwriting a user's
     * choice and limit which fields are written to an existing record.
     */
    private var hasTouchedDirectorySwitch: Boolean = false
    private var hasTouchedShowEmailSwitch: Boolean = false
    private var hasTouchedMessagingSwitch: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEventloaderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        loadCompletedReceiver = LoadCompletedReceiver()

        // A missing EventID extra gives 0; SchemaChangeForceUpdate makes loadEvent refetch using
        // the event's stored version and catch-up range.
        eventId = intent.getLongExtra("EventID", 0)
        isSchemaChanged = intent.getBooleanExtra("SchemaChangeForceUpdate", false)
        justAuthenticated = intent.getBooleanExtra("IsAuthenticatingForRestricted", false)
        // Runs before branding because the color can come from the event; it may already call
        // finish() or openEvent(), but the rest of onCreate still runs afterwards.
        loadEvent()

        var brandingColor = ProductBranding.getProductBrandingColor(this)
        // The event's own brandingColor replaces the product color only when it is set.
        if(event?.brandingColor != null){
            brandingColor = event!!.brandingColor!!
        }
        val actionBar = setUpActionBar(findViewById(R.id.toolbar), brandingColor, false)
        actionBar?.setDisplayHomeAsUpEnabled(false)
        actionBar?.setHomeButtonEnabled(false)
        actionBar?.setDisplayShowHomeEnabled(false)
        if (ESApp.instance.isTabletMode) {
            setUpStatusBar(0)
        }

        /* Set button and progress colors to match branding */
        ViewCompat.setBackgroundTintList(
            binding.modal.retryButton,
            ColorStateList.valueOf(brandingColor)
        )
        // The continue button gets the same branding tint as the retry button.
        ViewCompat.setBackgroundTintList(
            binding.modal.continueButton,
            ColorStateList.valueOf(brandingColor)
        )
        // The tint list and tint mode properties of the progress bar are only available from API
        // 21, so older devices keep the default colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            binding.modal.progress.indeterminateTintList = ColorStateList.valueOf(brandingColor)
            binding.modal.progress.indeterminateTintMode = PorterDuff.Mode.SRC_ATOP
            binding.modal.progress.progressTintList = ColorStateList.valueOf(brandingColor)
            binding.modal.progress.progressTintMode = PorterDuff.Mode.SRC_ATOP
        }


        // A retry asks for a full fetch again, with no known version and catch-up starting at 1,
        // matching the plain fetch in loadEvent.
        binding.modal.retryButton.setOnClickListener {
            if (event == null) {
                Timber.e("Event was null, can't retry")
            } else {
                ESApp.instance.fetchEventDetails(
                    null,
                    eventId,
                    event?.isPreview == true,
                    event?.previewCode,
                    null,
                    true,
                    1,
                    null
                )

                // A failure set the bar to determinate at 0, so it is switched back to
                // indeterminate and the label is reset; the retry button stays hidden until the
                // next failure broadcast shows it.
                binding.modal.progress.isIndeterminate = true
                binding.modal.loadingLabel.setText(R.string.EventLoaderLoading)
                binding.modal.loadingLabel.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.MaterialPrimaryTextColor
                    )
                )
                Extensions.hide(binding.modal.retryButton)
            }
        }

        binding.modal.continueButton.setOnClickListener {
            openEvent()
        }

        //Load a blurred copy of the event's logo into the background
        if (binding.backdrop != null) {
            // Skips blank URLs and the literal text "null"; the image size is capped at the screen
            // width and blurred with radius 12.
            if (!event?.logoUrl.isNullOrBlank() && "null" != event?.logoUrl) {
                PicassoHttp.getInstance(applicationContext)?.load(Extensions.withMaxSize(event!!.logoUrl, Tools.getScreenWidth(this)))
                    ?.transform(RSGaussianBlurTransformation(this, 12))?.into(binding.backdrop)
            }
        }

        // After recreation, a saved "Loading" flag marks the fetch as already running, while
        // "LoadingFinished" replays showLoadComplete, which sets hasFinishedLoading again and
        // brings the continue button back.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("Loading", false)) {
                hasStartedLoading = true
                binding.modal.progress.isIndeterminate = true
            } else if (savedInstanceState.getBoolean("LoadingFinished", false)) {
                showLoadComplete()
            }
        }
    }

    /**
     * Has three outcomes: a missing row ends the screen, a forced schema update refetches with the
     * stored version state, and an event already selected with navigation items opens at once. Any
     * other event gets a fresh fetch.
     */
    private fun loadEvent() {
        event = ESApp.instance.daoSession.eventDao.load(eventId)
        if (event == null) {
            Timber.e("Event data not found")
            Extensions.toast(this, R.string.ErrorUnableToLoadEvent)
            finish()
            return
        } else {
            // This branch does not set hasStartedLoading, so onSaveInstanceState writes no
            // "Loading" flag for a forced update.
            if (isSchemaChanged) {
                ESApp.instance.fetchEventDetails(
                    null,
                    eventId,
                    event!!.isPreview,
                    event!!.previewCode,
                    event!!.lastVersion,
                    true,
                    event!!.catchUpFrom,
                    event!!.caughtUpThrough
                )
                Extensions.toast(this, R.string.EventLoaderIsForced)
            } else if (event!!.isSelected != null && event!!.isSelected!! && !event!!.navMenuItems.isNullOrEmpty()) {
                hasFinishedLoading = true
                openEvent()
            } else {
                // Fresh fetch: a null version and catch-up from 1 request everything from the
                // beginning.
                hasStartedLoading = true
                ESApp.instance.fetchEventDetails(
                    null,
                    eventId,
                    event!!.isPreview,
                    event!!.previewCode,
                    null,
                    true,
                    1,
                    null
                )
            }
        }
    }

    override fun onPause() {
        // Pairs with the registerReceiver call in onResume, so broadcasts that arrive while paused
        // are not delivered here.
        unregisterReceiver(loadCompletedReceiver)
        // Leaving before the load finishes, including the hand-offs to login and authentication
        // screens, clears the selection and version state so that loadEvent later takes the
        // fresh-fetch branch. openEvent sets hasFinishedLoading before it calls finish(), so a
        // successful launch is not reset.
        if (!hasFinishedLoading) {
            //Mark the event unselected and reset its version state so loading is redone
            val event = ESApp.instance.daoSession.eventDao.load(eventId)
            event.isSelected = false
            event.lastVersion = null
            event.catchUpFrom = 1
            event.caughtUpThrough = null
            ESApp.instance.daoSession.eventDao.update(event)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Listens for ESApp's event-loaded broadcast while the loader is in front.
        registerReceiver(
            loadCompletedReceiver,
            IntentFilter("RD_Palermo_EventLoaded")
        )

        // On later resumes the row is read again; because onPause may have reset it, this normally
        // starts a new fetch unless the event is already selected with navigation items.
        if (!firstLoad) {
            loadEvent()
        } else {
            firstLoad = false
        }

        // A null profile is treated as logged out, so the profile block is hidden.
        val me = ESAccountManager.getMyProfile(this)
        if (me == null) {
            //Not logged in
            Extensions.hide(binding.modal.userProfile)
        } else {
            Extensions.show(binding.modal.userProfile)
            binding.modal.avatar.avatarLayout.setAvatar(
                me.displayPictureUrl,
                me.givenName,
                me.familyName,
                getBrandingColor()
            )
            binding.modal.name.text = me.name
            binding.modal.email.text = me.emailAddress
        }

        // The four combinations of social feature and login state each choose a body text; the
        // switch container appears only for logged-in users on social events, and the login prompt
        // and tagline appear only for logged-out users on social events.
        if (event?.hasSocial == true) {
            if (me != null) {
                binding.modal.body.setText(R.string.EventLoaderLoggedInSocialOnBody)
                Extensions.show(binding.modal.loggedInSocialOnContainer)
                Extensions.hide(binding.modal.loggedOutSocialOnContainer)
                Extensions.hide(binding.modal.tagline)

                try {
                    setPreferences = true
                    // unique() throws DaoException when more than one row matches this event id;
                    // the catch below handles that case.
                    val sp =
                        ESApp.instance.daoSession.socialParticipationDao.queryBuilder().where(
                            SocialParticipationDao.Properties.EventId.eq(event?.id)
                        ).unique()
                    // A stored record sets the approval icon and the three switches; with no
                    // record, the defaults are directory on, show email off and messaging on.
                    if (sp != null) {
                        binding.modal.socialParticipationCheckbox.setImageResource(
                            if (sp.isApproved == true) {R.drawable.profile_progress_done
                            } else {R.drawable.profile_progress_incomplete}
                        )
                        binding.modal.directorySwitch.silentlySetChecked(sp.directoryOption == true)
                        binding.modal.showEmailSwitch.silentlySetChecked(sp.showEmail == true)
                        binding.modal.messagingSwitch.silentlySetChecked(sp.messagingOption == true)
                    } else {
                        binding.modal.socialParticipationCheckbox.setImageResource(R.drawable.profile_progress_incomplete)
                        binding.modal.directorySwitch.silentlySetChecked(true)
                        binding.modal.showEmailSwitch.silentlySetChecked(false)
                        binding.modal.messagingSwitch.silentlySetChecked(true)
                    }

                    // The listeners are attached after the initial values are set, so on the first
                    // pass those values are not recorded as user touches.
                    binding.modal.directorySwitch.setOnCheckedChangeListener { _, isChecked ->
                        hasTouchedDirectorySwitch = true
                        directoryPreference = isChecked
                    }

                    binding.modal.showEmailSwitch.setOnCheckedChangeListener { _, isChecked ->
                        hasTouchedShowEmailSwitch = true
                        showEmailPreference = isChecked
                    }

                    binding.modal.messagingSwitch.setOnCheckedChangeListener { _, isChecked ->
                        hasTouchedMessagingSwitch = true
                        messagingPreference = isChecked
                    }

                } catch (e: DaoException) {
                    // Deletes every participation row for this event, so the next query finds
                    // none; the switches keep whatever state they already had.
                    Timber.e("Unable to load social participation data: SocialParticipation record was not unique. Deleting all SocialParticipation records for this event.")
                    ESApp.instance.daoSession.socialParticipationDao
                        .queryBuilder()
                        .where(SocialParticipationDao.Properties.EventId.eq(event?.id))
                        .buildDelete()
                        .forCurrentThread()
                        .executeDeleteWithoutDetachingEntities()
                }

            } else {
                binding.modal.body.setText(R.string.EventLoaderLoggedOutSocialOnBody)
                Extensions.hide(binding.modal.loggedInSocialOnContainer)
                Extensions.show(binding.modal.loggedOutSocialOnContainer)
                Extensions.show(binding.modal.tagline)
            }
        } else {
            if (me != null) {
                binding.modal.body.setText(R.string.EventLoaderLoggedInSocialOffBody)
                Extensions.hide(binding.modal.loggedInSocialOnContainer)
                Extensions.hide(binding.modal.loggedOutSocialOnContainer)
                Extensions.hide(binding.modal.tagline)
            } else {
                binding.modal.body.setText(R.string.EventLoaderLoggedOutSocialOffBody)
                Extensions.hide(binding.modal.loggedInSocialOnContainer)
                Extensions.hide(binding.modal.loggedOutSocialOnContainer)
                Extensions.hide(binding.modal.tagline)
            }
        }
    }

    /**
     * Does nothing until hasFinishedLoading is set. It is called from the continue button, from
     * loadEvent's already-selected path, and again after a successful social push.
     */
    private fun openEvent() {
        if (hasFinishedLoading) {
            // Disabled to stop repeat taps; saveSocialParticipation and a failed push turn it back
            // on.
            binding.modal.continueButton.isEnabled = false

            //Deal with social preferences
            if (setPreferences && (hasTouchedDirectorySwitch || hasTouchedShowEmailSwitch || hasTouchedMessagingSwitch)) {
                saveSocialParticipation()
                return
            }

            //Get and mark tenant as selected
            val tid = event?.tenantId
            // Without a tenant id the event cannot be opened, so the screen closes with an error
            // toast.
            if (tid == null) {
                Timber.e("TenantID was null, unable to load event")
                Extensions.toast(this, R.string.ErrorUnableToLoadEvent)
                finish()
                return
            } else {
                val st = ESApp.instance.daoSession.selectedTenantDao.queryBuilder()
                    .where(SelectedTenantDao.Properties.TenantId.eq(tid)).unique()
                // Only a missing tenant row gets created, using the current time; an existing row
                // is left unchanged.
                if (st == null) { //No selected tenant yet, create one with default settings
                    val selectedTenant = SelectedTenant(
                        tid,
                        true,
                        Date(),
                        true,
                        false
                    )
                    ESApp.instance.daoSession.selectedTenantDao.insert(selectedTenant)
                }
            }

            //Mark event as selected
            event?.let {
                // Once the event is saved as selected, a later loadEvent takes the open-at-once
                // path. The same object is also stored on ESApp as the current event.
                it.isSelected = true
                ESApp.instance.daoSession.eventDao.update(it)
                ESApp.instance.selectedEvent = it
                Analytics.logEvent_event_selected(it)
            }

            //Create event push preferences
            val pp = EventPushPreferences(
                eventId,
                true,
                true,
                true,
                true
            )
            // The defaults, with all options set to true, are only written when this event has no
            // stored preferences yet.
            if (ESApp.instance.daoSession.eventPushPreferencesDao.load(eventId) == null) {
                ESApp.instance.daoSession.eventPushPreferencesDao.insertOrReplace(pp)
            }

            ESApp.instance.updateUAProperties(this)

            //Launch
            val intent = Intent(this, EventMainActivity::class.java)
            intent.putExtra("EventID", eventId)
            intent.putExtra("ContextEventID", eventId)
            if (getIntent().hasExtra("OverrideTransition")) {
                intent.putExtra(
                    "OverrideTransition",
                    getIntent().getStringExtra("OverrideTransition")
                )
            }
            if (justAuthenticated) {
                intent.putExtra("IsAuthenticatingForRestricted", true)
            }
            startActivity(intent)
            finish()
        }
    }

    /**
     * For an existing record, only the fields the user touched are changed and the rest keep their
     * stored values. A new record takes all three values from the switches' current states, a null
     * second field and the current time. The row is then written and pushed to the API.
     */
    private fun saveSocialParticipation() {
        try {
            var sp = ESApp.instance.daoSession.socialParticipationDao
                .queryBuilder()
                .where(SocialParticipationDao.Properties.EventId.eq(event?.id))
                .unique()
            if (sp != null) { //Record already exists, update the preferences the user touched
                if (hasTouchedDirectorySwitch) sp.directoryOption = directoryPreference
                if (hasTouchedShowEmailSwitch) sp.showEmail = showEmailPreference
                if (hasTouchedMessagingSwitch) sp.messagingOption = messagingPreference
            } else { //No social participation record exists, create a new one
                sp = SocialParticipation(
                    event?.id,
                    null,
                    binding.modal.directorySwitch.isChecked,
                    binding.modal.messagingSwitch.isChecked,
                    binding.modal.showEmailSwitch.isChecked,
                    Date(),
                    null
                )
            }
            ESApp.instance.daoSession.socialParticipationDao.insertOrReplace(sp)
            pushSocialParticipationToAPI(sp)
        } catch (e: DaoException) {
            // On duplicate rows, every participation row for the event is deleted and continue is
            // re-enabled; the next tap then finds no row and creates a new one.
            Timber.e(e, "Unable to set directory preference: SocialParticipation record was not unique. Deleting all SocialParticipation records for this event.")
            ESApp.instance.daoSession.socialParticipationDao
                .queryBuilder()
                .where(SocialParticipationDao.Properties.EventId.eq(event?.id))
                .buildDelete()
                .forCurrentThread()
                .executeDeleteWithoutDetachingEntities()
            binding.modal.continueButton.isEnabled = true
        }
    }

    private fun pushSocialParticipationToAPI(sp: SocialParticipation) {
        // A request made while a push is RUNNING is dropped. A finished or failed task is replaced
        // by a new one, which runs on the shared thread pool.
        if (pushSocialParticipationTask == null || pushSocialParticipationTask?.status != AsyncTask.Status.RUNNING) {
            pushSocialParticipationTask =
                PushSocialParticipationTask(WeakReference(this@EventLoaderActivity), sp)
            pushSocialParticipationTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes at most one flag: "Loading" while a started fetch is still running,
        // "LoadingFinished" afterwards. If neither applies, nothing is saved and onCreate restores
        // nothing.
        if (hasStartedLoading && !hasFinishedLoading) {
            outState.putBoolean("Loading", true)
        } else if (hasFinishedLoading) {
            outState.putBoolean("LoadingFinished", true)
        }
    }

    inner class LoadCompletedReceiver : BroadcastReceiver() {
        /**
         * Broadcasts for other event ids are ignored. A success carrying EventDetailsLoaded only
         * refreshes the social switches for a logged-in user, and any other success is treated as
         * the finished load. Failures count only while loading has not finished.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val forEvent = eventId
            if (intent.getLongExtra("EventID", 0) == forEvent) {
                if (intent.getBooleanExtra("Success", false)) {
                    if (intent.getBooleanExtra("EventDetailsLoaded", false)) {
                        //If logged in, update social participation
                        if (ESAccountManager.isLoggedIn(this@EventLoaderActivity)) {
                            refreshSocialControls()
                        }
                    } else showLoadComplete()
                } else if (!hasFinishedLoading) {
                    val reason = intent.getStringExtra("Reason")
                    // A restricted event opens the magic-link login with the RestrictedEvent
                    // message, and this screen is closed.
                    if (reason != null && reason == "LoginRequired") {
                        Timber.d("User needs to log in!")
                        val i = Intent(this@EventLoaderActivity, AccountLoginMagicLinkActivity::class.java)
                        i.putExtra("LoginMessage", "RestrictedEvent")
                        i.putExtra("EventID", forEvent)
                        startActivity(i)
                        finish()
                    } else if (reason != null && reason == "AuthFailed") {
                        // An authentication value of "External", compared without regard to case,
                        // opens the external authentication screen. Any other value except null or
                        // the text "null" opens the add-email screen, and with those two no screen
                        // is started.
                        if(event?.authentication != null && event?.authentication.equals("External", true)){
                            //Launch external auth activity
                            val i = Intent(this@EventLoaderActivity, EventAuthExternalActivity::class.java)
                            i.putExtra("EventID", forEvent)
                            i.putExtra("ContextEventID", forEvent)
                            startActivity(i)
                            finish()
                        } else if(event?.authentication != null && event?.authentication != "null") {
                            val i = Intent(this@EventLoaderActivity, EventAuthAddEmailActivity::class.java)

                            //Pre-load user's email if logged in and the address is not verified
                            if(ESAccountManager.isLoggedIn(context)) {
                                val me = ESAccountManager.getMyProfile(context)
                                if (me != null && !me.emailAddress.isNullOrBlank() && !ESAccountManager.isEmailAddressVerified(me.emailAddress)) {
                                    i.putExtra("EmailAddress", me.emailAddress)
                                }
                            }

                            i.putExtra("EventID", forEvent)
                            i.putExtra("ContextEventID", forEvent)
                            startActivity(i)
                            finish()
                        }
                    } else {
                        // For any other failure, the bar shows 0 of 100, the label turns red, a
                        // long toast appears, and the retry button is shown.
                        Timber.e("Event details download failed")
                        binding.modal.progress.isIndeterminate = false
                        binding.modal.progress.max = 100
                        binding.modal.progress.progress = 0
                        binding.modal.loadingLabel.setTextColor(Color.RED)
                        Extensions.toast(this@EventLoaderActivity, R.string.ErrorUnableToLoadEvent, Toast.LENGTH_LONG)
                        binding.modal.loadingLabel.setText(R.string.EventLoaderFailed)
                        Extensions.show(binding.modal.retryButton)
                    }
                }
            }
        }
    }

    /**
     * Runs after a details broadcast, so the switches can reflect newly downloaded participation
     * data. Only untouched switches are updated, so a user's pending choice survives the refresh.
     */
    private fun refreshSocialControls() {
        try {
            val sp = ESApp.instance.daoSession.socialParticipationDao.queryBuilder()
                .where(SocialParticipationDao.Properties.EventId.eq(event?.id))
                .unique()
            if (sp != null) {
                //Set participation status image
                binding.modal.socialParticipationCheckbox.setImageResource(
                    if (sp.isApproved == true) {R.drawable.profile_progress_done
                    } else { R.drawable.profile_progress_incomplete }
                )

                //Set social preferences
                //Directory switch
                if (!hasTouchedDirectorySwitch) {
                    binding.modal.directorySwitch.silentlySetChecked(sp.directoryOption == true)
                } else {
                    Timber.v("Directory switch has been touched by the user, so leaving it alone")
                }
                //Email privacy switch
                if (!hasTouchedShowEmailSwitch) {
                    binding.modal.showEmailSwitch.silentlySetChecked(sp.showEmail == true)
                } else {
                    Timber.v("Email privacy switch has been touched by the user, so leaving it alone")
                }
                //Messaging switch
                if (!hasTouchedMessagingSwitch) {
                    binding.modal.messagingSwitch.silentlySetChecked(sp.messagingOption == true)
                } else {
                    Timber.v("Messaging switch has been touched by the user, so leaving it alone")
                }
            } else {
                // This path has no record to update, so the icon and switches are left as they
                // are.
                Timber.e("Unable to set social participation preferences: no SocialParticipation record exists.")
            }
        } catch (e: DaoException) {
            Timber.e(e, "Unable to set directory preference: SocialParticipation record was not unique. Deleting all SocialParticipation records for this event.")
            ESApp.instance.daoSession.socialParticipationDao
                .queryBuilder()
                .where(SocialParticipationDao.Properties.EventId.eq(event?.id))
                .buildDelete()
                .forCurrentThread()
                .executeDeleteWithoutDetachingEntities()
        }
    }

    /**
     * Marks the load as finished and fills the bar to 100 of 100. The continue button then slides
     * up into place from 100dp below over 750 ms, easing with a fast-out-slow-in curve.
     */
    private fun showLoadComplete() {
        hasFinishedLoading = true
        binding.modal.progress.isIndeterminate = false
        binding.modal.progress.max = 100
        binding.modal.progress.progress = 100
        binding.modal.loadingLabel.setText(R.string.EventLoaderComplete)
        Extensions.show(binding.modal.continueButton)

        // Slide in continue button
        val buttonDistance = Tools.convertDipsIntoPx(this, 100)
        // The button starts at the same offset as the animator's first value, so it begins below
        // its final position.
        binding.modal.continueButton.translationY = buttonDistance.toFloat()

        val anim = ObjectAnimator.ofFloat(
            binding.modal.continueButton,
            View.TRANSLATION_Y,
            buttonDistance.toFloat(),
            0f
        )
        anim.interpolator = FastOutSlowInInterpolator()
        anim.duration = 750L
        anim.start()
    }

    /*********************************************** PUSH SOCIAL PARTICIPATION TO API *********************************************
     */
    private inner class PushSocialParticipationTask(
        private val ctxRef: WeakReference<Context>,
        private val sp: SocialParticipation
    ) :
        AsyncTask<SocialParticipation, Void, NetworkResponse>() {
        /**
         * The task shows a loading dialog here, sends the record from its constructor in the
         * background (the vararg argument is not used), and then removes the dialog and either
         * continues or re-enables the button.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            //Show progress dialog
            val f = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageSavingParticipation))
            f
                .show(supportFragmentManager, "LoadingDialogFragment")
        }

        override fun doInBackground(vararg param: SocialParticipation): NetworkResponse {
            // If the activity has already been collected, no request is made and a failed response
            // is returned.
            val ctx = ctxRef.get()
            if (ctx != null) {
                // A null showEmail is sent as false; the directory option, messaging option and
                // version are passed as stored.
                return ESAccountManager.pushSocialParticipationToAPI(ctx, sp.eventId, sp.directoryOption, sp.messagingOption, sp.showEmail == true, sp.version)
            }
            return NetworkResponse(false)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            // When the activity reference is gone, nothing is done: the dialog, the button and the
            // navigation are all left alone.
            val ctx = ctxRef.get()
            if (ctx != null) {
                //Close loading dialog
                val f = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
                if (f != null && f.lifecycleActivity != null) {
                    // The dialog is removed only while it is still attached;
                    // commitAllowingStateLoss lets the removal go through even if the state has
                    // already been saved.
                    supportFragmentManager
                        .beginTransaction()
                        .remove(f)
                        .commitAllowingStateLoss()
                }

                if (resp.success) {
                    // Clearing this first lets the repeated openEvent pass its save check and
                    // launch the event.
                    setPreferences = false
                    openEvent()
                } else {
                    // Re-enabled so the user can tap again; setPreferences and the touched flags
                    // stay set, so the next tap saves and pushes again.
                    binding.modal.continueButton.isEnabled = true
                    try {
                        //Generic network response code handler
                        val errorMessage: String?
                        when (resp.statusCode) {
                            -996 -> {
                                // Status codes -996 and -999 each get their own message, and any
                                // other code gets the generic failed-to-save text.
                                errorMessage = ctx.getString(R.string.ErrorPermissionDeniedInternet)
                            }
                            -999 -> {
                                errorMessage = ctx.getString(R.string.ErrorUnableToConnectFatalShort)
                            }
                            else -> {
                                errorMessage = ctx.getString(R.string.ErrorFailedToSave)
                            }
                        }
                        Extensions.toast(ctx, errorMessage)
                    } catch (e: Exception) {
                        Timber.e(e, "Unable to show error message")
                    }
                }
            }
        }
    }
}
