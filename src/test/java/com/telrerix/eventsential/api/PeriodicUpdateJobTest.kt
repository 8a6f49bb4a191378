/*
 * Each test signs in a fresh account, then starts the periodic update job the app scheduled, the
 * way the system would. It builds the service with Robolectric and calls onStartJob with
 * JobParameters made by reflection. The test then polls the main looper until the shadow reports
 * the job finished and checks whether a reschedule was asked for. setUp waits for the login's own
 * message fetch first, so that fetch cannot be taken for the job's.
 */
package com.telrerix.eventsential.api

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Looper
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.stubs.AndroidKeyStoreStandIn
import com.telrerix.eventsential.stubs.server.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * The periodic update ESApp schedules, run as the system runs a JobService: it refreshes the profile (a
 * change made on another device arrives) and the messages, and tells the system it finished, also when a message
 * fetch was already running. (The offline queue it replays: ESAppTest.)
 */
@RunWith(RobolectricTestRunner::class)
class PeriodicUpdateJobTest {
    private val app get() = RuntimeEnvironment.getApplication() as ESApp
    /**
     * JUnit makes a new instance for each test, so every test gets its own random address.
     */
    private val email = "p-${UUID.randomUUID().toString().take(8)}@example.com"

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        assertTrue(NetworkDelegate.createESAccount(app, email, "plover-pass", "Pat", "Plover", null).success)
        assertTrue(ESAccountManager.login(app, email, "plover-pass", null, null).success)
        // The job's test counts these broadcasts later, so the login's fetch must have happened
        // first.
        await { shadowOf(app).broadcastIntents.any { it.action == "RD_Palermo_Messages" } } // the login's own fetch
    }

    @After
    fun tearDown() {
        if (ESAccountManager.isLoggedIn(app)) ESAccountManager.terminateUserSession(app, "test finished")
    }

    @Test
    fun theJobRefreshesTheProfileAndFinishes() {
        // The profile is changed on the server only, so the job's refresh is the only way the
        // local title can change.
        editOnAnotherDevice("Tide Watcher")
        val job = runJob()
        await { shadowOf(job).isJobFinished }
        // A job that completes its work must not ask to be rescheduled.
        assertFalse(shadowOf(job).isRescheduleNeeded)
        assertEquals("Tide Watcher", ESAccountManager.getMyProfile(app)!!.title)
        // At least two broadcasts are expected: the login's fetch and the job's.
        assertTrue(shadowOf(app).broadcastIntents.count { it.action == "RD_Palermo_Messages" } >= 2) // the login's fetch and the job's
    }

    @Test
    fun theJobFinishesWhenAMessageFetchIsAlreadyRunning() {
        // The fetch's result is only delivered once the main looper is idled, which await does
        // later.
        ESAccountManager.fetchAllMessages(app, null) // still RUNNING: its result waits for the main thread
        val job = runJob()
        // The pause lets the job's worker reach the fetch still in progress before the looper is
        // idled and that fetch completes.
        Thread.sleep(3000) // the job's worker meets the running fetch
        await { shadowOf(job).isJobFinished }
        assertFalse(shadowOf(job).isRescheduleNeeded)
    }

    @Test
    fun offlineTheJobAsksToBeRunAgain() {
        // With no active network, the job must finish and ask to be run again.
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val job = runJob()
        await { shadowOf(job).isJobFinished }
        assertTrue(shadowOf(job).isRescheduleNeeded)
    }

    /** The scheduled job, started as the system starts it. */
    private fun runJob(): PeriodicUpdateJob {
        // single() asserts that exactly one pending job has the periodic-update id.
        val info = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single { it.id == Constants.JOB_ID_PERIODIC_UPDATE }
        assertEquals(PeriodicUpdateJob::class.java.name, info.service.className)
        val service = Robolectric.buildService(PeriodicUpdateJob::class.java).create().get()
        // JobParameters has no public constructor, so the constructor with the most parameters is
        // called reflectively. Ints get the job id, booleans false, longs 0, and every other type
        // null.
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        val params = constructor.newInstance(*constructor.parameterTypes.map<Class<*>, Any?> {
            when (it) {
                Int::class.javaPrimitiveType -> info.id
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }.toTypedArray()) as JobParameters
        // onStartJob must return true, meaning the work goes on in the background and jobFinished
        // is called later.
        assertTrue(service.onStartJob(params))
        return service
    }

    private fun editOnAnotherDevice(title: String) {
        val token = JSONObject(NetworkDelegate.loginWithESAccount(app, email, "plover-pass", null).data as String).getJSONObject("token").getString("access_token")
        // Only the title is changed. The other optional fields are sent as null.
        assertTrue(NetworkDelegate.updateMyProfile(app, token, email, "Pat", "Plover", title, null, null, null, null, null, null).success)
    }

    /**
     * Polls for up to 30 seconds, idling the main looper and sleeping 20 ms on each pass.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            assertTrue("the job did not finish", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
