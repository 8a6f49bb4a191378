/*
 * Runs a sign-in screen with three modes: normal login, relogin of the user already stored on the
 * device, and a password-reset request. onCreate reads the intent extras, applies branding, wires
 * the listeners and picks the starting mode through setFormMode. Submit runs validateFormInput,
 * then starts LoginTask or ResetPasswordTask on the thread pool. Those inner tasks read the
 * activity's fields (isReloginPrompt, reloginUserId, tenantId, eventId, binding) and report back
 * on the main thread by dismissing the loading dialog, re-enabling submit and showing toasts or
 * dialogs. Cancelling a relogin goes through a logout prompt and ClearUserDataTask, which ends the
 * session and restarts at AppLoaderActivity.
 */
package com.telrerix.eventsential.activity

import android.animation.LayoutTransition
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Toast
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ES2AuthDataManager
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityAccountLoginBinding
import com.telrerix.eventsential.dialog.AlertDialogFragment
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
import com.telrerix.eventsential.util.SettingsManager
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import java.lang.ref.WeakReference
import timber.log.Timber

/**
 * A single form whose visible fields and labels depend on formMode; the relogin fields below are
 * only filled when isReloginPrompt is true.
 */
class AccountLoginActivity : BaseActivity() {

    private lateinit var binding: ActivityAccountLoginBinding

    /**
     * LOGIN and RELOGIN both submit through doLogin and require email plus password; RESET hides
     * the password field and submits through doPasswordReset.
     */
    private enum class FormMode {
        LOGIN, RESET, RELOGIN
    }

    /**
     * Copied into the email field only when it is non-blank.
     */
    private var prepopulateEmailAddress: String? = null
    //Set when the current user has to log back in
    private var isReloginPrompt: Boolean = false
    /**
     * Id from the stored profile; LoginTask compares it, ignoring case, with the account that has
     * just logged in.
     */
    private var reloginUserId: String? = null
    /**
     * Put in place of "[name]" in the toast shown when a relogin is done as a different user.
     */
    private var reloginDisplayName: String? = null
    //Set when logging in to open a restricted event
    private var isAuthenticatingForRestrictedEvent: Boolean = false
    //IDs passed in via intent
    private var eventId: Long = 0
    /**
     * A positive value makes a successful login also fetch that organization's details; the
     * default of 0 skips it.
     */
    private var tenantId: Long = 0
    //Logout task
    private var clearUserDataTask: ClearUserDataTask? = null
    //Form validation vars
    private var hasErrors: Boolean = false
    /**
     * These flags and texts are written by validateFormInput and cleared by resetValidation; a
     * text is only shown when its flag is set.
     */
    private var emailError: Boolean = false
    private var emailErrorText: String? = null
    private var passError: Boolean = false
    private var passErrorText: String? = null
    //Form mode
    private var formMode: FormMode = FormMode.LOGIN

    /**
     * Order matters: the binding must be inflated before any view is touched, and the extras must
     * be read before the relogin check, which may finish the activity early.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        binding = ActivityAccountLoginBinding.inflate(
            layoutInflater
        )
        setContentView(binding.root)
        setUpStatusBar(ContextCompat.getColor(this, R.color.MaterialBackgroundColor))

        //Extract any intent values which will determine how we respond
        isReloginPrompt = this.intent.getBooleanExtra(IntentKeys.isReloginPrompt, false)
        isAuthenticatingForRestrictedEvent = this.intent.getBooleanExtra(
            IntentKeys.isAuthenticatingForRestricted,
            false
        )
        // A missing extra leaves 0, and LoginTask only opens EventLoaderActivity for an id above
        // 0.
        eventId = this.intent.getLongExtra(IntentKeys.eventId, 0)
        tenantId = this.intent.getLongExtra(IntentKeys.tenantId, 0)
        prepopulateEmailAddress = this.intent.getStringExtra(IntentKeys.emailAddress)

        //Set up headers and other presentational stuff
        ProductBranding.setUpProductHeader(this, binding.header.header)
        binding.forgotPasswordButton.setTextColor(
            ProductBranding.getProductBrandingColorDark(this)
        )

        //Add icons to each field
        binding.emailInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_mail, 0, 0, 0)
        binding.passwordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0)

        //Prepopulate email
        if (!prepopulateEmailAddress.isNullOrBlank()) binding.emailInput.setText(prepopulateEmailAddress)

        //Set up layout transitions
        val layoutTransition = SimpleLayoutTransition()
        // Views that appear in the container wait 500 ms; each mode switch separately sets the
        // CHANGE_APPEARING delay to 0.
        layoutTransition.setStartDelay(LayoutTransition.APPEARING, 500)
        binding.container.layoutTransition = layoutTransition

        //Tint submit and logout buttons
        ViewCompat.setBackgroundTintList(binding.submitButton, ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this)))
        ViewCompat.setBackgroundTintList(binding.logoutButton, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.SystemRed)))

        //A relogin prompt needs the user's existing profile; without it the prompt is closed.
        if (isReloginPrompt) {
            val myProfile = ESAccountManager.getMyProfile(this)
            if (myProfile != null) {
                // Kept for the identity check in LoginTask.doInBackground after the new login
                // succeeds.
                reloginUserId = myProfile.getId()
                reloginDisplayName = "${myProfile.getGivenName()} ${myProfile.getFamilyName()}"
            } else {
                Timber.e("Unable to locate user's existing profile data; closing relogin prompt")
                this.finish()
                // Returning here skips listener setup and setFormMode, so the finishing activity
                // never enters a mode.
                return
            }
        }

        //Set up listeners
        binding.header.close.setOnClickListener { closeWindow() }
        // Old errors are cleared before switching, so an email error from a login attempt does not
        // linger in RESET mode.
        binding.forgotPasswordButton.setOnClickListener {
            val layoutTransitionNow = binding.container.layoutTransition
            layoutTransitionNow.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0)
            binding.container.layoutTransition = layoutTransitionNow
            resetValidation()
            setFormMode(FormMode.RESET)
        }
        binding.privacyPolicy.setTextColor(ProductBranding.getProductBrandingColorDark(this))
        binding.privacyPolicy.setOnClickListener {
            // Opens the policy in WebViewActivity, passing the URL and page title under the
            // IntentKeys names.
            val intent = Intent(this, WebViewActivity::class.java).apply {
                putExtra(IntentKeys.webUrl, "https://vendor.example/p/privacy")
                putExtra(IntentKeys.webPageTitle, getString(R.string.LoginFormPrivacyPolicy))
            }
            startActivity(intent)
        }
        // On failed validation nothing is sent and the button stays enabled; on success it is
        // disabled until the started task's onPostExecute re-enables it, which blocks double
        // submission.
        binding.submitButton.setOnClickListener { v ->
            if (validateFormInput()) {
                binding.submitButton.isEnabled = false
                dismissKeyboard(v)
                when (formMode) {
                    FormMode.LOGIN -> doLogin()
                    FormMode.RELOGIN -> doLogin()
                    FormMode.RESET -> doPasswordReset()
                    else -> {}
                }
            }
        }
        // setFormMode shows this button only in RELOGIN mode, so a tap here leads to
        // displayLogoutPrompt.
        binding.logoutButton.setOnClickListener { closeWindow() }

        //If relogin then setFormMode to that, otherwise default to login intent.
        if (isReloginPrompt) {
            setFormMode(FormMode.RELOGIN)
        } else {
            setFormMode(FormMode.LOGIN)
        }

    }

    /**
     * Leaving RELOGIN mode this way would keep the session the user was asked to renew, so it asks
     * to log out instead; every other mode, including RESET opened from a relogin prompt,
     * dismisses the keyboard and finishes.
     */
    private fun closeWindow() {
        if (this.formMode == FormMode.RELOGIN) {
            displayLogoutPrompt()
        } else {
            dismissKeyboard(binding.header.close)
            this.finish()
        }
    }

    /**
     * Restores the plain field icons, removing any failure icon on the right, and clears all error
     * state; called before each validation and before entering RESET.
     */
    private fun resetValidation() {
        hasErrors = false
        emailError = false
        passError = false
        binding.emailInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_mail, 0, 0, 0)
        binding.passwordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0)
        binding.emailLayout.error = null
        binding.passwordLayout.error = null
        emailErrorText = null
        passErrorText = null
    }

    /**
     * Each branch zeroes the CHANGE_APPEARING delay and sets the rider text, password field,
     * forgot link, logout button and submit label. LOGIN hides logout, RELOGIN shows it, and RESET
     * hides password, forgot link and logout while showing the reset note as the email helper
     * text.
     */
    private fun setFormMode(action: FormMode) {

        formMode = action

        when (action) {
            FormMode.LOGIN -> {
                val layoutTransitionNow = binding.container.layoutTransition
                layoutTransitionNow.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0)
                binding.container.layoutTransition = layoutTransitionNow
                binding.header.rider.showText(getString(R.string.LoginFormLoginRider))
                binding.emailLayout.helperText = null
                binding.passwordLayout.show()
                binding.passwordLayout.helperText = null
                binding.forgotPasswordButton.show()
                binding.submitButton.setText(R.string.LoginFormLoginButtonLabel)
                binding.logoutButton.hide()
            }
            FormMode.RELOGIN -> {
                val layoutTransitionNow = binding.container.layoutTransition
                layoutTransitionNow.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0)
                binding.container.layoutTransition = layoutTransitionNow
                binding.header.rider.showText(getString(R.string.LoginFormReloginRider))
                binding.emailLayout.helperText = null
                binding.passwordLayout.show()
                binding.passwordLayout.helperText = null
                binding.forgotPasswordButton.show()
                binding.submitButton.setText(R.string.LoginFormReloginButtonLabel)
                binding.logoutButton.show()
            }
            FormMode.RESET -> {
                val layoutTransitionNow = binding.container.layoutTransition
                layoutTransitionNow.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0)
                binding.container.layoutTransition = layoutTransitionNow
                binding.header.rider.showText(getString(R.string.ForgotPassRider))
                binding.emailLayout.helperText = getString(R.string.ForgotPassNoteLabel)
                binding.passwordLayout.hide()
                binding.forgotPasswordButton.hide()
                binding.submitButton.setText(R.string.ForgotPassButtonLabel)
                binding.logoutButton.hide()
            }
            else -> {}
        }

    }

    private fun validateFormInput(): Boolean {

        resetValidation()

        val email = binding.emailInput.text.toString()
        val pass = binding.passwordInput.text.toString()

        if (formMode == FormMode.LOGIN || formMode == FormMode.RELOGIN) {
            if (email.isBlank() || !email.contains("@") || !email.contains(".")) {
                emailError = true
                hasErrors = true
            }
            if (pass.isBlank()) {
                passError = true
                hasErrors = true
            }
            // Both texts are set whether or not an error was found; the branch below shows them
            // only for raised flags.
            emailErrorText = getString(R.string.SignupEmailRequiredErrorLabel)
            passErrorText = getString(R.string.SignupPasswordRequiredErrorLabel)
            binding.emailLayout.helperText = null
            binding.passwordLayout.helperText = null
        } else if (formMode == FormMode.RESET) {
            if (email.isBlank() || !email.contains("@") || !email.contains(".")) {
                emailError = true
                hasErrors = true
            }
            // RESET uses its own email error text and has no password text.
            emailErrorText = getString(R.string.ForgotPassErrorNoteLabel)
            passErrorText = null
            binding.emailLayout.helperText = null
            binding.passwordLayout.helperText = null
        }

        // On failure both icons are first reset, then the failure icon is added in the right-hand
        // slot of each field that failed.
        return if (!hasErrors) {
            true
        }
        else {
            //Reset field icons
            binding.emailInput.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.input_mail,
                0, 0, 0
            )
            binding.passwordInput.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.input_lock,
                0, 0, 0
            )
            //Send validation error messages
            when {
                emailError -> {
                    binding.emailInput.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.input_mail,
                        0, R.drawable.ic_validation_failure, 0
                    )
                    binding.emailLayout.error = emailErrorText
                }
                else -> {
                    binding.emailLayout.error = null
                }
            }
            // RESET never sets passError, and this mode check also keeps any password error hidden
            // there.
            if (passError && formMode != FormMode.RESET) {
                binding.passwordInput.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.input_lock,
                    0, R.drawable.ic_validation_failure, 0
                )
                binding.passwordLayout.error = passErrorText
            } else {
                binding.passwordLayout.error = null
            }
            false
        }

    }

    /**
     * Extra names read in onCreate and written for WebViewActivity and EventLoaderActivity;
     * eventId and isAuthenticatingForRestricted are reused unchanged on the outgoing
     * EventLoaderActivity intent.
     */
    private interface IntentKeys {
        companion object {
            val eventId: String = "EventID"
            val tenantId: String = "TenantID"
            val emailAddress: String = "EmailAddress"
            val isReloginPrompt: String = "IsReloginPrompt"
            val isAuthenticatingForRestricted: String = "IsAuthenticatingForRestricted"
            val webUrl: String = "URL"
            val webPageTitle: String = "Title"
        }
    }

    /**
     * Passes the current ES2 auth token with the credentials; a non-blank token makes
     * onPostExecute record the migration and clear the ES2 data after success.
     */
    private fun doLogin() {
        val weakContext = WeakReference<Context>(this)
        val email = binding.emailInput.text.toString()
        val pass = binding.passwordInput.text.toString()
        // THREAD_POOL_EXECUTOR runs the task in parallel rather than on AsyncTask's default serial
        // executor.
        LoginTask(weakContext, email, pass, ES2AuthDataManager.getAuthToken(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun doPasswordReset() {
        val weakContext = WeakReference<Context>(this)
        val email = binding.emailInput.text.toString()
        ResetPasswordTask(weakContext, email).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * onPreExecute shows the loading dialog, doInBackground logs in, checks the relogin identity
     * and starts data refreshes, and onPostExecute updates the UI. Each step that needs a context
     * returns early when the weak reference is cleared.
     */
    private inner class LoginTask(
        private val ctxRef: WeakReference<Context>,
        private val email: String,
        private val password: String,
        private val oldAuthToken: String?
    ) : AsyncTask<Void, Void, NetworkResponse>() {

        /**
         * Set on the background thread when a relogin signs in as someone else; onPostExecute then
         * picks the mismatch message ahead of any status-code message.
         */
        private var reloginFailed = false

        override fun onPreExecute() {
            super.onPreExecute()
            // Offline runs return at once from doInBackground, so no loading dialog is shown for
            // them.
            if (ESApp.instance!!.isOnline) {
                val msg = getString(R.string.DialogMessageLoggingIn)
                LoadingDialogFragment.newInstance(msg!!)
                    .show(supportFragmentManager, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg voids: Void): NetworkResponse {

            if (!ESApp.instance!!.isOnline) {
                // -999 marks offline; onPostExecute maps it to ErrorNoConnection.
                return NetworkResponse(false, -999)
            }

            // With the context gone this fails without a status code, and onPostExecute also
            // returns early.
            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            val resp = ESAccountManager.login(ctx, email, password, null, oldAuthToken)
            if (resp.success) {
                if (isReloginPrompt) {
                    // A relogin only succeeds when the account that logged in is the
                    // same one that is being re-authenticated.
                    val info = ESAccountManager.getAccountInfo(ctx)
                    // A match needs account info with a non-blank id equal to reloginUserId
                    // ignoring case; "ABC1" stored and "abc1" logged in match.
                    val usersMatch = info != null &&
                            !info.id.isNullOrBlank() &&
                            info.id.equals(reloginUserId, true)
                    // If the user didn't log in as the correct person then
                    // bail here.
                    if (!usersMatch) {
                        reloginFailed = true
                        // The server login succeeded, but failing here skips the refresh fetches
                        // below and the success branch of onPostExecute.
                        return NetworkResponse(false)
                    }
                }
                val tenantId = tenantId
                if (tenantId > 0) {
                    ESApp.instance!!.fetchOrganizationDetails(tenantId, null)
                }
                //Refresh data for the selected event
                val selectedEvent = ESApp.instance!!.selectedEvent
                // Refreshes the selected event using its stored version and catch-up range, from
                // this background thread.
                if (selectedEvent != null) {
                    ESApp.instance!!.fetchEventDetails(
                        null,
                        selectedEvent.getId(),
                        selectedEvent.getIsPreview(),
                        selectedEvent.getPreviewCode(),
                        selectedEvent.getLastVersion(),
                        false,
                        selectedEvent.getCatchUpFrom(),
                        selectedEvent.getCaughtUpThrough()
                    )
                }
            }

            return resp
        }

        override fun onPostExecute(resp: NetworkResponse?) {
            super.onPostExecute(resp)

            // If the activity is gone nothing is done, so the loading dialog and disabled button
            // are left as they are.
            val ctx: Context = ctxRef.get() ?: return

            (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?)?.dismissAllowingStateLoss()
            binding.submitButton.isEnabled = true

            if (resp?.success == true) {
                // The nav menu is flagged for rebuild and the profile reloaded for the new
                // account.
                ESApp.instance!!.rebuildNavMenu = true
                ESAccountManager.updateProfile(applicationContext, null)

                // If we have an old auth token then we must have just performed
                // a migration. Let's take care of some cleanup.
                if (!oldAuthToken.isNullOrBlank()) {
                    SettingsManager.setHasPerformedES2SyncAccountMigration(ctx, true)
                    // Clear the ES2 authentication data.
                    ES2AuthDataManager.clearES2AuthenticationData(ctx)
                }

                //Record a successful relogin
                if (isReloginPrompt) {
                    ESAccountManager.logSuccessfulRelogin(ctx)
                }

                //Fetch the organization catalog, or defer it and open the restricted event
                if (!isAuthenticatingForRestrictedEvent) {
                    Timber.v("Fetching organization catalog")
                    ESApp.instance!!.fetchOrganizationCatalog(applicationContext, null)
                } else {
                    Timber.v("Deferring organization catalog update")
                    ESApp.instance!!.shouldUpdateOrgCatalogOnNextEventOpened = true
                    // The catalog update is deferred to the next event open, and
                    // EventLoaderActivity is launched only for an event id above 0; the activity
                    // finishes either way.
                    if (eventId > 0) {
                        val intent = Intent(ctx, EventLoaderActivity::class.java)
                        intent.putExtra(IntentKeys.eventId, eventId)
                        intent.putExtra(IntentKeys.isAuthenticatingForRestricted, true)
                        startActivity(intent)
                    }
                }
                finish()

            } else {
                // Mismatch is checked first. Otherwise the status code selects the text: 400
                // invalid login, -999 no connection, -996 internet permission denied, anything
                // else service unavailable, so 401 shows ErrorServiceUnavailable. A null response
                // shows no connection.
                val msg: String? = if (reloginFailed) {
                    val userName = reloginDisplayName ?: getString(R.string.ReloginUserLoggedInAsDifferentUserDefaultName)
                    // "[name]" is replaced ignoring case, by the relogin display name or the
                    // default name string.
                    getString(R.string.ReloginUserLoggedInAsDifferentUser)?.replace("[name]", userName!!, true)
                } else if (resp != null) {
                    when (resp.statusCode) {
                        400  -> getString(R.string.ErrorInvalidLogin)
                        -999 -> getString(R.string.ErrorNoConnection)
                        -996 -> getString(R.string.ErrorPermissionDeniedInternet)
                        else -> getString(R.string.ErrorServiceUnavailable)
                    }
                } else {
                    getString(R.string.ErrorNoConnection)
                }
                ctx.toast(msg!!, Toast.LENGTH_LONG)
            }

        }

    }

    /**
     * Shows no loading dialog; success shows a confirmation dialog and switches mode back, and
     * failure toasts a message chosen by status code, where 404 means no matching account.
     */
    private inner class ResetPasswordTask(
        private val ctxRef: WeakReference<Context>,
        private val email: String
    ) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg voids: Void): NetworkResponse {

            if (!ESApp.instance!!.isOnline) {
                Timber.e("ResetPasswordTask failed: offline")
                return NetworkResponse(false, -999)
            }

            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            return NetworkDelegate.resetESAccountPassword(ctx, email)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)

            // Any exception in the UI updates is logged rather than thrown on the main thread.
            try {
                val ctx: Context = ctxRef.get() ?: return

                binding.submitButton.isEnabled = true

                if (resp.success) {
                    val dialog = AlertDialogFragment.newInstance()
                    val args = Bundle().apply {
                        putInt("iconId", 0)
                        putString("title", getString(R.string.ForgotPassDialogTitle))
                        putString("message", getString(R.string.ForgotPassDialogMessage))
                        putString("buttonText", getString(android.R.string.ok))
                    }
                    dialog.arguments = args
                    dialog.show(supportFragmentManager, "AlertDialogFragment")
                    // After a successful reset request the form returns to RELOGIN mode for a
                    // relogin prompt, otherwise to LOGIN mode.
                    setFormMode(if (isReloginPrompt) FormMode.RELOGIN else FormMode.LOGIN)
                } else {
                    val msg: String? = when (resp.statusCode) {
                        -999 -> getString(R.string.ErrorNoConnection)
                        404 -> getString(R.string.ForgotPassFailedNoMatch)
                        -996 -> getString(R.string.ErrorPermissionDeniedInternet)
                        else -> getString(R.string.ErrorServiceUnavailable)
                    }
                    ctx.toast(msg!!)
                }
            } catch (e: Exception) {
                Timber.e(
                    e, "Exception caught in ResetPasswordTask.onPostExecute()"
                )
            }

        }

    }

    /**
     * Both buttons dismiss the dialog by the tag "YesNoDialogFragment", which must match the tag
     * in the show call below; only the positive button goes on to logOut, and neutral does
     * nothing.
     */
    private fun displayLogoutPrompt() {

        val dialog = MultiButtonDialogFragment.newInstance()
        val args = Bundle().apply {
            putInt("iconId", 0)
            putString("title", getString(R.string.DialogReloginCancelTitle))
            putString("message", getString(R.string.DialogReloginCancelMessage))
            putString("yesButtonText", getString(R.string.LogOut))
            putString("noButtonText", getString(R.string.Cancel))
        }
        dialog.arguments = args


        dialog.setListener(object : MultiButtonDialogFragmentListener {

            override fun onPositiveActionSelected() {
                try {
                    (supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?)?.dismiss()
                } catch (ignore: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
                logOut()
            }

            override fun onNegativeActionSelected() {
                try {
                    (supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?)?.dismiss()
                } catch (ignore: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
            }

            override fun onNeutralActionSelected() { }

        })

        dialog.show(supportFragmentManager, "YesNoDialogFragment")

    }

    /**
     * A confirmation dialog whose single button finishes the activity.
     */
    private fun displayAccountCreatedDialog() {

        val builder = AlertDialog.Builder(this).apply {
            setTitle(R.string.SignupCheckEmailDialogTitle)
            setMessage(R.string.SignupCheckEmailDialogMessage)
            setPositiveButton(R.string.SignupCheckEmailDialogButton) { _, _ ->
                finish()
            }
        }
        builder.show()

    }

    // Ends the user's session in the background unless that is already running
    private fun logOut() {
        // Only a RUNNING task blocks a new one; a PENDING or FINISHED task is replaced by a fresh
        // instance, since an AsyncTask can be executed only once.
        if (clearUserDataTask == null || clearUserDataTask!!.status != AsyncTask.Status.RUNNING) {
            clearUserDataTask = ClearUserDataTask(
                WeakReference(this),
                "User canceled out of re-login prompt"
            )
            // execute uses the default serial executor, unlike the login and reset tasks.
            clearUserDataTask!!.execute()
        }
    }

    /**
     * Shows a loading dialog, ends the session with the given reason off the main thread, then
     * restarts the app or falls back to wiping its data.
     */
    private inner class ClearUserDataTask(
        private val ctxRef: WeakReference<Context>,
        private val reason: String
    ) : AsyncTask<Void, Void, Boolean>() {

        override fun onPreExecute() {
            super.onPreExecute()
            val msg = getString(R.string.DialogMessageLoggingOut)
            LoadingDialogFragment.newInstance(msg!!)
                .show(supportFragmentManager, "LoadingDialogFragment")
        }

        override fun doInBackground(vararg voids: Void): Boolean {

            Timber.d("Terminating user session...")

            // Reports failure when the activity is gone, though onPostExecute then returns before
            // acting on it.
            val ctx = ctxRef.get() ?: return false
            return ESAccountManager.terminateUserSession(ctx, reason)

        }

        override fun onPostExecute(success: Boolean) {

            super.onPostExecute(success)

            val ctx = ctxRef.get() ?: return

            (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?)?.dismissAllowingStateLoss()

            if (success) {

                //Launch loader so we can clean up the activity
                // stack.
                val intent = Intent(ctx, AppLoaderActivity::class.java).apply {
                    // NEW_TASK with CLEAR_TASK removes the existing task stack so
                    // AppLoaderActivity becomes its root; finishAffinity also closes this activity
                    // and those below it in the task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                startActivity(intent)

                ctx.toast(R.string.ToastLoggedOut)
                this@AccountLoginActivity.finishAffinity()

            } else {

                Timber.e("Failed to clear user data.")
                // When the session cannot be ended, the app's stored data is wiped through
                // ActivityManager; the safe cast skips this when the service is not returned.
                val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                am?.clearApplicationUserData()

            }

        }

    }

    /**
     * Landscape hides the header logo and rider to save height, and portrait shows them again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            binding.header.logo.hide()
            binding.header.rider.hide()
        } else {
            binding.header.logo.show()
            binding.header.rider.show()
        }
    }

    /**
     * Back goes through closeWindow, so in RELOGIN mode it asks to log out instead of leaving.
     */
    override fun onBackPressed() {
        closeWindow()
    }

}
