/*
 * Fetches an ad for an event or tenant off the main thread and hands the result to a
 * FetchAdCallback on the main thread. doInBackground checks the IDs and connectivity, then passes
 * the request to NetworkDelegate.getAd. onPostExecute parses the response body as a JSON object
 * and sends it to onSuccess, or reports the status code through onError. The Context is held only
 * weakly, and once it has been collected the callback is never invoked.
 */
package com.telrerix.eventsential.async

import android.content.Context
import android.os.AsyncTask
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import org.json.JSONObject
import timber.log.Timber
import java.lang.ref.WeakReference

class FetchAdTask
(
    private val ctxRef: WeakReference<Context>,
    private val eventId: Long?,
    private val tenantId: Long?,
    private val area: String,
    private val size: String,
    private val callback: FetchAdCallback
) : AsyncTask<Void, Void, NetworkResponse>() {

    override fun doInBackground(vararg params: Void): NetworkResponse {

        // At least one positive ID is needed. For example, eventId 0 with tenantId 5 passes, while
        // null with -1 throws here on the background thread, and then no callback runs.
        if ( (eventId == null || eventId <= 0) && (tenantId == null || tenantId <= 0)) {
            throw IllegalArgumentException("Either an event ID or organization ID is required.")
        }
        if (!ESApp.instance.isOnline) {
            Timber.v("Tried to load ad banner but no internet connection was found")
            // -999 signals that no internet connection is available
            return NetworkResponse(false, -999)
        }

        val ctx = ctxRef.get()
            ?: return NetworkResponse(false)

        return NetworkDelegate.getAd(ctx, eventId, tenantId, area, size)

    }

    override fun onPostExecute(resp: NetworkResponse) {

        super.onPostExecute(resp)

        // When the Context has been collected, neither onSuccess nor onError is called.
        if (ctxRef.get() == null) {
            return
        }

        if (resp.success) {
            try {
                // A body that is not a String, or not a JSON object, falls into the catch and is
                // reported as an error with the response's status code.
                val adInfo = JSONObject(resp.data as String)
                callback.onSuccess(adInfo)
            } catch (e: Exception) {
                Timber.e(e, "Exception caught while attempting to retrieve ad banner details")
                callback.onError(resp.statusCode)
            }
        } else {
            callback.onError(resp.statusCode)
        }

    }

    // Labels for the area argument, which is passed unchanged to NetworkDelegate.getAd.
    companion object {
        const val AREA_ABOUTTHISAPP = "About This App"
        const val AREA_ANNOUNCEMENTS = "Announcements"
        const val AREA_COMMUNITY = "My Community"
        const val AREA_CONVERSATION = "Conversation"
        const val AREA_CUSTOM_LIST = "Custom List"
        const val AREA_DASHBOARD = "Dashboard"
        const val AREA_DIRECTORY = "Directory"
        const val AREA_EVENTDETAILS = "Event Details"
        const val AREA_EVENTS = "Events"
        const val AREA_EXHIBITORS = "Exhibitors"
        const val AREA_FEED = "Feed"
        const val AREA_FLOORPLAN = "Floorplan"
        const val AREA_HTML_CONTENT = "HTML Content"
        const val AREA_MAPS = "Maps"
        const val AREA_MESSAGING = "Messaging"
        const val AREA_RESOURCES = "Resources"
        const val AREA_SCHEDULE = "Schedule"
        const val AREA_SPEAKERS = "Speakers"
        const val AREA_TIMELINE = "Timeline"
        const val AREA_TWITTER = "Twitter"
    }

}
