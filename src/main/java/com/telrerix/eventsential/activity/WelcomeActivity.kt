/*
 * Runs the onboarding welcome screen, where the user finds an organization by keyword search over
 * locally stored events and tenants, or by an 8-character preview code checked locally and then on
 * the server. On resume, a signed-in profile is routed straight to an organization list or to the
 * single organization it can use. Every result path fills the shared searchResults list, which
 * ResultsAdapter and ResultHolder render as one card per organization with up to two events.
 * enterSearchMode and exitSearchMode swap the layout between the welcome view and the results
 * view. A broadcast receiver that is registered only while the screen is resumed makes
 * checkInstallReferrer open an organization named in the stored install referrer.
 */
package com.telrerix.eventsential.activity

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.databinding.ActivityOnboardingWelcomeBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.TenantDao
import com.telrerix.eventsential.layout.SimpleLayoutTransition
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.ProductBranding
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools

import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLDecoder
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Formatter
import java.util.Locale
import java.util.StringTokenizer

import kotlin.math.roundToInt

import org.greenrobot.greendao.query.WhereCondition
import org.json.JSONObject

import timber.log.Timber

/**
 * Holds the search mode flag, the two preview lookup tasks and the result list that the inner
 * adapter, holder and tasks all read or replace.
 */
class WelcomeActivity : BaseActivity() {
    private lateinit var binding: ActivityOnboardingWelcomeBinding
    /**
     * Set by enterSearchMode and cleared by exitSearchMode; onBackPressed and onResume read it to
     * decide between leaving search and hiding the login area.
     */
    private var inSearchMode: Boolean = false
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so every register
     * has a matching unregister.
     */
    private lateinit var installReferrerReceiver: InstallReferrerReceiver
    /**
     * The event and org task fields are kept so tryPreviewCode starts a new lookup only when the
     * previous one is not RUNNING.
     */
    private var verifyPreviewEventTask: VerifyPreviewEventTask? = null
    private var verifyPreviewOrgTask: VerifyPreviewOrganizationContentTask? = null

    /**
     * The only backing list for ResultsAdapter. Each entry is one organization with zero, one or
     * two events.
     */
    private val searchResults = ArrayList<SearchResult>()
    private val resultsAdapter = ResultsAdapter()
    /**
     * formatter writes into formatterSb, so ResultHolder resets the builder with setLength(0)
     * before each date string; otherwise the previous row's text would stay in front.
     */
    private val formatterSb: StringBuilder = StringBuilder()
    private val formatter: Formatter = Formatter(formatterSb)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.binding = ActivityOnboardingWelcomeBinding.inflate(this.layoutInflater)
        setContentView(binding.root)

        setUpStatusBar(ContextCompat.getColor(this, R.color.MaterialBackgroundColor))

        installReferrerReceiver = InstallReferrerReceiver()

        // Handles the search action, the Enter key, or an action that arrives with no KeyEvent. A
        // blank box still consumes the action but does nothing.
        binding.search.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event == null ||
                event.keyCode == KeyEvent.KEYCODE_ENTER) {
                if (!binding.search.text.isNullOrBlank()) {
                    val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(binding.search.windowToken, 0)
                    binding.noResults.hide()
                    performSearch(binding.search.text.toString())
                }
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // Only onTextChanged acts: emptying the box hides the list and clears searchResults.
        // exitSearchMode relies on this when it clears the text.
        binding.search.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isBlank()) {
                    binding.results.hide()
                    searchResults.clear()
                    resultsAdapter.notifyDataSetChanged()
                }
            }

            override fun afterTextChanged(s: Editable) { /* Nothing */ }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { /* Nothing */ }
        })

        // The list is wired to the single adapter instance, whose data is searchResults.
        binding.results.layoutManager = LinearLayoutManager(this)
        binding.results.adapter = resultsAdapter
        binding.results.itemAnimator = DefaultItemAnimator()

        // A tap enters search mode only once. performSearch also enters it, so submitting without
        // a tap still switches the layout.
        binding.search.setOnClickListener {
            if (!inSearchMode) {
                enterSearchMode()
            }
        }

        binding.search.setBackgroundResource(ProductBranding.getSearchBoxBackgroundResId())

        // The login button takes the dark branding color as its tint, and its click opens the
        // magic-link login with the AccountLogin action.
        ViewCompat.setBackgroundTintList(binding.login,
            ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this)))
        binding.login.setOnClickListener {
            val intent = Intent(this, AccountLoginMagicLinkActivity::class.java)
            intent.putExtra("AccountAction", "AccountLogin")
            startActivity(intent)
        }

        // Delay appearing animations in the transition container
        val layoutTransition = SimpleLayoutTransition()
        // Views added to the container fade in 500 ms after the change starts instead of at once.
        layoutTransition.setStartDelay(LayoutTransition.APPEARING, 500)
        binding.transitionContainer.layoutTransition = layoutTransition
    }

    override fun onResume() {
        super.onResume()

        // The receiver listens only while resumed. Any broadcast with this action triggers
        // checkInstallReferrer, whatever extras it carries.
        val filter = IntentFilter("RD_Palermo_InstallReferrerUpdated")
        registerReceiver(installReferrerReceiver, filter)

        // Returning to this screen clears any event chosen earlier.
        ESApp.instance.selectedEvent = null

        // With a profile, the screen counts active tenants among the active selections. More than
        // one opens MyOrgsActivity without a close option, exactly one opens OrgLoaderActivity,
        // and zero hides the login area. For example, two active selections whose tenants are both
        // active give a count of 2, so the list screen opens and this one finishes.
        if (ESAccountManager.getMyProfile(this) != null) {
            // Requiring both isNotNull and eq(true) keeps rows with a null IsActive out of the
            // selection set.
            val myOrgs = ESApp.instance.daoSession.selectedTenantDao.queryBuilder()
                .where(SelectedTenantDao.Properties.IsActive.isNotNull,
                    SelectedTenantDao.Properties.IsActive.eq(true))
                .list()

            val myOrgIds = HashSet<Long>()
            for (selectedOrg in myOrgs) {
                myOrgIds.add(selectedOrg.tenantId)
            }

            // Only tenants that are active themselves and present in the selected set are counted,
            // so a selection pointing to an inactive or missing tenant adds nothing.
            val tenantCount = ESApp.instance.daoSession.tenantDao.queryBuilder()
                .where(TenantDao.Properties.IsActive.isNotNull,
                    TenantDao.Properties.IsActive.eq(true),
                    TenantDao.Properties.Id.`in`(myOrgIds))
                .count()

            if (tenantCount > 1) {
                val intent = Intent(this, MyOrgsActivity::class.java)
                intent.putExtra("AllowClose", false)
                startActivity(intent)
                finish()
            } else if (tenantCount == 1L) {
                // Load the only org they have access
                val selectedOrg = myOrgs.firstOrNull {
                    ESApp.instance.daoSession.tenantDao.load(it.tenantId)?.isActive == true
                }

                // myOrgs can hold selections whose tenants are inactive, so firstOrNull checks
                // each tenant row and takes the first active one. If none matches, no activity
                // starts and the screen stays.
                if (selectedOrg != null) {
                    val orgId = selectedOrg.tenantId
                    val tenant = ESApp.instance.daoSession.tenantDao.load(orgId)
                    if (tenant != null) {
                        val intent = Intent(this, OrgLoaderActivity::class.java)
                        intent.putExtra("TenantID", orgId)
                        intent.putExtra("ContextTenantID", orgId)
                        startActivity(intent)
                        finish()
                    }
                }
            } else {
                // This account doesn't have access to any orgs
                binding.loginContainer.makeInvisible()
            }
        } else if (inSearchMode) {
            // Without a profile, search mode keeps the login area hidden. Otherwise it is shown
            // only when not logged in, and left unchanged when logged in.
            binding.loginContainer.makeInvisible()
        } else if (!ESAccountManager.isLoggedIn(this)) {
            binding.loginContainer.show()
        }
    }

    /**
     * Unregisters before super, mirroring the registration in onResume.
     */
    override fun onPause() {
        unregisterReceiver(installReferrerReceiver)
        super.onPause()
    }

    /**
     * Splits the term on whitespace, lowercases each token, and keeps tokens of three or more
     * characters. Each kept token becomes a LIKE condition on name and on search keywords.
     * Matching events and tenants are merged into organization entries. For "jazz at park" the
     * token "at" is dropped, giving four event conditions joined by OR.
     */
    private fun performSearch(searchTerm: String) {
        // Both loops walk the same tokens with the same length rule, so this flag ends up the same
        // whichever loop sets it.
        var validTerms = false
        if (!inSearchMode) {
            enterSearchMode()
        }

        // This is the current time minus 24 hours, not midnight, so an event that ended 23 hours
        // ago still counts as current.
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -1)
        val startOfToday: Date = cal.time

        val eventDb = ESApp.instance.daoSession.eventDao
        val eventList: List<Event>

        val eventQb = eventDb.queryBuilder()
        val conditions = ArrayList<WhereCondition>()
        val st = StringTokenizer(searchTerm)
        while (st.hasMoreTokens()) {
            var keyword: String? = st.nextToken()
            // Lowercasing with a fixed English locale keeps case mapping the same on devices with
            // other default locales.
            keyword = keyword?.lowercase(Locale.ENGLISH)
            if (keyword != null && keyword.length >= 3) {
                conditions.add(EventDao.Properties.Name.like("%$keyword%"))
                conditions.add(EventDao.Properties.SearchKeywords.like("%$keyword%"))
                validTerms = true
            }
        }

        val eventConditionArray: Array<WhereCondition> = conditions.toTypedArray()

        // These three conditions are ANDed with the OR group added below, so only active,
        // non-preview, not yet ended events can match a keyword.
        eventQb.where(
            EventDao.Properties.IsActive.eq(true),
            EventDao.Properties.IsPreview.eq(false),
            EventDao.Properties.EndDate.gt(startOfToday)
        )

        // whereOr takes two fixed conditions plus a vararg, so one condition uses where and three
        // or more pass the rest as the vararg. With zero no keyword filter is added, but the
        // validTerms check later returns before any result is shown.
        if (eventConditionArray.size == 1) {
            eventQb.where(eventConditionArray[0])
        } else if (eventConditionArray.size == 2) {
            eventQb.whereOr(eventConditionArray[0], eventConditionArray[1])
        } else if (eventConditionArray.size > 2) {
            eventQb.whereOr(eventConditionArray[0], eventConditionArray[1],
                *Arrays.copyOfRange(eventConditionArray, 2, eventConditionArray.size))
        }
        // Events come ordered by start date, then name, so the two events kept per organization
        // are its earliest ones.
        eventQb.orderAsc(EventDao.Properties.StartDate, EventDao.Properties.Name)
        eventList = eventQb.list()
        // Collects each owning tenant id once, in order of first appearance. Events without a
        // tenant id are skipped.
        val tenantIds = ArrayList<Long>()
        for (matchingEvent in eventList) {
            val matchingEventTenantId = matchingEvent.tenantId
            if (matchingEventTenantId != null && !tenantIds.contains(matchingEventTenantId)) {
                tenantIds.add(matchingEventTenantId)
            }
        }

        val tenantQb = ESApp.instance.daoSession.tenantDao.queryBuilder()

        // The reused list now starts with the tenant id condition. A tenant matches if it owns a
        // matching event or its name or keywords match. With one valid keyword this gives three
        // conditions. With none, only the id condition remains and uses where.
        conditions.clear()
        conditions.add(TenantDao.Properties.Id.`in`(tenantIds))
        val searchTokens = StringTokenizer(searchTerm)
        while (searchTokens.hasMoreTokens()) {
            var keyword = searchTokens.nextToken()
            keyword = keyword.lowercase(Locale.ENGLISH)
            if (keyword.length >= 3) {
                conditions.add(TenantDao.Properties.Name.like("%$keyword%"))
                conditions.add(TenantDao.Properties.SearchKeywords.like("%$keyword%"))
                validTerms = true
            }
        }
        val tenantConditionArray: Array<WhereCondition> = conditions.toTypedArray()

        if (tenantConditionArray.size == 1) {
            tenantQb.where(tenantConditionArray[0])
        } else if (tenantConditionArray.size == 2) {
            tenantQb.whereOr(tenantConditionArray[0], tenantConditionArray[1])
        } else if (tenantConditionArray.size > 2) {
            tenantQb.whereOr(tenantConditionArray[0], tenantConditionArray[1],
                *Arrays.copyOfRange(tenantConditionArray, 2, tenantConditionArray.size))
        }
        // Sorted by name descending on purpose: the loop below inserts each organization without
        // events at index 0, which reverses the order. Tenants Zeta then Alpha are inserted as
        // Zeta, then Alpha before it, giving Alpha, Zeta at the top.
        tenantQb.where(TenantDao.Properties.IsActive.eq(true), TenantDao.Properties.IsPreview.eq(false))
        tenantQb.orderDesc(TenantDao.Properties.Name)

        val matchingTenants = tenantQb.list()
        // Map matching tenants by ID for lookups.
        val tenantMap = matchingTenants.associateBy { it.id }

        // This check runs after both queries. Short terms show the toast with [n] replaced by 3
        // and leave the previous results on screen.
        if (!validTerms) {
            toast(this.getString(R.string.ErrorSearchTermTooShort)
                .replace("[n]", "3"))

            return
        }


        searchResults.clear()

        for (event in eventList) {

            // Looks for an existing entry for the same organization. Each entry keeps at most two
            // events, and any further matches for that organization are dropped.
            val result = searchResults.firstOrNull { it.orgId == event.tenantId }

            if (result != null) {
                if (result.events.size < 2) {
                    result.addEvent(event)
                }
            } else {
                val tenant = tenantMap[event.tenantId]

                // An event whose tenant did not match the tenant query, such as an inactive or
                // preview tenant, is logged and skipped.
                if (tenant == null) {
                    Timber.e("Failed to locate tenant ${event.tenantId} for event ${event.id}")
                    continue
                }

                searchResults.add(SearchResult(tenant.id, tenant.name, tenant.iconUrl, event))
            }
        }

        // Organizations that matched only by name or keywords have no events and are placed before
        // those with events.
        for (tenant in matchingTenants) {
            val tenantExists = searchResults.any { it.orgId == tenant.id }
            if (!tenantExists) {
                searchResults.add(0, SearchResult(tenant.id, tenant.name, tenant.iconUrl))
            }
        }

        resultsAdapter.notifyDataSetChanged()

        binding.results.show()

        // When nothing matched, the whole raw term, spaces included, is retried as a preview code.
        if (searchResults.isEmpty()) {
            tryPreviewCode(searchTerm)
        } else {
            binding.results.scrollToPosition(0)
            binding.noResults.hide()
        }
    }

    /**
     * Moves the search bar to the top by swapping its RelativeLayout rules. The params are set
     * again so the new rules take effect.
     */
    private fun enterSearchMode() {
        inSearchMode = true
        binding.welcomeContainer.hide()
        binding.loginContainer.makeInvisible()

        // Move search bar to top
        val lp = binding.search.layoutParams as RelativeLayout.LayoutParams
        lp.removeRule(RelativeLayout.BELOW)
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        binding.search.layoutParams = lp
    }

    private fun exitSearchMode() {
        // Clearing the text fires the TextWatcher, which also empties searchResults and refreshes
        // the adapter.
        binding.search.text.clear()
        inSearchMode = false
        binding.results.hide()
        binding.noResults.hide()

        binding.welcomeContainer.show()

        if (!ESAccountManager.isLoggedIn(this)) {
            binding.loginContainer.show()
        }

        // Move search bar back to default position below the welcome container
        val lp = binding.search.layoutParams as RelativeLayout.LayoutParams
        lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
        // Restores the bar below welcomeContainer, reversing the rule swap in enterSearchMode.
        lp.addRule(RelativeLayout.BELOW, R.id.welcomeContainer)
        binding.search.layoutParams = lp
    }

    /**
     * Called from a result card click and from the install referrer. An id with no stored tenant
     * is only logged. Otherwise OnboardingConfirmActivity opens with TenantID.
     */
    private fun openOrg(orgId: Long) {
        val org = ESApp.instance.daoSession.tenantDao.load(orgId)

        if (org == null) {
            Timber.e("Unable to locate organization record")
            return
        }

        val intent = Intent(this@WelcomeActivity, OnboardingConfirmActivity::class.java)
        intent.putExtra("TenantID", orgId)
        startActivity(intent)
    }

    /**
     * Only terms of exactly 8 characters are treated as codes. One starting with "9" goes to the
     * remote organization check. Any other is first matched against stored event preview codes and
     * sent to the remote event check only if none match. Every other length shows the no-results
     * view.
     */
    private fun tryPreviewCode(previewCode: String) {
        if (previewCode.isBlank()) {
            return
        }

        when (previewCode.length) {
            8 -> {
                Timber.v("Performing lookup for preview code $previewCode")

                // Event preview code is 8 characters.  This is a preview org or event.
                if (previewCode.startsWith("9")) {
                    // this is a preview org code
                    if (verifyPreviewOrgTask?.status != AsyncTask.Status.RUNNING) {
                        verifyPreviewOrgTask = VerifyPreviewOrganizationContentTask(WeakReference(this@WelcomeActivity), previewCode)
                        verifyPreviewOrgTask?.execute()
                    }

                    return
                }

                // Any exception from the query or from building results lands in the catch, which
                // logs and shows the no-match toast.
                try {
                    val matchingEvents = ESApp.instance.daoSession.eventDao.queryBuilder()
                        .where(EventDao.Properties.PreviewCode.isNotNull,
                            EventDao.Properties.PreviewCode.eq(previewCode)).list()

                    if (matchingEvents.isNotEmpty()) {

                        // Each locally matched event becomes its own entry carrying that single
                        // event, even when several share an organization.
                        val results = ArrayList<SearchResult>()

                        for (matchingEvent in matchingEvents) {
                            val matchingTenant: Tenant? = matchingEvent.tenant

                            val result = SearchResult(matchingTenant?.id!!,
                                matchingTenant.name, matchingTenant.iconUrl, matchingEvent)

                            results.add(result)
                        }

                        showSearchResults(results)

                        return
                    } else if (verifyPreviewEventTask?.status != AsyncTask.Status.RUNNING) {
                        verifyPreviewEventTask = VerifyPreviewEventTask(WeakReference(this@WelcomeActivity), previewCode)
                        verifyPreviewEventTask?.execute()
                    }
                } catch (e: Exception) {
                    Timber.w("More than one event was found matching preview code [$previewCode]")
                    toast(R.string.EventCodeNoMatch)
                }
            }
            else -> {
                binding.noResults.show()
            }
        }
    }



    /**
     * Shows a loading dialog, asks the server to verify the event code, stores any embedded
     * organization, and shows that organization as the only result. Being inner, it uses the
     * activity's fragment manager and binding directly. ctxRef supplies the context for the
     * network call and the error toast.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class VerifyPreviewEventTask(private val ctxRef: WeakReference<Context>, private val previewCode: String) :
        AsyncTask<Void, Void, Event?>() {
        override fun onPreExecute() {
            super.onPreExecute()

            LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoading)).show(
                supportFragmentManager, "LoadingDialogFragment")
        }

        /**
         * Returns null with no network or no context. onPostExecute treats that like any other
         * failure.
         */
        override fun doInBackground(vararg voids: Void?): Event? {
            val ctx: Context = ctxRef.get() ?: return null

            if (!ESApp.instance.isOnline) {
                return null
            }

            try {
                val response = NetworkDelegate.verifyPreviewEvent(ctx, previewCode)
                if (response.success) {
                    val json: String = response.data as String
                    val jsonObject = JSONObject(json)

                    // The nested try lets a failure to parse the organization be logged while the
                    // event is still parsed. Only a missing organization object returns null
                    // early.
                    if (jsonObject.has("organization")) {
                        // Store the embedded organization and select it if it isn't already.
                        try {
                            val o = jsonObject.optJSONObject("organization")

                            if (o != null) {
                                val org = ESApp.instance.parseOrganization(o.toString(), null)

                                if (org != null && org.id != null) {
                                    // The tenant is inserted only when no row with its id exists,
                                    // so a stored tenant is not overwritten here.
                                    val existingTenant = ESApp.instance.daoSession.tenantDao.load(org.id)
                                    if (existingTenant == null) {
                                        ESApp.instance.daoSession.tenantDao.insert(org)
                                    }

                                    val isSelectedOrg = ESApp.instance.daoSession.selectedTenantDao.queryBuilder()
                                        .where(SelectedTenantDao.Properties.TenantId.eq(org.id))
                                        .unique()

                                    // A selection row is added only when none exists for this
                                    // tenant id, so repeating a lookup creates no duplicate.
                                    if (isSelectedOrg == null) {
                                        val selectedTenant = SelectedTenant(org.id,
                                            true, Date(), true, false)
                                        ESApp.instance.daoSession.selectedTenantDao.insert(selectedTenant)
                                    }
                                }
                            } else {
                                Timber.e("Failed to parse embedded organization details")
                                return null
                            }
                        } catch (e: Exception) {
                            Timber.e(e, "Failed to parse embedded organization details")
                        }
                    }

                    // The event's tenant id comes from organizationID. optLong gives 0 when that
                    // key is absent.
                    return ESApp.instance.parseAbbreviatedEvent(jsonObject, jsonObject.optLong("organizationID"))
                }
                return null
            } catch (e: Exception) {
                Timber.e(e, "Exception caught while attempting to parse preview event verification response")
                return null
            }
        }

        override fun onPostExecute(event: Event?) {
            super.onPostExecute(event)

            val ctx: Context = ctxRef.get() ?: return

            // The dialog is found by the tag it was shown under and dismissed only while still
            // attached to an activity.
            val frag = supportFragmentManager.findFragmentByTag("LoadingDialogFragment")
            if (frag is LoadingDialogFragment) {
                if (frag.lifecycleActivity != null) {
                    frag.dismiss()
                }
            }

            // Success shows the event's organization as an entry with no events. An event whose
            // tenant relation cannot be resolved falls to the error path.
            val org: Tenant? = event?.tenant
            if (org != null) {
                val matches = ArrayList<SearchResult>()
                val match = SearchResult(org.id, org.name, org.iconUrl)
                matches.add(match)

                showSearchResults(matches)
            } else {
                binding.noResults.show()
                ctx.toast(R.string.ErrorUnableToLoadPreviewEvent, Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Verifies an organization preview code on the server and parses the reply into a Tenant,
     * passing the code along. If the context is already gone, no loading dialog is shown.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class VerifyPreviewOrganizationContentTask(private val ctxRef: WeakReference<Context>,
        private val previewCode: String) :
        AsyncTask<Void, Void, Tenant>() {
        override fun onPreExecute() {
            super.onPreExecute()

            ctxRef.get() ?: return

            LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoading)).show(
                supportFragmentManager, "LoadingDialogFragment")
        }

        override fun doInBackground(vararg voids: Void?): Tenant? {
            var org: Tenant? = null

            val ctx: Context = ctxRef.get() ?: return null

            if (!ESApp.instance.isOnline) {
                Timber.v("Tried to add preview organization content but no internet connection was found")
                return null
            }

            try {
                val response = NetworkDelegate.verifyPreviewOrganizationContent(ctx, previewCode)
                if (response.success) {
                    org = ESApp.instance.parseOrganization(response.data as? String, previewCode)
                }
            } catch (e: Exception) {
                Timber.e(e, "Exception caught while attempting to parse preview org verification response")
                return null
            }
            return org
        }

        override fun onPostExecute(org: Tenant?) {
            super.onPostExecute(org)

            val ctx: Context = ctxRef.get() ?: return

            val frag = supportFragmentManager.findFragmentByTag("LoadingDialogFragment")
            if (frag is LoadingDialogFragment) {
                if (frag.lifecycleActivity != null) {
                    frag.dismiss()
                }
            }

            // The preview code is stamped on the tenant and saved with update before it is shown
            // as the single result.
            if (org != null) {
                org.previewCode = previewCode
                ESApp.instance.daoSession.tenantDao.update(org)

                val results = ArrayList<SearchResult>()
                val result = SearchResult(org.id, org.name, org.iconUrl)
                results.add(result)
                showSearchResults(results)
            } else {
                binding.noResults.show()
                ctx.toast(R.string.ErrorUnableToLoadPreviewEvent, Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Replaces the whole list with the given results and refreshes the adapter. An empty list
     * shows the no-results view. A non-empty one scrolls to the top.
     */
    private fun showSearchResults(results: List<SearchResult>) {
        searchResults.clear()
        searchResults.addAll(results)

        resultsAdapter.notifyDataSetChanged()
        binding.results.show()

        if (searchResults.isEmpty()) {
            binding.noResults.show()
        } else {
            binding.results.scrollToPosition(0)
        }
    }

    /**
     * Binds one organization card with up to two event rows. Logo sizes are read from dimensions
     * once per holder, rounded to pixels, and passed to withMaxSize.
     */
    @Suppress("SENSELESS_COMPARISON")
    private inner class ResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var result: SearchResult? = null

        private val card: FrameLayout = itemView.findViewById(R.id.card)
        private val orgName: TextView = itemView.findViewById(R.id.orgName)
        private val eventTitle1: TextView = itemView.findViewById(R.id.eventTitle1)
        private val eventTitle2: TextView = itemView.findViewById(R.id.eventTitle2)
        private val eventDateAndLocation1: TextView = itemView.findViewById(R.id.eventDateAndLocation1)
        private val eventDateAndLocation2: TextView = itemView.findViewById(R.id.eventDateAndLocation2)
        private val eventContainer1: LinearLayout = itemView.findViewById(R.id.eventContainer1)
        private val eventContainer2: LinearLayout = itemView.findViewById(R.id.eventContainer2)
        private val eventLogo1: ImageView = itemView.findViewById(R.id.eventLogo1)
        private val eventLogo2: ImageView = itemView.findViewById(R.id.eventLogo2)
        private val status1: ImageView = itemView.findViewById(R.id.status1)
        private val status2: ImageView = itemView.findViewById(R.id.status2)
        private val orgLogo: RoundedImageView = itemView.findViewById(R.id.orgLogo)
        private val orgLogoOutline: ImageView = itemView.findViewById(R.id.orgLogoOutline)
        private val divider1: View = itemView.findViewById(R.id.divider1)
        private val divider2: View = itemView.findViewById(R.id.divider2)
        private val orgLogoSize: Int = resources.getDimension(R.dimen.event_search_org_logo_size).roundToInt()
        private val eventLogoWidth: Int = resources.getDimension(R.dimen.event_search_event_logo_width).roundToInt()
        private val eventLogoHeight: Int = resources.getDimension(R.dimen.event_search_event_logo_height).roundToInt()

        /**
         * The click listener captures newResult, so a recycled holder opens the organization it
         * currently shows.
         */
        fun bindResult(newResult: SearchResult) {
            result = newResult

            card.setOnClickListener { openOrg(newResult.orgId) }

            // The literal text "null" is treated like a missing URL, and the logo and its outline
            // are hidden.
            if (!newResult.orgIconUrl.isNullOrBlank() && newResult.orgIconUrl != "null") {
                orgLogo.mutateBackground(true)
                orgLogo.setBackgroundColor(Color.WHITE)

                orgLogo.show()
                orgLogoOutline.show()
                PicassoHttp.getInstance(this@WelcomeActivity)
                    ?.load(newResult.orgIconUrl?.withMaxSize(orgLogoSize))
                    ?.into(orgLogo)
            } else {
                orgLogo.hide()
                orgLogoOutline.hide()
            }

            orgName.text = newResult.orgName

            // Event #1
            if (newResult.events.isNotEmpty()) {
                val event: Event = newResult.getEvent(0)

                if (!event.logoUrl.isNullOrBlank() && event.logoUrl != "null") {
                    eventLogo1.show()
                    PicassoHttp.getInstance(applicationContext)
                        ?.load(event.logoUrl.withMaxSize(eventLogoWidth, eventLogoHeight))
                        ?.into(eventLogo1)
                } else {
                    eventLogo1.hide()
                }

                eventTitle1.text = event.name

                // Resets the shared builder so this date string does not include text from an
                // earlier row.
                formatterSb.setLength(0)
                eventDateAndLocation1.text = Tools.fromHtml(
                    Tools.generateDateAndLocationStringForEvent(applicationContext, formatter, event))

                // Status icon priority is selected, then selected in the API, then protected by
                // non-empty authentication; only the first true case shows.
                if (event.isSelected == true) {
                    status1.setImageResource(R.drawable.event_icon_selected)
                    status1.show()
                } else if (event.isSelectedInApi == true) {
                    status1.setImageResource(R.drawable.event_icon_download)
                    status1.show()
                } else if (!event.authentication.isNullOrBlank() && event.authentication != "null") {
                    status1.setImageResource(R.drawable.event_icon_protected)
                    status1.show()
                } else {
                    status1.hide()
                }

                eventContainer1.show()
                divider1.show()
            } else {
                eventContainer1.hide()
                divider1.hide()
            }

            // Event #2
            if (newResult.events.size > 1) {
                val event: Event = newResult.getEvent(1)

                if (!event.logoUrl.isNullOrBlank() && event.logoUrl != "null") {
                    eventLogo2.show()
                    PicassoHttp.getInstance(this@WelcomeActivity)
                        ?.load(event.logoUrl.withMaxSize(eventLogoWidth, eventLogoHeight))
                        ?.into(eventLogo2)
                } else {
                    eventLogo2.hide()
                }

                eventTitle2.text = event.name

                formatterSb.setLength(0)
                eventDateAndLocation2.text = Tools.fromHtml(
                    Tools.generateDateAndLocationStringForEvent(this@WelcomeActivity, formatter, event))

                if (event.isSelected == true) {
                    status2.setImageResource(R.drawable.event_icon_selected)
                    status2.show()
                } else if (event.isSelectedInApi == true) {
                    status2.setImageResource(R.drawable.event_icon_download)
                    status2.show()
                } else if (!event.authentication.isNullOrBlank() && event.authentication != "null") {
                    status2.setImageResource(R.drawable.event_icon_protected)
                    status2.show()
                } else {
                    status2.hide()
                }

                eventContainer2.show()
                divider2.show()
            } else {
                eventContainer2.hide()
                divider2.hide()
            }
        }
    }

    /**
     * Inflates a card per organization and binds searchResults by position. Item ids are
     * organization ids.
     */
    private inner class ResultsAdapter : RecyclerView.Adapter<ResultHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.listitem_eventsearch, parent, false)
            return ResultHolder(view)
        }

        override fun onBindViewHolder(holder: ResultHolder, position: Int) {
            holder.bindResult(searchResults[position])
        }

        override fun getItemCount(): Int {
            return searchResults.size
        }

        override fun getItemId(position: Int): Long {
            return searchResults[position].orgId
        }
    }

    /**
     * Reads the stored install referrer and fully URL-decodes it when the separators are still
     * encoded. It then splits on '&' and opens the organization from each utm_content=org_ token.
     * For "utm_source=x&utm_content=org_42" it clears the stored referrer and opens organization
     * 42.
     */
    private fun checkInstallReferrer() {
        Timber.v("Checking install referrer...")

        val referrer: String? = SettingsManager.getInstallReferrer(this)

        if (!referrer.isNullOrBlank()) {
            Timber.v("Install referrer: $referrer")

            // Decode the referrer when its separators are still URL-encoded.
            val actual = if (referrer.contains("%26utm")) {
                try {
                    URLDecoder.decode(referrer, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    Timber.e(e, "Unsupported encoding")
                    referrer
                }
            } else referrer

            actual.split('&')
                 // Rule to drop empty tail strings (but keep interior ones)
                .dropLastWhile { it.isEmpty() }
                .forEach { token ->
                    // Only org ID tokens are handled
                    if (token.startsWith("utm_content=org_")) {
                        val orgIdStr = token.replace("utm_content=org_", "")

                        try {
                            // A token that is not a number throws here, so the referrer is not
                            // cleared and the organization is not opened.
                            val orgId = orgIdStr.toLong()

                            Timber.d("Selecting organization ID from install referrer: $orgId")

                            SettingsManager.clearInstallReferrer(this)
                            openOrg(orgId)
                        } catch (e: Exception) {
                            Timber.e(e, "Failed to parse organization ID from install referrer")
                        }
                    }
                }
        }
    }

    override fun onBackPressed() {
        // In search mode, back leaves search instead of closing the screen.
        if (inSearchMode) {
            exitSearchMode()
        } else {
            super.onBackPressed()
        }
    }


    /**
     * One organization row: id, name, optional icon URL and the events shown under it. The first
     * constructor gives an organization-only entry, the second starts with one event.
     */
    inner class SearchResult {
        val orgId: Long
        val orgName: String
        val orgIconUrl: String?
        val events: ArrayList<Event> = ArrayList()

        constructor(orgId: Long, orgName: String, orgIconUrl: String?) {
            this.orgId = orgId
            this.orgName = orgName
            this.orgIconUrl = orgIconUrl
        }

        constructor(orgId: Long, orgName: String, orgIconUrl: String?, event: Event) {
            this.orgId = orgId
            this.orgName = orgName
            this.orgIconUrl = orgIconUrl
            this.events.add(event)
        }

        fun addEvent(event: Event) {
            events.add(event)
        }

        /**
         * Throws for an index past the list. ResultHolder checks the size before asking for index
         * 0 or 1.
         */
        fun getEvent(index: Int): Event {
            return events[index]
        }
    }

    /**
     * Inner so it can call checkInstallReferrer on this activity. The intent's contents are not
     * read.
     */
    inner class InstallReferrerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkInstallReferrer()
        }
    }
}
