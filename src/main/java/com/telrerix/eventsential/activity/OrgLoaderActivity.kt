/*
 * Shows a fading-in loading screen while one organization's details are made ready, then opens the
 * right screen for it. onCreate checks that the tenant row exists and restores saved progress.
 * Each onResume registers LoadCompletedReceiver and calls loadOrg, which either opens the org at
 * once when nav menu items are stored or asks ESApp to fetch details and waits for the broadcast.
 * hasStartedLoading and hasFinishedLoading are shared by the receiver, the save/restore code and
 * openOrg, which does nothing until hasFinishedLoading is true.
 */
package com.telrerix.eventsential.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityOnboardingLoaderBinding
import com.telrerix.eventsential.greendao.dao.TenantDao
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.ProductBranding
import timber.log.Timber

class OrgLoaderActivity : BaseActivity() {
    private lateinit var binding: ActivityOnboardingLoaderBinding
    /**
     * Stays 0 when the intent has no "TenantID" extra; the receiver compares each broadcast's
     * TenantID against this value.
     */
    private var orgId: Long = 0
    private var hasStartedLoading = false
    private var hasFinishedLoading = false
    /**
     * When true, loadOrg always fetches, even if nav menu items are already stored.
     */
    private var isSchemaChanged = false
    private lateinit var loadCompletedReceiver: LoadCompletedReceiver

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while the activity is
     * paused never reach it.
     */
    inner class LoadCompletedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only handle broadcasts for the org being loaded here
            if(intent.getLongExtra("TenantID", 0) != orgId) {
                return
            }
            if(intent.getBooleanExtra("Success", false)) {
                // The flag has to be set before openOrg, because openOrg returns early while it is
                // false.
                hasFinishedLoading = true
                openOrg()
            } else {
                // Ignore failures once loading has already finished
                if (!hasFinishedLoading) {
                    Extensions.toast(this@OrgLoaderActivity, R.string.ErrorUnableToLoadOrg, Toast.LENGTH_LONG)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingLoaderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setUpStatusBar(ContextCompat.getColor(this, R.color.MaterialBackgroundColor))

        // Read before the tenant lookup; a missing extra looks up ID 0.
        orgId = intent.getLongExtra("TenantID", 0)

        // Check org in local storage
        val orgData = ESApp.instance.daoSession.tenantDao.load(orgId)
        if(orgData == null) {
            Timber.e("Org data not found for org ID $orgId")
            Extensions.toast(this, R.string.ErrorUnableToLoadOrg)
            finish()
            return
        }

        isSchemaChanged = intent.getBooleanExtra("SchemaChangeForceUpdate", false)

        loadCompletedReceiver = LoadCompletedReceiver()

        // Animate loader elements to fade in
        val fadeInLoadingMessage = ObjectAnimator.ofFloat(binding.message, View.ALPHA, 0.0f, 1.0f)
        fadeInLoadingMessage.interpolator = FastOutSlowInInterpolator()
        fadeInLoadingMessage.duration = 500

        val fadeInProgressSpinner = ObjectAnimator.ofFloat(binding.spinner, View.ALPHA, 0.0f, 1.0f)
        fadeInProgressSpinner.interpolator = FastOutSlowInInterpolator()
        fadeInProgressSpinner.duration = 500

        val animatorSet = AnimatorSet()
        animatorSet.play(fadeInLoadingMessage)
        // The spinner fade starts 500 ms after the set starts, just as the 500 ms message fade
        // ends, so both are fully visible after about one second.
        animatorSet.play(fadeInProgressSpinner).after(500)
        animatorSet.start()

        // indeterminateTintList exists only from Lollipop on, so older devices keep the default
        // spinner colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            binding.spinner.indeterminateTintList = ColorStateList.valueOf(
                ProductBranding.getProductBrandingColor(this))
        }

        // A saved "Loading" only restores the flag and spinner; onResume still calls loadOrg. A
        // saved "LoadingFinished" opens the org straight away.
        if(savedInstanceState != null) {
            if(savedInstanceState.getBoolean("Loading", false)) {
                hasStartedLoading = true
                binding.spinner.isIndeterminate = true
            } else if(savedInstanceState.getBoolean("LoadingFinished", false)) {
                hasFinishedLoading = true
                openOrg()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(loadCompletedReceiver, IntentFilter("RD_Palermo_OrgLoaded"))
        loadOrg()
    }

    override fun onPause() {
        unregisterReceiver(loadCompletedReceiver)
        super.onPause()
    }

    public override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // At most one key is written: "Loading" while a fetch is in flight, "LoadingFinished" once
        // done, and nothing if loading never started.
        if(hasStartedLoading && !hasFinishedLoading) {
            savedInstanceState.putBoolean("Loading", true)
        } else if(hasFinishedLoading) {
            savedInstanceState.putBoolean("LoadingFinished", true)
        }
    }

    /**
     * Load org details unless nav menu items are already stored, or if a reload is forced
     */
    private fun loadOrg() {
        // The forced path returns before hasStartedLoading is set, so onSaveInstanceState records
        // no "Loading" for it.
        if(isSchemaChanged) {
            ESApp.instance.fetchOrganizationDetails(orgId, null)
            Extensions.toast(this, R.string.EventLoaderIsForced)
            return
        }

        // Stored nav items stand for finished loading. For example, a count of 3 opens the org at
        // once, while 0 starts a fetch and waits for the success broadcast.
        val customNavMenuItemCount = ESApp.instance.daoSession.tenantNavMenuItemDao.queryBuilder()
            .where(TenantNavMenuItemDao.Properties.TenantId.eq(orgId)).count()

        if(customNavMenuItemCount > 0) {
            hasFinishedLoading = true
            openOrg()
        } else {
            hasStartedLoading = true
            ESApp.instance.fetchOrganizationDetails(orgId, null)
        }
    }

    /**
     * Launch org after loading is complete
     */
    private fun openOrg() {
        if(!hasFinishedLoading) {
            return
        }

        val dao = ESApp.instance.daoSession.tenantDao
        val org = dao.queryBuilder()
            .where(TenantDao.Properties.Id.eq(orgId))
            .unique()

        val orgSelectionData = ESApp.instance.daoSession.selectedTenantDao.load(orgId)
        // If the selection row exists and hasShownWidgetOnboarding is true, hasBologna picks
        // between OrgMainActivity and EventsActivity. A missing row, a null value or false goes to
        // OrgWidgetOnboardingActivity.
        val activityToLaunch = if(orgSelectionData != null
            && orgSelectionData.hasShownWidgetOnboarding != null
            && orgSelectionData.hasShownWidgetOnboarding == true) {

            if(org.hasBologna == true) {
                OrgMainActivity::class.java
            } else {
                EventsActivity::class.java
            }
        } else {
            OrgWidgetOnboardingActivity::class.java
        }

        // Set before the next screen starts, so that screen can read the selected org from ESApp.
        ESApp.instance.selectedOrg = org
        Analytics.logEvent_organization_selected(org)
        Analytics.logEvent_organization_entered(org)

        val intent = Intent(this, activityToLaunch)
        intent.putExtra("TenantID", orgId)
        intent.putExtra("ContextTenantID", orgId)
        intent.putExtra("JustDownloaded", true)

        // Optional extras are copied only when present, so the next screen sees them exactly as
        // this one received them.
        if(this.intent.hasExtra("SelectedItemHref")) {
            intent.putExtra("SelectedItemHref",
                this.intent.getStringExtra("SelectedItemHref"))
        }

        if(this.intent.hasExtra("OverrideTransition")) {
            intent.putExtra("OverrideTransition",
                this.intent.getStringExtra("OverrideTransition"))
        }

        startActivity(intent)
        // finishAffinity closes this loader and the activities beneath it in the task, so Back
        // does not come back here.
        finishAffinity()
    }
}
