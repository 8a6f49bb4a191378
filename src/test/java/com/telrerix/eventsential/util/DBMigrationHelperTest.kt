package com.telrerix.eventsential.util

import android.database.sqlite.SQLiteDatabase
import com.telrerix.eventsential.greendao.SessionExhibitor
import com.telrerix.eventsential.greendao.dao.DaoMaster
import com.telrerix.eventsential.greendao.dao.DaoSession
import org.greenrobot.greendao.database.StandardDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * DBMigrationHelper's upgrade rule: a database falls through every block from its own version up to 40 and keeps
 * its rows; when a block fails, every table is dropped and made again at version 40.
 */
@RunWith(RobolectricTestRunner::class)
class DBMigrationHelperTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun upgradeFrom27() {
        // A version-27 database: the version-40 tables less what the blocks for 28 to 40 add
        val session = upgrade(27) { old ->
            old.execSQL("DROP TABLE SESSION_EXHIBITOR")
            old.execSQL("DROP TABLE SPEAKER_EXHIBITOR")
            for ((table, columns) in addedAfter27) for (column in columns.split(" ")) old.execSQL("ALTER TABLE $table DROP COLUMN $column")
        }
        // the upgrade ran through instead of dropping every table, and the event reads with every column
        assertEquals("Kept", session.eventDao.load(7L)?.name)
        // the join table the block for 28 makes: a pair inserted again replaces the row
        session.sessionExhibitorDao.insert(SessionExhibitor(null, 1L, 2L, 1))
        session.sessionExhibitorDao.insert(SessionExhibitor(null, 1L, 2L, 5))
        assertEquals(listOf(5), session.sessionExhibitorDao.loadAll().map { it.sortOrder })
    }

    @Test
    fun aFailingBlockResetsEveryTable() {
        // A version-38 database that already has the column the block for 39 adds: that block fails
        val session = upgrade(38) {}
        assertNull(session.eventDao.load(7L))
    }

    /** Writes a database at [version] (the version-40 tables changed by [change], an event "Kept"), then opens it through DBMigrationHelper. */
    private fun upgrade(version: Int, change: (SQLiteDatabase) -> Unit): DaoSession {
        ctx.deleteDatabase("palermodb") // the one ESApp opened at start-up
        val file = ctx.getDatabasePath("palermodb").apply { parentFile?.mkdirs() }
        val old = SQLiteDatabase.openOrCreateDatabase(file, null)
        DaoMaster.createAllTables(StandardDatabase(old), false)
        change(old)
        old.execSQL("INSERT INTO EVENT (_id, NAME) VALUES (?, ?)", arrayOf<Any>(7L, "Kept"))
        old.version = version
        old.close()
        return DaoMaster(DBMigrationHelper(ctx).writableDb).newSession()
    }

    private val addedAfter27 = mapOf(
        "EVENT" to "LAST_DIRECTORY_VERSION THEME_IDENTIFIER SIGNATURE_PHOTO_IDENTIFIER TIME_DISPLAY SESSION_RESOURCE_ACCESS_INSTRUCTIONS " +
                "SPEAKER_RESOURCE_ACCESS_INSTRUCTIONS EXHIBITOR_RESOURCE_ACCESS_INSTRUCTIONS SHOW_EXHIBITOR_CUSTOM_SORTING " +
                "EXHIBITOR_CUSTOM_SORTING_LABEL HIDE_SECTIONS_EXHIBITOR_CUSTOM_SORTING LOCKED_ITEM_INSTRUCTIONS",
        "TENANT" to "LATEST_LOCAL_CONTENT_VERSION LATEST_SERVER_CONTENT_VERSION CHANGES_AFTER_VERSION LOCKED_MENU_INSTRUCTIONS USER_HAS_IDENTITIES",
        "TENANT_NAV_MENU_ITEM" to "LIST_DEFINITION_ID IS_GATEWAY",
        "CUSTOM_LIST_DEFINITION" to "TENANT_ID HIDE_TIME_COMPONENTS DEFAULT_TIME_ZONE IS_GROUPED HIDE_DETAILS RESOURCE_ACCESS_INSTRUCTIONS",
        "CUSTOM_LIST_ITEM" to "TENANT_ID OVERRIDE_TIME_ZONE",
        "EXTERNAL_IDENTITY_PROVIDER" to "HELP_URL",
        "HANDOUT" to "IS_GATEWAY SORT_ORDER",
        "INFORMATION" to "IS_GATEWAY",
        "NAV_MENU_ITEM" to "IS_GATEWAY",
        "SESSION" to "RELATIONSHIP_TYPE CHILD_SESSION_IDS VIDEO_CONTENT_URL VISIBILITY ACCESS_REQUIREMENTS LOCKED_ITEM_INSTRUCTIONS " +
                "VIDEO_ADDITIONAL_TEXT VIDEO_BUTTON_LABEL",
        "EXHIBITOR" to "SORTING SCHEDULE_APPOINTMENT_URL",
        "TENANT_ALERT" to "ACCESS_REQUIREMENTS",
        "EVENT_TERMINOLOGY" to "EXHIBITOR_PROPERTY_CONTACT",
    )
}
