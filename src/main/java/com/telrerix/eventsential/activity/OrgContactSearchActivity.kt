/*
 * Lets the user search for people in the currently selected organization and pick one, returning
 * that person's user ID to the calling activity. A search is started from the keyboard or the
 * search button. It runs as a SearchTask that calls ESAccountManager.searchForUsers in the
 * background, then hands the profiles to displayResults. displayResults refills the shared
 * listItems list that the adapter renders. getView tags each row with its user ID. A row tap
 * passes that ID to selectPerson, which stores the matching profile locally under the organization
 * and finishes with RESULT_OK.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.AsyncTask
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityContactSearchBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.TenantSocialProfile
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast

import java.lang.ref.WeakReference

import timber.log.Timber

class OrgContactSearchActivity : OrgBaseActivity() {

    /**
     * Created lazily on the first non-empty result set; afterwards the same adapter is reused
     * because it wraps listItems directly.
     */
    private var profileAdapter: TenantSocialProfileAdapter? = null
    /**
     * Backing list shared with the adapter. displayResults changes it in place so
     * notifyDataSetChanged sees new results, and selectPerson scans it for the chosen profile.
     */
    private val listItems: ArrayList<TenantSocialProfile> = ArrayList()
    /**
     * Kept so performSearch can tell whether a search is still running.
     */
    private var searchTask: SearchTask? = null
    private lateinit var binding : ActivityContactSearchBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityContactSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Finishing and returning here skips all setup when the base activity reports an invalid
        // context.
        if (contextInvalid) {finish();return}
        // Without a selected organization there is nothing to name in the instructions or to scope
        // the search to, so the screen closes.
        val selectedOrg = ESApp.getInstance().selectedOrg ?: run { finish();return }

        // apply custom branding color
        val brandingColor = brandingColor
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setUpActionBar(toolbar, brandingColor,false)

        // set instructions
        binding.instructions.text = getString(R.string.ContactSearchInstructions).replace("[OrgName]", selectedOrg.name)

        // set up search stuff

        binding.searchBox.setOnEditorActionListener(TextView.OnEditorActionListener {
                // Searches on the IME search action, on any action with no key event, or on an
                // Enter key event. Other actions return false so default editor handling still
                // applies. Repeated Enter events are absorbed by the running-task check in
                // performSearch.
                search: TextView?,
                actionId: Int,
                event: KeyEvent?
            ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                event == null ||
                event.keyCode == KeyEvent.KEYCODE_ENTER
            )
                performSearch()
            else return@OnEditorActionListener false
            true
        })
        ViewCompat.setBackgroundTintList(binding.search, ColorStateList.valueOf(brandingColor))
        binding.search.setOnClickListener { performSearch() }

        // set up the list

        binding.listView.onItemClickListener = AdapterView.OnItemClickListener { _, view, _, _
            ->
            val userId = view!!.getTag(R.id.userId) as String? ?: return@OnItemClickListener
            // The userId tag is only set in getView for non-null items, so untagged rows are
            // ignored.
            this.selectPerson(userId)
        }
    }

    private fun performSearch() {

        val text = binding.searchBox.text
        val searchTerms = text.toString()
        // Only truly empty text is rejected; whitespace-only input still reaches the server.
        if (searchTerms.isEmpty()) {
            toast(R.string.ErrorEnterASearchTerm)
            return
        }

        // A tap while a search is RUNNING is dropped silently. A finished task is never reused,
        // since AsyncTask runs once, so a new one replaces it.
        if (searchTask?.getStatus() != AsyncTask.Status.RUNNING) {
            // The activity is held weakly; doInBackground and onPostExecute stop early if it has
            // been cleared.
            searchTask = this.SearchTask(WeakReference(this), searchTerms)
            searchTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Replaces the list contents with the new results and toggles between the list and the "no
     * results" text.
     */
    private fun displayResults(results: List<TenantSocialProfile>) {

        listItems.clear()
        listItems.addAll(results)

        if (listItems.isNotEmpty()) {

            // no previous results
            if (profileAdapter == null) {
                // The adapter is created only once; later result sets only need a notify, because
                // it already points at listItems.
                profileAdapter =
                    TenantSocialProfileAdapter(
                        this@OrgContactSearchActivity,
                        R.layout.listitem_directory_person,
                        listItems
                    )
                binding.listView.adapter = profileAdapter
            } else profileAdapter!!.notifyDataSetChanged()

            binding.noItems.hide()
            binding.listView.show()

        } else {
            // The adapter still holds the now-empty listItems, so the next non-empty search only
            // needs a notify.
            binding.noItems.setText(R.string.ContactSearchNoResults)
            binding.noItems.show()
            binding.listView.hide()
        }
    }

    /**
     * Persists every listed profile with this userId under the selected organization, unless one
     * already exists there, then returns the ID to the caller.
     */
    private fun selectPerson(userId: String) {

        val selectedOrg = ESApp.getInstance().selectedOrg ?: return
        if (userId.isEmpty()) return

        val daoSession = ESApp.getInstance().daoSession
        val dao = daoSession.tenantSocialProfileDao
        for (profile in listItems) {
            if (profile.userId == null || profile.userId != userId) continue

            // Counts stored profiles with the same user and tenant. A non-zero count skips the
            // insert, so an existing local record, such as a known contact, is not overwritten.
            val query = dao.queryBuilder().where(
                TenantSocialProfileDao.Properties.UserId.eq(userId),
                TenantSocialProfileDao.Properties.TenantId.eq(selectedOrg.id)
            ).buildCount()
            if (query.forCurrentThread().count() != 0L) {
                continue
            }
            // The tenant is set from the selected organization before saving, and the profile is
            // marked as not a known contact.
            profile.tenantId = selectedOrg.id
            profile.isKnownContact = false
            dao.insertOrReplace(profile)
        }

        val resultIntent = Intent().apply {
            // The caller reads the chosen person from the "UserID" extra.
            putExtra("UserID", userId)
        }
        setResult(RESULT_OK, resultIntent)
        finish()
    }


    /**
     * Renders each profile as a row showing avatar, name, title and company, and stores the user
     * ID on the row for the click listener.
     */
    private inner class TenantSocialProfileAdapter(
        private val ctx: Context,
        private val resource: Int,
        items : ArrayList<TenantSocialProfile>
    ) : ArrayAdapter<TenantSocialProfile?>(ctx, resource, items) {
        private val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView

            // Any failure to fetch the item yields an empty placeholder View, so rendering never
            // throws.
            val item = try { getItem(position) } catch (e: NullPointerException) {
                Timber.e(e, "List item was null (position: %d)", position)
                return View(context)
            } catch (e: IndexOutOfBoundsException) {
                Timber.e(e, "Index out of bounds")
                return View(context)
            } catch (e: Exception) {
                Timber.e(e, "Unknown exception")
                return View(context)
            }

            val avatar : AvatarLayout
            val name : TextView
            val title : TextView
            val company : TextView

            if (convertView == null) {
                // New rows wrap the inflated layout in a RelativeLayout; inflate attaches the
                // layout as its child.
                convertView = RelativeLayout(ctx)
                inflater.inflate(resource, convertView as ViewGroup?, true)
            }
            // The holder cached in the row's tag lets recycled rows skip findViewById.
            if (convertView.getTag(R.id.viewHolder) != null) {
                val holder = convertView.getTag(R.id.viewHolder) as TenantSocialProfileItemViewHolder
                avatar = holder.avatar
                name = holder.name
                title = holder.title
                company = holder.company
            } else {
                avatar = convertView.findViewById(R.id.avatar)
                name = convertView.findViewById(R.id.name)
                title = convertView.findViewById(R.id.title)
                company = convertView.findViewById(R.id.company)
                convertView.setTag(R.id.viewHolder, TenantSocialProfileItemViewHolder(avatar, name, title, company))
            }

            if (item != null) {
                // The favorite marker shows only when isFavorite is exactly true, so null counts
                // as false.
                avatar.setAvatar(item.pictureUrl, item.givenName, item.familyName, -1, this@OrgContactSearchActivity.brandingColor, item.isFavorite == true)
                name.showText(item.givenName + " " + item.familyName)
                title.showText(item.title)
                company.showText(item.company)

                // Set the user ID
                convertView.setTag(R.id.userId, item.userId)
            }
            return convertView
        }
    }
    /**
     * Caches the four child views of a row so a recycled row can be rebound quickly.
     */
    private class TenantSocialProfileItemViewHolder(
        var avatar : AvatarLayout,
        var name : TextView,
        var title : TextView,
        var company : TextView
    )

    /**
     * Runs one user search for the query, showing a loading dialog while it runs and passing the
     * resulting profiles to displayResults.
     */
    private inner class SearchTask(
        ctx: WeakReference<Context>,
        private val query: String) : AsyncTask<Void?, Void?, NetworkResponse?>() {

        private val ctxRef = ctx
        override fun onPreExecute() {
            super.onPreExecute()
            // The loading dialog is shown only when online. Offline, doInBackground returns a
            // failure right away, so no dialog is needed.
            if (!ESApp.getInstance().isOnline) return
            val tag = getString(R.string.DialogMessageSearching)
            val dialog = LoadingDialogFragment.newInstance(tag)
            dialog.show(supportFragmentManager, "LoadingDialogFragment")
        }

        override fun doInBackground(vararg voids: Void?): NetworkResponse? {
            // An offline failure carries -999. onPostExecute treats it like any failure: it logs
            // and leaves the current results on screen.
            if (!ESApp.getInstance().isOnline) return NetworkResponse(false, -999)
            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            return ESAccountManager.searchForUsers(
                ctx,
                ESApp.getInstance().selectedOrg?.id ?: 0L,
                query,
                "Messaging"
            )
        }

        override fun onPostExecute(resp: NetworkResponse?) {
            super.onPostExecute(resp)
            if (ctxRef.get() == null) return

            // The dialog is looked up by the tag used in onPreExecute. Dismissing with state loss
            // allowed avoids an exception if the activity state was already saved.
            val dialogFragment = supportFragmentManager
                .findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            dialogFragment?.dismissAllowingStateLoss()

            if (resp!!.success == false) {
                Timber.e("Search request failed")
                return
            }
            try {
                // Any exception from the cast or from displaying the results is logged and
                // swallowed.
                displayResults(resp.data as List<TenantSocialProfile>)
            } catch (e: Exception) {
                Timber.e(e, "Failed to parse search results")
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home arrow finishes without setResult, so the caller receives
        // RESULT_CANCELED.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
