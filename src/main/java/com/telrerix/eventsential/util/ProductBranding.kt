package com.telrerix.eventsential.util

import android.app.Activity
import android.content.Context
import android.widget.RelativeLayout
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R

/**
 * The product's own look, used where no event or organization branding applies (sign-in, profile,
 * onboarding) and as the fallback for it. Each product flavor brings its own BrandingPrimary and
 * BrandingPrimaryDark colors in its resources.
 */
object ProductBranding {

    /**
     * A null context (a detached fragment) falls back to the application context.
     */
    fun getProductBrandingColor(context: Context?): Int =
        ContextCompat.getColor(context ?: ESApp.instance.applicationContext, R.color.BrandingPrimary)

    /**
     * The darker variant, for buttons, links and icons drawn on light backgrounds.
     */
    fun getProductBrandingColorDark(context: Context?): Int =
        ContextCompat.getColor(context ?: ESApp.instance.applicationContext, R.color.BrandingPrimaryDark)

    /**
     * Colors the branded header (logo, rider, close button) of the sign-in screens and the status
     * bar above it.
     */
    fun setUpProductHeader(activity: Activity, header: RelativeLayout) {
        header.setBackgroundColor(getProductBrandingColor(activity))
        activity.window.statusBarColor = getProductBrandingColorDark(activity)
    }

    @DrawableRes
    fun getSearchBoxBackgroundResId(): Int = R.drawable.search_box_background
}
