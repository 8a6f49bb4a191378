/*
 * Shows a login form whose fields come from the server, then submits what the user enters to link
 * an organization identity source. onCreate reads the source and tenant ids from the intent,
 * checks that the source exists locally, styles the screen and starts GetFormConfigTask. That
 * task's response drives configureFormField for up to four fields, which records labels and
 * required flags in fieldLabels and requiredFields. tryAuthenticate reads the visible inputs,
 * checks them against those arrays and starts AuthenticateTask, which closes the screen on
 * success. Both tasks are inner classes that read sourceId, orgId and binding straight from the
 * activity.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.content.res.ColorStateList
import android.os.AsyncTask
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.View
import androidx.core.view.ViewCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityOrgIdentityAuthBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.ProductBranding
import com.telrerix.eventsential.util.Tools
import java.lang.ref.WeakReference
import org.json.JSONObject
import timber.log.Timber

class OrgIdentityAuthActivity : BaseActivity() {

    /**
     * Each constant maps to a slot 0 to 3 in configureFormField, and that slot indexes both
     * fieldLabels and requiredFields, so the order here must match the arrays.
     */
    private enum class Field {
        USERNAME, PASSWORD, GENERIC1, GENERIC2
    }

    /**
     * Kept so that a second tap or call while a task is RUNNING does not start a duplicate
     * request.
     */
    private var authenticateTask: AuthenticateTask? = null
    private var getFormConfigTask: GetFormConfigTask? = null

    private lateinit var binding: ActivityOrgIdentityAuthBinding

    /**
     * Labels indexed by Field order. An empty string means the server gave no label, so validation
     * falls back to a numbered generic message.
     */
    private val fieldLabels = Array(4) { "" }
    /**
     * Only configureFormField writes here, and it only ever sets true, so a field counts as
     * required only after the config response marks it.
     */
    private val requiredFields = Array(4) { false }

    /**
     * Both ids default to 0 when the intent extra is missing.
     */
    private var orgId: Long = 0
    private var sourceId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityOrgIdentityAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val actionBar = binding.toolbar.toolbar
        val color = ProductBranding.getProductBrandingColor(this)
        setUpActionBar(actionBar, color, false)

        val intent = intent
        sourceId = intent.getLongExtra("id", 0)
        orgId = intent.getLongExtra("TenantID", 0)

        //Validate
        val source = ESApp.getInstance().daoSession.identitySourceDao.load(sourceId)
        // Finishes before any network call when the id does not match a stored identity source.
        if (source == null) {
            Timber.e("Failed to locate source ID $sourceId!")
            Extensions.toast(this, R.string.ProfileEditAccountLinkInvalidConfig)
            finish()
            return
        }

        //Update UI
        binding.title.text = source.profileCardTitle ?: getString(R.string.ProfileEditAccountLinkTitle)

        // Replaces the [appName] placeholder in the disclaimer text with the app's name.
        Extensions.showText(binding.disclaimer, getString(R.string.ProfileEditAccountLinkAuthDisclaimer)
                .replace("[appName]", getString(R.string.app_name)))

        val buttonColor = ProductBranding.getProductBrandingColorDark(this)
        val buttonColorStateList = ColorStateList.valueOf(buttonColor)
        ViewCompat.setBackgroundTintList(binding.submitButton, buttonColorStateList)

        // The keyboard is dismissed before validation, so error toasts are not hidden behind it.
        binding.submitButton.setOnClickListener { v: View ->
            Extensions.dismissKeyboard(this, v)
            tryAuthenticate()
        }

        //Fetch config
        getFormConfig()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun getFormConfig() {
        // A new task is created unless one exists and is RUNNING. A finished task cannot be
        // executed again, so it is replaced.
        if (getFormConfigTask == null || getFormConfigTask?.status != AsyncTask.Status.RUNNING) {
            getFormConfigTask = GetFormConfigTask(WeakReference(this))
            getFormConfigTask?.execute()
        }
    }

    /**
     * Hidden fields are sent as null. configureFormField marks a field required only when it is
     * visible, so a hidden null field never fails the checks below.
     */
    private fun tryAuthenticate() {
        //Get inputs
        val username = if (Extensions.isVisible(binding.usernameLayout)) binding.usernameInput.text.toString() else null
        val password = if (Extensions.isVisible(binding.passwordLayout)) binding.passwordInput.text.toString() else null
        val generic1 = if (Extensions.isVisible(binding.generic1Layout)) binding.generic1Input.text.toString() else null
        val generic2 = if (Extensions.isVisible(binding.generic2Layout)) binding.generic2Input.text.toString() else null

        //Validate inputs
        if (requiredFields[0] && username.isNullOrEmpty()) {
            // For example, if the username is required and empty but the server sent no label, the
            // toast is the generic string with [n] replaced by "1".
            if (fieldLabels[0].isEmpty())
                Extensions.toast(this, getString(R.string.ProfileEditAccountLinkFieldGeneric).replace("[n]", "1"))
            else
                Extensions.toast(this, getString(R.string.ProfileEditAccountLinkRequiredField).replace("[field]", fieldLabels[0]))
            return
        }

        // The checks run in field order and return on the first failure, so only one missing field
        // is reported per tap.
        if (requiredFields[1] && password.isNullOrEmpty()) {
            if (fieldLabels[1].isEmpty())
                Extensions.toast(this, getString(R.string.ProfileEditAccountLinkFieldGeneric).replace("[n]", "2"))
            else
                Extensions.toast(this, getString(R.string.ProfileEditAccountLinkRequiredField).replace("[field]", fieldLabels[1]))
            return
        }

        if (requiredFields[2] && generic1.isNullOrEmpty()) {
            if (fieldLabels[2].isEmpty())
                Extensions.toast(this, getString(R.string.ProfileEditAccountLinkFieldGeneric).replace("[n]", "3"))
            else
                Extensions.toast(this, getString(R.string.ProfileEditAccountLinkRequiredField).replace("[field]", fieldLabels[2]))
            return
        }

        if (requiredFields[3] && generic2.isNullOrEmpty()) {
            if (fieldLabels[3].isEmpty())
                Extensions.toast(this, getString(R.string.ProfileEditAccountLinkFieldGeneric).replace("[n]", "4"))
            else
                Extensions.toast(this, getString(R.string.ProfileEditAccountLinkRequiredField).replace("[field]", fieldLabels[3]))
            return
        }

        //Submit
        if (authenticateTask == null || authenticateTask?.status != AsyncTask.Status.RUNNING) {
            // Inputs are captured as values here, so edits made while the request runs do not
            // affect it.
            authenticateTask = AuthenticateTask(WeakReference(this), username, password, generic1, generic2)
            authenticateTask?.execute()
        }
    }

    /**
     * Applies one field's server config to its layout and input. It sets visibility, the hint, the
     * required flag and the keyboard type.
     */
    private fun configureFormField(config: JSONObject?, input: TextInputEditText, layout: TextInputLayout, field: Field) {
        // A missing object or isVisible false hides the field and leaves its label and required
        // entries unchanged.
        if (config == null || !config.optBoolean("isVisible")) {
            Extensions.hide(layout)
            return
        }
        val fieldIndex = when(field) {
            Field.USERNAME -> 0
            Field.PASSWORD -> 1
            Field.GENERIC1 -> 2
            Field.GENERIC2 -> 3
        }

        val label = Tools.optString(config, "label")
        // A null label is stored as "" so the validation messages can tell there is no label. The
        // hint itself receives the null value.
        fieldLabels[fieldIndex] = label ?: ""
        if (config.optBoolean("isRequired"))
            requiredFields[fieldIndex] = true

        Extensions.show(layout)
        layout.hint = label

        // For example, keyboard "Numeric" on the password field gives a numeric password input.
        // "Email" gives an email text input for any field.
        var keyboard = Tools.optString(config, "keyboard")
        if (keyboard != null) {
            //Possible values are: Default, Numeric, Ascii, Email
            when (keyboard) {
                "Default",
                "Ascii" -> {}
                "Numeric" -> {
                    if (field == Field.PASSWORD) {
                        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    }
                    else {
                        input.inputType = InputType.TYPE_CLASS_NUMBER
                    }
                    // Returning here skips the default text-input setup at the end of the method.
                    return
                }
                "Email" -> {
                    input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    return
                }
                else -> {
                    // An unrecognized value still gets a text input, masked for the password
                    // field, and is logged as a warning.
                    if (field == Field.PASSWORD) {
                        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    }
                    else {
                        input.inputType = InputType.TYPE_CLASS_TEXT
                    }
                    Timber.w("Unrecognized keyboard type for form field: $keyboard")
                    return
                }
            }
        }

        // Reached when keyboard is null, "Default" or "Ascii". The password field stays masked and
        // the other fields get plain text.
        if (field == Field.PASSWORD) {
            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        else {
            input.inputType = InputType.TYPE_CLASS_TEXT
        }
    }

    @Suppress("DEPRECATION")
    private inner class GetFormConfigTask(private val ctxRef: WeakReference<Context>) : AsyncTask<Void, Void, NetworkResponse>() {
        override fun doInBackground(vararg voids: Void): NetworkResponse {
            // If the referenced context is gone, a failure response is returned and no request is
            // made.
            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            Timber.d("Fetching auth form configuration...")
            return ESAccountManager.getOrganizationIdentityAuthForm(ctx, sourceId)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)

            // If the context was collected, the UI is left untouched.
            val ctx = ctxRef.get() ?: return

            if (resp.success) {
                try {
                    //Parse response
                    val json = JSONObject(resp.data as String)

                    //Update the UI
                    binding.instructions.text = Tools.optString(json, "authenticationInstructions", null)
                        ?: getString(R.string.ProfileEditAccountLinkAuthInstructions)

                    // optJSONObject gives null for a missing or non-object key, which
                    // configureFormField treats as a hidden field.
                    val usernameConfig = json.optJSONObject("username")
                    configureFormField(usernameConfig, binding.usernameInput, binding.usernameLayout, Field.USERNAME)

                    val passwordConfig = json.optJSONObject("password")
                    configureFormField(passwordConfig, binding.passwordInput, binding.passwordLayout, Field.PASSWORD)

                    val generic1Config = json.optJSONObject("generic1")
                    configureFormField(generic1Config, binding.generic1Input, binding.generic1Layout, Field.GENERIC1)

                    val generic2Config = json.optJSONObject("generic2")
                    configureFormField(generic2Config, binding.generic2Input, binding.generic2Layout, Field.GENERIC2)

                    //Switch container
                    Extensions.hide(binding.loadingContainer)
                    // The loading view is swapped for the form only after all four fields are
                    // configured.
                    Extensions.show(binding.scrollView)
                }
                catch (e: Exception) {
                    // Any exception while building the form, including a bad JSON body or data
                    // that is not a String, closes the screen with a service-unavailable toast.
                    Timber.e(e, "Failed to parse auth form API response")
                    Extensions.toast(ctx, getString(R.string.ErrorServiceUnavailable))
                    finish()
                }
            }
            else {
                Timber.e("Failed to retrieve auth form configuration: ${resp.statusCode}")
                // Without a form configuration the screen cannot be used, so it is closed.
                Extensions.toast(ctx, getString(R.string.ErrorServiceUnavailable))
                finish()
            }
        }
    }

    @Suppress("DEPRECATION")
    private inner class AuthenticateTask(val ctxRef: WeakReference<Context>, val username: String?, val password: String?, val generic1: String?, val generic2: String?) : AsyncTask<Void, Void, NetworkResponse>() {
        override fun onPreExecute() {
            super.onPreExecute()

            // The dialog is shown only when online. When offline, doInBackground returns at once
            // and the tag lookup in onPostExecute finds no dialog.
            if (ESApp.getInstance().isOnline) {
                val message = getString(R.string.DialogMessageAuthenticating)
                val dialog = LoadingDialogFragment.newInstance(message)
                dialog.show(supportFragmentManager, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            if (!ESApp.getInstance().isOnline)
                // The -999 status code marks an offline attempt in the logged failure.
                return NetworkResponse(false, -999)

            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            Timber.d("Attempting to authenticate...")
            return ESAccountManager.authenticateOrganizationIdentity(ctx, sourceId, orgId, username, password, generic1, generic2)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)

            val ctx = ctxRef.get() ?: return

            // The dialog is looked up by the same tag it was shown with. dismissAllowingStateLoss
            // avoids an exception if the activity state was already saved.
            val dialog = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            dialog?.dismissAllowingStateLoss()

            if (resp.success) {
                Timber.v("Authentication successful")
                Extensions.toast(ctx, R.string.ProfileEditAccountLinkSuccessful)
                finish()
                return
            }

            // On failure the activity stays open, so the user can correct the inputs and submit
            // again.
            Timber.e("Failed to authenticate: ${resp.statusCode}")
            Extensions.toast(ctx, getString(R.string.ProfileEditAccountLinkAuthFailed))
        }
    }
}
