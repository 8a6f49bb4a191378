/*
 * Lets the user choose which active tenant a newly placed dashboard widget shows, then saves that
 * choice and draws the widget. onCreate reads the widget id and sets a cancelled result up front.
 * It then loads the tenants whose selected-tenant rows are active and takes one of three paths:
 * with none it finishes with a toast, with one it picks that tenant at once, and with more it
 * lists them by name in a RecyclerView. A row tap or the single-tenant path reaches chooseOrg,
 * which stores the Widget row, switches the result to OK, renders the widget and finishes.
 */
package com.telrerix.eventsential.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.BaseActivity
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.Widget
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.TenantDao
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools

import timber.log.Timber

import kotlin.math.roundToInt

class DashboardWidgetConfigurationActivity : BaseActivity() {
    private val listItems = ArrayList<GroupedListItem<Tenant>>()
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent lacks the extra, and that value is then
     * used for the result and the stored row.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Built once in onCreate and reused by chooseOrg, so both the cancelled and the OK result
     * carry the same widget id.
     */
    private var resultIntent: Intent? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.widget_dashboard_configure)
        setUpStatusBar(ContextCompat.getColor(this, R.color.CardListBackgroundColor))
        getIntent().let { intent ->
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            resultIntent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Setting RESULT_CANCELED first means backing out, or the no-tenant finish below,
            // reports a cancelled setup; only chooseOrg replaces it with RESULT_OK.
            setResult(RESULT_CANCELED, resultIntent)
        }
        // Only rows flagged IsActive count, and their tenant ids feed the `in` filter of the
        // tenant query below.
        ESApp.instance.daoSession.selectedTenantDao.queryBuilder().where(SelectedTenantDao.Properties.IsActive.eq(true)).list().let { selectedTenants ->
            val tenantIds = ArrayList<Long>()
            selectedTenants.forEach { selectedTenant ->
                tenantIds.add(selectedTenant.tenantId)
            }
            ESApp.instance.daoSession.tenantDao.queryBuilder().where(TenantDao.Properties.Id.`in`(tenantIds)).orderAsc(TenantDao.Properties.Name).list().let { orgs ->
                if (orgs.isEmpty()) {
                    Timber.w("No eligible organizations were found")
                    val errorMessage = getString(R.string.ErrorDashboardWidgetNoSelectedOrgs).replace("[appName]", getString(R.string.app_name))
                    Extensions.toast(this@DashboardWidgetConfigurationActivity, errorMessage)
                    // Finishes with the cancelled result from onCreate still in place.
                    finish()
                } else if (orgs.size == 1) {
                    Timber.v("User is only signed into %s, so automatically selecting that.", orgs[0].name)
                    // No list is built in this case, and chooseOrg finishes the activity straight
                    // away.
                    chooseOrg(orgs[0])
                } else {
                    listItems.clear()
                    for (s in orgs) {
                        // The first tenant gets FIRST_IN_GROUP and the rest get MIDDLE_OF_GROUP,
                        // so three tenants start as FIRST, MIDDLE, MIDDLE before the call below
                        // runs over the list.
                        if (listItems.isEmpty()) {
                            listItems.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, s))
                        } else {
                            listItems.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, s))
                        }
                    }
                    Tools.terminatePreviousGroupIfNecessary(listItems)
                    val lv = findViewById<RecyclerView>(R.id.myOrgs)
                    lv.layoutManager = LinearLayoutManager(this@DashboardWidgetConfigurationActivity)
                    lv.adapter = ResultsAdapter()
                }
            }
        }
    }

    private fun chooseOrg(org: Tenant) {
        // The widget id, the kind string "Dashboard" and the tenant id are written together with
        // insertOrReplace.
        ESApp.instance.daoSession.widgetDao.insertOrReplace(Widget(appWidgetId.toLong(), "Dashboard", org.id))
        Timber.d("Widget ID %d is now assigned to %s", appWidgetId, org.name)
        setResult(RESULT_OK, resultIntent)
        val widgetManager = AppWidgetManager.getInstance(this)
        val appWidgetOptions = widgetManager.getAppWidgetOptions(appWidgetId)
        // The widget's current minimum width from the host options is passed to buildRemoteViews,
        // so the first render matches the placed size.
        val minWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val widgetViews = DashboardWidgetProvider.buildRemoteViews(this, minWidth, appWidgetId)
        // Pushing the views here draws the widget as soon as setup finishes, instead of waiting
        // for a later update.
        widgetManager.updateAppWidget(appWidgetId, widgetViews)
        finish()
    }

    /**
     * Reads listItems directly, and the list is filled only once in onCreate.
     */
    private inner class ResultsAdapter : RecyclerView.Adapter<ResultHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder {
            return ResultHolder(LayoutInflater.from(parent.context).inflate(R.layout.listitem_myorgs, parent, false))
        }

        override fun onBindViewHolder(holder: ResultHolder, position: Int) {
            holder.bindResult(listItems[position])
        }

        override fun getItemCount(): Int {
            return listItems.size
        }
    }

    private inner class ResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.name)
        private val icon: ImageView = itemView.findViewById(R.id.icon)
        /**
         * The dimension is rounded to whole pixels and sent as the maximum icon size in the image
         * URL.
         */
        private val iconSize: Int = resources.getDimension(R.dimen.myorgs_icon_size).roundToInt()
        private val backgroundTop = itemView.findViewById<View>(R.id.backgroundTop)
        private val backgroundBottom = itemView.findViewById<View>(R.id.backgroundBottom)
        private val divider = itemView.findViewById<View>(R.id.divider)
        private val topPadding = itemView.findViewById<View>(R.id.topPadding)
        /**
         * Holds the row currently bound, so the click listener set once in init acts on the right
         * tenant after the holder is recycled.
         */
        private var result: GroupedListItem<Tenant>? = null

        fun bindResult(newResult: GroupedListItem<Tenant>) {
            result = newResult
            Tools.setGroupedListItemViews(newResult.type, backgroundTop, backgroundBottom, divider, topPadding)
            newResult.item.let { result ->

                // The icon URL may also be stored as the literal text "null"
                if (!result.iconUrl.isNullOrBlank() && result.iconUrl != "null") {
                    PicassoHttp.getInstance(applicationContext)?.load(Extensions.withMaxSize(result.iconUrl, iconSize))?.into(icon)
                } else {
                    // Cancelling any pending load keeps a recycled row from later showing the
                    // previous tenant's icon.
                    PicassoHttp.getInstance(applicationContext)?.cancelRequest(icon)
                    icon.setImageDrawable(null)
                }

                name.text = result.name
            }
        }

        init {
            // Does nothing while no row is bound.
            itemView.setOnClickListener { view: View? ->
                result?.item?.let { result ->
                    chooseOrg(result)
                }
            }
        }
    }
}
