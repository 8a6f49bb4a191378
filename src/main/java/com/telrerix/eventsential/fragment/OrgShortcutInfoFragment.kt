/*
 * Explains home screen shortcuts for the selected organization and, when a branded drawable
 * exists, creates one. onActivityCreated picks the body text based on pin support, branding and
 * drawable lookup, and stores the drawable id in iconResId. Tapping the button runs
 * startShortcutSetup, which caches the ShortcutManager and starts ConvertIconTask off the main
 * thread to turn the drawable into a circular Bitmap. The task's onPostExecute hands that Bitmap
 * to finishShortcutSetup, which either requests a pinned shortcut or adds a dynamic one. The click
 * path depends on onActivityCreated having set iconResId first.
 */
package com.telrerix.eventsential.fragment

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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.FragmentOrgShortcutInfoBinding
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.PicassoCircleTransform
import com.squareup.picasso.Picasso
import java.util.Locale
import timber.log.Timber

/**
 * Explains and creates a home screen shortcut for the selected organization.
 */
class OrgShortcutInfoFragment : BaseFragment() {
    private var _binding: FragmentOrgShortcutInfoBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * Zero means no branded drawable was found, because getIdentifier returns 0 when no resource
     * matches; it is set in onActivityCreated and checked in startShortcutSetup.
     */
    private var iconResId: Int = 0
    /**
     * Filled in by startShortcutSetup and read later by finishShortcutSetup, which stops without
     * creating anything if it is still null.
     */
    private var shortcutManager: ShortcutManager? = null
    /**
     * Stays false below API 26, so those devices always get the dynamic-shortcut wording.
     */
    private var isRequestPinnedShortcutSupported: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentOrgShortcutInfoBinding.inflate(inflater, container, false)
        binding.createShortcut.setOnClickListener { startShortcutSetup() }
        val root: View = binding.root
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        lifecycleActivity ?: return
        val org = ESApp.getInstance().selectedOrg ?: return

        // isRequestPinShortcutSupported only exists from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            val shortcutManager = ESApp.getInstance().getSystemService(ShortcutManager::class.java)
            if (shortcutManager != null)
                isRequestPinnedShortcutSupported = shortcutManager.isRequestPinShortcutSupported()
        }

        if (isRequestPinnedShortcutSupported)
            // The placeholder is swapped literally, so a string containing "[orgName]" becomes,
            // for an org named Acme, "Acme".
            binding.body.text = getString(R.string.OrgShortcutInfoPinned).replace("[orgName]", org.name)
        else
            binding.body.text = getString(R.string.OrgShortcutInfoDynamic).replace("[orgName]", org.name)

        //Set custom branding colour.
        ViewCompat.setBackgroundTintList(binding.createShortcut, ColorStateList.valueOf(brandingColor))

        //Ensure we only show create shortcut button if its functionality is available 1.) on the OS, and 2.) through some in-app icon
        if (org.isBranded != null && org.isBranded == true && Build.VERSION.SDK_INT >= 25) {
            //Check if we have the icon file.
            iconResId = resources.getIdentifier("branded_" + org.appIconIdentifier.lowercase(Locale.getDefault()), "drawable", ESApp.getInstance().packageName)
            // The drawable name is "branded_" plus the lowercased appIconIdentifier; an identifier
            // "XYZ" looks up drawable "branded_xyz", and without it the button stays hidden.
            if (iconResId != 0)
                binding.createShortcut.show()
            else {
                binding.body.text = getString(R.string.OrgShortcutInfoNoIcon).replace("[orgName]", org.name)
                binding.createShortcut.hide()
            }
        } else {
            // Reached for unbranded orgs and also for branded orgs on API below 25.
            binding.body.text = getString(R.string.OrgShortcutInfoNotBranded).replace("[orgName]", org.name)
            binding.createShortcut.hide()
        }
    }

    private fun showDynamicShortcutTutorial() {
        // Used only after a dynamic shortcut was added; hiding the button stops a second tap from
        // repeating the request.
        binding.body.text = getString(R.string.OrgShortcutInfoDynamicTutorial).replace("[appName]", getString(R.string.app_name))
        binding.image.show()
        binding.createShortcut.hide()
    }

    private fun startShortcutSetup() {
        val act = lifecycleActivity ?: return
        val org = ESApp.getInstance().selectedOrg ?: return

        // ShortcutManager needs API 25, so on older versions the tap does nothing.
        if (Build.VERSION.SDK_INT >= 25) {
            try {
                shortcutManager = act.getSystemService(ShortcutManager::class.java)
                if (shortcutManager == null)
                    return

                // A blank identifier cannot have produced a drawable, so setup stops silently
                // here.
                if (org.appIconIdentifier.isNullOrBlank())
                    return

                if (iconResId != 0) {
                    //Do work in background to convert app icon to proper type of Bitmap for our needs...
                    //after that, we'll finish the shortcut set up and present the shortcut.
                    val task = ConvertIconTask(act, iconResId)
                    // Picasso's get() blocks, so the conversion must run on a worker thread; the
                    // thread pool avoids queueing behind other AsyncTasks on the serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                } else {
                    act.toast(R.string.ErrorFailedToCreateShortcut, Toast.LENGTH_LONG)
                    return
                }
            } catch (ex: Exception) {
                // Failures here are only logged; the user gets no toast on this path.
                Timber.e(ex, "Failed to update dynamic shortcut")
            }
        }
    }

    /**
     * Builds the shortcut from the converted Bitmap; a null Bitmap means conversion failed and
     * only a toast is shown.
     */
    private fun finishShortcutSetup(bitmap: Bitmap?) {
        val act = lifecycleActivity ?: return
        val org = ESApp.getInstance().selectedOrg ?: return

        if (bitmap == null) {
            act.toast(R.string.ErrorFailedToCreateShortcut, Toast.LENGTH_LONG)
            return
        }

        if (bitmap != null && Build.VERSION.SDK_INT >= 25) {
            //Create the shortcut.
            val shortcut = ShortcutInfo.Builder(act, "ds-${org.id}")
                    .setShortLabel(org.name)
                    .setIcon(Icon.createWithBitmap(bitmap))

            //Create the intent
            var shortcutIntent: Intent? = ESApp.getInstance().packageManager.getLaunchIntentForPackage(ESApp.getInstance().packageName)
            if (shortcutIntent != null) {
                //Force the start of the main activity.
                val tenantId = org.id
                // The launch intent carries org.id as "TenantID"; the shortcut id "ds-<org.id>"
                // means the same org always uses the same shortcut id.
                shortcutIntent.putExtra("TenantID", tenantId)
                shortcut.setIntent(shortcutIntent)
            }

            // Copies the field into a local so it can be used as non-null below.
            val shortcutManager = shortcutManager ?: return

            //Add the new dynamic shortcut.
            val shortcutInfo = shortcut.build()
            val shortcuts = mutableListOf<ShortcutInfo>()
            shortcuts.add(shortcutInfo)

            // The pinned path asks the system to show its own add prompt; the result says only
            // whether that request was accepted.
            if (Build.VERSION.SDK_INT >= 26 && shortcutManager.isRequestPinShortcutSupported) {
                //Pop asking user to add shortcut.
                val success = shortcutManager.requestPinShortcut(shortcutInfo, null)
                Timber.v("Sent request for pinned shortcut.")
                if (!success) {
                    //Shouldn't happen - let user know.
                    Timber.e("System indicated failure from request to show pinned shortcut prompt.")
                    act.toast(R.string.ErrorFailedToCreateShortcut)
                }
            } else {
                // Adds the shortcut to the app's dynamic list; false leads to an error toast
                // instead of the tutorial.
                val didSend = shortcutManager.addDynamicShortcuts(shortcuts)
                Timber.v("Sent request for dynamic shortcut.")
                if (didSend)
                    showDynamicShortcutTutorial()
                else {
                    //Shouldn't happen - let user know.
                    Timber.e("System indicated failure from request for dynamic shortcut.")
                    act.toast(R.string.ErrorFailedToCreateShortcut)
                }
            }
        }
    }

    /**
     * Inner, so onPostExecute can call finishShortcutSetup on this fragment; ctx is the activity
     * that started the task.
     */
    private inner class ConvertIconTask(private val ctx: Context, private val iconResId: Int) : AsyncTask<Void, Void, Bitmap?>() {

        override fun doInBackground(vararg voids: Void?): Bitmap? {
            var bitmap: Bitmap?
            try {
                Timber.v("Attempting to convert icon res ID: $iconResId")
                // Loads synchronously and crops to a circle; any exception becomes a null result.
                bitmap = Picasso.with(ctx).load(iconResId).transform(PicassoCircleTransform()).get()
            } catch (ex: Exception) {
                Timber.e(ex, "Failed to convert icon")
                bitmap = null
            }

            return bitmap
        }

        /**
         * Runs on the main thread, which finishShortcutSetup needs for views, toasts and the
         * shortcut calls.
         */
        override fun onPostExecute(bitmap: Bitmap?) {
            super.onPostExecute(bitmap)

            finishShortcutSetup(bitmap)
        }
    }
}
