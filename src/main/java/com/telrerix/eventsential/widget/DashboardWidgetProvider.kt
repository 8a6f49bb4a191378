package com.telrerix.eventsential.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.OrgMainActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.AlertDao
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.TenantAlertDao
import com.telrerix.eventsential.greendao.dao.UserRoleDao
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import org.json.JSONArray
import timber.log.Timber

/**
 * The organization dashboard on the home screen: the organization's logo and, when the widget is
 * wide enough, its unread counts of announcements, events and conversations, the same counts as
 * the badges of its navigation menu. Each cell opens that screen of the organization.
 * DashboardWidgetConfigurationActivity stores the organization as the Widget row keyed by the app
 * widget id.
 */
class DashboardWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Minimum width in dp for the layout with the counts; narrower widgets show only the logo.
         */
        private const val FULL_LAYOUT_MIN_WIDTH = 360

        /**
         * Counts above this show as this, as in the navigation menu.
         */
        private const val MAX_BADGE_COUNT = 99

        fun buildRemoteViews(context: Context, minWidth: Int, appWidgetId: Int): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_dashboard)
            val daoSession = ESApp.instance.daoSession
            val tenantId = daoSession.widgetDao.load(appWidgetId.toLong())?.tenantId
            val tenant = if (tenantId == null) null else daoSession.tenantDao.load(tenantId)
            if (tenant == null) {
                // Not configured yet, or the organization is gone: the layout stays empty.
                Timber.w("Dashboard widget %d has no organization", appWidgetId)
                return views
            }

            val fullLayout = minWidth >= FULL_LAYOUT_MIN_WIDTH
            views.setViewVisibility(R.id.widget360Container, if (fullLayout) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.widgetNo360Container, if (fullLayout) View.GONE else View.VISIBLE)

            val logoUrl = tenant.logoUrl
            if (!logoUrl.isNullOrBlank() && logoUrl != "null") {
                val picasso = PicassoHttp.getInstance(context)
                picasso?.load(logoUrl)?.into(views, R.id.logo1, intArrayOf(appWidgetId))
                picasso?.load(logoUrl)?.into(views, R.id.logoNo360, intArrayOf(appWidgetId))
            }

            setBadge(views, R.id.badge2, countAnnouncements(tenant))
            setBadge(views, R.id.badge3, countEvents(tenant))
            setBadge(views, R.id.badge4, ESAccountManager.getConversationsForOrg(tenant.id).count { it.unreadMessageCount > 0 })

            views.setOnClickPendingIntent(R.id.cell1, openOrganization(context, tenant, appWidgetId, 1, null))
            views.setOnClickPendingIntent(R.id.widgetNo360Container, openOrganization(context, tenant, appWidgetId, 1, null))
            views.setOnClickPendingIntent(R.id.cell2, openOrganization(context, tenant, appWidgetId, 2, "screen://announcements"))
            views.setOnClickPendingIntent(R.id.cell3, openOrganization(context, tenant, appWidgetId, 3, "screen://events"))
            views.setOnClickPendingIntent(R.id.cell4, openOrganization(context, tenant, appWidgetId, 4, "screen://conversations"))
            return views
        }

        private fun setBadge(views: RemoteViews, badgeId: Int, count: Int) {
            views.setTextViewText(badgeId, minOf(count, MAX_BADGE_COUNT).toString())
            views.setViewVisibility(badgeId, if (count > 0) View.VISIBLE else View.GONE)
        }

        /**
         * Active announcements not yet seen that the user's roles may read. An announcement with
         * access requirements (a JSON array of role ids) needs one of them.
         */
        private fun countAnnouncements(tenant: Tenant): Int {
            val daoSession = ESApp.instance.daoSession
            val userRoles = daoSession.userRoleDao.queryBuilder()
                .where(UserRoleDao.Properties.TenantId.eq(tenant.id)).list().map { it.roleId }
            val alerts = daoSession.tenantAlertDao.queryBuilder()
                .where(TenantAlertDao.Properties.TenantId.eq(tenant.id),
                    TenantAlertDao.Properties.IsActive.eq(true),
                    TenantAlertDao.Properties.Seen.eq(false))
                .list()
            return alerts.count { alert ->
                val requirements = alert.accessRequirements ?: return@count true
                val requiredRoles = JSONArray(requirements)
                requiredRoles.length() == 0 ||
                    (0 until requiredRoles.length()).any { userRoles.contains(Tools.optString(requiredRoles, it)) }
            }
        }

        /**
         * The organization's events with an unseen active announcement or an unread message.
         */
        private fun countEvents(tenant: Tenant): Int {
            val daoSession = ESApp.instance.daoSession
            val eventIds = daoSession.eventDao.queryBuilder()
                .where(EventDao.Properties.TenantId.eq(tenant.id)).list().map { it.id }
            val withNews = HashSet<Long?>()
            daoSession.alertDao.queryBuilder()
                .where(AlertDao.Properties.EventId.`in`(eventIds),
                    AlertDao.Properties.IsActive.eq(true),
                    AlertDao.Properties.Seen.eq(false))
                .list().mapTo(withNews) { it.eventId }
            daoSession.messageDao.queryBuilder()
                .where(MessageDao.Properties.EventId.`in`(eventIds),
                    MessageDao.Properties.IsRead.eq(false))
                .list().mapTo(withNews) { it.eventId }
            return withNews.size
        }

        /**
         * Opens the organization's main screen, at the menu item with the given href when there is
         * one. Each widget cell needs its own request code, or the pending intents would be one.
         */
        private fun openOrganization(context: Context, tenant: Tenant, appWidgetId: Int, cell: Int, href: String?): PendingIntent {
            val intent = Intent(context, OrgMainActivity::class.java)
            intent.putExtra("TenantID", tenant.id)
            intent.putExtra("ContextTenantID", tenant.id)
            if (href != null) {
                intent.putExtra("SelectedItemHref", href)
            }
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            return PendingIntent.getActivity(context, appWidgetId * 10 + cell, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val minWidth = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, minWidth, appWidgetId))
        }
    }
}
