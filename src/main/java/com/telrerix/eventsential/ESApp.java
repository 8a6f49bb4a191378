/*
 * Fetches, syncs and outgoing changes all run as tasks on one worker thread, in the order they
 * were queued, and their results reach the screens as broadcasts posted to the main looper. Server
 * JSON becomes greenDAO rows through readRow, which matches keys to entity property names by
 * reflection and merges them over the stored row, while writeRows and writeList replace the rows a
 * scope selects with the ones a reply lists. Local selections and appointments are written first
 * and marked modified, then handed to send, which turns them into QueuedRequest rows when they
 * can't go yet; replayQueuedRequests and reconcileAgenda drain that queue before the server's
 * agenda may overwrite anything. For the periodic job, handlePeriodicUpdateJob gives each task it
 * starts a UUID in the shared periodicTasks set, and updateTaskFinished empties that set before
 * telling the job's callback it is done. onCreate must run first: it sets instance and opens the
 * session the other methods read.
 */
package com.telrerix.eventsential;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.android.installreferrer.api.InstallReferrerClient;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.JobServiceCallback;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.api.PeriodicUpdateJob;
import com.telrerix.eventsential.api.TLSSocketFactory;
import com.telrerix.eventsential.greendao.Alert;
import com.telrerix.eventsential.greendao.Appointment;
import com.telrerix.eventsential.greendao.Beacon;
import com.telrerix.eventsential.greendao.BeaconMessage;
import com.telrerix.eventsential.greendao.CustomListDefinition;
import com.telrerix.eventsential.greendao.CustomListItem;
import com.telrerix.eventsential.greendao.CustomListItemTag;
import com.telrerix.eventsential.greendao.DashboardItem;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.EventItemType;
import com.telrerix.eventsential.greendao.EventPushPreferences;
import com.telrerix.eventsential.greendao.EventTerminology;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.ExhibitorBooth;
import com.telrerix.eventsential.greendao.ExhibitorTag;
import com.telrerix.eventsential.greendao.Floorplan;
import com.telrerix.eventsential.greendao.Handout;
import com.telrerix.eventsential.greendao.IdentitySource;
import com.telrerix.eventsential.greendao.Information;
import com.telrerix.eventsential.greendao.NavMenuItem;
import com.telrerix.eventsential.greendao.QueuedRequest;
import com.telrerix.eventsential.greendao.SelectedTenant;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.SessionExhibitor;
import com.telrerix.eventsential.greendao.SessionSpeaker;
import com.telrerix.eventsential.greendao.SessionTag;
import com.telrerix.eventsential.greendao.Speaker;
import com.telrerix.eventsential.greendao.SpeakerExhibitor;
import com.telrerix.eventsential.greendao.Tag;
import com.telrerix.eventsential.greendao.TagGroup;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantAlert;
import com.telrerix.eventsential.greendao.TenantNavMenuItem;
import com.telrerix.eventsential.greendao.TenantNavMenuItemGroup;
import com.telrerix.eventsential.greendao.TenantPushPreferences;
import com.telrerix.eventsential.greendao.TenantTagGroup;
import com.telrerix.eventsential.greendao.UserRole;
import com.telrerix.eventsential.greendao.dao.AlertDao;
import com.telrerix.eventsential.greendao.dao.AppointmentDao;
import com.telrerix.eventsential.greendao.dao.BeaconDao;
import com.telrerix.eventsential.greendao.dao.CustomListDefinitionDao;
import com.telrerix.eventsential.greendao.dao.CustomListItemDao;
import com.telrerix.eventsential.greendao.dao.CustomListItemTagDao;
import com.telrerix.eventsential.greendao.dao.DaoMaster;
import com.telrerix.eventsential.greendao.dao.DaoSession;
import com.telrerix.eventsential.greendao.dao.DashboardItemDao;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorBoothDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorTagDao;
import com.telrerix.eventsential.greendao.dao.FloorplanDao;
import com.telrerix.eventsential.greendao.dao.IdentitySourceDao;
import com.telrerix.eventsential.greendao.dao.InformationDao;
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.QueuedRequestDao;
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.greendao.dao.SessionExhibitorDao;
import com.telrerix.eventsential.greendao.dao.SessionSpeakerDao;
import com.telrerix.eventsential.greendao.dao.SessionTagDao;
import com.telrerix.eventsential.greendao.dao.SpeakerExhibitorDao;
import com.telrerix.eventsential.greendao.dao.TagDao;
import com.telrerix.eventsential.greendao.dao.TagGroupDao;
import com.telrerix.eventsential.greendao.dao.TenantDao;
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.TenantTagGroupDao;
import com.telrerix.eventsential.greendao.dao.UserRoleDao;
import com.telrerix.eventsential.model.AgendaItem;
import com.telrerix.eventsential.model.AgendaResponse;
import com.telrerix.eventsential.model.AppTipCategory;
import com.telrerix.eventsential.model.Constants;
import com.telrerix.eventsential.model.ESAccountInfo;
import com.telrerix.eventsential.model.ESAuthToken;
import com.telrerix.eventsential.model.ICustomMenuItem;
import com.telrerix.eventsential.model.PackedOrganizationContentSet;
import com.telrerix.eventsential.util.DBMigrationHelper;
import com.telrerix.eventsential.util.SettingsManager;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import timber.log.Timber;

/**
 * The application: opens the database, holds the app-wide state (selected organization and event,
 * flags the screens share) and does the work that turns server data into rows — the organization
 * catalog, an organization's details and content, an event's details and paged updates, the agenda —
 * and the local changes that go back to the server (selections, appointments), queued while offline.
 * Results reach the screens as broadcasts with the extras TenantID, EventID and Success.
 *
 * Written in Java so Kotlin callers can use both the property and the accessor form of each member
 * (ESApp.instance and ESApp.getInstance(), isOnline and isOnline()).
 *
 * Replies whose shape the screens don't show are read by property name: each entity is a JSON object
 * whose keys are its greenDAO property names, lists are arrays under the entity's lowerCamel plural.
 */
public class ESApp extends Application {

    /** How often the periodic update job runs. */
    private static final long PERIODIC_UPDATE_INTERVAL_MS = 60L * 60L * 1000L;

    /** Event properties that only this device keeps; server data never overwrites them. */
    private static final Set<String> EVENT_LOCAL_PROPERTIES = new HashSet<>(Arrays.asList(
            "lastVersion", "catchUpFrom", "caughtUpThrough", "isSelected", "syncEnabled",
            "socialTimelineCursor", "lastSocialTimelineDiscontinuity", "lastDirectoryVersion"));
    /**
     * The skip set for readRow when every property should be read; readRow calls contains on it,
     * so callers pass this rather than null.
     */
    private static final Set<String> NONE = Collections.emptySet();

    /**
     * Assigned in onCreate, so it is null for anything that runs before the Application has been
     * created.
     */
    public static ESApp instance;

    /** Set after a login: the drawer menu is rebuilt on the next resume (also read as isRebuildNavMenu). */
    public boolean rebuildNavMenu;

    /**
     * Kept after start-up because resetDatabase drops and re-creates the tables on this same
     * handle before opening a new session over it.
     */
    private Database database;
    /**
     * Volatile because resetDatabase swaps in a new session while worker tasks may be reading this
     * field; a task that copied it into a local keeps the old session until that task ends.
     */
    private volatile DaoSession daoSession;
    /**
     * Volatile, and read once into a local by its readers, because screens set it on the main
     * thread while the worker and OrgMenuEntry read it; resetDatabase sets it back to null.
     */
    private volatile Event selectedEvent;
    private volatile Tenant selectedOrg;
    private volatile boolean tabletMode;
    /**
     * Read and cleared on the calling thread in fetchEventDetails, so only the first event opened
     * after it is set queues a catalog refresh.
     */
    private volatile boolean shouldUpdateOrgCatalogOnNextEventOpened;
    private volatile int beaconNotificationId;
    /**
     * getAppTipsCache hands out this list itself; with Collections.synchronizedList, single calls
     * are locked but a caller that iterates it has to synchronize on the list.
     */
    private final List<AppTipCategory> appTipsCache = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled once in onCreate and returned live by getCustomOrgMenuItems; it is never changed
     * afterwards.
     */
    private final List<ICustomMenuItem> customOrgMenuItems = new ArrayList<>();
    /**
     * Stays 1.0 until onCreate reads the display density, so a read before start-up sees an
     * unscaled value.
     */
    private float displayScaleFactor = 1.0f;
    /**
     * Null means not checked yet; deviceSupportsRequiredTLSVersions fills it on first use and
     * keeps the answer until asked to recheck.
     */
    private Boolean tlsSupported;

    /**
     * Broadcasts leave from the main thread, after the message it is running: a screen that started a
     * fetch in onCreate has registered its receiver (in onResume) before a fast reply is announced.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    /** One worker: fetches and syncs run one after another, so two never write the same rows at once. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        // The name makes the worker easy to spot in thread dumps and logs; a daemon thread does
        // not keep the process alive on its own.
        Thread t = new Thread(r, "ESApp-worker");
        t.setDaemon(true);
        return t;
    });

    /** The periodic update in progress: the tasks it started and still waits for. */
    private final Set<UUID> periodicTasks = new HashSet<>();
    /**
     * Guarded, like periodicCallback, by the periodicTasks lock; both are set for the run in
     * progress and cleared when its last task ends or it fails.
     */
    private JobParameters periodicParams;
    private JobServiceCallback periodicCallback;

    /**
     * The accessor form of instance, for callers that prefer a method; null before onCreate.
     */
    public static ESApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the other start-up steps so anything they reach that calls
        // ESApp.getInstance() already finds this object.
        instance = this;

        // Planting only when no tree exists keeps a tree planted earlier from being doubled, which
        // would print every log line twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }

        // Density is dots per inch over 160, so a 320 dpi screen gives 2.0 and sizes in dp are
        // multiplied by that.
        displayScaleFactor = getResources().getDisplayMetrics().density;
        // The ids -1 and -3 become the ids of the TenantNavMenuItem each entry builds in
        // getMenuItem, and the href is what a tap on the entry is routed by.
        customOrgMenuItems.add(new OrgMenuEntry(-1L, R.string.MainMenuMyOrganizationsLabel, "screen://my-organizations"));
        customOrgMenuItems.add(new OrgMenuEntry(-3L, R.string.MainMenuOrgShortcutLabel, "screen://org-shortcut"));

        // The session has to exist before the next steps: updateUAProperties queries it right
        // away, and every fetch reads daoSession.
        database = new DBMigrationHelper(this).getWritableDb();
        daoSession = new DaoMaster(database).newSession();

        // Created at every start; an existing channel id is updated in place and keeps the
        // importance the user chose.
        createNotificationChannels();
        // Returns at once when a referrer was already stored, so only the first start that lacks
        // one connects.
        startInstallReferrerClient();
        // Runs against the tables just opened, so the push properties reflect what was stored
        // before this start.
        updateUAProperties(this);
        // Skipped when the job is already pending, so a restart does not reset the hour the job is
        // counting.
        schedulePeriodicUpdateJob();
    }

    // =================================================================================================
    // Start-up
    // =================================================================================================

    /** The channels ESAirshipReceiver and EventBaseActivity post to. */
    private void createNotificationChannels() {
        // Notification channels exist from API 26 (O); below that the notification calls use no
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        // Announcements use default importance, so they make a sound but do not pop up over the
        // screen.
        nm.createNotificationChannel(new NotificationChannel(Constants.NOTIFICATION_TYPE_EVENT_ANNOUNCEMENT,
                getString(R.string.EventNotificationSingleTitle), NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel(Constants.NOTIFICATION_TYPE_ORG_ANNOUNCEMENT,
                getString(R.string.OrgNotificationSingleTitle), NotificationManager.IMPORTANCE_DEFAULT));
        // High importance lets private messages appear as heads-up notifications.
        nm.createNotificationChannel(new NotificationChannel(Constants.NOTIFICATION_TYPE_PRIVATE_MESSAGE,
                getString(R.string.NotificationMessageSingleTitle), NotificationManager.IMPORTANCE_HIGH));
    }

    /** Reads the install referrer once; InstallReferrerListener stores it and broadcasts. */
    private void startInstallReferrerClient() {
        // A stored referrer means the one-time read already happened, so no connection is opened.
        if (SettingsManager.INSTANCE.getInstallReferrer(this) != null) {
            return;
        }
        // Building the client or connecting can throw when the install referrer service is
        // unavailable; start-up goes on without it.
        try {
            InstallReferrerClient client = InstallReferrerClient.newBuilder(this).build();
            client.startConnection(new InstallReferrerListener(client, this));
        } catch (Exception e) {
            Timber.e(e, "Unable to connect to the install referrer service");
        }
    }

    /** Schedules PeriodicUpdateJob unless it is already pending. It survives a reboot only if the manifest asks for RECEIVE_BOOT_COMPLETED. */
    private void schedulePeriodicUpdateJob() {
        try {
            // A null scheduler leaves the app without the periodic job; start-up continues.
            JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) {
                return;
            }
            // JobScheduler.schedule replaces a job with the same id and restarts its period, so a
            // pending job is left as it is.
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (job.getId() == Constants.JOB_ID_PERIODIC_UPDATE) {
                    return;
                }
            }
            // The job runs at most about once an hour (3,600,000 ms) and only while some network
            // is connected; persisting it without the boot permission would make schedule throw,
            // so manifestRequests decides.
            JobInfo job = new JobInfo.Builder(Constants.JOB_ID_PERIODIC_UPDATE, new ComponentName(this, PeriodicUpdateJob.class))
                    .setPeriodic(PERIODIC_UPDATE_INTERVAL_MS)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(manifestRequests(Manifest.permission.RECEIVE_BOOT_COMPLETED))
                    .build();
            // A failure result is only logged; the next start tries again because no job will be
            // pending.
            if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
                Timber.e("Unable to schedule the periodic update job");
            }
        } catch (Exception e) {
            Timber.e(e, "Unable to schedule the periodic update job");
        }
    }

    /**
     * Reads this app's own PackageInfo with GET_PERMISSIONS; requestedPermissions is null when the
     * manifest asks for none, which counts as not requested.
     */
    private boolean manifestRequests(String permission) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (Exception e) {
            // A lookup failure counts as not requested, so the job is scheduled without
            // persistence rather than not at all.
            return false;
        }
    }

    // =================================================================================================
    // State
    // =================================================================================================

    public DaoSession getDaoSession() {
        // resetDatabase replaces the session, so callers should fetch it again after a reset
        // instead of keeping one.
        return daoSession;
    }

    public Event getSelectedEvent() {
        return selectedEvent;
    }

    /**
     * Only the field changes; nothing is written to the event row here.
     */
    public void setSelectedEvent(Event selectedEvent) {
        this.selectedEvent = selectedEvent;
    }

    public Tenant getSelectedOrg() {
        return selectedOrg;
    }

    public void setSelectedOrg(Tenant selectedOrg) {
        this.selectedOrg = selectedOrg;
    }

    /** The selected event's terminology, read fresh on every call; null without a selected event or row. */
    public EventTerminology getSelectedEventTerminology() {
        // Copied into a local so the null check and the id read use the same event even if another
        // thread changes the selection meanwhile.
        Event event = selectedEvent;
        if (event == null || event.getId() == null) {
            return null;
        }
        // The terminology row is keyed by its event's id, so the load uses the event's own id.
        return daoSession.getEventTerminologyDao().load(event.getId());
    }

    public boolean isOnline() {
        // A missing ConnectivityManager, no active network, or a network not yet connected all
        // count as offline.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public boolean isTabletMode() {
        return tabletMode;
    }

    public void setTabletMode(boolean tabletMode) {
        this.tabletMode = tabletMode;
    }

    public boolean isRebuildNavMenu() {
        return rebuildNavMenu;
    }

    public void setRebuildNavMenu(boolean rebuildNavMenu) {
        this.rebuildNavMenu = rebuildNavMenu;
    }

    public boolean getShouldUpdateOrgCatalogOnNextEventOpened() {
        return shouldUpdateOrgCatalogOnNextEventOpened;
    }

    /** Set after a login that deferred the catalog refresh: the next fetchEventDetails refreshes it. */
    public void setShouldUpdateOrgCatalogOnNextEventOpened(boolean shouldUpdate) {
        this.shouldUpdateOrgCatalogOnNextEventOpened = shouldUpdate;
    }

    public int getBeaconNotificationId() {
        return beaconNotificationId;
    }

    public void setBeaconNotificationId(int beaconNotificationId) {
        this.beaconNotificationId = beaconNotificationId;
    }

    public List<AppTipCategory> getAppTipsCache() {
        return appTipsCache;
    }

    /** Drawer items the app adds to every organization's menu: my organizations and a home screen shortcut. */
    public List<ICustomMenuItem> getCustomOrgMenuItems() {
        return customOrgMenuItems;
    }

    /** An app-defined item at the end of the selected organization's menu (its tenant id, so OrgMainActivity can remember it). */
    private class OrgMenuEntry implements ICustomMenuItem {
        private final long id;
        private final int label;
        private final String href;

        OrgMenuEntry(long id, int label, String href) {
            this.id = id;
            this.label = label;
            this.href = href;
        }

        @Override
        public TenantNavMenuItem getMenuItem() {
            // Read once into a local; the item is built anew on each call, so after a switch of
            // organization it carries the new tenant id, and null when none is selected.
            Tenant org = selectedOrg;
            // Only the entry id, the selected organization's id, the resolved label and the href
            // carry values; every other argument is null or false.
            return new TenantNavMenuItem(id, org == null ? null : org.getId(), getString(label), null, href,
                    null, null, null, null, null, false, null, null, null, false, null);
        }

        @Override
        public ListPositionType getListPositionType() {
            // With RELATIVE_TO_END and an offset of 0, each of these entries goes after the
            // organization's own items.
            return ListPositionType.RELATIVE_TO_END;
        }

        @Override
        public int getListPositionOffset() {
            return 0;
        }

        @Override
        public String getListPositionHref() {
            return null;
        }
    }

    public float getDisplayScaleFactor() {
        return displayScaleFactor;
    }

    /**
     * Any build type other than release, including debug or a custom type, counts as not
     * production.
     */
    public boolean isProduction() {
        return "release".equals(BuildConfig.BUILD_TYPE);
    }

    // =================================================================================================
    // Organizations
    // =================================================================================================

    /** Fetches the organization catalog into Tenant rows (and Event rows), then broadcasts RD_Palermo_TenantsUpdated (on success). */
    public void fetchOrganizationCatalog(Context context, String previewCodes) {
        // A null context falls back to the application, which is what the network call and
        // SettingsManager are given.
        final Context ctx = context != null ? context : this;
        // On the worker, so the network call and the row writes run after any task queued earlier
        // and never on the caller's thread.
        worker.execute(() -> {
            boolean success = false;
            try {
                // Offline, nothing is fetched and success stays false, so no broadcast follows.
                if (isOnline()) {
                    // token() is null when signed out and is passed along as null.
                    NetworkResponse resp = NetworkDelegate.INSTANCE.getOrganizations(ctx, token(), previewCodes);
                    if (resp.getSuccess()) {
                        // This call's data is the reply text; getJSONArray below throws when
                        // "tenants" is missing, which ends the task as a failure with no timestamp
                        // and no broadcast.
                        JSONObject catalog = new JSONObject((String) resp.getData());
                        JSONArray tenants = catalog.getJSONArray("tenants");
                        Set<Long> listed = new HashSet<>();
                        for (int i = 0; i < tenants.length(); i++) {
                            // Each tenant is turned back into text because parseOrganization takes
                            // a string; one it can't store returns null and is left out of listed,
                            // so the hiding pass below treats it as no longer listed.
                            Tenant tenant = parseOrganization(tenants.getJSONObject(i).toString(), null);
                            if (tenant != null) {
                                listed.add(tenant.getId());
                            }
                        }
                        // Their published events, which WelcomeActivity searches; a stored event keeps its fuller row.
                        JSONArray events = catalog.optJSONArray("events");
                        // The null check sits in the loop condition, so a reply without "events"
                        // runs the loop zero times.
                        for (int i = 0; events != null && i < events.length(); i++) {
                            JSONObject event = events.getJSONObject(i);
                            // getLong throws for an event without an id, which ends the task in
                            // the catch below without a broadcast.
                            if (daoSession.getEventDao().load(event.getLong("id")) == null) {
                                // optLong gives 0 when organizationID is absent, and
                                // parseAbbreviatedEvent treats 0 as no organization given.
                                parseAbbreviatedEvent(event, event.optLong("organizationID"));
                            }
                        }
                        // Organizations the catalog no longer lists are hidden; ones reached by a preview code stay.
                        TenantDao tenantDao = daoSession.getTenantDao();
                        // Only rows still active are checked, so a tenant hidden earlier is not
                        // touched again.
                        for (Tenant tenant : tenantDao.queryBuilder().where(TenantDao.Properties.IsActive.eq(true)).list()) {
                            // For example, with the catalog listing 5 and 7 and active rows 5, 7
                            // and 9, row 9 is hidden unless it has a preview code;
                            // parseOrganization keeps a stored preview code when the catalog
                            // passes none.
                            if (!listed.contains(tenant.getId()) && isBlank(tenant.getPreviewCode())) {
                                tenant.setIsActive(false);
                                tenantDao.update(tenant);
                            }
                        }
                        // The timestamp is written only on this path, after every tenant and event
                        // was stored.
                        SettingsManager.INSTANCE.setLastUpdatedOrgCatalog(ctx, System.currentTimeMillis());
                        success = true;
                    }
                }
            } catch (Exception e) {
                Timber.e(e, "Failed to fetch the organization catalog");
            }
            // Only a catalog that arrived is announced: AppLoaderActivity then starts, and otherwise
            // stays for the user to tap and retry.
            if (success) {
                // The tenants broadcast carries no TenantID or EventID, so receivers read 0 for
                // both.
                sendUpdateBroadcast(Constants.INTENT_FILTER_TENANTS, null, null, true);
            }
        });
    }

    /**
     * Fetches an organization's details (tenant, events, menu, identity sources, roles), content and
     * announcements, then broadcasts RD_Palermo_OrgLoaded and RD_Palermo_EventsUpdated (and
     * RD_CustomListID_&lt;id&gt;, RD_Palermo_TenantAlertsUpdated).
     */
    public void fetchOrganizationDetails(Long orgId, String previewCode) {
        // A null id returns before anything is queued, so no broadcast is sent at all.
        if (orgId == null) {
            return;
        }
        worker.execute(() -> {
            boolean success = false;
            boolean alerts = false;
            List<String> listIds = new ArrayList<>();
            try {
                if (isOnline()) {
                    // One token is used for the details, content and announcement calls of this
                    // task.
                    String token = token();
                    NetworkResponse resp = NetworkDelegate.INSTANCE.getOrganizationDetails(this, token, orgId, previewCode);
                    if (resp.getSuccess()) {
                        JSONObject json = new JSONObject((String) resp.getData());
                        // The tenant, events, menu, identity sources and roles are written in one
                        // transaction; a JSONException is rethrown as IllegalStateException, which
                        // rolls all of them back and lands in the catch below.
                        daoSession.runInTx(() -> writeOrganizationDetails(orgId, previewCode, json));
                        // success reflects only the content fetch; the details stay written even
                        // when content fails, and every broadcast then reports failure.
                        success = fetchOrganizationContent(orgId, previewCode, token, listIds);
                        // The tenant is reloaded after the write so the hasBologna flag just
                        // stored decides whether announcements are pulled; Boolean.TRUE.equals
                        // treats null as false.
                        Tenant tenant = daoSession.getTenantDao().load(orgId);
                        alerts = tenant != null && Boolean.TRUE.equals(tenant.getHasBologna())
                                && ESAccountManager.INSTANCE.pullOrganizationAnnouncementsFromAPI(this, orgId, null, null).getSuccess();
                    } else {
                        // Content and announcements are skipped, and the broadcasts below still go
                        // out with success false.
                        Timber.e("Organization %d details failed (%d)", orgId, resp.getStatusCode());
                    }
                }
            } catch (Exception e) {
                Timber.e(e, "Failed to fetch details of organization %d", orgId);
            }
            // Unlike the catalog, these broadcasts are sent on every path, offline included, with
            // the overall success; listIds holds each custom list whose rows changed.
            for (String listId : listIds) {
                sendUpdateBroadcast(Constants.INTENT_FILTER_CUSTOM_LIST.replace("[id]", listId), orgId, null, success);
            }
            sendUpdateBroadcast(Constants.INTENT_FILTER_ORG_LOADED, orgId, null, success);
            sendUpdateBroadcast(Constants.INTENT_FILTER_EVENTS, orgId, null, success);
            // Sent only after the announcements were pulled, and then always with success true.
            if (alerts) {
                sendUpdateBroadcast(Constants.INTENT_FILTER_TENANT_ALERTS, orgId, null, true);
            }
        });
    }

    /**
     * Called inside runInTx, so anything it throws rolls back every row it wrote.
     */
    private void writeOrganizationDetails(long orgId, String previewCode, JSONObject json) {
        try {
            JSONObject tenantJson = json.getJSONObject("tenant");
            // The reply's tenant may leave out its id; filling it in with orgId lets
            // parseOrganization, which refuses objects without one, store the row.
            if (!tenantJson.has("id")) {
                tenantJson.put("id", orgId);
            }
            // parseOrganization catches its own errors and returns null, so a tenant it can't read
            // does not roll back the rest of this transaction.
            parseOrganization(tenantJson.toString(), previewCode);

            JSONArray events = json.optJSONArray("events");
            if (events != null) {
                EventDao eventDao = daoSession.getEventDao();
                for (int i = 0; i < events.length(); i++) {
                    // The tenantId default reaches only events whose stored row and reply both
                    // lack one; the skipped local properties keep this device's sync position and
                    // selection.
                    Event event = readRow(eventDao, Event.class, events.getJSONObject(i), defaults("tenantId", orgId), EVENT_LOCAL_PROPERTIES);
                    // A new event gets catchUpFrom 1, the first page fetchEventUpdates starts
                    // from.
                    if (event.getCatchUpFrom() == null) {
                        event.setCatchUpFrom(1);
                    }
                    // Events are only added or updated here; those missing from the reply stay
                    // stored.
                    eventDao.insertOrReplace(event);
                }
            }
            // Each of the four lists is optional, so a reply without one leaves that table as it
            // is.
            writeTenantMenuSourcesRoles(orgId, json.optJSONArray("tenantNavMenuItemGroups"), json.optJSONArray("tenantNavMenuItems"),
                    json.optJSONArray("identitySources"), json.optJSONArray("userRoles"));
        } catch (JSONException e) {
            throw new IllegalStateException("Unreadable organization details", e);
        }
    }

    /** Each list given replaces the organization's rows; a null list leaves them. */
    private void writeTenantMenuSourcesRoles(long orgId, JSONArray groups, JSONArray menuItems, JSONArray sources, JSONArray roles) {
        // The same owner map fills tenantId on all four kinds of row when a row leaves it out.
        Map<String, Object> owner = defaults("tenantId", orgId);
        if (groups != null) {
            // No scope is given, so groups missing from the reply are kept and only those listed
            // are added or updated.
            writeRows(daoSession.getTenantNavMenuItemGroupDao(), TenantNavMenuItemGroup.class, groups, owner, null);
        }
        if (menuItems != null) {
            writeRows(daoSession.getTenantNavMenuItemDao(), TenantNavMenuItem.class, menuItems, owner,
                    where(TenantNavMenuItemDao.Properties.TenantId.eq(orgId)));
        }
        if (sources != null) {
            writeRows(daoSession.getIdentitySourceDao(), IdentitySource.class, sources, owner,
                    where(IdentitySourceDao.Properties.TenantId.eq(orgId)));
        }
        if (roles != null) {
            // The scope takes only the organization's roles with no event, so roles
            // writeEventDetail stored for its events are never deleted here.
            writeRows(daoSession.getUserRoleDao(), UserRole.class, roles, owner,
                    where(UserRoleDao.Properties.TenantId.eq(orgId), UserRoleDao.Properties.EventId.isNull()));
        }
    }

    /**
     * GET /Organizations/content through OrganizationContentParser: the rows changed since the version
     * this device holds (all of them the first time) and the ids deleted since, into the tenant tables.
     */
    private boolean fetchOrganizationContent(long orgId, String previewCode, String token, List<String> listIds) {
        // A missing tenant row or a null version asks the server for everything.
        Tenant tenant = daoSession.getTenantDao().load(orgId);
        String version = tenant == null ? null : tenant.getLatestLocalContentVersion();
        NetworkResponse resp = NetworkDelegate.INSTANCE.getOrganizationContent(this, token, orgId, previewCode, version, null, null);
        if (!resp.getSuccess()) {
            Timber.e("Content of organization %d failed (%d)", orgId, resp.getStatusCode());
            return false;
        }
        // For this call the response data is already the parsed content set, not text.
        PackedOrganizationContentSet content = (PackedOrganizationContentSet) resp.getData();
        // listIds receives the changed list ids only at the end of writeOrganizationContent, so a
        // write that throws earlier reports none of them.
        daoSession.runInTx(() -> writeOrganizationContent(orgId, content, listIds));
        return true;
    }

    private void writeOrganizationContent(long orgId, PackedOrganizationContentSet content, List<String> listIds) {
        // Deletions run before inserts, so a row that is both deleted and re-sent in the same set
        // ends up stored.
        DaoSession s = daoSession;
        CustomListItemDao itemDao = s.getCustomListItemDao();
        Set<String> changedLists = new HashSet<>();
        for (Map.Entry<String, List<String>> deleted : content.getDeletedIds().entrySet()) {
            List<String> ids = deleted.getValue();
            switch (deleted.getKey()) {
                // Definitions are keyed by their string ids, and those ids also go into
                // changedLists so a screen showing a removed list is told.
                case "customListDefinitions":
                    s.getCustomListDefinitionDao().deleteByKeyInTx(ids);
                    changedLists.addAll(ids);
                    break;
                // Each item is loaded before the delete to learn which list it belonged to, since
                // the row is gone afterwards.
                case "customListItems":
                    for (Long id : longs(ids)) {
                        CustomListItem item = itemDao.load(id);
                        if (item != null && item.getListDefinitionId() != null) changedLists.add(item.getListDefinitionId());
                    }
                    itemDao.deleteByKeyInTx(longs(ids));
                    break;
                // These tables are keyed by Long, so the string ids are parsed through longs.
                case "tenantResources":
                    s.getTenantResourceDao().deleteByKeyInTx(longs(ids));
                    break;
                case "tenantTagGroups":
                    s.getTenantTagGroupDao().deleteByKeyInTx(longs(ids));
                    break;
                case "tenantTags":
                    s.getTenantTagDao().deleteByKeyInTx(longs(ids));
                    break;
                case "tenantCustomListItemTags":
                    s.getTenantCustomListItemTagDao().deleteByKeyInTx(longs(ids));
                    break;
                // An unknown key is logged and skipped; the rest of the set is still applied.
                default:
                    Timber.w("Deleted ids of unknown list %s", deleted.getKey());
            }
        }
        // Every definition in the set counts as changed, so its list screen gets a broadcast.
        s.getCustomListDefinitionDao().insertOrReplaceInTx(content.getCustomListDefinitions());
        for (CustomListDefinition d : content.getCustomListDefinitions()) changedLists.add(d.getId());
        for (CustomListItem item : content.getCustomListItems()) {
            // Keeps the interest level the user gave an item.
            CustomListItem old = item.getId() == null ? null : itemDao.load(item.getId());
            if (old != null && item.getInterestLevel() == null) item.setInterestLevel(old.getInterestLevel());
            if (item.getListDefinitionId() != null) changedLists.add(item.getListDefinitionId());
        }
        // Written after the loop because the loop may have set interest levels on these same
        // entities.
        itemDao.insertOrReplaceInTx(content.getCustomListItems());
        s.getTenantResourceDao().insertOrReplaceInTx(content.getTenantResources());
        s.getTenantTagGroupDao().insertOrReplaceInTx(content.getTenantTagGroups());
        s.getTenantTagDao().insertOrReplaceInTx(content.getTenantTags());
        s.getTenantCustomListItemTagDao().insertOrReplaceInTx(content.getTenantCustomListItemTags());
        // resetTags drops each group's cached tag list, so the next read queries the tags just
        // written.
        for (TenantTagGroup g : s.getTenantTagGroupDao().queryBuilder().where(TenantTagGroupDao.Properties.TenantId.eq(orgId)).list()) {
            g.resetTags();
        }

        Tenant tenant = s.getTenantDao().load(orgId);
        // The version only moves when the set carries one; both local and server versions take it,
        // so the next fetch starts from it.
        if (tenant != null && content.getLastVersion() != null) {
            tenant.setLatestLocalContentVersion(content.getLastVersion());
            tenant.setLatestServerContentVersion(content.getLastVersion());
            s.getTenantDao().update(tenant);
        }
        // A set, so a list whose definition and items both changed is reported once.
        listIds.addAll(changedLists);
    }

    /**
     * Each id is trimmed first, so " 42" becomes 42; text that isn't a number throws
     * NumberFormatException, which rolls back the content transaction.
     */
    private static List<Long> longs(List<String> ids) {
        List<Long> out = new ArrayList<>();
        for (String id : ids) out.add(Long.valueOf(id.trim()));
        return out;
    }

    /**
     * Reads an organization object (greenDAO property names), merges it over the stored row, stores it
     * and returns it attached to the session. The previewCode given is kept on the row.
     */
    public Tenant parseOrganization(String json, String previewCode) {
        // A null string gives null without logging.
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            // Without an id, readRow would build a new Tenant with no key, so the object is
            // refused.
            if (!o.has("id")) {
                Timber.e("Organization without an id");
                return null;
            }
            TenantDao tenantDao = daoSession.getTenantDao();
            // No owner and no skip: keys in the object overwrite the stored row, and keys it
            // leaves out keep their stored values.
            Tenant tenant = readRow(tenantDao, Tenant.class, o, null, NONE);
            // A blank preview code never clears a stored one, so a tenant reached by a preview
            // code keeps it when the catalog passes null.
            if (!isBlank(previewCode)) {
                tenant.setPreviewCode(previewCode);
            }
            // lastUpdated records when this device last stored the row, not anything the server
            // sent.
            tenant.setLastUpdated(new Date());
            tenantDao.insertOrReplace(tenant);
            return tenant;
        } catch (Exception e) {
            Timber.e(e, "Unable to parse organization");
            return null;
        }
    }

    /**
     * Reads the short event of /Preview/Verify (keys as EventsFragment.AddEventTask reads them),
     * merges it over the stored row, stores it and returns it attached to the session.
     */
    public Event parseAbbreviatedEvent(JSONObject json, Long orgId) {
        // A missing object or one without an id gives null without logging.
        if (json == null || !json.has("id")) {
            return null;
        }
        try {
            EventDao eventDao = daoSession.getEventDao();
            long id = json.getLong("id");
            // A new event starts unselected, with sync off and its catch-up at page 1; a stored
            // one keeps those values.
            Event event = eventDao.load(id);
            if (event == null) {
                event = new Event(id);
                event.setIsSelected(false);
                event.setSyncEnabled(false);
                event.setCatchUpFrom(1);
            }
            // With orgId 12 the event gets 12; with orgId null or 0 it takes organizationID from
            // the object, else its stored tenant id, else 0.
            event.setTenantId(orgId != null && orgId != 0L ? orgId : json.optLong("organizationID", event.getTenantId() == null ? 0L : event.getTenantId()));
            // optString returns the fallback for an absent or JSON null key, so the stored value
            // survives a reply that leaves it out.
            event.setName(optString(json, "name", event.getName()));
            // The day format is UTC, so a ten-character date is read as midnight UTC;
            // SimpleDateFormat.parse stops after the pattern, so a full timestamp also gives its
            // day.
            SimpleDateFormat day = utcFormat("yyyy-MM-dd");
            // An empty or unreadable date becomes the current time rather than null.
            if (json.has("startDate")) event.setStartDate(parseDate(optString(json, "startDate", null), day, new Date()));
            if (json.has("endDate")) event.setEndDate(parseDate(optString(json, "endDate", null), day, new Date()));
            event.setVenue(optString(json, "venue", event.getVenue()));
            event.setLocality(optString(json, "locality", event.getLocality()));
            event.setTimeZoneName(optString(json, "timeZoneName", event.getTimeZoneName()));
            event.setAboutContent(optString(json, "aboutContent", event.getAboutContent()));
            event.setLogoUrl(optString(json, "logoURL", event.getLogoUrl()));
            // Both a missing key and the literal text "null" leave the stored colour; a value
            // without a leading # gets one, so "1A2B3C" is parsed as "#1A2B3C".
            String color = optString(json, "brandingColor", null);
            if (color != null && !"null".equals(color)) {
                try {
                    event.setBrandingColor(Color.parseColor(color.startsWith("#") ? color : "#" + color));
                } catch (Exception e) {
                    // A colour Color.parseColor rejects is logged and the stored colour kept.
                    Timber.w("Unable to parse branding color: %s", color);
                }
            }
            String keywords = optString(json, "searchKeywords", null);
            // Keywords are lower-cased with the default locale; a blank value keeps the stored
            // ones.
            if (!isBlank(keywords)) event.setSearchKeywords(keywords.toLowerCase(Locale.getDefault()));
            event.setAuthentication(optString(json, "authentication", event.getAuthentication()));
            event.setAuthInstructions(optString(json, "authInstructions", event.getAuthInstructions()));
            event.setExternalAuthLoginUrl(optString(json, "externalAuthLoginURL", event.getExternalAuthLoginUrl()));
            event.setExternalAuthSuccessUrl(optString(json, "externalAuthSuccessURL", event.getExternalAuthSuccessUrl()));
            // has() guards keep a stored flag when the key is absent; optBoolean reads a value
            // that isn't a boolean as false.
            if (json.has("isActive")) event.setIsActive(json.optBoolean("isActive"));
            // The event's preview code comes from the eventCode key.
            event.setPreviewCode(optString(json, "eventCode", event.getPreviewCode()));
            if (json.has("isPreview")) event.setIsPreview(json.optBoolean("isPreview"));
            if (json.has("hasSocial")) event.setHasSocial(json.optBoolean("hasSocial"));
            // Each of the three social defaults reads false when its key is missing from
            // socialDefaults.
            JSONObject social = json.optJSONObject("socialDefaults");
            if (social != null) {
                event.setSocialDirectoryDefault(social.optBoolean("directoryOption"));
                event.setSocialMessagingDefault(social.optBoolean("messagingOption"));
                event.setSocialShowEmailDefault(social.optBoolean("showEmail"));
            }
            // true marks the event selected in the API, but false or absent never clears a stored
            // true; a null stored value becomes false.
            if (json.optBoolean("selectedByUser")) event.setIsSelectedInApi(true);
            else if (event.getIsSelectedInApi() == null) event.setIsSelectedInApi(false);
            event.setChildSessionsLabel(optString(json, "childSessionsLabel", event.getChildSessionsLabel()));
            event.setProfileAccessRoleId(optString(json, "profileAccessRoleID", event.getProfileAccessRoleId()));
            event.setLastUpdated(new Date());
            // insertOrReplace leaves the entity attached to the session, so the returned object is
            // the one later loads give back.
            eventDao.insertOrReplace(event);
            return event;
        } catch (Exception e) {
            Timber.e(e, "Unable to parse abbreviated event");
            return null;
        }
    }

    // =================================================================================================
    // Events
    // =================================================================================================

    /**
     * Fetches an event's details, then its changed items page by page (from lastVersion; catchUpFrom
     * and caughtUpThrough resume an interrupted catch-up), then reconciles the agenda. With isLoading
     * (EventLoaderActivity) it broadcasts RD_Palermo_EventLoaded — first with EventDetailsLoaded once
     * the details are in, last without it, or a failure with Reason LoginRequired / AuthFailed —
     * otherwise RD_Palermo_EventDetailsUpdated; and the per-area broadcasts. taskId, when given, is
     * reported to updateTaskFinished at the end.
     */
    public void fetchEventDetails(UUID taskId, Long eventId, Boolean isPreview, String previewCode, String lastVersion,
                                  boolean isLoading, Integer catchUpFrom, String caughtUpThrough) {
        // A null id still reports taskId, so a periodic update never waits on a task that can't
        // run.
        if (eventId == null) {
            updateTaskFinished(taskId);
            return;
        }
        // Checked and cleared on the calling thread before this event's task is queued, so the
        // catalog task sits ahead of it on the single worker and runs first.
        if (shouldUpdateOrgCatalogOnNextEventOpened) {
            shouldUpdateOrgCatalogOnNextEventOpened = false;
            fetchOrganizationCatalog(this, null);
        }
        worker.execute(() -> {
            boolean success = false;
            String reason = null;
            try {
                if (isOnline()) {
                    // The preview path needs both isPreview true and a non-blank code; isPreview
                    // true with a blank code fetches the event by id.
                    boolean preview = Boolean.TRUE.equals(isPreview) && !isBlank(previewCode);
                    String token = token();
                    NetworkResponse resp = preview
                            ? NetworkDelegate.INSTANCE.getPreviewEvent(this, token, previewCode, lastVersion, catchUpFrom, caughtUpThrough)
                            : NetworkDelegate.INSTANCE.getEvent(this, token, eventId, lastVersion, catchUpFrom, caughtUpThrough);
                    if (resp.getSuccess()) {
                        JSONObject detail = new JSONObject((String) resp.getData());
                        // The detail goes in as one transaction; an unreadable reply rolls it back
                        // and reaches the catch below.
                        daoSession.runInTx(() -> writeEventDetail(eventId, detail));
                        // Floorplans are downloaded after the transaction and outside it, one
                        // network read per file.
                        downloadFloorplans(eventId);
                        // Reloaded after the write so hasSocial is the value just stored.
                        Event event = daoSession.getEventDao().load(eventId);
                        // Social participation is pulled only when signed in and the event has
                        // social features.
                        if (token != null && event != null && Boolean.TRUE.equals(event.getHasSocial())) {
                            ESAccountManager.INSTANCE.pullSocialParticipationFromAPI(this, eventId);
                        }
                        // This first EventLoaded lets the loader move on with the details while
                        // the update pages are still coming.
                        if (isLoading) {
                            sendEventLoaded(eventId, true, true, null);
                        }
                        // Updates start from the lastVersion passed in; writeEventDetail never
                        // changes the stored lastVersion, since it is one of the skipped local
                        // properties.
                        success = fetchEventUpdates(eventId, preview, previewCode, token, lastVersion, catchUpFrom, caughtUpThrough);
                        // The agenda is reconciled only when every update page arrived and the
                        // user is signed in.
                        if (success && token != null) {
                            reconcileAgenda(eventId, token);
                        }
                        // The directory broadcast carries the result of the directory pull rather
                        // than the overall success.
                        if (success && event != null && Boolean.TRUE.equals(event.getHasSocial())) {
                            sendUpdateBroadcast(Constants.INTENT_FILTER_DIRECTORY, null, eventId,
                                    ESAccountManager.INSTANCE.pullEventDirectoryFromAPI(this, eventId, null).getSuccess());
                        }
                    } else if (resp.getStatusCode() == 401) {
                        reason = Constants.REASON_LOGINREQUIRED;
                    } else if (resp.getStatusCode() == 403) {
                        reason = Constants.INTENT_EXTRA_REASON_AUTHFAILED;
                    } else {
                        Timber.e("Event %d details failed (%d)", eventId, resp.getStatusCode());
                    }
                }
            } catch (Exception e) {
                Timber.e(e, "Failed to fetch details of event %d", eventId);
            }
            // The per-area broadcasts go out only after a full success, with one custom list
            // broadcast per list definition stored for the event.
            if (success) {
                sendUpdateBroadcast(Constants.INTENT_FILTER_SCHEDULE, null, eventId, true);
                sendUpdateBroadcast(Constants.INTENT_FILTER_SPEAKERS, null, eventId, true);
                sendUpdateBroadcast(Constants.INTENT_FILTER_EXHIBITORS, null, eventId, true);
                sendUpdateBroadcast(Constants.INTENT_FILTER_EVENT_ALERTS, null, eventId, true);
                for (CustomListDefinition d : daoSession.getCustomListDefinitionDao().queryBuilder()
                        .where(CustomListDefinitionDao.Properties.EventId.eq(eventId)).list()) {
                    sendUpdateBroadcast(Constants.INTENT_FILTER_CUSTOM_LIST.replace("[id]", d.getId()), null, eventId, true);
                }
            }
            // Callers get one final broadcast: EventLoaded without the details flag when loading,
            // EventDetailsUpdated otherwise.
            if (isLoading) {
                sendEventLoaded(eventId, success, false, reason);
            } else {
                sendUpdateBroadcast(Constants.INTENT_FILTER_EVENT_DETAILS, null, eventId, success);
            }
            // Reported last on every path, offline and failure included, after the broadcasts were
            // posted.
            updateTaskFinished(taskId);
        });
    }

    /**
     * EventID is put as a primitive long and Success always; the other two extras appear only when
     * set, so receivers should read them with defaults.
     */
    private void sendEventLoaded(long eventId, boolean success, boolean detailsLoaded, String reason) {
        Intent intent = new Intent(Constants.INTENT_FILTER_EVENT_LOADED);
        intent.putExtra(Constants.INTENT_EXTRA_EVENTID, eventId);
        intent.putExtra(Constants.INTENT_EXTRA_SUCCESS, success);
        if (detailsLoaded) {
            intent.putExtra(Constants.INTENT_EXTRA_EVENT_DETAILS_LOADED, true);
        }
        if (reason != null) {
            intent.putExtra(Constants.INTENT_EXTRA_REASON, reason);
        }
        mainThread.post(() -> sendBroadcast(intent));
    }

    /** The event detail: {"event", "eventTerminology", and lists that each replace the event's rows}. */
    private void writeEventDetail(long eventId, JSONObject json) {
        try {
            DaoSession s = daoSession;
            EventDao eventDao = s.getEventDao();
            JSONObject eventJson = json.getJSONObject("event");
            // Filling the id from eventId lets readRow load and merge into the stored event
            // instead of building a new one.
            if (!eventJson.has("id")) eventJson.put("id", eventId);
            Event event = readRow(eventDao, Event.class, eventJson, null, EVENT_LOCAL_PROPERTIES);
            // A first-seen event starts its catch-up at page 1.
            if (event.getCatchUpFrom() == null) event.setCatchUpFrom(1);
            event.setLastUpdated(new Date());
            eventDao.insertOrReplace(event);

            // Rows that leave out eventId, and have none stored, are given this event's id.
            Map<String, Object> owner = defaults("eventId", eventId);
            JSONObject terminology = json.optJSONObject("eventTerminology");
            if (terminology != null) {
                // Terminology is read with the same owner, so its eventId falls back to this event
                // as well.
                s.getEventTerminologyDao().insertOrReplace(readRow(s.getEventTerminologyDao(), EventTerminology.class, terminology, owner, NONE));
            }
            writeList(json, "navMenuItems", s.getNavMenuItemDao(), NavMenuItem.class, owner, where(NavMenuItemDao.Properties.EventId.eq(eventId)));
            // Ids of groups stored before the write are gathered first, so tags under a group the
            // reply drops fall inside the scope and are deleted.
            Set<Long> groupIds = new HashSet<>();
            for (TagGroup g : s.getTagGroupDao().queryBuilder().where(TagGroupDao.Properties.EventId.eq(eventId)).list()) groupIds.add(g.getId());
            List<TagGroup> groups = writeList(json, "tagGroups", s.getTagGroupDao(), TagGroup.class, owner, where(TagGroupDao.Properties.EventId.eq(eventId)));
            for (TagGroup g : groups) groupIds.add(g.getId());
            // For example, stored groups 1 and 2 and reply groups 2 and 3 give the scope GroupId
            // in {1, 2, 3}; with no groups at all the scope is null and tags are only added or
            // updated.
            writeList(json, "tags", s.getTagDao(), Tag.class, null, groupIds.isEmpty() ? null : where(TagDao.Properties.GroupId.in(groupIds)));
            // resetTags drops each written group's cached tag list, so the next read sees the tags
            // just stored.
            for (TagGroup g : groups) g.resetTags();
            writeList(json, "floorplans", s.getFloorplanDao(), Floorplan.class, owner, where(FloorplanDao.Properties.EventId.eq(eventId)));
            writeList(json, "information", s.getInformationDao(), Information.class, owner, where(InformationDao.Properties.EventId.eq(eventId)));
            writeList(json, "customListDefinitions", s.getCustomListDefinitionDao(), CustomListDefinition.class, owner,
                    where(CustomListDefinitionDao.Properties.EventId.eq(eventId)));
            writeList(json, "beacons", s.getBeaconDao(), Beacon.class, owner, where(BeaconDao.Properties.EventId.eq(eventId)));
            // New alerts are stored unseen; a stored alert keeps its seen flag because owner
            // values only fill properties that are still null.
            writeList(json, "alerts", s.getAlertDao(), Alert.class, unseen(eventId), where(AlertDao.Properties.EventId.eq(eventId)));
            writeList(json, "dashboardItems", s.getDashboardItemDao(), DashboardItem.class, owner, where(DashboardItemDao.Properties.EventId.eq(eventId)));
            // Item types have no owner and no scope: they are added or updated and never deleted
            // here.
            writeList(json, "eventItemTypes", s.getEventItemTypeDao(), EventItemType.class, null, null);
            // Only roles tied to this event are replaced; organization roles with no event are
            // left alone.
            writeList(json, "userRoles", s.getUserRoleDao(), UserRole.class, owner, where(UserRoleDao.Properties.EventId.eq(eventId)));
            // Drops the event's cached menu item and beacon lists, so the next read queries the
            // rows just written.
            event.resetNavMenuItems();
            event.resetBeacons();
        } catch (JSONException e) {
            throw new IllegalStateException("Unreadable event details", e);
        }
    }

    /**
     * Image and PDF floorplans are opened from a local copy (MapsFragment, ExhibitorDetailFragment share
     * filePath through the FileProvider): each new one is downloaded into files/floorplans.
     */
    private void downloadFloorplans(long eventId) {
        FloorplanDao dao = daoSession.getFloorplanDao();
        // Dynamic floorplans are skipped and have no local copy.
        for (Floorplan f : dao.queryBuilder().where(FloorplanDao.Properties.EventId.eq(eventId), FloorplanDao.Properties.Type.notEq("Dynamic")).list()) {
            // && binds tighter than ||: a blank URL is skipped, and so is a floorplan marked as
            // not needing a download whose file still exists; a null flag or a deleted file
            // downloads again.
            if (isBlank(f.getUrl()) || Boolean.FALSE.equals(f.getNeedToDownload()) && f.getFilePath() != null && new File(f.getFilePath()).exists()) {
                continue;
            }
            // For example, floorplan 7 at a URL ending in .pdf is stored as floorplans/7.pdf; a
            // URL with no extension gives a name ending in a dot.
            File file = new File(new File(getFilesDir(), "floorplans"), f.getId() + "." + MimeTypeMap.getFileExtensionFromUrl(f.getUrl()));
            try {
                // mkdirs returns false when the folder already exists, which is why its result is
                // not checked.
                file.getParentFile().mkdirs();
                // The cast needs an https URL; any other URL throws ClassCastException, which the
                // catch below logs and skips.
                HttpsURLConnection c = (HttpsURLConnection) new URL(f.getUrl()).openConnection();
                c.setSSLSocketFactory(new TLSSocketFactory());
                // try-with-resources closes both streams; getInputStream throws for an HTTP error
                // status, so only a readable body is copied.
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                }
                // Path and flag are stored only after a complete copy; an interrupted copy leaves
                // the flag unchanged, so the next pass downloads again.
                f.setFilePath(file.getAbsolutePath());
                f.setNeedToDownload(false);
                dao.update(f);
            } catch (Exception e) {
                Timber.e(e, "Failed to download floorplan %d", f.getId());
            }
        }
    }

    /** Pages through the event's updates; the catch-up position is kept on the event after each page. */
    private boolean fetchEventUpdates(long eventId, boolean preview, String previewCode, String token,
                                      String lastVersion, Integer catchUpFrom, String caughtUpThrough) throws JSONException {
        // A null or non-positive start means page 1: null and 0 give 1, 4 gives 4.
        int page = catchUpFrom == null || catchUpFrom < 1 ? 1 : catchUpFrom;
        String through = caughtUpThrough;
        // The first request has no next URL; later ones pass the nextPageUrl the previous page
        // returned.
        String nextUrl = null;
        EventDao eventDao = daoSession.getEventDao();
        // The loop ends only on a failed page or on a page with no nextPageUrl.
        while (true) {
            NetworkResponse resp = preview
                    ? NetworkDelegate.INSTANCE.getPreviewEventUpdates(this, token, previewCode, lastVersion, nextUrl, page, through)
                    : NetworkDelegate.INSTANCE.getUpdates(this, token, eventId, lastVersion, nextUrl, page, through);
            if (!resp.getSuccess()) {
                Timber.e("Event %d updates page %d failed (%d)", eventId, page, resp.getStatusCode());
                return false;
            }
            JSONObject updates = new JSONObject((String) resp.getData());
            // Each page is its own transaction, so pages already written stay when a later one
            // fails.
            daoSession.runInTx(() -> writeEventUpdates(eventId, updates));
            nextUrl = optString(updates, "nextPageUrl", null);
            // A page that leaves out caughtUpThrough keeps the previous value.
            through = optString(updates, "caughtUpThrough", through);
            Event event = eventDao.load(eventId);
            // On the last page the new version is stored and the catch-up position cleared, so the
            // next run starts fresh from that version.
            if (nextUrl == null) {
                if (event != null) {
                    event.setLastVersion(optString(updates, "lastVersion", lastVersion));
                    event.setCatchUpFrom(1);
                    event.setCaughtUpThrough(null);
                    eventDao.update(event);
                }
                return true;
            }
            // The next page is the page the reply names plus one: a reply saying 1 moves to 2, and
            // 2 is stored so an interrupted run resumes there.
            page = updates.optInt("catchUpFrom", page) + 1;
            if (event != null) {
                // lastVersion stays at the starting version while catching up, so a resumed run
                // asks for the same base the earlier pages used.
                event.setLastVersion(lastVersion);
                event.setCatchUpFrom(page);
                event.setCaughtUpThrough(through);
                eventDao.update(event);
            }
        }
    }

    /**
     * One page of updates: changed items under "sessions", "speakers", "exhibitors", "customListItems",
     * "handouts", each with all its link rows (which replace the item's local ones); an item that comes
     * with isActive false was removed and is deleted with its links.
     */
    private void writeEventUpdates(long eventId, JSONObject page) {
        // Items are written in a fixed order, each list with its own link tables; lists missing
        // from the page are skipped by writeItems.
        DaoSession s = daoSession;
        Map<String, Object> owner = defaults("eventId", eventId);
        owner.put("interestLevel", 0); // a new session, exhibitor or list item starts unselected (the toggles read 0 or 1)
        // A session's speakers, exhibitors and tags are link rows matched to it by sessionId.
        writeItems(page, "sessions", s.getSessionDao(), Session.class, owner,
                new Link("sessionSpeakers", s.getSessionSpeakerDao(), SessionSpeaker.class, SessionSpeakerDao.Properties.SessionId),
                new Link("sessionExhibitors", s.getSessionExhibitorDao(), SessionExhibitor.class, SessionExhibitorDao.Properties.SessionId),
                new Link("sessionTags", s.getSessionTagDao(), SessionTag.class, SessionTagDao.Properties.SessionId));
        // Speakers have only exhibitor links; handouts below have none.
        writeItems(page, "speakers", s.getSpeakerDao(), Speaker.class, owner,
                new Link("speakerExhibitors", s.getSpeakerExhibitorDao(), SpeakerExhibitor.class, SpeakerExhibitorDao.Properties.SpeakerId));
        writeItems(page, "exhibitors", s.getExhibitorDao(), Exhibitor.class, owner,
                new Link("exhibitorBooths", s.getExhibitorBoothDao(), ExhibitorBooth.class, ExhibitorBoothDao.Properties.ExhibitorId),
                new Link("exhibitorTags", s.getExhibitorTagDao(), ExhibitorTag.class, ExhibitorTagDao.Properties.ExhibitorId));
        writeItems(page, "customListItems", s.getCustomListItemDao(), CustomListItem.class, owner,
                new Link("customListItemTags", s.getCustomListItemTagDao(), CustomListItemTag.class, CustomListItemTagDao.Properties.CustomListItemId));
        writeItems(page, "handouts", s.getHandoutDao(), Handout.class, owner);
    }

    /** A table of rows that belong to an item (link rows), by the property naming the item. */
    private static final class Link {
        /**
         * The page key under which this kind of link row arrives.
         */
        final String list;
        final AbstractDao<?, ?> dao;
        final Class<?> type;
        /**
         * The link row's property naming its item; its name is also the JSON key writeItems
         * compares with the item's id.
         */
        final Property item;

        Link(String list, AbstractDao<?, ?> dao, Class<?> type, Property item) {
            this.list = list;
            this.dao = dao;
            this.type = type;
            this.item = item;
        }
    }

    /**
     * Items are handled one at a time: their links cleared, then the item deleted or stored, then
     * their new links written.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void writeItems(JSONObject page, String list, AbstractDao dao, Class<?> type, Map<String, Object> owner, Link... links) {
        // A page without this list leaves the table as it is.
        JSONArray items = page.optJSONArray(list);
        if (items == null) {
            return;
        }
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                // id is null when the key is missing or JSON null; such an item keeps no link rows
                // and can't be deleted by key.
                Long id = o.has("id") && !o.isNull("id") ? o.getLong("id") : null;
                if (id != null) {
                    // Every stored link row of the item is removed first, for updates and removals
                    // alike, so links the server dropped disappear.
                    for (Link link : links) {
                        link.dao.deleteInTx((List) link.dao.queryBuilder().where(link.item.eq(id)).list());
                    }
                }
                // isActive defaults to true; false deletes the item, whose links are already gone.
                if (!o.optBoolean("isActive", true)) {
                    if (id != null) dao.deleteByKey(id);
                    continue;
                }
                // readRow merges over the stored row, so the owner's interestLevel 0 only reaches
                // new items and those whose level is still null.
                Object entity = readRow(dao, type, o, owner, NONE);
                dao.insertOrReplace(entity);
                for (Link link : links) {
                    // The whole link array is scanned once per item, so a page with 50 sessions
                    // and 200 session tag rows makes 10,000 comparisons for that table.
                    JSONArray rows = page.optJSONArray(link.list);
                    for (int j = 0; rows != null && j < rows.length(); j++) {
                        JSONObject row = rows.getJSONObject(j);
                        // optLong reads a missing key as 0, so such a row is attached only to an
                        // item whose id is 0.
                        if (id != null && row.optLong(link.item.name) == id) {
                            ((AbstractDao) link.dao).insertOrReplace(readRow((AbstractDao) link.dao, link.type, row, owner, NONE));
                        }
                    }
                }
                // Drops the cached tag and booth lists, so readers query the link rows just
                // written.
                if (entity instanceof Session) {
                    ((Session) entity).resetTags();
                } else if (entity instanceof Exhibitor) {
                    ((Exhibitor) entity).resetBooths();
                    ((Exhibitor) entity).resetTags();
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Unreadable " + list + " in event updates", e);
        }
    }

    /** Fetches an event's announcements into Alert rows, then broadcasts RD_Palermo_AlertsUpdated. */
    public void fetchEventAnnouncements(Long eventId) {
        if (eventId == null) {
            return;
        }
        worker.execute(() -> {
            boolean success = false;
            try {
                // The event is loaded before the online check; its preview code is sent only when
                // the event is a preview.
                Event event = daoSession.getEventDao().load(eventId);
                if (isOnline()) {
                    String previewCode = event != null && Boolean.TRUE.equals(event.getIsPreview()) ? event.getPreviewCode() : null;
                    NetworkResponse resp = NetworkDelegate.INSTANCE.getEventAnnouncements(this, token(), eventId, previewCode);
                    if (resp.getSuccess()) {
                        JSONObject json = new JSONObject((String) resp.getData());
                        // The alerts replace the event's stored ones in one transaction; stored
                        // alerts keep their seen flag.
                        daoSession.runInTx(() -> writeList(json, "alerts", daoSession.getAlertDao(), Alert.class, unseen(eventId),
                                where(AlertDao.Properties.EventId.eq(eventId))));
                        success = true;
                    }
                }
            } catch (Exception e) {
                Timber.e(e, "Failed to fetch announcements of event %d", eventId);
            }
            // Sent on every path with the outcome, so a screen waiting on it always hears back.
            sendUpdateBroadcast(Constants.INTENT_FILTER_EVENT_ALERTS, null, eventId, success);
        });
    }

    /** ESAccountManager.getMessagesForEvent, then RD_Palermo_Messages with EventID. */
    public void fetchEventMessages(Context context, Long eventId) {
        if (eventId == null) {
            return;
        }
        // The application context is passed on, so the task does not hold an activity after it
        // closes.
        final Context ctx = context != null ? context.getApplicationContext() : this;
        worker.execute(() -> {
            boolean success = false;
            try {
                success = ESAccountManager.INSTANCE.getMessagesForEvent(ctx, eventId).getSuccess();
            } catch (Exception e) {
                Timber.e(e, "Failed to fetch messages of event %d", eventId);
            }
            // The broadcast carries EventID only; fetchOrgMessages sends the same action with
            // TenantID only.
            sendUpdateBroadcast(Constants.INTENT_FILTER_MESSAGES, null, eventId, success);
        });
    }

    /** ESAccountManager.getMessagesForOrganization, then RD_Palermo_Messages with TenantID. */
    public void fetchOrgMessages(Context context, Long orgId) {
        if (orgId == null) {
            return;
        }
        final Context ctx = context != null ? context.getApplicationContext() : this;
        worker.execute(() -> {
            boolean success = false;
            try {
                success = ESAccountManager.INSTANCE.getMessagesForOrganization(ctx, orgId).getSuccess();
            } catch (Exception e) {
                Timber.e(e, "Failed to fetch messages of organization %d", orgId);
            }
            sendUpdateBroadcast(Constants.INTENT_FILTER_MESSAGES, orgId, null, success);
        });
    }

    /** Fetches the message of a detected beacon into a BeaconMessage row (EventBaseActivity shows it). */
    public void fetchBeaconMessage(Long eventId, String uuid, Integer major, Integer minor) {
        // Both an event id and a uuid are needed; major and minor may be null and are passed as
        // they are.
        if (eventId == null || uuid == null) {
            return;
        }
        worker.execute(() -> {
            boolean success = false;
            try {
                if (isOnline()) {
                    NetworkResponse resp = NetworkDelegate.INSTANCE.getBeaconMessage(this, token(), eventId, uuid, major, minor);
                    if (resp.getSuccess()) {
                        // The message takes the event id from the owner map when the reply leaves
                        // it out.
                        BeaconMessage message = readRow(daoSession.getBeaconMessageDao(), BeaconMessage.class,
                                new JSONObject((String) resp.getData()), defaults("eventId", eventId), NONE);
                        daoSession.getBeaconMessageDao().insertOrReplace(message);
                        success = true;
                    }
                }
            } catch (Exception e) {
                Timber.e(e, "Failed to fetch the beacon message");
            }
            // Sent on every path, with success false when offline or on failure.
            sendUpdateBroadcast(Constants.INTENT_FILTER_BEACON_MESSAGE_RECEIVED, null, eventId, success);
        });
    }

    // =================================================================================================
    // Agenda
    // =================================================================================================

    /**
     * Sends what changed here (queued requests, then sessions and appointments still marked modified)
     * and takes the server's agenda: POST /Agenda/{eventId} with no body returns every selection and
     * appointment of the account in the event. Skipped while changes still wait, so none is overwritten.
     * (NetworkDelegate.reconcileAgenda writes a body without doOutput, which the platform refuses:
     * changes go through the calls that use doPost.)
     */
    private void reconcileAgenda(long eventId, String token) {
        try {
            // Queued changes go first, oldest first, so they reach the server before the modified
            // rows are sent again.
            replayQueuedRequests(token);
            SessionDao sessionDao = daoSession.getSessionDao();
            AppointmentDao appointmentDao = daoSession.getAppointmentDao();
            // A session still marked modified is sent again; afterSent clears its mark on success,
            // and a failure leaves it for the check below.
            for (Session session : sessionDao.queryBuilder()
                    .where(SessionDao.Properties.EventId.eq(eventId), SessionDao.Properties.IsModified.eq(true)).list()) {
                String body = selectionJson(session.getId(), eventId, session.getInterestLevel()).toString();
                NetworkResponse resp = NetworkDelegate.INSTANCE.updateAgendaItem(this, token, body);
                // The URL is built only so afterSent recognises a selection and clears the
                // session's mark.
                if (resp.getSuccess()) afterSent(getString(R.string.API_ROOT) + "/AgendaSelections", "post", body, resp);
            }
            for (Appointment a : appointmentDao.queryBuilder()
                    .where(AppointmentDao.Properties.EventId.eq(eventId), AppointmentDao.Properties.IsModified.eq(true)).list()) {
                String url = getString(R.string.API_ROOT) + "/Appointments";
                // An inactive appointment is deleted by its client identifier, which must parse as
                // a UUID; any other is created or updated from its fields.
                NetworkResponse resp = Boolean.FALSE.equals(a.getIsActive())
                        ? NetworkDelegate.INSTANCE.deleteAppointment(this, token, UUID.fromString(a.getClientIdentifier()))
                        : NetworkDelegate.INSTANCE.createOrUpdateAppointment(this, token, appointmentJson(a).toString());
                if (resp.getSuccess()) afterSent(url, "post", null, resp);
            }
            // While any queued request or modified session remains, the server's agenda is not
            // taken; modified appointments are left out of this check because
            // writeServerAppointment keeps them anyway.
            if (daoSession.getQueuedRequestDao().count() > 0
                    || sessionDao.queryBuilder().where(SessionDao.Properties.EventId.eq(eventId), SessionDao.Properties.IsModified.eq(true)).count() > 0) {
                return;
            }

            // An empty body asks for the account's whole agenda in the event.
            NetworkResponse resp = NetworkDelegate.INSTANCE.reconcileAgenda(this, eventId, token, "");
            if (!resp.getSuccess()) {
                Timber.e("Agenda of event %d was not reconciled (%d)", eventId, resp.getStatusCode());
                return;
            }
            AgendaResponse agenda = (AgendaResponse) resp.getData();
            // Errors in the agenda are only logged; the selections and appointments it holds are
            // still applied.
            for (String error : agenda.getErrors()) Timber.w("Agenda: %s", error);
            // One transaction for every selection and appointment, so a failure applies none of
            // them.
            daoSession.runInTx(() -> {
                for (AgendaItem item : agenda.getSelections()) {
                    applyInterestLevel(item.getAgendaItemId(), item.getInterestLevel());
                }
                for (Appointment a : agenda.getAppointments()) {
                    // The event id is set before writing, so each stored appointment belongs to
                    // this event.
                    a.setEventId(eventId);
                    writeServerAppointment(a);
                }
            });
        } catch (Exception e) {
            Timber.e(e, "Failed to reconcile the agenda of event %d", eventId);
        }
    }

    /** The server's interest in an item, unless a change made here still waits to be sent. */
    private void applyInterestLevel(Long itemId, Integer level) {
        if (itemId == null) {
            return;
        }
        // The id is tried as a session, then an exhibitor, then a custom list item; the first
        // table holding it takes the level.
        Session session = daoSession.getSessionDao().load(itemId);
        if (session != null) {
            // Only sessions keep a level changed here and not yet sent; exhibitors and list items
            // always take the server's level.
            if (!Boolean.TRUE.equals(session.getIsModified())) {
                session.setInterestLevel(level);
                daoSession.getSessionDao().update(session);
            }
            return;
        }
        Exhibitor exhibitor = daoSession.getExhibitorDao().load(itemId);
        if (exhibitor != null) {
            exhibitor.setInterestLevel(level);
            daoSession.getExhibitorDao().update(exhibitor);
            return;
        }
        CustomListItem item = daoSession.getCustomListItemDao().load(itemId);
        if (item != null) {
            item.setInterestLevel(level);
            daoSession.getCustomListItemDao().update(item);
        }
    }

    /** Stores an appointment as the server has it, over the local one with the same client identifier. */
    private void writeServerAppointment(Appointment server) {
        AppointmentDao dao = daoSession.getAppointmentDao();
        Appointment local = null;
        // Every appointment with a client identifier is scanned and compared without regard to
        // case, since the same identifier may come back in a different case.
        for (Appointment a : dao.queryBuilder().where(AppointmentDao.Properties.ClientIdentifier.isNotNull()).list()) {
            if (a.getClientIdentifier().equalsIgnoreCase(server.getClientIdentifier())) {
                local = a;
                break;
            }
        }
        // An appointment unknown here is inserted as the server has it, not modified.
        if (local == null) {
            server.setIsModified(false);
            dao.insert(server);
            return;
        }
        if (Boolean.TRUE.equals(local.getIsModified())) {
            // A change made here that the server has not taken yet stays.
            return;
        }
        // The server's fields are copied onto the local row, which keeps its own primary key and
        // client identifier.
        local.setApiId(server.getApiId());
        local.setName(server.getName());
        local.setAboutContent(server.getAboutContent());
        local.setLocation(server.getLocation());
        local.setStartTime(server.getStartTime());
        local.setEndTime(server.getEndTime());
        local.setVersion(server.getVersion());
        local.setIsActive(server.getIsActive());
        local.setIsReadOnly(server.getIsReadOnly());
        local.setLastModified(server.getLastModified());
        local.setIsModified(false);
        dao.update(local);
    }

    /**
     * For example item 55, event 9 and a null level give agendaItemID 55, interestLevel 0 and
     * eventID 9; a null event leaves eventID out.
     */
    private static JSONObject selectionJson(Long itemId, Long eventId, Integer interestLevel) throws JSONException {
        JSONObject o = new JSONObject().put("agendaItemID", itemId).put("interestLevel", interestLevel == null ? 0 : interestLevel);
        if (eventId != null) o.put("eventID", eventId);
        return o;
    }

    /**
     * Times are written in UTC; put with a null value removes the key, so a missing time or name
     * is left out of the body; isActive is true unless explicitly false.
     */
    private static JSONObject appointmentJson(Appointment a) throws JSONException {
        SimpleDateFormat iso = utcFormat(Constants.UTC_DATE_FORMAT);
        return new JSONObject()
                .put("clientIdentifier", a.getClientIdentifier())
                .put("eventID", a.getEventId())
                .put("name", a.getName())
                .put("aboutContent", a.getAboutContent())
                .put("location", a.getLocation())
                .put("startTime", a.getStartTime() == null ? null : iso.format(a.getStartTime()))
                .put("endTime", a.getEndTime() == null ? null : iso.format(a.getEndTime()))
                .put("isActive", !Boolean.FALSE.equals(a.getIsActive()));
    }

    // =================================================================================================
    // Local changes: write the row, broadcast, send to the server (or queue it)
    // =================================================================================================

    public void updateSessionFlag(Long sessionId, Long eventId, Integer interestLevel) {
        // The row is written and broadcast before sending, so the screen updates at once and the
        // server follows on the worker.
        Session session = sessionId == null ? null : daoSession.getSessionDao().load(sessionId);
        if (session == null) {
            Timber.e("Session %s not found", sessionId);
            return;
        }
        writeSessionFlag(session, interestLevel);
        sendUpdateBroadcast(Constants.INTENT_FILTER_SCHEDULE, null, eventId, true);
        sendSelections(Collections.singletonList(sessionId), eventId, interestLevel);
    }

    /** The children of parentSessionId the caller passes (already filtered by role) get the level. */
    public void bulkUpdateSessionFlags(List<Session> sessions, Long parentSessionId, Long eventId, Integer interestLevel) {
        // Each session is written separately, then one schedule broadcast covers them all, and one
        // request per session follows.
        if (sessions == null || sessions.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (Session session : sessions) {
            writeSessionFlag(session, interestLevel);
            ids.add(session.getId());
        }
        // parentSessionId only appears in this log line.
        Timber.v("Set interest level %s on %d sessions under %s", interestLevel, ids.size(), parentSessionId);
        sendUpdateBroadcast(Constants.INTENT_FILTER_SCHEDULE, null, eventId, true);
        sendSelections(ids, eventId, interestLevel);
    }

    /**
     * isModified keeps reconcileAgenda from overwriting the level until afterSent confirms it.
     */
    private void writeSessionFlag(Session session, Integer interestLevel) {
        session.setInterestLevel(interestLevel);
        session.setIsModified(true);
        session.setLastModified(new Date());
        daoSession.getSessionDao().update(session);
    }

    /**
     * Exhibitors are not marked modified, so until the selection is sent a reconcile can replace
     * this level with the server's.
     */
    public void updateExhibitorFlag(Long exhibitorId, Long eventId, Integer interestLevel) {
        Exhibitor exhibitor = exhibitorId == null ? null : daoSession.getExhibitorDao().load(exhibitorId);
        if (exhibitor == null) {
            Timber.e("Exhibitor %s not found", exhibitorId);
            return;
        }
        exhibitor.setInterestLevel(interestLevel);
        daoSession.getExhibitorDao().update(exhibitor);
        sendUpdateBroadcast(Constants.INTENT_FILTER_EXHIBITORS, null, eventId, true);
        sendSelections(Collections.singletonList(exhibitorId), eventId, interestLevel);
    }

    public void updateCustomItemFlag(Long itemId, Long eventId, Integer interestLevel) {
        CustomListItem item = itemId == null ? null : daoSession.getCustomListItemDao().load(itemId);
        if (item == null) {
            Timber.e("Custom list item %s not found", itemId);
            return;
        }
        item.setInterestLevel(interestLevel);
        daoSession.getCustomListItemDao().update(item);
        // Only an item in a list gets a broadcast, carrying its tenant id alongside the event id.
        if (item.getListDefinitionId() != null) {
            sendUpdateBroadcast(Constants.INTENT_FILTER_CUSTOM_LIST.replace("[id]", item.getListDefinitionId()), item.getTenantId(), eventId, true);
        }
        // Selections are kept per event; an organization's own list items stay on this device.
        if (eventId != null) {
            sendSelections(Collections.singletonList(itemId), eventId, interestLevel);
        }
    }

    /** Stores the appointment (a null id makes a new row), broadcasts, then sends it to the server. */
    public void addOrUpdateAppointment(Appointment appointment) {
        if (appointment == null) {
            return;
        }
        if (appointment.getClientIdentifier() == null) {
            // A random UUID text, which deleteAppointment later parses back with UUID.fromString.
            appointment.setClientIdentifier(UUID.randomUUID().toString());
        }
        appointment.setIsModified(true);
        appointment.setLastModified(new Date());
        daoSession.getAppointmentDao().insertOrReplace(appointment);
        sendUpdateBroadcast(Constants.INTENT_FILTER_SCHEDULE, null, appointment.getEventId(), true);
        try {
            // A body that can't be built is logged; the row stays marked modified, so
            // reconcileAgenda sends it later.
            send(getString(R.string.API_ROOT) + "/Appointments", "post", appointmentJson(appointment).toString());
        } catch (JSONException e) {
            Timber.e(e, "Unable to build the appointment request");
        }
    }

    /** Marks the appointment inactive (the row stays), broadcasts, then deletes it on the server. */
    public void deactivateAppointment(Appointment appointment) {
        if (appointment == null) {
            return;
        }
        // The row stays with isActive false, so the schedule hides it while the delete is pending.
        appointment.setIsActive(false);
        appointment.setIsModified(true);
        appointment.setLastModified(new Date());
        daoSession.getAppointmentDao().insertOrReplace(appointment);
        sendUpdateBroadcast(Constants.INTENT_FILTER_SCHEDULE, null, appointment.getEventId(), true);
        // Without a client identifier there is nothing to delete on the server; the row stays
        // marked modified.
        if (appointment.getClientIdentifier() != null) {
            // send reads the identifier back from the text after the last slash.
            send(getString(R.string.API_ROOT) + "/Appointments/" + appointment.getClientIdentifier(), "delete", null);
        }
    }

    /** Read state of an event announcement; kept on this device. */
    public void updateAlertFlag(Long alertId, Boolean seen) {
        // A missing row is ignored silently and no broadcast is sent.
        Alert alert = alertId == null ? null : daoSession.getAlertDao().load(alertId);
        if (alert != null) {
            alert.setSeen(seen);
            daoSession.getAlertDao().update(alert);
        }
    }

    /** Read state of a beacon message; kept on this device. */
    public void updateBeaconMessageFlag(Long beaconMessageId, Boolean isRead) {
        // A missing message is ignored and no broadcast is sent.
        BeaconMessage message = beaconMessageId == null ? null : daoSession.getBeaconMessageDao().load(beaconMessageId);
        if (message != null) {
            message.setIsRead(isRead);
            daoSession.getBeaconMessageDao().update(message);
        }
    }

    /** Read state of an organization announcement; kept on this device (the API has no call for it). */
    public void updateTenantAlertFlag(Long alertId, Boolean seen) {
        // A missing announcement is ignored and no broadcast is sent.
        TenantAlert alert = alertId == null ? null : daoSession.getTenantAlertDao().load(alertId);
        if (alert != null) {
            alert.setSeen(seen);
            daoSession.getTenantAlertDao().update(alert);
        }
    }

    /** One POST /AgendaSelections per item. */
    private void sendSelections(List<Long> itemIds, Long eventId, Integer interestLevel) {
        // Each item becomes its own send, so each runs as a separate worker task and may be queued
        // on its own.
        String url = getString(R.string.API_ROOT) + "/AgendaSelections";
        for (Long id : itemIds) {
            try {
                send(url, "post", selectionJson(id, eventId, interestLevel).toString());
            } catch (JSONException e) {
                Timber.e(e, "Unable to build the selection request");
            }
        }
    }

    /**
     * Sends a change through its NetworkDelegate call, on the worker. Offline, after a failure that
     * may pass (no connection, 401, 5xx) or while earlier changes wait, it becomes a QueuedRequest,
     * replayed in order by handlePeriodicUpdateJob (and before an agenda reconcile). Signed out, the
     * change stays on this device.
     */
    private void send(String url, String method, String body) {
        // Checked on the caller's thread, before anything is queued on the worker.
        if (!ESAccountManager.INSTANCE.isLoggedIn(this)) {
            return;
        }
        worker.execute(() -> {
            try {
                // Offline, or signed out since the check above, the token is null and the change
                // is queued.
                String token = isOnline() ? token() : null;
                boolean queueEmpty = daoSession.getQueuedRequestDao().count() == 0;
                // While older changes wait, this one joins the end of the queue so the server gets
                // them in order; when online the queue is then replayed.
                if (token == null || !queueEmpty) {
                    queue(url, method, body);
                    if (token != null) replayQueuedRequests(token);
                    return;
                }
                NetworkResponse resp;
                // The delete URL ends with the client identifier; text there that isn't a UUID
                // throws, and the change is logged and dropped.
                if ("delete".equals(method)) {
                    resp = NetworkDelegate.INSTANCE.deleteAppointment(this, token, UUID.fromString(url.substring(url.lastIndexOf('/') + 1)));
                } else if (url.endsWith("/Appointments")) {
                    resp = NetworkDelegate.INSTANCE.createOrUpdateAppointment(this, token, body);
                } else {
                    resp = NetworkDelegate.INSTANCE.updateAgendaItem(this, token, body);
                }
                if (resp.getSuccess()) {
                    afterSent(url, method, body, resp);
                } else if (mayPass(resp.getStatusCode())) {
                    queue(url, method, body);
                } else {
                    Timber.e("Server refused %s %s (%d)", method, url, resp.getStatusCode());
                }
            } catch (Exception e) {
                Timber.e(e, "Failed to send %s %s", method, url);
            }
        });
    }

    /**
     * Negative codes stand for no response; for example 401 and 503 may pass and are queued, while
     * 404 is refused for good.
     */
    private static boolean mayPass(int statusCode) {
        return statusCode < 0 || statusCode == 401 || statusCode >= 500;
    }

    private void queue(String url, String method, String body) {
        // A null id lets the database number the row, and replay orders by that id, so requests go
        // out in the order they were queued.
        daoSession.getQueuedRequestDao().insert(new QueuedRequest(null, url, method, body));
        Timber.v("Queued %s %s", method, url);
    }

    /** Replays queued requests oldest first; stops at the first that still fails for a passing reason. */
    private void replayQueuedRequests(String token) {
        QueuedRequestDao dao = daoSession.getQueuedRequestDao();
        // Oldest first by id, so a later change never overtakes an earlier one.
        for (QueuedRequest request : dao.queryBuilder().orderAsc(QueuedRequestDao.Properties.Id).list()) {
            NetworkResponse resp = NetworkDelegate.INSTANCE.doQueuedRequest(this, token, request);
            if (resp.getSuccess()) {
                afterSent(request.getUrl(), request.getRequestMethod(), request.getRequestBody(), resp);
            } else if (mayPass(resp.getStatusCode())) {
                // The first failure that may pass stops the replay, leaving it and every later
                // request queued in order.
                return;
            } else {
                Timber.e("Dropping queued %s %s (%d)", request.getRequestMethod(), request.getUrl(), resp.getStatusCode());
                // A refused request is removed so it can't block the requests behind it.
                dao.delete(request);
            }
        }
    }

    /** What the server confirmed: a session's selection is no longer pending; an appointment takes its reply. */
    private void afterSent(String url, String method, String body, NetworkResponse resp) {
        try {
            // A confirmed selection clears the mark on the session with that id; exhibitor and
            // list item ids only match when a session shares the id.
            if (url.endsWith("/AgendaSelections") && body != null) {
                Session session = daoSession.getSessionDao().load(new JSONObject(body).optLong("agendaItemID"));
                if (session != null && Boolean.TRUE.equals(session.getIsModified())) {
                    session.setIsModified(false);
                    daoSession.getSessionDao().update(session);
                }
            } else if (url.contains("/Appointments") && resp.getData() instanceof String && !isBlank((String) resp.getData())) {
                JSONObject reply = new JSONObject((String) resp.getData());
                AppointmentDao dao = daoSession.getAppointmentDao();
                for (Appointment a : dao.queryBuilder().where(AppointmentDao.Properties.ClientIdentifier.isNotNull()).list()) {
                    if (a.getClientIdentifier().equalsIgnoreCase(reply.optString("clientIdentifier"))) {
                        if (reply.has("appointmentID")) a.setApiId(reply.getLong("appointmentID"));
                        a.setVersion(optString(reply, "version", a.getVersion()));
                        a.setIsModified(false);
                        dao.update(a);
                    }
                }
            }
        } catch (Exception e) {
            // When the reply can't be applied the rows stay modified, so reconcileAgenda sends
            // them again.
            Timber.e(e, "Unable to apply the reply to %s %s", method, url);
        }
    }

    // =================================================================================================
    // Infrastructure
    // =================================================================================================

    /** Broadcasts action with TenantID / EventID (left out when null: receivers read 0) and Success, from the main thread. */
    public void sendUpdateBroadcast(String action, Long tenantId, Long eventId, boolean success) {
        // Ids are put as primitive longs, which is how receivers read them.
        Intent intent = new Intent(action);
        if (tenantId != null) {
            intent.putExtra(Constants.INTENT_EXTRA_TENANTID, tenantId.longValue());
        }
        if (eventId != null) {
            intent.putExtra(Constants.INTENT_EXTRA_EVENTID, eventId.longValue());
        }
        intent.putExtra(Constants.INTENT_EXTRA_SUCCESS, success);
        // Posted to the main looper even when called there, so the broadcast leaves after the
        // current message.
        mainThread.post(() -> sendBroadcast(intent));
    }

    /** A task started by handlePeriodicUpdateJob ended; the job is reported done after the last one. */
    public void updateTaskFinished(UUID taskId) {
        // A null task id means the call was not part of a periodic update.
        if (taskId == null) {
            return;
        }
        JobParameters params;
        JobServiceCallback callback;
        synchronized (periodicTasks) {
            // An unknown id, such as one from an earlier run the current run cleared, is ignored;
            // with ids still waiting it only removes its own.
            if (!periodicTasks.remove(taskId) || !periodicTasks.isEmpty()) {
                return;
            }
            // The last task takes the parameters and callback and clears them under the lock, so
            // the job is reported done at most once.
            params = periodicParams;
            callback = periodicCallback;
            periodicParams = null;
            periodicCallback = null;
        }
        Timber.d("Periodic update finished");
        // The callback runs outside the lock; for example, with four tasks only the fourth to
        // finish reaches this line.
        if (callback != null && params != null) {
            callback.onSuccess(params);
        }
    }

    /**
     * The periodic refresh: replays queued requests, then refreshes the profile, the messages and the
     * selected events, and reports to the callback once every task has finished.
     */
    public void handlePeriodicUpdateJob(JobParameters params, JobServiceCallback callback) {
        // On the worker, so the fetchEventDetails tasks it queues run only after this task
        // returns.
        worker.execute(() -> {
            if (!isOnline()) {
                // Offline, the job fails at once, and only when the system gave parameters.
                if (params != null) callback.onFailure(params);
                return;
            }
            List<UUID> tasks = new ArrayList<>();
            List<Event> events = new ArrayList<>();
            try {
                String token = token();
                if (token != null) {
                    // Queued changes are replayed before anything is fetched, so a fresh agenda
                    // never overwrites them.
                    replayQueuedRequests(token);
                }
                events = daoSession.getEventDao().queryBuilder().where(EventDao.Properties.IsSelected.eq(true)).list();
                // For example, three selected events while signed in give five task ids; signed
                // out, three.
                int count = events.size() + (token != null ? 2 : 0);
                for (int i = 0; i < count; i++) tasks.add(UUID.randomUUID());
                // The ids are registered before any task starts, so a task that finishes quickly
                // finds its id; clear drops the ids of a previous run.
                synchronized (periodicTasks) {
                    periodicTasks.clear();
                    periodicTasks.addAll(tasks);
                    periodicParams = params;
                    periodicCallback = callback;
                }
                // With no selected events and no account there is nothing to wait for, and success
                // is reported at once.
                if (tasks.isEmpty()) {
                    if (params != null) callback.onSuccess(params);
                    return;
                }
                int next = 0;
                if (token != null) {
                    // The profile and message refreshes receive the first two ids.
                    ESAccountManager.INSTANCE.updateProfile(this, tasks.get(next++));
                    ESAccountManager.INSTANCE.fetchAllMessages(this, tasks.get(next++));
                }
                // Each selected event refreshes without the loader broadcasts and resumes from its
                // stored version and catch-up position.
                for (Event event : events) {
                    fetchEventDetails(tasks.get(next++), event.getId(), event.getIsPreview(), event.getPreviewCode(),
                            event.getLastVersion(), false, event.getCatchUpFrom(), event.getCaughtUpThrough());
                }
            } catch (Exception e) {
                // On failure the waiting state is cleared before reporting, so tasks still running
                // find no ids and report nothing more.
                Timber.e(e, "Periodic update failed");
                synchronized (periodicTasks) {
                    periodicTasks.clear();
                    periodicParams = null;
                    periodicCallback = null;
                }
                if (params != null) callback.onFailure(params);
            }
        });
    }

    /**
     * Works out the push targeting of this user: the named user (account id) and a tag per selected
     * event and organization whose push preferences allow announcements / private messages; they
     * are logged.
     */
    public void updateUAProperties(Context context) {
        try {
            Context ctx = context != null ? context : this;
            // A sorted set, so the logged tags keep a stable order and never repeat.
            Set<String> tags = new TreeSet<>();
            for (Event event : daoSession.getEventDao().queryBuilder().where(EventDao.Properties.IsSelected.eq(true)).list()) {
                EventPushPreferences prefs = daoSession.getEventPushPreferencesDao().load(event.getId());
                // A missing preferences row allows both: event 9 without one gives
                // event-9-announcements and event-9-messages.
                if (prefs == null || !Boolean.FALSE.equals(prefs.getAnnouncements())) tags.add("event-" + event.getId() + "-announcements");
                if (prefs == null || !Boolean.FALSE.equals(prefs.getPrivateMessages())) tags.add("event-" + event.getId() + "-messages");
            }
            // Only organizations still active in the selected list get tags.
            for (SelectedTenant selected : daoSession.getSelectedTenantDao().queryBuilder().where(SelectedTenantDao.Properties.IsActive.eq(true)).list()) {
                TenantPushPreferences prefs = daoSession.getTenantPushPreferencesDao().load(selected.getTenantId());
                if (prefs == null || !Boolean.FALSE.equals(prefs.getAnnouncements())) tags.add("org-" + selected.getTenantId() + "-announcements");
                if (prefs == null || !Boolean.FALSE.equals(prefs.getPrivateMessages())) tags.add("org-" + selected.getTenantId() + "-messages");
            }
            String namedUser = null;
            // The named user is the account id, and stays null when signed out or without account
            // info.
            if (ESAccountManager.INSTANCE.isLoggedIn(ctx)) {
                ESAccountInfo info = ESAccountManager.INSTANCE.getAccountInfo(ctx);
                namedUser = info == null ? null : info.getId();
            }
            Timber.d("Push properties: named user %s, tags %s", namedUser, tags);
        } catch (Exception e) {
            Timber.e(e, "Unable to update push properties");
        }
    }

    /** Drops and re-creates every table, with a new session; the selections and caches are cleared. */
    public synchronized void resetDatabase() {
        // Drops tables only if they exist, then creates them all anew.
        DaoMaster.dropAllTables(database, true);
        DaoMaster.createAllTables(database, false);
        // A new session discards every entity the old one had cached, so rows loaded before the
        // reset are no longer attached.
        daoSession = new DaoMaster(database).newSession();
        selectedEvent = null;
        selectedOrg = null;
        appTipsCache.clear();
    }

    public boolean deviceSupportsBeacons() {
        // Bluetooth LE came with API 18 (JELLY_BEAN_MR2), and the device must also report the
        // feature.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** Whether the platform offers TLSv1.2, which TLSSocketFactory requires; recheck after a security-provider update. */
    public boolean deviceSupportsRequiredTLSVersions(boolean recheck) {
        // The platform is asked only on the first call or when recheck is set; a failed query is
        // stored as false.
        if (tlsSupported == null || recheck) {
            boolean supported = false;
            try {
                supported = Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getProtocols()).contains("TLSv1.2");
            } catch (Exception e) {
                Timber.e(e, "Unable to read the supported TLS versions");
            }
            tlsSupported = supported;
        }
        return tlsSupported;
    }

    // =================================================================================================
    // Helpers
    // =================================================================================================

    /** The session's access token (refreshed if stale), or null when signed out. */
    private String token() {
        // Signed out, null is returned without asking the account manager for a token.
        if (!ESAccountManager.INSTANCE.isLoggedIn(this)) {
            return null;
        }
        ESAuthToken token = ESAccountManager.INSTANCE.getToken(this, false);
        return token == null ? null : token.getToken();
    }

    /**
     * Lets callers pass one or more conditions as one array, which writeRows splits again for the
     * query builder.
     */
    private static WhereCondition[] where(WhereCondition... conditions) {
        return conditions;
    }

    /**
     * A mutable HashMap, so callers such as unseen and writeEventUpdates can add more defaults.
     */
    private static Map<String, Object> defaults(String property, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(property, value);
        return map;
    }

    /** Owner values of an event announcement: a new one is not seen yet (the unread counts ask for seen = false). */
    private static Map<String, Object> unseen(long eventId) {
        Map<String, Object> map = defaults("eventId", eventId);
        map.put("seen", false);
        return map;
    }

    /**
     * Deletes, in one call, each row whose primary key is not in keep; rows whose key is kept are
     * left for the insert that follows.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deleteMissing(AbstractDao dao, List<?> rows, Set<Object> keep) {
        List<Object> gone = new ArrayList<>();
        for (Object row : rows) {
            if (!keep.contains(keyOf(dao, row))) gone.add(row);
        }
        if (!gone.isEmpty()) dao.deleteInTx(gone);
    }

    /** The array json[list] read with readRow; it replaces the rows matching scope (null scope: rows are only added or updated). */
    private <T> List<T> writeList(JSONObject json, String list, AbstractDao<T, ?> dao, Class<T> type, Map<String, Object> owner, WhereCondition[] scope) {
        // A missing key returns an empty list and deletes nothing, whereas an empty array with a
        // scope deletes every row the scope selects.
        JSONArray rows = json.optJSONArray(list);
        if (rows == null) {
            return new ArrayList<>();
        }
        return writeRows(dao, type, rows, owner, scope);
    }

    /**
     * All rows are read before anything is deleted or written, so an unreadable row throws before
     * any change.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> List<T> writeRows(AbstractDao<T, ?> dao, Class<T> type, JSONArray rows, Map<String, Object> owner, WhereCondition[] scope) {
        List<T> written = new ArrayList<>();
        try {
            for (int i = 0; i < rows.length(); i++) {
                written.add(readRow(dao, type, rows.getJSONObject(i), owner, NONE));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Unreadable " + type.getSimpleName() + " rows", e);
        }
        // For example, stored menu items 1, 2 and 3 and a reply with 2, 3 and 4 delete 1, replace
        // 2 and 3, and insert 4.
        if (scope != null) {
            QueryBuilder qb = dao.queryBuilder();
            // QueryBuilder.where takes the first condition separately from the rest, hence the
            // split for two or more.
            if (scope.length == 1) qb.where(scope[0]);
            else qb.where(scope[0], Arrays.copyOfRange(scope, 1, scope.length));
            Set<Object> keep = new HashSet<>();
            for (T row : written) keep.add(keyOf(dao, row));
            // Rows read without a key count as new rows, so the null key is kept out of the set.
            keep.remove(null);
            deleteMissing(dao, qb.list(), keep);
        }
        ((AbstractDao) dao).insertOrReplaceInTx(written);
        return written;
    }

    // ---- JSON → entity by greenDAO property name: AbstractDao.getProperties() gives each property's name and type.

    private static final Map<String, Method> ACCESSORS = new ConcurrentHashMap<>();

    /**
     * Methods are cached per class, direction and property; for example property previewCode on
     * Tenant resolves to setPreviewCode with the property's declared type, so the setter's
     * parameter must match that type exactly.
     */
    private static Method accessor(Class<?> type, boolean setter, Property p) throws NoSuchMethodException {
        String key = type.getName() + (setter ? "#set:" : "#get:") + p.name;
        Method m = ACCESSORS.get(key);
        if (m == null) {
            String name = (setter ? "set" : "get") + Character.toUpperCase(p.name.charAt(0)) + p.name.substring(1);
            // getMethod finds only public methods, so every accessor readRow uses has to be
            // public.
            m = setter ? type.getMethod(name, p.type) : type.getMethod(name);
            // Two threads may look up the same key at once; both store the same Method, so the
            // race only repeats the lookup.
            ACCESSORS.put(key, m);
        }
        return m;
    }

    private static Object keyOf(AbstractDao<?, ?> dao, Object row) {
        try {
            // The key is read through the primary key property's getter on the row's runtime
            // class.
            return accessor(row.getClass(), false, dao.getPkProperty()).invoke(row);
        } catch (Exception e) {
            throw new IllegalStateException("No key on " + row.getClass().getSimpleName(), e);
        }
    }

    /**
     * The entity json describes: its keys (the entity's property names) are written over the stored row
     * with the same primary key, or over a new entity; keys absent from json keep the row's values, and
     * properties in skip are never read. owner fills properties json leaves out that are still null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T readRow(AbstractDao dao, Class<T> type, JSONObject json, Map<String, Object> owner, Set<String> skip) {
        try {
            Property pk = dao.getPkProperty();
            T entity = null;
            // A JSON key that is missing or null means a new entity; otherwise the stored row with
            // that key is loaded and merged into.
            if (pk != null && json.has(pk.name) && !json.isNull(pk.name)) {
                entity = (T) dao.load(value(json.get(pk.name), pk.type));
            }
            if (entity == null) {
                // Entities need a public no-argument constructor for this.
                entity = type.getConstructor().newInstance();
            }
            for (Property p : dao.getProperties()) {
                if (skip.contains(p.name)) {
                    continue;
                }
                // A key present with JSON null sets the property to null, unlike a missing key,
                // which keeps the stored value.
                if (json.has(p.name)) {
                    accessor(type, true, p).invoke(entity, value(json.get(p.name), p.type));
                } else if (owner != null && owner.containsKey(p.name) && accessor(type, false, p).invoke(entity) == null) {
                    accessor(type, true, p).invoke(entity, owner.get(p.name));
                }
            }
            return entity;
        } catch (JSONException | ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to read a " + type.getSimpleName(), e);
        }
    }

    /** A JSON value as a property type: numbers or numeric strings, colours "#RRGGBB", dates as text or epoch ms. */
    private static Object value(Object v, Class<?> type) {
        // JSONObject.NULL is the library's marker for JSON null and becomes a Java null.
        if (v == null || v == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            // Non-string values are written as their text, so the number 42 becomes "42".
            return v instanceof String ? v : v.toString();
        }
        if (type == Long.class) {
            // Numbers are cut to whole values, so 3.9 becomes 3; text is trimmed first, so " 12"
            // becomes 12.
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }
        if (type == Integer.class) {
            if (v instanceof Number) return ((Number) v).intValue();
            String s = v.toString().trim();
            try {
                return Integer.valueOf(s);
            } catch (NumberFormatException e) {
                // Text that isn't a number is read as a colour: "FF0000" becomes the int for
                // opaque red, -65536; text that is neither throws IllegalArgumentException, which
                // readRow does not catch.
                return Color.parseColor(s.startsWith("#") ? s : "#" + s);
            }
        }
        if (type == Double.class) {
            return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
        }
        if (type == Boolean.class) {
            if (v instanceof Boolean) return v;
            // A number is true unless 0; text is true only for "true" in any case, and anything
            // else is false.
            if (v instanceof Number) return ((Number) v).intValue() != 0;
            return Boolean.valueOf(v.toString().trim());
        }
        if (type == Date.class) {
            // A number is epoch milliseconds; text goes to parseDate with no fallback, so
            // unreadable text gives null.
            return v instanceof Number ? new Date(((Number) v).longValue()) : parseDate(v.toString(), null, null);
        }
        // Any other property type throws, which fails the row and the transaction around it.
        throw new IllegalArgumentException("Unsupported property type " + type);
    }

    /** yyyy-MM-dd'T'HH:mm:ss'Z' (UTC), the same with an offset, or the given format (UTC). */
    private static Date parseDate(String s, SimpleDateFormat format, Date fallback) {
        if (isBlank(s)) {
            return fallback;
        }
        try {
            // A given format is tried alone; otherwise a trailing Z picks the UTC pattern, ten
            // characters pick the day pattern, and anything else the pattern with an offset.
            if (format != null) return format.parse(s);
            if (s.endsWith("Z")) return utcFormat(Constants.UTC_DATE_FORMAT).parse(s);
            if (s.length() == 10) return utcFormat("yyyy-MM-dd").parse(s);
            return new SimpleDateFormat(Constants.UTC_DATE_FORMAT_TIMEZONE, Locale.US).parse(s);
        } catch (Exception e) {
            // Each parse failure is logged and gives the fallback, so callers decide between null
            // and a default.
            Timber.w("Unable to parse date %s", s);
            return fallback;
        }
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        // A new instance each call, because SimpleDateFormat is not thread-safe and these run on
        // several threads; Locale.US keeps digits and month names independent of the device
        // language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** json[key] as text; absent or null gives fallback. */
    private static String optString(JSONObject json, String key, String fallback) {
        // The isNull check matters because org.json's optString returns the text "null" for a JSON
        // null.
        return json.has(key) && !json.isNull(key) ? json.optString(key) : fallback;
    }

    private static boolean isBlank(String s) {
        // Text of only spaces counts as blank, like null and the empty string.
        return s == null || s.trim().isEmpty();
    }
}
