/*
 * Delivers pushes to the app through AppStart actions and checks what follows: the notifications
 * posted, the broadcasts sent, the rows stored and the screen reached. Each test starts logged in
 * as ana and ends any open session afterwards. A "push" action carries key=value fields such as
 * type, organizationId, senderId, eventId and alert, and a "notification" action taps a posted
 * notification by its text. Notifications posted in one AppStart run are still there for a later
 * run in the same test, which is how the first test opens the conversation from its notification.
 */
package com.telrerix.eventsential.util

import android.app.NotificationManager
import com.telrerix.eventsential.AppStart
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.activity.ConversationDetailActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.OrgAlertDetailActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.event.TO_SUMMIT
import com.telrerix.eventsential.greendao.dao.TenantAlertDao
import com.telrerix.eventsential.stubs.AndroidKeyStoreStandIn
import com.telrerix.eventsential.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Pushes delivered as the push service does (the Airship stand-in's broadcast, the start driver's `push`)
 * to ESAirshipReceiver, and their notifications tapped (`notification`), from the app's start.
 */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication() as ESApp

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        AndroidKeyStoreStandIn.install()
        // Permissions are granted before the login. assertTrue fails setUp, and so every test, if
        // the login does not succeed.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        assertTrue(ESAccountManager.login(app, "ana@example.com", "ana-pass-1", null, null).success)
    }

    @After
    fun tearDown() {
        if (ESAccountManager.isLoggedIn(app)) ESAccountManager.terminateUserSession(app, "test finished")
    }

    @Test
    fun aPrivateMessageNotifiesWithTheSenderAndOpensTheConversation() {
        // The alert "Ben Okafor: Did you read it?" is posted with the text "Did you read it?". The
        // tag "O=10/S=u-ben" joins the organizationId and the senderId. single() also checks that
        // exactly one notification was posted.
        AppStart.run("tap Done", "push type=privateMessage organizationId=10 senderId=u-ben alert=\"Ben Okafor: Did you read it?\"")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Did you read it?", notifications.allNotifications.single().extras.getCharSequence("android.text").toString())
        assertEquals("O=10/S=u-ben", notifications.activeNotifications.single().tag)
        // later, from the notification
        val host = AppStart.run("notification Ben Okafor")
        assertTrue(host.top is ConversationDetailActivity)
        assertTrue(host.screen(), host.screen().contains("Could you review the grant text?"))
        // the push fetched the organization's messages
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "RD_Palermo_Messages" && it.getLongExtra("TenantID", 0) == 10L && it.getBooleanExtra("Success", false) })
        assertTrue(app.daoSession.messageDao.loadAll().any { it.tenantId == 10L && it.content == "Could you review the grant text?" })
    }

    @Test
    fun anOrganizationAnnouncementOpensTheAnnouncements() {
        val host = AppStart.run("tap Done", "push type=org-announce organizationId=10 announcementId=1403 alert=\"Office closed on Friday\"",
                "notification Office closed on Friday")
        assertTrue(host.top is OrgAlertDetailActivity)
        assertTrue(host.screen(), host.screen().contains("The society office is closed for the holiday."))
        // Tenant 10 has 3 stored alerts after the push.
        assertEquals(3L, app.daoSession.tenantAlertDao.queryBuilder().where(TenantAlertDao.Properties.TenantId.eq(10L)).count())
    }

    @Test
    fun anEventAnnouncementFetchesTheEventsAnnouncementsAndOpensThem() {
        // Uma (stubs/seed.json; no photo, so the drawer shows its Events row) joins the event on this phone (pushes reach the events selected on it), then back home
        ESAccountManager.terminateUserSession(app, "another account")
        // uma signs in after ana's session is ended. The run selects the event, goes back, then
        // delivers the push and taps its notification.
        assertTrue(ESAccountManager.login(app, "uma@example.com", "uma-pass-9", null, null).success)
        val host = AppStart.run(*TO_SUMMIT.toTypedArray(), "back",
                "push type=announcement eventId=1001 alert=\"Doors open at 8\"", "notification Doors open at 8")
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Here the notification text is the whole alert, since the alert has no sender name before
        // a colon.
        assertEquals("Doors open at 8", posted.extras.getCharSequence("android.text").toString())
        // The push stored an alert for event 1001, and its text is shown on the event's main
        // screen.
        assertTrue(app.daoSession.alertDao.loadAll().any { it.eventId == 1001L })
        assertTrue(host.top is EventMainActivity)
        assertTrue(host.screen(), host.screen().contains("Room change: Workshop B"))
    }

    @Test
    fun aPushWithoutItsTypeOrAnIdPostsNothing() {
        // There are three pushes: one with no type, an org-announce with organizationId 0, and an
        // announcement with no eventId. None of them may post a notification.
        AppStart.run("tap Done", "push organizationId=10 alert=\"no type\"", "push type=org-announce organizationId=0 alert=\"no id\"",
                "push type=announcement organizationId=10 alert=\"an event's, without the event\"")
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }
}
