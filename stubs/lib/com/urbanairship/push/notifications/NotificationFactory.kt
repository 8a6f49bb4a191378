// Stand-in for Airship's NotificationFactory: the real library is not served. It is the base the app's
// NullNotificationFactory extends: it builds the notification for a push (null = none) and picks its id.
package com.urbanairship.push.notifications

import android.app.Notification
import android.content.Context
import com.urbanairship.push.PushMessage

abstract class NotificationFactory(context: Context) {

    abstract fun createNotification(pushMessage: PushMessage, notificationId: Int): Notification?

    abstract fun getNextId(pushMessage: PushMessage): Int
}
