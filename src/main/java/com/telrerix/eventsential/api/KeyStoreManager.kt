/*
 * Encrypts strings into Base64 text and back with an RSA key pair held in the Android Keystore
 * under one fixed alias. encryptString lets getKeyPair create the pair on first use through
 * generateKeyPair, while decryptString only loads an existing pair, so decrypting before any
 * encryption yields null. Every failure is logged and returned as null instead of thrown. Callers
 * reach the single shared instance through getInstance().
 */
package com.telrerix.eventsential.api

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.util.Base64
import androidx.core.util.Pair
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.util.ArrayList
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.security.auth.x500.X500Principal
import timber.log.Timber

class KeyStoreManager private constructor(){

	/**
	 * Null or blank input returns null rather than a ciphertext of an empty string.
	 */
	fun encryptString(context: Context, cleartext: String?): String? {
		try{
			if (cleartext.isNullOrBlank()) {
				return null
			}

			val keys = getKeyPair(context, true) ?: run {
				Timber.e("Unable to retrieve keys")
				return null
			}

			val encryptCipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
			// keys.second is the public key; only the private key in keys.first can reverse this.
			encryptCipher.init(Cipher.ENCRYPT_MODE, keys.second)
			val bos = ByteArrayOutputStream()
			val cipherOut = CipherOutputStream(bos, encryptCipher)
			cipherOut.write(cleartext.toByteArray(Charset.forName("UTF-8")))
			cipherOut.flush()
			// close() runs the final cipher step, so bos holds the complete ciphertext only after
			// it.
			cipherOut.close()
			return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT)
		}
		catch(exc: Exception){
			Timber.e(exc,"Failed to encrypt string")
		}

		return null
	}

	fun decryptString(context: Context, cipherText: String?): String? {
		try{
			if (cipherText.isNullOrBlank()) {
				return null
			}

			// Passing false means a missing key is not created here, since a new pair could not
			// decrypt text made with an earlier one.
			val keys = getKeyPair(context, false) ?: run {
				Timber.e("Unable to retrieve private key")
				return null
			}

			val encryptCipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
			encryptCipher.init(Cipher.DECRYPT_MODE, keys.first)
			val cipherIn = CipherInputStream(ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), encryptCipher)
			val bytes = ArrayList<Byte>()
			var nextByte = cipherIn.read()
			while (nextByte != -1) {
				bytes.add(nextByte.toByte())
				nextByte = cipherIn.read()
			}
			cipherIn.close()
			val bytesArray = ByteArray(bytes.size)
			for (i in bytesArray.indices) {
				bytesArray[i] = bytes[i]
			}
			return String(bytesArray, 0, bytesArray.size, Charset.forName("UTF-8"))
		}
		catch(exc: Exception){
			Timber.e(exc,"Failed to decrypt string")
		}

		return null
	}

	/**
	 * With generateIfNecessary it generates at most once and then reloads with false, so the
	 * recursion is one level deep even if generation fails.
	 */
	private fun getKeyPair(context: Context, generateIfNecessary: Boolean): Pair<PrivateKey, PublicKey>? {
		try{
			val keyStore = KeyStore.getInstance(PROVIDER)
			keyStore.load(null)

			if(!keyStore.containsAlias(ALIAS) && generateIfNecessary){
				generateKeyPair(context)
				return getKeyPair(context, false)
			}

			// When the alias is absent, getKey returns null and this cast throws, which the catch
			// turns into a null result.
			val privateKey = keyStore.getKey(ALIAS, null) as PrivateKey
			val publicKey = keyStore.getCertificate(ALIAS)?.publicKey

			if(publicKey != null){
				return Pair(privateKey, publicKey)
			}
			Timber.e("Failed to load key pair.")
		}
		catch(exc: Exception){
			Timber.e(exc,"Exception caught while attempting to load key pair")
		}

		return null
	}

	/**
	 * The generated pair is stored under ALIAS and the returned value is discarded, because
	 * getKeyPair reads it back from the keystore. The Date constructor counts years from 1900 and
	 * months from zero, hence the subtractions and the 11.
	 */
	private fun generateKeyPair(context: Context){
		try{
			val keySpec = KeyPairGeneratorSpec.Builder(context)
				.setAlias(ALIAS)
				.setSubject(X500Principal("CN=user, O=Sample Company, C=US"))
				.setSerialNumber(BigInteger.ONE)
				.setStartDate(Date(2017 - 1900, 0, 1))
				.setEndDate(Date(2099 - 1900, 11, 31))
				.build()

			val kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
			kpg.initialize(keySpec)
			kpg.generateKeyPair()
		}
		catch(exc: Exception){
			Timber.e(exc,"Failed to generate key pair")
		}
	}

	companion object {
		private val instance: KeyStoreManager = KeyStoreManager()
		fun getInstance(): KeyStoreManager { return instance }

		private const val ALIAS = "EventsentialKeyAlias"
		private const val PROVIDER = "AndroidKeyStore"
		private const val CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding"
	}
}
