/*
 * Shows a widget-info fragment after an organisation is selected, records in the local database
 * that this tenant's onboarding was shown, and then routes to the tenant's main screen. The single
 * next button drives the flow. When shouldShowShortcutPrompt allows it, the button looks up a
 * branded drawable for the org, and ConvertIconTask renders it into a circular bitmap off the main
 * thread and asks the launcher to pin a home-screen shortcut. The button is then relabelled to
 * finish. close() picks the destination activity from the org's hasBologna flag, and
 * ESApp.instance.selectedOrg is the shared state every step reads.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.DashboardWidgetInfoFragment
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.PicassoCircleTransform
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.ProductBranding

import java.lang.ref.WeakReference
import java.util.Date
import java.util.Locale

import timber.log.Timber

class OrgWidgetOnboardingActivity : BaseActivity() {

    /**
     * Loads the icon on a worker thread and makes the shortcut request back on the main thread;
     * the context is read through a weak reference, and either phase stops early once it has been
     * cleared.
     */
    private inner class ConvertIconTask(
        private val ctxRef: WeakReference<Context>,
        private val iconResId: Int,
        private val shortcutManager: ShortcutManager
    ) : AsyncTask<Void, Void, Bitmap?>() {

        /**
         * Picasso's get() is synchronous and blocks, so it belongs here rather than on the main
         * thread; an exception or a null Picasso instance yields null.
         */
        override fun doInBackground(vararg params: Void): Bitmap? {
            val ctx = ctxRef.get() ?: return null

            var bmp: Bitmap?
            try {
                Timber.v("Attempting to convert icon res ID: $iconResId")

                bmp = PicassoHttp.getInstance(ctx)?.load(iconResId)
                    ?.transform(PicassoCircleTransform())?.get()
            } catch (ex: Exception) {
                Timber.e(ex, "Failed to convert icon")
                bmp = null
            }

            return bmp
        }

        override fun onPostExecute(bmp: Bitmap?) {
            super.onPostExecute(bmp)

            // If the context or the selected org is gone, the method returns before the button is
            // relabelled.
            val ctx = ctxRef.get() ?: return
            val selectedTenant = ESApp.instance.selectedOrg ?: return

            // Pinned shortcut requests need API 26; on older devices, or with no bitmap, the
            // shortcut is skipped but the button is still switched to done below.
            if (Build.VERSION.SDK_INT >= 26 && bmp != null) {
                // The id is "ds-" plus the tenant id, so tenant 42 gives "ds-42" and repeated
                // requests for one org reuse the same shortcut id.
                val builder = ShortcutInfo.Builder(ESApp.instance, "ds-" + selectedTenant.id)
                    .setShortLabel(selectedTenant.name)
                    .setIcon(Icon.createWithBitmap(bmp))

                val baseShortcutIntent = ESApp.instance.packageManager
                    .getLaunchIntentForPackage(ESApp.instance.packageName)

                if (baseShortcutIntent != null) {
                    // Uses the same TenantID extra key that close() puts on its intents.
                    baseShortcutIntent.putExtra("TenantID", selectedTenant.id)
                    builder.setIntent(baseShortcutIntent)
                }

                val shortcut = builder.build()

                // False means the system could not show the pin prompt; true only means the prompt
                // was requested, not that the user accepted it.
                val isSuccess = shortcutManager.requestPinShortcut(shortcut, null)
                Timber.v("Sent request for pinned shortcut.")
                if (!isSuccess) {
                    Timber.e("System indicated failure from request to show pinned shortcut prompt.")
                    ctx.toast(R.string.ErrorFailedToCreateShortcut)
                }
            }

            // Whatever the outcome, the button stops starting shortcut requests and now leaves
            // through close().
            next.setText(R.string.OrgOnboardingDone)
            next.setOnClickListener { close() }
        }
    }

    /**
     * Set in onCreate before any click can start ConvertIconTask, which later rewires its label
     * and listener.
     */
    private lateinit var next: AppCompatButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_widget_onboarding)
        setUpStatusBar(ContextCompat.getColor(this, R.color.MaterialBackgroundColor))

        // With no selected org there is nothing to onboard, so the activity finishes at once.
        val selectedTenant = ESApp.instance.selectedOrg ?: run { finish(); return }
        // Null when this tenant has no stored row yet; the try block below then inserts one.
        val selectedTenantRecord = ESApp.instance.daoSession
            .selectedTenantDao.load(selectedTenant.id)

        val infoFragment = DashboardWidgetInfoFragment()
        val fm = supportFragmentManager
        fm.beginTransaction()
            .replace(R.id.fragmentStub, infoFragment, "WidgetInfoFragment")
            .commit()

        next = findViewById(R.id.next)
        ViewCompat.setBackgroundTintList(next, ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this)))

        if (shouldShowShortcutPrompt()) { next.setText(R.string.OrgOnboardingNext) }
        else { next.setText(R.string.OrgOnboardingDone) }

        next.setOnClickListener { showShortcutPromptIfNecessary() }

        try {
            if (selectedTenantRecord != null) {
                // A null flag counts as not shown; the update is written only when the flag
                // actually changes.
                if (selectedTenantRecord.hasShownWidgetOnboarding == null || !selectedTenantRecord.hasShownWidgetOnboarding) {
                    selectedTenantRecord.hasShownWidgetOnboarding = true
                    ESApp.instance.daoSession.selectedTenantDao.update(selectedTenantRecord)
                }
            } else {
                val newRecord = SelectedTenant(selectedTenant.id, true, Date(), true, true)
                // insertOrReplace overwrites any row with the same id instead of failing on a
                // duplicate key.
                ESApp.instance.daoSession.selectedTenantDao.insertOrReplace(newRecord)
            }
        } catch (ex: Exception) { Timber.e(ex, "Failed to update hasShownWidgetOnboarding flag") }
    }

    private fun showShortcutPromptIfNecessary() {
        if (!shouldShowShortcutPrompt()) { close(); return }

        try {
            val selectedOrg = ESApp.instance.selectedOrg
            val appIconIdentifier = selectedOrg?.appIconIdentifier
            val shortcutManager = ESApp.instance.getSystemService(ShortcutManager::class.java)

            if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported) {
                // A missing or blank identifier gives 0; otherwise "XY" looks up drawable
                // "branded_xy", with Locale.US keeping the lowercasing independent of the device
                // language. getIdentifier also returns 0 when no such drawable exists.
                val iconId = if (null !== appIconIdentifier && appIconIdentifier.isNotBlank()) {
                    resources.getIdentifier("branded_" + appIconIdentifier.lowercase(Locale.US), "drawable",
                        ESApp.instance.packageName)
                } else { 0 }

                // Without a branded icon no shortcut can be built, so the user goes straight on.
                if (0 != iconId) {
                    ConvertIconTask(
                        WeakReference(this),
                        iconId,
                        shortcutManager
                    ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                } else { close() }
            }
        } catch (ex: Exception) { Timber.e(ex, "Failed to update dynamic shortcut"); close() }
    }

    private fun shouldShowShortcutPrompt(): Boolean {
        return false
    }

    private fun close() {
        val selectedTenant = ESApp.instance.selectedOrg
        val mainIntent: Intent

        // hasBologna is compared with true so that a null value falls through to the
        // EventsActivity branch.
        if (selectedTenant != null && true == selectedTenant.hasBologna) {
            mainIntent = Intent(this, OrgMainActivity::class.java)
            mainIntent.putExtra("TenantID", selectedTenant.id)
            mainIntent.putExtra("ContextTenantID", selectedTenant.id)
            mainIntent.putExtra("JustDownloaded", true)
            // These extras are forwarded only when the launching intent carried them.
            if (intent.hasExtra("SelectedItemHref")) {
                mainIntent.putExtra("SelectedItemHref", intent.getStringExtra("SelectedItemHref"))
            }
            if (intent.hasExtra("OverrideTransition")) {
                mainIntent.putExtra("OverrideTransition", intent.getStringExtra("OverrideTransition"))
            }
        } else {
            mainIntent = Intent(this, EventsActivity::class.java)
            // The tenant id here is null when no org is selected.
            mainIntent.putExtra("TenantID", selectedTenant?.id)
            mainIntent.putExtra("ContextTenantID", selectedTenant?.id)
        }

        startActivity(mainIntent)
        // Clears this and earlier activities in the task so back does not return to onboarding.
        finishAffinity()
    }

    /**
     * Back leaves onboarding the same way as finishing it, rather than returning to the previous
     * screen.
     */
    override fun onBackPressed() { close() }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow behaves like the next button, not like back.
        if (item.itemId == android.R.id.home) { showShortcutPromptIfNecessary(); return true }

        return super.onOptionsItemSelected(item)
    }

}
