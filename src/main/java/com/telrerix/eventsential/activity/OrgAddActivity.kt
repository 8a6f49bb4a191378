/*
 * Lets the user find an active organization they have not already selected and add it to their
 * selections. onCreate loads the eligible tenants once from the local greenDAO session. The search
 * field filters them by case-insensitive substring into searchResults, which ResultsAdapter draws
 * as a grouped list. When nothing matches, an eight-character term is tried as a preview code:
 * event codes are checked locally first, and otherwise one of two AsyncTasks asks the server and
 * puts its single tenant into the list. Tapping a row records the tenant as selected and hands off
 * to OrgLoaderActivity.
 */
package com.telrerix.eventsential.activity

import android.animation.LayoutTransition
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.databinding.ActivityOrgaddBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.TenantDao
import com.telrerix.eventsential.layout.SimpleLayoutTransition
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import org.json.JSONObject
import timber.log.Timber
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

class OrgAddActivity : BaseActivity() {
    private lateinit var binding: ActivityOrgaddBinding

    /**
     * Filled only once, in onCreate. Every search scans this snapshot, so tenants written to the
     * database while this screen is open are not searched.
     */
    private var eligibleSearchResults: MutableList<Tenant> = mutableListOf()
    /**
     * Backing list that ResultsAdapter reads directly. The search code and both tasks'
     * onPostExecute replace its contents on the main thread, and each change is followed by a
     * notify or updateListUI call so the RecyclerView stays in step.
     */
    private val searchResults = arrayListOf<GroupedListItem<Tenant?>>()
    private val resultsAdapter = ResultsAdapter()

    /**
     * The two task fields are kept so that a repeated search does not start a second lookup while
     * one is still RUNNING.
     */
    private var verifyPreviewOrgTask: VerifyPreviewOrganizationContentTask? = null
    private var verifyPreviewEventTask: VerifyPreviewEventTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityOrgaddBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setUpStatusBar(brandingColor)
        setUpActionBar(binding.toolbar.toolbar, brandingColor, false)

        binding.searchPane.setBackgroundColor(brandingColor)
        binding.search.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, actionID: Int, keyEvent: KeyEvent?): Boolean {
                // Handles the keyboard search action, a null key event, or Enter. Any of these
                // returns true, so the event is consumed even when the field is blank and no
                // search runs.
                if (actionID == EditorInfo.IME_ACTION_SEARCH
                    || keyEvent == null || keyEvent.keyCode == KeyEvent.KEYCODE_ENTER
                ) {
                    if (!binding.search.getText().isNullOrBlank()) {
                        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        // The keyboard is hidden before searching so that the results, or the
                        // loading dialog, are not covered.
                        imm.hideSoftInputFromWindow(binding.search.windowToken, 0)
                        searchOrgs(binding.search.getText().toString())
                    }
                    return true
                }
                return false
            }
        })
        binding.search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Clearing the field hides and empties the results, so stale matches never show
                // under an empty search box.
                if (s.length == 0) {
                    binding.results.hide()
                    searchResults.clear()
                    resultsAdapter.notifyDataSetChanged()
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        binding.results.layoutManager = LinearLayoutManager(this)
        binding.results.adapter = resultsAdapter
        binding.results.itemAnimator = DefaultItemAnimator()

        binding.cancel.setOnClickListener { finish() }

        val layoutTransition = SimpleLayoutTransition(false)
        // Children that appear in the container are delayed by 500 ms when they animate in.
        layoutTransition.setStartDelay(LayoutTransition.APPEARING, 500)
        binding.container.layoutTransition = layoutTransition

        //don't offer orgs that the user has already selected
        val selectedTenants: MutableList<SelectedTenant> =
            ESApp.instance.daoSession.selectedTenantDao.queryBuilder()
                .where(SelectedTenantDao.Properties.IsActive.eq(true)).list()
        // Collects the tenant IDs of active selections. The notIn clause below then drops those
        // tenants from the eligible list.
        val selectedTenantIDs = mutableSetOf<Long?>()
        for (selectedOrg in selectedTenants) {
            selectedTenantIDs.add(selectedOrg.tenantId)
        }
        // Ordered by Name. The search loop keeps this order, so matches come out alphabetical.
        eligibleSearchResults = ESApp.instance.daoSession.tenantDao.queryBuilder()
            .where(
                TenantDao.Properties.IsActive.eq(true),
                TenantDao.Properties.Id.notIn(selectedTenantIDs)
            )
            .orderAsc(TenantDao.Properties.Name)
            .list()
    }

    /**
     * Always makes the list visible. An empty list shows the no-results view instead of scrolling;
     * otherwise the list scrolls back to the first match.
     */
    private fun updateListUI() {
        resultsAdapter.notifyDataSetChanged()
        binding.results.show()
        if (searchResults.isEmpty()) {
            binding.noResults.show()
        } else {
            binding.results.scrollToPosition(0)
            binding.noResults.hide()
        }
    }

    private fun searchOrgs(searchTerm: String?) {
        searchTerm ?: return
        // Terms shorter than three characters are rejected with a toast. The "[n]" placeholder in
        // the message is filled with the same limit, 3.
        if (searchTerm.length < 3) {
            toast(
                getString(R.string.ErrorSearchTermTooShort)
                    .replace("[n]", "3")
            )
        } else {
            // Old results are cleared and the adapter is told before the list is rebuilt, so it
            // never binds positions that no longer exist.
            searchResults.clear()
            resultsAdapter.notifyDataSetChanged()
            for (org in eligibleSearchResults) {
                // Matches against Tenant.toString() rather than a single field. Both sides are
                // lowercased with Locale.ENGLISH so the comparison does not depend on the device
                // locale.
                if ((org.toString().lowercase(Locale.ENGLISH)
                        .contains(searchTerm.lowercase(Locale.ENGLISH)))
                ) {
                    // The first hit is typed FIRST_IN_GROUP and each later hit MIDDLE_OF_GROUP.
                    // For example, three hits become FIRST, MIDDLE, MIDDLE. The list is then
                    // passed to Tools.terminatePreviousGroupIfNecessary after the loop.
                    if (searchResults.isEmpty()) {
                        searchResults.add(
                            GroupedListItem(
                                GroupedListItemType.FIRST_IN_GROUP,
                                org
                            )
                        )
                    } else {
                        searchResults.add(
                            GroupedListItem(
                                GroupedListItemType.MIDDLE_OF_GROUP,
                                org
                            )
                        )
                    }
                }
            }
            Tools.terminatePreviousGroupIfNecessary(searchResults)

            // Only when no organization name matches is the term treated as a possible preview
            // code.
            if (searchResults.isEmpty()) {
                tryPreviewCode(searchTerm)
            } else {
                updateListUI()
            }
        }
    }

    /**
     * Resolves a preview code only when the name search found nothing and the code is not blank.
     * Organization codes always go to the server. Event codes are checked against locally stored
     * events first, and the server is asked only when none match.
     */
    private fun tryPreviewCode(code: String) {
        if (searchResults.isEmpty() && !code.isBlank()) {
            // Only eight-character terms count as codes. A shorter or longer term, such as "ABCD",
            // just shows the no-results view.
            if (code.length == 8) {
                Timber.v("Performing lookup for preview code $code")
                // codes starting with 9 refer to organization content rather than an event
                if (code.startsWith("9")) {
                    // A new task instance is created for each lookup, because an AsyncTask can be
                    // executed only once. A lookup that is still RUNNING is left alone, and the
                    // new search is dropped.
                    if ((verifyPreviewOrgTask == null) || (verifyPreviewOrgTask!!.status != AsyncTask.Status.RUNNING)) {
                        verifyPreviewOrgTask =
                            VerifyPreviewOrganizationContentTask(WeakReference<Context>(this), code)
                        verifyPreviewOrgTask!!.execute()
                    }
                } else {
                    var matchingEvents: MutableList<Event>? = null
                    try {
                        // Queries locally stored events whose PreviewCode equals the term exactly.
                        matchingEvents = ESApp.instance.daoSession.eventDao.queryBuilder()
                            .where(
                                EventDao.Properties.PreviewCode.isNotNull,
                                EventDao.Properties.PreviewCode.eq(code)
                            )
                            .list()

                        if (!matchingEvents.isNullOrEmpty()) {
                            for (event in matchingEvents) {
                                // Each matching event adds its tenant as its own single-item
                                // group. Two matching events therefore produce two rows.
                                searchResults.add(
                                    GroupedListItem(
                                        GroupedListItemType.ONLY_ITEM_IN_GROUP,
                                        event.tenant
                                    )
                                )
                            }
                            updateListUI()
                        } else {
                            // With no local match, the event code is verified against the server,
                            // following the same one-task-at-a-time rule as the organization
                            // lookup.
                            if ((verifyPreviewEventTask == null) || (verifyPreviewEventTask!!.status != AsyncTask.Status.RUNNING)) {
                                verifyPreviewEventTask =
                                    VerifyPreviewEventTask(WeakReference<Context>(this), code)
                                verifyPreviewEventTask!!.execute()
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception from the local lookup ends here with a no-match toast, and
                        // no server lookup is attempted.
                        Timber.w("More than one event was found matching preview code [$code]")
                        toast(R.string.EventCodeNoMatch)
                    }
                }
            } else {
                // A non-code term leaves the list hidden and only shows the no-results view.
                resultsAdapter.notifyDataSetChanged()
                binding.noResults.show()
            }
        }
    }

    /**
     * SelectedTenantDao.load uses the tenant ID as the key. An existing row is reactivated and
     * marked modified; otherwise a new active row is inserted. The account manager is then told of
     * the change, and OrgLoaderActivity is started with the tenant ID and the secondary-org flag.
     * finish() removes this screen from the back stack.
     */
    private fun addOrg(orgID: Long) {
        val selectedTenantDao = ESApp.instance.daoSession.selectedTenantDao
        var existingOrg = selectedTenantDao.load(orgID)
        if (existingOrg != null) {
            existingOrg.isActive = true
            existingOrg.isModified = true
            selectedTenantDao.update(existingOrg)
        } else {
            existingOrg = SelectedTenant(
                orgID,
                true,
                Date(),
                true,
                false
            )
            selectedTenantDao.insertOrReplace(existingOrg)
        }

        ESAccountManager.updateSelectedOrgs(this)
        val intent = Intent(this@OrgAddActivity, OrgLoaderActivity::class.java)
        intent.putExtra("TenantID", orgID)
        intent.putExtra("IsAddingSecondaryOrg", true)
        startActivity(intent)
        finish()
    }

    /**
     * Holds no data of its own. Position i maps straight to searchResults[i], so the list must not
     * change without a notify call.
     */
    private inner class ResultsAdapter : RecyclerView.Adapter<ResultHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.listitem_myorgs, parent, false)
            return ResultHolder(v)
        }

        override fun onBindViewHolder(holder: ResultHolder, position: Int) {
            val item = searchResults[position]
            holder.bindResult(item)
        }

        override fun getItemId(position: Int): Long {
            val item = searchResults[position]
            // A row with a null tenant reports -1 as its ID.
            return item.item?.id ?: -1
        }

        override fun getItemCount(): Int {
            return searchResults.size
        }
    }

    private inner class ResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.name)
        private val icon: RoundedImageView = itemView.findViewById(R.id.icon)
        /**
         * The icon dimension in pixels, rounded, is used to request an image no larger than the
         * view.
         */
        private val iconSize = resources.getDimension(R.dimen.myorgs_icon_size).roundToInt()
        private val backgroundTop: View = itemView.findViewById(R.id.backgroundTop)
        private val backgroundBottom: View = itemView.findViewById(R.id.backgroundBottom)
        private val divider: View = itemView.findViewById(R.id.divider)
        private val topPadding: View = itemView.findViewById(R.id.topPadding)

        private var item: GroupedListItem<Tenant?>? = null
        private var org: Tenant? = null

        init {
            // A row bound to a null tenant ignores taps. Any other tap adds that tenant and leaves
            // the screen.
            itemView.setOnClickListener {
                if (org == null) {
                    return@setOnClickListener
                } else {
                    addOrg(org!!.id)
                }
            }
        }

        fun bindResult(item: GroupedListItem<Tenant?>) {
            this.item = item
            org = item.item
            // A null tenant stops binding before the group backgrounds, icon or name are set.
            if (org == null) {
                return
            }

            Tools.setGroupedListItemViews(
                item.type,
                backgroundTop,
                backgroundBottom,
                divider,
                topPadding
            )

            val iconUrl = org!!.iconUrl
            // The literal string "null" is treated the same as a missing URL.
            if (!iconUrl.isNullOrBlank() && (iconUrl != "null")) {
                // mutateBackground lets RoundedImageView apply its rounding to the view background
                // as well as the image.
                icon.mutateBackground(true)
                icon.show()
                PicassoHttp.getInstance(this@OrgAddActivity)
                    ?.load(iconUrl.withMaxSize(iconSize))
                    ?.into(icon)
            } else {
                // makeInvisible is used rather than hide, so the name keeps its position whether
                // or not an icon is present.
                icon.makeInvisible()
            }

            name.showText(org!!.name)
        }
    }

    /**
     * Verifies an event preview code with the server behind a loading dialog. On the background
     * thread it stores any embedded organization along with a selection row for it, then returns
     * the parsed event. onPostExecute shows that event's tenant as the only result.
     */
    private inner class VerifyPreviewEventTask(
        ctx: WeakReference<Context>,
        previewCode: String
    ) : AsyncTask<Void, Void, Event?>() {
        private val ctxRef: WeakReference<Context> = ctx
        private val previewCode: String = previewCode

        override fun onPreExecute() {
            super.onPreExecute()

            // The fragment tag "LoadingDialogFragment" is how onPostExecute finds this dialog
            // again to dismiss it.
            val dialog = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoading))
            dialog.show(supportFragmentManager, "LoadingDialogFragment")
        }

        override fun doInBackground(vararg voids: Void): Event? {
            // If the context has been collected, or the device is offline, the task returns null,
            // and onPostExecute shows the failure toast.
            val ctx = ctxRef.get() ?: return null

            if (!ESApp.instance.isOnline()) {
                return null
            } else {
                try {
                    val response = NetworkDelegate.verifyPreviewEvent(ctx, previewCode)
                    if (!response.success) {
                        return null
                    } else {
                        // The cast expects String data. Anything else throws, is caught by the
                        // outer handler and becomes a null result.
                        val rawData = response.data as String
                        val eventData = JSONObject(rawData)
                        // The embedded organization is parsed with a null second argument. The
                        // tenant is inserted only if its ID is not stored yet, and a
                        // SelectedTenant row is inserted only if none exists for that tenant. A
                        // failure in this block is only logged, and event parsing still goes
                        // ahead.
                        if (eventData.has("organization")) {
                            try {
                                val organization = eventData.optJSONObject("organization")
                                if (organization == null) {
                                    Timber.e("Failed to parse embedded organization details")
                                    return null
                                } else {
                                    val org =
                                        ESApp.instance.parseOrganization(organization.toString(), null)
                                    if (org != null && org.id != null) {
                                        val daoSession = ESApp.instance.daoSession
                                        if (daoSession.tenantDao.load(org.id) == null) {
                                            daoSession.tenantDao.insert(org)
                                        }

                                        val selectedTenant =
                                            daoSession.selectedTenantDao.queryBuilder()
                                                .where(SelectedTenantDao.Properties.TenantId.eq(org.id))
                                                .unique()
                                        if (selectedTenant == null) {
                                            daoSession.selectedTenantDao.insert(
                                                SelectedTenant(
                                                    org.id,
                                                    true,
                                                    Date(),
                                                    true,
                                                    false
                                                )
                                            )
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                Timber.e(e, "Failed to parse embedded organization details")
                            }
                        }
                        // The event is parsed with organizationID from the payload. optLong yields
                        // 0 when that key is missing.
                        val event = ESApp.instance.parseAbbreviatedEvent(
                            eventData,
                            eventData.optLong("organizationID")
                        )
                        return event
                    }
                } catch (e: Exception) {
                    Timber.e(
                        e,
                        "Exception caught while attempting to parse preview event verification response"
                    )
                    return null
                }
            }
        }

        override fun onPostExecute(result: Event?) {
            super.onPostExecute(result)

            // If the context is gone, the dialog and results are left untouched.
            val ctx = ctxRef.get() ?: return

            val loadingDialog =
                supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            if ((loadingDialog != null) && (loadingDialog.getLifecycleActivity() != null)) {
                loadingDialog.dismiss()
            }

            // A verified event replaces every current result with its tenant as a single-item
            // group.
            if (result != null) {
                val resultOrg = result.tenant
                searchResults.clear()
                searchResults.add(
                    GroupedListItem(
                        GroupedListItemType.ONLY_ITEM_IN_GROUP,
                        resultOrg
                    )
                )
                updateListUI()
            } else {
                // On failure the no-results view and a long toast are shown, but the list itself
                // is left as it was.
                binding.noResults.show()
                ctx.toast(
                    R.string.ErrorUnableToLoadPreviewEvent,
                    Toast.LENGTH_LONG
                )
            }
        }
    }

    /**
     * Verifies an organization preview code with the server behind a loading dialog. The returned
     * tenant is tagged with the code, written back through the tenant DAO and shown as the only
     * result.
     */
    private inner class VerifyPreviewOrganizationContentTask(
        ctx: WeakReference<Context>,
        previewCode: String
    ) : AsyncTask<Void, Void, Tenant?>() {
        private val ctxRef: WeakReference<Context> = ctx
        private val previewCode: String = previewCode

        override fun onPreExecute() {
            super.onPreExecute()

            // Without a live context, no dialog is shown, and doInBackground then returns null
            // straight away.
            if (ctxRef.get() == null) {
                return
            }

            val dialog = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoading))
            dialog.show(supportFragmentManager, "LoadingDialogFragment")
        }

        override fun doInBackground(vararg voids: Void): Tenant? {
            val ctx = ctxRef.get() ?: return null

            // When offline, only a log line is written and control falls through to the null
            // return.
            if (!ESApp.instance.isOnline()) {
                Timber.v("Tried to add preview organization content but no internet connection was found")
            } else {
                try {
                    val response =
                        NetworkDelegate.verifyPreviewOrganizationContent(ctx, previewCode)
                    if (!response.success) {
                        return null
                    } else {
                        // The safe cast passes null to parseOrganization when the response data is
                        // not a String. The preview code is passed along with it.
                        return ESApp.instance.parseOrganization(
                            response.data as? String,
                            previewCode
                        )
                    }
                } catch (e: Exception) {
                    Timber.e(
                        e,
                        "Exception caught while attempting to parse preview org verification response"
                    )
                }
            }
            return null
        }

        override fun onPostExecute(result: Tenant?) {
            super.onPostExecute(result)

            val ctx = ctxRef.get() ?: return

            val loadingDialog =
                supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            if ((loadingDialog != null) && (loadingDialog.getLifecycleActivity() != null)) {
                loadingDialog.dismiss()
            }

            if (result != null) {
                // The code is set on the tenant and saved with an update call on the tenant DAO
                // before the tenant becomes the single result.
                result.previewCode = previewCode
                ESApp.instance.daoSession.tenantDao.update(result)
                searchResults.clear()
                searchResults.add(
                    GroupedListItem(
                        GroupedListItemType.ONLY_ITEM_IN_GROUP,
                        result
                    )
                )
                updateListUI()
            } else {
                // Failure uses the same toast string as the event lookup.
                binding.noResults.show()
                ctx.toast(
                    R.string.ErrorUnableToLoadPreviewEvent,
                    Toast.LENGTH_LONG
                )
            }
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's home arrow simply closes the screen, the same as the cancel button.
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
