package com.telrerix.eventsential.api

import com.telrerix.eventsential.stubs.server.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket

/** TLSSocketFactory against the replacement API server, whose certificate the test JVM trusts. */
@RunWith(RobolectricTestRunner::class)
class TLSSocketFactoryTest {

    private lateinit var url: URL

    @Before
    fun startServer() {
        StubServer.ensureStarted()
        url = URL(StubServer.apiRoot() + "/stubs/ping")
    }

    @Test
    fun requestGoesOverTheRequiredTLSVersions() {
        // As NetworkDelegate.getSecureConnection sets it up.
        val connection = url.openConnection() as HttpsURLConnection
        connection.sslSocketFactory = TLSSocketFactory()

        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }

    @Test
    fun socketsAllowOnlyTLSv12AndTLSv13() {
        val socket = TLSSocketFactory().createSocket(url.host, url.port) as SSLSocket
        socket.use {
            val enabled = it.enabledProtocols.toSet()
            assertTrue(enabled.contains("TLSv1.2"))
            assertTrue(setOf("TLSv1.2", "TLSv1.3").containsAll(enabled))
            it.startHandshake()
            assertTrue(it.session.protocol in setOf("TLSv1.2", "TLSv1.3"))
        }
    }
}
