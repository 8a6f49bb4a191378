/*
 * Receives the result of connecting to the Play install referrer service. On an OK response it
 * reads the referrer string, stores it through SettingsManager, then broadcasts an intent.
 * Unsupported or unavailable responses are only logged. Once the response has been handled, the
 * connection is ended, so the referrer is read in a single pass.
 */
package com.telrerix.eventsential

import android.content.Intent

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.telrerix.eventsential.util.SettingsManager

import timber.log.Timber

class InstallReferrerListener(private val referrerClient: InstallReferrerClient, private val app: ESApp) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when(responseCode) {

            InstallReferrerClient.InstallReferrerResponse.OK ->
                // Connection established.
                try {
                    Timber.v("Connected to install referrer client successfully")
                    // Reading the referrer can throw even after OK. The catch below logs that
                    // failure, so nothing is saved or broadcast.
                    val referrerRsp = referrerClient.installReferrer
                    val referrerUrl = referrerRsp.installReferrer
                    Timber.v("Saving install referrer: $referrerUrl")
                    SettingsManager.setInstallReferrer(app, referrerUrl)
                    // The broadcast is sent only after the value has been saved, so any receiver
                    // that reacts to it can read the new referrer from settings.
                    app.sendBroadcast(Intent("RD_Palermo_InstallReferrerUpdated"))
                } catch (e: Exception) {
                    Timber.e(e, "Connected to install referrer client, but an exception was thrown when attempting to read the referrer URL")
                }
            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED ->
                // API not available on the current Play Store app.
                Timber.e("User's Play Store app doesn't support install referrer tracking")
            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE ->
                // Connection couldn't be established.
                Timber.e("Couldn't connect to the install referrer client")
        }
        // Runs for every response code, including codes with no branch above. Those codes fall
        // through without a log line.
        referrerClient.endConnection()
    }

    override fun onInstallReferrerServiceDisconnected() {
        Timber.e("Disconnected from install referrer service")
    }

}
