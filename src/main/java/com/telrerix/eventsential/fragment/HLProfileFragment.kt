/*
 * Shows one contact's member profile. onResume first finds an access key, then fetches the profile
 * JSON in the background, parses it into an HLPerson and fills the layout from it. The key comes
 * from the stored auth token first, then from a per-provider cache, and only then from
 * GetCommunityDetailsTask, which caches the key it gets and chains into GetProfileTask.
 * GetProfileTask's onPostExecute runs parsePersonJson, which sets the person field, and then
 * setUpView, which reads it. Both tasks show a loading dialog under one shared tag, and onPause
 * cancels the tasks and dismisses that dialog.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.HLLoginActivity
import com.telrerix.eventsential.api.HLNetworkDelegate
import com.telrerix.eventsential.api.HLUserDataManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.FragmentHlProfileBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.model.HLPerson
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

import java.lang.ref.WeakReference
import java.text.DateFormatSymbols

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * Expects the ContactKey and Provider strings in its arguments; without a Provider, onResume
 * returns before loading anything.
 */
class HLProfileFragment : BaseFragment() {
    private var _binding: FragmentHlProfileBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; reading it outside that window throws
     * because of the non-null assertion.
     */
    private val binding get() = _binding!!
    private var contactKey: String? = null
    private var provider: String? = null
    /**
     * Kept across resumes and filled from the auth token, the cache or the details task;
     * getProfile reads it when it builds a task.
     */
    private var iamKey: String? = null
    /**
     * Refreshed on every resume and read only at the end of setUpView to decide whether the login
     * prompt shows.
     */
    private var isLoggedIn = false
    private var person: HLPerson? = null
    /**
     * Set when the login screen is opened and cleared at the end of setUpView, so the next resume
     * after a login refetches the profile once.
     */
    private var refreshProfile = false
    private var getCommunityDetailsTask: GetCommunityDetailsTask? = null
    private var getProfileTask: GetProfileTask? = null
    private var photoSize = -1
    /**
     * Stays -1 until onResume reads the dimension; it is passed to the avatar as the initials text
     * size.
     */
    private var initialsTextSize = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        arguments?.let {
            // Arguments are read once here; changing them later has no effect on this instance.
            contactKey = it.getString("ContactKey")
            provider = it.getString("Provider")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentHlProfileBinding.inflate(inflater, container, false)
        binding.loginPrompt.setOnClickListener {
            // Tapping the prompt opens the login screen, and the profile is reloaded when this
            // fragment resumes.
            promptForHLCommunityLogin()
        }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        val ctx = lifecycleActivity ?: return
        val provider = provider ?: return
        // Login state is re-read on each resume because the user may have just come back from the
        // login screen.
        isLoggedIn = HLUserDataManager.getCredentials(ctx, provider).isValid
        photoSize = resources.getDimension(R.dimen.detail_photo_size).toInt()
        initialsTextSize = resources.getDimension(R.dimen.detail_initials_text_size).toInt()
        val authToken = HLUserDataManager.getAuthToken(ctx, provider)
        // The key is only overwritten when the token holds a non-blank one, so a key found earlier
        // in the cache or by the details task survives a resume without a token.
        if (!authToken?.iamKey.isNullOrBlank()) iamKey = authToken?.iamKey

        // With no key, getCommunityDetails resolves one and then loads the profile. With a key,
        // the profile is refetched only when nothing is loaded yet or a login was started, so
        // returning from other screens keeps the profile already shown.
        if (iamKey.isNullOrBlank()) {
            getCommunityDetails()
        } else if (person == null || refreshProfile) {
            getProfile()
        }
    }

    override fun onPause() {
        // Tasks are cancelled before the fragment pauses, so their UI callbacks do not run against
        // a paused fragment.
        cancelTasks()
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing the binding here is why every later binding access must happen while the view
        // exists.
        _binding = null
    }

    private fun getCommunityDetails() {
        lifecycleActivity?.let { ctx ->
            provider?.let { provider ->
                val cachedIamKey = HLUserDataManager.getIamKeyCache(ctx, provider)
                // A cached key skips the network lookup entirely and goes straight to the profile
                // fetch.
                if (!cachedIamKey.isNullOrBlank()) {
                    iamKey = cachedIamKey
                    getProfile()
                    return
                }

                // The task reference is kept so cancelTasks can stop it on pause.
                getCommunityDetailsTask = GetCommunityDetailsTask(ctx, provider)
                getCommunityDetailsTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * The task receives the current provider, key and contact values as constructor arguments, so
     * later changes to these fields do not affect a task already started.
     */
    private fun getProfile() {
        lifecycleActivity?.let { ctx ->
            getProfileTask = GetProfileTask(ctx, provider, iamKey, contactKey)
            getProfileTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Rebuilds every section from person each time it is called. Dynamic containers are cleared
     * first, so repeated calls after a refresh do not stack rows. It must run on the main thread
     * while the view exists, which GetProfileTask's onPostExecute provides.
     */
    fun setUpView() {
        val ctx = lifecycleActivity ?: return
        // Visibility is set before the null return, so a failed parse (person null) hides the
        // whole profile.
        binding.outerContainer.visibility = if (this.person != null) View.VISIBLE else View.GONE
        val person = person ?: return

        if (this.person == null) return

        var displayName: String? = null
        // The display name falls back to the first and last names, e.g. displayName null, "Ann"
        // and "Lee" give "Ann Lee". If either name is missing too, the activity title and the name
        // view get null.
        if (person.displayName != null) {
            displayName = person.displayName
        } else if (person.firstName != null && person.lastName != null) {
            displayName = person.firstName + " " + person.lastName
        }

        ctx.title = displayName

        binding.avatar.avatarLayout.setAvatar(
            person.photoUrl,
            person.firstName, person.lastName,
            initialsTextSize, brandingColor, false,
        )
        binding.name.text = displayName
        binding.jobTitle.text = person.title
        binding.companyName.text = person.companyName

        // Clearing the container keeps rows from an earlier call from piling up.
        binding.emailContainer.removeAllViews()
        val emailAddresses = person.emailAddresses
        val primaryEmail = person.primaryEmail
        // The email section is hidden only when both the primary address and the list are empty.
        if (primaryEmail.isNullOrBlank() && emailAddresses.isNullOrEmpty()) {
            Extensions.hide(binding.emailContainer)
        } else {
            Extensions.show(binding.emailContainer)
            // The primary address gets its own row ahead of the list rows. The list is added as
            // given, without checking it against the primary.
            if (!person.primaryEmail.isNullOrBlank()) {
                val item = layoutInflater
                    .inflate(R.layout.listitem_socialprofile_item, null) as RelativeLayout
                val textView: TextView? = item.findViewById(R.id.text)
                textView?.text = person.primaryEmail
                item.tag = person.primaryEmail
                item.setOnClickListener {
                    try {
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        // The address is read back from the clicked view's tag. EXTRA_EMAIL takes
                        // an array of recipients.
                        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>(it.tag as String))
                        startActivity(intent)
                    } catch (e: java.lang.Exception) {
                        lifecycleActivity?.let {
                            Extensions.toast(it, getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG)
                        }
                    }
                }
                binding.emailContainer.addView(item)
                binding.emailContainer.invalidate()
            }
            emailAddresses?.forEach { email ->
                val item = layoutInflater
                    .inflate(R.layout.listitem_socialprofile_item, null) as RelativeLayout
                val textView: TextView? = item.findViewById(R.id.text)
                textView?.text = email
                item.tag = email
                item.setOnClickListener {
                    try {
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>(it.tag as String))
                        startActivity(intent)
                    } catch (e: Exception) {
                        lifecycleActivity?.let {
                            Extensions.toast(it, getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG)
                        }
                    }
                }
                binding.emailContainer.addView(item)
                binding.emailContainer.invalidate()
            }
        }

        binding.phoneContainer.removeAllViews()
        val phoneNumbers = person.phoneNumbers
        if (phoneNumbers.isNullOrEmpty()) {
            Extensions.hide(binding.phoneContainer)
        } else {
            Extensions.show(binding.phoneContainer)
            phoneNumbers.forEach { phone ->
                val item = layoutInflater
                    .inflate(R.layout.listitem_socialprofile_item, null) as RelativeLayout
                val textView = item.findViewById<TextView>(R.id.text)
                val headerView = item.findViewById<TextView>(R.id.header)
                textView.text = phone.number
                // The server-supplied label is shown when present; otherwise the generic phone
                // heading is used.
                if (!phone.label.isNullOrBlank()) headerView.text = phone.label
                else headerView.text = getString(R.string.SocialProfilePhone)
                // The dial string keeps only the digits before any "x". For example, "(555)
                // 123-4567 x89" is cut to "(555) 123-4567 " and then stripped to "5551234567". A
                // null number becomes an empty string, which still produces a "tel:" URI.
                var dialNumber = phone.number ?: ""
                val extension = dialNumber.indexOf("x")
                if (extension > -1) {
                    dialNumber = dialNumber.substring(0, extension)
                }
                dialNumber = dialNumber.replace("[^\\d]".toRegex(), "")
                item.tag = dialNumber
                item.setOnClickListener {
                    var uri: Uri? = null
                    try {
                        uri = Uri.parse("tel:" + (it.tag as String))
                    } catch (e: Exception) { }
                    try {
                        // A null URI shows the unable-to-dial toast; an exception from
                        // startActivity shows the missing-feature toast.
                        if (uri != null) {
                            startActivity(Intent(Intent.ACTION_DIAL, uri))
                        } else {
                            lifecycleActivity?.let {
                                Extensions.toast(it, R.string.ErrorUnableToDialNumber, Toast.LENGTH_LONG)
                            }
                        }
                    } catch (e: Exception) {
                        lifecycleActivity?.let {
                            Extensions.toast(it, R.string.ErrorMissingFeature, Toast.LENGTH_LONG)
                        }
                    }
                }
                binding.phoneContainer.addView(item)
                binding.phoneContainer.invalidate()
            }
        }

        // The whole address row depends on address1. If address1 is blank, city, state and the
        // other fields are not shown even when present.
        if (!person.address1.isNullOrBlank()) {
            var address = ""
            if (!person.address1.isNullOrBlank()) {
                address += person.address1
            }
            if (!person.address2.isNullOrBlank()) {
                address += "\n" + person.address2
            }
            if (!person.address3.isNullOrBlank()) {
                address += "\n" + person.address3
            }
            // The last line joins city, state, postal code and country. For example,
            // "Springfield", "IL", "62701" and "USA" give "Springfield, IL 62701 USA". Without a
            // country the line ends in a trailing space, as in "Springfield, IL 62701 ".
            if (!person.city.isNullOrBlank()
                || !person.state.isNullOrBlank()
                || !person.postalCode.isNullOrBlank()
                || !person.country.isNullOrBlank()
            ) {
                address += "\n"
                if (!person.city.isNullOrBlank()) {
                    address += person.city
                    if (!person.state.isNullOrBlank()
                        || !person.postalCode.isNullOrBlank()
                        || !person.country.isNullOrBlank()
                    ) {
                        address += ", "
                    }
                }
                if (!person.state.isNullOrBlank()) {
                    address += "${person.state} "
                }
                if (!person.postalCode.isNullOrBlank()) {
                    address += "${person.postalCode} "
                }
                if (!person.country.isNullOrBlank()) {
                    address += person.country
                }
            }

            binding.address.text = address
            binding.address.tag = address
            binding.addressRow.setOnClickListener {
                try {
                    var query = it.tag as? String
                    // Every non-word character, including spaces, commas and newlines, becomes
                    // "+". For example, "1 Main St\nAustin" becomes "1+Main+St+Austin".
                    query = query?.replace("[\\W]".toRegex(), "+")
                    var url = "http://maps.google.com/maps?q=$query"
                    var uri: Uri? = null
                    try {
                        uri = Uri.parse(url)
                    } catch (e: Exception) { }
                    if (uri != null) {
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    } else {
                        lifecycleActivity?.let {
                            Extensions.toast(it, getString(R.string.ErrorUnableToParseAddress), Toast.LENGTH_LONG)
                        }
                    }
                } catch (e: Exception) {
                    lifecycleActivity?.let {
                        Extensions.toast(it, R.string.ErrorMissingFeature, Toast.LENGTH_LONG)
                    }
                }
            }
            Extensions.show(binding.addressRow)
        } else {
            Extensions.hide(binding.addressRow)
        }

        if (!person.website.isNullOrBlank()) {
            binding.website.text = person.website
            binding.website.tag = person.website
            binding.websiteRow.setOnClickListener {
                try {
                    val websiteUrl = it.tag as String
                    var uri: Uri? = null
                    try {
                        uri = Uri.parse(
                            if (!websiteUrl.startsWith("http")) "http://$websiteUrl" else websiteUrl
                        )
                    } catch (e: Exception) { }
                    if (uri != null) {
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    } else {
                        lifecycleActivity?.let {
                            Extensions.toast(it, getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG)
                        }
                    }
                } catch (e: Exception) {
                    lifecycleActivity?.let {
                        Extensions.toast(it, getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG)
                    }
                }
            }
            Extensions.show(binding.websiteRow)
        } else {
            Extensions.hide(binding.websiteRow)
        }

        if (!person.bio.isNullOrBlank()) {
            // The heading's "[name]" placeholder is replaced by the first name, or removed when
            // there is none.
            Extensions.showText(binding.bioHeader, getString(
                R.string.SocialProfileBioHeading)
                .replace(
                    "[name]",
                    if (person.firstName != null) person.firstName!! else "")
            )
            binding.bio?.text = Tools.fromHtml(person.bio)
            Extensions.show(binding.bio)
        } else {
            Extensions.hide(binding.bioHeader)
            Extensions.hide(binding.bio)
        }

        if (!person.education.isNullOrBlank()) {
            binding.education?.text = person.education
            Extensions.show(binding.education)
            Extensions.show(binding.educationHeader)
        } else {
            Extensions.hide(binding.education)
            Extensions.hide(binding.educationHeader)
        }

        if (!person.jobHistory.isNullOrBlank()) {
            Extensions.showText(binding.jobHistory, person.jobHistory)
            Extensions.show(binding.jobHistoryHeader)
        } else {
            Extensions.hide(binding.jobHistory)
            Extensions.hide(binding.jobHistoryHeader)
        }

        // The demographics container is only shown and cleared when the list is non-empty; a null
        // or empty list leaves the container as it was. Entries with blank content are skipped, so
        // a label appears only with its answers.
        person.demographics?.let { demographics ->
            if (demographics.isNotEmpty()) {
                Extensions.show(binding.demographicsContainer)
                binding.demographicsContainer.removeAllViews()
                demographics.forEach { demographic ->
                    if (!demographic.content.isNullOrBlank()) {
                        val item = layoutInflater
                            .inflate(R.layout.listitem_socialprofile_item, null) as RelativeLayout
                        val answerView = item.findViewById<TextView>(R.id.text)
                        val labelView = item.findViewById<TextView>(R.id.header)
                        // The content holds the answers joined with newlines by parsePersonJson;
                        // it is run through Tools.fromHtml and shown as plain text.
                        answerView.text = Tools.fromHtml(demographic.content).toString()
                        Extensions.showText(labelView, demographic.label)
                        binding.demographicsContainer.addView(item)
                        binding.demographicsContainer.invalidate()
                    }
                }
            }
        }

        Extensions.showIf(binding.loginPrompt, !isLoggedIn)
        // Clearing the flag means later resumes keep this profile unless a login is started again.
        refreshProfile = false
    }

    /**
     * Builds a fresh HLPerson and assigns it to the person field only when the JSON parses. A null
     * string or invalid JSON shows a toast and sets person to null, which makes setUpView hide the
     * profile. Missing keys leave the matching fields unset rather than failing.
     */
    private fun parsePersonJson(jsonString: String?) {
        val person = HLPerson()
        if (jsonString != null) {
            var jObj: JSONObject? = null
            try {
                jObj = JSONObject(jsonString)
            } catch (e: JSONException) {
                Timber.e(e, "Error trying to parse JSON data")
            }
            if (jObj != null) {
                person.displayName = Tools.optString(jObj, "DisplayName")
                person.firstName = Tools.optString(jObj, "FirstName")
                person.lastName = Tools.optString(jObj, "LastName")
                person.title = Tools.optString(jObj, "CompanyTitle")
                person.companyName = Tools.optString(jObj, "CompanyName")
                person.primaryEmail = Tools.optString(jObj, "EmailAddress")
                person.website = Tools.optString(jObj, "WebsiteUrl")

                // Phones come from four fixed slots, Phone1 to Phone4, kept in that order. Blank
                // numbers are skipped, so the list holds zero to four entries. A missing type
                // falls back to the localized phone label.
                val defaultPhoneLabel = getString(R.string.SocialProfilePhone)
                var phone1: String?
                var phone2: String?
                var phone3: String?
                var phone4: String?
                var phone1Label: String?
                var phone2Label: String?
                var phone3Label: String?
                var phone4Label: String?
                val phoneNumbers = ArrayList<HLPerson.PhoneNumber>()
                phone1 = Tools.optString(jObj, "Phone1")
                phone1Label = Tools.optString(jObj, "Phone1Type") ?: defaultPhoneLabel
                if (!phone1.isNullOrBlank()) {
                    phoneNumbers.add(person.PhoneNumber(phone1, phone1Label))
                }
                phone2 = Tools.optString(jObj, "Phone2")
                phone2Label = Tools.optString(jObj, "Phone2Type") ?: defaultPhoneLabel
                if (!phone2.isNullOrBlank()) {
                    phoneNumbers.add(person.PhoneNumber(phone2, phone2Label))
                }
                phone3 = Tools.optString(jObj, "Phone3")
                phone3Label = Tools.optString(jObj, "Phone3Type") ?: defaultPhoneLabel
                if (!phone3.isNullOrBlank()) {
                    phoneNumbers.add(person.PhoneNumber(phone3, phone3Label))
                }
                phone4 = Tools.optString(jObj, "Phone4")
                phone4Label = Tools.optString(jObj, "Phone4Type") ?: defaultPhoneLabel
                if (!phone4.isNullOrBlank()) {
                    phoneNumbers.add(person.PhoneNumber(phone4, phone4Label))
                }
                person.phoneNumbers = phoneNumbers

                val addressesArr = jObj.optJSONArray("Addresses")
                if (addressesArr != null) {
                    // Only the first entry of Addresses is used; any further addresses are
                    // ignored.
                    val addressObj = addressesArr.optJSONObject(0)
                    if (addressObj != null) {
                        person.address1 = Tools.optString(addressObj, "Address1")
                        person.address2 = Tools.optString(addressObj, "Address2")
                        person.address3 = Tools.optString(addressObj, "Address3")
                        person.city = Tools.optString(addressObj, "City")
                        person.state = Tools.optString(addressObj, "StateProvinceCode")
                        person.postalCode = Tools.optString(addressObj, "PostalCode")
                        person.country = Tools.optString(addressObj, "CountryName")
                    }
                }

                val profileObj = jObj.optJSONObject("Profile")
                if (profileObj != null) {
                    person.bio = Tools.optString(profileObj, "Description")
                }

                // Each entry becomes up to four lines: school, city and state, years, and degree
                // and field. Entries are separated by a blank line, and a year of "0" counts as
                // absent. For example, "State U", "Austin", "TX", 2001, 2005, "BS", "Math" gives
                // "State U\nAustin, TX\n2001 - 2005\nBS, Math". JSONObject.optString returns ""
                // for missing keys, which the blank checks treat as absent.
                val educationEntriesArr = jObj.optJSONArray("EducationEntries")
                var education = ""
                if (educationEntriesArr != null) {
                    val size = educationEntriesArr.length()
                    for (i in 0 until size) {
                        try {
                            // getJSONObject throws for a non-object entry; that entry is logged
                            // and skipped, but the separator check still counts it by index.
                            val eduObj = educationEntriesArr.getJSONObject(i)
                            val schoolName: String = eduObj.optString("SchoolName")
                            val schoolCity: String = eduObj.optString("City")
                            val schoolState: String = eduObj.optString("StateCode")
                            val fromYear: String = eduObj.optString("FromYear")
                            val toYear: String = eduObj.optString("ToYear")
                            val degree: String = eduObj.optString("Degree")
                            val fieldOfStudy: String = eduObj.optString("FieldOfStudy")
                            if (i > 0) education += "\n\n"
                            if (schoolName.isNotBlank()) education += schoolName
                            if (schoolCity.isNotBlank()) {
                                education += "\n$schoolCity"
                                if (schoolState.isNotBlank()) education += ", $schoolState"
                            }
                            // One newline starts the years line when either year is present. That
                            // way a lone ToYear of 2005 gives "\n2005", and both years give
                            // "\n2001 - 2005".
                            if (fromYear.isNotBlank() && fromYear != "0") education += "\n"
                            else if (toYear.isNotBlank() && toYear != "0") education += "\n"
                            if (fromYear.isNotBlank() && fromYear != "0") {
                                education += fromYear
                                if (toYear.isNotBlank() && toYear != "0") education += " - "
                            }
                            if (toYear.isNotBlank() && toYear != "0") education += toYear
                            if (degree.isNotBlank() || fieldOfStudy.isNotBlank()) education += "\n"
                            if (degree.isNotBlank()) {
                                education += degree
                                if (fieldOfStudy.isNotBlank()) education += ", "
                            }
                            if (fieldOfStudy.isNotBlank()) education += fieldOfStudy
                        } catch (e: JSONException) {
                            Timber.e(e, "Exception caught while assembling education history")
                        }
                    }
                }
                person.education = education

                // Each entry is shown as company, title, and a "Month Year - Month Year" range,
                // with entries separated by a blank line. Dates are read by position as year
                // characters 0–3 and month characters 5–6, so "2015-03-01" gives year "2015" and
                // month 3.
                val jobHistory = jObj.optJSONArray("WorkHistory")
                var history = ""
                if (jobHistory != null) {
                    for (i in 0 until jobHistory.length()) {
                        val job = jobHistory.optJSONObject(i)
                        job?.let {
                            val jobTitle = it.optString("Title")
                            val jobCompany = it.optString("OrganizationName")
                            var jobFromDate = it.optString("FromDate")
                            var jobToDate = it.optString("ToDate")
                            var jobFromYear = jobFromDate.substring(0, 4)
                            var jobToYear = jobToDate.substring(0, 4)
                            // The year 1753 stands for a date that was left empty
                            if (jobToYear == "1753") {
                                // If both ends carry the empty-date year, the range is dropped. If
                                // only the end does, it reads as "present".
                                if (jobFromYear == "1753") {
                                    jobFromYear = ""
                                    jobToYear = ""
                                } else jobToYear = "present"
                            }
                            val monthNumberFrom = jobFromDate.substring(5, 7).toInt()
                            val monthNumberTo = jobToDate.substring(5, 7).toInt()
                            // DateFormatSymbols uses the default locale, and months is zero-based,
                            // so month 3 gives index 2, "March" in English.
                            val jobFromMonth = DateFormatSymbols().months[monthNumberFrom - 1]
                            var jobToMonth = DateFormatSymbols().months[monthNumberTo - 1]
                            var temp = ""
                            if (i > 0) history += "\n\n"
                            // The whole entry, title and dates included, is only written when the
                            // company name is non-empty.
                            if (jobCompany.isNotEmpty()) {
                                history += "$jobCompany"
                                if (jobTitle.isNotEmpty()) history += "\n$jobTitle"
                                temp = if (jobFromMonth.isNotEmpty() && jobFromYear.isNotEmpty()) {
                                    "\n$jobFromMonth $jobFromYear"
                                } else if (jobFromYear.isNotEmpty()) {
                                    "\n$jobFromYear"
                                } else ""
                                history += temp
                                // For a "present" end the month is blanked, giving " -  present"
                                // with two spaces. A normal end gives, e.g., " - November 2018".
                                temp = if (jobToMonth.isNotEmpty() && jobToYear.isNotEmpty()) {
                                    if (jobToYear == "present") jobToMonth = ""
                                    " - $jobToMonth $jobToYear"
                                } else if (jobToYear.isNotEmpty()) {
                                    " - $jobToYear"
                                } else ""
                                history += temp
                            }
                        }
                    }
                }
                person.jobHistory = history

                var picUrl = Tools.optString(jObj, "LargePictureUrl")
                if (picUrl == null) picUrl = Tools.optString(jObj, "PictureUrl")
                if (picUrl != null) person.photoUrl = if (picUrl.startsWith("//")) ("http:$picUrl") else picUrl

                val demographicsArr = jObj.optJSONArray("Demographics")
                if (demographicsArr != null) {
                    val demographics = ArrayList<HLPerson.Demographic>()
                    val size = demographicsArr.length()
                    for (i in 0 until size) {
                        val demographicObj = demographicsArr.optJSONObject(i)
                        if (demographicObj != null) {
                            // The non-blank answers are joined, each followed by a newline. For
                            // example, ["A", "", "B"] gives "A\nB\n". A missing Values array gives
                            // empty content, which setUpView then skips.
                            val answersArr = demographicObj.optJSONArray("Values")
                            var answers = ""
                            if (answersArr != null) {
                                for (j in 0 until answersArr.length()) {
                                    val answer = answersArr.optString(j)
                                    if (!answer.isNullOrBlank()) answers += "${answer}\n"
                                }
                            }
                            // A missing DemographicType gives an empty label rather than null.
                            val label = Tools.optString(demographicObj, "DemographicType") ?: ""
                            demographics.add(person.Demographic(label, answers))
                        }
                    }
                    person.demographics = demographics
                }
                // The field is only replaced after the whole object is built, so setUpView never
                // sees a half-filled person.
                this.person = person
            } else {
                lifecycleActivity?.let {
                    Extensions.toast(it, getString(R.string.ErrorUnableToLoadProfile))
                }
                this.person = null
            }
        } else {
            lifecycleActivity?.let {
                Extensions.toast(it, getString(R.string.ErrorUnableToLoadProfile))
            }
            this.person = null
        }
    }

    private fun promptForHLCommunityLogin() {
        lifecycleActivity?.let { ctx ->
            refreshProfile = true
            val intent = Intent(ctx, HLLoginActivity::class.java)
            intent.putExtra("Provider", provider)
            // Provider is passed so the login screen works against the same provider whose
            // credentials onResume reads.
            intent.putExtra("AutoLinkProfile", false)
            startActivity(intent)
        }
    }

    /**
     * cancel(true) also interrupts a running background call, and a cancelled AsyncTask does not
     * run onPostExecute. That is why the shared loading dialog is dismissed here by its tag
     * instead.
     */
    private fun cancelTasks() {
        if (getCommunityDetailsTask != null) {
            getCommunityDetailsTask!!.cancel(true)
        }
        if (getProfileTask != null) {
            getProfileTask!!.cancel(true)
        }
        (fragmentManager?.findFragmentByTag("LoadingDialogFragment") as? DialogFragment)
            ?.dismissAllowingStateLoss()
    }

    /**
     * Inner class, so it writes the fragment's iamKey and calls getProfile directly. The context
     * is held weakly; once it is gone, doInBackground returns a failed response and onPostExecute
     * returns early.
     */
    inner class GetCommunityDetailsTask(context: Context, private val provider: String)
        : AsyncTask<Void, Void, NetworkResponse>() {
        private val ctxRef: WeakReference<Context>

        override fun onPreExecute() {
            super.onPreExecute()
            // The dialog is shown under the tag that onPostExecute and cancelTasks look up to
            // dismiss it.
            fragmentManager?.let {
                LoadingDialogFragment.newInstance(
                    getString(R.string.HLLoadingCommunityDetails)
                ).show(it, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            // Runs on a pool thread and asks NetworkDelegate for this provider's identity-provider
            // details; the response data is the JSON read in onPostExecute.
            return NetworkDelegate.getExternalIdentityProviderDetails(ctx, "HigherLogic", provider)
        }

        /**
         * The dialog is dismissed on both success and failure. A failed response is only logged,
         * with no toast.
         */
        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            val ctx = ctxRef.get() ?: return
            val fm = fragmentManager
            val loadingFragment = fm?.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment
            loadingFragment?.dismissAllowingStateLoss()
            if (resp.success) {
                try {
                    val jsonObject = JSONObject(resp.data as String)
                    // A missing key leaves iamKey null and skips the cache write. getProfile still
                    // runs, and GetProfileTask then reports it cannot load the profile.
                    iamKey = Tools.optString(jsonObject, "iamKey")
                    if (iamKey != null) HLUserDataManager.setIamKeyCache(ctx, provider, iamKey!!)
                    getProfile()
                } catch (e: Exception) {
                    Timber.e(e, "Failed to retrieve Higher Logic community details")
                    Extensions.toast(ctx, R.string.ErrorFailedToLoadCommunity)
                }
            } else {
                Timber.e("GetCommunityDetailsTask failed: " + resp.statusCode)
            }
        }

        init {
            ctxRef = WeakReference(context)
        }
    }

    /**
     * Receives provider, key and contact as constructor values, so the request uses what the
     * fragment held when the task was created.
     */
    inner class GetProfileTask(
        context: Context,
        private val provider: String?,
        private val iamKey: String?,
        private val contactKey: String?,
    ) : AsyncTask<Void, Void, NetworkResponse>() {
        private val ctxRef: WeakReference<Context>

        override fun onPreExecute() {
            super.onPreExecute()
            val ctx = ctxRef.get() ?: return
            // Any blank value shows an error instead of the dialog. The return only skips the
            // dialog, and doInBackground still runs with its own null checks.
            if (provider.isNullOrBlank() || iamKey.isNullOrBlank() || contactKey.isNullOrBlank()) {
                Extensions.toast(ctx, R.string.ErrorUnableToLoadProfile)
                return
            }
            val loadingFragment = LoadingDialogFragment.newInstance(
                getString(R.string.DialogMessageLoadingProfile)
            )
            fragmentManager?.let { loadingFragment.show(it, "LoadingDialogFragment") }
        }

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            if (provider == null) return NetworkResponse(false)
            if (iamKey == null) {
                return NetworkResponse(false)
            }
            if (contactKey == null) {
                return NetworkResponse(false)
            }
            // The stored auth token for the provider is sent with the request, which may be null
            // when the user is not logged in.
            val authToken = HLUserDataManager.getAuthToken(ctx, provider)
            return HLNetworkDelegate.getUserProfile(ctx, iamKey, contactKey, authToken)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            val ctx = ctxRef.get() ?: return
            val fragment = fragmentManager?.findFragmentByTag("LoadingDialogFragment") as DialogFragment?
            fragment?.dismissAllowingStateLoss()
            // On success the JSON is parsed before setUpView runs, since setUpView reads the
            // person field that parsing sets. A success with unreadable data still reaches
            // setUpView, which then hides the profile.
            if (resp.success) {
                parsePersonJson(resp.data as String?)
                setUpView()
            } else {
                Timber.e("GetProfileTask failed: " + resp.statusCode)
                Extensions.toast(ctx, R.string.ErrorUnableToLoadProfile)
            }
        }

        init {
            ctxRef = WeakReference(context)
        }
    }
}
