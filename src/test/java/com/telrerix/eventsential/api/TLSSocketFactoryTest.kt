package com.telrerix.eventsential.api

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/** TLSSocketFactory's rule: every socket it makes has TLSv1.2 and TLSv1.3 enabled and nothing older. */
@RunWith(RobolectricTestRunner::class)
class TLSSocketFactoryTest {

    @Test
    fun socketsEnableTLSv12AndTLSv13WhereThePlatformsDefaultDoesNot() {
        val platform = SSLContext.getDefault()
        // a platform default made for TLSv1, as on older phones: its own sockets don't have TLSv1.2 and TLSv1.3 both enabled
        SSLContext.setDefault(SSLContext.getInstance("TLSv1").apply { init(null, null, null) })
        try {
            TLSSocketFactory().createSocket().use { assertEquals(listOf("TLSv1.2", "TLSv1.3"), (it as SSLSocket).enabledProtocols.toList()) }
        } finally {
            SSLContext.setDefault(platform)
        }
    }
}
