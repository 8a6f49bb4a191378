/*
 * Signs a user in by emailing them a sign-in link, using one form that switches between login,
 * register and relogin modes. onCreate reads the intent extras, applies branding, wires the
 * listeners and picks the starting mode. The send button validates the input and then runs
 * GenerateLinkTask on the thread pool. On success the task opens the success screen. A 404 moves
 * the form to register mode, or shows a toast during relogin, and any other failure shows an error
 * toast. In relogin mode, closing or pressing back asks whether to log out, and a confirmed logout
 * runs ClearUserDataTask, which ends the session and restarts the app.
 */
package com.telrerix.eventsential.activity

import android.animation.LayoutTransition
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityAccountLoginMagiclinkBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.layout.SimpleLayoutTransition
import com.telrerix.eventsential.util.Extensions.dismissKeyboard
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.ProductBranding
import java.io.Serializable
import java.lang.ref.WeakReference
import timber.log.Timber

/**
 * AsyncTask and onBackPressed are deprecated platform APIs, so the deprecation warnings are
 * suppressed for the whole class.
 */
@Suppress("DEPRECATION")
class AccountLoginMagicLinkActivity : BaseActivity() {

    private lateinit var binding: ActivityAccountLoginMagiclinkBinding

    /**
     * When true, a stored profile must exist, or onCreate finishes the activity before any
     * listener is attached.
     */
    private var isReloginPrompt = false
    private var isAuthenticatingForRestrictedEvent = false
    /**
     * Set only when the server answers 404, so that REGISTER mode can put the typed address into
     * its confirmation text.
     */
    private var enteredEmailAddress = ""
    private var reloginUserId: String? = null
    private var reloginDisplayName: String? = null
    /**
     * The current mode decides which fields validateFormInput checks, whether closing finishes the
     * screen or asks to log out, and how a 404 is handled.
     */
    private var formMode = FormMode.LOGIN
    /**
     * Zero means no event or tenant, and generateLink sends null for any value of zero or less.
     */
    private var eventId: Long = 0
    private var tenantId: Long = 0

    /**
     * Kept so logOut can see whether a logout task is already running before it starts another.
     */
    private var clearUserDataTask: ClearUserDataTask? = null

    private enum class FormMode {
        LOGIN, REGISTER, RELOGIN
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAccountLoginMagiclinkBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        setUpStatusBar(ContextCompat.getColor(this@AccountLoginMagicLinkActivity,
            R.color.MaterialBackgroundColor))

        isReloginPrompt = this.intent.getBooleanExtra("IsReloginPrompt", false)
        isAuthenticatingForRestrictedEvent =
            intent.getBooleanExtra("IsAuthenticatingForRestricted", false)
        eventId = intent.getLongExtra("EventID", 0L)
        tenantId = intent.getLongExtra("TenantID", 0L)
        ProductBranding.setUpProductHeader(this@AccountLoginMagicLinkActivity, binding.header.header)

        // Views that appear in the container wait 500 ms before animating in, so fields shown by a
        // mode switch fade in after the others change.
        val layoutTransition = SimpleLayoutTransition()
        layoutTransition.setStartDelay(LayoutTransition.APPEARING, 500)
        binding.container.layoutTransition = layoutTransition

        ViewCompat.setBackgroundTintList(binding.sendLink,
            ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this@AccountLoginMagicLinkActivity)))
        ViewCompat.setBackgroundTintList(binding.logout,
            ColorStateList.valueOf(ContextCompat.getColor(this@AccountLoginMagicLinkActivity,
                R.color.SystemRed)))

        // The activity finishes here, and the return is needed because finish() alone would let
        // the rest of onCreate attach listeners and set a mode.
        if (isReloginPrompt) {
            val myProfile = ESAccountManager.getMyProfile(this@AccountLoginMagicLinkActivity)
            if (myProfile != null) {
                reloginUserId = myProfile.id
                reloginDisplayName = "${myProfile.givenName} ${myProfile.familyName}"
            } else {
                Timber.e("Unable to locate user's existing profile data; closing relogin prompt")
                finish()
                return
            }
        }

        binding.header.close.setOnClickListener { closeWindow() }

        // The same extra is checked again in onConfigurationChanged, so the rider reappears in
        // portrait only when a message was supplied.
        val customLoginMessage = intent.getStringExtra("LoginMessage")
        if (!customLoginMessage.isNullOrBlank()) {
            showText(binding.header.rider, customLoginMessage)
        } else {
            hide(binding.header.rider)
        }

        binding.privacyPolicy.setTextColor(ProductBranding.getProductBrandingColorDark(this@AccountLoginMagicLinkActivity))
        binding.privacyPolicy.setOnClickListener { view ->
            val intent = Intent(this@AccountLoginMagicLinkActivity, WebViewActivity::class.java)
            intent.putExtra("URL", "https://vendor.example/p/privacy")
            intent.putExtra("Title", getString(R.string.LoginFormPrivacyPolicy))
            startActivity(intent)
        }

        // The button is disabled before the request starts so it cannot send twice, and
        // GenerateLinkTask.onPostExecute turns it back on whatever the result.
        binding.sendLink.setOnClickListener { view ->
            if (validateFormInput()) {
                binding.sendLink.isEnabled = false
                dismissKeyboard(this@AccountLoginMagicLinkActivity, view)
                generateLink()
            }
        }

        // Returning to LOGIN also clears both name fields.
        binding.changeEmailAddress.setOnClickListener {
            setFormMode(FormMode.LOGIN)
        }

        binding.logout.setOnClickListener { closeWindow() }

        if (isReloginPrompt) {
            setFormMode(FormMode.RELOGIN)
        } else {
            setFormMode(FormMode.LOGIN)
        }
    }

    private fun closeWindow() {
        if (formMode == FormMode.RELOGIN) {
            displayLogoutPrompt()
        } else {
            dismissKeyboard(this@AccountLoginMagicLinkActivity, binding.header.close)
            finish()
        }
    }

    /**
     * Every branch sets the visibility of the same group of views, so any mode can follow any
     * other. LOGIN clears the names because generateLink always reads the name fields, and empty
     * fields become null.
     */
    private fun setFormMode(action: FormMode) {
        formMode = action
        when (action) {
            FormMode.LOGIN -> {
                show(binding.emailInputContainer)
                show(binding.magicLinkEmailInstructions)
                hide(binding.createAccountContainer)
                hide(binding.logout)
                hide(binding.changeEmailAddress)
                binding.emailReadOnly.text = ""
                binding.givenName.setText("")
                binding.familyName.setText("")
            }
            FormMode.REGISTER -> {
                hide(binding.emailInputContainer)
                hide(binding.magicLinkEmailInstructions)
                show(binding.createAccountContainer)
                hide(binding.logout)
                show(binding.changeEmailAddress)
                // The "[email]" placeholder in the string resource is replaced with the address
                // stored when the 404 arrived.
                binding.emailReadOnly.text = getString(R.string.MagicLinkNewAccountEmailConfirm).replace("[email]", enteredEmailAddress)
            }
            // Prefills the email from the stored account, when there is one, and replaces the
            // instructions with relogin text. The name fields are not touched.
            FormMode.RELOGIN -> {
                val accountInfo = ESAccountManager.getAccountInfo(this@AccountLoginMagicLinkActivity)
                if (accountInfo != null) {
                    binding.emailInput.setText(accountInfo.email)
                }
                binding.magicLinkEmailInstructions.text = getString(R.string.MagicLinkReloginPromptInstructions)
                show(binding.emailInputContainer)
                hide(binding.createAccountContainer)
                show(binding.logout)
                hide(binding.changeEmailAddress)
            }
        }
    }

    private fun validateFormInput(): Boolean {
        when (formMode) {
            FormMode.LOGIN, FormMode.RELOGIN -> {
                val emailAddr = binding.emailInput.text?.trim()
                if (emailAddr.isNullOrBlank()) {
                    toast(this@AccountLoginMagicLinkActivity, R.string.ErrorEnterYourEmail)
                    return false
                }
                if (!(emailAddr.contains('@') && emailAddr.contains('.'))) {
                    toast(this@AccountLoginMagicLinkActivity, R.string.ErrorInvalidEmail)
                    return false
                }
            }
            FormMode.REGISTER -> {
                val givenName = binding.givenName.text?.trim()
                val familyName = binding.familyName.text?.trim()
                if (givenName.isNullOrBlank() || familyName.isNullOrBlank()) {
                    toast(this@AccountLoginMagicLinkActivity, R.string.ErrorInvalidNameMagicLink)
                    return false
                }
            }
        }
        return true
    }

    /**
     * The email is always read from emailInput, even in REGISTER mode where that field is hidden.
     * For example, tenantId 0 and eventId 42 are sent as null and 42.
     */
    private fun generateLink() {
        val email = binding.emailInput.text.toString().trim()
        val givenName = binding.givenName.text.toString().trim().ifBlank { null }
        val familyName = binding.familyName.text.toString().trim().ifBlank { null }
        val tenantId = if (tenantId > 0) {
            tenantId
        } else {
            null
        }
        val eventId = if (eventId > 0) {
            eventId
        } else {
            null
        }

        // Passing a WeakReference means the task does not keep the activity alive. If it has been
        // collected, doInBackground returns a failed response without a network call.
        GenerateLinkTask(WeakReference(this@AccountLoginMagicLinkActivity),
            email, tenantId, eventId, givenName, familyName)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Declared inner so its callbacks can read and change binding, formMode and
     * enteredEmailAddress.
     */
    private inner class GenerateLinkTask(
        private val ctxRef: WeakReference<Context>,
        private val email: String,
        private val orgId: Long?,
        private val eventId: Long?,
        private val givenName: String?,
        private val familyName: String?) : AsyncTask<Void?, Void?, NetworkResponse?>() {

        /**
         * The loading dialog appears only when online; when offline, doInBackground returns -999
         * straight away and onPostExecute shows the no-connection message.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            if (ESApp.instance.isOnline()) {
                LoadingDialogFragment
                    .newInstance(getString(R.string.DialogMessagePleaseWait))
                    .show(supportFragmentManager, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg params: Void?): NetworkResponse? {
            if (!ESApp.instance.isOnline()) {
                return NetworkResponse(false, -999)
            }

            val ctx = ctxRef.get()
            return if (ctx == null) {
                NetworkResponse(false)
            } else NetworkDelegate.generateMagicLink(ctx, email, orgId, eventId, givenName, familyName)
        }

        override fun onPostExecute(resp: NetworkResponse?) {
            super.onPostExecute(resp)
            // If the activity is gone, nothing is done, and the button and dialog are left as they
            // are.
            val ctx = ctxRef.get() ?: return

            // dismissAllowingStateLoss lets the dialog close even if the activity has already
            // saved its state.
            val f = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            f?.dismissAllowingStateLoss()
            binding.sendLink.isEnabled = true

            // The Serializable casts choose the putExtra overload that takes a nullable value, so
            // null IDs can be forwarded. The success screen receives the IDs as sent, not the raw
            // intent values.
            if (resp != null && resp.success) {
                Timber.d("Magic link generated successfully")
                val intent = Intent(this@AccountLoginMagicLinkActivity,
                    AccountLoginMagicLinkSuccessActivity::class.java)
                intent.putExtra("EmailAddress", email)
                intent.putExtra("GivenName", givenName)
                intent.putExtra("FamilyName", familyName)
                intent.putExtra("IsReloginPrompt", isReloginPrompt)
                intent.putExtra("IsAuthenticatingForRestricted", isAuthenticatingForRestrictedEvent)
                intent.putExtra("EventID", eventId as Serializable?)
                intent.putExtra("TenantID", orgId as Serializable?)
                startActivity(intent)
                // Finishing means back from the success screen does not return to this form.
                finish()
            } else {
                // A missing response or status is reported as no connection. For example, 400
                // shows the validation error, -996 the internet-permission error, and 500 the
                // service-unavailable message.
                if (resp?.statusCode == null || resp.statusCode != 404) {
                    val message = when (resp?.statusCode) {
                        -999 -> getString(R.string.ErrorNoConnection)
                        -996 -> getString(R.string.ErrorPermissionDeniedInternet)
                        400 -> getString(R.string.ErrorValidationFailure)
                        null -> getString(R.string.ErrorNoConnection)
                        else -> getString(R.string.ErrorServiceUnavailable)
                    }
                    toast(ctx, message, 1)
                } else {
                    // 404: no account for this email, so offer registration unless re-logging in
                    if (formMode == FormMode.RELOGIN) {
                        toast(ctx, R.string.ErrorNoEmailMatchDuringForcedRelogin)
                    } else {
                        enteredEmailAddress = email
                        setFormMode(FormMode.REGISTER)
                    }
                }
            }
        }
    }

    /**
     * The dialog is shown under the tag "YesNoDialogFragment", and both button handlers look up
     * that tag to dismiss it.
     */
    private fun displayLogoutPrompt() {
        val dialogFragment: MultiButtonDialogFragment = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putInt("iconId", 0)
        args.putString("title", getString(R.string.DialogReloginCancelTitle))
        args.putString("message", getString(R.string.DialogReloginCancelMessage))
        args.putString("yesButtonText", getString(R.string.LogOut))
        args.putString("noButtonText", getString(R.string.Cancel))
        dialogFragment.arguments = args
        dialogFragment.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                // If dismissing fails, the error is only logged, so logOut still runs.
                try {
                    (supportFragmentManager.findFragmentByTag("YesNoDialogFragment")
                        as MultiButtonDialogFragment?)?.dismiss()
                } catch (ex: Exception) {
                    Timber.w("Could not close dialog fragment")
                }

                logOut()
            }

            override fun onNegativeActionSelected() {
                try {
                    (supportFragmentManager.findFragmentByTag("YesNoDialogFragment")
                        as MultiButtonDialogFragment?)?.dismiss()
                } catch (ex: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
            }

            override fun onNeutralActionSelected() {
            }
        })
        dialogFragment.show(supportFragmentManager, "YesNoDialogFragment")
    }

    private fun logOut() {
        // A new task is created only when none is running. A finished task cannot be reused
        // because an AsyncTask executes only once.
        if (clearUserDataTask == null || clearUserDataTask!!.status != AsyncTask.Status.RUNNING) {
            clearUserDataTask = ClearUserDataTask(
                WeakReference(this),
                "User canceled out of re-login prompt")
            // execute() without an executor runs on AsyncTask's default serial executor.
            clearUserDataTask!!.execute()
        }
    }

    private inner class ClearUserDataTask(
        private val ctxRef: WeakReference<Context>,
        private val reason: String) : AsyncTask<Void?, Void?, Boolean>() {

        /**
         * Unlike GenerateLinkTask, this shows the loading dialog whether or not the device is
         * online.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val f = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoggingOut))
            f.show(supportFragmentManager, "LoadingDialogFragment")
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            Timber.d("Terminating user session...")
            // Returns false if the activity was collected, although onPostExecute also returns
            // early in that case.
            val ctx = ctxRef.get() ?: return false
            return ESAccountManager.terminateUserSession(ctx, reason)
        }

        override fun onPostExecute(wasSuccessful: Boolean) {
            super.onPostExecute(wasSuccessful)

            val ctx = ctxRef.get() ?: return

            val f: LoadingDialogFragment? = supportFragmentManager
                .findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            f?.dismissAllowingStateLoss()

            // On success the app restarts at AppLoaderActivity in a new, cleared task, and
            // finishAffinity closes this activity and the ones below it in its task.
            if (wasSuccessful) {
                val intent = Intent(ctx, AppLoaderActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)

                toast(ctx, R.string.ToastLoggedOut)

                finishAffinity()
            } else {
                Timber.e("Failed to clear user data.")
                (ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
                    ?.clearApplicationUserData()
            }
        }
    }

    /**
     * Landscape hides the logo and the rider. Portrait shows the logo again, and shows the rider
     * only under the same LoginMessage test used in onCreate.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hide(binding.header.logo)
            hide(binding.header.rider)
        } else {
            show(binding.header.logo)
            if (!intent.getStringExtra("LoginMessage").isNullOrBlank()) {
                show(binding.header.rider)
            }
        }
    }

    /**
     * Back goes through closeWindow, so in relogin mode it asks about logging out instead of
     * leaving the screen.
     */
    override fun onBackPressed() {
        closeWindow()
    }

}
