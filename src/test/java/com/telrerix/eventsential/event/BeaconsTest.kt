package com.telrerix.eventsential.event

import android.app.NotificationManager
import android.content.pm.PackageManager
import android.location.Location
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.activity.EventAlertDetailActivity
import com.telrerix.eventsential.stubs.PlayServicesStandIn
import com.telrerix.eventsential.stubs.ShadowFusedLocationProvider
import com.telrerix.eventsential.stubs.ShadowGoogleApiClientBuilder
import com.telrerix.eventsential.stubs.ShadowPlayServicesAvailability
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Summit.PHONE, shadows = [ShadowPlayServicesAvailability::class, ShadowFusedLocationProvider::class, ShadowGoogleApiClientBuilder::class],
        instrumentedPackages = ["com.google.android.gms"])
class BeaconsTest {

    /**
     * A phone with Bluetooth LE at the venue during the event monitors the event's beacons; the radio
     * reports entering a beacon's region (and an unknown beacon's), the message is fetched, and the next
     * event screen shows it as a dialog and a notification; the dialog opens the announcements, where opening it marks it read.
     */
    @Test
    fun beaconMessageAtTheVenue() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        PlayServicesStandIn.location = Location("fused").apply { latitude = 50.801; longitude = -1.091 }
        val titles = ArrayList<String?>()
        val run = Summit.run(sequence {
            // the event home's first beacon check (5 s after it opened) passes with no message yet
            Thread.sleep(5500)
            val beacons = BeaconManager.getInstanceForApplication(app)
            val region = beacons.monitoredRegions.single()
            val unknown = Region("other", Identifier.parse("f7826da6-4fa2-4e98-8024-bc5b71e0893e"), Identifier.fromInt(9), Identifier.fromInt(9))
            for (r in listOf(region, unknown)) beacons.monitoringNotifiers.forEach { it.didEnterRegion(r) }
            yield("menu Speakers")
            yield("tap Maya Chen")
            Thread.sleep(5500)
            yield("screen")
            titles += shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getString("android.title") }
            yield("tap View")
            yield("tap Welcome to the Exhibit Hall")
        })
        val shown = run.transcript.substringAfterLast("> screen").substringBefore("> tap View")
        assertTrue(shown, shown.contains("-- dialog --") && shown.contains("Welcome to the Exhibit Hall") && shown.contains("[View]"))
        assertEquals(listOf("Welcome to the Exhibit Hall"), titles)
        val list = run.transcript.substringAfter("> tap View").substringBefore("> tap Welcome")
        assertTrue(list, list.contains("== EventMainActivity · Announcements ==") && list.contains("| 3 | Announcements |") && list.contains("Welcome to the Exhibit Hall"))
        // opened from the list, the message is read
        assertTrue(run.host.top is EventAlertDetailActivity && run.host.screen().contains("Stand A1 demonstrates new tide sensors"))
        assertEquals(true, ESApp.instance.daoSession.beaconMessageDao.load(100861L).isRead)
        assertEquals(listOf(100861L), ESApp.instance.daoSession.beaconMessageDao.loadAll().map { it.id })
        assertEquals(true, ESApp.instance.daoSession.beaconMessageDao.load(100861L).hasShownNotification)
        assertNotNull(ESApp.instance.daoSession.beaconDao.load(100851L).lastDetected)
    }

    /** 100 km from the venue the event's beacons are not monitored, and no message is fetched. */
    @Test
    fun farFromTheVenue() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        PlayServicesStandIn.location = Location("fused").apply { latitude = 51.5; longitude = -0.12 }
        val run = Summit.run(sequence {
            Thread.sleep(5500)
            yield("menu Announcements")
        })
        assertFalse(BeaconManager.getInstanceForApplication(app).isBound(run.host.top as BeaconConsumer))
        assertTrue(run.host.screen().contains("(2 rows)"))
        assertTrue(ESApp.instance.daoSession.beaconMessageDao.loadAll().isEmpty())
    }
}
