// Stand-in for Airship's push receiver base class: the real library is not served. A test or the start
// driver delivers a push by broadcasting an intent with action ACTION_PUSH_RECEIVED to the app's receiver;
// its extras become the PushMessage, and onPushReceived runs on a worker thread (the app's handler blocks
// on image loads). This stand-in posts no notification itself, so notificationPosted is false.
package com.urbanairship

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.urbanairship.push.PushMessage

abstract class AirshipReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_PUSH_RECEIVED) return
        val message = PushMessage(intent.extras ?: Bundle())
        val pending = goAsync()
        Thread {
            try {
                onPushReceived(context, message, false)
            } finally {
                pending?.finish()
            }
        }.start()
    }

    open fun onPushReceived(context: Context, message: PushMessage, notificationPosted: Boolean) {}

    open fun onChannelCreated(context: Context, channelId: String) {}

    open fun onChannelUpdated(context: Context, channelId: String) {}

    open fun onChannelRegistrationFailed(context: Context) {}

    companion object {
        const val ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED"
    }
}
