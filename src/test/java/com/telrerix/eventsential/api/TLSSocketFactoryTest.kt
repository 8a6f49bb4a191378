package com.telrerix.eventsential.api

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory

// ESApp, named in the manifest, is not in the build yet.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class TLSSocketFactoryTest {

    private lateinit var server: HttpsServer
    private lateinit var platformDefault: SSLContext

    /**
     * A local HTTPS server with a self-signed localhost certificate made by keytool, which the
     * platform default SSLContext is set to trust for the test.
     */
    @Before
    fun startServer() {
        val dir = Files.createTempDirectory("tls").toFile()
        val keyStoreFile = File(dir, "localhost.p12")
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path,
            "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "1",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", keyStoreFile.path, "-storepass", "secret")
            .inheritIO().start()
        assertEquals(0, keytool.waitFor())
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStoreFile.inputStream().use { keyStore.load(it, "secret".toCharArray()) }
        dir.deleteRecursively()

        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, "secret".toCharArray()) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore) }.trustManagers
        val context = SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }

        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/ping") { exchange ->
            val body = "pong".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()

        platformDefault = SSLContext.getDefault()
        SSLContext.setDefault(context)
    }

    @After
    fun stopServer() {
        SSLContext.setDefault(platformDefault)
        server.stop(0)
    }

    @Test
    fun requestGoesOverTheRequiredTLSVersions() {
        // As NetworkDelegate.getSecureConnection sets it up.
        val connection = URL("https://localhost:${server.address.port}/ping").openConnection() as HttpsURLConnection
        connection.sslSocketFactory = TLSSocketFactory()

        assertEquals(200, connection.responseCode)
        assertEquals("pong", connection.inputStream.bufferedReader().readText())
        connection.disconnect()
    }

    @Test
    fun socketsAllowOnlyTLSv12AndTLSv13() {
        val socket = TLSSocketFactory().createSocket("localhost", server.address.port) as SSLSocket
        socket.use {
            val enabled = it.enabledProtocols.toSet()
            assertTrue(enabled.contains("TLSv1.2"))
            assertTrue(setOf("TLSv1.2", "TLSv1.3").containsAll(enabled))
            it.startHandshake()
            assertTrue(it.session.protocol in setOf("TLSv1.2", "TLSv1.3"))
        }
    }
}
