/*
 * Shows the locally stored external identity providers, each with the user's linked external name
 * or a not-configured label, and sends a tapped row to a login flow, an unlink prompt or a config
 * screen. Each resume runs setUpView, which reads providers and identities from the DAO session.
 * If there are no providers and none have been fetched yet, it starts FetchIdentityProvidersTask,
 * which calls setUpView again on success. getView stores provider fields as row tags that the
 * click listener reads back. Unlinking runs DeleteIdentityTask and then removes the identity from
 * the map and the local database before redrawing.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.ExternalIdentityProvider
import com.telrerix.eventsential.greendao.UserExternalIdentity
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.ProductBranding

import java.lang.ref.WeakReference
import java.util.HashMap

import org.greenrobot.greendao.DaoException

import timber.log.Timber

class ProfileSocialNetworksActivity : BaseActivity() {
    /**
     * Maps identity name to identity and is rebuilt on every setUpView; with duplicate names the
     * later record wins. getView reads it to fill rows, and the unlink dialog reads it to find
     * what to delete.
     */
    private val userExternalIdentities = HashMap<String, UserExternalIdentity>()

    /**
     * This list is handed to the adapter once and then refilled in place, so notifyDataSetChanged
     * picks up the new contents without a new adapter.
     */
    private var providers = ArrayList<ExternalIdentityProvider>()
    private var adapter: ProvidersAdapter? = null
    private var listView: ListView? = null
    private var noItems: TextView? = null

    private var fetchIdentityProvidersTask: FetchIdentityProvidersTask? = null
    /**
     * Set only after a successful fetch, so an API result with no providers shows the empty label
     * instead of fetching again. It stays false after a failure, so the next resume tries the
     * fetch again.
     */
    private var hasCheckedNetwork = false

    private var deleteIdentityTask: DeleteIdentityTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile_socialnetworks)

        listView = findViewById(R.id.listView)
        noItems = findViewById(R.id.noItems)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setUpActionBar(toolbar, ProductBranding.getProductBrandingColor(this), false)

        // The row's identity is found from the auth and name tags that getView set, not from the
        // adapter position.
        listView!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val auth = view.getTag(R.id.auth) as? String
            val name = view.getTag(R.id.name) as? String
            var userExternalIdentity: UserExternalIdentity? = null
            if (!auth.isNullOrBlank() && !name.isNullOrBlank()) {
                try {
                    // unique() returns null when no record matches and throws DaoException when
                    // more than one does; in that case the tap is ignored.
                    userExternalIdentity = ESApp.instance.daoSession.userExternalIdentityDao.queryBuilder()
                        .where(UserExternalIdentityDao.Properties.Auth.eq(auth), UserExternalIdentityDao.Properties.Name.eq(name))
                        .unique()
                } catch (e: DaoException) {
                    Timber.e(e, "User provider record was not unique")
                    return@OnItemClickListener
                }

            }

            // Only the provider whose auth matches this fixed string, ignoring case, is linked
            // through the login screen. A null auth fails the check and goes to the config screen.
            if (auth.equals("HigherLogic", ignoreCase = true)) {
                // If already linked, the tap offers to unlink. Otherwise the login activity opens
                // with AutoLinkProfile set.
                if (userExternalIdentity != null) {
                    displayUnlinkPrompt(userExternalIdentity.name)
                } else {
                    val provider = view.getTag(R.id.provider) as? String
                    val i = Intent(this@ProfileSocialNetworksActivity, HLLoginActivity::class.java)
                    i.putExtra("Provider", provider)
                    i.putExtra("AutoLinkProfile", true)
                    startActivity(i)
                }
            } else {
                // Every other provider opens the config screen, whether or not it is linked, with
                // the name, auth and help URL taken from the row tags.
                val helpUrl = view.getTag(R.id.url) as? String
                val i = Intent(this@ProfileSocialNetworksActivity, ProfileSocialNetworkConfigActivity::class.java)
                i.putExtra("Name", name)
                i.putExtra("Auth", auth)
                i.putExtra("Help", helpUrl)
                startActivity(i)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Checked on each resume, so a logout made elsewhere closes this screen. Returning from
        // the login or config screens also passes through here, which refreshes the list.
        if (!ESAccountManager.isLoggedIn(this)) {
            Timber.e("Not logged in; finishing activity")
            finish()
            return
        }

        setUpView()
    }

    /**
     * Ends in one of four ways: finish with no account id, start a fetch, show the empty label, or
     * show the filled list.
     */
    private fun setUpView() {
        var userName: String? = null
        val accountInfo = ESAccountManager.getAccountInfo(this)
        if (accountInfo != null) {
            userName = accountInfo.id
        }

        if (userName.isNullOrBlank()) {
            Timber.e("Account info not found; finishing activity")
            finish()
            return
        }

        val providers = ESApp.instance.daoSession.externalIdentityProviderDao.loadAll()
        // When this returns, FetchIdentityProvidersTask calls setUpView again once it succeeds.
        if (providers.isEmpty() && !hasCheckedNetwork) {
            fetchIdentityProviders()
            return
        }

        if (providers.isEmpty()) {
            Extensions.hide(listView!!)
            Extensions.show(noItems!!)
            return
        }

        this.providers.clear()
        this.providers.addAll(providers)

        // The map is rebuilt before the adapter is notified, so redrawn rows see current
        // identities. Blank names are skipped because rows look identities up by provider name.
        userExternalIdentities.clear()
        val userExternalIdentities = ESApp.instance.daoSession.userExternalIdentityDao.loadAll()
        for (uei in userExternalIdentities) {
            val name = uei.name
            if (!name.isNullOrBlank()) {
                this.userExternalIdentities[name] = uei
            }
        }

        // The adapter is created once, over this.providers. Later calls only notify it, because
        // the list it holds has been refilled.
        if (adapter == null) {
            adapter = ProvidersAdapter(this, R.layout.listitem_profile_externalidentityprovider, this.providers)
            listView!!.adapter = adapter
        } else {
            adapter!!.notifyDataSetChanged()
        }

        Extensions.show(listView!!)
        Extensions.hide(noItems!!)
    }

    private inner class ProvidersAdapter internal constructor(private val ctx: Context, private val resource: Int, objects: ArrayList<ExternalIdentityProvider>) : ArrayAdapter<ExternalIdentityProvider>(ctx, resource, objects) {
        private var inflater: LayoutInflater? = null

        init {
            inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val p: ExternalIdentityProvider?
            try {
                // If the item cannot be read, an empty LinearLayout stands in for the row, so a
                // bad position draws blank rather than crashing.
                p = getItem(position)
            } catch (e: Exception) {
                // In the odd case the item cannot be retrieved off the list
                return LinearLayout(ctx)
            }

            if (p == null) {
                // To prevent NPE in less typical circumstances we'll validate that p is not null, although we do
                // not expect it to ever be null in ordinary operation
                return LinearLayout(ctx)
            }

            // A recycled row is reused as it is. A new row gets the item layout inflated into a
            // fresh LinearLayout, with attachToRoot true.
            var layout = convertView as LinearLayout?
            if (layout == null) {
                layout = LinearLayout(ctx)
                inflater!!.inflate(resource, layout, true)
            }

            val label = layout.findViewById<TextView>(R.id.label)
            val value = layout.findViewById<TextView>(R.id.value)

            // A row counts as configured only if an identity with the same name exists and its
            // externalName is not blank. For example, an identity with a blank externalName still
            // shows the not-configured text and sets isConfigured to false.
            val uei = userExternalIdentities[p.name]

            label.text = p.name

            var isConfigured = true

            if (uei != null) {
                val externalName = uei.externalName
                if (!externalName.isNullOrBlank()) {
                    value.text = uei.externalName
                } else {
                    value.setText(R.string.ProfileExternalIdentityNotConfigured)
                    isConfigured = false
                }
            } else {
                value.setText(R.string.ProfileExternalIdentityNotConfigured)
                isConfigured = false
            }

            // The click listener reads these tags back, so they must be set on every bind,
            // including recycled rows.
            layout.setTag(R.id.auth, p.auth)
            layout.setTag(R.id.name, p.name)
            layout.setTag(R.id.provider, p.provider)
            layout.setTag(R.id.url, p.helpUrl)
            layout.setTag(R.id.isConfigured, isConfigured)

            return layout
        }
    }

    private fun fetchIdentityProviders() {
        // A new task starts only when none exists or the previous one has stopped running, so
        // repeated resumes cannot run two fetches at once.
        if (fetchIdentityProvidersTask == null || fetchIdentityProvidersTask!!.status != AsyncTask.Status.RUNNING) {
            fetchIdentityProvidersTask = FetchIdentityProvidersTask(WeakReference<Context>(this))
            fetchIdentityProvidersTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private inner class FetchIdentityProvidersTask(private val ctxRef: WeakReference<Context>) : AsyncTask<Void, Void, NetworkResponse>() {
        override fun onPreExecute() {
            super.onPreExecute()

            val ctx = ctxRef.get() ?: return

            // The loading dialog is shown under the tag that onPostExecute uses to find and
            // dismiss it.
            val loadingMsg = getString(R.string.DialogMessageLoading)
            LoadingDialogFragment.newInstance(loadingMsg)
                .show(supportFragmentManager, "LoadingDialogFragment")
        }

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            // If the context has been cleared, a failed NetworkResponse is returned, so
            // onPostExecute takes the error path.
            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            return ESAccountManager.pullExternalIdentityProvidersFromAPI(ctx)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)

            val ctx = ctxRef.get() ?: return

            // dismissAllowingStateLoss lets the dialog close even if the activity state has
            // already been saved.
            val ldf = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            ldf?.dismissAllowingStateLoss()

            if (resp.success) {
                // setUpView reads the DAO again. If it is still empty, this flag makes it show the
                // empty label instead of starting another fetch.
                hasCheckedNetwork = true // We only check once; if failure occurs in this activity, you can try again after exiting the activity and re-entering it
                setUpView()
            } else {
                Timber.e("FetchIdentityProvidersTask failed: ${resp.statusCode}")
                Extensions.toast(ctx, R.string.ErrorUnableToConnectFatalShort)
            }
        }
    }

    private fun displayUnlinkPrompt(providerName: String) {
        val dialog = MultiButtonDialogFragment.newInstance()

        val bundle = Bundle()
        bundle.putInt("iconId", 0)
        bundle.putString("title", getString(R.string.ProfileExternalIdentityUnlinkDialogTitle))
        // The localized message contains a [name] placeholder, which is replaced with the identity
        // name. That name is also the map key used when the user confirms.
        bundle.putString("message", getString(R.string.ProfileExternalIdentityUnlinkDialogMessage).replace("[name]", providerName))
        bundle.putString("yesButtonText", getString(R.string.ProfileExternalIdentityUnlinkOKButton))
        bundle.putString("noButtonText", getString(android.R.string.cancel))
        dialog.arguments = bundle

        dialog.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                // The identity is looked up again when the button is pressed. If the map no longer
                // holds that name, nothing is deleted, but the dialog still closes.
                val uei = userExternalIdentities[providerName]
                if (uei != null) {
                    deleteIdentity(uei)
                }
                closeDialog()
            }

            override fun onNegativeActionSelected() {
                closeDialog()
            }

            override fun onNeutralActionSelected() {

            }
        })

        // closeDialog looks the dialog up by this same tag.
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    /**
     * Looks up the prompt by tag and dismisses it if it is present; any exception is logged and
     * ignored.
     */
    private fun closeDialog() {
        try {
            val dialog = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
            dialog?.dismiss()
        } catch (ex: Exception) {
            // Should not happen
            Timber.w("Could not close dialog fragment")
        }
    }

    private fun deleteIdentity(uei: UserExternalIdentity) {
        // Follows the same rule as the fetch: a second unlink is not started while one is running.
        if (deleteIdentityTask == null || deleteIdentityTask!!.status != AsyncTask.Status.RUNNING) {
            deleteIdentityTask = DeleteIdentityTask(WeakReference<Context>(this), uei)
            deleteIdentityTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private inner class DeleteIdentityTask(private val ctxRef: WeakReference<Context>, private val uei: UserExternalIdentity) : AsyncTask<Void, Void, NetworkResponse>() {
        override fun onPreExecute() {
            super.onPreExecute()

            val ctx = ctxRef.get() ?: return

            val loadingMsg = getString(R.string.DialogMessageUnlinkingSocialNetwork).replace("[name]", uei.name)
            LoadingDialogFragment.newInstance(loadingMsg).show(supportFragmentManager, "LoadingDialogFragment")
        }

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            // The server deletion uses the identity's id, while the dialog and the map use its
            // name.
            return ESAccountManager.deleteExternalIdentity(ctx, uei.id)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)

            val ctx = ctxRef.get() ?: return

            val ldf = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            ldf?.dismissAllowingStateLoss()

            // The local record and the map entry are removed only after the server confirms. On
            // failure both stay, and the row still shows as linked.
            if (resp.success) {
                // Delete the local record, too
                userExternalIdentities.remove(uei.name)
                ESApp.instance.daoSession.userExternalIdentityDao.delete(uei)

                Timber.v("External identity deleted successfully")
                // Redraws the list from the DAO, so the provider's row now reads as not
                // configured.
                setUpView();
            } else {
                Timber.e("DeleteIdentityTask failed: ${resp.statusCode}")
                Extensions.toast(ctx, getString(R.string.ErrorFailedToUnlinkSocialNetwork).replace("[name]", uei.name))
            }
        }
    }

    /**
     * The toolbar's home button closes this screen; any other item is passed to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }
}
