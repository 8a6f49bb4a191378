package com.telrerix.eventsential.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityProfileBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.LogoutWithNotesConfirmDialog
import com.telrerix.eventsential.dialog.LogoutWithNotesDialog
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.ExhibitorExporter
import com.telrerix.eventsential.export.SessionExporter
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.IdentitySource
import com.telrerix.eventsential.greendao.OrgExternalIdentity
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.IdentitySourceDao
import com.telrerix.eventsential.greendao.dao.OrgExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.ProductBranding
import com.telrerix.eventsential.util.SettingsManager

import java.lang.ref.WeakReference

import timber.log.Timber

class ProfileActivity : BaseActivity() {
    private lateinit var binding: ActivityProfileBinding
    private var profileUpdateReceiver: ProfileUpdateReceiver? = null
    private var isReceiverRegistered = false
    private var logOutTask: LogOutTask? = null
    private var disclosureDrawable: Drawable? = null
    private var fetchIdentitiesTask: FetchIdentitiesTask? = null
    private var unlinkIdentitiesTask: UnlinkIdentitiesTask? = null
    /**
     * Together these give three states: neither set means loading, fetched means content, and
     * failed means retry.
     */
    private var hasFetchedIdentities = false
    private var hasFailedToFetchIdentities = false
    /**
     * Replaced on every setUpView. Card click handlers read it when clicked, not when the card is
     * built.
     */
    private var userIdentities: ArrayList<OrgExternalIdentity> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // An invalid context ends the activity before any receiver or listener is set up. onResume
        // repeats the check.
        if (contextInvalid) {
            finish()
            return
        }

        //Setup our broadcast receiver
        profileUpdateReceiver = ProfileUpdateReceiver()

        //Setup the toolbar/action bar
        val appBar = binding.toolbar.toolbar
        val brandingColor = ProductBranding.getProductBrandingColor(this)
        setUpActionBar(appBar, brandingColor, false)

        //Handle clicks
        binding.editProfile.setOnClickListener {
            // Profile edits, social networks, password changes and preferences all require
            // connectivity before navigating.
            if (ESApp.instance.isOnline()) {
                val intent = Intent(this, ProfileEditActivity::class.java)
                startActivity(intent)
            } else {
                toast(R.string.ErrorConnectivityRequired)
            }
        }

        binding.socialNetworks.setOnClickListener {
            if (ESApp.instance.isOnline()) {
                val intent = Intent(this, ProfileSocialNetworksActivity::class.java)
                startActivity(intent)
            } else {
                toast(R.string.ErrorConnectivityRequired)
            }
        }

        binding.changePassword.setOnClickListener {
            if (ESApp.instance.isOnline()) {
                val intent = Intent(this, ProfileChangePasswordActivity::class.java)
                startActivity(intent)
            } else {
                toast(R.string.ErrorConnectivityRequired)
            }
        }

        // The session invalidation button exists only in non-production builds.
        if (ESApp.instance.isProduction) {
            //Hide the 'Invalidate Session' button if this is a production build
            binding.invalidateSession.hide()
        } else {
            //Show and color the 'Invalidate Session' button if this is a non-production build
            binding.invalidateSession.show()
            ViewCompat.setBackgroundTintList(binding.invalidateSession, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.SystemRed)))

            binding.invalidateSession.setOnClickListener {
                ESAccountManager.invalidateSession(this)
                toast("Session invalidated.")
            }
        }

        //Create our disclosure drawable
        disclosureDrawable = AppCompatResources.getDrawable(this, R.drawable.ic_disclosure)
    }

    override fun onResume() {
        super.onResume()
        if (contextInvalid) {
            finish()
            return
        }

        //Register for the profile updated broadcast
        registerReceiver(profileUpdateReceiver, IntentFilter("RD_Palermo_Profile"))
        isReceiverRegistered = true

        //Check if we're logged in
        if (!ESAccountManager.isLoggedIn(this)) {
            Timber.e("Not logged in; finishing activity")
            // The receiver is already registered at this point, and finish() still runs onPause,
            // which unregisters it.
            finish()
            return
        }

        //Pull up the active event and organization
        var selectedEvent = ESApp.instance.selectedEvent
        // ESApp.selectedOrg is used first, and the event's tenant is loaded only when no org is
        // selected. If that tenant row is not stored, load returns null and no identity fetch
        // starts.
        var selectedOrg = ESApp.instance.selectedOrg
        if (selectedOrg == null && selectedEvent != null) {
            selectedOrg = ESApp.instance.daoSession.tenantDao.load(selectedEvent.tenantId)
        }

        //Update the profile
        ESAccountManager.updateProfile(this, null)

        //Fetch identities
        selectedOrg?.let {
            fetchIdentities(it.id)
        }

        //Set up the view
        setUpView()
    }

    override fun onPause() {
        //Unregister for broadcasts
        if (isReceiverRegistered) {
            unregisterReceiver(profileUpdateReceiver)
            isReceiverRegistered = false
        }
        // Unregisters the receiver registered in each onResume.
        super.onPause()
    }

    /**
     * Rebuilds the whole screen from the stored profile and the local database. If no profile is
     * stored, it finishes the activity.
     */
    private fun setUpView() {
        //Retrieve our profile - if it fails, bail out
        val profile = ESAccountManager.getMyProfile(this)
        if (profile == null) {
            Timber.e("Profile not found; finishing activity")
            finish()
            return
        }

        //Retrieve our active organization
        var selectedOrg = ESApp.instance.selectedOrg
        // Here ESApp.selectedOrg is used first, and the event's tenant is loaded only when no org
        // is selected.
        var selectedEvent = ESApp.instance.selectedEvent
        if (selectedOrg == null && selectedEvent != null) {
            selectedOrg = ESApp.instance.daoSession.tenantDao.load(selectedEvent.tenantId)
        }

        //Set up the branding color for our assets
        val brandingColor = ProductBranding.getProductBrandingColor(this)
        // One drawable instance is shared by both disclosure views, so the color filter tints
        // both.
        disclosureDrawable?.let { drawable ->
            drawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            binding.editProfileDisclosure.setImageDrawable(drawable)
            binding.socialNetworksDisclosure.setImageDrawable(drawable)
        }

        //Show the profile information
        binding.avatar.avatarLayout.setAvatar(
            photoUrl = profile.displayPictureUrl,
            firstName = profile.givenName,
            lastName = profile.familyName,
            initialsTextSize = resources.getDimension(R.dimen.detail_initials_text_size).toInt(),
            brandingColor = this.brandingColor
        )
        binding.name.text = profile.name
        binding.email.text = profile.emailAddress

        //Display the 'Verify your email address' warning if needed
        binding.editProfileWarning.showIf(ESAccountManager.getEmailAddresses().none { it.emailAddress.equals(profile.emailAddress, ignoreCase = true) && it.isVerified })

        //Show our event and organization preferences settings, or hide the card if both are null
        showPreferencesCard(selectedEvent, selectedOrg)

        //Clear out all identities
        userIdentities.clear()
        // setUpView runs on resume, after each fetch or unlink, and on every profile broadcast.
        // Clearing the container first keeps repeated calls from stacking duplicate cards.
        binding.accountLinkCardsContainer.removeAllViews()

        //If we've got a selected organization, show all cards we want to for it
        if (selectedOrg != null) {
            //Get all sources for this org
            val sources = ArrayList(ESApp.instance.daoSession.identitySourceDao.queryBuilder().where(IdentitySourceDao.Properties.TenantId.eq(selectedOrg.id)).list())

            //Retrieve our identities
            userIdentities = ArrayList(ESApp.instance.daoSession.orgExternalIdentityDao.queryBuilder().where(OrgExternalIdentityDao.Properties.SourceId.`in`(sources.map { it.sourceId }.toList())).list())
            Timber.v("Found ${userIdentities.count()} identities")

            //Inflate our card view
            sources.forEach { s ->
                showAccountLinkCard(s)
            }
        }
    }

    private fun showAccountLinkCard(source: IdentitySource) {
        Timber.v("Showing card for identity source ${source.sourceId} (auth: ${source.supportsAuthentication}, email: ${source.supportsEmailLookup})")

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val container = binding.accountLinkCardsContainer

        //Inflate the card layout
        val card = inflater.inflate(R.layout.profile_account_link_card, container, false) as RelativeLayout

        //Get references to all of our stuff
        val title = card.findViewById<TextView>(R.id.accountLinkTitle)
        val spinner = card.findViewById<ProgressBar>(R.id.accountLinkSpinner)
        val body = card.findViewById<TextView>(R.id.accountLinkBody)
        val profiles = card.findViewById<TextView>(R.id.accountLinkProfiles)
        val dismiss = card.findViewById<AppCompatButton>(R.id.accountLinkDismiss)
        val askPeople = card.findViewById<AppCompatButton>(R.id.accountLinkSetUp)
        val unlink = card.findViewById<AppCompatButton>(R.id.accountLinkUnlink)
        val warning = card.findViewById<ImageView>(R.id.accountLinkWarning)

        //Color the action buttons
        ViewCompat.setBackgroundTintList(askPeople, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.BrandingPrimaryDark)))

        // The two fetch flags are set as a pair in FetchIdentitiesTask, so failed and fetched
        // never hold together. With neither set, the card shows the loading state.
        if (hasFailedToFetchIdentities) {
            //Just show an error message with a retry button and nothing else
            body.showText(getString(R.string.ProfileEditAccountLinkFailedToFetchMessage))
            askPeople.show()
            askPeople.text = getString(R.string.ProfileEditAccountLinkFailedToFetchButton)
            // The retry passes the source's tenantId. fetchIdentities ignores the call while a
            // fetch is RUNNING, and the card is redrawn only when that fetch completes.
            askPeople.setOnClickListener(ProfileActivityClickListener(spinner, body, askPeople, this, source))
            spinner.hide()
            profiles.hide()
            dismiss.hide()
            unlink.hide()
            warning.hide()
        } else if (!hasFetchedIdentities) {
            //Show the card with a spinner
            spinner.show()
            body.hide()
            profiles.hide()
            dismiss.hide()
            askPeople.hide()
            unlink.hide()
            warning.hide()

            //Drop it in while the spinner keeps running
            binding.accountLinkCardsContainer.addView(card)
            // This early return skips the spinner.hide() and addView at the end of the method, so
            // the card is added here itself and its spinner keeps running. The card is rebuilt
            // once FetchIdentitiesTask finishes and calls setUpView.
            return
        } else {
            //Show the appropriate content for the identity we match, if any
            val activeMatch = userIdentities.any { it.sourceId == source.sourceId && it.isActive == true }
            val inactiveMatch = userIdentities.any { it.sourceId == source.sourceId && it.isActive == false }

            if (activeMatch) {
                //If we have an active user identity that matches the current source, show the 'linked profiles and unlink' button version of the card

                //Set up our title and body text
                title.showText(source.profileCardTitle ?: getString(R.string.ProfileEditAccountLinkTitle))
                body.showText(source.cardDescriptionLinked ?: getString(R.string.ProfileEditAccountLinkBodyActive))

                //Populate the display information
                profiles.showText(userIdentities
                    .filter { it.sourceId == source.sourceId && it.isActive == true }
                    .fold("") { list, identity ->
                        list + if (identity.linkMethod == "EmailLookup") {
                            "${identity.emailAddress}\n"
                        } else if (identity.linkMethod == "Authentication") {
                            "${identity.authIdentifier}\n"
                        } else {
                            ""
                        }
                    }.removeSuffix("\n"))

                //Set up the unlink button and show it
                unlink.show()
                // The list is read when the button is clicked, so it reflects the last setUpView
                // call. It holds every active identity loaded for the organization, not only those
                // of this source. With exactly one, the prompt opens directly; otherwise the list
                // screen opens, filtered by SourceID.
                unlink.setOnClickListener {
                    //Get all active identities
                    val matches = userIdentities
                        .filter { it.isActive == true }

                    //If there's only one active profile, just show the unlink prompt.
                    //Otherwise, show a screen with a list they can unlink from.
                    if (matches.count() == 1) {
                        // single() cannot throw here, because the count was just checked to be
                        // exactly one.
                        displayUnlinkPrompt(matches.single())
                    } else {
                        val intent = Intent(this, OrgIdentitiesUnlinkActivity::class.java)
                        intent.putExtra("SourceID", source.sourceId)
                        startActivity(intent)
                    }
                }

                //Hide the 'set up' button and the disclosure action
                askPeople.hide()
                warning.hide()
                dismiss.hide()

                //Reset the account link warnings status
                SettingsManager.setOrgAccountLinkAlertStatus(this, source.tenantId, false)
            } else if (inactiveMatch) {
                //If we have an inactive user identity that matches the current source, show the 're-req link to this attendee' button version of the card

                //Set up our title and body text
                title.showText(source.profileCardTitle ?: getString(R.string.ProfileEditAccountLinkTitle))
                body.showText(source.cardDescriptionUnlinked ?: getString(R.string.ProfileEditAccountLinkBodyInactiveUnlinked))

                //Hide the profiles list
                profiles.hide()

                //Hide the unlink button
                unlink.hide()

                //Set up the 're-req link' button and show it
                askPeople.show()
                askPeople.text = getString(R.string.ProfileEditAccountLinkLinkButton)
                askPeople.setOnClickListener {
                    val intent = Intent(this, OrgIdentityRelinkEmailActivity::class.java)
                    intent.putExtra("SourceID", source.sourceId)
                    startActivity(intent)
                }

                //Hide the disclosure action
                warning.hide()
                dismiss.hide()

                //Reset the account link warnings status
                SettingsManager.setOrgAccountLinkAlertStatus(this, source.tenantId, false)
            } else {
                //If we have no user identity that matches the current source, show the 'Set up' button version of the card

                //Set up our title and body text
                title.showText(source.profileCardTitle ?: getString(R.string.ProfileEditAccountLinkTitle))
                // A source-supplied cardDescriptionUnlinked always wins. Only the fallback string
                // depends on supportsAuthentication. Each branch groups as (description ?:
                // fallback).
                body.showText(
                    if (source.supportsAuthentication) source.cardDescriptionUnlinked
                        ?: getString(R.string.ProfileEditAccountLinkBodyInactiveAuth)
                    else source.cardDescriptionUnlinked
                        ?: getString(R.string.ProfileEditAccountLinkBodyInactiveEmail))

                //Hide the profiles list
                profiles.hide()

                //Hide the unlink button
                unlink.hide()

                //Determine if we have account link warnings active
                val hasWarnings = SettingsManager.getOrgAccountLinkAlertStatus(this, source.tenantId)

                //Set the status of the dismiss button and warning icon
                warning.showIf(hasWarnings)
                // The dismiss listener is attached only when the button is visible.
                dismiss.showIf(hasWarnings)

                //If the dismiss button is visible, set up the click handler
                if (hasWarnings) {
                    dismiss.setOnClickListener {
                        dismissAccountLinkWarnings()
                    }
                }

                //Set up the 'set up' button and show it
                askPeople.show()
                askPeople.text = getString(R.string.ProfileEditAccountLinkSetUp)
                askPeople.setOnClickListener {
                    setUpIdentity(source)
                }
            }
        }

        //Hide the dialog spinner
        spinner.hide()

        //Drop it in!
        binding.accountLinkCardsContainer.addView(card)
    }

    /**
     * When a source supports both authentication and email lookup, authentication is used.
     */
    private fun setUpIdentity(source: IdentitySource) {
        if (ESApp.instance.isOnline()) {
            //Create a new identity for us!
            if (source.supportsAuthentication) {
                //Start the auth activity to fetch a login token
                val intent = Intent(this, OrgIdentityAuthActivity::class.java)
                // The source is passed under the key "id" here but under "SourceID" to the unlink
                // and relink screens. The receiving activity must read these exact keys.
                intent.putExtra("id", source.sourceId)
                intent.putExtra("TenantID", source.tenantId)
                startActivity(intent)
            } else if (source.supportsEmailLookup) {
                //Send the user to add an email address in the edit profile activity
                startActivity(Intent(this, ProfileEditActivity::class.java).putExtra("Autoscroll", "AutoscrollToEmails"))
            } else {
                Timber.e("Source ${source.sourceId} does not support either authentication or email lookup!")
                toast(R.string.ProfileEditAccountLinkInvalidConfig)
            }
        } else {
            toast(R.string.ErrorConnectivityRequired)
        }
    }

    /**
     * An event takes precedence over an organization. The event card passes EventID and the org
     * card passes TenantID to the same preferences activity.
     */
    private fun showPreferencesCard(event: Event?, org: Tenant?) {
        //If we have no event and no org, hide the card and bail
        if (event == null && org == null) {
            binding.preferencesCard.hide()
            return
        }

        //If we have an event, show the preferences card for it
        if (event != null) {
            //Make the card visible
            binding.preferencesCard.show()

            //Set up the logo
            if (event.logoUrl.isNullOrBlank() || event.logoUrl == "null") {
                //If we don't have a logo to display, hide the view
                binding.preferencesLogo.hide()
            } else {
                PicassoHttp.getInstance(this)?.load(event.logoUrl.withMaxSize(720))?.into(binding.preferencesLogo)
                binding.preferencesLogo.show()
            }

            //Set the branding properties
            binding.preferencesTitle.text = getString(R.string.ProfileEditEventPreferencesTitle)
            binding.preferencesBody.text = getString(R.string.ProfileEditEventPreferencesBody)
            binding.preferencesManage.text = getString(R.string.ProfileEditEventPreferencesManage)
            // Falls back to BrandingPrimaryDark when the event has no branding color.
            ViewCompat.setBackgroundTintList(binding.preferencesManage, ColorStateList.valueOf(event.brandingColor ?: ContextCompat.getColor(this, R.color.BrandingPrimaryDark)))

            //Handle clicks on the 'manage preferences' button
            binding.preferencesManage.setOnClickListener {
                if (ESApp.instance.isOnline()) {
                    //Show the event preferences page, passing the ID of the event
                    val intent = Intent(this, ProfilePreferencesActivity::class.java)
                    intent.putExtra("EventID", event.id)
                    startActivity(intent)
                } else {
                    toast(R.string.ErrorConnectivityRequired)
                }
            }
        } else if (org != null) { //Otherwise, if we have an org, show the preferences card for it
            //Make the card visible
            binding.preferencesCard.show()

            //Set up the logo
            if (org.logoUrl.isNullOrBlank() || org.logoUrl == "null") {
                //If we don't have a logo to display, hide the view
                binding.preferencesLogo.hide()
            } else {
                PicassoHttp.getInstance(this)?.load(org.logoUrl.withMaxSize(720))?.into(binding.preferencesLogo)
                binding.preferencesLogo.show()
            }

            //Set the branding properties
            binding.preferencesTitle.text = getString(R.string.ProfileEditOrgPreferencesTitle)
            binding.preferencesBody.text = getString(R.string.ProfileEditOrgPreferencesBody)
            binding.preferencesManage.text = getString(R.string.ProfileEditOrgPreferencesManage)
            // Falls back to BrandingPrimaryDark when the organization has no branding color.
            ViewCompat.setBackgroundTintList(binding.preferencesManage, ColorStateList.valueOf(org.brandingColor ?: ContextCompat.getColor(this, R.color.BrandingPrimaryDark)))

            //Handle clicks on the 'manage preferences' button
            binding.preferencesManage.setOnClickListener {
                if (ESApp.instance.isOnline()) {
                    //Show the organization preferences page, passing the ID of the organization
                    val intent = Intent(this, ProfilePreferencesActivity::class.java)
                    intent.putExtra("TenantID", org.id)
                    startActivity(intent)
                } else {
                    toast(R.string.ErrorConnectivityRequired)
                }
            }
        }
    }

    /**
     * Persists the dismissed state first, then fades the warning icon and the dismiss button on
     * every card together. Any exception is logged and swallowed.
     */
    private fun dismissAccountLinkWarnings() {
        //Get our active organization
        var selectedOrg = ESApp.instance.selectedOrg
        var selectedEvent = ESApp.instance.selectedEvent
        if (selectedOrg == null && selectedEvent != null) {
            selectedOrg = ESApp.instance.daoSession.tenantDao.load(selectedEvent.tenantId)
        }
        if (selectedOrg == null) {
            return
        }

        //Handle exceptions gracefully
        try {
            //Turn off the warnings
            SettingsManager.setOrgAccountLinkAlertStatus(this, selectedOrg.id, false)

            //Dismiss all warnings by fading them out and disabling the click handler
            if (binding.accountLinkCardsContainer.childCount == 0) {
                // With no cards there is nothing to animate, but the setting has already been
                // turned off.
                return
            }
            val animatorSet = AnimatorSet()
            val list: MutableList<Animator> = java.util.ArrayList()
            for (i in 0 until binding.accountLinkCardsContainer.childCount) {
                val child = binding.accountLinkCardsContainer.getChildAt(i)
                val accountLinkWarning = child.findViewById<ImageView>(R.id.accountLinkWarning)
                val accountLinkDismiss = child.findViewById<AppCompatButton>(R.id.accountLinkDismiss)
                // The button is disabled so it cannot be clicked during or after the fade. Alpha 0
                // keeps the views in the layout, so cards do not resize.
                accountLinkDismiss.isEnabled = false
                list.add(ObjectAnimator.ofFloat(accountLinkWarning, View.ALPHA, 1.0f, 0.0f))
                list.add(ObjectAnimator.ofFloat(accountLinkDismiss, View.ALPHA, 1.0f, 0.0f))
            }
            animatorSet.playTogether(list)
            animatorSet.duration = 500
            animatorSet.start()
        } catch (e: java.lang.Exception) {
            Timber.e(e, "Failed to dismiss account link warnings")
        }
    }

    /**
     * A new task is started unless the previous one is RUNNING. A finished or never-run task is
     * simply replaced.
     */
    private fun fetchIdentities(orgId: Long) {
        //Bail if we're already busy trying to fetch
        if ((fetchIdentitiesTask != null && fetchIdentitiesTask?.status == AsyncTask.Status.RUNNING)) {
            return
        }

        //Fetch the user's identities in a separate thread
        fetchIdentitiesTask = FetchIdentitiesTask(WeakReference(this), orgId)
        fetchIdentitiesTask?.execute()
    }

    /**
     * Only one unlink request runs at a time. A call made while one is RUNNING is dropped.
     */
    private fun unlinkIdentities(orgId: Long, identityIds: List<String>) {
        //Bail if we're already busy trying to unlink
        if ((unlinkIdentitiesTask != null && unlinkIdentitiesTask?.status == AsyncTask.Status.RUNNING)) {
            return
        }

        //Unlink identities in a separate thread
        unlinkIdentitiesTask = UnlinkIdentitiesTask(WeakReference(this), orgId, identityIds)
        unlinkIdentitiesTask?.execute()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.profile_overview, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //Handle clicking the 'Up' button
        if (item.itemId == android.R.id.home) {
            //Close 'er down
            finish()
            return true
        }

        //Handle the 'Logout' button
        if (item.itemId == R.id.logout) {
            displayLogoutPrompt()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A note counts only when it is non-null and non-empty. For example, 2 session notes plus 0
     * exhibitor notes gives 2, which shows the notes warning. There, positive exports the notes
     * first, neutral logs out straight away, and negative cancels.
     */
    private fun displayLogoutPrompt() {
        //If any session or exhibitor notes exist, show the warning dialog
        val notes: Long = ESApp.instance.daoSession.sessionDao.queryBuilder().where(
            SessionDao.Properties.Notes.isNotNull(),
            SessionDao.Properties.Notes.notEq("")
        ).count()
        val exhibitorNotes: Long = ESApp.instance.daoSession.exhibitorDao.queryBuilder().where(
            ExhibitorDao.Properties.Notes.isNotNull(),
            ExhibitorDao.Properties.Notes.notEq("")
        ).count()
        if (notes + exhibitorNotes > 0) {
            //Show the warning dialog
            val dialog = LogoutWithNotesDialog.newInstance()
            val args = Bundle()
            args.putString("title", getString(R.string.DialogLogOutTitle))
            dialog.setArguments(args)
            dialog.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    closeDialog()
                    // Passing null makes exportNotes ask for the format first.
                    exportNotes(null)
                }

                override fun onNegativeActionSelected() {
                    closeDialog()
                }

                override fun onNeutralActionSelected() {
                    //Log them out
                    closeDialog()
                    logOut()
                }
            })
            // Every prompt uses this tag, so closeDialog finds whichever one is showing.
            dialog.show(supportFragmentManager, "YesNoDialogFragment")
        } else {
            //Show the standard prompt!
            val dialog: MultiButtonDialogFragment = MultiButtonDialogFragment.newInstance()
            val args = Bundle()
            args.putInt("iconId", 0)
            args.putString("title", getString(R.string.DialogLogOutTitle))
            args.putString("message", getString(R.string.DialogLogOutMessageNoNotes))
            args.putString("yesButtonText", getString(R.string.LogOut))
            args.putString("noButtonText", getString(R.string.Cancel))
            dialog.setArguments(args)
            dialog.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    closeDialog()
                    logOut()
                }

                override fun onNegativeActionSelected() {
                    closeDialog()
                }

                override fun onNeutralActionSelected() {}
            })
            dialog.show(supportFragmentManager, "YesNoDialogFragment")
        }
    }

    /**
     * The prompt names the authIdentifier unless it is null or empty, in which case it names the
     * email address. That value replaces the "[identity]" placeholder in the message.
     */
    private fun displayUnlinkPrompt(identity: OrgExternalIdentity) {
        //Display a message asking if they want to unlink the profile
        val identifier = if (!identity.authIdentifier.isNullOrEmpty()) identity.authIdentifier else identity.emailAddress

        //Show the warning dialog
        val dialog: MultiButtonDialogFragment = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putString("title", getString(R.string.ProfileEditAccountUnlinkDialogTitle))
        args.putString("message", getString(R.string.ProfileEditAccountUnlinkDialogMessage).replace("[identity]", identifier))
        args.putString("yesButtonText", getString(R.string.ProfileEditAccountUnlinkDialogYesButton))
        args.putString("noButtonText", getString(android.R.string.cancel))
        dialog.setArguments(args)
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            // The organization is resolved again at confirm time. If none can be resolved, nothing
            // is unlinked.
            override fun onPositiveActionSelected() {
                //Get our active organization
                var selectedOrg = ESApp.instance.selectedOrg
                var selectedEvent = ESApp.instance.selectedEvent
                if (selectedOrg == null && selectedEvent != null) {
                    selectedOrg = ESApp.instance.daoSession.tenantDao.load(selectedEvent.tenantId)
                }
                if (selectedOrg == null) {
                    return
                }

                //Unlink the identity
                unlinkIdentities(orgId = selectedOrg.id, identityIds = arrayListOf(identity.id))
            }

            override fun onNegativeActionSelected() {
                closeDialog()
            }

            override fun onNeutralActionSelected() {}
        })
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    /**
     * The method runs in two steps. A null type shows the format picker, which calls back with
     * HTML (positive) or PLAINTEXT (negative). A non-null type builds and shares the text.
     */
    private fun exportNotes(type: TextFormat?) {
        //Is this our first time calling us?
        if (type == null) {
            //Ask them how they want to format the exported notes
            val dialog: ShareFormatDialog = ShareFormatDialog()
            dialog.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    exportNotes(TextFormat.HTML)
                }

                override fun onNegativeActionSelected() {
                    exportNotes(TextFormat.PLAINTEXT)
                }

                override fun onNeutralActionSelected() {}
            })
            dialog.show(supportFragmentManager, "YesNoDialogFragment")
            return
        }
        val notes = StringBuilder()
        val sessions = ESApp.instance.daoSession.sessionDao.queryBuilder().where(
            SessionDao.Properties.Notes.isNotNull(),
            SessionDao.Properties.Notes.notEq("")
        ).list()
        val exhibitors = ESApp.instance.daoSession.exhibitorDao.queryBuilder().where(
            ExhibitorDao.Properties.Notes.isNotNull(),
            ExhibitorDao.Properties.Notes.notEq("")
        ).list()
        // The session export runs first, and its result is handed to the exhibitor export as its
        // notes argument.
        val noteString = ExhibitorExporter(this).export(
            list = exhibitors,
            format = type,

            //Export session exporter's contents into our generic notes builder
            notes = SessionExporter(
                this
            ).export(
                list = sessions,
                format = type,
                notes = notes,
                contextTitle = null,
                contextDate = null
            )
        ).toString()

        //Prepare the share intent
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        // The MIME type is always text/plain, even when HTML is chosen.
        intent.type = "text/plain"

        //Set the message content
        intent.putExtra(Intent.EXTRA_TEXT, noteString)

        //Show the dialog
        startActivityForResult(Intent.createChooser(intent, getString(R.string.MenuItemShareAllNotes)), Constants.REQUEST_CODE_SHARE)
    }

    /**
     * 1012 matches the chooser launched in exportNotes. resultCode is not checked, so the logout
     * confirmation appears whenever the chooser returns, whether or not anything was shared.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //Handle the return value for our logout warning dialog
        if (requestCode == Constants.REQUEST_CODE_SHARE) {
            //Once they've had a chance to share, show the dialog
            val dialog = LogoutWithNotesConfirmDialog.newInstance()
            val args = Bundle()
            args.putString("title", getString(R.string.DialogLogOutConfirmTitle))
            dialog.setArguments(args)
            dialog.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    //Log them out
                    closeDialog()
                    logOut()
                }

                override fun onNegativeActionSelected() {
                    closeDialog()
                }

                override fun onNeutralActionSelected() {}
            })
            dialog.show(supportFragmentManager, "YesNoDialogFragment")
        }
    }

    /**
     * Only a MultiButtonDialogFragment found under the shared tag is dismissed. Any failure is
     * logged and ignored.
     */
    private fun closeDialog() {
        try {
            val prev: Fragment? = supportFragmentManager.findFragmentByTag("YesNoDialogFragment")
            val df = prev as? MultiButtonDialogFragment
            df?.dismiss()
        } catch (e: java.lang.Exception) {
            Timber.w("Could not close dialog fragment")
        }
    }

    /**
     * Repeated logout taps are ignored while a LogOutTask is RUNNING.
     */
    private fun logOut() {
        //Bail if there's already a log out task executing
        if ((logOutTask != null && logOutTask?.status == AsyncTask.Status.RUNNING)) {
            return
        }

        //Log out in a background thread
        logOutTask = LogOutTask(WeakReference(this), "User explicitly logged out from profile screen")
        logOutTask?.execute()
    }

    /**
     * Identities are fetched on a background thread. Offline short-circuits with a failed response
     * carrying -999 as its status code. A cleared context returns a plain failure.
     */
    private inner class FetchIdentitiesTask(val ctxRef: WeakReference<Context>, val orgId: Long) : AsyncTask<Void?, Void?, NetworkResponse>() {
        override fun doInBackground(vararg voids: Void?): NetworkResponse {
            //If we're offline, bail
            if (!ESApp.instance.isOnline()) {
                return NetworkResponse(false, -999)
            }

            //Get the context, if possible
            val c = ctxRef.get() ?: return NetworkResponse(false)
            return ESAccountManager.getOrganizationIdentities(c, orgId)
        }

        /**
         * Both outcomes redraw the cards, either with identity content or with the retry message.
         * success is force-unwrapped, so a null value throws.
         */
        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)

            //Get the context, if possible
            ctxRef.get() ?: return

            //Handle based on the success or failure status of the request
            if (resp.success!!) {
                hasFetchedIdentities = true
                hasFailedToFetchIdentities = false
                Timber.v("Fetched user identities successfully")
                setUpView()
            } else {
                hasFetchedIdentities = false
                hasFailedToFetchIdentities = true
                Timber.e("Failed to fetch user identities: ${resp.statusCode}")
                setUpView()
            }
        }
    }

    private inner class UnlinkIdentitiesTask(val ctxRef: WeakReference<Context>, val orgId: Long, val identityIds: List<String>) : AsyncTask<Void?, Void?, NetworkResponse>() {
        /**
         * The loading dialog is shown only when online. doInBackground checks connectivity again,
         * and a request rejected offline still reaches onPostExecute.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            //If we're online, show the 'loading' dialog
            if (ESApp.instance.isOnline()) {
                val dialog: LoadingDialogFragment = LoadingDialogFragment.newInstance(getString(R.string.ProfileEditAccountUnlinking))
                dialog.show(supportFragmentManager, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg voids: Void?): NetworkResponse {
            //If we're offline, bail
            if (!ESApp.instance.isOnline()) {
                return NetworkResponse(false, -999)
            }

            //Get the context, if possible
            val c = ctxRef.get() ?: return NetworkResponse(false)

            //Unlink the identity
            Timber.d("Attempting to unlink identity...")
            return ESAccountManager.removeOrganizationIdentities(c, orgId, identityIds)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)

            //Get the context, if possible
            val c = ctxRef.get() ?: return

            //Dismiss the loading dialog
            (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment?)?.dismissAllowingStateLoss()

            //Handle based on the success or failure status of the request
            if (resp.success!!) {
                Timber.v("Unlinked identity successfully")
                c.toast(R.string.ProfileEditAccountUnlinkSuccessful)
                // On success the view is rebuilt from the local database. On failure the cards are
                // left as they were.
                setUpView()
            } else {
                Timber.e("Failed to unlink identity: ${resp.statusCode}")
                c.toast(getString(R.string.ProfileEditAccountUnlinkFailed))
            }
        }
    }

    private inner class LogOutTask(val ctxRef: WeakReference<Context>, val reason: String) : AsyncTask<Void?, Void?, Boolean>() {
        override fun onPreExecute() {
            super.onPreExecute()

            //Get the context, if possible
            ctxRef.get() ?: return

            //Show the loading dialog
            val dialog =
                LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoggingOut))
            dialog.show(supportFragmentManager, "LoadingDialogFragment")
        }

        override fun doInBackground(vararg voids: Void?): Boolean {
            //Get the context, if possible
            Timber.d("Terminating user session...")
            val c: Context = ctxRef.get() ?: return false

            //Log out on the server properly as well
            return ESAccountManager.terminateUserSession(c, reason)
        }

        /**
         * On success the selected org and event are cleared, the task is restarted at the app
         * loader with the back stack cleared, and every activity in this affinity is finished.
         */
        override fun onPostExecute(success: Boolean) {
            super.onPostExecute(success)

            //Get the context, if possible
            val c: Context = ctxRef.get() ?: return

            //Dismiss the loading dialog
            (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment?)?.dismissAllowingStateLoss()

            //Once logged out, restart from the app loader
            if (success) {
                ESApp.instance.selectedOrg = null
                ESApp.instance.selectedEvent = null
                val intent = Intent(c, AppLoaderActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                c.toast(R.string.ToastLoggedOut)
                finishAffinity()
            } else {
                Timber.e("Failed to clear user data.")
                // If the server logout fails, the app's own data is wiped through
                // ActivityManager.clearApplicationUserData. The failure toast appears only if that
                // call throws.
                try {
                    var manager: ActivityManager? = null
                    val service = c.getSystemService(Context.ACTIVITY_SERVICE)
                    if (service is ActivityManager) {
                        manager = service
                    }
                    manager?.clearApplicationUserData()
                } catch (e: java.lang.Exception) {
                    Timber.e(e, "Failed to clear user data using ActivityManager")
                    c.toast(R.string.ErrorFailedToLogOut)
                }
            }
        }
    }

    /**
     * Registered only between onResume and onPause. A broadcast without a true "Success" extra is
     * ignored.
     */
    inner class ProfileUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getBooleanExtra("Success", false)) {
                //Update the main screen with the new profile information
                setUpView()
            }
        }
    }

    companion object {
        /** The identity card's retry click (showAccountLinkCard), as ProfileActivityClickListener calls it. */
        @JvmStatic
        fun handleClick(progressBar: ProgressBar, textView: TextView, button: AppCompatButton, activity: ProfileActivity, identitySource: IdentitySource, view: View) {
            progressBar.show()
            textView.hide()
            button.hide()
            activity.fetchIdentities(identitySource.tenantId)
        }
    }
}
