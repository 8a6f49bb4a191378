/*
 * Shows one attendee's profile for an event and offers messaging, mute, favorite, add-to-contacts
 * and share actions for it. It combines a directory profile, found by user ID, with a roster
 * entry, found by entry ID or email hash. loadDetails reads everything from the local DAO session,
 * fills the header, bio, contact and roster sections, and collects the name, title, company,
 * email, phone and notes that the add-to-contacts and share actions later send out. Directory
 * profile values come first; roster values only fill the ones left blank. Messaging needs
 * social-participation approval, which CheckApprovalTask refreshes from the API in the background.
 * setUpMenu runs both after loading and after the menu is created, so the menu is right whichever
 * of the two happens last.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccountLoginMagicLinkActivity
import com.telrerix.eventsential.activity.ConversationDetailActivity
import com.telrerix.eventsential.activity.HLProfileActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.FragmentSocialprofileBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.SocialProfileExporter
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.EventDirectoryEntry
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.EventDirectoryEntryDao
import com.telrerix.eventsential.greendao.dao.SocialExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.greendao.dao.UserRoleDao
import com.telrerix.eventsential.model.ESAccountInfo
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Extensions.configureDividers
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import java.util.HashSet

import timber.log.Timber

class SocialProfileFragment : BaseFragment() {

    /**
     * Backing field for the view binding, set in onCreateView and cleared in onDestroyView. The
     * binding getter throws while it is null, so loadDetails, setContent and the view click
     * handlers must run only while the view exists.
     */
    private var _binding: FragmentSocialprofileBinding? = null
    private val binding get() = _binding!!

    private var scrollView: ScrollView? = null

    private var userId: String? = null
    /**
     * Roster entry ID used for the first roster lookup. When it is null, the roster entry can only
     * be found through the email hash.
     */
    private var id: String? = null
    /**
     * An eventId of 0 makes checkApprovalStatus and the update receiver do nothing.
     */
    private var eventId: Long = 0
    private var hideDetails: Boolean = false
    private var hideSendMessageButton: Boolean = false

    private var socialParticipation: SocialParticipation? = null

    /**
     * Gathers the labelled note lines: websites, social links and custom roster fields.
     * loadDetails clears it at the start of each run, so repeated loads do not duplicate lines,
     * and copies it into contactNotes at the end.
     */
    private val contactNotesSb = StringBuilder()

    /**
     * Either record, both or neither may be present, and each drives its own section of the
     * screen. Both are cleared on every loadDetails run and by setContent.
     */
    private var directoryProfile: EventDirectoryEntry? = null
    private var rosterEntry: EventDirectoryEntry? = null
    /**
     * Contact values handed to the add-to-contacts intent and the share exporter. Directory
     * profile values are set first and roster values only fill the ones still blank. For example,
     * a profile with a title but no company takes its company from the roster entry.
     */
    private var contactName: String? = null
    private var contactTitle: String? = null
    private var contactCompany: String? = null
    private var contactPhone: String? = null
    private var contactEmail: String? = null
    private var contactNotes: String? = null

    /**
     * Resolved email hash: the directory profile's if non-blank, otherwise the roster entry's. It
     * keys favorites, the fallback roster lookup, own-profile detection and whether the update
     * receiver reloads.
     */
    private var emailHash: String? = null
    /**
     * Assigned near the end of each loadDetails run. The role check earlier in loadDetails
     * therefore sees the value from the previous run, which is false on the first run and after
     * setContent.
     */
    private var isMyProfile: Boolean = false
    private var accountInfo: ESAccountInfo? = null

    /**
     * Options menu, null until onCreateOptionsMenu runs; every menu update checks for null first.
     */
    private var menu: Menu? = null
    private var photoSize: Int = 0
    private var initialsTextSize: Int = 0

    /**
     * True until the first onResume has loaded the details. Later resumes only re-read
     * participation and re-tint the drawables, without reloading the content.
     */
    private var refreshContent: Boolean = true
    private var disclosureArrow: Drawable? = null
    private var messageDrawable: Drawable? = null

    /**
     * Most recently launched approval check, kept so checkApprovalStatus can skip starting another
     * while this one is still running.
     */
    private var checkApprovalTask: CheckApprovalTask? = null

    /**
     * Fetches the user's social-participation record for the event from the API off the main
     * thread, then reloads it from the local DAO into socialParticipation. With asModal true it
     * shows a loading dialog and reports the outcome in a toast; with asModal false it runs
     * without any UI.
     */
    private inner class CheckApprovalTask(private val ctx: Context, private val eventId: Long, private val asModal: Boolean) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun onPreExecute() {
            super.onPreExecute()

            Timber.v("Fetching user participation status from API")

            // The loading dialog uses the same tag that onPostExecute looks up to dismiss it.
            // Without a fragment manager the check still runs, just with no dialog.
            if (asModal) {
                val fragmentManager = fragmentManager
                if (fragmentManager != null) {
                    val message = getString(R.string.DialogMessageCheckingApprovalStatus)
                    val dialogFragment = LoadingDialogFragment.newInstance(message)
                    dialogFragment.show(fragmentManager, "LoadingDialogFragment")
                }
            }
        }

        /**
         * Skips the network call when offline and returns a failed response with status -999,
         * which onPostExecute maps to the no-connection message.
         */
        override fun doInBackground(vararg params: Void): NetworkResponse {
            var resp: NetworkResponse

            if (!ESApp.instance.isOnline()) {
                // -999: offline
                resp = NetworkResponse(false, -999)
            } else {
                resp = ESAccountManager.pullSocialParticipationFromAPI(ctx, eventId)
            }

            return resp
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)

            // dismissAllowingStateLoss does not throw when the result arrives after the host
            // activity has saved its state.
            if (asModal) {
                val fragmentManager = fragmentManager
                if (fragmentManager != null) {
                    val dialogFragment = fragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
                    dialogFragment?.dismissAllowingStateLoss()
                }
            }

            // On success the record is re-read from the DAO with eventId as the key, so the
            // message button's click handler sees the fresh approval state. On failure the earlier
            // socialParticipation value is kept.
            if (resp.success) {
                Timber.v("User participation status fetched successfully!")
                socialParticipation = ESApp.instance.daoSession.socialParticipationDao.load(eventId)
            }

            if (asModal) {
                if (resp.success) {
                    // A missing record counts as not approved.
                    if (socialParticipation?.isApproved ?: false) {
                        ctx.toast(R.string.ApprovedForSocialFeatures)
                    } else {
                        ctx.toast(R.string.NotYetApprovedForSocialFeatures)
                    }
                } else {
                    // Failure codes map to messages: -999 offline, -998 not logged in, -996
                    // network permission blocked, and any other code to service unavailable.
                    val toastMessage = when(resp.statusCode) {
                        -999 -> ctx.getString(R.string.ErrorNoConnection)               // offline
                        -998 -> ctx.getString(R.string.ErrorInvalidSession)             // not logged in
                        -996 -> ctx.getString(R.string.ErrorPermissionDeniedInternet)   // OS permission blocked
                        else -> ctx.getString(R.string.ErrorServiceUnavailable)
                    }

                    ctx.toast(toastMessage)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads the launch arguments. Missing keys leave id and userId null, eventId 0 and
        // hideSendMessageButton false; with no arguments at all, the field defaults stay.
        val args = arguments
        if (args != null) {
            id = args.getString("id")
            userId = args.getString("UserID")
            eventId = args.getLong("EventID")
            hideSendMessageButton = args.getBoolean("HideSendMessageButton")
        }

        // Without this the host never calls onCreateOptionsMenu, so menu stays null and setUpMenu
        // returns without doing anything.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentSocialprofileBinding.inflate(inflater, container, false)

        // In tablet mode the content starts hidden through makeInvisible until setContent shows it
        // for a chosen person.
        if (ESApp.instance.isTabletMode) {
            binding.outerContainer.makeInvisible()
        }

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        var activity: FragmentActivity? = lifecycleActivity;
        if (activity == null) {
            return
        }

        // initialsTextSize is passed to every setAvatar call for the profile and roster avatars.
        photoSize = resources.getDimension(R.dimen.detail_photo_size).toInt()
        initialsTextSize = resources.getDimension(R.dimen.detail_initials_text_size).toInt()

        // The message icon is attached here but tinted in onResume. Tinting changes the same
        // Drawable object, so the button picks up the branding color without the drawable being
        // set again.
        messageDrawable = AppCompatResources.getDrawable(activity, R.drawable.nav_conversations)
        binding.sendMessage.setCompoundDrawablesWithIntrinsicBounds(messageDrawable, null, null, null)

        // One disclosure drawable object is shared by the six contact rows and every
        // external-identity row. Tinting it in onResume therefore affects all of them.
        disclosureArrow = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure)
    }

    override fun onResume() {
        super.onResume()

        // unique() throws when more than one row matches the event. That case is logged and
        // treated as no record, which on the first resume triggers a silent API check below.
        try {
            socialParticipation = ESApp.instance.daoSession.socialParticipationDao.queryBuilder()
                    .where(SocialParticipationDao.Properties.EventId.eq(eventId))
                    .unique()
        } catch (e: Exception) {
            socialParticipation = null
            Timber.e("Social participation record was not unique!")
        }

        // brandingColor is re-applied on every resume, not only on the first load.
        messageDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        binding.sendMessage.setTextColor(brandingColor)

        disclosureArrow?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        binding.profileEmailDisclosure.setImageDrawable(disclosureArrow)
        binding.profilePhoneDisclosure.setImageDrawable(disclosureArrow)
        binding.profileWebsiteDisclosure.setImageDrawable(disclosureArrow)
        binding.rosterEmailDisclosure.setImageDrawable(disclosureArrow)
        binding.rosterPhoneDisclosure.setImageDrawable(disclosureArrow)
        binding.rosterWebsiteDisclosure.setImageDrawable(disclosureArrow)

        // Content loads only on the first resume. If no participation record exists locally, a
        // silent approval check fetches one so the message button can work without a manual check.
        if (refreshContent) {
            loadDetails()

            if (null == socialParticipation) {
                checkApprovalStatus(false)
            }

            refreshContent = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops the binding so the destroyed view hierarchy is not held; any view access after
        // this throws.
        _binding = null
    }

    /**
     * Rebuilds the whole screen from the local database. It resolves the directory profile and
     * roster entry, decides whether the viewer may see the profile, fills each section, collects
     * contact values and notes, detects the viewer's own profile and finally refreshes the menu.
     * It returns early, with no views touched, when the activity or the event row is missing.
     */
    fun loadDetails() {
        val activity: FragmentActivity? = lifecycleActivity
        if (activity == null) {
            return
        }

        val event: Event? = ESApp.instance.daoSession.eventDao.load(eventId)
        if (event == null) {
            return
        }

        if (null == accountInfo) {
            accountInfo = ESAccountManager.getAccountInfo(activity)
        }

        // Clears everything left by a previous load first, so switching people via setContent
        // leaves no old values, notes or identity rows behind.
        directoryProfile = null
        rosterEntry = null

        contactNotes = null
        contactPhone = null
        contactEmail = null
        contactCompany = null
        contactTitle = null
        contactName = null

        emailHash = null

        binding.externalIdentitiesContainer.removeAllViews()
        contactNotesSb.setLength(0)

        val daoSession = ESApp.instance.daoSession

        val userId = this.userId

        // hideDetails changes only when a profile is found. With no user ID or no match, it keeps
        // its previous value.
        if (null != userId) {
            val eup: EventUserProfile? = Tools.locateEventUserProfile(daoSession, eventId, userId)

            if (eup != null) {
                directoryProfile = eup.profile
                hideDetails = eup.isStub

                val directoryProfileEmailHash = directoryProfile?.emailHash
                if (!directoryProfileEmailHash.isNullOrBlank()) {
                    emailHash = directoryProfileEmailHash
                }
            }
        }

        val id = this.id

        // Roster lookup by entry ID, limited to this event and to entries of type Roster; unique()
        // gives null when nothing matches. The roster's hash is used only when the directory
        // profile supplied none.
        if (null != id) {
            rosterEntry = daoSession.eventDirectoryEntryDao.queryBuilder()
                    .where(EventDirectoryEntryDao.Properties.Id.eq(id),
                            EventDirectoryEntryDao.Properties.EventId.eq(event.id),
                            EventDirectoryEntryDao.Properties.Type.eq("Roster"))
                    .unique()

            if (emailHash.isNullOrBlank()) {
                val rosterEntryEmailHash = rosterEntry?.emailHash
                if (!rosterEntryEmailHash.isNullOrBlank()) {
                    emailHash = rosterEntryEmailHash
                }
            }
        }

        // Fallback roster search by email hash, which links a directory profile to its roster row.
        // Example: user ID given, id null, profile hash non-blank, so the roster entry is found by
        // hash.
        if (null == rosterEntry && !emailHash.isNullOrBlank()) {
            rosterEntry = daoSession.eventDirectoryEntryDao.queryBuilder()
                    .where(EventDirectoryEntryDao.Properties.EventId.eq(event.id),
                            EventDirectoryEntryDao.Properties.Type.eq("Roster"),
                            EventDirectoryEntryDao.Properties.EmailHash.eq(emailHash))
                    .unique()
        }

        // Favorites are keyed by email hash, so a person without a hash is never marked as a
        // favorite on the avatar.
        var isFavorite = false
        val finalEmailHash = emailHash

        if (finalEmailHash != null) {
            isFavorite = ESAccountManager.isFavoriteEmailHash(finalEmailHash)
        }

        // Viewing is allowed by default. It is denied only when the event names a profile-access
        // role, that role is missing from the role IDs stored for this event, and isMyProfile is
        // false.
        var canViewProfile = true

        val profileAccessRoleId = event.profileAccessRoleId

        if (!isMyProfile) {
            if (!profileAccessRoleId.isNullOrBlank()) {
                // Role IDs are gathered into a set, so duplicate role rows add nothing.
                val userRoles = HashSet<String>()
                val roleList = ESApp.instance.daoSession.userRoleDao.queryBuilder()
                        .where(UserRoleDao.Properties.EventId.eq(event.id))
                        .list()

                for (userRole in roleList) {
                    userRoles.add(userRole.roleId)
                }

                if (!userRoles.contains(profileAccessRoleId)) {
                    canViewProfile = false

                    // If the menu already exists, the add-to-contacts item is hidden now;
                    // otherwise setUpMenu runs its own role check once the menu is created.
                    if (menu != null) {
                        val addToContacts = menu?.findItem(R.id.addToContacts)
                        addToContacts?.let { it.hide() }
                    }
                }
            }
        }

        if (directoryProfile != null) {
            binding.outerContainer.show()
            binding.headerContainer.show()

            // Avatar choice: the profile picture is used unless it is blank and the roster entry
            // has a non-blank one. Example: profile pictureUrl blank and roster pictureUrl set
            // gives the roster picture with the profile's names. Both blank gives the blank
            // profile URL plus the names.
            if (rosterEntry != null) {
                if (directoryProfile!!.pictureUrl.isNullOrBlank()) {
                    val rosterEntryPictureUrl = rosterEntry?.pictureUrl
                    if (!rosterEntryPictureUrl.isNullOrBlank()) {
                        binding.profileAvatar.avatarLayout.setAvatar(
                            rosterEntryPictureUrl,
                            directoryProfile!!.givenName,
                            directoryProfile!!.familyName,
                            initialsTextSize,
                            brandingColor,
                            isFavorite
                        )
                    } else {
                        binding.profileAvatar.avatarLayout.setAvatar(
                            directoryProfile!!.pictureUrl,
                            directoryProfile!!.givenName,
                            directoryProfile!!.familyName,
                            initialsTextSize,
                            brandingColor,
                            isFavorite
                        )
                    }
                } else {
                    binding.profileAvatar.avatarLayout.setAvatar(
                        directoryProfile!!.pictureUrl,
                        directoryProfile!!.givenName,
                        directoryProfile!!.familyName,
                        initialsTextSize,
                        brandingColor,
                        isFavorite
                    )
                }
            } else {
                binding.profileAvatar.avatarLayout.setAvatar(
                    directoryProfile!!.pictureUrl,
                    directoryProfile!!.givenName,
                    directoryProfile!!.familyName,
                    initialsTextSize,
                    brandingColor,
                    isFavorite
                )
            }

            // The name row needs both given and family names; if either is blank, the row is
            // hidden and contactName is left for the roster to fill. A full name also becomes the
            // activity title, and a failure to set it is only logged.
            if (directoryProfile!!.givenName.isNullOrBlank()
                    || directoryProfile!!.familyName.isNullOrBlank()) {
                binding.profileName.hide()
            } else {
                val name = directoryProfile!!.givenName + " " + directoryProfile!!.familyName
                binding.profileName.text = name

                try {
                    activity.title = name
                } catch (e: Exception) {
                    Timber.e(e, "Failed to set activity title")
                }

                binding.profileName.show()

                contactName = name
            }

            // Title and company follow the same pattern: hidden when blank, otherwise shown and
            // recorded for contacts.
            if (directoryProfile!!.title.isNullOrBlank()) {
                binding.profileTitle.hide()
            } else {
                binding.profileTitle.showText(directoryProfile!!.title)

                contactTitle = directoryProfile!!.title
            }

            if (directoryProfile!!.organization.isNullOrBlank()) {
                binding.profileCompany.hide()
            } else {
                binding.profileCompany.showText(directoryProfile!!.organization)

                contactCompany = directoryProfile!!.organization
            }

            // The message button needs a viewable profile, no HideSendMessageButton argument and
            // messagingOption set to true (null counts as off). Near the end of loadDetails it is
            // hidden again for the viewer's own profile.
            if (canViewProfile && !hideSendMessageButton && directoryProfile!!.messagingOption == true) {
                binding.sendMessage.show()

                // The handler reads login, approval and account state at click time, not at load
                // time. Not logged in opens the magic-link login, approved participation opens the
                // conversation, and any other state shows the approval prompt.
                binding.sendMessage.setOnClickListener {
                    if (!ESAccountManager.isLoggedIn(activity)) {
                        val loginActivity = Intent(activity, AccountLoginMagicLinkActivity::class.java)
                        loginActivity.putExtra("LoginMessage", "Messaging")
                        loginActivity.putExtra("EventID", event.id)
                        startActivity(loginActivity)
                    } else if (socialParticipation != null && socialParticipation?.isApproved == true) {
                        if (accountInfo != null
                                && this.userId == accountInfo!!.id) {
                            // Messaging oneself is refused with a toast.
                            activity.toast(R.string.ConversationUserAttemptedToSendMessageToSelf)
                        } else {
                            val selectedTenant: Tenant? = ESApp.instance.selectedOrg
                            val selectedTenantId = selectedTenant?.id ?: 0L

                            val conversationDetailActivity = Intent(activity, ConversationDetailActivity::class.java)
                            conversationDetailActivity.putExtra("UserID", this.userId)
                            // The conversation is scoped to the event when there is one, otherwise
                            // to the selected organization. With neither, the click ends with an
                            // error toast and no activity starts.
                            if (eventId > 0) {
                                conversationDetailActivity.putExtra("EventID", eventId)
                            } else if (selectedTenantId > 0) {
                                conversationDetailActivity.putExtra("TenantID", selectedTenantId)
                            } else {
                                activity.toast(R.string.ErrorFailedToSendMessage)
                                return@setOnClickListener
                            }

                            startActivity(conversationDetailActivity)
                        }
                    } else {
                        displayApprovalPrompt()
                    }
                }
            } else {
                binding.sendMessage.hide()
            }

            // The muted badge is tinted red, and tapping it asks to unmute. The handler stops with
            // a log entry when the captured profile has no ID.
            ViewCompat.setBackgroundTintList(binding.muted, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.SystemRed)))

            val mutedProfile = directoryProfile!!
            binding.muted.setOnClickListener {
                if (mutedProfile.id.isNullOrBlank()) {
                    Timber.e("User ID not found; can't unmute.")
                    return@setOnClickListener
                }

                displayUnmutePrompt()
            }

            // The badge is visible only when the profile ID is in the muted list; setMuteStatus
            // keeps it in sync after changes.
            binding.muted.showIf(ESAccountManager.isMutedUserId(directoryProfile!!.id))

            // Bio and contact rows are filled only for a viewable, non-stub profile; the else
            // branch hides all of them.
            if (canViewProfile && !hideDetails) {
                // A bio stored as the literal text "null" is treated as empty.
                if (directoryProfile?.bio.isNullOrBlank() || directoryProfile?.bio == "null") {
                    binding.profileBioHeader.hide()
                    binding.profileBio.hide()
                } else {
                    var profileBioHeader = getString(R.string.SocialProfileBioHeading)
                    // Every "[name]" in the heading text is replaced by the given name, and the
                    // bio is rendered from HTML through Tools.fromHtml.
                    profileBioHeader = profileBioHeader.replace("[name]", directoryProfile!!.givenName)

                    binding.profileBioHeader.showText(profileBioHeader)
                    binding.profileBio.showText(Tools.fromHtml(directoryProfile!!.bio))
                }

                val profileEmailAddress = directoryProfile?.emailAddress

                // Becomes true once any email, phone, website or external-identity row is shown.
                // It decides whether the contact-info header and container appear.
                var hasContactInfoData = false

                // The email shows only when hideEmail is explicitly false; a null hideEmail hides
                // it.
                if (directoryProfile!!.hideEmail == false && !profileEmailAddress.isNullOrBlank()) {
                    binding.profileEmail.text = profileEmailAddress

                    // The mailto URI is built from the row's displayed text at click time. The
                    // inner catch covers parsing and the outer one covers launching, for example
                    // when no app handles the intent; both end in the same toast.
                    binding.profileEmailRow.setOnClickListener {
                        try {
                            var uri: Uri? = null

                            try {
                                uri = Uri.parse("mailto:" + binding.profileEmail.text)
                            } catch (e: Exception) {
                                Timber.w(e, "Unable to parse attendee's email")
                            }

                            if (null != uri) {
                                startActivity(Intent(Intent.ACTION_VIEW, uri))
                            } else {
                                lifecycleActivity?.toast(R.string.ErrorUnableToLoadEmail)
                            }
                        } catch (e: Exception) {
                            Timber.w(e, "Unable to open a new email message")

                            lifecycleActivity?.toast(R.string.ErrorUnableToLoadEmail)
                        }
                    }

                    binding.profileEmailRow.show()

                    hasContactInfoData = true

                    this.contactEmail = profileEmailAddress
                } else {
                    binding.profileEmailRow.hide()
                }

                val profilePhoneNumber = directoryProfile?.phoneNumber

                if (canViewProfile && !profilePhoneNumber.isNullOrBlank()) {
                    binding.profilePhone.text = profilePhoneNumber

                    binding.profilePhoneRow.setOnClickListener {
                        try {
                            var uri: Uri? = null

                            try {
                                uri = Uri.parse("tel:" + binding.profilePhone.text)
                            } catch (e: Exception) {
                                Timber.w(e, "Unable to parse attendee's phone number")
                            }

                            if (null != uri) {
                                // ACTION_DIAL opens the dialer with the number filled in rather
                                // than placing the call.
                                startActivity(Intent(Intent.ACTION_DIAL, uri))
                            } else {
                                lifecycleActivity?.toast(R.string.ErrorUnableToDialNumber)
                            }
                        } catch (e: Exception) {
                            Timber.w(e, "Unable to parse attendee's phone number")

                            lifecycleActivity?.toast(R.string.ErrorUnableToDialNumber)
                        }
                    }

                    binding.profilePhoneRow.show()

                    hasContactInfoData = true

                    this.contactPhone = profilePhoneNumber
                } else {
                    binding.profilePhoneRow.hide()
                }

                val profileWebsiteUrl = directoryProfile?.websiteUrl

                if (canViewProfile && !profileWebsiteUrl.isNullOrBlank()) {
                    binding.profileWebsite.text = profileWebsiteUrl

                    binding.profileWebsiteRow.setOnClickListener {
                        try {
                            var website = binding.profileWebsite.text.toString()
                            if (!website.startsWith("http")) {
                                website = "http://" + website
                            }

                            var uri: Uri? = null

                            try {
                                uri = Uri.parse(website)
                            } catch (e: Exception) {
                                Timber.w(e, "Unable to parse attendee's website")
                            }

                            if (null != uri) {
                                startActivity(Intent(Intent.ACTION_VIEW, uri))
                            } else {
                                lifecycleActivity?.toast(R.string.ErrorUnableToLoadURL)
                            }
                        } catch (e: Exception) {
                            Timber.w(e, "Unable to open attendee's website")

                            lifecycleActivity?.toast(R.string.ErrorUnableToLoadURL)
                        }
                    }

                    binding.profileWebsiteRow.show()

                    hasContactInfoData = true

                    // The website is also recorded as a labelled line in the contact notes.
                    contactNotesSb.append(activity.getString(R.string.SocialProfileWebsite)).append(": ").append(directoryProfile!!.websiteUrl).append("\n")
                } else {
                    binding.profileWebsiteRow.hide()
                }

                // Add provider rows
                val externalIdentities = ESApp.instance.daoSession.socialExternalIdentityDao.queryBuilder()
                        .where(SocialExternalIdentityDao.Properties.UserId.eq(userId),
                                SocialExternalIdentityDao.Properties.EventId.eq(event.id))
                        .orderDesc(SocialExternalIdentityDao.Properties.Provider).orderAsc(SocialExternalIdentityDao.Properties.Name)
                        .list()

                // Identities for this user and event are sorted by provider descending, then by
                // name ascending. The section is hidden when the profile is not viewable or
                // nothing matches; otherwise one inflated row is added per identity.
                if (!canViewProfile || externalIdentities == null || externalIdentities.isEmpty()) {
                    binding.externalIdentitiesContainer.hide()
                } else {
                    val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                    for (externalIdentity in externalIdentities) {
                        // Inflated against headerContainer for layout parameters without
                        // attaching, then added to externalIdentitiesContainer further down.
                        val vi = inflater.inflate(R.layout.listitem_socialprofile_item, binding.headerContainer, false)
                        val itemView = vi as RelativeLayout

                        val labelTextView = itemView.findViewById<TextView>(R.id.label)
                        val textTextView = itemView.findViewById<TextView>(R.id.text)
                        val disclosureImageView = itemView.findViewById<ImageView>(R.id.disclosure)

                        labelTextView.showText(externalIdentity.name)

                        var externalIdentityValue: String

                        // Twitter values are shown with one leading "@": "abc" becomes "@abc",
                        // while "@abc" stays as it is.
                        if (externalIdentity.source.equals("Twitter", ignoreCase = true)) {
                            externalIdentityValue = if (externalIdentity.value.startsWith("@")) externalIdentity.value else "@" + externalIdentity.value
                        } else {
                            externalIdentityValue = externalIdentity.value
                        }

                        textTextView.text = externalIdentityValue

                        disclosureImageView.setImageDrawable(disclosureArrow)

                        val source = externalIdentity.source

                        // Click behavior depends on the source, compared ignoring case. A null or
                        // unlisted source gives a row with no click handler and no note line.
                        if (null != source) {
                            if (externalIdentity.source.equals("HigherLogic", ignoreCase = true)) {
                                // This source opens HLProfileActivity with the key and provider
                                // stored as tags on the row. The tags are set further down, before
                                // the row is added, so they exist by the time a click happens.
                                itemView.setOnClickListener {
                                    val providerKey = it.getTag(R.id.key) as String
                                    val providerName = it.getTag(R.id.provider) as String

                                    val hlProfileActivity = Intent(lifecycleActivity, HLProfileActivity::class.java)
                                    hlProfileActivity.putExtra("ContactKey", providerKey)
                                    hlProfileActivity.putExtra("Provider", providerName)
                                    startActivity(hlProfileActivity)
                                }
                            } else if (externalIdentity.source.equals("Twitter", ignoreCase = true)) {
                                // Twitter notes use the displayed "@" handle, while Facebook and
                                // LinkedIn notes use the identity URL. All three rows open their
                                // URL tag with ACTION_VIEW.
                                contactNotesSb.append(activity.getString(R.string.SocialProfileTwitter)).append(": ")
                                        .append(textTextView.text).append("\n")
                                itemView.setOnClickListener {
                                    try {
                                        // The cast to String throws when the identity has no URL,
                                        // and the catch turns that into the error toast.
                                        val url = it.getTag(R.id.url) as String
                                        val uri = Uri.parse(url)

                                        if (null != uri) {
                                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                                        } else {
                                            lifecycleActivity?.toast(R.string.ErrorUnableToLoadProfile)
                                        }
                                    } catch (e: Exception) {
                                        Timber.e(e, "Failed to open Twitter profile")

                                        lifecycleActivity?.toast(R.string.ErrorUnableToLoadProfile)
                                    }
                                }
                            } else if (externalIdentity.source.equals("Facebook", ignoreCase = true)) {
                                contactNotesSb.append(activity.getString(R.string.SocialProfileFacebook)).append(": ")
                                        .append(externalIdentity.url).append("\n")
                                itemView.setOnClickListener {
                                    try {
                                        val url = it.getTag(R.id.url) as String
                                        val uri = Uri.parse(url)

                                        if (null != uri) {
                                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                                        } else {
                                            lifecycleActivity?.toast(R.string.ErrorUnableToLoadProfile)
                                        }
                                    } catch (e: Exception) {
                                        Timber.e(e, "Failed to open Facebook profile")

                                        lifecycleActivity?.toast(R.string.ErrorUnableToLoadProfile)                                    }
                                }
                            } else if (externalIdentity.source.equals("LinkedIn", ignoreCase = true)) {
                                contactNotesSb.append(activity.getString(R.string.SocialProfileLinkedIn)).append(": ")
                                        .append(externalIdentity.url).append("\n")
                                itemView.setOnClickListener {
                                    try {
                                        val url = it.getTag(R.id.url) as String
                                        val uri = Uri.parse(url)

                                        if (null != uri) {
                                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                                        } else {
                                            lifecycleActivity?.toast(R.string.ErrorUnableToLoadProfile)
                                        }
                                    } catch (e: Exception) {
                                        Timber.e(e, "Failed to open LinkedIn profile")

                                        lifecycleActivity?.toast(R.string.ErrorUnableToLoadProfile)                                    }
                                }
                            }
                        }

                        itemView.isFocusable = true

                        // The click handlers above read these tags back from the clicked view, so
                        // key, provider and URL must stay on the row view itself.
                        itemView.setTag(R.id.key, externalIdentity.key)
                        itemView.setTag(R.id.provider, externalIdentity.provider)
                        itemView.setTag(R.id.url, externalIdentity.url)

                        binding.externalIdentitiesContainer.addView(itemView)
                    }

                    binding.externalIdentitiesContainer.show()
                    binding.externalIdentitiesContainer.configureDividers()

                    hasContactInfoData = true
                }

                if (canViewProfile && hasContactInfoData) {
                    binding.contactInfoHeader.show()
                    binding.contactInfoContainer.show()
                    binding.contactInfoContainer.configureDividers()
                } else {
                    binding.contactInfoHeader.hide()
                    binding.contactInfoContainer.hide()
                }
            } else {    // profile not viewable or details hidden
                binding.profileBioHeader.hide()
                binding.profileBio.hide()
                binding.contactInfoHeader.hide()
                binding.contactInfoContainer.hide()
            }
        }

        // Without a directory profile, all profile sections are hidden; the roster section below
        // can still show the person.
        if (directoryProfile == null) {
            binding.headerContainer.hide()
            binding.profileBioHeader.hide()
            binding.profileBio.hide()
            binding.contactInfoHeader.hide()
            binding.contactInfoContainer.hide()
        }

        // The roster section shows the roster entry's own fields. Its avatar appears only when
        // there is no directory profile, so two avatars never show at once. Its divider starts
        // invisible and is shown once any contact row below becomes visible.
        if (rosterEntry != null) {
            binding.outerContainer.show()

            binding.rosterHeader.show()
            binding.rosterHeaderDivider.makeInvisible()
            binding.rosterSection.show()

            if (directoryProfile == null) {
                binding.rosterAvatar.avatarLayout.show()
                binding.rosterAvatar.avatarLayout.setAvatar(
                    rosterEntry!!.pictureUrl,
                    rosterEntry!!.givenName,
                    rosterEntry!!.familyName,
                    initialsTextSize,
                    brandingColor,
                    ESAccountManager.isFavoriteEmailHash(rosterEntry!!.emailHash)
                )
            } else {
                binding.rosterAvatar.avatarLayout.hide()
            }

            val name = rosterEntry!!.givenName + " " + rosterEntry!!.familyName
            binding.rosterName.text = name

            // Roster name, title and company only fill contact values that the directory profile
            // left blank.
            if (contactName.isNullOrBlank()) {
                contactName = name
            }

            if (rosterEntry!!.title.isNullOrBlank()) {
                binding.rosterTitle.hide()
            } else {
                binding.rosterTitle.text = rosterEntry!!.title
                binding.rosterTitle.show()

                if (contactTitle.isNullOrBlank()) {
                    contactTitle = rosterEntry!!.title
                }
            }

            if (rosterEntry!!.organization.isNullOrBlank()) {
                binding.rosterCompany.hide()
            } else {
                binding.rosterCompany.text = rosterEntry!!.organization
                binding.rosterCompany.show()

                if (contactCompany.isNullOrBlank()) {
                    contactCompany = rosterEntry!!.organization
                }
            }

            val rosterEntryEmailAddress = rosterEntry?.emailAddress

            // Roster rows follow the same rules as the profile rows, and each visible row also
            // reveals the roster header divider. Roster email and phone become contact values only
            // when those are still blank.
            if (canViewProfile && rosterEntry!!.hideEmail == false && !rosterEntryEmailAddress.isNullOrBlank()) {
                binding.rosterEmail.text = rosterEntryEmailAddress

                binding.rosterEmailRow.setOnClickListener {
                    try {
                        var uri: Uri? = null

                        try {
                            uri = Uri.parse("mailto:" + binding.rosterEmail.text)
                        } catch (e: Exception) {
                            Timber.w(e, "Unable to parse roster attendee's email")
                        }

                        if (null != uri) {
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } else {
                            lifecycleActivity?.toast(R.string.ErrorUnableToLoadURL)
                        }
                    } catch (e: Exception) {
                        Timber.w(e, "Unable to open a new email message for this roster attendee")

                        lifecycleActivity?.toast(R.string.ErrorUnableToLoadURL)
                    }
                }

                binding.rosterEmailRow.show()
                binding.rosterHeaderDivider.show()

                if (contactEmail.isNullOrBlank()) {
                    this.contactEmail = rosterEntryEmailAddress
                }
            } else {
                binding.rosterEmailRow.hide()
            }

            val rosterEntryPhoneNumber = rosterEntry?.phoneNumber

            if (canViewProfile && !rosterEntryPhoneNumber.isNullOrBlank()) {
                binding.rosterPhone.text = rosterEntryPhoneNumber

                binding.rosterPhoneRow.setOnClickListener {
                    try {
                        var uri: Uri? = null

                        try {
                            uri = Uri.parse("tel:" + binding.rosterPhone.text)
                        } catch (e: Exception) {
                            Timber.w(e, "Unable to parse roster attendee's phone number")
                        }

                        if (null != uri) {
                            startActivity(Intent(Intent.ACTION_DIAL, uri))
                        } else {
                            lifecycleActivity?.toast(R.string.ErrorUnableToLoadURL)
                        }
                    } catch (e: Exception) {
                        Timber.w(e, "Unable to parse roster attendee's phone number")

                        lifecycleActivity?.toast(R.string.ErrorUnableToLoadURL)
                    }
                }

                binding.rosterPhoneRow.show()
                binding.rosterHeaderDivider.show()

                if (contactPhone.isNullOrBlank()) {
                    contactPhone = rosterEntryPhoneNumber
                }
            } else {
                binding.rosterPhoneRow.hide()
            }

            val rosterEntryWebsiteUrl = rosterEntry?.websiteUrl

            if (canViewProfile && !rosterEntryWebsiteUrl.isNullOrBlank()) {
                binding.rosterWebsite.text = rosterEntryWebsiteUrl

                binding.rosterWebsiteRow.setOnClickListener {
                    try {
                        var website = binding.rosterWebsite.text.toString()
                        if (!website.startsWith("http")) {
                            website = "http://" + website
                        }

                        var uri: Uri? = null

                        try {
                            uri = Uri.parse(website)
                        } catch (e: Exception) {
                            Timber.w(e, "Unable to prase roster attendee's website")
                        }

                        if (null != uri) {
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } else {
                            lifecycleActivity?.toast(R.string.ErrorUnableToLoadURL)
                        }
                    } catch (e: Exception) {
                        Timber.w(e, "Unable to open roster attendee's website")

                        lifecycleActivity?.toast(R.string.ErrorUnableToLoadURL)
                    }
                }

                binding.rosterWebsiteRow.show()
                binding.rosterHeaderDivider.show()

                // Both the profile and roster websites are added to the notes, so a person with
                // both gets two website lines.
                contactNotesSb.append(activity.getString(R.string.SocialProfileWebsite)).append(": ")
                        .append(rosterEntry!!.websiteUrl).append("\n")
            } else {
                binding.rosterWebsiteRow.hide()
            }

            val rosterEntryCustom1 = rosterEntry?.custom1

            // Custom fields are labelled with the event's socialDirectoryCustom1Label and
            // socialDirectoryCustom2Label, both on screen and in the notes.
            if (canViewProfile && !rosterEntryCustom1.isNullOrBlank()) {
                binding.rosterCustom1.text = rosterEntryCustom1
                binding.rosterCustom1Label.text = event.socialDirectoryCustom1Label
                binding.rosterCustom1Row.show()
                binding.rosterHeaderDivider.show()

                contactNotesSb.append(event.socialDirectoryCustom1Label).append(": ")
                        .append(rosterEntry!!.custom1).append("\n")
            } else {
                binding.rosterCustom1Row.hide()
            }

            val rosterEntryCustom2 = rosterEntry?.custom2

            if (canViewProfile && !rosterEntryCustom2.isNullOrBlank()) {
                binding.rosterCustom2.text = rosterEntryCustom2
                binding.rosterCustom2Label.text = event.socialDirectoryCustom2Label
                binding.rosterCustom2Row.show()
                binding.rosterHeaderDivider.show()

                contactNotesSb.append(event.socialDirectoryCustom2Label).append(": ")
                        .append(rosterEntry!!.custom2)
            } else {
                binding.rosterCustom2Row.hide()
            }

            binding.rosterSection.configureDividers()
        }

        if (rosterEntry == null) {
            binding.rosterHeader.hide()
            binding.rosterSection.hide()
        }

        // Notes are copied into contactNotes here; later appends to the builder are not seen until
        // the next load, which clears it first.
        contactNotes = contactNotesSb.toString()

        // Own-profile detection compares email hashes ignoring case first, then the user ID
        // against the stored user profile's ID. Example: hashes differ but IDs match ignoring
        // case, so the profile counts as the viewer's own.
        isMyProfile = false

        if (accountInfo != null) {
            val userProfile = ESApp.instance.daoSession.userProfileDao.load(accountInfo!!.id)
            if (userProfile != null) {
                if (!emailHash.isNullOrBlank() && !userProfile.emailHash.isNullOrBlank() && emailHash.equals(userProfile.emailHash, ignoreCase = true)) {
                    isMyProfile = true
                } else if (!userId.isNullOrBlank() && !userProfile.id.isNullOrBlank() && userId.equals(userProfile.id, ignoreCase = true)) {
                    isMyProfile = true
                }
            }
        }

        // The message button is hidden for one's own profile or a restricted one, even if it was
        // shown earlier in this run.
        if (!canViewProfile || isMyProfile) {
            binding.sendMessage.hide()
        }

        // The access-denied text differs for signed-in and signed-out viewers.
        if (!canViewProfile) {
            binding.accessDeniedContainer.show()

            if (ESAccountManager.isLoggedIn(ESApp.instance)) {
                binding.accessDenied.largeText.text = getString(R.string.AccessDeniedProfile)
            } else {
                binding.accessDenied.largeText.text = getString(R.string.AccessDeniedProfileNotLoggedIn)
            }
        }

        // Menu items depend on isMyProfile and emailHash, which are final only at this point, so
        // the menu is refreshed last.
        setUpMenu()
    }

    /**
     * Stores the mute flag for the profile's ID together with a display name, then updates the
     * muted badge and the menu item's icon and title to match. Only logs when the profile has no
     * ID.
     */
    private fun setMuteStatus(muted: Boolean) {
        val dpUserId = directoryProfile?.id
        if (dpUserId.isNullOrBlank()) {
            Timber.e("User ID not found; can't set mute status.")
            return
        }

        val userName = directoryProfile?.givenName + " " + directoryProfile?.familyName

        ESAccountManager.setIsMuted(dpUserId, userName, muted)

        binding.muted.showIf(muted)

        val mute = menu?.findItem(R.id.mute)
        if (mute != null) {
            if (muted) {
                mute.setIcon(R.drawable.ic_action_social_unmute)
                mute.setTitle(R.string.MenuItemUnmuteUser)
            } else {
                mute.setIcon(R.drawable.ic_action_social_mute)
                mute.setTitle(R.string.MenuItemMuteUser)
            }
        }
    }

    /**
     * Asks for confirmation before muting; Yes calls setMuteStatus(true) and Cancel only closes.
     * Both handlers find the dialog by its tag, which the unmute, approval and share dialogs also
     * use, and dismiss it. A failure there is logged and muting still goes ahead.
     */
    private fun displayMutePrompt() {
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            val multiButtonDialogFragment = MultiButtonDialogFragment.newInstance()

            val args = Bundle()
            args.putInt("iconId", 0)
            args.putString("title", getString(R.string.SocialProfileMuteDialogTitle))
            args.putString("message", getString(R.string.SocialProfileMuteDialogMessage))
            args.putString("yesButtonText", getString(R.string.SocialProfileMuteDialogYesButton))
            args.putString("noButtonText", getString(R.string.Cancel))

            multiButtonDialogFragment.setArguments(args)

            multiButtonDialogFragment.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    try {
                        val existingYesNoDialogFragment = this@SocialProfileFragment.fragmentManager?.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                        existingYesNoDialogFragment?.dismiss()
                    } catch (e: Exception) {
                        Timber.w("Could not close dialog fragment")
                    }

                    setMuteStatus(true)
                }

                override fun onNeutralActionSelected() {}

                override fun onNegativeActionSelected() {
                    try {
                        val existingYesNoDialogFragment = this@SocialProfileFragment.fragmentManager?.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                        existingYesNoDialogFragment?.dismiss()
                    } catch (e: Exception) {
                        Timber.w("Could not close dialog fragment")
                    }
                }
            })

            multiButtonDialogFragment.show(fragmentManager, "YesNoDialogFragment")
        }
    }

    /**
     * Same flow as displayMutePrompt with the unmute texts; Yes calls setMuteStatus(false).
     */
    private fun displayUnmutePrompt() {
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            val multiButtonDialogFragment = MultiButtonDialogFragment.newInstance()

            val args = Bundle()
            args.putInt("iconId", 0)
            args.putString("title", getString(R.string.SocialProfileUnmuteDialogTitle))
            args.putString("message", getString(R.string.SocialProfileUnmuteDialogMessage))
            args.putString("yesButtonText", getString(R.string.SocialProfileUnmuteDialogYesButton))
            args.putString("noButtonText", getString(R.string.Cancel))

            multiButtonDialogFragment.setArguments(args)

            multiButtonDialogFragment.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    try {
                        val existingYesNoDialogFragment = this@SocialProfileFragment.fragmentManager?.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                        existingYesNoDialogFragment?.dismiss()
                    } catch (e: Exception) {
                        Timber.w("Could not close dialog fragment")
                    }

                    setMuteStatus(false)
                }

                override fun onNeutralActionSelected() {}

                override fun onNegativeActionSelected() {
                    try {
                        val existingYesNoDialogFragment = this@SocialProfileFragment.fragmentManager?.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                        existingYesNoDialogFragment?.dismiss()
                    } catch (e: Exception) {
                        Timber.w("Could not close dialog fragment")
                    }
                }
            })

            multiButtonDialogFragment.show(fragmentManager, "YesNoDialogFragment")
        }
    }

    /**
     * Shown when an unapproved user taps the message button. OK does nothing further, and the
     * second button starts a modal approval check whose result appears as a toast.
     */
    private fun displayApprovalPrompt() {
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            val multiButtonDialogFragment = MultiButtonDialogFragment.newInstance()

            val args = Bundle()
            args.putInt("iconId", 0)
            args.putString("title", getString(R.string.DialogUnapprovedTitle))
            args.putString("message", getString(R.string.DialogUnapprovedMessageMessaging))
            args.putString("yesButtonText", getString(android.R.string.ok))
            args.putString("noButtonText", getString(R.string.DialogUnapprovedCheckStatus))

            multiButtonDialogFragment.setArguments(args)

            multiButtonDialogFragment.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {}
                override fun onNeutralActionSelected() {}

                override fun onNegativeActionSelected() {
                    checkApprovalStatus(true)
                }
            })

            multiButtonDialogFragment.show(fragmentManager, "YesNoDialogFragment")
        }
    }

    /**
     * Starts a CheckApprovalTask unless there is no activity, no event or a task still running.
     * Example: two quick taps start one task, and the second tap and its asModal flag are ignored.
     * The thread pool executor keeps it from queuing behind other AsyncTasks on the serial
     * default.
     */
    private fun checkApprovalStatus(asModal: Boolean) {
        val activity = lifecycleActivity;
        if (activity == null) {
            return
        }

        if (eventId == 0L) {
            return
        }

        if (checkApprovalTask == null || checkApprovalTask?.status != AsyncTask.Status.RUNNING) {
            checkApprovalTask = CheckApprovalTask(activity, eventId, asModal)
            checkApprovalTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Brings the favorite, mute and add-to-contacts items in line with the loaded profile. Returns
     * at once while the menu does not exist yet; onCreateOptionsMenu calls it again.
     */
    private fun setUpMenu() {
        val activity: FragmentActivity? = lifecycleActivity
        if (activity == null) {
            return
        }

        if (menu == null) {
            return
        }

        if (menu != null) {
            val favorite = menu?.findItem(R.id.favorite)

            if (favorite != null) {
                // Favorite appears only on someone else's profile that has an email hash, and its
                // icon reflects the stored favorite state.
                if (!isMyProfile) {
                    if (!emailHash.isNullOrBlank()) {
                        favorite.show()

                        if (emailHash != null && ESAccountManager.isFavoriteEmailHash(emailHash!!)) {
                            favorite.setIcon(R.drawable.ic_action_social_favorite_on)
                        } else {
                            favorite.setIcon(R.drawable.ic_action_social_favorite_off)
                        }
                    } else {
                        favorite.hide()
                    }
                } else {
                    favorite.hide()
                }
            }
        }

        if (menu != null) {
            val mute = menu?.findItem(R.id.mute)
            if (mute != null) {
                // Mute is offered only when signed in and not on one's own profile, with both the
                // user ID and account info known and differing from each other ignoring case.
                // Otherwise the item is hidden and disabled.
                if (ESAccountManager.isLoggedIn(activity) && !isMyProfile) {
                    val userId = this.userId
                    val accountInfo = this.accountInfo

                    if (userId.isNullOrBlank() || accountInfo == null) {
                        mute.setVisible(false)
                        mute.setEnabled(false)
                    } else if (!accountInfo.id.isNullOrBlank() && userId.equals(accountInfo.id, ignoreCase = true)) {
                        mute.setVisible(false)
                        mute.setEnabled(false)
                    } else {
                        mute.setVisible(true)
                        mute.setEnabled(true)

                        if (ESAccountManager.isMutedUserId(userId)) {
                            mute.setIcon(R.drawable.ic_action_social_unmute)
                            mute.setTitle(R.string.MenuItemUnmuteUser)
                        } else {
                            mute.setIcon(R.drawable.ic_action_social_mute)
                            mute.setTitle(R.string.MenuItemMuteUser)
                        }
                    }
                } else {
                    mute.setVisible(false)
                    mute.setEnabled(false)
                }
            }
        }

        if (menu != null) {
            val addToContacts = menu?.findItem(R.id.addToContacts)

            if (addToContacts != null) {
                // Hides and disables add-to-contacts when the event's profile-access role is
                // missing from the role IDs stored for the event; this check does not consult
                // isMyProfile.
                val event: Event? = ESApp.instance.daoSession.eventDao.load(eventId)

                if (event != null) {
                    var profileAccessRoleId = event.profileAccessRoleId

                    if (!profileAccessRoleId.isNullOrBlank()) {
                        val userRoles = HashSet<String>()
                        val roleList = ESApp.instance.daoSession.userRoleDao.queryBuilder()
                                .where(UserRoleDao.Properties.EventId.eq(event.id))
                                .list()

                        for (userRole in roleList) {
                            userRoles.add(userRole.roleId)
                        }

                        if (!userRoles.contains(profileAccessRoleId)) {
                            addToContacts.isVisible = false
                            addToContacts.setEnabled(false)
                        }
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.socialprofile, menu)

        // Keeps the menu for later updates and fills it right away, in case the details loaded
        // before the menu was created.
        this.menu = menu

        setUpMenu()

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = true

        when (item.itemId) {
            R.id.addToContacts -> {
                // Opens the system insert-contact screen prefilled with the collected values,
                // marking email and phone as work entries. Null fields are passed as null extras.
                val addContactIntent = Intent(ContactsContract.Intents.Insert.ACTION)
                addContactIntent.type = ContactsContract.Contacts.CONTENT_TYPE
                addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, contactName)
                addContactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contactTitle)
                addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, contactCompany)
                addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, contactEmail)
                addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, contactPhone)
                addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                addContactIntent.putExtra(ContactsContract.Intents.Insert.NOTES, contactNotes)
                startActivity(addContactIntent)
            }
            R.id.favorite -> {
                // Toggles the favorite flag for the email hash. Example: currently a favorite
                // gives isFavorite false, so the off icon and both avatars update. A
                // DirectoryFragment found by its tag is reloaded so its list reflects the change.
                val userEmailHash = emailHash
                if (userEmailHash.isNullOrBlank()) {
                    Timber.w("Email address is empty; unable to set favorites preference")
                } else {
                    val isFavorite = !ESAccountManager.isFavoriteEmailHash(userEmailHash)

                    ESAccountManager.setIsFavoriteEmailHash(userEmailHash, isFavorite)

                    if (isFavorite) {
                        item.setIcon(R.drawable.ic_action_social_favorite_on)
                    } else {
                        item.setIcon(R.drawable.ic_action_social_favorite_off)
                    }

                    binding.profileAvatar.avatarLayout.setIsFavorite(isFavorite)
                    binding.rosterAvatar.avatarLayout.setIsFavorite(isFavorite)

                    val directoryFragment = fragmentManager?.findFragmentByTag("DirectoryFragment") as? DirectoryFragment

                    directoryFragment?.loadData()
                }
            }
            R.id.mute -> {
                val userId = this.userId

                // Muting oneself is refused; otherwise the prompt matches the current mute state.
                // With accountInfo null, the null-safe equals returns false for the non-blank user
                // ID, so a prompt is shown.
                if (userId.isNullOrBlank()) {
                    Timber.w("User ID is empty; unable to set mute preference")
                } else {
                    val userInfo = this.accountInfo

                    if (userInfo?.id.equals(userId, ignoreCase = true)) {
                        val activity: FragmentActivity? = lifecycleActivity
                        if (activity != null) {
                            activity.toast(R.string.SocialProfileCannotMuteSelf)
                        }
                    } else if (ESAccountManager.isMutedUserId(userId)) {
                        displayUnmutePrompt()
                    } else {
                        displayMutePrompt()
                    }
                }
            }
            // Sharing starts with no format, which first asks the user to choose one.
            R.id.shareAsText -> shareText(null)
            else -> handled = super.onOptionsItemSelected(item)
        }

        return handled
    }

    /**
     * Called first with null to show the format choice. The choice calls back with HTML (positive)
     * or plain text (negative), which exports the contact values and opens the share chooser with
     * the matching MIME type.
     */
    private fun shareText(textType: TextFormat?) {
        val activity: FragmentActivity? = lifecycleActivity
        if (activity == null) {
            return
        }

        if (null == textType) {
            // Without a fragment manager the format dialog cannot be shown, so an export error
            // toast appears instead.
            if (null == fragmentManager) {
                activity.toast(R.string.ErrorFailedToExport, Toast.LENGTH_SHORT)
            } else {
                val fragmentManager = fragmentManager
                if (fragmentManager != null) {
                    val shareFormatDialog = ShareFormatDialog()
                    shareFormatDialog.setListener(object : MultiButtonDialogFragmentListener {
                        override fun onPositiveActionSelected() {
                            shareText(TextFormat.HTML)
                            shareFormatDialog.dismiss()
                        }

                        override fun onNeutralActionSelected() {}

                        override fun onNegativeActionSelected() {
                            shareText(TextFormat.PLAINTEXT)
                            shareFormatDialog.dismiss()
                        }
                    })
                    shareFormatDialog.show(fragmentManager, "YesNoDialogFragment")
                }
            }

            return
        }

        val exporter = SocialProfileExporter(activity)
        val sb = StringBuilder()
        // The exporter receives the stored contact fields, not the views, so a share reflects the
        // last loadDetails run.
        val exported = exporter.export(contactName, contactTitle, contactCompany, contactEmail, contactPhone, contactNotes, textType, sb)

        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND

        if (textType == TextFormat.HTML) {
            shareIntent.type = "text/html"
        } else {
            shareIntent.type = "text/plain"
        }

        shareIntent.putExtra(Intent.EXTRA_TEXT, exported.toString())

        startActivity(Intent.createChooser(shareIntent, getString(R.string.MenuItemShareAsText)))
    }

    /**
     * Switches the fragment to another person. It stores the IDs, forgets account info and
     * own-profile state so both are recomputed, shows the content in tablet mode and scrolls to
     * the top when a scroll view is set. It does not call loadDetails itself, and it needs the
     * binding to exist.
     */
    fun setContent(id: String?, userId: String?, eventId: Long) {
        this.id = id
        this.userId = userId
        this.eventId = eventId

        accountInfo = null
        isMyProfile = false

        directoryProfile = null
        rosterEntry = null

        if (ESApp.instance.isTabletMode) {
            binding.outerContainer.show()
        }

        if (scrollView != null) {
            scrollView?.scrollTo(0, 0)
        }
    }

    inner class SocialProfileUpdateReceiver : BroadcastReceiver() {

        /**
         * Reloads the profile when a broadcast reports success for this fragment's event.
         * Broadcasts for other events, a detached fragment or a profile without an email hash are
         * ignored, and a missing Success extra counts as false.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (eventId == 0L) {
                return
            }

            // getLongExtra defaults to 0, so a broadcast without EventID never matches, because
            // eventId 0 was already rejected above.
            if (intent.getLongExtra("EventID", 0) != eventId) {
                return
            }

            if (lifecycleActivity == null) {
                return
            }

            val success = intent.getBooleanExtra("Success", false)

            if (success) {
                if (!emailHash.isNullOrBlank()) {
                    loadDetails()
                }
            }
        }
    }
}
