/*
 * Base fragment that gives subclasses a branding color, a blank default view and a search hook
 * that does nothing. The color is resolved once, on first read, from the app-wide selected event
 * and org.
 */
package com.telrerix.eventsential.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.util.ProductBranding

open class BaseFragment : Fragment() {

    /**
     * The lazy value is computed once per fragment instance. The selected event's color wins, then
     * the selected org's color. If neither has one, the product color from ProductBranding is
     * kept.
     */
    protected val brandingColor by lazy {
        var defaultBrandingColor = ProductBranding.getProductBrandingColor(ESApp.instance.applicationContext)
        val selectedEvent = ESApp.instance.selectedEvent
        val eventBrandingColor = selectedEvent?.brandingColor
        val selectedOrg = ESApp.instance.selectedOrg
        val orgBrandingColor = selectedOrg?.brandingColor

        if (eventBrandingColor != null) {
            defaultBrandingColor = eventBrandingColor

        } else if (orgBrandingColor != null) {
            defaultBrandingColor = orgBrandingColor
        } else {
            ContextCompat.getColor(ESApp.instance.applicationContext, R.color.BrandingPrimary)
        }
        defaultBrandingColor
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Both subclasses shown replace this blank layout with their own binding.
        return inflater.inflate(R.layout.blank, container, false)
    }

    open fun onSearchPressed() {
        // Do nothing, allow subclasses to override as needed
    }
}
