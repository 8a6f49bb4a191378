/*
 * Runs the screen where the signed-in user changes their password or asks for a reset email. The
 * change button first runs validateFormInput, which calls resetValidation and then sets per-field
 * flags, icons and error texts in fields shared by both methods. Only input that passes goes to
 * changePassword, which starts a ChangePasswordTask. The reset button reads the account email and
 * starts a ResetPasswordTask. Each task reaches the activity through a WeakReference, does its
 * network call in doInBackground, and turns the NetworkResponse status code into a toast or dialog
 * in onPostExecute on the main thread.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.content.res.ColorStateList
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem

import androidx.core.view.ViewCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityProfileChangePasswordBinding
import com.telrerix.eventsential.dialog.AlertDialogFragment
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.ProductBranding

import java.lang.ref.WeakReference

import timber.log.Timber

class ProfileChangePasswordActivity : BaseActivity() {

    /**
     * Inflated in onCreate; because it is lateinit, any use before onCreate throws.
     */
    private lateinit var binding: ActivityProfileChangePasswordBinding

    /**
     * Kept so changePassword can refuse to start a second request while one is RUNNING; stays null
     * until the first valid submit.
     */
    private var changePasswordTask: ChangePasswordTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Activity alias used as the Context inside the click lambdas below.
        var ctx = this

        super.onCreate(savedInstanceState)
        binding = ActivityProfileChangePasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar = binding.toolbar.toolbar
        setUpActionBar(toolbar, ProductBranding.getProductBrandingColor(ctx), true)

        // Each field starts with only the lock icon on the left. resetValidation makes the same
        // call to clear any right-side validation marker.
        binding.oldPassInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0)
        binding.newPassInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0)
        binding.newPassConfirmInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0)

        ViewCompat.setBackgroundTintList(binding.resetPasswordButton, ColorStateList.valueOf(ProductBranding.getProductBrandingColor(ctx)))
        ViewCompat.setBackgroundTintList(binding.changePasswordButton, ColorStateList.valueOf(ProductBranding.getProductBrandingColor(ctx)))

        // Shows ErrorInvalidSession when there is no account info, no email, or a blank email.
        // return@setOnClickListener leaves the whole listener, so the blank case shows only one
        // toast. The run branch is reached only when the let chain yields null.
        binding.resetPasswordButton.setOnClickListener {
            // Click reset password button
            ESAccountManager.getAccountInfo(ctx)?.email?.let { email ->
                if (email.isBlank()) {
                    Extensions.toast(ctx, R.string.ErrorInvalidSession)
                    return@setOnClickListener
                }
                resetPassword(email)
            } ?: run {
                Extensions.toast(ctx, R.string.ErrorInvalidSession)
            }
        }

        binding.changePasswordButton.setOnClickListener {
            // Click change password button
            if (validateFormInput()) {
                var oldPass = binding.oldPassInput.text.toString()
                var newPass = binding.newPassInput.text.toString()
                changePassword(oldPass, newPass)
                // The button is disabled after the task is started. ChangePasswordTask re-enables
                // it only on failure, because on success the activity finishes.
                binding.changePasswordButton.isEnabled = false
            }
        }
    }

    // MARK: - Validation

    private var hasErrors = false
    /**
     * The flags are set only by validateFormInput and cleared only by resetValidation. Either a
     * blank field or a mismatch can set the two new-password flags.
     */
    private var oldPassError = false
    private var newPassError = false
    private var newPassConfirmError = false
    /**
     * The texts are null after resetValidation and are filled from string resources on every
     * validation pass, even one that passes.
     */
    private var oldPassErrorText: String? = null
    private var newPassErrorText: String? = null
    private var newPassConfirmErrorText: String? = null

    /**
     * Returns true only when all three fields are non-blank and the new password equals the
     * confirmation. Example: old "a", new "b", confirm "c" fails only the mismatch check. Both
     * new-password flags are set, the method returns false, and the old field ends with the
     * success icon.
     */
    private fun validateFormInput(): Boolean {
        resetValidation()

        var oldPass = binding.oldPassInput.text.toString()
        var newPass = binding.newPassInput.text.toString()
        var newPassConfirm = binding.newPassConfirmInput.text.toString()

        // isBlank treats whitespace-only input such as "   " as empty.
        if (oldPass.isBlank()) {
            oldPassError = true
            hasErrors = true
        }
        if (newPass.isBlank()) {
            newPassError = true
            hasErrors = true
        }
        if (newPassConfirm.isBlank()) {
            newPassConfirmError = true
            hasErrors = true
        }
        // The comparison is exact and case-sensitive on the raw text, so "abc" and "abc " count as
        // a mismatch.
        if (newPass != newPassConfirm) {
            newPassError = true
            newPassConfirmError = true
            hasErrors = true
        }

        oldPassErrorText = getString(R.string.ChangePassOldPassErrorLabel)
        newPassErrorText = getString(R.string.SignupPasswordErrorNoteLabel)
        newPassConfirmErrorText = getString(R.string.SignupNameErrorNoteLabel)

        // resetValidation showed these notes, and they are hidden again here on every pass,
        // including one that returns true.
        Extensions.hide(binding.oldPassNote)
        Extensions.hide(binding.newPassNote)
        Extensions.hide(binding.newPassConfirmNote)

        // On success no right-side icon is shown, because resetValidation already cleared it.
        if (!hasErrors) {
            return true
        }

        Timber.d("Has errors")

        // Every field gets the success marker first. The checks below then overwrite it for
        // flagged fields, so on a failed pass each valid field shows success.
        binding.oldPassInput.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.input_lock,
            0,
            R.drawable.ic_validation_success,
            0
        )
        binding.newPassInput.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.input_lock,
            0,
            R.drawable.ic_validation_success,
            0
        )
        binding.newPassConfirmInput.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.input_lock,
            0,
            R.drawable.ic_validation_success,
            0
        )

        if (oldPassError) {
            Timber.d("oldPassError")
            binding.oldPassInput.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.input_lock,
                0,
                R.drawable.ic_validation_failure,
                0
            )
            binding.oldPassLayout.error = oldPassErrorText
            Extensions.hide(binding.oldPassNote)
        } else {
            // Clearing the error here matters only because resetValidation already cleared it at
            // the start of this pass.
            binding.oldPassLayout.error = null
        }
        if (newPassError && newPassConfirmError) {
            Timber.d("newPassError + newPassConfirmError")
            binding.newPassInput.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.input_lock,
                0,
                R.drawable.ic_validation_failure,
                0
            )
            binding.newPassConfirmInput.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.input_lock,
                0,
                R.drawable.ic_validation_failure,
                0
            )
            binding.newPassLayout.error = newPassErrorText
            binding.newPassConfirmLayout.error = newPassConfirmErrorText
            Extensions.hide(binding.newPassNote)
            Extensions.hide(binding.newPassConfirmNote)
        } else {
            binding.newPassLayout.error = null
            binding.newPassConfirmLayout.error = null
        }
        // The final icon and error of each new-password field come from its own flag here, so a
        // mismatch marks both the new and the confirm field.
        if (newPassError) {
            Timber.d("newPassError")
            binding.newPassInput.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.input_lock,
                0,
                R.drawable.ic_validation_failure,
                0
            )
            binding.newPassLayout.error = newPassErrorText
            Extensions.hide(binding.newPassNote)
        } else {
            binding.newPassLayout.error = null
        }
        if (newPassConfirmError) {
            Timber.d("newPassConfirmError")
            binding.newPassConfirmInput.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.input_lock,
                0,
                R.drawable.ic_validation_failure,
                0
            )
            binding.newPassConfirmLayout.error = newPassConfirmErrorText
            Extensions.hide(binding.newPassConfirmNote)
        } else {
            binding.newPassConfirmLayout.error = null
        }
        return false
    }

    /**
     * Must run before each validation because the flags are fields. Without it, an error from an
     * earlier submit would stick after the user corrects it.
     */
    private fun resetValidation() {
        hasErrors = false
        oldPassError = false
        newPassError = false
        newPassConfirmError = false

        binding.oldPassInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0)
        binding.newPassInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0)
        binding.newPassConfirmInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0)
        binding.oldPassLayout.error = null
        binding.newPassLayout.error = null
        binding.newPassConfirmLayout.error = null

        oldPassErrorText = null
        newPassErrorText = null
        newPassConfirmErrorText = null

        // The helper notes reappear while no error is being shown.
        Extensions.show(binding.oldPassNote)
        Extensions.show(binding.newPassNote)
        Extensions.show(binding.newPassConfirmNote)
    }

    // MARK: - Reset password

    private fun resetPassword(email: String) {
        // Each call creates and starts a new task on the thread pool. Nothing here checks whether
        // one is already running.
        ResetPasswordTask(WeakReference(this), email).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private inner class ResetPasswordTask(private val ctxRef: WeakReference<Context>, private val email: String) : AsyncTask<Void, Void, NetworkResponse>() {
        override fun doInBackground(vararg params: Void?): NetworkResponse {
            // The offline check skips the network call and returns -999, which onPostExecute maps
            // to ErrorNoConnection.
            if (!ESApp.instance.isOnline) {
                Timber.e("ResetPasswordTask failed: offline")
                return NetworkResponse(false, -999)
            }
            // If the activity has been collected, a failed response is returned without any
            // network call.
            var ctx = ctxRef.get() ?: return NetworkResponse(false)
            return NetworkDelegate.resetESAccountPassword(ctx, email)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            // Runs on the main thread. When the activity is gone, no UI is touched.
            var ctx = ctxRef.get() ?: return

            // Any exception from updating views or showing the dialog, for example showing a
            // fragment after the state was saved, is logged instead of crashing the app.
            try {
                binding.resetPasswordButton.isEnabled = true

                if (resp.success) {
                    // The dialog content goes in as string-keyed arguments, so these keys have to
                    // be the ones AlertDialogFragment reads.
                    AlertDialogFragment.newInstance().also { fragment ->
                        fragment.arguments = Bundle().also { args ->
                            args.putInt("iconId", 0)
                            args.putString(
                                "title",
                                getString(R.string.ForgotPassDialogTitle)
                            )
                            args.putString(
                                "message",
                                getString(R.string.ForgotPassDialogMessage)
                            )
                            args.putString(
                                "buttonText",
                                getString(android.R.string.ok)
                            )
                        }
                        fragment.show(supportFragmentManager, "AlertDialogFragment")
                    }
                } else {
                    var statusCode = resp.statusCode
                    // -999: offline, -996: internet permission blocked by the OS
                    var msg = when (statusCode) {
                        -999 -> getString(R.string.ErrorNoConnection)
                        -996 -> getString(R.string.ErrorPermissionDeniedInternet)
                        // A 404 means no account matched the email. Every other code, such as 500,
                        // falls through to ErrorServiceUnavailable.
                        404 -> getString(R.string.ForgotPassFailedNoMatch)
                        else -> getString(R.string.ErrorServiceUnavailable)
                    }
                    Extensions.toast(ctx, msg)
                }
            } catch (ex: Exception) {
                Timber.e(ex, "Exception caught in ResetPasswordTask.onPostExecute()")
            }
        }
    }

    // MARK: - Change password

    private fun changePassword(oldPass: String, newPass: String) {
        // A new task is created when there is none or the previous one is PENDING or FINISHED. A
        // new instance is needed each time because an AsyncTask can execute only once.
        if (changePasswordTask == null || changePasswordTask?.status != AsyncTask.Status.RUNNING) {
            changePasswordTask = ChangePasswordTask(WeakReference(this), oldPass, newPass)
            changePasswordTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private inner class ChangePasswordTask(private val ctxRef: WeakReference<Context>, private val oldPass: String, private val newPass: String) : AsyncTask<Void, Void, NetworkResponse>() {
        /**
         * Runs on the main thread before the background work. The dialog's tag has to match the
         * tag onPostExecute uses to find and dismiss it.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            if (ctxRef.get() == null) return

            var msg = getString(R.string.DialogMessageChangingPassword)
            LoadingDialogFragment.newInstance(msg)
                    .show(supportFragmentManager, "LoadingDialogFragment")
        }

        override fun doInBackground(vararg params: Void?): NetworkResponse {
            if (!ESApp.instance.isOnline) {
                Timber.e("ChangePasswordTask failed: offline")
                return NetworkResponse(false, -999)
            }
            var ctx = ctxRef.get() ?: return NetworkResponse(false)
            // The old and new passwords go to ESAccountManager exactly as typed, without trimming.
            return ESAccountManager.changePassword(ctx, oldPass, newPass)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            // If the activity is gone, this returns early and the loading dialog is not dismissed
            // here.
            var ctx = ctxRef.get() ?: return

            // dismissAllowingStateLoss avoids the exception a normal dismiss throws after the
            // activity state has been saved.
            var loadingDialog = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            loadingDialog?.dismissAllowingStateLoss()

            // On success the button stays disabled because the screen closes.
            if (resp.success) {
                Extensions.toast(ctx, R.string.PasswordChangeSuccessful)
                finish()
            } else {
                binding.changePasswordButton.isEnabled = true

                var statusCode = resp.statusCode
                // -999: offline, -996: internet permission blocked by the OS
                var msg = when (statusCode) {
                    -999 -> getString(R.string.ErrorNoConnection)
                    -996 -> getString(R.string.ErrorPermissionDeniedInternet)
                    else -> getString(R.string.ErrorChangePasswordFailed)
                }
                Extensions.toast(ctx, msg)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes the screen, and returning true consumes the event.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
