// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have: a
// KeyStore and an RSA KeyPairGenerator (taking android.security.KeyPairGeneratorSpec, as
// api/KeyStoreManager does) that make real RSA key pairs and keep them in memory by alias, each with a
// minimal certificate carrying the public key; in the start (system property stubs.start.data) also in its
// keystore.properties there, as a phone's key store outlives the app's process. Host side only: tests' setup
// and the start driver call AndroidKeyStoreStandIn.install(); app code never does.
@file:Suppress("DEPRECATION") // KeyPairGeneratorSpec, which api/KeyStoreManager uses
package com.telrerix.eventsential.stubs

import android.security.KeyPairGeneratorSpec
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

object AndroidKeyStoreStandIn {

    private const val NAME = "AndroidKeyStore"

    /** Adds the provider; idempotent. Replaces a copy left by another Robolectric sandbox's class loader. */
    @JvmStatic
    fun install() {
        val present = Security.getProvider(NAME)
        if (present is StandInProvider) return
        if (present != null) Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class Entry(val privateKey: PrivateKey, val certificate: Certificate, val created: Date = Date())

    /** The start's key pairs (alias = private key, public key, creation time), kept with its app storage; tests set none. */
    private val file = System.getProperty("stubs.start.data")?.let { File(it, "keystore.properties") }

    private val entries = ConcurrentHashMap<String, Entry>().apply {
        val saved = Properties()
        file?.takeIf { it.exists() }?.reader()?.use { saved.load(it) }
        for (alias in saved.stringPropertyNames()) {
            val (priv, pub, created) = saved.getProperty(alias).split(",")
            val rsa = KeyFactory.getInstance("RSA")
            put(alias, Entry(rsa.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(priv))),
                PublicKeyCertificate(rsa.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(pub)))), Date(created.toLong())))
        }
    }

    private fun save() {
        val f = file ?: return
        val out = Properties()
        for ((alias, e) in entries) out[alias] = listOf(e.privateKey.encoded, e.certificate.publicKey.encoded)
            .joinToString(",", postfix = "," + e.created.time) { Base64.getEncoder().encodeToString(it) }
        f.parentFile.mkdirs()
        f.writer().use { out.store(it, "AndroidKeyStoreStandIn: the start's key pairs") }
    }

    class StandInProvider : Provider(NAME, "1.0", "Stand-in for the device key store") {
        init {
            put("KeyStore.$NAME", StandInKeyStore::class.java.name)
            put("KeyPairGenerator.RSA", StandInKeyPairGenerator::class.java.name)
        }
    }

    /** Carries the public key where the device would have a self-signed X.509 certificate. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException("not signed")
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException("not signed")
        override fun toString() = "PublicKeyCertificate(${key.algorithm})"
    }

    class StandInKeyPairGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyPairGeneratorSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("initialize with a KeyPairGeneratorSpec")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyPairGeneratorSpec ?: throw IllegalArgumentException("KeyPairGeneratorSpec expected")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialized")
            // addProvider puts this provider last, so "RSA" here comes from the JDK's providers
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(if (spec.keySize > 0) spec.keySize else 2048)
            val pair = generator.generateKeyPair()
            entries[spec.keystoreAlias] = Entry(pair.private, PublicKeyCertificate(pair.public))
            save()
            return pair
        }
    }

    class StandInKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.privateKey
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.let { arrayOf(it.certificate) }
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) = throw UnsupportedOperationException()
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.certificate == cert }?.key
    }
}
