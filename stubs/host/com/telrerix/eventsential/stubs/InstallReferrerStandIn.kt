// Stand-in for the app store's install-referrer service, which a phone has and Robolectric does not (host side only: a
// test names it in @Config(shadows = [InstallReferrerStandIn::class], instrumentedPackages = ["com.android.installreferrer"])).
// A Robolectric shadow of the Install Referrer library's client: startConnection waits, as the binding to the store's
// service does, until the host calls deliver(referrer); then the listener hears OK and getInstallReferrer returns the
// referrer as the store's service gives it. App code is untouched: it makes its usual library calls.
package com.telrerix.eventsential.stubs

import android.os.Bundle
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.android.installreferrer.api.InstallReferrerClientImpl", isInAndroidSdk = false)
class InstallReferrerStandIn {
    private var referrer: String? = null

    @Implementation
    fun startConnection(listener: InstallReferrerStateListener) {
        waiting = this to listener
    }

    @Implementation
    fun isReady() = referrer != null

    @Implementation
    fun getInstallReferrer() = ReferrerDetails(Bundle().apply { putString("install_referrer", referrer) })

    @Implementation
    fun endConnection() {
        referrer = null
    }

    companion object {
        private var waiting: Pair<InstallReferrerStandIn, InstallReferrerStateListener>? = null

        /** The store's service answers the app's connection with [referrer] (call on the main thread, as a service connection is). */
        fun deliver(referrer: String) {
            val (client, listener) = waiting ?: error("the app has not asked for its install referrer")
            waiting = null
            client.referrer = referrer
            listener.onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK)
        }
    }
}
