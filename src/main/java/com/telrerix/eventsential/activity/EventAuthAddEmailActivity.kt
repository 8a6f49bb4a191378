/*
 * Lets the user add an email address to their account for an event and then confirm it, in one
 * screen holding an input form and a verify form. onCreate loads the event named by the "EventID"
 * extra, applies the branding colour and wires the buttons to sendVerificationEmail and
 * confirmEmail. sendVerificationEmail runs AddEmailTask, which calls the API off the main thread
 * and, on its first success, records the address locally, clears isInputForm and animates from the
 * input form to the verify form; later runs act as resends. confirmEmail runs ConfirmEmailTask,
 * which refreshes the profile and then checks whether the address is verified. Back, Up and a
 * confirmed address all leave through returnToEventDetails.
 */
package com.telrerix.eventsential.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener

import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityEventauthAddemailBinding
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.util.Extensions

import java.lang.ref.WeakReference

import timber.log.Timber

class EventAuthAddEmailActivity : EventBaseActivity() {

    /**
     * True while the input form is showing. AddEmailTask sets it to false after its first
     * successful add, and nothing here sets it back, so every later AddEmailTask run takes the
     * resend branches.
     */
    private var isInputForm = true
    /**
     * Read from the "EventID" extra, defaulting to 0, and handed back to EventSelectionActivity in
     * returnToEventDetails.
     */
    private var eventId: Long? = 0L

    /**
     * Used only to decide whether the authentication instructions are shown.
     */
    private var event: Event? = null
    lateinit var binding: ActivityEventauthAddemailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.binding = ActivityEventauthAddemailBinding.inflate(this.layoutInflater)
        this.setContentView(this.binding.root)
        if (this.contextInvalid) {
            this.finish()
        } else {
            // If no event row matches this id, uniqueOrThrow throws and the catch below shows a
            // toast and finishes the activity, returning before any view is wired.
            this.eventId = this.intent.getLongExtra("EventID", 0L)
            val emailAddress = this.intent.getStringExtra("EmailAddress")
            try {
                this.event = ESApp.getInstance().daoSession.eventDao.queryBuilder()
                    .where(EventDao.Properties.Id.eq(this.eventId)).uniqueOrThrow()
            } catch (e: Exception) {
                Timber.e(e, "Unable to load event")
                Extensions.toast(this, R.string.ErrorUnableToLoadEvent)
                this.finish()
                return
            }
            val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
            // The same colour tints the toolbar, both progress spinners, both button backgrounds
            // and the resend button text.
            val brandingColor = this.brandingColor
            val actionBar = this.setUpActionBar(toolbar, brandingColor, true)
            if (actionBar != null) {
                actionBar.setTitle(R.string.EventDownloadEmailPromptTitle)
            }
            val progressDrawable1: Drawable? = this.binding.addEmailSpinner.indeterminateDrawable
            if (progressDrawable1 != null) {
                progressDrawable1.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            }
            val progressDrawable2: Drawable? = this.binding.verifySpinner.indeterminateDrawable
            if (progressDrawable2 != null) {
                progressDrawable2.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            }
            // The instructions are shown only when the value is non-null and is not the literal
            // text "null"; otherwise both the header and the text are hidden.
            if (this.event != null && this.event!!.authInstructions != null && this.event!!.authInstructions != "null") {
                this.binding.instructionsText.setText(this.event!!.authInstructions)
                Extensions.show(this.binding.instructionsText)
                Extensions.show(this.binding.instructionsHeader)
            } else {
                Extensions.hide(this.binding.instructionsText)
                Extensions.hide(this.binding.instructionsHeader)
            }
            ViewCompat.setBackgroundTintList(
                this.binding.addEmailButton,
                ColorStateList.valueOf(brandingColor)
            )
            this.binding.addEmailButton.setOnClickListener { this.sendVerificationEmail() }
            ViewCompat.setBackgroundTintList(
                this.binding.verifyButton,
                ColorStateList.valueOf(brandingColor)
            )
            this.binding.verifyButton.setOnClickListener { this.confirmEmail() }
            this.binding.resendButton.setTextColor(brandingColor)
            this.binding.resendButton.setOnClickListener { this.sendVerificationEmail() }
            this.binding.emailInput.setOnEditorActionListener(object : OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    // 6 = EditorInfo.IME_ACTION_DONE
                    if (actionId != 6 && event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                        return false
                    } else {
                        // Going through performClick makes the keyboard action follow the same
                        // path as tapping the button, including the validation in
                        // sendVerificationEmail.
                        this@EventAuthAddEmailActivity.binding.addEmailButton.performClick()
                        return true
                    }
                }
            })
            // Only on first creation, so recreating the activity after a rotation does not send a
            // second email. A prefilled address is sent at once, without a tap.
            if (savedInstanceState == null && !emailAddress.isNullOrBlank()) {
                this.binding.emailInput.setText(emailAddress)
                this.sendVerificationEmail()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (this.contextInvalid) {
            this.finish()
        }
    }

    /**
     * Validation is loose: the text must be non-blank and contain both "@" and ".", so "a@b" is
     * rejected but "a.b@c" passes. A valid address also needs a profile with an email address;
     * without one the user sees an invalid-session toast and nothing is sent.
     */
    private fun sendVerificationEmail() {
        val imm =
            this.getSystemService("input_method") as InputMethodManager
        // The keyboard is hidden before validation, so it closes even when the input is then
        // rejected.
        imm.hideSoftInputFromWindow(this.binding.emailInput.windowToken, 0)
        val emailAddress = this.binding.emailInput.getText().toString()
        if (!emailAddress.isNullOrBlank() && emailAddress.contains("@") && emailAddress.contains(".")) {
            val context: Context = this
            val myProfile = ESAccountManager.getMyProfile(context)
            val eventSentemailAddress = myProfile?.emailAddress
            if (eventSentemailAddress.isNullOrBlank()) {
                Extensions.toast(context, R.string.ErrorInvalidSession)
                return
            }
            // If the local account state already lists this address as verified, no request is
            // made and the user goes straight back to the event.
            if (ESAccountManager.hasEmailAddress(emailAddress) && ESAccountManager.isEmailAddressVerified(emailAddress)) {
                this.returnToEventDetails()
                return
            }
            val messageText = this.getString(R.string.EventAuthAddEmailSentText)
            // The "[email]" placeholder is filled before the request starts, so the header is
            // ready when the verify form fades in. It is also set when the request then fails, but
            // it stays out of view on the input form.
            this.binding.verifyHeader.text = messageText.replace("[email]", emailAddress)
            // The task reads the activity through this WeakReference, and both doInBackground and
            // onPostExecute stop early when it returns null.
            AddEmailTask(
                WeakReference(this),
                emailAddress
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOfNulls(0))
        } else {
            Extensions.toast(this, R.string.ErrorEnterYourEmail)
        }
    }

    /**
     * Like sendVerificationEmail, this requires a profile email address and skips the network when
     * the address is already verified locally.
     */
    private fun confirmEmail() {
        val context: Context = this
        val myProfile = ESAccountManager.getMyProfile(context)
        // Verification is checked for the address in emailInput, not the profile's address.
        val eventSentemailAddress = myProfile?.getEmailAddress()
        if (eventSentemailAddress.isNullOrBlank()) {
            Extensions.toast(context, R.string.ErrorInvalidSession)
        } else {
            val emailAddress = this.binding.emailInput.getText().toString()
            if (ESAccountManager.hasEmailAddress(emailAddress) && ESAccountManager.isEmailAddressVerified(
                    emailAddress
                )
            ) {
                this.returnToEventDetails()
                return
            }

            ConfirmEmailTask(
                WeakReference(this),
                emailAddress
            ).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, *arrayOfNulls(0)
            )
        }
    }

    /**
     * Starts EventSelectionActivity with the same event id and then finishes this activity, so
     * this screen is not left on the back stack.
     */
    private fun returnToEventDetails() {
        val intent = Intent(this, EventSelectionActivity::class.java)
        intent.putExtra("EventID", this.eventId)
        this.startActivity(intent)
        this.finish()
    }

    /**
     * Back always goes to the event details, not to whatever screen came before.
     */
    override fun onBackPressed() {
        this.returnToEventDetails()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up takes the same route, and the result of super is still returned.
        if (item.getItemId() == android.R.id.home) {
            this.returnToEventDetails()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * onPreExecute swaps a button for its spinner on the main thread, choosing by stage: the add
     * button during the first submission, with the input field disabled, or the resend button
     * later. onPostExecute restores the same pair before it handles the result.
     */
    inner class AddEmailTask(
        private val ctxRef: WeakReference<Context>,
        private val emailAddress: String
    ) : AsyncTask<Void?, Void?, NetworkResponse>() {
        override fun onPreExecute() {
            super.onPreExecute()
            if (isInputForm) {
                Extensions.show(binding.addEmailSpinner)
                Extensions.makeInvisible(binding.addEmailButton)
                binding.emailInput.isEnabled = false
            } else {
                Extensions.makeInvisible(binding.resendButton)
                Extensions.show(binding.resendSpinner)
            }
        }

        override fun doInBackground(vararg params: Void?): NetworkResponse {
            // When offline, no request is made and -999 is returned, which onPostExecute maps to
            // ErrorNoConnection.
            if (!ESApp.getInstance().isOnline()) return NetworkResponse(false, -999)
            val context = ctxRef.get() ?: return NetworkResponse(false)
            val esAuthToken = ESAccountManager.getToken(context, false)
            val token = esAuthToken?.token
            // A missing or blank token gives a failed response without a status code, so it
            // reaches the stage-dependent fallback message.
            val resp: NetworkResponse = if (token.isNullOrBlank()) {
                Timber.e("Failed to acquire auth token")
                NetworkResponse(false)
            } else {
                NetworkDelegate.addEmailAddress(context, token, emailAddress)
            }

            return resp
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            // If the activity reference has been cleared, no view is touched.
            val context = ctxRef.get() ?: return
            if (isInputForm) {
                Extensions.makeInvisible(binding.addEmailSpinner)
                Extensions.show(binding.addEmailButton)
            } else {
                Extensions.makeInvisible(binding.resendSpinner)
                Extensions.show(binding.resendButton)
            }

            if (resp.success) {
                if (isInputForm) {
                    // The address is stored as unverified. Clearing isInputForm here makes the
                    // resend button reuse this task for resends.
                    ESAccountManager.addEmailAddress(emailAddress, false)
                    isInputForm = false
                    Extensions.show(binding.verifyForm)
                    // Alpha is set to 0 before the animation starts so the freshly shown form does
                    // not flash at full opacity.
                    binding.verifyForm.alpha = 0f
                    val animAlphaIn = ObjectAnimator.ofFloat(
                        binding.verifyForm, View.ALPHA, 0f, 1f
                    )
                    val animTranslateIn = ObjectAnimator.ofFloat(
                        binding.verifyForm, View.TRANSLATION_X, 100f, 0f
                    )
                    val animAlphaOut = ObjectAnimator.ofFloat(
                        binding.inputForm, View.ALPHA, 1f, 0f
                    )
                    val animTranslateOut = ObjectAnimator.ofFloat(
                        binding.inputForm, View.TRANSLATION_X, 0f, -100f
                    )
                    animAlphaOut.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationEnd(animation: Animator) {
                            Extensions.hide(binding.inputForm)
                        }

                        override fun onAnimationStart(animation: Animator) {
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }
                    })

                    val animators = AnimatorSet()
                    // Over 500 ms, the verify form fades in while sliding from 100 px right to 0,
                    // and the input form fades out while sliding 100 px left. The input form is
                    // hidden once its fade-out ends.
                    animators.setDuration(500L)
                    animators.playTogether(animAlphaIn, animTranslateIn, animAlphaOut, animTranslateOut)
                    animators.start()
                } else {
                    // On a successful resend the forms stay as they are and only a toast with the
                    // address is shown.
                    val messageText = getString(R.string.EventAuthAddEmailSentToast)
                    Extensions.toast(context, messageText.replace("[email]", emailAddress))
                }
            } else {
                // The field is re-enabled only on the input stage, because only that stage
                // disabled it.
                if (isInputForm) binding.emailInput.isEnabled = true
                Timber.e("AddEmailTask failed: " + resp.statusCode)
                val reasonResId: Int
                // A 409 shows the in-use message with the address filled in and returns early,
                // skipping the generic toast below. Any other unlisted code gets a fallback
                // message chosen by stage: failed to add, or failed to resend.
                when (resp.statusCode) {
                    401 -> reasonResId = R.string.ErrorInvalidSession
                    409 -> {
                        val emailInUse = getString(R.string.ErrorEmailInUse)
                        Extensions.toast(context, emailInUse.replace("[email]", emailAddress))
                        return
                    }

                    -999 -> reasonResId = R.string.ErrorNoConnection
                    -996 -> reasonResId = R.string.ErrorPermissionDeniedInternet
                    else -> reasonResId = if (isInputForm) {
                        R.string.ErrorFailedToAdd
                    } else {
                        R.string.ErrorFailedToResendVerificationEmail
                    }
                }

                Extensions.toast(context, reasonResId)
            }
        }
    }

    /**
     * Asks the server for a fresh profile and, only when that pull succeeds, checks the local
     * verification state for the address from the input field.
     */
    private inner class ConfirmEmailTask(private val ctxRef: WeakReference<Context>, private val emailAddress: String) :
        AsyncTask<Void?, Void?, NetworkResponse>() {
        override fun onPreExecute() {
            super.onPreExecute()
            Extensions.makeInvisible(binding.verifyButton)
            Extensions.show(binding.verifySpinner)
        }

        override fun doInBackground(vararg params: Void?): NetworkResponse {
            if (!ESApp.getInstance().isOnline()) return NetworkResponse(false, -999)
            val context = ctxRef.get() ?: return NetworkResponse(false)
            // The profile refresh is the only network call; confirming the address itself happens
            // outside the app.
            return ESAccountManager.pullProfileFromAPI(context)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            val context = ctxRef.get() ?: return
            Extensions.show(binding.verifyButton)
            Extensions.makeInvisible(binding.verifySpinner)
            // A successful pull with the address still unverified is treated as not yet confirmed,
            // and the user stays on the verify form.
            if (resp.success) {
                if (ESAccountManager.isEmailAddressVerified(emailAddress)) {
                    Extensions.toast(context, R.string.EventAuthAddEmailVerified)
                    returnToEventDetails()
                    return
                }
                Extensions.toast(context, R.string.ErrorEmailNotConfirmed)
            } else {
                Timber.e("ConfirmEmailTask failed: " + resp.statusCode)
                val reasonResId: Int
                when (resp.statusCode) {
                    401 -> reasonResId = R.string.ErrorInvalidSession
                    -999 -> reasonResId = R.string.ErrorNoConnection
                    -996 -> reasonResId = R.string.ErrorPermissionDeniedInternet
                    else -> reasonResId = R.string.ErrorEmailNotConfirmed
                }

                Extensions.toast(context, reasonResId)
            }
        }
    }
}
