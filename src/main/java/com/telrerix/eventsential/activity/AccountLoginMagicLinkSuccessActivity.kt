/*
 * This screen confirms that a magic link was sent, and it keeps the sign-in details it was started
 * with. Email, names, ids and the flags are read once from the launching intent into fields. The
 * click handlers reuse them to resend the link, open the device's email app, switch to password
 * login, or close. A resend runs GenerateLinkTask on the thread-pool executor. That task disables
 * the resend button and shows a loading dialog, calls NetworkDelegate off the main thread, then
 * dismisses the dialog, re-enables the button and shows a toast for the result.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityAccountLoginMagiclinkSuccessBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.ProductBranding

import java.lang.ref.WeakReference

import timber.log.Timber

/**
 * Basic placeholder activity informing the user that their magic link has been sent.
 */
class AccountLoginMagicLinkSuccessActivity: BaseActivity() {
    private lateinit var binding: ActivityAccountLoginMagiclinkSuccessBinding

    private var emailAddress: String? = null
    private var givenName: String? = null
    private var familyName: String? = null
    /**
     * Ids stay 0 when the launching intent has no extra for them. That 0 is then passed on
     * unchanged to the network call and to the password-login screen.
     */
    private var eventId: Long = 0
    private var tenantId: Long = 0
    private var isReloginPrompt: Boolean = false
    private var isAuthenticatingForRestrictedEvent: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountLoginMagiclinkSuccessBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setUpStatusBar(ContextCompat.getColor(this, R.color.MaterialBackgroundColor))

        emailAddress = intent.getStringExtra("EmailAddress")
        givenName = intent.getStringExtra("GivenName")
        familyName = intent.getStringExtra("FamilyName")
        isReloginPrompt = intent.getBooleanExtra("IsReloginPrompt", false)
        isAuthenticatingForRestrictedEvent = intent.getBooleanExtra("IsAuthenticatingForRestricted", false)
        eventId = intent.getLongExtra("EventID", 0)
        tenantId = intent.getLongExtra("TenantID", 0)

        ProductBranding.setUpProductHeader(this, binding.header.header)
        binding.header.close.setOnClickListener {
            when {
                // In the relogin flow, closing goes back to the magic-link request screen instead
                // of just finishing.
                isReloginPrompt -> returnToReloginPrompt()
                else -> finish()
            }
        }

        val productBrandingColor: Int = ProductBranding.getProductBrandingColor(this)
        val productBrandingColorDark: Int = ProductBranding.getProductBrandingColorDark(this)

        binding.openEmailApp.setOnClickListener {
            // The main selector intent launches whichever app handles the email category. NEW_TASK
            // starts it in its own task, separate from this app's stack.
            Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
                .apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(this)
                }
        }

        ViewCompat.setBackgroundTintList(binding.openEmailApp, ColorStateList.valueOf(productBrandingColorDark))

        binding.emailImage.setColorFilter(PorterDuffColorFilter(productBrandingColor, PorterDuff.Mode.SRC_ATOP))
        binding.resendLink.setTextColor(productBrandingColorDark)
        binding.resendLink.setOnClickListener { generateLink() }
        binding.passwordLogin.setTextColor(productBrandingColorDark)
        binding.passwordLogin.setOnClickListener {
            // Carries the email and ids over to password login. It adds either the relogin flag or
            // the AccountLogin action, never both. This screen finishes so that Back does not
            // return to it.
            Intent(this, AccountLoginActivity::class.java).let {
                it.putExtra("EmailAddress", emailAddress)
                it.putExtra("EventID", eventId)
                it.putExtra("TenantID", tenantId)
                when {
                    isReloginPrompt -> it.putExtra("IsReloginPrompt", true)
                    else -> {
                        it.putExtra("AccountAction", "AccountLogin")
                    }
                }
                it.putExtra("IsAuthenticatingForRestricted", isAuthenticatingForRestrictedEvent)
                startActivity(it)
                finish()
            }
        }
    }

    private fun generateLink() {
        // A null or blank email skips the task entirely and shows the resend-failure toast.
        // executeOnExecutor returns the task, so the elvis branch is reached only for a missing
        // email.
        emailAddress.takeUnless { it.isNullOrBlank() }?.run {
            val taskRef = WeakReference<Context>(this@AccountLoginMagicLinkSuccessActivity)
            // tenantId is passed in the orgId position. The ids travel as nullable Longs but are
            // never null here.
            GenerateLinkTask(taskRef, this, tenantId, eventId, givenName, familyName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } ?: this@AccountLoginMagicLinkSuccessActivity.toast(R.string.MagicLinkResendFailure)
    }

    private inner class GenerateLinkTask(val ctxRef: WeakReference<Context>, val email: String, val orgId: Long?, val eventId: Long?, val givenName: String?, val familyName: String?) : AsyncTask<Void, Void?, NetworkResponse>() {
        override fun onPreExecute() {
            super.onPreExecute()
            binding.resendLink.isEnabled = false
            // The loading dialog appears only when online. doInBackground checks connectivity
            // again and reports -999 instead of calling the network.
            if(ESApp.instance.isOnline()) {
                val message = getString(R.string.DialogMessagePleaseWait)
                LoadingDialogFragment.newInstance(message).show(supportFragmentManager, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg voids: Void?): NetworkResponse {
            if(!ESApp.instance.isOnline()) {
                // -999: device is offline
                return NetworkResponse(false, -999)
            }
            // If the context reference has been cleared, no request is made and an unsuccessful
            // response is returned.
            return ctxRef.get()?.let {
                NetworkDelegate.generateMagicLink(it, email, orgId, eventId, givenName, familyName)
            } ?: NetworkResponse(false)
        }

        override fun onPostExecute(resp: NetworkResponse?) {
            super.onPostExecute(resp)
            // Returns before touching the dialog or the button when the context is gone. In that
            // case the dialog stays open and the resend button stays disabled.
            val ctx: Context = ctxRef.get() ?: return
            val loadingDialog: LoadingDialogFragment? = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            loadingDialog?.dismissAllowingStateLoss()
            binding.resendLink.isEnabled = true

            // Only a non-null, successful response shows the success toast. Everything else falls
            // to the status-code mapping below.
            resp?.takeIf { it.success }?.run {
                Timber.d("Magic link resent successfully")
                ctx.toast(R.string.MagicLinkResendSuccess)
            } ?: run {
                // Status codes map to messages. For example, -999 shows the no-connection message,
                // 400 or 500 show the resend failure, and -996 shows the blocked-internet message.
                val errorResId = when(resp?.statusCode) {
                    400 -> R.string.MagicLinkResendFailure
                    // device is offline
                    -999 -> R.string.ErrorNoConnection
                    // internet permission blocked by the OS
                    -996 -> R.string.ErrorPermissionDeniedInternet
                    // Reached when resp itself is null or carries no status code, and treated as a
                    // lost connection.
                    null -> R.string.ErrorNoConnection
                    else -> R.string.MagicLinkResendFailure
                }
                ctx.toast(getString(errorResId), Toast.LENGTH_LONG)
            }
        }
    }

    private fun returnToReloginPrompt() {
        // Clears the stored relogin-prompt flag before reopening the magic-link screen in relogin
        // mode, and this screen finishes.
        ESAccountManager.setShouldShowReloginPrompt(this, false)
        Intent(this, AccountLoginMagicLinkActivity::class.java)
            .apply {
                putExtra("IsReloginPrompt", true)
                startActivity(this)
                finish()
            }
    }
}
