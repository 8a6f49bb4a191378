/*
 * Opens the app's local SQLite database through greenDAO and brings its schema to version 40. A
 * fresh file gets every DAO table at once; an existing file replays versioned changes instead.
 * onUpgrade is a chain of independent if blocks in ascending order, each moving the schema one
 * version forward, so an old file runs every block from its own version onward within one call.
 * Guards on oldVersion skip ALTER statements on tables that an earlier block in the same run has
 * just recreated, and the companion constants hold those thresholds. Any exception in the chain
 * discards the tables and falls back to onCreate.
 */
package com.telrerix.eventsential.util

import android.content.Context

import com.telrerix.eventsential.greendao.dao.AppointmentDao
import com.telrerix.eventsential.greendao.dao.BeaconDao
import com.telrerix.eventsential.greendao.dao.BeaconMessageDao
import com.telrerix.eventsential.greendao.dao.CustomListDefinitionDao
import com.telrerix.eventsential.greendao.dao.CustomListItemDao
import com.telrerix.eventsential.greendao.dao.CustomListItemTagDao
import com.telrerix.eventsential.greendao.dao.DaoMaster
import com.telrerix.eventsential.greendao.dao.DashboardItemDao
import com.telrerix.eventsential.greendao.dao.DashboardWidgetItemDao
import com.telrerix.eventsential.greendao.dao.EventDirectoryEntryDao
import com.telrerix.eventsential.greendao.dao.EventItemLikeDao
import com.telrerix.eventsential.greendao.dao.EventItemTypeDao
import com.telrerix.eventsential.greendao.dao.EventPushPreferencesDao
import com.telrerix.eventsential.greendao.dao.EventTerminologyDao
import com.telrerix.eventsential.greendao.dao.ExhibitorBoothDao
import com.telrerix.eventsential.greendao.dao.ExhibitorTagDao
import com.telrerix.eventsential.greendao.dao.ExternalIdentityProviderDao
import com.telrerix.eventsential.greendao.dao.FavoritePersonDao
import com.telrerix.eventsential.greendao.dao.HandoutDao
import com.telrerix.eventsential.greendao.dao.IdentitySourceDao
import com.telrerix.eventsential.greendao.dao.InformationDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.MutedUserDao
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.greendao.dao.OrgExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.QueuedRequestDao
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.SessionSpeakerDao
import com.telrerix.eventsential.greendao.dao.SessionTagDao
import com.telrerix.eventsential.greendao.dao.SocialExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.greendao.dao.SocialProfileDao
import com.telrerix.eventsential.greendao.dao.SpeakerTagDao
import com.telrerix.eventsential.greendao.dao.TagDao
import com.telrerix.eventsential.greendao.dao.TagGroupDao
import com.telrerix.eventsential.greendao.dao.TenantAlertDao
import com.telrerix.eventsential.greendao.dao.TenantCustomListItemTagDao
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemGroupDao
import com.telrerix.eventsential.greendao.dao.TenantPushPreferencesDao
import com.telrerix.eventsential.greendao.dao.TenantResourceDao
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao
import com.telrerix.eventsential.greendao.dao.TenantTagDao
import com.telrerix.eventsential.greendao.dao.TenantTagGroupDao
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotLikeDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.UserProfileDao
import com.telrerix.eventsential.greendao.dao.UserRoleDao
import com.telrerix.eventsential.greendao.dao.WidgetDao

import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.database.DatabaseOpenHelper

import timber.log.Timber

/**
 * Opens the file palermodb with the default cursor factory at schema version 40; opening a file
 * stored at a lower version sends that version to onUpgrade. The 40 here, the log text in onCreate
 * and the last block of onUpgrade (oldVersion <= 39) all describe the same version, so adding a
 * schema step changes all three together.
 */
class DBMigrationHelper(ctx: Context) : DatabaseOpenHelper(ctx, "palermodb", null, 40) {

    /**
     * Runs on a fresh file, and again from the failure path of onUpgrade after everything has been
     * dropped.
     */
    override fun onCreate(db: Database) {
        Timber.i("Creating tables for schema version 40")
        // ifNotExists is false, so these are plain CREATE TABLE statements that throw if any of
        // the tables is already present; that is why the failure path drops all tables before
        // calling this.
        DaoMaster.createAllTables(db, false)
    }

    /**
     * newVersion only appears in the log; which changes run depends on oldVersion alone. Each
     * block tests oldVersion <= N-1 and applies the changes that produce version N, and none is an
     * else branch. A file at version 20 therefore runs the 20 blocks with thresholds 20 through 39
     * and skips the ones before. Blocks must stay in ascending order, because later ones alter
     * tables that earlier ones create or rebuild.
     */
    override fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
        Timber.i("Upgrading database schema from version $oldVersion to version $newVersion")

        // One try covers the whole chain, so a failure at any step, such as a duplicate column or
        // a missing table, abandons every remaining block and jumps to the reset in the catch.
        try {
            // SQLiteOpenHelper calls onCreate, not onUpgrade, for a version-0 file, so == 1
            // selects the same files that <= 1 would.
            if (oldVersion == 1) {
                Timber.i("Applying schema changes from version 2...")
                // EVENT, TENANT, SESSION, SPEAKER and EXHIBITOR are never dropped or recreated by
                // any block, so ALTERs on them carry no version guard and rely on those tables
                // already being in the stored file. Existing rows read NULL in a new column unless
                // a DEFAULT is given.
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'PREVIEW_CODE' TEXT")
                // The true arguments make this pair DROP TABLE IF EXISTS and CREATE TABLE IF NOT
                // EXISTS, so it works whether or not the table was there, and any rows it held are
                // lost. The new table takes the DAO's current columns, which is why later blocks
                // guard their ALTERs on recreated tables.
                AppointmentDao.dropTable(db, true)
                AppointmentDao.createTable(db, true)
            }
            if (oldVersion <= 2) {
                Timber.i("Applying schema changes from version 3...")
                // Runs for oldVersion 1 or 2 and leaves HANDOUT empty; HANDOUTS_INTRODUCED names
                // the version from which this table comes from an earlier open.
                HandoutDao.dropTable(db, true)
                HandoutDao.createTable(db, true)
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'MEMBER_CENTRIC_TENANT_CODE' TEXT")
            }
            if (oldVersion <= 3) {
                Timber.i("Applying schema changes from version 4...")
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'EVENT_ID' INTEGER")
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'NAME' TEXT")
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'VERSION' TEXT")
                // Existing SPEAKER rows receive 1 in IS_ACTIVE; the other three new columns start
                // as NULL.
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'IS_ACTIVE' INTEGER DEFAULT 1")
                // Has no WHERE clause, so LAST_VERSION is cleared on every EVENT row.
                db.execSQL("UPDATE 'EVENT' SET 'LAST_VERSION' = NULL")
            }
            if (oldVersion <= 4) {
                Timber.i("Applying schema changes from version 5...")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'IS_SELECTED' INTEGER")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'MEMBER_CENTRIC_APP_NAME' TEXT")
            }
            if (oldVersion <= 5) {
                Timber.i("Applying schema changes from version 6...")
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'BOOTH_NUMBER' INTEGER")
                // Created without IF NOT EXISTS, so an index of this name already in the file
                // throws and sends the upgrade to the reset.
                db.execSQL("CREATE INDEX IDX_EXHIBITOR_BOOTH_NUMBER ON EXHIBITOR (BOOTH_NUMBER);")
            }
            if (oldVersion <= 6) {
                Timber.i("Applying schema changes from version 7...")
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'EMAIL' TEXT")
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'PHONE' TEXT")
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'TWITTER' TEXT")
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'WEBSITE_URL' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'HAS_SPEAKER_AREA' INTEGER")
                // INFORMATION is rebuilt empty for any oldVersion up to 6; INFO_ITEMS_INTRODUCED
                // is the version from which it predates the run.
                InformationDao.dropTable(db, true)
                InformationDao.createTable(db, true)
            }
            if (oldVersion <= 7) {
                Timber.i("Applying schema changes from version 8...")
                // Rebuild the session/speaker join table with a unique constraint, keeping its rows
                db.execSQL("CREATE TABLE 'SESSION_SPEAKER_TEMP' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT , " + "'SESSION_ID' INTEGER, 'SPEAKER_ID' INTEGER," + "'SORT_ORDER' INTEGER, UNIQUE('SESSION_ID','SPEAKER_ID') ON CONFLICT REPLACE);")
                // Only the three data columns are copied, so every row gets a fresh _id from
                // AUTOINCREMENT. When two source rows share a SESSION_ID and SPEAKER_ID pair, ON
                // CONFLICT REPLACE keeps the one inserted later. If SESSION_SPEAKER is absent,
                // this SELECT throws and the whole upgrade resets.
                db.execSQL("INSERT INTO 'SESSION_SPEAKER_TEMP' (SESSION_ID, SPEAKER_ID, SORT_ORDER) " + "SELECT SESSION_ID, SPEAKER_ID, SORT_ORDER FROM SESSION_SPEAKER")
                // The old table has to be gone before the rename, since the temporary table takes
                // over its name.
                SessionSpeakerDao.dropTable(db, true)
                db.execSQL("ALTER TABLE 'SESSION_SPEAKER_TEMP' RENAME TO 'SESSION_SPEAKER'")
                db.execSQL("ALTER TABLE 'FLOORPLAN' ADD COLUMN 'NEED_TO_DOWNLOAD' INTEGER")
            }
            if (oldVersion <= 8) {
                Timber.i("Applying schema changes from version 9...")
                // Added in schema version 9 to support new dynamic navigation menu feature...
                NavMenuItemDao.dropTable(db, true)
                // From version 9 onward NAV_MENU_ITEM predates the run; DYNAMIC_MENU_INTRODUCED
                // holds that 9 for the guards below.
                NavMenuItemDao.createTable(db, true)
            }
            if (oldVersion <= 9) {
                Timber.i("Applying schema changes from version 10...")
                db.execSQL("ALTER TABLE 'FLOORPLAN' ADD COLUMN 'MAP_ID' TEXT")
                db.execSQL("ALTER TABLE 'FLOORPLAN' ADD COLUMN 'DYNAMIC_MAP_PROVIDER' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'DEFAULT_MAP' TEXT")
                // Existing EVENT rows get CATCH_UP_FROM 1, while CAUGHT_UP_THROUGH starts NULL.
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'CATCH_UP_FROM' INTEGER DEFAULT 1")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'CAUGHT_UP_THROUGH' TEXT")
                // EXHIBITOR_BOOTH is rebuilt empty for any oldVersion up to 9.
                ExhibitorBoothDao.dropTable(db, true)
                ExhibitorBoothDao.createTable(db, true)
            }
            if (oldVersion <= 10) {
                Timber.i("Applying schema changes from version 11...")
                // Below version 9 the version-9 block has just created NAV_MENU_ITEM with this column.
                if (oldVersion >= DYNAMIC_MENU_INTRODUCED) {
                    // For oldVersion 5 the guard fails and this is skipped; for 9 or 10 the table
                    // came from an earlier open and gains the column, with existing rows set to 0.
                    db.execSQL("ALTER TABLE 'NAV_MENU_ITEM' ADD COLUMN 'IS_ENTRY' INTEGER DEFAULT 0")
                }
                // All five tag tables are recreated empty, including TAG, which the version-15
                // block later alters only when oldVersion is 11 or more.
                TagGroupDao.dropTable(db, true)
                TagGroupDao.createTable(db, true)
                TagDao.dropTable(db, true)
                TagDao.createTable(db, true)
                SessionTagDao.dropTable(db, true)
                SessionTagDao.createTable(db, true)
                ExhibitorTagDao.dropTable(db, true)
                ExhibitorTagDao.createTable(db, true)
                SpeakerTagDao.dropTable(db, true)
                SpeakerTagDao.createTable(db, true)
            }
            if (oldVersion <= 11) {
                Timber.i("Applying schema changes from version 12...")
                // Both beacon tables start empty after any upgrade from version 11 or earlier.
                BeaconDao.dropTable(db, true)
                BeaconDao.createTable(db, true)
                BeaconMessageDao.dropTable(db, true)
                BeaconMessageDao.createTable(db, true)
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'HAS_BEACONS' INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'VENUE_LATITUDE' INTEGER")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'VENUE_LONGITUDE' INTEGER")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'VENUE_REGION_RADIUS' INTEGER")
                // Existing alerts read IS_ACTIVE 1, while HAS_BEACONS above starts at 0 and the
                // venue columns start NULL.
                db.execSQL("ALTER TABLE 'ALERT' ADD COLUMN 'IS_ACTIVE' INTEGER DEFAULT 1")
            }
            if (oldVersion <= 12) {
                Timber.i("Applying schema changes from version 13...")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'AUTHENTICATION' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'AUTH_INSTRUCTIONS' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'EXTERNAL_AUTH_LOGIN_URL' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'EXTERNAL_AUTH_SUCCESS_URL' TEXT")
            }
            if (oldVersion <= 13) {
                Timber.i("Applying schema changes from version 14...")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'ICON_URL' TEXT")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'SEARCH_KEYWORDS' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SEARCH_KEYWORDS' TEXT")
            }
            if (oldVersion <= 14) {
                Timber.i("Applying schema changes from version 15...")
                // IS_PREVIEW on TENANT defaults to 0, while the same column added to EVENT in the
                // next block has no default and starts NULL.
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'IS_PREVIEW' INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'HAS_SOCIAL' INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SOCIAL_DIRECTORY_DEFAULT' INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SOCIAL_MESSAGING_DEFAULT' INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SOCIAL_DIRECTORY_CUSTOM1_LABEL' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SOCIAL_DIRECTORY_CUSTOM2_LABEL' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'IS_SELECTED_IN_API' INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'TWITTER_TIMELINE_TYPE' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'TWITTER_TIMELINE_KEYWORD' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'TWITTER_TIMELINE_RESULTS_TYPE' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'TWITTER_TIMELINE_INCLUDE_REPLIES' INTEGER")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'TWITTER_TIMELINE_INCLUDE_RETWEETS' INTEGER")
                // Below version 11 the version-11 block has just created TAG with this column.
                if (oldVersion >= 11) {
                    // For oldVersion 11 through 14 TAG came from an earlier open and needs both
                    // the column and its index; the index is created without IF NOT EXISTS.
                    db.execSQL("ALTER TABLE 'TAG' ADD COLUMN 'SORT_LABEL' TEXT")
                    db.execSQL("CREATE INDEX IDX_TAG_SORT_LABEL ON TAG (SORT_LABEL);")
                }
                // Fourteen tables are recreated empty here. Their first appearance at version 15
                // is what SOCIAL_FEATURES_INTRODUCED records for the guards in later blocks.
                UserProfileDao.dropTable(db, true)
                UserProfileDao.createTable(db, true)
                SocialProfileDao.dropTable(db, true)
                SocialProfileDao.createTable(db, true)
                ExternalIdentityProviderDao.dropTable(db, true)
                ExternalIdentityProviderDao.createTable(db, true)
                UserExternalIdentityDao.dropTable(db, true)
                UserExternalIdentityDao.createTable(db, true)
                SocialExternalIdentityDao.dropTable(db, true)
                SocialExternalIdentityDao.createTable(db, true)
                SocialParticipationDao.dropTable(db, true)
                SocialParticipationDao.createTable(db, true)
                MutedUserDao.dropTable(db, true)
                MutedUserDao.createTable(db, true)
                FavoritePersonDao.dropTable(db, true)
                FavoritePersonDao.createTable(db, true)
                SelectedTenantDao.dropTable(db, true)
                SelectedTenantDao.createTable(db, true)
                TimelinePostDao.dropTable(db, true)
                TimelinePostDao.createTable(db, true)
                TimelineCommentDao.dropTable(db, true)
                TimelineCommentDao.createTable(db, true)
                TimelineLikeDao.dropTable(db, true)
                TimelineLikeDao.createTable(db, true)
                EventItemLikeDao.dropTable(db, true)
                EventItemLikeDao.createTable(db, true)
                MessageDao.dropTable(db, true)
                MessageDao.createTable(db, true)
            }
            if (oldVersion <= 15) {
                Timber.i("Applying schema changes from version 16...")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'IS_PREVIEW' INTEGER")
            }
            if (oldVersion <= 16) {
                Timber.i("Applying schema changes from version 17...")
                // For oldVersion below 15 the version-15 block has just rebuilt these tables in
                // this run, so the ALTERs are skipped to avoid duplicate columns. The lowercasing
                // is skipped as well, which loses nothing since those tables are then empty.
                if (oldVersion >= 15) {
                    db.execSQL("ALTER TABLE 'TIMELINE_POST' ADD COLUMN 'IS_REMOVED' INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE 'TIMELINE_COMMENT' ADD COLUMN 'IS_REMOVED' INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE 'SOCIAL_PROFILE' ADD COLUMN 'HIDE_EMAIL' INTEGER DEFAULT 1")
                    db.execSQL("ALTER TABLE 'SOCIAL_PARTICIPATION' ADD COLUMN 'SHOW_EMAIL' INTEGER DEFAULT 0")
                    // LOWER leaves NULL addresses as NULL and rewrites every other address in
                    // these three tables to lowercase.
                    db.execSQL("UPDATE SOCIAL_PROFILE SET EMAIL_ADDRESS = LOWER(EMAIL_ADDRESS)")
                    db.execSQL("UPDATE USER_PROFILE SET EMAIL_ADDRESS = LOWER(EMAIL_ADDRESS)")
                    db.execSQL("UPDATE FAVORITE_PERSON SET EMAIL_ADDRESS = LOWER(EMAIL_ADDRESS)")
                }
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SOCIAL_SHOW_EMAIL_DEFAULT' INTEGER DEFAULT 0")
                // DASHBOARD_ITEM is rebuilt empty for any oldVersion up to 16.
                DashboardItemDao.dropTable(db, true)
                DashboardItemDao.createTable(db, true)
            }
            if (oldVersion <= 17) {
                Timber.i("Applying schema changes from version 18...")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SESSION_CUSTOM1_LABEL' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SESSION_CUSTOM2_LABEL' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SPEAKER_CUSTOM1_LABEL' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SPEAKER_CUSTOM2_LABEL' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'EXHIBITOR_CUSTOM1_LABEL' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'EXHIBITOR_CUSTOM2_LABEL' TEXT")
                // The custom-field pair added to each of SESSION, SPEAKER and EXHIBITOR matches
                // the label columns added to EVENT just above; all start NULL.
                db.execSQL("ALTER TABLE 'SESSION' ADD COLUMN 'CUSTOM1' TEXT")
                db.execSQL("ALTER TABLE 'SESSION' ADD COLUMN 'CUSTOM2' TEXT")
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'CUSTOM1' TEXT")
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'CUSTOM2' TEXT")
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'CUSTOM1' TEXT")
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'CUSTOM2' TEXT")
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'ADDRESS' TEXT")
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'FAX' TEXT")
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'FACEBOOK_URL' TEXT")
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'LINKEDIN_URL' TEXT")
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'TWITTER_URL' TEXT")
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'YOUTUBE_URL' TEXT")
                // Below version 3 the version-3 block has just created HANDOUT with these columns.
                if (oldVersion >= HANDOUTS_INTRODUCED) {
                    // For oldVersion 3 through 17 HANDOUT came from an earlier open and gains both
                    // columns; the indexes below use no IF NOT EXISTS.
                    db.execSQL("ALTER TABLE 'HANDOUT' ADD COLUMN 'EXHIBITOR_ID' INTEGER")
                    db.execSQL("ALTER TABLE 'HANDOUT' ADD COLUMN 'SPEAKER_ID' INTEGER")
                    db.execSQL("CREATE INDEX IDX_HANDOUT_EXHIBITOR_ID ON HANDOUT (EXHIBITOR_ID);")
                    db.execSQL("CREATE INDEX IDX_HANDOUT_SPEAKER_ID ON HANDOUT (SPEAKER_ID);")
                }
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'NOTES' TEXT")
                // Existing events read a page size of 0, while the cursor and discontinuity
                // columns start NULL.
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SOCIAL_TIMELINE_PAGE_SIZE' INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SOCIAL_TIMELINE_CURSOR' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'LAST_SOCIAL_TIMELINE_DISCONTINUITY' INTEGER")
                // The timeline tables are rebuilt again here, so a file at version 14 or below
                // creates them in the version-15 block and recreates them in this one. Either way
                // no timeline rows survive an upgrade from version 17 or earlier.
                TimelinePostDao.dropTable(db, true)
                TimelinePostDao.createTable(db, true)
                TimelineCommentDao.dropTable(db, true)
                TimelineCommentDao.createTable(db, true)
                TimelineLikeDao.dropTable(db, true)
                TimelineLikeDao.createTable(db, true)
                TimelineSnapshotDao.dropTable(db, true)
                TimelineSnapshotDao.createTable(db, true)
                TimelineSnapshotPostDao.dropTable(db, true)
                TimelineSnapshotPostDao.createTable(db, true)
                TimelineSnapshotCommentDao.dropTable(db, true)
                TimelineSnapshotCommentDao.createTable(db, true)
                TimelineSnapshotLikeDao.dropTable(db, true)
                TimelineSnapshotLikeDao.createTable(db, true)
            }
            if (oldVersion <= 18) {
                Timber.i("Applying schema changes from version 19...")
                // For oldVersion 17 or below these two tables were also created by the previous
                // block, so they are built twice in one run.
                TimelineSnapshotPostDao.dropTable(db, true)
                TimelineSnapshotPostDao.createTable(db, true)
                TimelineSnapshotCommentDao.dropTable(db, true)
                TimelineSnapshotCommentDao.createTable(db, true)
            }
            if (oldVersion <= 19) {
                Timber.i("Applying schema changes from version 20...")
                // From version 1 the version-2 block has just created APPOINTMENT with this column.
                if (oldVersion >= 2) {
                    // Existing APPOINTMENT rows read IS_READ_ONLY as 0.
                    db.execSQL("ALTER TABLE 'APPOINTMENT' ADD COLUMN 'IS_READ_ONLY' INTEGER DEFAULT 0")
                }
            }
            if (oldVersion <= 20) {
                Timber.i("Applying schema changes from version 21...")
                // Flag columns on TENANT get DEFAULT 0 so existing tenant rows read as 0; the text
                // and timestamp columns start NULL.
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'LAST_UPDATED' INTEGER")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'PREVIEW_CODE' TEXT")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'HAS_BOLOGNA' INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'HAS_ADVERTISING' INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'HAS_TWITTER' INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'TWITTER_TIMELINE_TYPE' TEXT")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'TWITTER_TIMELINE_KEYWORD' TEXT")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'TWITTER_TIMELINE_RESULTS_TYPE' TEXT")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'TWITTER_TIMELINE_INCLUDE_REPLIES' INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'TWITTER_TIMELINE_INCLUDE_RETWEETS' INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'HAS_MEMBER_CENTRIC' INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'MEMBER_CENTRIC_APP_NAME' TEXT")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'MEMBER_CENTRIC_PACKAGE_ID' TEXT")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'MEMBER_CENTRIC_TENANT_CODE' TEXT")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'MEMBER_CENTRIC_LABEL' TEXT")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'MEMBER_CENTRIC_ICON_URL' TEXT")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'MEMBER_CENTRIC_PLAY_STORE_URL' TEXT")
                // Below version 7 the version-7 block has just created INFORMATION with these columns.
                if (oldVersion >= INFO_ITEMS_INTRODUCED) {
                    // For oldVersion 7 through 20 INFORMATION came from an earlier open and gains
                    // the four columns; for 6 or below it is skipped.
                    db.execSQL("ALTER TABLE 'INFORMATION' ADD COLUMN 'INFORMATION_TYPE' TEXT")
                    db.execSQL("ALTER TABLE 'INFORMATION' ADD COLUMN 'CUSTOM1' TEXT")
                    db.execSQL("ALTER TABLE 'INFORMATION' ADD COLUMN 'CUSTOM2' TEXT")
                    db.execSQL("ALTER TABLE 'INFORMATION' ADD COLUMN 'EXTRACTED_CONTENT' TEXT")
                }
                // These four tables first exist at version 21, the value of BOLOGNA_INTRODUCED;
                // recreating QUEUED_REQUEST discards any requests it held.
                TenantNavMenuItemDao.dropTable(db, true)
                TenantNavMenuItemDao.createTable(db, true)
                TenantNavMenuItemGroupDao.dropTable(db, true)
                TenantNavMenuItemGroupDao.createTable(db, true)
                EventPushPreferencesDao.dropTable(db, true)
                EventPushPreferencesDao.createTable(db, true)
                QueuedRequestDao.dropTable(db, true)
                QueuedRequestDao.createTable(db, true)
            }
            // BOLOGNA_INTRODUCED is 21, so this block runs for oldVersion 21 or below and produces
            // version 22; named constants and plain numbers play the same role as thresholds
            // throughout the chain.
            if (oldVersion <= BOLOGNA_INTRODUCED) {
                Timber.i("Applying schema changes from version 22...")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'LOCKED_MENU_INSTRUCTIONS' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SESSION_RESOURCE_REQUIREMENT_ID' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SPEAKER_RESOURCE_REQUIREMENT_ID' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'EXHIBITOR_RESOURCE_REQUIREMENT_ID' TEXT")
                if (oldVersion >= DYNAMIC_MENU_INTRODUCED) {
                    // For oldVersion 9 through 21 NAV_MENU_ITEM came from an earlier open and
                    // gains both columns.
                    db.execSQL("ALTER TABLE 'NAV_MENU_ITEM' ADD COLUMN 'VISIBILITY' TEXT")
                    db.execSQL("ALTER TABLE 'NAV_MENU_ITEM' ADD COLUMN 'ACCESS_REQUIREMENTS' TEXT")
                }
                UserRoleDao.dropTable(db, true)
                UserRoleDao.createTable(db, true)
                if (oldVersion >= BOLOGNA_INTRODUCED) {
                    // Inside a block entered only for oldVersion 21 or below, this passes only at
                    // exactly 21; for 20 and below the version-21 block has just created
                    // TENANT_NAV_MENU_ITEM in this run.
                    db.execSQL("ALTER TABLE 'TENANT_NAV_MENU_ITEM' ADD COLUMN 'VISIBILITY' TEXT")
                    db.execSQL("ALTER TABLE 'TENANT_NAV_MENU_ITEM' ADD COLUMN 'ACCESS_REQUIREMENTS' TEXT")
                }
                if (oldVersion >= SOCIAL_FEATURES_INTRODUCED) {
                    // MESSAGE first exists at version 15, so only files from 15 onward already
                    // hold it when this block runs.
                    db.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN 'TENANT_ID' INTEGER")
                }
                // TENANT_SOCIAL_PROFILE, TENANT_ALERT and TENANT_PUSH_PREFERENCES first exist at
                // version 22, the value BOLOGNA_MESSAGING_ALERTS_AND_NOTIFICATIONS_INTRODUCED
                // records for later guards.
                TenantSocialProfileDao.dropTable(db, true)
                TenantSocialProfileDao.createTable(db, true)
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'ALERTS_LATEST_VERSION' TEXT")
                TenantAlertDao.dropTable(db, true)
                TenantAlertDao.createTable(db, true)
                TenantPushPreferencesDao.dropTable(db, true)
                TenantPushPreferencesDao.createTable(db, true)
            }
            // The constant is 22, so this block runs for oldVersion 22 or below and produces
            // version 23.
            if (oldVersion <= BOLOGNA_MESSAGING_ALERTS_AND_NOTIFICATIONS_INTRODUCED) {
                Timber.i("Applying schema changes from version 23...")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'IS_BRANDED' INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'APP_ICON_IDENTIFIER' TEXT")
                if (oldVersion >= SOCIAL_FEATURES_INTRODUCED) {
                    // SELECTED_TENANT was recreated by the version-15 block for older files, so
                    // only files at 15 or later take the ALTER.
                    db.execSQL("ALTER TABLE 'SELECTED_TENANT' ADD COLUMN 'HAS_SHOWN_WIDGET_ONBOARDING' INTEGER DEFAULT 0")
                }
                // Both widget tables start empty after any upgrade from version 22 or earlier.
                WidgetDao.dropTable(db, true)
                WidgetDao.createTable(db, true)
                DashboardWidgetItemDao.dropTable(db, true)
                DashboardWidgetItemDao.createTable(db, true)
            }
            if (oldVersion <= 23) {
                Timber.i("Applying schema changes from version 24...")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'CHILD_SESSIONS_LABEL' TEXT")
                // Existing sessions get PARENT_SESSION_ID 0, not NULL.
                db.execSQL("ALTER TABLE 'SESSION' ADD COLUMN 'PARENT_SESSION_ID' INTEGER DEFAULT 0")
            }
            if (oldVersion <= 24) {
                Timber.i("Applying schema changes from version 25...")
                // The custom list tables first exist at version 25, the value of
                // CUSTOM_LISTS_INTRODUCED used by later guards.
                CustomListDefinitionDao.dropTable(db, true)
                CustomListDefinitionDao.createTable(db, true)
                CustomListItemDao.dropTable(db, true)
                CustomListItemDao.createTable(db, true)
                CustomListItemTagDao.dropTable(db, true)
                CustomListItemTagDao.createTable(db, true)
                EventItemTypeDao.dropTable(db, true)
                EventItemTypeDao.createTable(db, true)
                // Below version 9 NAV_MENU_ITEM was created in this run with this column.
                if (oldVersion >= DYNAMIC_MENU_INTRODUCED) {
                    db.execSQL("ALTER TABLE 'NAV_MENU_ITEM' ADD COLUMN 'LIST_DEFINITION_ID' TEXT")
                }
                // The three entity tables gain RELATED_CUSTOM_ITEM_IDS without a guard, as none of
                // them is ever recreated in this chain.
                db.execSQL("ALTER TABLE 'SESSION' ADD COLUMN 'RELATED_CUSTOM_ITEM_IDS' TEXT")
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'RELATED_CUSTOM_ITEM_IDS' TEXT")
                db.execSQL("ALTER TABLE 'SPEAKER' ADD COLUMN 'RELATED_CUSTOM_ITEM_IDS' TEXT")
            }
            // CUSTOM_LISTS_INTRODUCED is 25, so this block runs for oldVersion 25 or below and
            // produces version 26.
            if (oldVersion <= CUSTOM_LISTS_INTRODUCED) {
                Timber.i("Applying schema changes from version 26...")
                EventTerminologyDao.dropTable(db, true)
                EventTerminologyDao.createTable(db, true)
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'PROFILE_ACCESS_ROLE_ID' TEXT")
                if (oldVersion >= CUSTOM_LISTS_INTRODUCED) {
                    // Within this block the guard passes only at exactly 25; for 24 and below
                    // CUSTOM_LIST_ITEM was created in this run by the previous block.
                    db.execSQL("ALTER TABLE 'CUSTOM_LIST_ITEM' ADD COLUMN 'SEARCH_KEYWORDS' TEXT")
                }
            }
            if (oldVersion <= 26) {
                Timber.i("Applying schema changes from version 27...")
                if (oldVersion >= SOCIAL_FEATURES_INTRODUCED) {
                    // USER_PROFILE and SOCIAL_PROFILE are recreated by the version-15 block for
                    // older files, hence the guard at 15.
                    db.execSQL("ALTER TABLE 'USER_PROFILE' ADD COLUMN 'EMAIL_HASH' TEXT")
                    db.execSQL("ALTER TABLE 'SOCIAL_PROFILE' ADD COLUMN 'EMAIL_HASH' TEXT")
                }
                if (oldVersion >= BOLOGNA_MESSAGING_ALERTS_AND_NOTIFICATIONS_INTRODUCED) {
                    // TENANT_SOCIAL_PROFILE predates the run only from version 22; the index has
                    // no IF NOT EXISTS.
                    db.execSQL("ALTER TABLE 'TENANT_SOCIAL_PROFILE' ADD COLUMN 'EMAIL_HASH' TEXT")
                    db.execSQL("CREATE INDEX IDX_TENANT_SOCIAL_PROFILE_EMAIL_HASH ON TENANT_SOCIAL_PROFILE (EMAIL_HASH);")
                }
                // For oldVersion 14 or below FAVORITE_PERSON is built twice in one run; no
                // favorite rows survive an upgrade from 26 or earlier.
                FavoritePersonDao.dropTable(db, true)
                FavoritePersonDao.createTable(db, true)
            }
            if (oldVersion <= 27) {
                Timber.i("Applying schema changes from version 28...")
                // Created with raw SQL rather than a DAO call, and without IF NOT EXISTS, so
                // either table already being present throws and triggers the reset. Like the
                // rebuilt SESSION_SPEAKER, each holds one row per ID pair, a later insert
                // replacing an earlier one.
                db.execSQL("CREATE TABLE 'SESSION_EXHIBITOR' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT , " + "'SESSION_ID' INTEGER, 'EXHIBITOR_ID' INTEGER," + "'SORT_ORDER' INTEGER, UNIQUE('SESSION_ID','EXHIBITOR_ID') ON CONFLICT REPLACE);")
                db.execSQL("CREATE TABLE 'SPEAKER_EXHIBITOR' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT , " + "'SPEAKER_ID' INTEGER, 'EXHIBITOR_ID' INTEGER," + "'SORT_ORDER' INTEGER, UNIQUE('SPEAKER_ID','EXHIBITOR_ID') ON CONFLICT REPLACE);")
            }
            if (oldVersion <= 28) {
                Timber.i("Applying schema changes from version 29...")
                // EVENT_DIRECTORY_ENTRY first exists at version 29, the value of
                // PAGED_DIRECTORY_INTRODUCED.
                EventDirectoryEntryDao.dropTable(db, true)
                EventDirectoryEntryDao.createTable(db, true)
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'LAST_DIRECTORY_VERSION' TEXT")
            }
            // The constant is 29, so this block runs for oldVersion 29 or below and produces
            // version 30.
            if (oldVersion <= PAGED_DIRECTORY_INTRODUCED) {
                Timber.i("Applying schema changes from version 30...")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'LATEST_LOCAL_CONTENT_VERSION' TEXT")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'LATEST_SERVER_CONTENT_VERSION' TEXT")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'CHANGES_AFTER_VERSION' TEXT")
                if (oldVersion >= BOLOGNA_INTRODUCED) {
                    // TENANT_NAV_MENU_ITEM predates the run only from version 21.
                    db.execSQL("ALTER TABLE 'TENANT_NAV_MENU_ITEM' ADD COLUMN 'LIST_DEFINITION_ID' TEXT")
                }
                if (oldVersion >= CUSTOM_LISTS_INTRODUCED) {
                    // For oldVersion 25 through 29 both custom list tables came from an earlier
                    // open; the three indexes use no IF NOT EXISTS, so an existing index of the
                    // same name throws.
                    db.execSQL("ALTER TABLE 'CUSTOM_LIST_DEFINITION' ADD COLUMN 'TENANT_ID' INTEGER")
                    db.execSQL("ALTER TABLE 'CUSTOM_LIST_DEFINITION' ADD COLUMN 'HIDE_TIME_COMPONENTS' INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE 'CUSTOM_LIST_DEFINITION' ADD COLUMN 'DEFAULT_TIME_ZONE' TEXT")
                    db.execSQL("CREATE INDEX IDX_CUSTOM_LIST_DEF_EVENTID ON CUSTOM_LIST_DEFINITION (EVENT_ID);")
                    db.execSQL("CREATE INDEX IDX_CUSTOM_LIST_DEF_TENANTID ON CUSTOM_LIST_DEFINITION (TENANT_ID);")
                    db.execSQL("ALTER TABLE 'CUSTOM_LIST_ITEM' ADD COLUMN 'TENANT_ID' INTEGER")
                    db.execSQL("ALTER TABLE 'CUSTOM_LIST_ITEM' ADD COLUMN 'OVERRIDE_TIME_ZONE' TEXT")
                    db.execSQL("CREATE INDEX IDX_CUSTOM_LIST_ITEM_DEFID ON CUSTOM_LIST_ITEM (LIST_DEFINITION_ID);")
                }
                if (oldVersion >= SOCIAL_FEATURES_INTRODUCED) {
                    // EXTERNAL_IDENTITY_PROVIDER is recreated by the version-15 block for older
                    // files, hence the guard.
                    db.execSQL("ALTER TABLE 'EXTERNAL_IDENTITY_PROVIDER' ADD COLUMN 'HELP_URL' TEXT")
                }
                // TENANT_RESOURCE first exists at version 30, the value of
                // BOLOGNA_CUSTOM_LISTS_INTRODUCED used by the guard in the version-33 block.
                TenantResourceDao.dropTable(db, true)
                TenantResourceDao.createTable(db, true)
            }
            if (oldVersion <= 30) {
                Timber.i("Applying schema changes from version 31...")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'LOCKED_MENU_INSTRUCTIONS' TEXT")
            }
            // The constant is 31, so this block runs for oldVersion 31 or below and produces
            // version 32.
            if (oldVersion <= BOLOGNA_ACCESS_RESTRICTIONS_INTRODUCED) {
                Timber.i("Applying schema changes from version 32...")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'THEME_IDENTIFIER' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SIGNATURE_PHOTO_IDENTIFIER' TEXT")
            }
            if (oldVersion <= 32) {
                Timber.i("Applying schema changes from version 33...")
                db.execSQL("ALTER TABLE 'TENANT' ADD COLUMN 'USER_HAS_IDENTITIES' INTEGER DEFAULT 0")
                // IDENTITY_SOURCE and ORG_EXTERNAL_IDENTITY first exist at version 33.
                IdentitySourceDao.dropTable(db, true)
                IdentitySourceDao.createTable(db, true)
                OrgExternalIdentityDao.dropTable(db, true)
                OrgExternalIdentityDao.createTable(db, true)
                // Each of these five guards names the first version in which its table exists. For
                // oldVersion 25 the first four run, while TENANT_RESOURCE, created in this run by
                // the version-30 block, is skipped.
                if (oldVersion >= HANDOUTS_INTRODUCED) {
                    db.execSQL("ALTER TABLE 'HANDOUT' ADD COLUMN 'IS_GATEWAY' INTEGER DEFAULT 0")
                }
                if (oldVersion >= INFO_ITEMS_INTRODUCED) {
                    db.execSQL("ALTER TABLE 'INFORMATION' ADD COLUMN 'IS_GATEWAY' INTEGER DEFAULT 0")
                }
                if (oldVersion >= DYNAMIC_MENU_INTRODUCED) {
                    db.execSQL("ALTER TABLE 'NAV_MENU_ITEM' ADD COLUMN 'IS_GATEWAY' INTEGER DEFAULT 0")
                }
                if (oldVersion >= BOLOGNA_INTRODUCED) {
                    db.execSQL("ALTER TABLE 'TENANT_NAV_MENU_ITEM' ADD COLUMN 'IS_GATEWAY' INTEGER DEFAULT 0")
                }
                if (oldVersion >= BOLOGNA_CUSTOM_LISTS_INTRODUCED) {
                    db.execSQL("ALTER TABLE 'TENANT_RESOURCE' ADD COLUMN 'IS_GATEWAY' INTEGER DEFAULT 0")
                }
            }
            // The constant is 33, so this block runs for oldVersion 33 or below and produces
            // version 34.
            if (oldVersion <= ORGANIZATION_IDENTITY_SOURCES_INTRODUCED) {
                Timber.i("Applying schema changes from version 34...")
                db.execSQL("ALTER TABLE 'SESSION' ADD COLUMN 'RELATIONSHIP_TYPE' TEXT")
                db.execSQL("ALTER TABLE 'SESSION' ADD COLUMN 'CHILD_SESSION_IDS' TEXT")
                if (oldVersion >= CUSTOM_LISTS_INTRODUCED) {
                    // Existing list definitions read IS_GROUPED as 1 and HIDE_DETAILS as 0.
                    db.execSQL("ALTER TABLE 'CUSTOM_LIST_DEFINITION' ADD COLUMN 'IS_GROUPED' INTEGER DEFAULT 1")
                    db.execSQL("ALTER TABLE 'CUSTOM_LIST_DEFINITION' ADD COLUMN 'HIDE_DETAILS' INTEGER DEFAULT 0")
                }
                // The three tenant tag tables start empty after any upgrade from version 33 or
                // earlier.
                TenantTagDao.dropTable(db, true)
                TenantTagDao.createTable(db, true)
                TenantTagGroupDao.dropTable(db, true)
                TenantTagGroupDao.createTable(db, true)
                TenantCustomListItemTagDao.dropTable(db, true)
                TenantCustomListItemTagDao.createTable(db, true)
            }
            if (oldVersion <= 34) {
                Timber.i("Applying schema changes from version 35...")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'TIME_DISPLAY' TEXT")
            }
            if (oldVersion <= 35) {
                Timber.i("Applying schema changes from version 36...")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SESSION_RESOURCE_ACCESS_INSTRUCTIONS' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SPEAKER_RESOURCE_ACCESS_INSTRUCTIONS' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'EXHIBITOR_RESOURCE_ACCESS_INSTRUCTIONS' TEXT")
                db.execSQL("ALTER TABLE 'SESSION' ADD COLUMN 'VIDEO_CONTENT_URL' TEXT")
                if (oldVersion >= CUSTOM_LISTS_INTRODUCED) {
                    // CUSTOM_LIST_DEFINITION predates the run only from version 25.
                    db.execSQL("ALTER TABLE 'CUSTOM_LIST_DEFINITION' ADD COLUMN 'RESOURCE_ACCESS_INSTRUCTIONS' TEXT")
                }
            }
            if (oldVersion <= 36) {
                Timber.i("Applying schema changes from version 37...")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'SHOW_EXHIBITOR_CUSTOM_SORTING' INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'EXHIBITOR_CUSTOM_SORTING_LABEL' TEXT")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'HIDE_SECTIONS_EXHIBITOR_CUSTOM_SORTING' INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'SORTING' TEXT")
                // Below version 3 HANDOUT was created in this run with this column.
                if (oldVersion >= HANDOUTS_INTRODUCED) {
                    // For oldVersion 3 through 36 existing handouts gain SORT_ORDER as NULL.
                    db.execSQL("ALTER TABLE 'HANDOUT' ADD COLUMN 'SORT_ORDER' INTEGER")
                }
            }
            if (oldVersion <= 37) {
                Timber.i("Applying schema changes from version 38...")
                db.execSQL("ALTER TABLE 'EVENT' ADD COLUMN 'LOCKED_ITEM_INSTRUCTIONS' TEXT")
                db.execSQL("ALTER TABLE 'EXHIBITOR' ADD COLUMN 'SCHEDULE_APPOINTMENT_URL' TEXT")
                db.execSQL("ALTER TABLE 'SESSION' ADD COLUMN 'VISIBILITY' TEXT")
                db.execSQL("ALTER TABLE 'SESSION' ADD COLUMN 'ACCESS_REQUIREMENTS' TEXT")
                db.execSQL("ALTER TABLE 'SESSION' ADD COLUMN 'LOCKED_ITEM_INSTRUCTIONS' TEXT")
            }
            if (oldVersion <= 38) {
                Timber.i("Applying schema changes from version 39...")
                if (oldVersion >= BOLOGNA_MESSAGING_ALERTS_AND_NOTIFICATIONS_INTRODUCED) {
                    // TENANT_ALERT predates the run only from version 22; for older files the
                    // version-22 block has just created it.
                    db.execSQL("ALTER TABLE 'TENANT_ALERT' ADD COLUMN 'ACCESS_REQUIREMENTS' TEXT")
                }
            }
            if (oldVersion <= 39) {
                Timber.i("Applying schema changes from version 40...")
                if (oldVersion > CUSTOM_LISTS_INTRODUCED) {
                    // > 25 is the same test as >= 26: EVENT_TERMINOLOGY first exists at version
                    // 26, created by the block for oldVersion 25 or below.
                    db.execSQL("ALTER TABLE 'EVENT_TERMINOLOGY' ADD COLUMN 'EXHIBITOR_PROPERTY_CONTACT' TEXT")
                }
                db.execSQL("ALTER TABLE 'SESSION' ADD COLUMN 'VIDEO_ADDITIONAL_TEXT' TEXT")
                db.execSQL("ALTER TABLE 'SESSION' ADD COLUMN 'VIDEO_BUTTON_LABEL' TEXT")
            }
            // Reached only when every applicable block ran without throwing.
            Timber.i("Schema upgrade completed successfully!")
        } catch (e: Exception) {
            // Any exception from any block lands here after some of the statements may already
            // have run, so the schema can be partly migrated at this point.
            Timber.e(e, "Exception caught while attempting to perform schema upgrade")
            Timber.w("Resetting database schema (dropping all tables)...")
            // The true argument uses IF EXISTS, so tables absent from an old file do not raise;
            // onCreate then builds the version-40 schema with every DAO table empty, and all
            // stored rows are gone.
            DaoMaster.dropAllTables(db, true)
            // An exception from these two calls is not caught and leaves onUpgrade; otherwise
            // onUpgrade returns normally and the open completes.
            onCreate(db)
        }
    }

    /**
     * Each constant is the first schema version in which a given table exists, so oldVersion >=
     * constant means that table came from an earlier open rather than being created in this run.
     * Several also serve as block thresholds, where oldVersion <= constant selects the step
     * producing the next version. They are declared out of numeric order, with 22 before 21.
     */
    companion object {

        /**
         * HANDOUT is created by the block for oldVersion 2 or below, which produces version 3.
         */
        private const val HANDOUTS_INTRODUCED = 3
        /**
         * INFORMATION is created by the block for oldVersion 6 or below, which produces version 7.
         */
        private const val INFO_ITEMS_INTRODUCED = 7
        /**
         * NAV_MENU_ITEM is created by the block for oldVersion 8 or below, which produces version
         * 9.
         */
        private const val DYNAMIC_MENU_INTRODUCED = 9
        /**
         * Covers the fourteen tables the block for oldVersion 14 or below recreates, including
         * MESSAGE, SELECTED_TENANT and the profile tables.
         */
        private const val SOCIAL_FEATURES_INTRODUCED = 15
        /**
         * Covers TENANT_SOCIAL_PROFILE and TENANT_ALERT, created by the block for oldVersion 21 or
         * below.
         */
        private const val BOLOGNA_MESSAGING_ALERTS_AND_NOTIFICATIONS_INTRODUCED = 22
        /**
         * Covers TENANT_NAV_MENU_ITEM, created by the block for oldVersion 20 or below.
         */
        private const val BOLOGNA_INTRODUCED = 21
        /**
         * Guards only TENANT_RESOURCE, created by the block for oldVersion 29 or below.
         */
        private const val BOLOGNA_CUSTOM_LISTS_INTRODUCED = 30
        /**
         * Used only as the threshold of the block that produces version 32.
         */
        private const val BOLOGNA_ACCESS_RESTRICTIONS_INTRODUCED = 31
        /**
         * Covers CUSTOM_LIST_DEFINITION and CUSTOM_LIST_ITEM, created by the block for oldVersion
         * 24 or below.
         */
        private const val CUSTOM_LISTS_INTRODUCED = 25
        /**
         * Used only as the threshold of the block that produces version 30.
         */
        private const val PAGED_DIRECTORY_INTRODUCED = 29
        /**
         * Used only as the threshold of the block that produces version 34.
         */
        private const val ORGANIZATION_IDENTITY_SOURCES_INTRODUCED = 33
    }
}
