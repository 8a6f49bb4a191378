/*
 * Decides which screen to open at app start and then finishes itself. onCreate reads the launch
 * Uri and the extras into fields. Each onResume runs a row of gates: the sync-account upgrade, the
 * protected-events prompt and the TLS provider check. It then calls loadTenantData, which either
 * starts beginBootstrap at once or waits for the tenants-updated broadcast. beginBootstrap picks
 * one launch path by a fixed precedence, and each path starts the next activity or activity stack,
 * or shows a dialog whose buttons do.
 */
package com.telrerix.eventsential.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle

import androidx.core.app.TaskStackBuilder

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ES2AuthDataManager
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.ActivityApploaderBinding
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.dao.TenantDao
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.SettingsManager

import timber.log.Timber

class AppLoaderActivity : BaseActivity() {

    /**
     * Tenant and event ids from the launching intent's extras; 0 means none was given, and the
     * branches below test for 0 or for > 0.
     */
    private var intentTenantId: Long = 0
    private var intentEventId: Long = 0
    private var intentSelectedMenuItem: String? = null
    private var intentForceUpdate: Boolean = false

    /**
     * Set only once active tenants are known to exist. It keeps beginBootstrap and the
     * tenants-updated receiver from starting the launch flow before then, and stops the receiver
     * from starting it twice.
     */
    private var finishedLoading = false

    private lateinit var binding: ActivityApploaderBinding
    private lateinit var tenantUpdateReceiver: TenantUpdateReceiver
    private lateinit var installReferrerReceiver: InstallReferrerReceiver

    // Populated from the launcher intent's data URI, if any
    private var appLauncherMagicLinkCode: String? = null
    private var appLauncherMagicLinkOrgId: Long? = null
    private var appLauncherMagicLinkEventId: Long? = null
    /**
     * Organization id taken from a non-magic-link launch Uri; it stays 0 when the Uri could not be
     * parsed.
     */
    private var appLauncherTenantId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Timber.v("Starting up...")

        binding = ActivityApploaderBinding.inflate(layoutInflater)

        setContentView(binding.root)

        setUpStatusBar(0)

        // Tapping the loader screen retries the tenant check, so the user can recover when no
        // broadcast arrives.
        binding.container.setOnClickListener { loadTenantData() }

        tenantUpdateReceiver = TenantUpdateReceiver()
        installReferrerReceiver = InstallReferrerReceiver()

        // getIntent returns the activity's own Intent object, so the removeExtra calls below
        // change the intent that later reads of it will see.
        val intent = intent
        if (intent != null) {
            val data = intent.data
            if (data != null) {
                val dataString = data.toString()

                // The match ignores case, so a path containing "/Magic-Link/" also takes this
                // branch.
                if (dataString.contains("/magic-link/", ignoreCase = true)) {
                    // Handle magic link from app launcher
                    try {
                        val uri = Uri.parse(dataString)
                        // The code is the last path segment, and the o and e query values become
                        // the org and event ids; a value that is not a number becomes null rather
                        // than throwing.
                        appLauncherMagicLinkCode = uri.lastPathSegment
                        appLauncherMagicLinkOrgId = uri.getQueryParameter("o")?.toLongOrNull()
                        appLauncherMagicLinkEventId = uri.getQueryParameter("e")?.toLongOrNull()

                        Timber.d("Parsed magic link: code ${appLauncherMagicLinkCode}, orgId ${appLauncherMagicLinkOrgId}, eventId ${appLauncherMagicLinkEventId}")
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to parse magic link from launcher intent")
                    }
                } else {
                    try {
                        // The organization ID is the last non-empty path segment
                        val pathSegments = dataString.split("/")
                        // Trailing empty segments are dropped so that a trailing slash still
                        // works: "x/org/42/" splits into [..., "org", "42", ""], the last
                        // non-empty index points at "42", and the id is 42.
                        val lastNonEmptyIndex = pathSegments.indexOfLast { it.isNotEmpty() }
                        val trimmedSegments =
                            if (lastNonEmptyIndex >= 0) pathSegments.take(lastNonEmptyIndex + 1) else emptyList()
                        // A non-numeric last segment, or an empty list (index -1), throws here;
                        // the catch below leaves appLauncherTenantId at 0.
                        appLauncherTenantId = trimmedSegments.toTypedArray()[trimmedSegments.size - 1].toLong()

                        Timber.d("Launching with organization ID from launcher intent: $appLauncherTenantId")
                    } catch (exception: Exception) {
                        Timber.e(exception, "Failed to parse organization ID from launcher intent")
                    }
                }
            }

            // Each extra is read and then removed from the intent, so these one-shot launch
            // parameters are not found again in it later.
            intentTenantId = intent.getLongExtra("TenantID", 0)
            intent.removeExtra("TenantID")

            intentEventId = intent.getLongExtra("EventID", 0)
            intent.removeExtra("EventID")

            intentSelectedMenuItem = intent.getStringExtra("SelectedItemHref")
            intent.removeExtra("SelectedItemHref")

            intentForceUpdate = intent.getBooleanExtra("ForceUpdate", false)
            intent.removeExtra("ForceUpdate")
        }

    }

    override fun onResume() {
        super.onResume()

        // Registered on every resume and unregistered in onPause, so the receivers are live only
        // while this activity is in the foreground.
        registerReceiver(tenantUpdateReceiver, IntentFilter("RD_Palermo_TenantsUpdated"))
        registerReceiver(installReferrerReceiver, IntentFilter("RD_Palermo_InstallReferrerUpdated"))

        // The selected event is cleared before any routing; launchRestoredState sets it again when
        // it restores an event.
        ESApp.getInstance().selectedEvent = null

        if (!SettingsManager.getHasPerformedES2SyncAccountMigration(this)) {
            // Check if has a sync token
            val syncToken = ES2AuthDataManager.getAuthToken(this)
            // With a saved token the flag is not set, so every resume sends the user to the login
            // screen again until the flag is set.
            if (syncToken.isNullOrBlank() == false) {
                // Has sync data; ask the user to log in again as a one-time upgrade
                val intent = Intent(this, AccountLoginMagicLinkActivity::class.java)
                intent.putExtra("LoginMessage", "OneTimeUpgrade")
                intent.putExtra("IsOneTimeUpgrade", true)
                startActivity(intent)
                return
            } else {
                // No sync token saved; mark the migration as performed
                SettingsManager.setHasPerformedES2SyncAccountMigration(this, true)
            }
        }

        // With the prompt setting on and no logged-in account, the saved event is dropped before
        // the message screen opens. beginBootstrap then never sees an old event from this launch.
        if (SettingsManager.getShouldShowES2ProtectedEventsPrompt(this) && !ESAccountManager.isLoggedIn(this)) {
            // User is not logged in; return to an initial-install state
            intentEventId = 0
            SettingsManager.setLastViewedEvent(this, 0)

            // Notify user
            val intent = Intent(this, SystemMessageActivity::class.java)
            intent.putExtra("MessageType", "ES2ProtectedEventsPrompt")
            startActivity(intent)

            return
        }

        if (!ESApp.getInstance().deviceSupportsRequiredTLSVersions(true)) {
            // System security provider on device may need to be updated
            Timber.d("Attempting to update device's security provider via Google Play Services...")
            // The check runs asynchronously. loadTenantData is only called from the listener,
            // after the TLS support check passes again, and the early return below keeps the rest
            // of onResume from running before then.
            ProviderInstaller.installIfNeededAsync(this, object : ProviderInstaller.ProviderInstallListener {
                override fun onProviderInstalled() {
                    Timber.d("Security provider is up-to-date.")

                    if (ESApp.getInstance().deviceSupportsRequiredTLSVersions(true)) {
                        loadTenantData()
                    } else {
                        Timber.e("Device still doesn't appear to support the required TLS versions after updating the security provider!")
                        displayFatalTLSError()
                    }
                }

                override fun onProviderInstallFailed(errorCode: Int, intent: Intent?) {
                    val availability = GoogleApiAvailability.getInstance()

                    Timber.e("Failed to update the security provider: error code $errorCode")

                    if (availability.isUserResolvableError(errorCode)) {
                        // Request code 1 and the cancel callback mean that closing the Play
                        // services dialog without resolving it also ends in the fatal TLS screen.
                        availability.showErrorDialogFragment(this@AppLoaderActivity, errorCode, 1) { _ -> displayFatalTLSError() }
                    } else {
                        displayFatalTLSError()
                    }
                }
            })

            return
        }

        loadTenantData()
    }

    override fun onPause() {
        // Must stay paired with the registrations in onResume; unregistering a receiver that was
        // not registered throws.
        unregisterReceiver(tenantUpdateReceiver)
        unregisterReceiver(installReferrerReceiver)

        super.onPause()
    }

    private fun displayFatalTLSError() {
        val intent = Intent(this, FatalErrorActivity::class.java)
        intent.putExtra("Error", "FatalErrorTLSUnsupported")
        startActivity(intent)

        // The error activity is started before finish, so the app does not close silently.
        finish()
    }

    private fun loadTenantData() {
        // A catalog fetch is started on each call. The count below reads only what is already
        // stored, so on a first install it may be 0. The TenantUpdateReceiver then starts the flow
        // when the tenants-updated broadcast arrives.
        ESApp.getInstance().fetchOrganizationCatalog(this.applicationContext, null)

        val currTenants = ESApp.getInstance().daoSession.tenantDao
            .queryBuilder()
            .where(TenantDao.Properties.IsActive.eq(true))
            .count()

        if (currTenants > 0) {
            finishedLoading = true
            beginBootstrap()
        }
    }

    /**
     * The finishedLoading guard makes this a no-op until loading is marked done; it is reached
     * from loadTenantData and from TenantUpdateReceiver.
     */
    private fun beginBootstrap() {
        if (!finishedLoading) {
            return
        }

        checkInstallReferrer()

        val selectedTenant = SettingsManager.getLastViewedTenant(this)
        var selectedEvent = SettingsManager.getLastViewedEvent(this)

        // For example, TenantID 7 with no EventID while the saved event is 55 clears the saved
        // event. The app then opens tenant 7's top level instead of event 55.
        if (intentTenantId != 0L && intentEventId == 0L && selectedEvent != 0L) {
            // Launched for an organization without a specific event; reset the last viewed event
            SettingsManager.setLastViewedEvent(this, 0)

            selectedEvent = 0
        }

        // Precedence is magic link, then intent event, then intent tenant, then the launcher
        // organization, then the saved tenant and event, then the initial state.
        if (!appLauncherMagicLinkCode.isNullOrBlank()) {
            // When mayLogIn is false, a toast is shown and the restored path is taken instead. If
            // intentTenantId is 0 there, launchRestoredState resolves the tenant from
            // selectedEvent, or falls back to the initial state when that is also 0.
            if (ESAccountManager.mayLogIn(this)) {
                launchMagicLinkState(appLauncherMagicLinkCode, appLauncherMagicLinkOrgId, appLauncherMagicLinkEventId)

            } else {
                // User already logged in; prompt and skip magic link login
                Extensions.toast(this, R.string.MagicLinkVerifyAlreadyLoggedIn)
                launchRestoredState(intentTenantId, selectedEvent, intentSelectedMenuItem)
            }

        } else if (intentEventId > 0) {
            // The event must already be stored locally; its tenantId decides the organization, and
            // an unknown event leads to the initial state.
            val event = ESApp.getInstance().daoSession.eventDao.load(intentEventId)
            if (event != null) {
                launchRestoredState(event.tenantId ?: 0L, intentEventId, intentSelectedMenuItem)
            } else {
                launchInitialState()
            }
        } else if (intentTenantId > 0) {
            launchRestoredState(intentTenantId, selectedEvent, intentSelectedMenuItem)
        } else if (appLauncherTenantId > 0) {
            launchAppLauncherState(appLauncherTenantId)
        } else if (selectedTenant <= 0 && selectedEvent <= 0) {
            launchInitialState()
        } else {
            launchRestoredState(selectedTenant, selectedEvent, null)
        }
    }

    /**
     * Only the extras that were parsed are added, so a missing o or e parameter leaves TenantID or
     * EventID absent from the intent rather than set to 0 or null.
     */
    private fun launchMagicLinkState(linkCode: String?, orgId: Long?, eventId: Long?) {
        val intent = Intent(this, AccountLoginMagicLinkVerifyActivity::class.java)

        intent.putExtra("LinkCode", linkCode)

        if (orgId != null) {
            intent.putExtra("TenantID", orgId)
        }

        if (eventId != null) {
            intent.putExtra("EventID", eventId)
        }

        startActivity(intent)
        finish()
    }

    private fun launchAppLauncherState(tenantId: Long) {
        val tenantDao = ESApp.getInstance().daoSession.tenantDao
        // Only an active tenant with this id counts; an unknown or inactive id falls back to the
        // initial state.
        val tenant = tenantDao.queryBuilder().where(TenantDao.Properties.Id.eq(tenantId), TenantDao.Properties.IsActive.eq(true)).unique()

        if (tenant == null) {
            launchInitialState()
            return
        }

        // Check and see what organization the user was last viewing, if any
        var lastViewedTenant = SettingsManager.getLastViewedTenant(this)
        var lastViewedEvent = SettingsManager.getLastViewedEvent(this)

        // A saved event takes priority over a saved tenant. If the event is no longer stored, the
        // code falls through to the tenant check below.
        if (lastViewedEvent > 0) {
            // user was in the middle of navigating an event, so resume doing that
            val restoredEvent = ESApp.getInstance().daoSession.eventDao.load(lastViewedEvent)

            if (restoredEvent != null) {
                // A null tenantId also counts as a different organization. The fallback then
                // passes tenant 0 with the event id, and launchRestoredState derives the tenant
                // from the event.
                if (restoredEvent.tenantId == null || restoredEvent.tenantId!! != tenantId) {
                    // user was viewing a different org's event than the one selected from the app launcher
                    promptToSwitchToOrganization(tenantId, tenant.name, restoredEvent.tenantId ?: 0L, restoredEvent.id!!)

                } else {
                    launchRestoredState(tenantId, lastViewedEvent, null)
                }

                // Both branches return here, so the tenant comparison below runs only when no
                // stored event was found.
                return
            }
        }

        if (lastViewedTenant > 0 && lastViewedTenant != tenantId) {
            // user was viewing a different org than the one selected from the app launcher
            val restoredTenant = ESApp.getInstance().daoSession.tenantDao.load(lastViewedTenant)

            if (restoredTenant != null) {
                // The user is asked before switching only when the other organization has
                // hasBologna set to true; otherwise the launcher organization is chosen without
                // asking.
                if (restoredTenant.hasBologna == true) {
                    promptToSwitchToOrganization(tenantId, tenant.name, restoredTenant.id!!, 0)
                    return
                }
            }
        }

        preSelectOrganization(tenantId)
    }

    private fun promptToSwitchToOrganization(tenantId: Long, tenantName: String?, fallbackTenantId: Long, fallbackEventId: Long) {
        val dialogFragment = MultiButtonDialogFragment.newInstance()

        val arguments = Bundle()
        arguments.putInt("iconId", 0)
        // The "[orgName]" placeholder in the title string is replaced by the tenant name, or by a
        // generic phrase when the name is null.
        arguments.putString("title", getString(R.string.OnboardingOrgPreselectDialogTitle).replace("[orgName]", tenantName ?: "new organization"))
        arguments.putString("message", getString(R.string.OnboardingOrgPreselectDialogMessage))
        arguments.putString("yesButtonText", getString(R.string.OnboardingOrgPreselectDialogYes))
        arguments.putString("noButtonText", getString(R.string.Cancel))

        dialogFragment.arguments = arguments

        dialogFragment.listener = object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                try {
                    // The lookup uses the same tag passed to show() below; if the fragment is not
                    // found, the safe call skips the dismiss.
                    val fragment = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    fragment?.dismiss()
                } catch (e: Exception) {
                    Timber.w("Could not close dialog fragment")
                }

                // Accepting opens the launcher organization; cancelling restores the fallback
                // tenant and event that the caller passed in.
                preSelectOrganization(tenantId)
            }

            // No neutral button text is set in the arguments, so this callback does nothing.
            override fun onNeutralActionSelected() {
            }

            override fun onNegativeActionSelected() {
                try {
                    val fragment = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    fragment?.dismiss()
                } catch (e: Exception) {
                    Timber.w("Could not close dialog fragment")
                }

                launchRestoredState(fallbackTenantId, fallbackEventId, null)
            }
        }

        dialogFragment.show(supportFragmentManager, "YesNoDialogFragment")
    }

    private fun preSelectOrganization(tenantId: Long) {
        val intent = Intent(this, OnboardingConfirmActivity::class.java)
        // TenantID and ContextTenantID both get the same id.
        intent.putExtra("TenantID", tenantId)
        intent.putExtra("ContextTenantID", tenantId)
        startActivity(intent)
        finish()
    }

    private fun launchInitialState() {
        // There is no ordering in this query, so the "first" tenant is whichever row the query
        // returns first.
        val tenants = ESApp.getInstance().daoSession.tenantDao.queryBuilder().where(TenantDao.Properties.IsActive.eq(true)).list()

        if (tenants.size > 0) {
            val firstTenant = tenants[0]

            if (firstTenant.hasBologna == true) {
                val navItems = ESApp.getInstance().daoSession.tenantNavMenuItemDao.queryBuilder().where(TenantNavMenuItemDao.Properties.TenantId.eq(firstTenant.id)).count()
                // An organization with no nav menu items stored yet goes to OrgLoaderActivity;
                // once items exist, it opens OrgMainActivity directly.
                if (navItems == 0L) {
                    val intent = Intent(this, OrgLoaderActivity::class.java)
                    intent.putExtra("TenantID", firstTenant.id!!)
                    startActivity(intent)

                } else {
                    ESApp.getInstance().selectedOrg = firstTenant

                    val intent = Intent(this, OrgMainActivity::class.java)
                    intent.putExtra("TenantID", firstTenant.id!!)
                    intent.putExtra("ContextTenantID", firstTenant.id!!)
                    // CLEAR_TASK together with NEW_TASK makes OrgMainActivity the root of a fresh
                    // task, so Back from it does not return to this loader.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }

                finish()

            } else {
                val intent = Intent(this, EventsActivity::class.java)
                intent.putExtra("TenantID", firstTenant.id!!)
                startActivity(intent)
                finish()
            }

        } else {
            val welcomeIntent = Intent(this, WelcomeActivity::class.java)
            startActivity(welcomeIntent)
            finish()
        }
    }

    private fun launchRestoredState(tenantId: Long, eventId: Long, selectedMenuItem: String?) {
        // Both ids must be 0 to reach the initial state. A zero tenant with a non-zero event
        // resolves the tenant through the event below.
        if (tenantId == 0L && eventId == 0L) {
            launchInitialState()
            return
        }

        // Any exception in this block, such as from loading a missing event, is caught at the end
        // and leads to the initial state.
        try {
            val orgId: Long? = if (tenantId > 0) {
                tenantId
            } else {
                val restoredEvent = ESApp.getInstance().daoSession.eventDao.load(eventId)

                restoredEvent.tenantId
            }

            var tenantAsset = ESApp.getInstance().daoSession.tenantDao.load(orgId)

            if (tenantAsset == null) {
                Timber.e("Unable to locate tenant; launching initial state instead")
                launchInitialState()
                return
            }

            ESApp.getInstance().selectedOrg = tenantAsset

            // The stack is built with the organization screen first and an optional event screen
            // on top, so Back from the event returns to its organization.
            val taskBuilder = TaskStackBuilder.create(applicationContext)

            if (tenantAsset.hasBologna == true) {
                val navItems = ESApp.getInstance().daoSession.tenantNavMenuItemDao.queryBuilder().where(TenantNavMenuItemDao.Properties.TenantId.eq(tenantAsset.id)).count()
                if (navItems > 0) {
                    val intent = Intent(this, OrgMainActivity::class.java)
                    intent.putExtra("TenantID", orgId!!)
                    intent.putExtra("ContextTenantID", orgId)

                    if (!selectedMenuItem.isNullOrBlank()) {
                        intent.putExtra("SelectedItemHref", selectedMenuItem)
                    }

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    taskBuilder.addNextIntent(intent)

                } else {
                    // The organization has no nav items yet, so onboarding confirmation opens
                    // instead and the built stack is dropped.
                    preSelectOrganization(tenantAsset.id!!)
                    return
                }
            } else {
                val intent = Intent(this, EventsActivity::class.java)
                intent.putExtra("TenantID", orgId!!)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                taskBuilder.addNextIntent(intent)
            }

            if (eventId != 0L) {
                val restoredEvent = ESApp.getInstance().daoSession.eventDao.load(eventId)

                // The event is added only if it belongs to the resolved organization. With tenant
                // 3 and an event of tenant 4, only tenant 3's screen opens.
                if (restoredEvent != null && restoredEvent.tenantId == orgId) {
                    ESApp.getInstance().selectedEvent = restoredEvent

                    // An event with no stored nav menu items opens the selection screen with
                    // SchemaChangeForceUpdate, instead of the event's main screen.
                    if (restoredEvent.navMenuItems.isNullOrEmpty() == false) {
                        val intent = Intent(this, EventMainActivity::class.java)
                        intent.putExtra("EventID", eventId)
                        intent.putExtra("ContextEventID", eventId)
                        if (!selectedMenuItem.isNullOrBlank()) {
                            intent.putExtra("SelectedItemHref", selectedMenuItem)
                        }
                        taskBuilder.addNextIntent(intent)

                    } else {
                        val intent = Intent(this, EventSelectionActivity::class.java)
                        intent.putExtra("EventID", eventId)
                        intent.putExtra("SchemaChangeForceUpdate", true)
                        taskBuilder.addNextIntent(intent)
                    }
                }
            }

            // All queued intents start together; the first intent's CLEAR_TASK flag replaces the
            // current task.
            taskBuilder.startActivities()
            finish()

        } catch (e: Exception) {
            Timber.e(e, "Unable to restore state; launching initial state instead")
            launchInitialState()
        }
    }

    /**
     * Only logs the current appLauncherTenantId; it makes no referrer lookup and changes no state.
     */
    private fun checkInstallReferrer() {
        Timber.v("Skipping install referrer check (appLauncherTenantId = ${appLauncherTenantId}, isExpress = false)")
    }

    inner class TenantUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Starts the flow only once. Later broadcasts are ignored once loading is marked done,
            // whether loadTenantData or an earlier broadcast marked it.
            if (finishedLoading) {
                return
            }

            // The flag is set without checking how many tenants exist; the broadcast alone counts
            // as loading done.
            finishedLoading = true

            beginBootstrap()
        }
    }

    inner class InstallReferrerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Reacts to the install-referrer broadcast, which currently only leads to a log line.
            checkInstallReferrer()
        }
    }
}
