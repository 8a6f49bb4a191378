/*
 * Describes the dashboard widget and opens bundled installation instructions in WebViewActivity
 * when Get Started is tapped. onCreateView inflates the binding and wires the button.
 * onActivityCreated then fills the title and body with the app name and tints the button, so it
 * relies on the binding created earlier. The binding is cleared in onDestroyView.
 */
package com.telrerix.eventsential.fragment

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.databinding.FragmentDashboardWidgetInfoBinding
import com.telrerix.eventsential.util.ProductBranding

class DashboardWidgetInfoFragment : BaseFragment() {

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding: FragmentDashboardWidgetInfoBinding get() = _binding!!
    private var _binding: FragmentDashboardWidgetInfoBinding? = null


    ///////////////////////////////////////////////////////////////////////////////
    //
    //               Overrides of BaseFragment Methods
    //
    ///////////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // This fragment contributes no options menu items.
        setHasOptionsMenu(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        _binding = FragmentDashboardWidgetInfoBinding.inflate(inflater, container, false)
        binding.getStarted.setOnClickListener {
            showInstructions()
        }
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)
        val context = lifecycleActivity ?: return

        // Dynamically modify the layout and branding
        binding.title.text = getString(R.string.DashboardWidgetInfoTitle).replace("[appName]", getString(R.string.app_name))
        binding.body.text = getString(R.string.DashboardWidgetInfoBody).replace("[appName]", getString(R.string.app_name))

        // Uses the dark product color, not the event or org color that BaseFragment's
        // brandingColor would give.
        val brandingColor = ProductBranding.getProductBrandingColorDark(context)
        ViewCompat.setBackgroundTintList(binding.getStarted, ColorStateList.valueOf(brandingColor))
    }

    override fun onDestroyView() {

        super.onDestroyView()
        _binding = null
    }


    ///////////////////////////////////////////////////////////////////////////////
    //
    //               Private Methods
    //
    ///////////////////////////////////////////////////////////////////////////////

    private fun showInstructions() {

        val context = lifecycleActivity ?: return
        val intent = Intent(context, WebViewActivity::class.java)
        intent.putExtra("Title", getString(R.string.WidgetInstructionsTitle))
        // Points to a local asset page, passed together with a title under the extra keys "URL"
        // and "Title".
        intent.putExtra("URL", "file:///android_asset/help_html/widget_installation_instructions.html")
        startActivity(intent)
    }
}
