/*
 * Turns incoming push messages into local Android notifications, or into a session reset,
 * depending on the "type" key in the push bundle. onPushReceived first reads an event ID and an
 * organization ID from the bundle and requires at least one of them. It then branches on the type.
 * The private-message, event-announcement and organization-announcement branches each build a
 * NotificationCompat notification, refresh the matching local data through ESApp or
 * ESAccountManager, and attach a PendingIntent that opens the right activity over a parent back
 * stack. These branches only fill in a notification and an ID, and a single post step at the end
 * shows it. The channel callbacks only log.
 */
package com.telrerix.eventsential.util

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.ConversationDetailActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.OrgMainActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao
import com.telrerix.eventsential.model.Constants
import com.urbanairship.AirshipReceiver
import com.urbanairship.push.PushMessage
import timber.log.Timber

class ESAirshipReceiver : AirshipReceiver() {

    override fun onChannelUpdated(ctx: Context, channelId: String) {
        super.onChannelUpdated(ctx, channelId)
        Timber.d("UA channel updated. Channel ID: $channelId")
    }

    override fun onChannelCreated(ctx: Context, channelId: String) {
        super.onChannelCreated(ctx, channelId)
        Timber.d("UA channel created. Channel ID: $channelId")
    }

    /**
     * Only logs; unlike the other two channel callbacks, this one makes no superclass call.
     */
    override fun onChannelRegistrationFailed(ctx: Context) {
        Timber.i("UA channel registration failed.")
    }

    override fun onPushReceived(ctx: Context,
                                message: PushMessage,
                                notificationPosted: Boolean) {
        // The superclass handling runs first; everything after it only adds the app's own
        // processing.
        super.onPushReceived(ctx, message, notificationPosted)
        Timber.i("Push received. Message: $message; posted: $notificationPosted")
        // Any exception from the database lookups, image loading or notification building is
        // caught by the outer catch and logged, so it never propagates out of the receiver.
        try {
            val pushBundle = message.pushBundle
            val type = pushBundle.getString("type")
            // Without a type no branch can be chosen, so nothing is posted.
            if (type.isNullOrEmpty()) {
                Timber.e("No notification type specified, unable to process.")
                return
            }

            val eventIdStr = pushBundle.getString("eventId")
            val organizationIdStr = pushBundle.getString("organizationId")
            var eventId: Long? = null
            // An empty value or "0" counts as absent. A non-numeric value such as "abc" makes
            // toLong throw, which is logged and leaves eventId null, so a bad ID behaves like a
            // missing one.
            if (!eventIdStr.isNullOrEmpty() && eventIdStr != "0") {
                try {
                    eventId = eventIdStr.toLong()
                }
                catch (e: Exception) {
                    Timber.e("Failed to parse event ID: $eventIdStr")
                }
            }

            var orgId: Long? = null
            if (!organizationIdStr.isNullOrEmpty() && organizationIdStr != "0") {
                try {
                    orgId = organizationIdStr.toLong()
                }
                catch (e: Exception) {
                    Timber.e("Failed to parse organization ID: $organizationIdStr")
                }
            }
            // This check runs before the type branches, so it applies to every type,
            // invalidateSession included. For example, eventId "0" with no organizationId leaves
            // both null and the push is dropped here.
            if (eventId == null && orgId == null) {
                Timber.e("No event ID or organization ID was found.")
                return
            }

            // notificationId stays 0 unless a branch sets it, and the post step uses that to tell
            // whether any branch produced a notification.
            var notification: Notification? = null
            var notificationId = 0
            var tag: String? = null
            // Types are compared ignoring case, so "PrivateMessage" matches too. The builder gets
            // the raw type as its channel, but setChannelId below replaces it with the fixed
            // lowercase name.
            if (type.equals("privateMessage", true)) {
                val msgNotificationBuilder = NotificationCompat.Builder(ctx, type)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                // Figure out sender info
                val senderId = pushBundle.getString("senderId")
                // The alert is split at the first colon followed by whitespace into at most two
                // parts. "Ann: See you at 5" gives ["Ann", "See you at 5"], used as title and text
                // when senderName or messageText are absent. An alert without ": " yields one
                // part, so the string resources are used instead.
                val alertStrings = message.alert?.split(":\\s".toRegex(), 2)?.toTypedArray()
                val titleMsg = if (pushBundle.containsKey("senderName"))
                    pushBundle.getString("senderName")
                else if (alertStrings?.size == 2)
                    alertStrings[0]
                else
                    ctx.getString(R.string.NotificationMessageSingleTitle)
                val summaryMsg = if (pushBundle.containsKey("messageText"))
                    pushBundle.getString("messageText")
                else if (alertStrings?.size == 2)
                    alertStrings[1]
                else
                    ctx.getString(R.string.NotificationMessageGenericContent)

                msgNotificationBuilder.setContentTitle(titleMsg)
                        .setContentText(summaryMsg)
                        .setSmallIcon(R.drawable.ic_stat_message)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_MESSAGE)
                        .setChannelId("privateMessage")
                // Always keep an independent notification per conversation.
                tag = if (!senderId.isNullOrEmpty() && !eventIdStr.isNullOrEmpty()) {
                    // Private event message use case.
                    "E=[eventId]/S=[senderId]"
                            .replace("[eventId]", eventIdStr)
                            .replace("[senderId]", senderId)
                } else if (!senderId.isNullOrEmpty() && !organizationIdStr.isNullOrEmpty()) {
                    // Private tenant message use case.
                    "O=[orgId]/S=[senderId]"
                            .replace("[orgId]", organizationIdStr)
                            .replace("[senderId]", senderId)
                } else if (!senderId.isNullOrEmpty()) {
                    // Private anywhere message use case.
                    "S=[senderId]".replace("[senderId]", senderId)
                } else {
                    // Fallback tag.
                    null
                }

                // The sender's picture comes from the stored event profile when an event ID was
                // parsed, and otherwise from the tenant profile matched by orgId and senderId. A
                // missing row leaves pictureUrl null and the notification has no large icon.
                var pictureUrl: String? = null
                if (!senderId.isNullOrEmpty()) {
                    if (eventId != null) {
                        val eventProfile = Tools.locateEventUserProfile(ESApp.getInstance().getDaoSession(), eventId, senderId)
                        pictureUrl = eventProfile?.profile?.pictureUrl
                    }
                    else {
                        val tenantProfile = ESApp.getInstance().getDaoSession().getTenantSocialProfileDao().queryBuilder()
                                .where(TenantSocialProfileDao.Properties.TenantId.eq(orgId), TenantSocialProfileDao.Properties.UserId.eq(senderId))
                                .unique()
                        pictureUrl = tenantProfile?.pictureUrl
                    }
                }

                // The literal text "null" is rejected as well as null or empty values.
                if (!pictureUrl.isNullOrEmpty() && pictureUrl != "null") {
                    try {
                        val res = ctx.resources
                        // The image is requested at most at the platform's large-icon size, made
                        // oval, then scaled to exactly that size. Loading uses Picasso's blocking
                        // get() on the receiver's thread. Any failure is caught so the
                        // notification is still posted without a picture.
                        val rh = res.getDimension(android.R.dimen.notification_large_icon_height).toInt()
                        val rw = res.getDimension(android.R.dimen.notification_large_icon_width).toInt()
                        var imgBm = PicassoHttp.getInstance(ctx)
                                ?.load(Extensions.withMaxSize(pictureUrl, rw, rh))
                                ?.transform(RoundedTransformationBuilder().oval(true).build())
                                ?.get()
                        if (imgBm != null) {
                            imgBm = Bitmap.createScaledBitmap(imgBm, rw, rh, false)
                            msgNotificationBuilder.setLargeIcon(imgBm)
                        }
                    }
                    catch (e: Exception) {
                        Timber.e(e, "Failed to load notification picture")
                    }
                }
                // Stored messages are refreshed so the conversation is current when opened. When
                // both IDs are present, the event wins.
                if (eventId != null) {
                    ESApp.getInstance().fetchEventMessages(ctx, eventId)
                }
                else if (orgId != null) {
                    ESApp.getInstance().fetchOrgMessages(ctx, orgId)
                }

                // Event extras are used when an event ID exists. Otherwise orgId is non-null,
                // because the check above returned when both were null.
                val resultIntent = Intent(ctx, ConversationDetailActivity::class.java)
                if (eventId != null) {
                    resultIntent.putExtra("EventID", eventId)
                    resultIntent.putExtra("ContextEventID", eventId)
                }
                else {
                    resultIntent.putExtra("TenantID", orgId)
                    resultIntent.putExtra("ContextTenantID", orgId)
                }
                resultIntent.putExtra("UserID", senderId)
                resultIntent.putExtra("FromNotification", true)
                val stackBuilder = TaskStackBuilder.create(ctx)
                // Adds the back stack for the Intent (but not the Intent itself)
                if (eventId != null) {
                    stackBuilder.addParentStack(EventMainActivity::class.java)
                }
                else {
                    stackBuilder.addParentStack(OrgMainActivity::class.java)
                }
                // Adds the Intent that starts the Activity to the top of the stack
                stackBuilder.addNextIntent(resultIntent)
                // The tag identifies a conversation, for example "E=42/S=u7" for event 42 and
                // sender u7. It is the notification tag at post time, and its hashCode is the
                // request code here, so each conversation keeps its own notification and intent.
                // With no sender the tag is null and the request code is 0. FLAG_CANCEL_CURRENT
                // replaces an earlier intent with the same request code, so a tap uses the newest
                // push's extras.
                val pendingIntent = stackBuilder.getPendingIntent(tag?.hashCode() ?: 0,
                        PendingIntent.FLAG_CANCEL_CURRENT)
                msgNotificationBuilder.setContentIntent(pendingIntent)

                // Every message notification shares this ID, so only the tag keeps conversations
                // apart; a second push for the same conversation replaces the first.
                notificationId = Constants.NOTIFICATION_ID_MESSAGES
                notification = msgNotificationBuilder.build()
            }
            else if (type.equals("announcement", true)) {
                val alertNotificationBuilder = NotificationCompat.Builder(ctx, type)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)

                // This type needs an event; an announcement carrying only an organization ID is
                // dropped without posting.
                if (eventId == null) {
                    Timber.e("Event ID wasn't found, could not process event announcement push notification")
                    return
                }
                // A failed refresh is logged, and the notification is still shown.
                try {
                    ESApp.getInstance().fetchEventAnnouncements(eventId)
                }
                catch (e: Exception) {
                    Timber.e(e, "Failed to retrieve new event announcements")
                }
                alertNotificationBuilder.
                        setContentTitle(ctx.getString(R.string.EventNotificationSingleTitle))
                        .setContentText(message.alert)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setCategory(Notification.CATEGORY_EMAIL)
                        .setChannelId("announcement")

                val resultIntent = Intent(ctx, EventMainActivity::class.java)
                resultIntent.putExtra("EventID", eventId)
                resultIntent.putExtra("ContextEventID", eventId)
                resultIntent.putExtra("SelectedItemHref", "screen://announcements")

                // A missing or non-numeric announcementId is skipped, so the activity opens the
                // announcements screen without a specific item.
                val extraAnnouncementIdStr: String? = message.getExtra("announcementId", null)
                extraAnnouncementIdStr?.toLongOrNull()?.let { announcementId ->
                    Timber.v("Found embedded announcement ID: $announcementId")
                    resultIntent.putExtra("InResponseToAlertId", announcementId)
                }

                val stackBuilder = TaskStackBuilder.create(ctx)
                // Adds the back stack for the Intent (but not the Intent itself)
                stackBuilder.addParentStack(EventMainActivity::class.java)
                // Adds the Intent that starts the Activity to the top of the stack
                stackBuilder.addNextIntent(resultIntent)
                // Request code 0 with FLAG_UPDATE_CURRENT means each new event announcement
                // rewrites the extras of the same pending intent, so a tap opens the latest one.
                val pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                alertNotificationBuilder.setContentIntent(pendingIntent)

                // With a fixed ID and a null tag, a new event announcement replaces the one
                // already shown.
                notificationId = Constants.NOTIFICATION_ID_EVENT_ALERTS
                notification = alertNotificationBuilder.build()
            }
            else if (type.equals("org-announce", true)) {
                val alertNotificationBuilder = NotificationCompat.Builder(ctx, type)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)

                // Mirrors the event branch, but keyed on the organization; without orgId nothing
                // is posted.
                if (orgId == null) {
                    Timber.e("Organization ID wasn't found, could not process organization announcement push notification")
                    return
                }
                try {
                    ESAccountManager.fetchOrganizationAnnouncements(ctx, orgId)
                }
                catch (e: Exception) {
                    Timber.e(e, "Failed to fetch organization announcements")
                }
                alertNotificationBuilder.
                        setContentTitle(ctx.getString(R.string.OrgNotificationSingleTitle))
                        .setContentText(message.alert)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setCategory(Notification.CATEGORY_EMAIL)
                        .setChannelId("org-announce")

                val resultIntent = Intent(ctx, OrgMainActivity::class.java)
                resultIntent.putExtra("TenantID", orgId)
                resultIntent.putExtra("ContextTenantID", orgId)
                resultIntent.putExtra("SelectedItemHref", "screen://announcements")

                val extraAnnouncementIdStr: String? = message.getExtra("announcementId", null)
                extraAnnouncementIdStr?.toLongOrNull()?.let { announcementId ->
                    Timber.v("Found embedded announcement ID: $announcementId")
                    resultIntent.putExtra("InResponseToAlertId", announcementId)
                }

                val stackBuilder = TaskStackBuilder.create(ctx)
                // Adds the back stack for the Intent (but not the Intent itself)
                stackBuilder.addParentStack(OrgMainActivity::class.java)
                // Adds the Intent that starts the Activity to the top of the stack
                stackBuilder.addNextIntent(resultIntent)
                // Shares request code 0 with the event-announcement intent. The target activity
                // differs, so the two pending intents are distinct.
                val pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                alertNotificationBuilder.setContentIntent(pendingIntent)

                notificationId = Constants.NOTIFICATION_ID_ORG_ALERTS
                notification = alertNotificationBuilder.build()
            }
            else if (type.equals("invalidateSession", true)) {
                // This path returns without posting, so it skips the final check. It is only
                // reached when the earlier ID check passed.
                Timber.i("Received push signal to invalidate local session")
                ESAccountManager.invalidateSession(ctx)
                return
            }
            // Posts under the tag (null for announcements) and the branch's ID. Reusing a tag and
            // ID pair replaces the earlier notification.
            if (notificationId > 0 && notification != null) {
                val nm = NotificationManagerCompat.from(ctx)
                nm.notify(tag, notificationId, notification)
            }
            else {
                // Reached when the type matched no branch, because the announcement branches
                // return early on their own failures.
                Timber.e("Unrecognized notification type: $type")
            }
        }
        catch (e: Exception) {
            Timber.e(e, "Failed to generate notification")
        }
    }

}
