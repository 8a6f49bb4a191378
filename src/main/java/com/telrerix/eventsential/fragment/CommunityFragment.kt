/*
 * Promotes a companion app set up on the selected event, or else on the selected org, and either
 * opens its Play Store page or launches it. Each resume calls setUpView, which copies the settings
 * into the packageId, appName and marketUrl fields. It then loads the icon and checks the
 * installed packages to choose between the launch button and the store badge. The click listeners
 * read those fields when tapped, so they use whatever the latest setUpView stored.
 * launchMemberCentric logs analytics before it starts the package's launch intent.
 */
package com.telrerix.eventsential.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.FragmentCommunityBinding
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools.convertDipsIntoPx
import timber.log.Timber

class CommunityFragment : BaseFragment() {

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding: FragmentCommunityBinding get() = _binding!!
    private var _binding: FragmentCommunityBinding? = null
    /**
     * setUpView writes this field and appName before it validates them, so they can hold empty
     * values even when setup stops early.
     */
    private var packageId: String? = null
    private var marketUrl: String? = null
    private var appName: String? = null

    ///////////////////////////////////////////////////////////////////////////////
    //
    //               Overrides of BaseFragment Methods
    //
    ///////////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets this fragment take part in the host's options menu.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCommunityBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // Logged on every start, so coming back to a stopped fragment counts as another view.
        Analytics.logView_community(ESApp.instance.selectedOrg, ESApp.instance.selectedEvent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume rather than once. This redoes the installed check, for example after
        // the user returns from the Play Store having installed the app.
        setUpView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the binding so the destroyed view is not kept alive. Reading binding after this
        // throws.
        _binding = null
    }


    ///////////////////////////////////////////////////////////////////////////////
    //
    //               Private Methods
    //
    ///////////////////////////////////////////////////////////////////////////////

    private fun setUpView() {
        // When lifecycleActivity is null, nothing is set up and no listeners are attached.
        val context = lifecycleActivity ?: return

        val selectedEvent = ESApp.instance.selectedEvent
        val selectedOrg = ESApp.instance.selectedOrg
        val originalPromoText = getString(R.string.MemberCentricPromoText)
        val iconFileUrl: String

        // Event settings take precedence over org settings, and this choice is made only on
        // null-ness.
        if (selectedEvent != null) {
            appName = selectedEvent.memberCentricAppName
            packageId = selectedEvent.memberCentricPackageId
            iconFileUrl = selectedEvent.memberCentricIconUrl

        } else if (selectedOrg != null) {
            appName = selectedOrg.memberCentricAppName
            packageId = selectedOrg.memberCentricPackageId
            iconFileUrl = selectedOrg.memberCentricIconUrl

        } else {
            Timber.e("No suitable context was found")
            return
        }

        if (appName.isNullOrEmpty() || packageId.isNullOrEmpty() || iconFileUrl.isEmpty()) {
            Timber.e("The MemberCentric configuration information was incomplete or missing. Unable to proceed.")
            return
        }

        marketUrl = "market://details?id=$packageId"
        // Replaces every "[AppName]" placeholder. For example, "Get [AppName]" with appName "Foo"
        // becomes "Get Foo".
        binding.promoText.text = originalPromoText.replace("[AppName]", appName ?: "")

        // Set up logo
        if (!iconFileUrl.isEmpty() && iconFileUrl != "null") {
            val picasso = PicassoHttp.getInstance(context)
            // Requests the image capped to 320 dp converted to pixels. The safe calls skip loading
            // when no Picasso instance is returned.
            picasso?.load(
            iconFileUrl.withMaxSize(convertDipsIntoPx(context, 320)))?.into(binding.memberCentricLogo)
        }

        // The Google Play badge just launches the market URL
        binding.googlePlayBadge.setOnClickListener {
            try {
                // marketUrl is read at tap time, not when the listener is attached.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)))
            } catch (exception: Exception) {
                Timber.e(exception, "Unable to open Play Store page")
            }
        }

        // The "Launch It" button will normally appear only if MemberCentric is already installed.
        binding.launchIt.setOnClickListener {
            launchMemberCentric()
        }

        var isInstalled = false

        // Does the package identified by packageId exist on the device?
        try {
            // Walks the installed packages until a name equals packageId. If the query throws,
            // isInstalled stays false and the store badge is shown.
            val installedPackages = context.packageManager.getInstalledPackages(0)
            val iterator = installedPackages.iterator()
            while (iterator.hasNext()) {
                val packageInfo = iterator.next()
                if (packageInfo.packageName == packageId) {
                    isInstalled = true
                    break
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to search for MemberCentric on the device")
        }

        // The logo tap mirrors the visible button: it launches the app when installed and opens
        // the store page otherwise.
        if (isInstalled) {
            binding.launchIt.show()
            binding.googlePlayBadge.hide()
            binding.memberCentricLogo.setOnClickListener {
                launchMemberCentric()
            }

        } else {
            binding.launchIt.hide()
            binding.googlePlayBadge.show()
            binding.memberCentricLogo.setOnClickListener {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)))
                } catch (exception: Exception) {
                    Timber.e(exception, "Unable to open Play Store page")
                }
            }
        }
    }

    private fun launchMemberCentric() {

        // Report analytics at the point that the user has launched MemberCentric.
        val selectedEvent = ESApp.instance.selectedEvent
        val selectedOrg = ESApp.instance.selectedOrg

        // Analytics receives either the event or the org, event first, and only when that source's
        // app name is not blank. If neither qualifies, nothing is logged but the launch is still
        // attempted.
        if (selectedEvent?.memberCentricAppName?.isNotBlank() == true) {
            Analytics.logEvent_memberCentric_launched(
                null, selectedEvent, selectedEvent.memberCentricAppName)

        } else if (selectedOrg?.memberCentricAppName?.isNotBlank() == true) {
            Analytics.logEvent_memberCentric_launched(
                selectedOrg, null, selectedOrg.memberCentricAppName)
        }

        // Launch MemberCentric ...
        try {
            val packageManager = lifecycleActivity?.packageManager
            if (packageManager != null) {
                // getLaunchIntentForPackage returns null when the package has no launch activity
                // or is not installed. In that case nothing starts and no toast is shown, because
                // no exception occurs.
                val launchIntent = packageManager.getLaunchIntentForPackage(packageId ?: "")
                if (launchIntent != null) {
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                    startActivity(launchIntent)
                }
            }

        } catch (exception: Exception) {
            // Log the error and let the user know that launching MemberCentric failed.
            Timber.e(exception, "Unable to launch MemberCentric")

            lifecycleActivity?.let {
                // If appName is null, toString() puts the text "null" into the message.
                it.toast(resources.getString(R.string.ErrorUnableToLaunchMemberCentric)
                        .replace("[AppName]", appName.toString()))
            }
        }
    }
}
