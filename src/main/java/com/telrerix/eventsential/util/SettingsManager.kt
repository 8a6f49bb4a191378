package com.telrerix.eventsential.util

import android.content.Context

import java.util.HashSet
import java.util.UUID

import timber.log.Timber

object SettingsManager {

    /**
     * The file name and every key string below are persisted on the device. Changing any of them
     * leaves values already stored under the old name unreachable. Mode 0 is Context.MODE_PRIVATE.
     */
    private const val preferencesFilename = "palermo"

    // Private Keys
    private const val lastViewedTenantKey = "LASTVIEWEDTENANT"
    private const val lastViewedTenantNameKey = "LASTVIEWEDTENANTNAME"
    private const val lastViewedEventKey = "LASTVIEWEDEVENT"
    private const val lastViewedEventMenuItemKey = "LASTVIEWEDFRAGMENT"
    private const val lastViewedOrgMenuItemKey = "LASTVIEWEDORGFRAGMENT"
    private const val lastCheckedAllMessagesKey = "LASTCHECKEDMESSAGES"
    private const val lastOutgoingMessageKey = "LASTOUTGOINGMESSAGE"
    private const val lastUpdatedOrgCatalogKey = "LASTUPDATEDORGCATALOG"
    /**
     * Every flag from here down defaults to false when absent. A fresh install, or one after
     * clearAllData, reports each migration or reset as not yet done.
     */
    private const val hasPerformedTenantSelectionMigrationKey = "HASPERFORMEDTENANTSELECTIONMIGRATION"
    private const val hasRedownloadedMapsForES3_3_1_Key = "HASREDOWNLOADEDMAPSFORES331"
    private const val hasPerformedES2SyncAccountMigrationKey = "HASPERFORMEDESACCOUNTMIGRATION"
    private const val hasPerformedES2ProtectedEventsMigrationKey = "HASPERFORMEDPROTECTEDEVENTSMIGRATION"
    private const val shouldShowES2ProtectedEventsPromptKey = "SHOULDSHOWES2PROTECTEDEVENTSPROMPT"
    private const val hasMigratedCredentialsForES4_0_Key = "HASMIGRATEDCREDENTIALSFORES40"
    private const val hasResetEventDataForES3_3_2_Key = "HASRESETEVENTDATAFORES332"
    private const val hasSentAnalyticsForSelectedOrgsForES2018_4_Key = "HASSENTANALYTICSFORES20184"
    private const val hasResetEventDataForES2019_4_Key = "HASRESETEVENTDATAFORES20194"
    private const val hasResetEventDataForES2020_2_Key = "HASRESETEVENTDATAFORES20202"
    private const val hasResetOrgContentForES2020_2_Key = "HASRESETORGCONTENTFORES20202"
    private const val hasResetOrgAlertsForES2021_6_Key = "HASRESETORGALERTSFORES20216"
    private const val pendingTimelinePostsKey = "PENDINGTIMELINEPOSTS"
    private const val installationIdKey = "INSTALLATIONID"
    private const val campaignTrackingReferrerKey = "CAMPAIGNTRACKINGREFERRER"
    private const val orgAccountLinkAlertStatusKey = "ORGACCOUNTLINKALERTSTATUS"
    private const val orgAccountLinkAlertPromptKey = "ORGACCOUNTLINKALERTPROMPT"
    private const val eventTimezoneDisplayKey = "EVENTTIMEZONEPREF"
    private const val userMustReloginKey = "USERMUSTRELOGIN"

    /**
     * Get the anonymous unique id of this installation (combined with the platform name)
     *
     * @return      Returns the installation id
     */
    fun getInstallationId(context: Context): String {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        // The id is created on first request and kept until clearAllData removes it. apply()
        // updates the in-memory preferences at once, so later calls in the same process see the
        // new id before the disk write ends.
        return if (!preferences.contains(installationIdKey)){
            // Generate and save new installation id
            val newId = UUID.randomUUID().toString() + "; Android"
            val editor = preferences.edit()
            editor.putString(installationIdKey, newId).apply()
            newId
        } else {
            // The key exists here, so the "" default and the elvis only satisfy the non-null
            // return type.
            preferences.getString(installationIdKey, "") ?: ""
        }
    }

    /**
     * Sets the tenant that was last viewed
     *
     * @param tenantId      The id of the last viewed tenant
     * @param context         The context of the app
     */
    fun setLastViewedTenant(context: Context, tenantId: Long?) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        // A null tenant is stored as 0, which the getter also returns when nothing was ever
        // stored. 0 therefore means "no tenant" in both cases.
        editor.putLong(lastViewedTenantKey, tenantId ?: 0).apply()
    }

    /**
     * Gets the tenant that was last viewed
     *
     * @return  Returns the tenant id that was last viewed
     */
    fun getLastViewedTenant(context: Context): Long {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        return preferences.getLong(lastViewedTenantKey, 0)
    }

    /**
     * Sets the tenant name that was last viewed
     *
     * @param tenantName    The name of the last viewed tenant
     */
    fun setLastViewedTenantName(context: Context, tenantName: String?) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        // Passing null to putString removes the key, so the getter returns its null default
        // afterwards.
        editor.putString(lastViewedTenantNameKey, tenantName).apply()
    }

    /**
     * Gets the name of the last viewed tenant
     *
     * @return      Returns the name of the last viewed tenant, defaults to null
     */
    fun getLastViewedTenantName(context: Context): String? {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        return preferences.getString(lastViewedTenantNameKey, null)
    }

    /**
     * Sets the last event that was viewed
     *
     * @param eventId       The id of the last viewed event
     * @param context         The context of the app
     */
    fun setLastViewedEvent(context: Context, eventId: Long?) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        // As with the tenant, null and "never set" both read back as 0.
        editor.putLong(lastViewedEventKey, eventId ?: 0).apply()
    }

    /**
     * Gets the last event that was viewed
     *
     * @return  Returns the id of the last viewed event
     */
    fun getLastViewedEvent(context: Context): Long {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        return preferences.getLong(lastViewedEventKey, 0)
    }

    /**
     * Sets the last event menu item that was viewed
     *
     * @param eventId       The id of the event that was being viewed when the menu item was selected
     * @param href          The href of the last viewed tab item
     */
    fun setLastViewedEventMenuItem(context: Context, eventId: Long, href: String?) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        // One entry per event, e.g. eventId 42 gives "LASTVIEWEDFRAGMENT-42". A null href removes
        // the entry.
        editor.putString("$lastViewedEventMenuItemKey-$eventId", href).apply()
    }

    /**
     * Gets the href of the last event menu item that was viewed
     *
     * @return  Returns the href of the last viewed event menu item
     */
    fun getLastViewedEventMenuItem(context: Context, eventId: Long): String? {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        return preferences.getString("$lastViewedEventMenuItemKey-$eventId", null)
    }

    /**
     * Sets the last org menu item that was viewed
     *
     * @param tenantId           The id of the tenant that was being viewed when the menu item was selected
     * @param menuItemId         The id of the last viewed menu item
     */
    fun setLastViewedOrgMenuItem(context: Context, tenantId: Long, menuItemId: Long) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        // One entry per tenant, e.g. tenantId 7 gives "LASTVIEWEDORGFRAGMENT-7". The getter
        // returns 0 when none is stored.
        editor.putLong("$lastViewedOrgMenuItemKey-$tenantId", menuItemId).apply()
    }

    /**
     * Gets the id of the last org menu item that was viewed
     *
     * @return      Returns the id of the last viewed menu item
     */
    fun getLastViewedOrgMenuItem(context: Context, tenantId: Long): Long {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        return preferences.getLong("$lastViewedOrgMenuItemKey-$tenantId", 0)
    }

    /**
     * Sets the time that messages (all) were last checked
     *
     * @param timeInMillis  Time at which messages (all) were last checked
     */
    fun setLastCheckedAllMessagesTimestamp(context: Context, timeInMillis: Long) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        editor.putLong(lastCheckedAllMessagesKey, timeInMillis).apply()
    }

    /**
     * Gets the time that messages (all) were last checked
     *
     * @return      Returns time at which messages (all) were last checked
     */
    fun getLastCheckedAllMessagesTimestamp(context: Context): Long {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        // 0 means messages have never been checked. Values are milliseconds.
        return preferences.getLong(lastCheckedAllMessagesKey, 0)
    }

    /**
     * Sets the time that an outgoing message was sent to another party
     *
     * @param timeInMillis      Time at which last message was sent to other party
     * @param eventId           Event that messages are for
     * @param otherPartyId      Identifier of other party
     */
    fun setLastOutgoingMessageTimestamp(context: Context, eventId: Long?, otherPartyId: String, timeInMillis: Long) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        // The key joins event and party, e.g. eventId 12 and party "u9" give
        // "LASTOUTGOINGMESSAGE_12_u9". A null eventId becomes "null" in the key. Since eventId is
        // a number, it holds no underscore, and the party id may contain underscores without
        // clashing.
        editor.putLong("${lastOutgoingMessageKey}_${eventId}_$otherPartyId", timeInMillis).apply()
    }

    /**
     * Gets the time that an outgoing message was sent to another party
     *
     * @param eventId           Event that messages are for
     * @param otherPartyId      Identifier of other party
     * @return      Returns time at which last message was sent to other party
     */
    fun getLastOutgoingMessageTimestamp(context: Context, eventId: Long?, otherPartyId: String): Long {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        // 0 means no outgoing message has been recorded for this event and party.
        return preferences.getLong("${lastOutgoingMessageKey}_${eventId}_$otherPartyId", 0)
    }

    /**
     * Sets the time when the organization catalog was last updated
     *
     * @param timeInMillis      Time at which the organization catalog was last updated
     */
    fun setLastUpdatedOrgCatalog(context: Context, timeInMillis: Long) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        editor.putLong(lastUpdatedOrgCatalogKey, timeInMillis).apply()
    }

    /**
     * Gets the time at which the organization catalog was last updated
     *
     * @return      Returns time at which the organization catalog was last updated
     */
    fun getLastUpdatedOrgCatalog(context: Context): Long {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        // 0 means the catalog has never been updated. As a millisecond time it reads as the epoch,
        // older than any real update.
        return preferences.getLong(lastUpdatedOrgCatalogKey, 0)
    }

    /**
     * Sets flag that tells whether or not the user has performed the ES3.x migration to Tenant Selection
     *
     * @param hasPerformedSetup     Flag that denotes whether or not the user has performed the ES3.x migration to Tenant Selection
     */
    fun setHasPerformedFirstTimeES3Setup(context: Context, hasPerformedSetup: Boolean) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        editor.putBoolean(hasPerformedTenantSelectionMigrationKey, hasPerformedSetup).apply()
    }

    /**
     * Gets flag that tells whether or not the user has performed the ES3.x migration to Tenant Selection
     *
     * @return      Returns flag that denotes whether or not the user has performed the ES3.x migration to Tenant Selection
     */
    fun getHasPerformedFirstTimeES3Setup(context: Context): Boolean {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        // Defaults to false, so a device with no record of this setup reports it as not performed.
        return preferences.getBoolean(hasPerformedTenantSelectionMigrationKey, false)
    }

    /**
     * Sets flag that tells whether or not the user has performed the ES2 sync account migration.
     *
     * @param hasPerformedMigration     Flag that denotes whether or not the user has performed the migration
     */
    fun setHasPerformedES2SyncAccountMigration(context: Context, hasPerformedMigration: Boolean) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        editor.putBoolean(hasPerformedES2SyncAccountMigrationKey, hasPerformedMigration).apply()
    }

    /**
     * Gets flag that tells whether or not the user has performed the ES2 sync account migration.
     *
     * @return      Returns  flag that denotes whether or not the user has performed the migration
     */
    fun getHasPerformedES2SyncAccountMigration(context: Context): Boolean {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        return preferences.getBoolean(hasPerformedES2SyncAccountMigrationKey, false)
    }

    /**
     * Sets flag that tells whether or not the user has performed the ES2 protected events migration.
     *
     * @param hasPerformedMigration     Flag that denotes whether or not the user has performed the migration
     */
    fun setPerformedES2ProtectedEventsMigration(context: Context, hasPerformedMigration: Boolean) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        editor.putBoolean(hasPerformedES2ProtectedEventsMigrationKey, hasPerformedMigration).apply()
    }

    /**
     * Gets flag that tells whether or not the user has performed the ES2 protected events migration.
     *
     * @return      Returns  flag that denotes whether or not the user has performed the migration
     */
    fun getPerformedES2ProtectedEventsMigration(context: Context): Boolean {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        return preferences.getBoolean(hasPerformedES2ProtectedEventsMigrationKey, false)
    }

    /**
     * Sets flag that tells whether or not the user should receive the ES2 protected events prompt.
     *
     * @param shouldShowPrompt     Flag that denotes whether or not the user should be prompted
     */
    fun setShouldShowES2ProtectedEventsPrompt(context: Context, shouldShowPrompt: Boolean) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        editor.putBoolean(shouldShowES2ProtectedEventsPromptKey, shouldShowPrompt).apply()
    }

    /**
     * Gets flag that tells whether or not the user should receive the ES2 protected events prompt.
     *
     * @return      Returns  flag that denotes whether or not the user should be prompted, defaults to false
     */
    fun getShouldShowES2ProtectedEventsPrompt(context: Context): Boolean {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        // The prompt is off unless it was explicitly set to true.
        return preferences.getBoolean(shouldShowES2ProtectedEventsPromptKey, false)
    }

    /**
     * Sets flag that tells whether or not the user has performed the ES_3.3.1 map re-download
     *
     * @param hasRedownloadedMaps   Flag that denotes whether or not the user has performed the ES_3.3.1 map re-download
     */
    fun setHasRedownloadedMapsForES_3_3_1(context: Context, hasRedownloadedMaps: Boolean) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        editor.putBoolean(hasRedownloadedMapsForES3_3_1_Key, hasRedownloadedMaps).apply()
    }

    /**
     * Gets flag that tells whether or not the user has performed the ES_3.3.1 map re-download
     *
     * @return      Returns flag that denotes whether or not the user has performed the ES_3.3.1 map re-download
     */
    fun getHasRedownloadedMapsForES_3_3_1(context: Context): Boolean {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        return preferences.getBoolean(hasRedownloadedMapsForES3_3_1_Key, false)
    }

    /**
     * Sets flag that tells whether or not the user has performed the ES_4_0 credentials migration
     *
     * @param hasMigrated       Flag that denotes whether or not the user has performed the migration to the new credentials
     */
    fun setHasMigratedCredentialsForES_4_0(context: Context, hasMigrated: Boolean) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        editor.putBoolean(hasMigratedCredentialsForES4_0_Key, hasMigrated).apply()
    }

    /**
     * Gets flag that tells whether or not the user has performed the ES_4_0 credentials migration
     *
     * @return      Returns flag that denotes whether or not the user has performed the migration
     */
    fun getHasMigratedCredentialsForES_4_0(context: Context): Boolean {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        return preferences.getBoolean(hasMigratedCredentialsForES4_0_Key, false)
    }

    /**
     * Sets flag that tells whether or not the user has performed the ES_3.3.2 event data reset
     *
     * @param hasResetData        Flag that denotes whether or not the user has performed the ES_3.3.2 reset
     */
    fun setHasResetEventDataForES_3_3_2(context: Context, hasResetData: Boolean) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        editor.putBoolean(hasResetEventDataForES3_3_2_Key, hasResetData).apply()
    }

    /**
     * Gets flag that tells whether or not the user has performed the ES_3.3.2 event data reset
     *
     * @return        Returns flag that denotes whether or not the user has performed the ES_3.3.2 reset
     */
    fun getHasResetEventDataForES_3_3_2(context: Context): Boolean {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        return preferences.getBoolean(hasResetEventDataForES3_3_2_Key, false)
    }

    /**
     * Sets flag that tells whether or not analytics for the selected orgs have been sent for ES_2018.4
     *
     * @param hasSent   Flag that denotes whether or not the analytics have been sent
     */
    fun setHasSentAnalyticsForSelectedOrgsForES2018_4(context: Context, hasSent: Boolean) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        editor.putBoolean(hasSentAnalyticsForSelectedOrgsForES2018_4_Key, hasSent).apply()
    }

    /**
     * Gets flag that tells whether or not analytics for the selected orgs have been sent for ES_2018.4
     *
     * @return      Returns flag that denotes whether or not the analytics have been sent
     */
    fun getHasSentAnalyticsForSelectedOrgsForES2018_4(context: Context): Boolean {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        return preferences.getBoolean(hasSentAnalyticsForSelectedOrgsForES2018_4_Key, false)
    }

    /**
     * Sets flag that tells whether or not the user has performed the ES_2019.4 event data reset
     *
     * @param hasResetData   Flag that denotes whether or not the user has performed the ES_2019.4 reset
     */
    fun setHasResetEventDataForES_2019_4(context: Context, hasResetData: Boolean) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        editor.putBoolean(hasResetEventDataForES2019_4_Key, hasResetData).apply()
    }

    /**
     * Gets flag that tells whether or not the user has performed the ES_2019.4 event data reset
     *
     * @return      Returns flag that denotes whether or not the user has performed the ES_2019.4 reset
     */
    fun getHasResetEventDataForES_2019_4(context: Context): Boolean {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        return preferences.getBoolean(hasResetEventDataForES2019_4_Key, false)
    }

    /**
     * Sets flag that tells whether or not the user has performed the ES_2020.2 event data reset
     *
     * @param hasResetData   Flag that denotes whether or not the user has performed the ES_2020.2 reset
     */
    fun setHasResetEventDataForES_2020_2(context: Context, hasResetData: Boolean) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        editor.putBoolean(hasResetEventDataForES2020_2_Key, hasResetData).apply()
    }

    /**
     * Gets flag that tells whether or not the user has performed the ES_2020.2 event data reset
     *
     * @return      Returns flag that denotes whether or not the user has performed the ES_2020.2 reset
     */
    fun getHasResetEventDataForES_2020_2(context: Context): Boolean {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        return preferences.getBoolean(hasResetEventDataForES2020_2_Key, false)
    }

    /**
     * Sets flag that tells whether or not the user has performed the ES_2020.2 org content reset
     *
     * @param hasResetData   Flag that denotes whether or not the user has performed the ES_2020.2 org content reset
     */
    fun setHasResetOrgContentForES_2020_2(context: Context, hasResetData: Boolean) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        editor.putBoolean(hasResetOrgContentForES2020_2_Key, hasResetData).apply()
    }

    /**
     * Gets flag that tells whether or not the user has performed the ES_2020.2 org content reset
     *
     * @return      Returns flag that denotes whether or not the user has performed the ES_2020.2 org content reset
     */
    fun getHasResetOrgContentForES_2020_2(context: Context): Boolean {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        return preferences.getBoolean(hasResetOrgContentForES2020_2_Key, false)
    }

    /**
     * Sets flag that tells whether or not the user has performed the ES_2021.6 org alerts reset
     *
     * @param hasResetData   Flag that denotes whether or not the user has performed the ES_2021.6 org alert reset
     */
    fun setHasResetOrgAlertsForES_2021_6(context: Context, hasResetData: Boolean) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        editor.putBoolean(hasResetOrgAlertsForES2021_6_Key, hasResetData).apply()
    }

    /**
     * Gets flag that tells whether or not the user has performed the ES_2021.6 org alerts reset
     *
     * @return      Returns flag that denotes whether or not the user has performed the ES_2021.6 org alert reset
     */
    fun getHasResetOrgAlertsForES_2021_6(context: Context): Boolean {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        return preferences.getBoolean(hasResetOrgAlertsForES2021_6_Key, false)
    }

    /**
     * Sets the ids of the pending timeline posts for an event
     *
     * @param pendingTimelinePostIds   Ids of the pending timeline posts
     */
    fun setPendingTimelinePostIds(context: Context, eventId: Long?, pendingTimelinePostIds: Set<String>) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        // One set per event, keyed like "PENDINGTIMELINEPOSTS_55". A null eventId gives
        // "PENDINGTIMELINEPOSTS_null". An empty set is stored as an empty set, not removed.
        editor.putStringSet("${pendingTimelinePostsKey}_$eventId", pendingTimelinePostIds).apply()
    }

    /**
     * Gets the ids of the pending timeline posts for an event
     *
     * @return      Returns a copy of the ids of the pending timeline posts
     */
    fun getPendingTimelinePostIds(context: Context, eventId: Long?): Set<String> {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        // The result is a new HashSet, so callers may change it without touching the set held by
        // the preferences. A missing key yields an empty set, never null.
        return HashSet(preferences.getStringSet("${pendingTimelinePostsKey}_$eventId", HashSet()))
    }

    /**
     * Set the referrer URL that prompted this app to be downloaded
     *
     * @param context       The context in which this is being called
     * @param referrer      The referrer URL string
     */
    fun setInstallReferrer(context: Context, referrer: String) {
        // From here on, each method catches any exception, logs it through Timber and carries on.
        // A failure never reaches the caller; getters return their fallback instead. The methods
        // above this point do not catch.
        try {
            val preferences = context.getSharedPreferences(preferencesFilename, 0)
            val editor = preferences.edit()
            // commit() writes to disk synchronously on the calling thread, unlike the apply()
            // calls elsewhere. Its boolean result is ignored.
            editor.putString(campaignTrackingReferrerKey, referrer).commit()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.setInstallReferrer()")
        }
    }

    /**
     * Get the referrer URL that prompted this app to be downloaded
     *
     * @param context       The context in which this is being called
     * @return  Returns the referrer URL that prompted this app to be downloaded
     */
    fun getInstallReferrer(context: Context): String? {
        // Returns null both when no referrer was stored and when reading fails.
        return try {
            val preferences = context.getSharedPreferences(preferencesFilename, 0)
            preferences.getString(campaignTrackingReferrerKey, null)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.getInstallReferrer()")
            null
        }
    }

    /**
     * Performs a remove of the campaign tracking referrer URL string. Call this when the value is done being used
     *
     * @param context       The context in which this is being called
     */
    fun clearInstallReferrer(context: Context) {
        try {
            val preferences = context.getSharedPreferences(preferencesFilename, 0)
            val editor = preferences.edit()
            // Uses apply(), unlike setInstallReferrer, so the removal reaches disk asynchronously.
            editor.remove(campaignTrackingReferrerKey).apply()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.clearInstallReferrer()")
        }
    }

    /**
     * Set the badge count for this organization
     *
     * @param context       The context in which this is being called
     * @param orgId         The id of the organization to set badge counts for
     * @param badgeType     Type of badge
     * @param count         The count value to set
     */
    fun setBadgeCount(context: Context, orgId: Long?, badgeType: String, count: Int) {
        try {
            val preferences = context.getSharedPreferences(preferencesFilename, 0)
            val editor = preferences.edit()
            // The badge key has no prefix constant, e.g. orgId 12 with badgeType "alerts" gives
            // "12-alerts". A null orgId gives "null-alerts", which is shared by every call made
            // with a null org.
            editor.putInt("$orgId-$badgeType", count).apply()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.setBadgeCount()")
        }
    }

    /**
     * Get the badge count for this organization
     *
     * @param context       The context in which this is being called
     * @param orgId         The id of the organization to get the badge count for
     * @param badgeType     Type of badge to get
     * @return              Returns the badge count value
     */
    fun getBadgeCount(context: Context, orgId: Long?, badgeType: String): Int {
        var result = 0
        try {
            val preferences = context.getSharedPreferences(preferencesFilename, 0)
            // If the key holds a value of another type, getInt throws. The catch then leaves
            // result at 0, the same as an unset badge.
            result = preferences.getInt("$orgId-$badgeType", 0)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.getBadgeCount()")
        }
        return result
    }

    /**
     * Remove a badge count for this organization
     *
     * @param context       The context in which this is being called
     * @param orgId         The id of the organization to remove the badge count for
     * @param badgeType     Type of badge to remove
     */
    fun clearBadgeCount(context: Context, orgId: Long?, badgeType: String) {
        try {
            val preferences = context.getSharedPreferences(preferencesFilename, 0)
            val editor = preferences.edit()
            // Removing the key makes getBadgeCount return 0 again.
            editor.remove("$orgId-$badgeType").apply()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.clearBadgeCount()")
        }
    }

    fun setOrgAccountLinkAlertStatus(context: Context, orgId: Long, active: Boolean) {
        try {
            val preferences = context.getSharedPreferences(preferencesFilename, 0)
            val editor = preferences.edit()
            // Here the org id comes before the constant, e.g. orgId 7 gives
            // "7_ORGACCOUNTLINKALERTSTATUS". This is the reverse of the other per-item keys.
            editor.putBoolean("${orgId}_$orgAccountLinkAlertStatusKey", active).apply()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.setOrgAccountLinkAlertStatus()")
        }
    }

    fun getOrgAccountLinkAlertStatus(context: Context, orgId: Long): Boolean {
        return try {
            val preferences = context.getSharedPreferences(preferencesFilename, 0)
            // An org with no stored status reads as active (true).
            val res = preferences.getBoolean("${orgId}_$orgAccountLinkAlertStatusKey", true)
            res
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.setOrgAccountLinkAlertStatus()")
            // A failure gives the same true as an unset status.
            true
        }
    }

    fun setHasShownOrgAccountLinkPrompt(context: Context, orgId: Long, hasShown: Boolean) {
        try {
            val preferences = context.getSharedPreferences(preferencesFilename, 0)
            val editor = preferences.edit()
            // Key is e.g. "7_ORGACCOUNTLINKALERTPROMPT" for orgId 7.
            editor.putBoolean("${orgId}_$orgAccountLinkAlertPromptKey", hasShown).apply()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.setHasShownOrgAccountLinkPrompt()")
        }
    }

    /**
     * The getter reads the same key that setHasShownOrgAccountLinkPrompt writes, with false when
     * unset.
     */
    fun hasShownOrgAccountLinkPrompt(context: Context, orgId: Long): Boolean {
        return try {
            val preferences = context.getSharedPreferences(preferencesFilename, 0)
            preferences.getBoolean("${orgId}_$orgAccountLinkAlertPromptKey", false)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.hasShownOrgAccountLinkPrompt()")
            // On failure this reports true, so the prompt is treated as already shown. A key that
            // was never set reports false.
            true
        }
    }

    fun setEventTimezoneDisplayPreference(context: Context, eventId: Long, timeDisplay: String) {
        try {
            val preferences = context.getSharedPreferences(preferencesFilename, 0)
            val editor = preferences.edit()
            // One entry per event, e.g. eventId 3 gives "EVENTTIMEZONEPREF_3".
            editor.putString("${eventTimezoneDisplayKey}_$eventId", timeDisplay).apply()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.setEventTimezoneDisplayPreference()")
        }
    }

    fun getEventTimezoneDisplayPreference(context: Context, eventId: Long): String {
        return try {
            val preferences = context.getSharedPreferences(preferencesFilename, 0)
            // "EventTimeZone" is returned both when nothing was chosen and on failure. Use
            // hasSetEventTimezoneDisplayPreference to tell those apart. The elvis covers the
            // nullable return type of getString.
            preferences.getString("${eventTimezoneDisplayKey}_$eventId", "EventTimeZone") ?: "EventTimeZone"
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.getEventTimezoneDisplayPreference()")
            "EventTimeZone"
        }
    }

    fun hasSetEventTimezoneDisplayPreference(context: Context, eventId: Long): Boolean {
        return try {
            val preferences = context.getSharedPreferences(preferencesFilename, 0)
            // This is true for any stored choice, including one equal to "EventTimeZone", so it
            // separates an explicit choice from the default.
            preferences.contains("${eventTimezoneDisplayKey}_$eventId")
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.hasSetEventTimezoneDisplayPreference()")
            false
        }
    }

    fun setUserMustRelogin(context: Context, enabled: Boolean) {
        try {
            val preferences = context.getSharedPreferences(preferencesFilename, 0)
            // Same write as the other setters, chained in one expression.
            preferences.edit().putBoolean(userMustReloginKey, enabled).apply()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.setUserMustRelogin()")
        }
    }

    fun getUserMustRelogin(context: Context): Boolean {
        return try {
            val preferences = context.getSharedPreferences(preferencesFilename, 0)
            // Unset or failed reads both give false.
            preferences.getBoolean(userMustReloginKey, false)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.getUserMustRelogin()")
            false
        }
    }

    /**
     * Clear all data stored in preferences
     */
    fun clearAllData(context: Context) {
        val preferences = context.getSharedPreferences(preferencesFilename, 0)
        val editor = preferences.edit()
        // Removes every key in this file, not only the named settings. That includes the
        // installation id, so the next getInstallationId call creates a new one. It also drops
        // every migration and reset flag, which then read false again, along with all badge counts
        // and all per-event and per-org entries.
        editor.clear().apply()
    }
}
