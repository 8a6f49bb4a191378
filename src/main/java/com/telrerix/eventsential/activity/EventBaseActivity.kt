/*
 * When the device supports beacons, this activity keeps deciding whether to monitor the selected
 * event's beacons and turns detections into stored timestamps, fetched messages, dialogs and
 * system notifications. Two daemon timers post their work to the main thread through a Handler.
 * Every five minutes tryEnableBeaconScanning checks the event data and connects the Google API
 * client; onConnected then reads the last known location and passes it to userLocationChanged,
 * which binds the AltBeacon manager near the venue. Binding leads to onBeaconServiceConnect, which
 * registers regions and a notifier that fills activeRegions. Every minute the periodic task
 * replays entered regions and shows unshown beacon messages.
 */
package com.telrerix.eventsential.activity

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.ErrorDialogFragment
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.dao.BeaconDao
import com.telrerix.eventsential.greendao.dao.BeaconMessageDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Tools
import java.io.Serializable
import java.util.ArrayList
import java.util.Arrays
import java.util.Date
import java.util.Hashtable
import java.util.Timer
import java.util.TimerTask
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.Region
import timber.log.Timber

/**
 * Subclasses get the beacon behaviour by extending this open class. Implementing BeaconConsumer
 * lets bind(this) call back onBeaconServiceConnect, and the two GoogleApiClient interfaces make
 * connect() end in onConnected or onConnectionFailed.
 */
open class EventBaseActivity : BaseActivity(), BeaconConsumer, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
    // Constants
    private val beaconEventWindow: Long = 1000 * 60 * 60 * 24 * 10
    /**
     * 1000 * 60 * 5 = 300,000 ms, so the enable check runs every five minutes, with the first run
     * at delay 0.
     */
    private val enableBeaconScanningTaskInterval: Long = 1000 * 60 * 5
    /**
     * 1000 * 60 = 60,000 ms between replays of entered regions and message passes; the first run
     * comes 5000 ms after onCreate.
     */
    private val periodicBeaconScanTaskInterval: Long = 1000 * 60

    // Timers and tasks
    private var enableBeaconScanningTimer: Timer? = null
    private var enableBeaconScanningTask: EnableBeaconScanningTask? = null
    private var periodicBeaconScanTimer: Timer? = null
    private var periodicBeaconScanTask: PeriodicBeaconScanTask? = null
    /**
     * Handler() binds to the looper of the thread that constructs the activity, which is the main
     * thread. The timer tasks post here so that dialogs, fragment transactions and beacon-manager
     * calls run on the main thread rather than on a timer thread.
     */
    private val handler = Handler()

    // Misc
    private var mBeaconManager: BeaconManager? = null
    /**
     * Reset to false at the start of every tryEnableBeaconScanning and set to true only when the
     * event qualifies. userLocationChanged ignores locations while it is false, so a location
     * arriving after the event has stopped qualifying does not bind the manager again.
     */
    private var shouldEnableBeaconScanning = false
    /**
     * Keyed by Region unique id, which is "ESBeacon" plus the beacon id. didEnterRegion adds
     * entries, didExitRegion removes them, and the teardown path clears them. Hashtable
     * synchronizes each individual call.
     */
    private val activeRegions = Hashtable<String, Region>()
    /**
     * Kept so the previous notifier can be removed before a new one is added on each service
     * connect, and again in onDestroy.
     */
    private var monitorNotifier: MonitorNotifier? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra is only logged; the activity still starts and the beacon setup below
        // still runs.
        if (!intent.hasExtra("ContextEventID")) {
            Timber.e("This is an event-context activity, but no context event ID was supplied.")
        }
        // Without beacon support no client and no timers are created. Every other entry point
        // repeats this check or finds the fields null.
        if (ESApp.getInstance().deviceSupportsBeacons()) {
            //Following is the setup code for the Location Services.
            mGoogleApiClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()
            enableBeaconScanningTask = EnableBeaconScanningTask()
            // The true argument makes the timer thread a daemon, so it does not keep the process
            // alive by itself.
            enableBeaconScanningTimer = Timer("enableBeaconScanningTimer", true)
            enableBeaconScanningTimer?.scheduleAtFixedRate(
                enableBeaconScanningTask!!,
                0,
                enableBeaconScanningTaskInterval
            )
            periodicBeaconScanTask = PeriodicBeaconScanTask()
            periodicBeaconScanTimer = Timer("periodicBeaconScanTimer", true)
            periodicBeaconScanTimer?.scheduleAtFixedRate(
                periodicBeaconScanTask!!,
                5000,
                periodicBeaconScanTaskInterval
            )
        }
    }

    /**
     * Teardown runs under the same support check as onCreate: unbind, stop both timers, disconnect
     * the client, detach the notifier, and only then call super.
     */
    override fun onDestroy() {
        if (ESApp.getInstance().deviceSupportsBeacons()) {
            if (mBeaconManager != null) {
                // The manager is only bound after a location near the venue arrives, so the unbind
                // call is guarded by isBound.
                if (mBeaconManager!!.isBound(this)) {
                    mBeaconManager!!.unbind(this)
                }
            }
            if (enableBeaconScanningTimer != null) {
                enableBeaconScanningTimer!!.cancel()
            }
            if (periodicBeaconScanTimer != null) {
                periodicBeaconScanTimer!!.cancel()
            }
            mGoogleApiClient?.disconnect()
            monitorNotifier?.let { mBeaconManager?.removeMonitorNotifier(it) }
        }
        super.onDestroy()
    }

    /**
     * Locks on the activity instance, the same lock as processNearbyBeacons and
     * processBeaconMessageNotifications, so these passes never interleave. The qualifying path
     * returns early once it has started a location request; every failed condition falls through
     * to the teardown at the end.
     */
    @Synchronized
    private fun tryEnableBeaconScanning() {
        shouldEnableBeaconScanning = false
        if (!ESApp.getInstance().deviceSupportsBeacons()) {
            return
        }
        // This property checks whether Play services is available on the device, not whether
        // mGoogleApiClient is connected. On failure it may also show an error dialog, and it does
        // so on every tick that fails.
        if (!isGooglePlayServicesConnected) {
            Timber.e("Unable to connect to Google Play Services")
            return
        }
        val selectedEvent = ESApp.getInstance().selectedEvent
        if (selectedEvent != null) {
            Timber.d(
                "Event has beacons: " + selectedEvent.hasBeacons + "; Coords: "
                        + selectedEvent.venueLatitude + ", " + selectedEvent.venueLongitude
            )

            // Comparing with == true treats a null hasBeacons as false. All five fields must be
            // present or scanning is turned off.
            if (selectedEvent.hasBeacons == true
                && selectedEvent.venueLatitude != null && selectedEvent.venueLongitude != null
                && selectedEvent.startDate != null && selectedEvent.endDate != null
            ) {
                val now = Date()
                val eventStartDate = selectedEvent.startDate
                val eventEndDate = selectedEvent.endDate
                // The window is 864,000,000 ms, which is ten days. For example, an event that runs
                // from day 20 to day 22 qualifies strictly after day 10 and strictly before day
                // 32.
                if (eventStartDate.time - beaconEventWindow < now.time && eventEndDate.time + beaconEventWindow > now.time) {
                    try {
                        // Set before the permission check, so when a later permission grant
                        // reconnects the client, the resulting location still passes the flag test
                        // in userLocationChanged. If an exception is thrown here, the flag stays
                        // true and control falls through to the teardown below.
                        shouldEnableBeaconScanning = true
                        if (ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            )
                            == PackageManager.PERMISSION_GRANTED
                        ) {
                            Timber.d("Connecting to Google API client to get the user's location")
                            // A client that is already connected will not deliver onConnected
                            // again, so it is called directly. Otherwise connect() reports back
                            // later through onConnected or onConnectionFailed.
                            if (mGoogleApiClient?.isConnected == true) {
                                onConnected(null)
                            } else {
                                mGoogleApiClient?.connect()
                            }
                        } else {
                            requestLocationPermissionIfAble()
                        }
                        // Returning here skips the teardown below for a qualifying event.
                        return
                    } catch (ex: Exception) {
                        Timber.w(
                            ex,
                            "Exception caught while attempting to connect to Location Services"
                        )
                    }
                }
            }
        }
        // Stops every monitored region, clears the entered regions and unbinds the beacon manager.
        val monitoredRegions = mBeaconManager?.monitoredRegions
        if (monitoredRegions != null) {
            for (region in monitoredRegions) {
                try {
                    Timber.d("Un-registering obsolete beacon region: $region")
                    mBeaconManager?.stopMonitoringBeaconsInRegion(region)
                } catch (ex: Exception) {
                    Timber.e(ex, "Exception caught while attempting to unregister from region $region")
                }
            }
        }
        // After clearing, processNearbyBeacons has nothing to replay until the notifier reports
        // region entries again.
        activeRegions.clear()
        if (mBeaconManager?.isBound(this) == true) {
            mBeaconManager?.unbind(this)
        }
    }

    /**
     * Runs with the result of the fused provider's last-location task. Location.distanceTo gives
     * metres. If any exception is thrown while the venue location is being built, the method
     * returns without touching the manager.
     */
    private fun userLocationChanged(location: Location?) {
        if (shouldEnableBeaconScanning && location != null) {
            val selectedEvent = ESApp.getInstance().selectedEvent
            if (selectedEvent == null) {
                return
            }
            var distance: Float
            try {
                val eventVenueLocation = Location("Eventsential")
                eventVenueLocation.latitude = selectedEvent.venueLatitude.toDouble()
                eventVenueLocation.longitude = selectedEvent.venueLongitude.toDouble()
                distance = location.distanceTo(eventVenueLocation)
                Timber.d("User's distance to event venue: $distance meters")
            } catch (ex: Exception) {
                return
            }
            // Reassigned on every call to the application-wide instance. mBeaconManager therefore
            // stays null until the first location arrives while scanning is wanted.
            mBeaconManager = BeaconManager.getInstanceForApplication(this)
            // For example, a distance of 2999.5 binds the manager, while 3000 or more unbinds it.
            if (distance < 3000 && distance >= 0) {
                if (mBeaconManager != null) {
                    // Each five-minute tick comes here again, so the parser is added once.
                    val parser = BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24")
                    mBeaconManager?.getBeaconParsers()?.let { if (!it.contains(parser)) it.add(parser) }
                    // Scans pause 60,000 ms between cycles in the background and 15,000 ms in the
                    // foreground.
                    mBeaconManager?.setBackgroundBetweenScanPeriod(1000 * 60)
                    mBeaconManager?.setForegroundBetweenScanPeriod(1000 * 15)
                    // Once the beacon service is connected, binding calls back
                    // onBeaconServiceConnect, which registers the regions.
                    mBeaconManager?.bind(this)
                }
            } else {
                // Leaving the radius only unbinds. Monitored regions and activeRegions stay in
                // place until tryEnableBeaconScanning tears them down, but processNearbyBeacons
                // stops replaying them because the manager is no longer bound.
                if (mBeaconManager != null) {
                    if (mBeaconManager!!.isBound(this)) {
                        Timber.d("Unbinding beacon manager since the device is no longer within 3000 meters of the event venue")
                        mBeaconManager!!.unbind(this)
                    }
                }
            }
        }
    }

    /**
     * Brings the monitored regions in line with the event's beacons. It registers one region per
     * complete beacon, then stops every monitored region whose id was not registered in this pass.
     * For example, with beacons 4 and 7 and ESBeacon4 and ESBeacon9 already monitored, it
     * registers ESBeacon4 and ESBeacon7 and stops ESBeacon9.
     */
    private fun updateBeaconRegistrations() {
        val selectedEvent = ESApp.getInstance().selectedEvent
        if (selectedEvent == null) {
            return
        }
        val activeRegionUniqueIds: MutableList<String> = ArrayList()
        selectedEvent.resetBeacons()
        val beacons = selectedEvent.beacons
        if (beacons != null) {
            for (beacon in beacons) {
                // A beacon missing its uuid, major or minor is skipped. If its region was
                // monitored before, the loop below stops it.
                if (beacon.uuid != null && beacon.major != null && beacon.minor != null) {
                    try {
                        Timber.d("Registering for beacon monitoring: [" + beacon.uuid + "] [" + beacon.major + "] [" + beacon.minor + "]")
                        mBeaconManager?.startMonitoringBeaconsInRegion(
                            Region(
                                "ESBeacon" + beacon.id,
                                Identifier.parse(beacon.uuid),
                                Identifier.fromInt(beacon.major),
                                Identifier.fromInt(beacon.minor)
                            )
                        )
                        // The id is recorded only after startMonitoringBeaconsInRegion returns. On
                        // a RemoteException it is left out, so an older region with that id gets
                        // stopped below. Other exception types are not caught here and propagate
                        // to the caller.
                        activeRegionUniqueIds.add("ESBeacon" + beacon.id)
                    } catch (ex: RemoteException) {
                        Timber.e(
                            ex,
                            "Exception caught while attempting to register beacon monitoring for [" + beacon.uuid + "] [" + beacon.major + "] [" + beacon.minor + "]"
                        )
                    }
                }
            }
        }
        val monitoredRegions = mBeaconManager?.monitoredRegions
        if (monitoredRegions != null) {
            for (region in monitoredRegions) {
                // Regions whose unique id is null are left monitored.
                if (region.getUniqueId() != null
                    && !activeRegionUniqueIds.contains(region.getUniqueId())
                ) {
                    try {
                        Timber.d("Un-registering obsolete beacon region: $region")
                        mBeaconManager?.stopMonitoringBeaconsInRegion(region)
                    } catch (ex: Exception) {
                        Timber.e(ex, "Exception caught while attempting to unregister from region $region")
                    }
                }
            }
        }
    }

    /**
     * Replays every currently entered region each minute, so lastDetected keeps being refreshed
     * and messages keep being fetched while the device stays inside. When mBeaconManager is null,
     * null == false is false, so the loop still runs over activeRegions.
     */
    @Synchronized
    private fun processNearbyBeacons() {
        if (!ESApp.getInstance().deviceSupportsBeacons()) {
            return
        }
        if (mBeaconManager?.isBound(this) == false) {
            return
        }
        val regions = activeRegions.values

        for (region in regions) {
            val uuid = region.id1.toString()
            processBeacon(uuid, region.id2.toInt(), region.id3.toInt())
        }
    }

    /**
     * Called after bind(this) once the beacon service is connected. Any earlier notifier is
     * removed first, so repeated binds do not stack up duplicate callbacks.
     */
    override fun onBeaconServiceConnect() {
        if (mBeaconManager != null) {
            if (mBeaconManager!!.isBound(this)) {
                updateBeaconRegistrations()
                monitorNotifier?.let { mBeaconManager!!.removeMonitorNotifier(it) }
                monitorNotifier = object : MonitorNotifier {
                    override fun didEnterRegion(region: Region) {
                        Timber.v("ENTERED beacon region: $region")

                        // The region is stored before the event and id checks, so
                        // processNearbyBeacons will pick it up on its next minute.
                        activeRegions.put(region.getUniqueId(), region)
                        val selectedEvent = ESApp.getInstance().selectedEvent
                        if (selectedEvent == null
                            || region.id1 == null || region.id2 == null || region.id3 == null
                        ) {
                            return
                        }
                        val uuid = region.id1.toString()
                        processBeacon(uuid, region.id2.toInt(), region.id3.toInt())
                    }

                    override fun didExitRegion(region: Region) {
                        Timber.v("EXITED beacon region: $region")
                        activeRegions.remove(region.uniqueId)
                    }

                    // State reports are ignored; only enter and exit events change activeRegions.
                    override fun didDetermineStateForRegion(i: Int, region: Region) {}
                }
                mBeaconManager!!.addMonitorNotifier(monitorNotifier!!)
            }
        }
    }

    /**
     * Looks up the single Beacon row that matches the selected event id, uuid, major and minor.
     * greenDAO's unique() returns null when no row matches and throws when more than one does. A
     * known beacon gets its detection time saved and a message fetch started with the stored row's
     * values.
     */
    private fun processBeacon(uuid: String?, major: Int?, minor: Int?) {
        if (ESApp.getInstance().selectedEvent == null) {
            return
        }
        Timber.v("Attempting to process beacon: [$uuid] [$major] [$minor]")
        val beaconDao = ESApp.getInstance().daoSession.beaconDao
        val beacon = beaconDao.queryBuilder().where(
            BeaconDao.Properties.EventId.eq(
                ESApp.getInstance().selectedEvent?.id
            ),
            BeaconDao.Properties.Uuid.eq(uuid),
            BeaconDao.Properties.Major.eq(major),
            BeaconDao.Properties.Minor.eq(minor)
        ).unique()
        if (beacon == null) {
            Timber.w("Unknown beacon detected: [$uuid] [$major] [$minor]")
            return
        }

        beacon.lastDetected = Date()
        beaconDao.update(beacon)
        Timber.v("Updated beacon last-detected timestamp")

        ESApp.getInstance()
            .fetchBeaconMessage(beacon.eventId, beacon.uuid, beacon.major, beacon.minor)
    }

    /**
     * Goes through every beacon message of the selected event. For each one not yet flagged, it
     * shows an in-app dialog and a system notification, each in its own try, and then flags and
     * saves the message whatever the outcome, so each message surfaces at most once. Nothing is
     * shown while mBeaconManager is null, that is, before the first qualifying location.
     */
    @Synchronized
    private fun processBeaconMessageNotifications() {
        if (!ESApp.getInstance().deviceSupportsBeacons()) {
            return
        }
        if (ESApp.getInstance().selectedEvent == null || mBeaconManager == null) {
            return
        }
        val beaconMessageDao = ESApp.getInstance().daoSession.beaconMessageDao
        val messages = beaconMessageDao.queryBuilder().where(
            BeaconMessageDao.Properties.EventId.eq(
                ESApp.getInstance().selectedEvent?.id
            )
        ).list()
        for (message in messages) {
            // Comparing with == true treats a null flag as not yet shown.
            if (message.hasShownNotification == true) {
                continue
            }

            try {
                Timber.d("Building beacon message notification dialog")
                val fragment = MultiButtonDialogFragment.newInstance()
                val fragmentArgs = Bundle()
                fragmentArgs.putInt("iconId", 0)
                fragmentArgs.putString("title", message.title)
                fragmentArgs.putString("message", Tools.fromHtml(message.content).toString())
                fragmentArgs.putString(
                    "yesButtonText",
                    getString(R.string.BeaconNotificationDialogYesButton)
                )
                fragmentArgs.putString(
                    "noButtonText",
                    getString(R.string.BeaconNotificationDialogNoButton)
                )
                fragment.arguments = fragmentArgs
                // Both buttons find the dialog by the tag used below, dismiss it and cancel the
                // notification under ESApp's current beaconNotificationId, which is the one most
                // recently posted. Only the positive button also opens the announcements screen.
                val dialogListener: MultiButtonDialogFragmentListener =
                    object : MultiButtonDialogFragmentListener {
                        override fun onPositiveActionSelected() {
                            try {
                                val dialogFragment =
                                    supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                                dialogFragment?.dismissAllowingStateLoss()
                                openAlerts()
                                val notificationManager = getSystemService(
                                    Context.NOTIFICATION_SERVICE
                                ) as? NotificationManager
                                notificationManager?.cancel(ESApp.getInstance().beaconNotificationId)
                            } catch (ex: Exception) {
                                Timber.w("Could not close dialog fragment")
                            }
                        }

                        override fun onNegativeActionSelected() {
                            try {
                                val dialogFragment =
                                    supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                                dialogFragment?.dismissAllowingStateLoss()
                                val notificationManager = getSystemService(
                                    Context.NOTIFICATION_SERVICE
                                ) as? NotificationManager
                                notificationManager?.cancel(ESApp.getInstance().beaconNotificationId)
                            } catch (ex: Exception) {
                                Timber.w("Could not close dialog fragment")
                            }
                        }

                        override fun onNeutralActionSelected() {}
                    }
                fragment.setListener(dialogListener)
                Timber.d("Attempting to display beacon message notification dialog")
                val transaction = supportFragmentManager.beginTransaction()
                // The listeners look the dialog up by this tag. commitAllowingStateLoss lets the
                // commit go through even after the activity has saved its state, for example when
                // a tick arrives while the activity is in the background.
                transaction.add(fragment, "YesNoDialogFragment")
                transaction.commitAllowingStateLoss()
            } catch (ex: Exception) {
                Timber.e(ex, "Exception caught while attempting to create beacon message dialog")
            }

            try {
                Timber.v("Generating beacon system notification")
                val mBuilder: NotificationCompat.Builder =
                    NotificationCompat.Builder(this, "announcement")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentTitle(message.title)
                        .setContentText(Tools.fromHtml(message.content).toString())
                        .setStyle(
                            NotificationCompat.BigTextStyle()
                                .bigText(Tools.fromHtml(message.content).toString())
                        )
                        .setAutoCancel(true)
                // Built the same way as in openAlerts but without the task flags; the task stack
                // builder supplies the task.
                val resultIntent = Intent("android.intent.action.MAIN")
                resultIntent.setClass(applicationContext, AppLoaderActivity::class.java)
                resultIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                resultIntent.putExtra("EventID", ESApp.getInstance().selectedEvent?.id as Serializable?)
                resultIntent.putExtra("SelectedItemHref", "screen://announcements")
                resultIntent.putExtra("ForceUpdate", true)
                val stackBuilder = TaskStackBuilder.create(this)
                stackBuilder.addNextIntent(resultIntent)
                // Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so they share
                // one PendingIntent whose extras are replaced by the latest ones.
                val resultPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                mBuilder.setContentIntent(resultPendingIntent)
                val mNotificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // For example, a stored id of 5 posts the notification as 6 and then stores 6.
                // Each message gets a new id, so earlier notifications stay visible.
                val notificationId: Int =
                    ESApp.getInstance().beaconNotificationId.plus(1)
                mNotificationManager.notify(notificationId, mBuilder.build())
                ESApp.getInstance().beaconNotificationId = notificationId
            } catch (ex: Exception) {
                Timber.e(
                    ex,
                    "Exception caught while attempting to create beacon message system notification"
                )
            }

            // Set even if the dialog or the notification failed above, so a failed message is not
            // retried on later ticks.
            message.hasShownNotification = true
            beaconMessageDao.update(message)
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK together with FLAG_ACTIVITY_CLEAR_TASK replaces the current task with
     * a fresh AppLoaderActivity that opens the announcements screen for the selected event.
     */
    private fun openAlerts() {
        if (ESApp.getInstance().selectedEvent != null) {
            val resultIntent = Intent("android.intent.action.MAIN")
            resultIntent.setClass(applicationContext, AppLoaderActivity::class.java)
            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            resultIntent.putExtra("EventID", ESApp.getInstance().selectedEvent?.id as Serializable?)
            resultIntent.putExtra("SelectedItemHref", "screen://announcements")
            resultIntent.putExtra("ForceUpdate", true)
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(resultIntent)
        }
    }

    /**
     * run() executes on the timer thread and only posts. The catch inside the posted block logs
     * exceptions so they do not escape on the main thread.
     */
    private inner class EnableBeaconScanningTask : TimerTask() {
        override fun run() {
            handler.post {
                try {
                    tryEnableBeaconScanning()
                } catch (ex: Exception) {
                    Timber.w(ex, "Error in tryEnableBeaconScanning()")
                }
            }
        }

    }

    /**
     * Each step has its own try, so a failure while replaying regions does not skip the message
     * pass.
     */
    private inner class PeriodicBeaconScanTask : TimerTask() {
        override fun run() {
            handler.post {
                try {
                    processNearbyBeacons()
                } catch (ex: Exception) {
                    Timber.w(ex, "Error in processNearbyBeacons()")
                }
                try {
                    processBeaconMessageNotifications()
                } catch (ex: Exception) {
                    Timber.w(ex, "Error in processBeaconMessageNotifications()")
                }
            }
        }

    }

    // Location Services stuff
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Reads again every time it is accessed. On any result other than SUCCESS it shows Play
     * services' error dialog when one exists, using the platform fragmentManager, and returns
     * false.
     */
    private val isGooglePlayServicesConnected: Boolean
        get() {// Check that Google Play services is available
            val googleAvailability = GoogleApiAvailability.getInstance()
            val resultCode = googleAvailability.isGooglePlayServicesAvailable(this)
            // If Google Play services is available
            if (resultCode == ConnectionResult.SUCCESS) {
                Timber.d("Google Play services is available.")
                return true
            } else {
                val errorDialog = googleAvailability.getErrorDialog(
                    this,
                    resultCode,
                    CONNECTION_FAILURE_RESOLUTION_REQUEST
                )
                if (errorDialog != null) {
                    val errorFragment = ErrorDialogFragment.newInstance(errorDialog)
                    errorFragment.show(fragmentManager, "Location Updates")
                }
            }
            return false
        }

    /**
     * When the system advises a rationale, an explanation dialog comes first and only its OK
     * button makes the request. Dismissing that dialog makes no request, and the next five-minute
     * tick asks again. The result arrives in onRequestPermissionsResult.
     */
    private fun requestLocationPermissionIfAble() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.BeaconPermissionDialogTitle))
                .setMessage(getString(R.string.BeaconPermissionDialogMessage))
                .setPositiveButton(
                    android.R.string.ok
                ) { dialog: DialogInterface?, which: Int ->
                    ActivityCompat.requestPermissions(
                        this@EventBaseActivity, arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ), Constants.REQUEST_CODE_PERMISSION_LOCATION
                    )
                }.show()
        } else {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                Constants.REQUEST_CODE_PERMISSION_LOCATION
            )
        }
    }

    /**
     * Only a RESULT_OK for the resolution request code reconnects the client. Every other result
     * is left to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Choose what to do based on the request code
        when (requestCode) {
            CONNECTION_FAILURE_RESOLUTION_REQUEST -> when (resultCode) {
                RESULT_OK ->                         //If pass to onConnected() method again
                    try {
                        mGoogleApiClient?.connect()
                    } catch (ex: Exception) {
                        Timber.e(ex, "Failed to handle Google Play Services connection failure resolution")
                    }
            }
        }
    }

    /**
     * Permission is checked again because this method is also called directly from
     * tryEnableBeaconScanning. The last known location can be null, for example when there is no
     * fix, and userLocationChanged then does nothing.
     */
    override fun onConnected(dataBundle: Bundle?) {
        try {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val task =
                    LocationServices.getFusedLocationProviderClient(this).lastLocation
                task.addOnSuccessListener(object : OnSuccessListener<Location?> {
                    override fun onSuccess(location: Location?) {
                        userLocationChanged(location)
                    }
                })
                task.addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        Timber.e("Failed to get user's location; unable to proceed with beacon scanning.")
                    }
                })
            } else {
                requestLocationPermissionIfAble()
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught in Location Services onConnected()")
        }
    }

    /**
     * A suspension is ignored. isConnected turns false, so the next enable tick calls connect()
     * again.
     */
    override fun onConnectionSuspended(i: Int) {}

    /**
     * A resolvable failure launches the resolution, which reports back to onActivityResult with
     * the same request code. Otherwise an error dialog is shown when Play services provides one.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Timber.w("Connection to Location Services failed")
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(
                    this,
                    CONNECTION_FAILURE_RESOLUTION_REQUEST
                )
            } catch (e: Exception) {
                Timber.e(e, "Failed to resolve Google Play Services error using specified resolution")
            }
        } else {
            try {
                val errorDialog = GooglePlayServicesUtil.getErrorDialog(
                    connectionResult.errorCode, this,
                    CONNECTION_FAILURE_RESOLUTION_REQUEST
                )
                if (errorDialog != null) {
                    val errorFragment = ErrorDialogFragment.newInstance(errorDialog)
                    errorFragment.show(fragmentManager, "Location Updates")
                }
            } catch (ex: Exception) {
                Timber.e(ex, "Failed to open Google Play Services error dialog")
            }
        }
    }

    /**
     * Only the first grant result is checked, whatever the request code. A grant reconnects the
     * client, leading through onConnected to a location check, and shouldEnableBeaconScanning is
     * still true from the tick that asked.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        Timber.d(
            "onRequestPermissionsResult: " + requestCode + ", " + Arrays.toString(
                permissions
            ) + ", " + Arrays.toString(grantResults)
        )
        // An empty grantResults array, as when the request is interrupted, does nothing.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Timber.d("Permission granted!")
            mGoogleApiClient?.connect()
        }
    }

    companion object {
        /**
         * This request code is shared by getErrorDialog, startResolutionForResult and
         * onActivityResult, so the result of a resolution can be matched to the reconnect.
         */
        private const val CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000
    }
}
