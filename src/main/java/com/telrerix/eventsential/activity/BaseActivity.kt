/*
 * Base class for the app's screens. It checks that the event or organization an intent names as
 * context is the one selected in ESApp, and finishes the screen when that context cannot be
 * restored. It also resolves a branding color, styles the toolbar, status bar and collapsing
 * header, and loads banner ads. onCreate and onResume both run the context check, and subclasses
 * read contextInvalid afterwards because finish() does not stop their own onCreate. Branding color
 * is taken from intent extras, the selected event or organization, or greenDAO rows. Ads are
 * fetched off the main thread by FetchAdTask and applied to an ImageView in its callback.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.async.FetchAdCallback
import com.telrerix.eventsential.async.FetchAdTask
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.model.DynamicHeaderViewHolder
import com.telrerix.eventsential.model.HeaderTheme
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.ProductBranding
import org.json.JSONObject
import timber.log.Timber
import java.lang.ref.WeakReference

/**
 * Open so screen activities can extend it; every helper is protected except loadBannerAd, which is
 * public.
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * Once isContextInvalid sets this to true, nothing in this class clears it, so every later
     * check returns true at once.
     */
    protected var contextInvalid = false
    /**
     * The explicit JVM name keeps this function from clashing with the getter generated for the
     * contextInvalid property.
     */
    @JvmName("contextInvalidValue") protected fun getContextInvalid() = contextInvalid

    /**
     * Holds the resolved branding color; 0 means nothing has been resolved yet.
     */
    private var mBrandingColor = 0
    /**
     * Filled from the ContextEventID and ContextTenantID extras; 0 means no particular event or
     * organization is required, so that check is skipped.
     */
    private var contextEventId: Long? = 0L
    private var contextOrgId: Long? = 0L

    /**
     * Returns true when a required context cannot be restored. Example: if ContextEventID is 5 and
     * the selected event is 5, the org check runs next. If the selected event is 7 or null, event
     * 5 is loaded and made the selected event, and the method returns without checking the
     * organization. A missing row marks the context invalid. The organization is handled the same
     * way.
     */
    private fun isContextInvalid(): Boolean {
        // Already invalidated
        if (contextInvalid)
            return true

        if (contextEventId == null || contextEventId!! != 0L) {
            // Context event was specified, make sure it properly matches selected event

            val selectedEvent = ESApp.instance.selectedEvent
            if (selectedEvent == null || selectedEvent.id != contextEventId) {
                Timber.w("Expected event context was missing, or was from a different event; attempting to locate the proper event.")
                val event = ESApp.instance.daoSession.eventDao.load(contextEventId)
                if (event != null) {
                    ESApp.instance.selectedEvent = event
                    Timber.w("Event context successfully located.")
                }
                else
                    contextInvalid = true
                // Returns here whether or not the event was found, so a repaired event context
                // skips the organization check below.
                return contextInvalid
            }
        }

        if (contextOrgId == null || contextOrgId!! != 0L) {
            // Context organization was specified, make sure it properly matches selected organization

            val selectedOrg = ESApp.instance.selectedOrg
            if (selectedOrg == null || selectedOrg.id != contextOrgId) {
                Timber.w("Expected organization context was missing, or was from a different organization; attempting to locate the proper organization.")
                val org = ESApp.instance.daoSession.tenantDao.load(contextOrgId)
                if (org != null) {
                    ESApp.instance.selectedOrg = org
                    Timber.w("Organization context successfully located.")
                }
                else
                    contextInvalid = true
            }
        }

        return contextInvalid
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Validate the org/event context
        contextEventId = intent.getLongExtra("ContextEventID", 0L)
        // These extras are separate from EventID and TenantID, which getBrandingColor reads.
        contextOrgId = intent.getLongExtra("ContextTenantID", 0L)
        if (isContextInvalid())
            // finish() does not end subclass code that runs after super.onCreate, which is why
            // subclasses test contextInvalid themselves.
            finish()
    }

    override fun onResume() {
        super.onResume()

        // Check again for context validity
        if (isContextInvalid()) {
            // Checked again on each resume, because ESApp's selected event or organization may
            // have been reassigned while another screen was in front.
            finish()
            return
        }

        if (ESAccountManager.shouldShowReloginPrompt(this)) {
            // Do NOT show this prompt on certain activities
            if (this is AppLoaderActivity ||
                    this is AccountLoginActivity ||
                    this is AccountLoginMagicLinkActivity ||
                    this is AccountLoginMagicLinkSuccessActivity ||
                    this is AccountLoginMagicLinkVerifyActivity) {
                // The loader and login screens are excluded, so the prompt is never raised on top
                // of the sign-in flow itself.
                Timber.v("Not showing re-login prompt for this activity")
            }
            else {
                Timber.d("Showing re-login prompt")

                // The flag is cleared before the login screen starts, so the prompt opens once and
                // not on every resume.
                ESAccountManager.setShouldShowReloginPrompt(this, false)

                val intent = Intent(this, AccountLoginMagicLinkActivity::class.java)
                intent.putExtra("IsReloginPrompt", true)
                startActivity(intent)
            }
        }
    }

    /**
     * Reads through getBrandingColor each time it is accessed.
     */
    protected val brandingColor: Int get() = getBrandingColor()

    /**
     * Resolves the color by precedence: an EventID extra, then a TenantID extra, then the selected
     * event, then the selected organization, then BrandingPrimary. Example: EventID 12 with no
     * stored row keeps the product color, while the same event with a null brandingColor gives
     * DefaultEventBrandingColor.
     */
    @JvmName("resolveBrandingColor") protected fun getBrandingColor(): Int {
        // Return cached value if it exists
        if (mBrandingColor > 0)
            // Only a positive stored value is returned early; any other value goes through the
            // full resolution below.
            return mBrandingColor

        // Always start with the overarching app branding color
        mBrandingColor = ProductBranding.getProductBrandingColor(this)

        // Find the branding color of the tenant/event, if it exists...
        val orgId = intent.getLongExtra("TenantID", 0L)
        val eventId = intent.getLongExtra("EventID", 0L)
        if (eventId > 0L) {
            // Attempt to apply any branding already fetched for this event
            val event = ESApp.instance.selectedEvent?.takeIf { it.id == eventId } ?: ESApp.instance.daoSession.eventDao.load(eventId)
            if (event != null) {
                mBrandingColor = event.brandingColor ?:
                        ContextCompat.getColor(this, R.color.DefaultEventBrandingColor)
            }
        }
        else if (orgId > 0L) {
            // Attempt to apply any branding already fetched for this organization
            val org = ESApp.instance.selectedOrg?.takeIf { it.id == orgId } ?: ESApp.instance.daoSession.tenantDao.load(orgId)
            // An organization with no branding color keeps the product color.
            if (org != null && org.brandingColor != null) {
                mBrandingColor = org.brandingColor!!
            }
        }
        else if (ESApp.instance.selectedEvent != null && ESApp.instance.selectedEvent!!.brandingColor != null) {
            // Attempt to apply any branding already fetched for the globally-selected event
            mBrandingColor = ESApp.instance.selectedEvent?.brandingColor!!
        }
        else if (ESApp.instance.selectedOrg != null && ESApp.instance.selectedOrg!!.brandingColor != null) {
            // Attempt to apply any branding already fetched for the globally-selected organization
            mBrandingColor = ESApp.instance.selectedOrg?.brandingColor!!
        }
        else {
            // No event/organization was specified, and no selected event/organization has a branding color; assume default branding.
            mBrandingColor = ContextCompat.getColor(this, R.color.BrandingPrimary)
        }

        // Return the color!
        return mBrandingColor
    }

    /**
     * Installs the toolbar as the support action bar with an up button, optionally shown as a
     * close icon, and paints it with color. A null toolbar, or no action bar, gives null, but
     * setUpStatusBar still runs in every case.
     */
    protected fun setUpActionBar(toolbar: Toolbar?, color: Int, showCloseButton: Boolean): ActionBar? {
        var actionBar: ActionBar? = null

        if (toolbar != null) {
            this.setSupportActionBar(toolbar)

            actionBar = this.supportActionBar
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true)
                actionBar.setDisplayHomeAsUpEnabled(true)

                if (showCloseButton) {
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close)
                    actionBar.setHomeActionContentDescription(R.string.ContentDescriptionToolbarClose)
                }

                actionBar.setBackgroundDrawable(ColorDrawable(color))
            }
        }

        this.setUpStatusBar(color)

        return actionBar
    }

    protected fun setUpStatusBar(color: Int) {
        // Handle TRANSPARENT color
        if (color == Color.TRANSPARENT) {
            // Lets content lay out under the status bar so it shows through the transparent bar.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = Color.TRANSPARENT
        }
        else {
            // Light backgrounds get a light status bar with dark icons
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                when (color) {
                    Color.WHITE -> {
                        // Assigning replaces any other visibility flags, including the fullscreen
                        // layout flags set for a transparent bar.
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        window.statusBarColor = color
                        return
                    }

                    // A branch condition here is an expression and matches when color equals the
                    // resource color resolved at this point.
                    ContextCompat.getColor(this, R.color.MaterialBackgroundColor) -> {
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        window.statusBarColor = color
                        return
                    }

                    ContextCompat.getColor(this, R.color.CardListBackgroundColor) -> {
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        window.statusBarColor = color
                        return
                    }
                    else -> {
                    }
                }
            }
            // Both flags are required for statusBarColor to take effect: system bar backgrounds
            // must be drawn and translucent status must be off.
            this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            this.window.statusBarColor = color
        }
    }

    /**
     * Every optional header part is hidden first, then only the parts of the chosen theme are
     * shown, so a reused header never keeps a previous theme's parts. Any exception is logged and
     * the header stays as far as it got.
     */
    protected fun applyHeaderTheme(theme: HeaderTheme, header: DynamicHeaderViewHolder, brandingColor: Int) {
        try {
            // Start by hiding all header components
            header.headerImage?.hide()
            header.ribbonsContainer?.hide()
            header.geometricContainer?.hide()
            header.scallopedContainer?.hide()

            // Apply the branding color as the container background
            header.appBarLayout?.setBackgroundColor(brandingColor)

            // Apply the theme and set any specific appearance rules
            when (theme) {
                HeaderTheme.CLASSIC -> {
                    // CLASSIC collapses the app bar without animation and keeps a solid branded
                    // action bar.
                    header.appBarLayout?.setExpanded(false, false)
                    if (ESApp.instance.isTabletMode() == false)
                        supportActionBar?.setBackgroundDrawable(ColorDrawable(brandingColor))
                }
                HeaderTheme.RIBBONS -> {
                    // The expanded themes clear the action bar background so the decorative header
                    // shows through; in tablet mode the action bar is left as it is.
                    header.appBarLayout?.setExpanded(true, true)
                    if (ESApp.instance.isTabletMode() == false)
                        supportActionBar?.setBackgroundDrawable(null)
                    header.headerImage?.show()
                    header.ribbonsContainer?.show()
                }
                HeaderTheme.GEOMETRIC -> {
                    header.appBarLayout?.setExpanded(true, true)
                    if (ESApp.instance.isTabletMode() == false)
                        supportActionBar?.setBackgroundDrawable(null)
                    header.geometricContainer?.show()
                }
                HeaderTheme.SCALLOPED -> {
                    header.appBarLayout?.setExpanded(true, true)
                    if (ESApp.instance.isTabletMode() == false)
                        supportActionBar?.setBackgroundDrawable(null)
                    header.headerImage?.show()
                    header.scallopedContainer?.show()
                }
                else -> {
                }
            }
        }
        catch (e: Exception) {
            Timber.e(e, "Failed to configure dynamic header")
        }
    }

    /**
     * Requests an ad for the event when it has advertising, otherwise for the tenant, sending only
     * that id and null for the other. Example: an event without advertising plus a tenant with it
     * sends orgId only. With neither, the view is hidden and no request is made. The task holds
     * the activity through a WeakReference.
     */
    fun loadBannerAd(event: Event?, tenant: Tenant?, v: ImageView?, area: String, size: String) {
        // Exit, no event or org, or neither support advertising
        val orgId: Long?
        val eventId: Long?
        if (event != null && event.hasAdvertising == true) {
            orgId = null
            eventId = event.id
        }
        else if (tenant != null && tenant.hasAdvertising == true) {
            orgId = tenant.id
            eventId = null
        }
        else {
            v?.hide()
            return
        }

        FetchAdTask(WeakReference(this), eventId, orgId, area, size, object: FetchAdCallback {
            override fun onSuccess(adInfo: JSONObject) {
                // Make sure we're still waiting for a response
                if (v == null || (eventId != null && !v.isShown)) {
                    Timber.d("Ad banner is null or is no longer being shown.")
                    return
                }

                // Get key properties from response and confirm they exist
                val adImageURL: String?
                val adTargetURL: String?
                val caption: String?
                if (!adInfo.isNull("impressionURL") && !adInfo.isNull("followURL") && ESApp.instance.isOnline()) {
                    adImageURL = adInfo.optString("impressionURL")
                    adTargetURL = adInfo.optString("followURL")
                    // optString gives an empty string when the caption key is absent.
                    caption = adInfo.optString("caption")

                    // If the image URL is missing, don't show the ad
                    if (adImageURL.isNullOrBlank()) {
                        Timber.w("Received ad banner information, but it was invalid: $adInfo")
                        v.hide()
                        return
                    }
                }
                else {
                    v.hide()
                    return
                }

                // Show the image and set the callout properties
                v.show()
                if (!adImageURL.isNullOrBlank()) {
                    PicassoHttp.getInstance(this@BaseActivity)?.load(adImageURL)
                        ?.into(v);
                }
                v.contentDescription = caption
                if (!adTargetURL.isNullOrBlank()) {
                    // A tap opens the follow URL in WebViewActivity, titled with the caption; a
                    // failed launch is only logged.
                    v.setOnClickListener {
                        try {
                            val intent = Intent(this@BaseActivity, WebViewActivity::class.java)
                            intent.putExtra("ContentType", "URL")
                            intent.putExtra("URL", adTargetURL)
                            intent.putExtra("Title", caption)
                            startActivity(intent)
                        }
                        catch (e: Exception) {
                            Timber.e(e, "Unable to open ad banner destination URL: $adTargetURL")
                        }
                    }
                }
            }

            override fun onError(statusCode: Int) {
                v?.hide()
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        // The view is shown as soon as the request starts; onSuccess or onError later keeps it or
        // hides it.
        v?.show()
    }
}
