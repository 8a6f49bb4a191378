/*
 * Lists one identity source's inactive, email-lookup identities whose addresses match the
 * account's verified emails, and sends the ticked ones to be re-linked. onCreate loads the source
 * from the "SourceID" extra, then setUpView builds one checkbox row per matched identity. Each row
 * adds or removes its identity id in the shared selectedIds set, and submit stays enabled only
 * while that set has entries. Submit runs a background task with the source's tenant id and a copy
 * of the selected ids; on success it toasts and closes the screen. The auth button instead opens
 * OrgIdentityAuthActivity for the same source and closes this screen.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.FrameLayout

import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityOrgIdentityChooseLinkedEmailsBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.IdentitySource
import com.telrerix.eventsential.greendao.dao.OrgExternalIdentityDao
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.ProductBranding

import java.lang.ref.WeakReference

import timber.log.Timber

class OrgIdentityRelinkEmailActivity : BaseActivity() {

    //region Members

    private lateinit var binding: ActivityOrgIdentityChooseLinkedEmailsBinding

    private var source: IdentitySource? = null
    /**
     * Read once, on first access; a missing extra yields 0L, so the lookup in onCreate runs with
     * id 0.
     */
    private val sourceId: Long by lazy { intent.getLongExtra("SourceID", 0L) }
    /**
     * Ids of checked identities, shared by the row listeners, the submit button's enabled state
     * and the task; a set keeps repeated check events from adding duplicates.
     */
    private val selectedIds = HashSet<String>()

    /**
     * Kept so a second tap on submit while a run is in progress does not start another run.
     */
    private var relinkIdentitiesTask: RelinkIdentitiesTask? = null

    //endregion

    //region View Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOrgIdentityChooseLinkedEmailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Loaded before setUpView because setUpView and both click handlers bail out with a toast
        // when it is null.
        source = ESApp.instance.daoSession.identitySourceDao.load(sourceId)

        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), ProductBranding.getProductBrandingColor(this), false)
        ViewCompat.setBackgroundTintList(binding.submit, ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this)))
        binding.submit.setOnClickListener { relinkEmails() }
        ViewCompat.setBackgroundTintList(binding.authSetup, ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this)))
        binding.authSetup.setOnClickListener { openAuthForm() }

        setUpView()
    }

    private fun setUpView() {

        // This guard and the two below show the same invalid-config toast and close the screen, so
        // the list is built only when there is something to show.
        if (source == null) {
            Extensions.toast(this@OrgIdentityRelinkEmailActivity, R.string.ProfileEditAccountLinkInvalidConfig)
            finish()
            return
        }

        //Get inactive identities for this config that were linked via email lookup.
        val inactiveConfigIdentities = ESApp.instance.daoSession.orgExternalIdentityDao.queryBuilder()
            .where(
                OrgExternalIdentityDao.Properties.SourceId.eq(sourceId),
                OrgExternalIdentityDao.Properties.LinkMethod.eq("EmailLookup"),
                OrgExternalIdentityDao.Properties.IsActive.eq(false)
            ).orderAsc(OrgExternalIdentityDao.Properties.EmailAddress)
            .list()

        if (inactiveConfigIdentities.isEmpty()) {
            Timber.e("No inactive email-based identities were found for this organization!")
            Extensions.toast(this@OrgIdentityRelinkEmailActivity, R.string.ProfileEditAccountLinkInvalidConfig)
            finish()
            return
        }

        //From the above identities, filter for only those whose email address matches one of our current account's verified email addresses.
        val accountEmailAddresses = ESAccountManager.getEmailAddresses()
            .filter { ea -> ea.isVerified }
            .map { ea -> ea.emailAddress }
        val matchedIdentities = inactiveConfigIdentities.filter { identity ->
            identity.emailAddress in accountEmailAddresses
        }

        if (matchedIdentities.isEmpty()) {
            Timber.e("Inactive email based identities were found, but none of them correspond to the user's verified account email addresses!")
            Extensions.toast(this@OrgIdentityRelinkEmailActivity, R.string.ProfileEditAccountLinkInvalidConfig)
            finish()
            return
        }

        // Local copy of the lateinit binding, captured by the checkbox listeners below.
        val binding = binding
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Clears earlier rows so a repeated call does not show duplicates.
        binding.emailsContainer.removeAllViews()
        for (identity in matchedIdentities) {
            val row = inflater.inflate(R.layout.listitem_checkable, binding.emailsContainer, false) as FrameLayout

            val checkBox = row.findViewById<CheckBox>(R.id.checkBox)
            checkBox.text = identity.emailAddress
            // The tag carries the identity id so the listener can tell which identity a box stands
            // for; a tag that is not a String is ignored.
            checkBox.tag = identity.id

            checkBox.setOnCheckedChangeListener { view, isChecked ->
                val identityId = view.tag as? String ?: return@setOnCheckedChangeListener
                if (isChecked) {
                    selectedIds.add(identityId)
                } else {
                    selectedIds.remove(identityId)
                }
                // For example, checking two boxes and unchecking one leaves one id and submit
                // enabled; unchecking both disables it.
                binding.submit.isEnabled = selectedIds.isNotEmpty()
            }

            binding.emailsContainer.addView(row)
        }

        // Hidden unless supportsAuthentication is exactly true, so a null source or null flag
        // hides the card.
        binding.authCard.showIf(source?.supportsAuthentication == true)
    }

    private fun relinkEmails() {
        if (source == null) {
            Extensions.toast(this@OrgIdentityRelinkEmailActivity, R.string.ProfileEditAccountLinkInvalidConfig)
            return
        }

        // A finished AsyncTask cannot be executed again, so a task that is missing or not running
        // is replaced with a new one.
        if (relinkIdentitiesTask?.status != AsyncTask.Status.RUNNING) {
            // toList snapshots the selection so boxes toggled during the run do not change the ids
            // sent; the null check above lets the !! pass.
            relinkIdentitiesTask = RelinkIdentitiesTask(WeakReference<Context>(this@OrgIdentityRelinkEmailActivity), source!!.tenantId, selectedIds.toList())
                .apply {
                    execute()
                }
        }
    }

    private fun openAuthForm() {
        if (source == null) {
            Extensions.toast(this@OrgIdentityRelinkEmailActivity, R.string.ProfileEditAccountLinkInvalidConfig)
            return
        }

        startActivity(
            Intent(this@OrgIdentityRelinkEmailActivity, OrgIdentityAuthActivity::class.java)
                .putExtra("id", source!!.sourceId)
                .putExtra("TenantID", source!!.tenantId)
        )
        // Closing after the start means back from the auth screen skips this one.
        finish()
    }

    //ActionBar back-button closes this screen.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    //endregion

    //region RelinkTask Class

    /**
     * Async task to relink specified identities in a background thread.
     *
     * @property ctxRef     Weak reference to calling activity's context.
     * @property orgId      Organization's ID.
     * @property identityIds  List of the identity IDs to re-link.
     */
    private inner class RelinkIdentitiesTask(
        val ctxRef: WeakReference<Context>,
        val orgId: Long,
        val identityIds: List<String>
    ) : AsyncTask<Void, Void, NetworkResponse>() {

        /**
         * The dialog appears only when online; offline, doInBackground returns at once and
         * onPostExecute finds no dialog.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            if (ESApp.instance.isOnline()) {
                val loadingMessage = getString(R.string.ProfileEditAccountLinking)
                LoadingDialogFragment.newInstance(loadingMessage)
                    .show(supportFragmentManager, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg params: Void): NetworkResponse {
            if (!ESApp.instance.isOnline()) {
                // Offline gives a failed response with status -999 and no network call; the
                // failure branch logs this code.
                return NetworkResponse(false, -999)
            }
            // If the activity has been collected, the task reports failure without calling the
            // server.
            val context = ctxRef.get() ?: return NetworkResponse(false)

            Timber.d("Attempting to re-link ${selectedIds.size} identities...")
            return ESAccountManager.relinkOrganizationIdentities(context, orgId, identityIds)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            // With no context left, the dialog is not dismissed and no toast is shown.
            val context = ctxRef.get() ?: return

            val loadingDialog = supportFragmentManager.findFragmentByTag("LoadingDialogFragment")
                    as LoadingDialogFragment?
            loadingDialog?.dismissAllowingStateLoss()

            // Success closes the screen, but failure keeps it open so the user can submit again.
            if (resp.success) {
                Timber.v("Re-linked identities successfully")
                Extensions.toast(context, R.string.ProfileEditAccountRelinkSuccessful)
                finish()
            } else {
                Timber.e("Failed to re-link identities: ${resp.statusCode}")
                Extensions.toast(context, getString(R.string.ProfileEditAccountRelinkFailed))
            }
        }
    }

    //endregion
}
