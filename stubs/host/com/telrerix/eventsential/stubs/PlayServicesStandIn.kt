// Google Play services location stand-in (host side, a device part; never called by app code): Robolectric
// shadows that answer the Play services calls EventBaseActivity makes as a phone with Play services and a
// location fix would. GoogleApiAvailability reports the services present, a GoogleApiClient built with
// connection callbacks connects at once, and the fused location provider's last location is the one the host
// sets in PlayServicesStandIn.location. Used with @Config(shadows = [...these], instrumentedPackages =
// ["com.google.android.gms"]).
package com.telrerix.eventsential.stubs

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.concurrent.TimeUnit

object PlayServicesStandIn {
    /** The device's last known position. */
    @JvmStatic
    var location: Location? = null
}

@Implements(GoogleApiAvailability::class)
class ShadowPlayServicesAvailability {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}

@Implements(FusedLocationProviderClient::class)
class ShadowFusedLocationProvider {
    @Implementation
    fun getLastLocation(): Task<Location?> = Tasks.forResult(PlayServicesStandIn.location)
}

@Implements(GoogleApiClient.Builder::class)
class ShadowGoogleApiClientBuilder {
    @RealObject
    private lateinit var builder: GoogleApiClient.Builder
    private val callbacks = ArrayList<GoogleApiClient.ConnectionCallbacks>()

    @Implementation
    fun addConnectionCallbacks(listener: GoogleApiClient.ConnectionCallbacks): GoogleApiClient.Builder {
        callbacks += listener
        return builder
    }

    @Implementation
    fun build(): GoogleApiClient = ConnectingClient(callbacks)
}

/** A client that connects on the main thread as soon as it is asked to. */
class ConnectingClient(private val callbacks: MutableList<GoogleApiClient.ConnectionCallbacks>) : GoogleApiClient() {
    private var connected = false

    override fun connect() {
        Handler(Looper.getMainLooper()).post {
            connected = true
            callbacks.toList().forEach { it.onConnected(null) }
        }
    }

    override fun disconnect() { connected = false }
    override fun reconnect() { disconnect(); connect() }
    override fun isConnected() = connected
    override fun isConnecting() = false
    override fun hasConnectedApi(api: Api<*>) = connected
    override fun getConnectionResult(api: Api<*>) = ConnectionResult(ConnectionResult.SUCCESS)
    override fun blockingConnect(): ConnectionResult { connected = true; return ConnectionResult(ConnectionResult.SUCCESS) }
    override fun blockingConnect(timeout: Long, unit: TimeUnit) = blockingConnect()
    override fun clearDefaultAccountAndReconnect(): PendingResult<Status> = throw UnsupportedOperationException()
    override fun stopAutoManage(activity: FragmentActivity) {}
    override fun registerConnectionCallbacks(listener: ConnectionCallbacks) { callbacks += listener }
    override fun isConnectionCallbacksRegistered(listener: ConnectionCallbacks) = listener in callbacks
    override fun unregisterConnectionCallbacks(listener: ConnectionCallbacks) { callbacks -= listener }
    override fun registerConnectionFailedListener(listener: OnConnectionFailedListener) {}
    override fun isConnectionFailedListenerRegistered(listener: OnConnectionFailedListener) = false
    override fun unregisterConnectionFailedListener(listener: OnConnectionFailedListener) {}
    override fun dump(prefix: String, fd: FileDescriptor, writer: PrintWriter, args: Array<String>) {}
}
