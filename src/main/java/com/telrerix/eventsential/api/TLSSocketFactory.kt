package com.telrerix.eventsential.api

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * The platform's default SSL socket factory, with every socket it makes limited to the TLS versions
 * the API requires: TLSv1.2, and TLSv1.3 where the platform has it. Older versions are turned off.
 * On a platform without TLSv1.2 making a socket throws IllegalArgumentException.
 */
class TLSSocketFactory : SSLSocketFactory() {

    companion object {
        private const val REQUIRED_PROTOCOL = "TLSv1.2"
        private const val OPTIONAL_PROTOCOL = "TLSv1.3"
    }

    private val delegate: SSLSocketFactory = SSLContext.getDefault().socketFactory

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(): Socket = enableTLS(delegate.createSocket())

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        enableTLS(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket = enableTLS(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        enableTLS(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket = enableTLS(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        enableTLS(delegate.createSocket(address, port, localAddress, localPort))

    private fun enableTLS(socket: Socket): Socket {
        if (socket is SSLSocket) {
            socket.enabledProtocols = if (socket.supportedProtocols.contains(OPTIONAL_PROTOCOL)) {
                arrayOf(REQUIRED_PROTOCOL, OPTIONAL_PROTOCOL)
            } else {
                arrayOf(REQUIRED_PROTOCOL)
            }
        }
        return socket
    }
}
