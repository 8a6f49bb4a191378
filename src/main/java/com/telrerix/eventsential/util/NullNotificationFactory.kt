/*
 * Suppresses the display of Urban Airship push notifications: createNotification returns null, so
 * nothing is shown. getNextId still assigns a fresh id from the library's generator.
 */
package com.telrerix.eventsential.util

import android.app.Notification
import android.content.Context

import com.urbanairship.push.PushMessage
import com.urbanairship.push.notifications.NotificationFactory
import com.urbanairship.util.NotificationIdGenerator

class NullNotificationFactory(ctx: Context) : NotificationFactory(ctx) {
  override fun createNotification(pushMessage: PushMessage, notificationId: Int): Notification? {
    return null // no notification is displayed
  }

  override fun getNextId(pushMessage: PushMessage): Int {
    return NotificationIdGenerator.nextID()
  }
}
