/*
 * Shows a username and password form for the external community named by the "Provider" intent
 * extra, signs the user in and links the resulting profile to their account. On resume,
 * FetchHLCommunityDetailsTask loads the community details into mCommunity, and setUpView builds
 * the form from them, keeping it hidden while that field is null. Submitting starts
 * AuthenticateTask, which gets a token and the user's profile. Depending on AutoLinkProfile and on
 * whether a local identity row already exists for the provider, it uploads the identity at once,
 * finishes, or first asks the user through a dialog. UpdateExternalIdentityTask stores the
 * returned record locally and closes, opening the profile screen when a ContactKey was supplied;
 * all three tasks show and dismiss a loading dialog under the same fragment tag.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.HLAuthenticationManager
import com.telrerix.eventsential.api.HLNetworkDelegate
import com.telrerix.eventsential.api.HLUserDataManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityHlLoginBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.UserExternalIdentity
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao
import com.telrerix.eventsential.model.HLAccountInfo
import com.telrerix.eventsential.model.HLCommunity
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.ProductBranding
import com.telrerix.eventsential.util.Tools

import java.lang.ref.WeakReference

import org.json.JSONObject

import timber.log.Timber

class HLLoginActivity : BaseActivity() {

    private lateinit var binding: ActivityHlLoginBinding

    /**
     * Stays null until a fetch succeeds; while it is null setUpView hides the form and
     * attemptLogin returns without doing anything.
     */
    private var mCommunity: HLCommunity? = null
    private var intentProvider: String? = null
    /**
     * When this is non-empty, a successful link also opens HLProfileActivity with this key and the
     * provider.
     */
    private var intentContactKey: String? = null
    /**
     * True (the default when the extra is absent) uploads the identity straight after login; false
     * checks the local identity table first and may prompt the user.
     */
    private var autoLinkProfile = true
    
    /**
     * Kept so onResume can tell whether a fetch is still in flight.
     */
    private var fetchHLCommunityDetailsTask: FetchHLCommunityDetailsTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHlLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Extras are read only here; without a Provider extra onResume never fetches, so the form
        // stays hidden.
        intentProvider = intent.getStringExtra("Provider")
        intentContactKey = intent.getStringExtra("ContactKey")
        autoLinkProfile = intent.getBooleanExtra("AutoLinkProfile", true)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape drops the logo and rider to save room; portrait brings the rider back only
        // when a community name exists, matching the rule in setUpView.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            binding.logo.hide()
            binding.rider.hide()
        } else {
            binding.logo.show()
            if (mCommunity?.name?.isNotBlank() == true) {
                binding.rider.show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val provider = intentProvider
        if (provider != null) {
            // A fetch that is still running is not duplicated; the view is just redrawn. Once the
            // earlier task has finished, each resume starts a fresh fetch and rebuilds mCommunity.
            if ((mCommunity != null || fetchHLCommunityDetailsTask != null) && fetchHLCommunityDetailsTask?.status == AsyncTask.Status.RUNNING) {
                setUpView()
                return
            }
            fetchHLCommunityDetailsTask = FetchHLCommunityDetailsTask(WeakReference(this), provider)
            fetchHLCommunityDetailsTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
        // On the first resume mCommunity is still null, so this hides the container; the fetch's
        // onPostExecute calls setUpView again with data.
        setUpView()
    }

    private fun setUpView() {
        val community = mCommunity
        if (community == null) {
            binding.outerContainer.hide()
            return
        }
        binding.outerContainer.show()

        binding.usernameInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_person, 0, 0, 0)
        binding.passwordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0)

        // The logo URL goes through withMaxSize with the screen width before Picasso loads it into
        // the logo view.
        if (!community.logoUrl.isNullOrBlank()) {
            val picasso = PicassoHttp.getInstance(this)
            picasso?.load(community.logoUrl?.withMaxSize(Tools.getScreenWidth(this)))?.into(binding.logo)
        }

        // The "[name]" placeholder in the rider string is replaced by the community name, e.g. a
        // community named "Hub" puts "Hub" where "[name]" was.
        if (community.name.isNotBlank()) {
            binding.rider.showText(getString(R.string.HLLoginFormRider).replace("[name]", community.name))
        } else {
            binding.rider.hide()
        }

        // Only the RGB bits are tested because the fetch forces the alpha to 0xFF. A missing code
        // arrives as 0xFF000000, masks to 0 and falls back to the product dark colour, while
        // 0xFF1A73E8 masks to 0x001A73E8 and is used as is. Pure black also falls back.
        val mainColor = if ((community.mainColor and 0x00FFFFFF) != 0) community.mainColor else ProductBranding.getProductBrandingColorDark(this)
        binding.rider.setBackgroundColor(mainColor)
        setUpStatusBar(ContextCompat.getColor(this, R.color.MaterialBackgroundColor))
        ViewCompat.setBackgroundTintList(binding.submitButton, ColorStateList.valueOf(mainColor))

        binding.close.setColorFilter(ContextCompat.getColor(this, R.color.MaterialPrimaryTextColor), PorterDuff.Mode.SRC_ATOP)
        binding.close.setOnClickListener { finish() }
        binding.submitButton.setOnClickListener { attemptLogin() }
    }

    private fun attemptLogin() {
        val community = mCommunity ?: return
        val provider = intentProvider ?: return

        // The connection is checked before the fields are read, so being offline only toasts and
        // leaves the button enabled.
        if (!ESApp.getInstance().isOnline()) {
            toast(R.string.ErrorUnableToConnectFatal)
            return
        }

        val username = binding.usernameInput.text.toString()
        val password = binding.passwordInput.text.toString()
        val creds = HLAccountInfo(username, password)
        // The button is disabled only when the pair passes isValid; it is enabled again at the end
        // of AuthenticateTask or UpdateExternalIdentityTask.
        if (creds.isValid()) {
            binding.submitButton.isEnabled = false
            val task = AuthenticateTask(WeakReference(this), creds, community.iamKey, provider)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            toast(R.string.ErrorHLInvalidLogin)
        }
    }

    private fun closeActivity(loginSuccessful: Boolean) {
        // The activity always finishes; the profile screen opens only after a successful link and
        // when a contact key was passed in.
        if (loginSuccessful && !intentContactKey.isNullOrEmpty()) {
            val intent = Intent(this, HLProfileActivity::class.java)
            intent.putExtra("ContactKey", intentContactKey)
            intent.putExtra("Provider", intentProvider)
            startActivity(intent)
        }
        finish()
    }

    /**
     * Yes uploads the identity, and No closes without opening the profile. The neutral action does
     * nothing.
     */
    private fun displayLinkPrompt(provider: String, externalName: String, contactKey: String, profileUrl: String?) {
        val dialog = MultiButtonDialogFragment.newInstance()
        val data = Bundle()
        data.putInt("iconId", 0)
        data.putString("title", getString(R.string.ProfileExternalIdentityLinkDialogTitle))
        data.putString("message", getString(R.string.ProfileExternalIdentityLoginLinkDialogMessage))
        data.putString("yesButtonText", getString(R.string.ProfileExternalIdentityLoginLinkDialogOKButton))
        data.putString("noButtonText", getString(R.string.ProfileExternalIdentityLoginLinkDialogNoButton))
        dialog.arguments = data
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                updateExternalIdentity(provider, externalName, contactKey, profileUrl)
            }
            override fun onNegativeActionSelected() {
                closeActivity(false)
            }
            override fun onNeutralActionSelected() {
            }
        })
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    private fun updateExternalIdentity(provider: String, externalName: String, contactKey: String, profileUrl: String?) {
        // The first string is passed as the auth argument; provider, name, key and URL come from
        // the profile response.
        UpdateExternalIdentityTask(WeakReference(this), "HigherLogic", provider, externalName, contactKey, profileUrl)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Both callbacks check ctxRef. If it has been cleared, the background step returns a failed
     * response and onPostExecute does nothing.
     */
    private inner class FetchHLCommunityDetailsTask(
        private val ctxRef: WeakReference<Context>,
        private val provider: String
    ) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun onPreExecute() {
            super.onPreExecute()
            LoadingDialogFragment.newInstance(getString(R.string.HLLoadingCommunityDetails))
                .show(supportFragmentManager, "LoadingDialogFragment")
        }

        override fun doInBackground(vararg params: Void?): NetworkResponse {
            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            return NetworkDelegate.getExternalIdentityProviderDetails(ctx, "HigherLogic", provider)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            val ctx = ctxRef.get() ?: return

            val loading = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            loading?.dismissAllowingStateLoss()

            if (resp.success) {
                try {
                    // A non-String payload throws here and is caught below. That path only toasts,
                    // so the activity stays open with the form hidden.
                    val obj = JSONObject(resp.data as String)
                    val community = HLCommunity("", "", "", "")
                    community.name = Tools.optString(obj, "name") ?: ""
                    community.tenantCode = Tools.optString(obj, "tenantCode") ?: ""
                    community.iamKey = Tools.optString(obj, "iamKey") ?: ""
                    community.tenantKey = Tools.optString(obj, "tenantKey") ?: ""
                    community.siteUrl = Tools.optString(obj, "siteURL")
                    community.logoUrl = Tools.optString(obj, "logoURL")
                    // Colour codes come without an alpha channel, so force them opaque
                    community.mainColor = obj.optInt("mainColorCode").or(0xFF000000.toInt())
                    // A missing key yields 0, which becomes opaque black 0xFF000000; 0x1A73E8
                    // becomes 0xFF1A73E8.
                    community.highlightColor = obj.optInt("highlightColorCode").or(0xFF000000.toInt())
                    mCommunity = community
                    setUpView()
                } catch (e: Exception) {
                    Timber.e(e, "Failed to retrieve Higher Logic community details")
                    ctx.toast(R.string.ErrorFailedToLoadCommunity)
                }
            } else {
                // A failed request finishes the activity, unlike a parse failure, which leaves it
                // open.
                Timber.e("FetchHLCommunityDetailsTask failed: " + resp.statusCode)
                ctx.toast(R.string.ErrorFailedToLoadCommunity)
                finish()
            }
        }
    }

    private inner class AuthenticateTask(
        private val ctxRef: WeakReference<Context>,
        private val creds: HLAccountInfo,
        private val iamKey: String,
        private val provider: String
    ) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun onPreExecute() {
            super.onPreExecute()
            LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoggingIn))
                .show(supportFragmentManager, "LoadingDialogFragment")
        }

        override fun doInBackground(vararg params: Void?): NetworkResponse {
            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            // With no token the profile call is skipped and a failure without a status code is
            // returned.
            val tokenWrapper = HLAuthenticationManager.instance.getToken(ctx, iamKey, provider, creds)
            return if (tokenWrapper != null) {
                HLNetworkDelegate.getMyProfile(ctx, iamKey, tokenWrapper)
            } else {
                NetworkResponse(false)
            }
        }

        override fun onPostExecute(response: NetworkResponse) {
            super.onPostExecute(response)
            val ctx = ctxRef.get() ?: return

            if (response.success) {
                val obj: JSONObject = try {
                    // A null or non-String payload returns straight out of onPostExecute. The
                    // steps below, including re-enabling the submit button and removing the
                    // loading dialog, are then skipped.
                    JSONObject(response.data as? String ?: return@onPostExecute Timber.e("Unable to parse HL profile JSON"))
                } catch (e: Exception) {
                    Timber.e(e, "Unable to parse HL profile JSON")
                    return
                }
                val externalName = Tools.optString(obj, "DisplayName")
                val contactKey = Tools.optString(obj, "ContactKey")
                val profileUrl = Tools.optString(obj, "LinkToProfile")
                // Credentials are saved only when the profile has both a display name and a
                // contact key; otherwise the login counts as invalid.
                if (!externalName.isNullOrBlank() && !contactKey.isNullOrBlank()) {
                    HLUserDataManager.setCredentials(this@HLLoginActivity, provider, creds)
                    if (autoLinkProfile) {
                        updateExternalIdentity(provider, externalName, contactKey, profileUrl)
                    } else {
                        // Counts local identity rows for this provider; any match means the
                        // community is already linked, so no prompt is shown.
                        val existingIdentity = ESApp.getInstance().daoSession.userExternalIdentityDao.queryBuilder()
                            .where(UserExternalIdentityDao.Properties.Provider.eq(provider)).count()
                        if (existingIdentity > 0) {
                            Timber.v("Community is already linked to user's profile, no action necessary")
                            val loading = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
                            if (loading != null && loading.lifecycleActivity != null) {
                                // The dialog is removed only while it is still attached to an
                                // activity; the commit is allowed after state is saved.
                                supportFragmentManager.beginTransaction().remove(loading).commitAllowingStateLoss()
                            }
                            val name = mCommunity?.name
                            if (name != null) {
                                ctx.toast(getString(R.string.HLLoginSuccessful).replace("[name]", name))
                            }
                            finish()
                        } else {
                            displayLinkPrompt(provider, externalName, contactKey, profileUrl)
                        }
                    }
                } else {
                    val loading = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
                    if (loading != null && loading.lifecycleActivity != null) {
                        supportFragmentManager.beginTransaction().remove(loading).commitAllowingStateLoss()
                    }
                    ctx.toast(R.string.ErrorHLInvalidLogin)
                }
            } else {
                val loading = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
                if (loading != null && loading.lifecycleActivity != null) {
                    supportFragmentManager.beginTransaction().remove(loading).commitAllowingStateLoss()
                }
                // Status codes -996 and -999 get their own messages; every other failure is
                // reported as an invalid login.
                val message = when (response.statusCode) {
                    -996 -> getString(R.string.ErrorPermissionDeniedInternet)
                    -999 -> getString(R.string.ErrorNoConnection)
                    else -> getString(R.string.ErrorHLInvalidLogin)
                }
                ctx.toast(message)
            }
            // Runs on every path that reaches here, including the auto-link path, where the upload
            // is still running and its own task removes the loading dialog.
            binding.submitButton.isEnabled = true
        }
    }

    /**
     * Receives the fields from the profile response and runs on the thread pool; ctxRef guards
     * both callbacks in the same way as the other tasks.
     */
    inner class UpdateExternalIdentityTask(
        private val ctxRef: WeakReference<Context>,
        private val auth: String,
        private val provider: String,
        private val externalName: String,
        private val externalKey: String,
        private val profileUrl: String?
    ) : AsyncTask<Void, Void, NetworkResponse>() {
        override fun doInBackground(vararg params: Void): NetworkResponse {
            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            return ESAccountManager.addOrUpdateExternalIdentity(ctx, auth, provider, externalName, externalKey, profileUrl)
        }

        override fun onPostExecute(response: NetworkResponse) {
            super.onPostExecute(response)
            val ctx = ctxRef.get() ?: return
            val loading = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment
            if (loading != null && loading.lifecycleActivity != null) {
                supportFragmentManager.beginTransaction().remove(loading).commitAllowingStateLoss()
            }
            if (response.success) {
                try {
                    // Null data skips the save without a toast and falls through to re-enabling
                    // the button, leaving the activity open. A payload of another type throws and
                    // is reported as a failed save.
                    val uei = response.data as UserExternalIdentity?
                    if (uei != null) {
                        // insertOrReplace keeps one local row per key, so linking again overwrites
                        // the earlier record.
                        ESApp.getInstance().daoSession.userExternalIdentityDao.insertOrReplace(uei)
                        Timber.v("Updated local external identity record successfully")
                        ctx.toast(R.string.HLProfileLinkSuccessful)
                        // Returns right after closing, so the button is not re-enabled on an
                        // activity that is finishing.
                        this@HLLoginActivity.closeActivity(true)
                        return
                    }
                } catch (e: Exception) {
                    Timber.e(e, "No valid external identity found in response")
                    ctx.toast(R.string.ErrorFailedToSave)
                }
            } else {
                // The same two status codes get their own messages; any other failure is reported
                // as a failed save.
                val message = when (response.statusCode) {
                    -996 -> getString(R.string.ErrorPermissionDeniedInternet)
                    -999 -> getString(R.string.ErrorNoConnection)
                    else -> getString(R.string.ErrorFailedToSave)
                }
                ctx.toast(message)
            }
            binding.submitButton.isEnabled = true
        }
    }
}
