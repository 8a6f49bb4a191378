/*
 * Shows one of the user's email addresses, passed in through intent extras, and offers actions
 * that depend on whether it is verified and primary: make it primary, delete it after a
 * confirmation dialog, or resend the confirmation mail. onCreate reads the extras and wires the
 * buttons, and onResume checks the login and loads the local UserProfile for the account's email
 * into the shared profile field. Each action runs in its own AsyncTask on the thread pool and
 * holds the activity only through a WeakReference. A successful delete or primary change sets a
 * result code and finishes, so the caller learns what changed.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityProfileManageEmailBinding
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.UserProfile
import com.telrerix.eventsential.greendao.dao.UserProfileDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.ProductBranding
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import timber.log.Timber

class ProfileManageEmailActivity : BaseActivity() {

    /**
     * Loaded in onResume by the account's email and read again, and changed, by
     * ChangePrimaryEmailTask on a background thread.
     */
    private var profile: UserProfile? = null
    private lateinit var binding: ActivityProfileManageEmailBinding

    /**
     * One field per task kind, kept so that a tap while the previous task of that kind is RUNNING
     * starts nothing new.
     */
    private var deleteEmailTask: DeleteEmailTask? = null
    private var changePrimaryEmailTask: ChangePrimaryEmailTask? = null
    private var resendConfirmationTask: ResendConfirmationTask? = null

    /**
     * Filled from the "EmailAddress" extra in onCreate; a blank value finishes the activity before
     * any button is wired.
     */
    private var intentEmailAddress: String = ""
    private var isVerified: Boolean = false
    private var isPrimary: Boolean = false

    /**
     * Deletes the address on the server, then drops the local copy and closes the screen with
     * RESULT_CODE_DELETED.
     */
    private inner class DeleteEmailTask(private val ctxRef: WeakReference<Context>, private val email: String) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            // When offline, returns a failure carrying status code -999 without trying any
            // request.
            if (!ESApp.getInstance().isOnline()) {
                return NetworkResponse(false, -999)
            }

            val ctx = ctxRef.get()
            // The activity has been collected, so there is nothing to call with; onPostExecute
            // will also return early.
            if (ctx == null) {
                return NetworkResponse(false)
            }

            val encodedEmail: String
            try {
                encodedEmail = URLEncoder.encode(email, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                Timber.e(e, "Encoding unsupported")
                // If UTF-8 is unavailable, sends the raw address instead of failing.
                return ESAccountManager.deleteEmail(ctx, email)
            }

            return ESAccountManager.deleteEmail(ctx, encodedEmail)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)

            // Without a live context no toast or result is shown, and the local list is left
            // untouched.
            val ctx = ctxRef.get() ?: return

            if (resp.success) {
                ctx.toast(R.string.ProfileDeleteEmailSuccessful)
                // The local address list changes only after the server reports success.
                ESAccountManager.removeEmailAddress(email)
                setResult(Constants.RESULT_CODE_DELETED)
                finish()
            } else {
                ctx.toast(R.string.ErrorFailedToDelete)
                Timber.e("DeleteEmailTask failed: ${resp.statusCode}")
            }
        }
    }

    private fun deleteEmail(email: String) {
        // A finished AsyncTask cannot be executed again, so a new instance is made each time the
        // previous one is not RUNNING.
        if (deleteEmailTask == null || deleteEmailTask?.status != AsyncTask.Status.RUNNING) {
            deleteEmailTask = DeleteEmailTask(WeakReference(this), email)
            deleteEmailTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Makes the given address the profile's email and pushes the whole profile to the API; on
     * success it saves the row locally and returns the address to the caller.
     */
    private inner class ChangePrimaryEmailTask(private val ctxRef: WeakReference<Context>, private val email: String) : AsyncTask<Void, Int, NetworkResponse>() {

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            if (!ESApp.getInstance().isOnline()) {
                return NetworkResponse(false, -999)
            }

            val ctx = ctxRef.get()
            if (ctx == null) {
                return NetworkResponse(false)
            }

            // profile is normally already set by onResume; this fallback looks up the row whose
            // email equals the target address, and uniqueOrThrow throws for zero or several
            // matches.
            if (profile == null) {
                try {
                    profile = ESApp
                            .getInstance()
                            .daoSession
                            .userProfileDao
                            .queryBuilder()
                            .where(
                                    UserProfileDao.Properties.EmailAddress.isNotNull(),
                                    UserProfileDao.Properties.EmailAddress.eq(email)
                            )
                            .uniqueOrThrow()
                } catch (e: Exception) {
                    // The exception is only logged, so profile stays null and the task reports
                    // failure with status -1.
                    Timber.e(e, "Person record not found")
                }
            }

            if (profile != null) {
                // The in-memory profile takes the new address before the push, whatever the server
                // then answers.
                profile?.setEmailAddress(email)
                return ESAccountManager.pushProfileToAPI(ctx, profile!!)
            } else {
                return NetworkResponse(false, -1)
            }
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)

            val ctx = ctxRef.get() ?: return

            if (resp.success) {
                Timber.v("ChangePrimaryEmailTask was successful!")
                ctx.toast(getString(R.string.ProfileEmailPrimaryChangeSuccessful))

                // Writes the changed profile to the local database only once the server accepted
                // it.
                ESApp.getInstance().daoSession.userProfileDao.update(profile)

                val resultIntent = Intent()
                // Uses the same "EmailAddress" key that onCreate reads, so the caller gets the new
                // primary address back.
                resultIntent.putExtra("EmailAddress", email)

                setResult(Constants.RESULT_CODE_CHANGED_TO_PRIMARY, resultIntent)
                finish()
            } else {
                Timber.e("ChangePrimaryEmailTask failed: ${resp.statusCode}")
                ctx.toast(R.string.ErrorChangePrimaryEmailFailed)
            }
        }
    }

    private fun changePrimaryEmail(email: String) {
        if (changePrimaryEmailTask == null || changePrimaryEmailTask?.status != AsyncTask.Status.RUNNING) {
            changePrimaryEmailTask = ChangePrimaryEmailTask(WeakReference(this), email)
            changePrimaryEmailTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Asks the server to send the confirmation mail again, by calling addEmailAddress with the
     * same address and the current auth token.
     */
    private inner class ResendConfirmationTask(private val ctxRef: WeakReference<Context>, private val email: String) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            if (!ESApp.getInstance().isOnline()) {
                return NetworkResponse(false, -999)
            }

            val ctx = ctxRef.get()
            if (ctx == null) {
                return NetworkResponse(false)
            }

            val authToken = ESAccountManager.getToken(ctx, false)?.token

            // A missing or blank token ends the task with a failure and no request.
            return if (authToken.isNullOrBlank()) {
                Timber.e("Failed to acquire auth token")
                NetworkResponse(false)
            } else {
                NetworkDelegate.addEmailAddress(ctx, authToken, email)
            }

        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)

            val ctx = ctxRef.get() ?: return

            if (resp.success) {
                // Fills the "[email]" placeholder in the message with the address just mailed.
                ctx.toast(getString(R.string.EventAuthAddEmailSentToast).replace("[email]", email))
            } else {
                ctx.toast(R.string.ErrorResendConfirmationFailed)
                Timber.e("ResendConfirmationTask failed: ${resp.statusCode}")
            }

        }
    }

    private fun resendConfirmation(email: String) {
        if (resendConfirmationTask == null || resendConfirmationTask?.status != AsyncTask.Status.RUNNING) {
            resendConfirmationTask = ResendConfirmationTask(WeakReference(this), email)
            resendConfirmationTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Builds a yes/cancel dialog whose texts are passed in the arguments Bundle; only the positive
     * choice starts deleteEmail, while cancel and neutral do nothing.
     */
    private fun displayDeletePrompt(email: String) {
        val yesNoDialogFragment = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putInt("iconId", 0)
        args.putString("title", getString(R.string.ProfileDeleteEmailDialogTitle))
        val msg = getString(R.string.ProfileDeleteEmailDialogMessage)
        args.putString("message", msg.replace("[email]", email))
        args.putString("yesButtonText", getString(R.string.ProfileDeleteEmailOKButton))
        args.putString("noButtonText", getString(android.R.string.cancel))
        yesNoDialogFragment.arguments = args

        yesNoDialogFragment.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                deleteEmail(email)
            }

            override fun onNegativeActionSelected() {}

            override fun onNeutralActionSelected() {}
        })
        yesNoDialogFragment.show(supportFragmentManager, "YesNoDialogFragment")
    }

    /**
     * Reads the address and its flags from the intent and shows only the buttons that fit them;
     * the status line is filled later in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityProfileManageEmailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val verifiedOptionsContainer = findViewById<LinearLayout>(R.id.verifiedEmailOptionsContainer)
        val pendingOptionsContainer = findViewById<LinearLayout>(R.id.pendingEmailOptionsContainer)

        val makePrimaryButton = findViewById<AppCompatButton>(R.id.verifiedMakePrimaryButton)
        val verifiedDeleteButton = findViewById<AppCompatButton>(R.id.verifiedDeleteButton)
        val resendConfirmationButton = findViewById<AppCompatButton>(R.id.pendingResendConfirmationButton)
        val pendingDeleteButton = findViewById<AppCompatButton>(R.id.pendingDeleteButton)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setUpActionBar(toolbar, ProductBranding.getProductBrandingColor(this), false)

        intentEmailAddress = intent.getStringExtra("EmailAddress").orEmpty()
        isVerified = intent.getBooleanExtra("IsVerified", false)
        isPrimary = intent.getBooleanExtra("IsPrimary", false)

        // A missing or blank address leaves nothing to manage, so the screen shows an error and
        // closes before any view is wired.
        if (intentEmailAddress.isBlank()) {
            toast(R.string.ErrorUnableToLoadProfileEmails)
            finish()
            return
        }

        // Verified and primary shows no actions; verified and not primary offers make-primary and
        // delete; unverified offers resend, plus delete unless it is primary.
        if (isVerified) {
            hide(binding.instructions)
            hide(pendingOptionsContainer)

            if (isPrimary) {
                hide(verifiedOptionsContainer)
            } else {
                show(verifiedOptionsContainer)

                makePrimaryButton.setOnClickListener { changePrimaryEmail(intentEmailAddress) }

                verifiedDeleteButton.setOnClickListener { displayDeletePrompt(intentEmailAddress) }
            }
        } else {
            show(binding.instructions)
            hide(verifiedOptionsContainer)
            show(pendingOptionsContainer)

            resendConfirmationButton.setOnClickListener { resendConfirmation(intentEmailAddress) }

            if (isPrimary) {
                hide(pendingDeleteButton)
            } else {
                show(pendingDeleteButton)
                pendingDeleteButton.setOnClickListener { displayDeletePrompt(intentEmailAddress) }
            }
        }

        // Tint the action buttons with the dark product branding color.
        val buttonColors = ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this))
        ViewCompat.setBackgroundTintList(makePrimaryButton, buttonColors)
        ViewCompat.setBackgroundTintList(verifiedDeleteButton, buttonColors)
        ViewCompat.setBackgroundTintList(resendConfirmationButton, buttonColors)
        ViewCompat.setBackgroundTintList(pendingDeleteButton, buttonColors)
    }

    /**
     * Runs each time the screen returns to the front, so a lost login or a missing account record
     * closes it.
     */
    override fun onResume() {
        super.onResume()

        if (!ESAccountManager.isLoggedIn(this)) {
            Timber.e("Not logged in; finishing activity")
            finish()
            return
        }

        val account = ESAccountManager.getAccountInfo(this) ?: run {
            Timber.e("Account info not found; finishing activity")
            finish()
            return
        }

        if (account.email.isNullOrBlank()) {
            Timber.e("Account info not found; finishing activity")
            finish()
            return
        }

        try {
            // Matches on the logged-in account's email, not on the address being managed; if there
            // is no unique row, the screen closes.
            profile = ESApp
                    .getInstance()
                    .daoSession
                    .userProfileDao
                    .queryBuilder()
                    .where(
                            UserProfileDao.Properties.EmailAddress.isNotNull(),
                            UserProfileDao.Properties.EmailAddress.eq(account.email)
                    )
                    .uniqueOrThrow()
        } catch (e: Exception) {
            Timber.e(e, "Person record not found")
            finish()
            return
        }

        binding.email.text = intentEmailAddress

        // Here "primary" comes from comparing the address with the stored profile email, not from
        // the IsPrimary extra; e.g. an unverified address equal to the profile email gets the red
        // unverified-primary status.
        if (intentEmailAddress == profile?.emailAddress) {
            if (isVerified) {
                binding.status.setText(R.string.ProfileEmailPrimary)
                binding.status.setTextColor(ContextCompat.getColor(this, R.color.MaterialSecondaryTextColor))
            } else {
                binding.status.setText(R.string.ProfileEmailUnverifiedPrimary)
                binding.status.setTextColor(ContextCompat.getColor(this, R.color.SystemRed))
            }
        } else {
            // These branches set no colour, so the status keeps the layout's default text colour.
            if (isVerified) {
                binding.status.setText(R.string.ProfileEmailVerified)
            } else {
                binding.status.setText(R.string.ProfileEmailPending)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's home arrow closes the screen without setting a result.
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
