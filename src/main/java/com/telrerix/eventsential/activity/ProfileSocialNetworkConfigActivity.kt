/*
 * Lets the user link, edit or unlink one social network account on their profile. onCreate reads
 * the network label, auth key and help URL from intent extras, then looks up a stored
 * UserExternalIdentity whose Auth matches. setUpView uses that lookup to pick between create and
 * edit mode, fill the form and wire the buttons. Submitting runs save, which validates the input
 * and builds a profile URL before UpdateExternalIdentityTask sends it from a pool thread and
 * stores the returned record locally. Unlinking runs DeleteIdentityTask, which shows a loading
 * dialog tagged "LoadingDialogFragment", calls the server and then removes the local row; both
 * tasks close the activity on success.
 */
package com.telrerix.eventsential.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivitySocialnetworkConfigBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.UserExternalIdentity
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.ProductBranding
import java.lang.ref.WeakReference
import timber.log.Timber

class ProfileSocialNetworkConfigActivity : BaseActivity() {

    /**
     * Inflated in onCreate before any other use; the tasks' onPostExecute also reads it to
     * re-enable the submit button.
     */
    private lateinit var binding: ActivitySocialnetworkConfigBinding
    /**
     * Taken from the "Name" extra and used only as the preferred action bar title.
     */
    private var intentName: String? = null
    /**
     * From the "Auth" extra; it is both the database lookup key and the switch that picks the
     * network branch in setUpView and save, where only "Facebook", "LinkedIn" and "Twitter" are
     * recognised.
     */
    private var intentAuth: String? = null
    /**
     * From the "Help" extra; when it is null or blank the help button is hidden.
     */
    private var intentHelpUrl: String? = null
    /**
     * Null when no stored identity has a matching Auth, which puts the screen in create mode;
     * otherwise its values prefill the form and the delete button is bound to it.
     */
    private var existingIdentity: UserExternalIdentity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySocialnetworkConfigBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Each getStringExtra returns null when the extra is absent, so all three fields may be
        // null.
        intentName = intent.getStringExtra("Name")
        intentAuth = intent.getStringExtra("Auth")
        intentHelpUrl = intent.getStringExtra("Help")
        //TODO: see if we can avoid searching DB on UI thread
        existingIdentity = ESApp.getInstance().daoSession.userExternalIdentityDao
            .queryBuilder()
            .where(UserExternalIdentityDao.Properties.Auth.eq(intentAuth))
            .unique()

            // The title falls back from the Name extra to the Auth key, and is left unset if both
            // are blank; the subtitle is set whenever an action bar is returned.
            val actionBar = setUpActionBar(
                binding.toolbar.toolbar,
                ProductBranding.getProductBrandingColor(this), false
            )
            if (actionBar != null) {
                if (!intentName.isNullOrBlank()) {
                    actionBar.title = intentName
                } else if(!intentAuth.isNullOrBlank()) {
                    actionBar.title = intentAuth
                }
                actionBar.subtitle = getString(R.string.ProfileEditSocialNetworks)
            }

        // Must run after existingIdentity is loaded, because setUpView reads it to choose between
        // create and edit mode.
        setUpView()
    }

    private fun setUpView() {
        // Without a signed-in profile the screen cannot fill the name field, so it shows a toast
        // and closes.
        val me =  ESAccountManager.getMyProfile(this)
        if(me == null) {
            Extensions.toast(this, R.string.ErrorInvalidSession)
            finish()
            return
        }
        // Default display name, such as "Ann Lee" for given name "Ann" and family name "Lee"; a
        // stored externalName replaces it further down.
        val meName = "${me.givenName} ${me.familyName}"
        Timber.v("Auth: $intentAuth")
        val network: String
        // An unrecognised auth value shows a toast and returns without calling finish, so the
        // screen stays open with none of the buttons below wired.
        when (intentAuth) {
            "Facebook" -> {
                network = getString(R.string.SocialNetworkFacebook)
                binding.logo.setImageResource(R.drawable.social_facebook_large)
                binding.usernameHelp.text = getString(R.string.SocialNetworkConfigUserIdHelpFacebook)
            }
            "LinkedIn" -> {
                network = getString(R.string.SocialNetworkLinkedIn)
                binding.logo.setImageResource(R.drawable.social_linkedin_large)
                binding.usernameHelp.text = getString(R.string.SocialNetworkConfigUserIdHelpLinkedIn)
            }
            "Twitter" -> {
                network = getString(R.string.SocialNetworkTwitter)
                binding.logo.setImageResource(R.drawable.social_twitter_large)
                binding.usernameHelp.text = getString(R.string.SocialNetworkConfigUserIdHelpTwitter)
            }
            else -> {
                Extensions.toast(this, R.string.ErrorUnrecognizedSocialNetwork, Toast.LENGTH_LONG)
                return
            }
        }
        // Replaces the "[network]" placeholder in the instructions with the localised network name
        // chosen above.
        binding.instructions.text = getString(R.string.SocialNetworkConfigInstructions)
            .replace("[network]", network)
        binding.displayNameInput.setText(meName)
        if(!intentHelpUrl.isNullOrBlank()) {
            // The click opens WebViewActivity with the help URL and a title that has the network
            // name substituted in.
            binding.usernameHelpButton.setOnClickListener {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("URL", intentHelpUrl)
                intent.putExtra(
                    "Title",
                    getString(R.string.SocialNetworkProfileUrlHelpTitle)
                        .replace("[network]", network)
                )
                startActivity(intent)
            }
            Extensions.show(binding.usernameHelpButton)
        } else {
            Extensions.hide(binding.usernameHelpButton)
        }

        ViewCompat.setBackgroundTintList(
            binding.submitButton,
            ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this))
        )
        binding.submitButton.setOnClickListener {
            save()
        }

        // Edit mode prefills only the non-blank stored values, relabels the submit button and
        // makes the delete button red and bound to the stored identity.
        if(existingIdentity != null) {
            if(!existingIdentity!!.profileUrl.isNullOrBlank()) {
                binding.usernameInput.setText(existingIdentity!!.profileUrl)
            }
            if(!existingIdentity!!.externalName.isNullOrBlank()) {
                binding.displayNameInput.setText(existingIdentity!!.externalName)
            }
            binding.submitButton.text = getString(R.string.SocialNetworkConfigSave)
            ViewCompat.setBackgroundTintList(
                binding.deleteButton,
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.SystemRed))
            )
            binding.deleteButton.setOnClickListener {
                deleteIdentity(existingIdentity!!)
            }
        }
        // In create mode there is nothing to unlink, so the delete button is hidden.
        if(existingIdentity == null) {
            Extensions.hide(binding.deleteButton)
        }
        binding.cancelButton.setOnClickListener {
            finish()
        }
    }

    private fun save() {
        // Checked before any input validation, so an offline user sees only the connection error.
        if(!ESApp.getInstance().isOnline) {
            Extensions.toast(this, R.string.ErrorUnableToConnectFatal)
            return
        }
        if(intentAuth.isNullOrBlank()) {
            Extensions.toast(this, R.string.ErrorUnrecognizedSocialNetwork)
            return
        }

        // The field's hint text is substituted for "[info]", naming the missing field in the
        // message.
        if(binding.usernameInput.text.isNullOrBlank()) {
            Extensions.toast(
                this,
                getString(R.string.ErrorSocialNetworkMissingRequiredInfo)
                    .replace("[info]", binding.usernameInput.hint.toString()),
                Toast.LENGTH_SHORT
            )
            return
        }

        var alias = String(binding.usernameInput.text.toString().toCharArray())
        // Twitter handles may be typed with a leading "@", so "@ann" becomes "ann" before the URL
        // is built.
        if(intentAuth == "Twitter") {
            alias = alias.removePrefix("@")
        }

        // Input that already starts with "http" is sent as typed; otherwise the alias replaces
        // "[alias]" in the network's URL template, so "ann" on Twitter fills the Twitter template.
        var idUrl = alias
        if(!idUrl.startsWith("http")) {
            when (intentAuth) {
                "Facebook" -> {
                    idUrl = getString(R.string.SocialNetworkProfileUrlFacebook).replace(
                        "[alias]",
                        idUrl
                    )
                }
                "LinkedIn" -> {
                    idUrl = getString(R.string.SocialNetworkProfileUrlLinkedIn).replace(
                        "[alias]",
                        idUrl
                    )
                }
                "Twitter" -> {
                    idUrl = getString(R.string.SocialNetworkProfileUrlTwitter).replace(
                        "[alias]",
                        idUrl
                    )
                }
            }
        }

        var displayName = String(binding.displayNameInput.text.toString().toCharArray())
        // A blank display name falls back to the profile's full name; if the profile is gone it is
        // sent blank.
        if(displayName.isBlank()) {
            val me = ESAccountManager.getMyProfile(this)
            if(me != null) {
                displayName = "${me.givenName} ${me.familyName}"
            }
        }

        // The earlier blank check guarantees intentAuth is non-null here.
        updateExternalIdentity(intentAuth!!, displayName, idUrl)
    }

    private fun updateExternalIdentity(auth: String, name: String, profileUrl: String) {
        // Disabled to stop repeat submissions while the request runs; only a failed request turns
        // it back on.
        binding.submitButton.isEnabled = false
        // Provider and external key are sent as null, so only the name and profile URL are
        // supplied.
        UpdateExternalIdentityTask(WeakReference(this), auth, null, name, null, profileUrl)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    @SuppressLint("StaticFieldLeak")
    inner class UpdateExternalIdentityTask(
        private val ctxRef: WeakReference<Context>,
        private val auth: String,
        private val provider: String?,
        private val externalName: String,
        private val externalKey: String?,
        private val profileUrl: String
    ) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            // If the activity has been garbage-collected, a failed response is returned without
            // calling the server.
            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            return ESAccountManager.addOrUpdateExternalIdentity(
                ctx, auth, provider, externalName, externalKey, profileUrl
            )
        }

        override fun onPostExecute(response: NetworkResponse) {
            super.onPostExecute(response)
            val ctx = ctxRef.get() ?: return
            // The update path never shows a loading dialog itself, but removes one with the shared
            // tag if it is attached to an activity.
            var dialog = supportFragmentManager
                .findFragmentByTag("LoadingDialogFragment")
                    as LoadingDialogFragment?
            if (dialog != null && dialog.lifecycleActivity != null) {
                supportFragmentManager
                    .beginTransaction()
                    .remove(dialog)
                    .commitAllowingStateLoss()
            }
            if(response.success) {
                try {
                    // A failed cast of response.data is caught below and reported as a save
                    // failure, keeping the screen open.
                    val signupStatus = response.data as UserExternalIdentity
                    ESApp.getInstance().daoSession.userExternalIdentityDao
                        .insertOrReplace(signupStatus)
                    Timber.v("Updated local external identity record successfully")
                    Extensions.toast(ctx, R.string.HLProfileLinkSuccessful)
                    finish()
                    return
                }catch(e: Exception) {
                    Timber.e(e, "No valid external identity found in response")
                    Extensions.toast(ctx, R.string.ErrorFailedToSave)
                }
            } else {
                // Any status code other than the two noted below shows the generic save error.
                val err = when(response.statusCode) {
                    // offline
                    -999
                    -> getString(R.string.ErrorNoConnection)
                    // internet permission blocked by the OS
                    -996
                    -> getString(R.string.ErrorPermissionDeniedInternet)
                    else -> getString(R.string.ErrorFailedToSave)
                }
                Extensions.toast(ctx, err)
            }
            // Reached only after a failure, because the success path finishes and returns first.
            binding.submitButton.isEnabled = true
        }
    }

    private fun deleteIdentity(identity: UserExternalIdentity) {
        // Unlike saving, no button is disabled here, so repeated taps can start more than one
        // delete task.
        DeleteIdentityTask(WeakReference(this), identity)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    @SuppressLint("StaticFieldLeak")
    private inner class DeleteIdentityTask(
        private val ctxRef: WeakReference<Context>,
        private val identity: UserExternalIdentity
    ) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // No dialog is shown when the activity reference has already been cleared.
            ctxRef.get() ?: return
            val dialog = LoadingDialogFragment.newInstance(
                getString(R.string.DialogMessageUnlinkingSocialNetwork)
                    .replace("[name]", identity.name)
            )
            dialog.show(supportFragmentManager, "LoadingDialogFragment")
        }

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            // The server delete is keyed by the identity's id, not by its auth value.
            return ESAccountManager.deleteExternalIdentity(ctx, identity.id)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            val ctx = ctxRef.get() ?: return
            // The loading dialog is dismissed whatever the outcome, before the result is reported.
            val dialog: LoadingDialogFragment? = supportFragmentManager
                .findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            dialog?.dismissAllowingStateLoss()

            if (resp.success) {
                // The local row is deleted only after the server confirms, so a failed unlink
                // leaves local and remote records the same.
                ESApp.getInstance().daoSession.userExternalIdentityDao
                    .delete(identity)
                Timber.v("External identity deleted successfully")
                Extensions.toast(
                    ctx,
                    getString(R.string.DialogMessageUnlinkSocialNetworkSuccess)
                        .replace("[name]", identity.name)
                )
                finish()
            } else {
                // On failure the screen stays open so the user can retry.
                Timber.e("DeleteIdentityTask failed: ${resp.statusCode}")
                Extensions.toast(
                    ctx,
                    getString(R.string.ErrorFailedToUnlinkSocialNetwork)
                        .replace("[name]", identity.name)
                )
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action bar's up arrow closes the screen like the cancel button.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
