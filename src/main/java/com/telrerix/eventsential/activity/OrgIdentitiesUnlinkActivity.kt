/*
 * Lets the user pick active organization identities belonging to one identity source's tenant and
 * ask the server to unlink them. onCreate loads the source named by the SourceID extra and closes
 * the screen if no source is found. loadIdentities reads the tenant's active identities from the
 * local greenDAO store, splits them by link method into two checkbox lists and keeps the checked
 * ids in selectedIds. Submit hands a copy of those ids and the tenant id to UnlinkIdentitiesTask,
 * which shows a loading dialog, calls ESAccountManager off the main thread, then dismisses the
 * dialog and either finishes the activity or shows a failure toast.
 */
package com.telrerix.eventsential.activity

import android.content.res.ColorStateList
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.FrameLayout

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityOrgIdentityUnlinkBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.IdentitySource
import com.telrerix.eventsential.greendao.dao.OrgExternalIdentityDao
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.ProductBranding

import android.content.Context
import java.lang.ref.WeakReference

import timber.log.Timber

class OrgIdentitiesUnlinkActivity : BaseActivity() {

    /**
     * Null until onCreate loads it; every later method checks it again before use.
     */
    private var source: IdentitySource? = null
    private var sourceId: Long = 0

    private lateinit var binding: ActivityOrgIdentityUnlinkBinding
    /**
     * Ids of checked boxes from both lists; each check change sets the submit button enabled only
     * while this set holds at least one id.
     */
    private val selectedIds = mutableSetOf<String>()
    /**
     * Kept so a second tap while a request is running does not start another one.
     */
    private var unlinkIdentitiesTask: UnlinkIdentitiesTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOrgIdentityUnlinkBinding.inflate(layoutInflater).also { setContentView(it.root) }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setUpActionBar(toolbar, ProductBranding.getProductBrandingColor(this), false)

        // A missing extra gives 0, which is passed to load like any other id; a null result takes
        // the early exit below.
        sourceId = intent.getLongExtra("SourceID", 0L)
        source = ESApp.instance!!.daoSession.identitySourceDao.load(sourceId)
        if (source == null) {
            Timber.e("Failed to locate source ID $sourceId!")
            Extensions.toast(this, R.string.ProfileEditAccountUnlinkInvalidConfig)
            // Returning here skips wiring the submit button and building the lists, so nothing
            // below runs without a source.
            finish()
            return
        }

        ViewCompat.setBackgroundTintList(binding.submit, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.SystemRed)))
        binding.submit.setOnClickListener {
            Extensions.dismissKeyboard(this, it)
            unlinkIdentities()
        }

        loadIdentities()
    }

    private fun loadIdentities() {
        // Copied to a local val so Kotlin can smart-cast it after the null check, since the field
        // is a mutable var.
        val source = this.source
        if (source == null) {
            Extensions.toast(this, R.string.ProfileEditAccountUnlinkInvalidConfig)
            finish()
            return
        }

        // Clearing first lets this method run again without duplicating rows.
        binding.authContainer.removeAllViews()
        binding.emailsContainer.removeAllViews()

        // Matches only active identities of the source's tenant whose LinkMethod is exactly
        // "Authentication". The second query differs only in using "EmailLookup", so identities
        // with any other link method appear in neither list.
        val authIdentities = ESApp.instance!!.daoSession.orgExternalIdentityDao.queryBuilder().where(
                OrgExternalIdentityDao.Properties.TenantId.eq(source.tenantId),
                OrgExternalIdentityDao.Properties.IsActive.eq(true),
                OrgExternalIdentityDao.Properties.LinkMethod.eq("Authentication")
        ).list()
        Timber.d("Auth identities found: ${authIdentities.size}")

        val emailIdentities = ESApp.instance!!.daoSession.orgExternalIdentityDao.queryBuilder().where(
                OrgExternalIdentityDao.Properties.TenantId.eq(source.tenantId),
                OrgExternalIdentityDao.Properties.IsActive.eq(true),
                OrgExternalIdentityDao.Properties.LinkMethod.eq("EmailLookup")
        ).list()
        Timber.d("Email identities found: ${emailIdentities.size}")

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Load auth identities separately
        binding.authContainer.removeAllViews()
        if (authIdentities.isNotEmpty()) {
            Extensions.show(binding.authContainer)
            Extensions.show(binding.authHelpText)

            for (identity in authIdentities) {
                // Inflated with the container as parent but not attached, so the row gets the
                // container's layout params; addView attaches it further down.
                val container: FrameLayout = inflater.inflate(R.layout.listitem_checkable, binding.authContainer, false) as FrameLayout
                val checkbox: CheckBox = container.findViewById(R.id.checkBox)
                checkbox.text = identity.emailAddress
                // The tag carries the identity id to the listener, so each row's lambda has the
                // same shape.
                checkbox.tag = identity.id
                checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
                    val id = buttonView.tag as? String ?: return@setOnCheckedChangeListener
                    if (isChecked) {
                        selectedIds.add(id)
                    } else {
                        selectedIds.remove(id)
                    }
                    binding.submit.isEnabled = selectedIds.isNotEmpty()
                }
                binding.authContainer.addView(container)
            }
        } else {
            Extensions.hide(binding.authContainer)
            Extensions.hide(binding.authHelpText)
        }

        // Load email identities separately
        binding.emailsContainer.removeAllViews()
        // Same pattern as the auth list; both lists write into the one selectedIds set, so a
        // selection can span both sections.
        if (emailIdentities.isNotEmpty()) {
            Extensions.show(binding.emailsContainer)
            Extensions.show(binding.emailsHelpText)

            for (identity in emailIdentities) {
                val container: FrameLayout = inflater.inflate(R.layout.listitem_checkable, binding.emailsContainer, false) as FrameLayout
                val checkbox: CheckBox = container.findViewById(R.id.checkBox)
                checkbox.text = identity.emailAddress
                checkbox.tag = identity.id
                checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
                    val id = buttonView.tag as? String ?: return@setOnCheckedChangeListener
                    if (isChecked) {
                        selectedIds.add(id)
                    } else {
                        selectedIds.remove(id)
                    }
                    binding.submit.isEnabled = selectedIds.isNotEmpty()
                }
                binding.emailsContainer.addView(container)
            }
        } else {
            Extensions.hide(binding.emailsContainer)
            Extensions.hide(binding.emailsHelpText)
        }
    }

    private fun unlinkIdentities() {
        val source = this.source
        if (source == null) {
            Extensions.toast(this, R.string.ProfileEditAccountLinkInvalidConfig)
            return
        }

        // A task that has finished can be replaced; only one whose status is RUNNING blocks a new
        // request.
        if ((unlinkIdentitiesTask == null) || (unlinkIdentitiesTask!!.status != AsyncTask.Status.RUNNING)) {
            // toList snapshots the selection, so boxes changed after the tap do not alter the ids
            // being sent.
            unlinkIdentitiesTask = UnlinkIdentitiesTask(WeakReference(this), source.tenantId, selectedIds.toList())
            unlinkIdentitiesTask!!.execute()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Holds the activity only through a WeakReference so a running request does not keep a
     * destroyed activity in memory; each callback returns quietly or reports failure once the
     * reference is cleared.
     */
    private class UnlinkIdentitiesTask(
            val ctxRef: WeakReference<Context>,
            val orgId: Long,
            val identityIds: List<String>
    ) : AsyncTask<Void?, Void?, NetworkResponse>() {

        override fun onPreExecute() {
            super.onPreExecute()
            val activity = ctxRef.get() as? OrgIdentitiesUnlinkActivity ?: return
            // The dialog is shown only when online; offline, doInBackground fails at once and
            // onPostExecute only shows a toast.
            if (ESApp.instance!!.isOnline()) {
                val dialog: LoadingDialogFragment = LoadingDialogFragment.newInstance(activity.getString(R.string.ProfileEditAccountUnlinking))
                dialog.show(activity.supportFragmentManager, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg params: Void?): NetworkResponse {
            if (!ESApp.instance!!.isOnline()) {
                // Fails with status -999 without touching the network; onPostExecute logs that
                // code and shows the failure toast.
                return NetworkResponse(false, -999)
            }

            // With the activity gone there is no context to pass to the account manager, so a
            // failed response is returned instead.
            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            Timber.d("Attempting to re-link ${identityIds.size} identities...")
            return ESAccountManager.removeOrganizationIdentities(ctx, orgId, identityIds)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            val ctx = ctxRef.get() ?: return
            val activity = ctx as? OrgIdentitiesUnlinkActivity

            // Looked up by the same tag onPreExecute used; it is null when no dialog was shown,
            // for example while offline. dismissAllowingStateLoss avoids an exception if the
            // activity has already saved its state.
            val dialog = activity?.supportFragmentManager?.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            dialog?.dismissAllowingStateLoss()

            if (resp.success) {
                Timber.v("Unlinked identities successfully")
                Extensions.toast(ctx, R.string.ProfileEditAccountUnlinkSuccessful)
                // On success the screen closes; on failure the user stays on it with the selection
                // intact and can submit again.
                activity?.finish()
            } else {
                Timber.e("Failed to unlink identities: ${resp.statusCode}")
                Extensions.toast(ctx, ctx.getString(R.string.ProfileEditAccountUnlinkFailed))
            }
        }
    }
}
