/*
 * Lets the signed-in user edit their own profile record, loaded from the local greenDAO store, and
 * pushes the result to the server through a chain of AsyncTasks. Field dialogs write straight into
 * the shared profile object and set dataHasChanged. Picking a camera or gallery photo starts an
 * upload-URL request at once, so that a later save can run image upload, then an optional version
 * refresh, then the profile push. The upload and version steps each call saveProfileChanges again
 * when they succeed. The email list is rebuilt from ESAccountManager and lets the user add an
 * address or open a management screen for one. Fields such as imageUploadURL,
 * isRequestingImageUploadURL and userHasRequestedSave carry state between these tasks.
 */
package com.telrerix.eventsential.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.telephony.PhoneNumberUtils
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityProfileEditBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.UserProfile
import com.telrerix.eventsential.greendao.dao.IdentitySourceDao
import com.telrerix.eventsential.greendao.dao.UserProfileDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.ProductBranding
import com.telrerix.eventsential.util.Tools

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

import timber.log.Timber

class ProfileEditActivity : BaseActivity() {

    private lateinit var binding: ActivityProfileEditBinding
    /**
     * The profile row being edited; every dialog mutates this same instance, and it is handed to
     * UploadImageTask and UpdateProfileTask, so their writes land on it too.
     */
    private lateinit var profile: UserProfile

    /**
     * Set when the user opens the email management screen or adds an email; saveProfileChanges
     * then pulls the server profile first to refresh profile.version, and GetLatestVersionCodeTask
     * clears it before continuing the save.
     */
    private var updateVersionCodeBeforeSaving: Boolean = false
    /**
     * Drives both the unsaved-changes prompt in displayCancelPrompt and whether the save menu item
     * saves or simply finishes.
     */
    private var dataHasChanged: Boolean = false
    /**
     * Set by addEmail and cleared only after FetchEmailAddressesTask succeeds, so onResume keeps
     * re-fetching the address list until one fetch works.
     */
    private var emailAddressesChanged: Boolean = false

    /**
     * A picked image is held either as a content Uri (gallery) or as a local file path (camera);
     * onActivityResult sets one and nulls the other, and UploadImageTask reads whichever is
     * present.
     */
    private var imageUri: Uri? = null
    private var imageFilePath: String? = null
    /**
     * Path of the file handed to the camera app; it is kept separately until the camera reports
     * RESULT_OK, then copied into imageFilePath.
     */
    private var pendingCameraFilePath: String? = null
    private var imageMimeType: String? = null

    /**
     * True while GetImageUploadURLTask is in flight; saveProfileChanges checks it to defer the
     * save until the URL arrives.
     */
    private var isRequestingImageUploadURL: Boolean = false
    /**
     * Upload target returned by the server for the current image; it is cleared after a successful
     * upload so a repeated save does not upload again.
     */
    private var imageUploadURL: String? = null

    /**
     * Records that Save was pressed while the upload URL was still being requested, so
     * GetImageUploadURLTask resumes the save with uploadImage when it finishes.
     */
    private var userHasRequestedSave: Boolean = false
    private var hasCamera: Boolean = false

    /**
     * Each task reference is kept so that a second tap cannot start a duplicate while the previous
     * instance has status RUNNING.
     */
    private var getLatestVersionCodeTask: GetLatestVersionCodeTask? = null
    private var updateProfileTask: UpdateProfileTask? = null
    private var fetchEmailAddressesTask: FetchEmailAddressesTask? = null
    private var addEmailTask: AddEmailTask? = null
    private var getImageUploadUrlTask: GetImageUploadURLTask? = null
    private var uploadImageTask: UploadImageTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileEditBinding.inflate(layoutInflater)
        this.setContentView(binding.root)

        /* Set up action bar */
        setUpActionBar(binding.toolbar.toolbar, ProductBranding.getProductBrandingColor(this), false)

        // Without an account email there is no way to find the profile row, so the screen closes
        // before any view is wired up.
        val account = ESAccountManager.getAccountInfo(this)
        if (account == null || account.email.isNullOrBlank()) {
            Timber.e("Account info not found; finishing activity")
            finish()
            return
        }

        try {
            // uniqueOrThrow throws when no single row matches the account email; the catch turns
            // that into a toast and finishes the activity, so profile is always initialised past
            // this block.
            val lUsers = ESApp.instance.daoSession.userProfileDao.queryBuilder()
                .where(UserProfileDao.Properties.EmailAddress.isNotNull,
                       UserProfileDao.Properties.EmailAddress.eq(account.email))
                .uniqueOrThrow()

            profile = lUsers
        } catch (e: Exception) {
            Timber.e(e, "Person record not found")
            Extensions.toast(this, R.string.ErrorUnableToLoadOwnProfile)
            finish()
            return
        }

        // FEATURE_CAMERA_ANY is checked first; the back and front camera features are checked as
        // well, so a device reporting only one of them still shows the camera button.
        val pm = packageManager
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            hasCamera = true
        }
        if (!hasCamera && (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))) {
            hasCamera = true
        }
        Extensions.showIf(binding.camera, hasCamera)

        binding.camera.setOnClickListener { dispatchCamera() }
        binding.camera.setColorFilter(ProductBranding.getProductBrandingColorDark(this), PorterDuff.Mode.SRC_ATOP)

        binding.gallery.setOnClickListener { dispatchGallery() }
        binding.gallery.setColorFilter(ProductBranding.getProductBrandingColorDark(this), PorterDuff.Mode.SRC_ATOP)

        // Blank input is ignored here, so the first name can be changed but never cleared; the
        // last name dialog below follows the same rule.
        binding.firstNameContainer.setOnClickListener {
            val d = this
            val view = LayoutInflater.from(d).inflate(R.layout.dialog_edittext, null)

            val editText = view.findViewById<View>(R.id.editText) as EditText
            // Only flag bits are set with no input class, so the editor relies on the flags for
            // capitalisation and for suppressing suggestions.
            editText.inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            if (!profile.givenName.isNullOrBlank()) {
                editText.append(profile.givenName)
            }

            AlertDialog.Builder(d)
                .setTitle(getString(R.string.ProfileEditFirstNameLabel))
                .setView(view)
                .setPositiveButton(getString(R.string.Save)) { _, _ ->
                    val value = editText.text.toString().trim { it <= ' ' }
                    if (value.isNotBlank()) {
                        profile.givenName = value
                        binding.firstNameValue.text = value
                        dataHasChanged = true
                    }
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .create()
                .show()
        }

        binding.lastNameContainer.setOnClickListener {
            val d = this
            val view = LayoutInflater.from(d).inflate(R.layout.dialog_edittext, null)

            val editText = view.findViewById<View>(R.id.editText) as EditText
            editText.inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            if (!profile.familyName.isNullOrBlank()) {
                editText.append(profile.familyName)
            }

            AlertDialog.Builder(d)
                .setTitle(getString(R.string.ProfileEditLastNameLabel))
                .setView(view)
                .setPositiveButton(getString(R.string.Save)) { _, _ ->
                    val value = editText.text.toString().trim { it <= ' ' }
                    if (value.isNotBlank()) {
                        profile.familyName = value
                        binding.lastNameValue.text = value
                        dataHasChanged = true
                    }
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .create()
                .show()
        }

        // The bio is edited on its own screen; the text comes back as the "Bio" extra handled in
        // onActivityResult under REQUEST_CODE_BIO.
        binding.bioContainer.setOnClickListener {
            val intent = Intent(this@ProfileEditActivity, ProfileEditBioActivity::class.java)
            startActivityForResult(intent, Constants.REQUEST_CODE_BIO)
        }

        binding.titleContainer.setOnClickListener {
            val d = this
            val view = LayoutInflater.from(d).inflate(R.layout.dialog_edittext, null)

            val editText = view.findViewById<View>(R.id.editText) as EditText
            editText.inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            if (!profile.title.isNullOrBlank()) {
                editText.append(profile.title)
            }

            AlertDialog.Builder(d)
                .setTitle(getString(R.string.ProfileEditTitleLabel))
                .setView(view)
                .setPositiveButton(getString(R.string.Save)) { _, _ ->
                    val value = editText.text.toString().trim { it <= ' ' }
                    // Unlike the name fields, a blank title is stored as an empty string and shown
                    // as the not-set label in italics, so the title can be cleared.
                    profile.title = value
                    if (value.isBlank()) {
                        binding.titleValue.text = getString(R.string.ProfileNotSetLabel)
                        binding.titleValue.setTypeface(null, Typeface.ITALIC)
                    } else {
                        binding.titleValue.text = value
                        binding.titleValue.setTypeface(null, Typeface.NORMAL)
                    }
                    dataHasChanged = true
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .create()
                .show()
        }

        binding.organizationContainer.setOnClickListener {
            val d = this
            val view = LayoutInflater.from(d).inflate(R.layout.dialog_edittext, null)

            val editText = view.findViewById<View>(R.id.editText) as EditText
            editText.inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            if (!profile.company.isNullOrBlank()) {
                editText.append(profile.company)
            }

            AlertDialog.Builder(d)
                .setTitle(getString(R.string.ProfileEditOrganizationLabel))
                .setView(view)
                .setPositiveButton(getString(R.string.Save)) { _, _ ->
                    val value = editText.text.toString().trim { it <= ' ' }
                    // A blank organization is stored as null rather than an empty string;
                    // setUpProfileViews then redraws every field, including the not-set label.
                    if (value.isNotBlank()) {
                        profile.company = value
                    } else {
                        profile.company = null
                    }
                    dataHasChanged = true
                    setUpProfileViews()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .create()
                .show()
        }

        binding.phoneContainer.setOnClickListener {
            val d = this
            val view = LayoutInflater.from(d).inflate(R.layout.dialog_edittext, null)

            val editText = view.findViewById<View>(R.id.editText) as EditText
            editText.inputType = InputType.TYPE_CLASS_PHONE
            val title: String
            val buttonText: String
            // An existing number is prefilled in US formatting and the dialog is titled as a
            // modification; otherwise it is titled as an addition with an empty field.
            if (!profile.phoneNumber.isNullOrBlank()) {
                title = getString(R.string.ProfileModifyPhoneDialogTitle)
                buttonText = getString(R.string.Save)

                val formatted: String?
                formatted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    PhoneNumberUtils.formatNumber(profile.phoneNumber, "US")
                } else {
                    @Suppress("DEPRECATION")
                    PhoneNumberUtils.formatNumber(profile.phoneNumber)
                }

                // PhoneNumberUtils.formatNumber returns null when it cannot format the input, so
                // the raw stored number is used instead.
                editText.append(formatted ?: profile.phoneNumber)
            } else {
                title = getString(R.string.ProfileAddPhoneDialogTitle)
                buttonText = getString(R.string.Add)
            }

            AlertDialog.Builder(d)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(buttonText) { _, _ ->
                    val value = editText.text.toString().trim { it <= ' ' }
                    if (value.isNotBlank()) {
                        // The typed text is stored as entered, formatting characters included;
                        // only the display is reformatted.
                        profile.phoneNumber = value
                    } else {
                        profile.phoneNumber = null
                    }
                    dataHasChanged = true
                    setUpProfileViews()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .create()
                .show()
        }

        binding.websiteContainer.setOnClickListener {
            val d = this
            val view = LayoutInflater.from(d).inflate(R.layout.dialog_edittext, null)

            val editText = view.findViewById<View>(R.id.editText) as EditText
            editText.inputType = InputType.TYPE_TEXT_VARIATION_URI
            val title: String
            val buttonText: String
            if (!profile.websiteUrl.isNullOrBlank()) {
                title = getString(R.string.ProfileModifyWebsiteDialogTitle)
                buttonText = getString(R.string.Save)
                editText.append(profile.websiteUrl)
            } else {
                title = getString(R.string.ProfileAddWebsiteDialogTitle)
                buttonText = getString(R.string.Add)
                editText.append("http://")
            }

            AlertDialog.Builder(d)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(buttonText) { _, _ ->
                    val value = editText.text.toString().trim { it <= ' ' }
                    if (value.isNotBlank()) {
                        if (value.contains("://") && !value.startsWith("http://") && !value.startsWith("https://")) {
                            Extensions.toast(this, R.string.ErrorInvalidProfileWebsite)
                            return@setPositiveButton
                        }

                        var newValue = value
                        if (value.startsWith("//")) {
                            newValue = "http:$value"
                        } else if (!value.startsWith("http://") && !value.startsWith("https://")) {
                            newValue = "http://$value"
                        }

                        profile.websiteUrl = newValue
                    } else {
                        profile.websiteUrl = null
                    }
                    dataHasChanged = true
                    setUpProfileViews()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .create()
                .show()
        }

        // Show help text beneath email list only if the tenant in context offers
        // an identity source that supports email lookup.
        val tenantId = ESApp.instance.selectedOrg?.id ?: ESApp.instance.selectedEvent?.tenantId
        if (tenantId != null) {
            val lIdentitySources = ArrayList(ESApp.instance.daoSession.identitySourceDao.queryBuilder()
                .where(IdentitySourceDao.Properties.TenantId.eq(tenantId))
                .list())
            // The help text is shown when at least one of the tenant's identity sources supports
            // email lookup; its wording comes from the first source that has instructions, else
            // from the default string.
            val showEmailHelpText = lIdentitySources.any { it.supportsEmailLookup == true }

            if (showEmailHelpText) {
                val firstWithInstructions = lIdentitySources.firstOrNull { !it.emailInstructions.isNullOrEmpty() }
                val message = firstWithInstructions?.emailInstructions ?: getString(R.string.ProfileEditAccountLinkEmailHelp)
                Extensions.showText(binding.emailHelpText, message)

                // Check if we need to autoscroll to another part of this page and do so if needed.
                if (intent.hasExtra("Autoscroll") && intent.getStringExtra("Autoscroll") == "AutoscrollToEmails") {
                    // Scrolling is posted so it runs after layout, when the header's top position
                    // is known; API 29 and later can scroll to the descendant directly.
                    binding.scrollView.post {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            binding.scrollView.scrollToDescendant(binding.emailsHeader)
                        } else {
                            binding.scrollView.smoothScrollTo(0, binding.emailsHeader.top)
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Login is checked again on every resume, because the user may have signed out while
        // another screen was in front.
        if (!ESAccountManager.isLoggedIn(this)) {
            Timber.e("Not logged in; finishing activity")
            finish()

            return
        }

        setUpProfileViews()
        setUpEmailList()

        // Retries the email fetch after an add; a fetch already running is left alone so the list
        // is not loaded twice in parallel.
        if (emailAddressesChanged && (fetchEmailAddressesTask == null || fetchEmailAddressesTask?.status != AsyncTask.Status.RUNNING)) {
            fetchEmailAddressesTask = FetchEmailAddressesTask(WeakReference(this))
            fetchEmailAddressesTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private fun setUpProfileViews() {
        // While a locally picked image is pending, the avatar is left alone so this redraw does
        // not replace the preview with the old server picture.
        if (imageFilePath.isNullOrBlank() && imageUri == null) {
            binding.avatar.avatarLayout.setAvatar(profile.displayPictureUrl, profile.givenName, profile.familyName, brandingColor)
            if (profile.displayPictureUrl.isNullOrBlank()) {
                binding.avatarTextValue.setText(R.string.ProfileEditPhotoSubtitleAdd)
            } else {
                binding.avatarTextValue.setText(R.string.ProfileEditPhotoSubtitleChange)
            }
        }

        if (profile.givenName.isNullOrBlank()) {
            binding.firstNameValue.setText(R.string.ProfileNotSetLabel)
        } else {
            binding.firstNameValue.text = profile.givenName
        }

        if (profile.familyName.isNullOrBlank()) {
            binding.lastNameValue.setText(R.string.ProfileNotSetLabel)
        } else {
            binding.lastNameValue.text = profile.familyName
        }

        if (profile.bio.isNullOrBlank()) {
            binding.bioValue.setText(R.string.ProfileNotSetLabel)
        } else {
            binding.bioValue.text = profile.bio
        }

        if (profile.title.isNullOrBlank()) {
            binding.titleValue.setText(R.string.ProfileNotSetLabel)
        } else {
            binding.titleValue.text = profile.title
        }

        if (profile.company.isNullOrBlank()) {
            binding.organizationValue.setText(R.string.ProfileNotSetLabel)
        } else {
            binding.organizationValue.text = profile.company
        }

        if (profile.phoneNumber.isNullOrBlank()) {
            binding.phoneValue.setText(R.string.ProfileNotSetLabel)
        } else {
            val formatted: String?
            formatted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PhoneNumberUtils.formatNumber(profile.phoneNumber, "US")
            } else {
                @Suppress("DEPRECATION")
                PhoneNumberUtils.formatNumber(profile.phoneNumber)
            }

            binding.phoneValue.text = formatted ?: profile.phoneNumber
        }

        if (profile.websiteUrl.isNullOrBlank()) {
            binding.websiteValue.setText(R.string.ProfileNotSetLabel)
        } else {
            binding.websiteValue.text = profile.websiteUrl
        }
    }

    private fun setUpEmailList() {
        // Sort order: the profile's primary address first, then verified before unverified, then
        // alphabetical, then non-blank before blank. For example, with b primary and unverified, a
        // and c verified, and d unverified, the rows come out b, a, c, d.
        val emailAddresses = ESAccountManager.getEmailAddresses().sortedWith { email1, email2 ->
            val emailAddress1 = email1.emailAddress
            val emailAddress2 = email2.emailAddress

            if (profile.emailAddress == emailAddress1) {
                return@sortedWith -1
            } else if (profile.emailAddress == emailAddress2) {
                return@sortedWith 1
            } else if (email1.isVerified && !email2.isVerified) {
                return@sortedWith -1
            } else if (email2.isVerified && !email1.isVerified) {
                return@sortedWith 1
            } else if (!emailAddress1.isNullOrBlank() && !emailAddress2.isNullOrBlank()) {
                return@sortedWith emailAddress1.compareTo(emailAddress2)
            } else if (!emailAddress1.isNullOrBlank() && emailAddress2.isNullOrBlank()) {
                return@sortedWith -1
            } else if (emailAddress1.isNullOrBlank() && !emailAddress2.isNullOrBlank()) {
                return@sortedWith 1
            } else {
                return@sortedWith 0
            }
        }

        // The container is rebuilt from scratch each time, so this can be called after any change
        // without leaving duplicate rows.
        binding.emailsContainer.removeAllViews()

        val marginLayoutParamsItem = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val padding = Tools.convertDipsIntoPx(this, 16)
        val marginLayoutParamsDivider = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tools.convertDipsIntoPx(this, 1))
        // Resolves the theme's selectable-item background so the add-email link gets the
        // platform's touch feedback.
        val backgroundAttrId = android.R.attr.selectableItemBackground
        val outValue = TypedValue()
        theme.resolveAttribute(backgroundAttrId, outValue, true)

        val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        for (myEmail in emailAddresses) {
            val emailRow = vi.inflate(R.layout.listitem_profile_contact_email, binding.emailsContainer, false) as LinearLayout

            val textViewEmail = emailRow.findViewById<View>(R.id.email) as TextView
            val textViewStatus = emailRow.findViewById<View>(R.id.status) as TextView

            textViewEmail.text = myEmail.emailAddress
            // Three row kinds: the primary address (clickable only while unverified), other
            // verified addresses, and pending ones. Each click opens ProfileManageEmailActivity
            // with flags describing the row and arms the version refresh before the next save.
            if (myEmail.emailAddress == profile.emailAddress) {
                if (!myEmail.isVerified) {
                    textViewStatus.setText(R.string.ProfileEmailUnverifiedPrimary)
                    textViewStatus.setTextColor(ContextCompat.getColor(this, R.color.SystemRed))
                    emailRow.setOnClickListener {
                        updateVersionCodeBeforeSaving = true

                        val intent = Intent(this@ProfileEditActivity, ProfileManageEmailActivity::class.java)
                        intent.putExtra("IsVerified", false)
                        intent.putExtra("IsPrimary", true)
                        intent.putExtra("EmailAddress", myEmail.emailAddress)
                        startActivityForResult(intent, Constants.REQUEST_CODE_EMAIL)
                    }
                } else {
                    textViewStatus.setText(R.string.ProfileEmailPrimary)
                    textViewStatus.setTextColor(ContextCompat.getColor(this, R.color.MaterialSecondaryTextColor))
                }
            } else if (myEmail.isVerified) {
                textViewStatus.setText(R.string.ProfileEmailVerified)
                emailRow.setOnClickListener {
                    updateVersionCodeBeforeSaving = true

                    val intent = Intent(this@ProfileEditActivity, ProfileManageEmailActivity::class.java)
                    intent.putExtra("IsVerified", true)
                    intent.putExtra("EmailAddress", myEmail.emailAddress)
                    startActivityForResult(intent, Constants.REQUEST_CODE_EMAIL)
                }
            } else {
                textViewStatus.setText(R.string.ProfileEmailPending)
                emailRow.setOnClickListener {
                    updateVersionCodeBeforeSaving = true

                    val intent = Intent(this@ProfileEditActivity, ProfileManageEmailActivity::class.java)
                    intent.putExtra("IsVerified", false)
                    intent.putExtra("EmailAddress", myEmail.emailAddress)
                    startActivityForResult(intent, Constants.REQUEST_CODE_EMAIL)
                }
            }

            binding.emailsContainer.addView(emailRow)

            // Every row, including the last one, is followed by a divider one density-independent
            // pixel tall.
            val divider = View(this)
            divider.layoutParams = marginLayoutParamsDivider
            divider.setBackgroundColor(ContextCompat.getColor(this, R.color.MaterialDividerColor))
            binding.emailsContainer.addView(divider)
        }

        // Now add a link to add a new email to the list.
        val addEmailTv = TextView(this)
        addEmailTv.layoutParams = marginLayoutParamsItem
        addEmailTv.setPadding(padding, padding, padding, padding)
        addEmailTv.textSize = 16.0f
        addEmailTv.setTextColor(ProductBranding.getProductBrandingColorDark(this))
        addEmailTv.setText(R.string.ProfileEditAddEmail)
        addEmailTv.setBackgroundResource(outValue.resourceId)
        // A non-blank address is sent to the server through addEmail; the list is redrawn only
        // after AddEmailTask succeeds.
        addEmailTv.setOnClickListener {
            val d = this
            val view = vi.inflate(R.layout.dialog_edittext, null)

            val editText = view.findViewById<View>(R.id.editText) as EditText
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

            AlertDialog.Builder(d)
                .setTitle(getString(R.string.ProfileAddEmailDialogTitle))
                .setView(view)
                .setPositiveButton(getString(R.string.Add)) { _, _ ->
                    val value = editText.text.toString().trim { it <= ' ' }
                    if (value.isNotBlank()) {
                        addEmail(value)
                    }
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .create()
                .show()
        }

        binding.emailsContainer.addView(addEmailTv)
    }

    private fun dispatchCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The capture intent is sent only when some app can handle it and a target file could be
        // created; otherwise the tap does nothing beyond a log line.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                Timber.e(ex, "Failed to create photo file on disk.")
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider.getUriForFile needs a provider declared with this exact authority
                // whose paths cover the images directory; otherwise it throws an
                // IllegalArgumentException.
                val photoURI = FileProvider.getUriForFile(this,
                                                          ESApp.instance.packageName + ".fileprovider",
                                                          photoFile)
                // With EXTRA_OUTPUT set, the camera writes the photo into that file, so
                // onActivityResult reads the image from pendingCameraFilePath rather than from the
                // result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, Constants.REQUEST_CODE_CAMERA)
            }
        }
    }

    private fun dispatchGallery() {
        val contentSelectionIntent = Intent()
        contentSelectionIntent.type = "image/*"
        contentSelectionIntent.action = Intent.ACTION_GET_CONTENT
        // ACTION_GET_CONTENT is the chooser's main intent and ACTION_PICK on the media store is
        // offered as an extra initial choice, so both document pickers and gallery apps are
        // listed.
        val intentPick = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intentPick.type = "image/*"

        val intentChooser = Intent.createChooser(contentSelectionIntent, getString(R.string.PhotoGalleryChooserTitle))
        intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(intentPick))

        startActivityForResult(intentChooser, Constants.REQUEST_CODE_GALLERY)
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        // Photos go under an images folder in the app's private files directory, which must match
        // the path exposed by the file provider.
        val storageDir = File(filesDir, "/images")
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        // createTempFile adds a unique suffix, so two captures in the same second still get
        // distinct files; the path is remembered for onActivityResult.
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)

        pendingCameraFilePath = image.absolutePath
        return image
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.REQUEST_CODE_CAMERA) {
            if (resultCode == RESULT_OK) {
                try {
                    // The pending path is set by createImageFile before the camera starts; it is
                    // copied only on RESULT_OK, and the MIME type is fixed to JPEG to match the
                    // file's extension.
                    if (!pendingCameraFilePath.isNullOrBlank()) {
                        imageFilePath = pendingCameraFilePath
                        imageMimeType = "image/jpeg"
                        imageUri = null
                        setImagePreview(imageFilePath)
                        dataHasChanged = true
                        // The upload URL is requested as soon as an image is chosen, so it is
                        // usually ready by the time the user taps Save.
                        getImageUploadURL()
                    }
                } catch (e: Exception) {
                    imageFilePath = null
                    imageUri = null
                    imageMimeType = null
                    Timber.e(e, "Unable to retrieve photo data returned from camera intent")
                }
            }
        } else if (requestCode == Constants.REQUEST_CODE_GALLERY) {
            if (resultCode == RESULT_OK && data != null) {
                try {
                    imageUri = data.data
                    imageFilePath = null
                    if (imageUri != null) {
                        // The MIME type comes from the content resolver and may be null;
                        // getImageUploadURL then logs and starts no request.
                        imageMimeType = contentResolver.getType(imageUri!!)
                    }
                    setImagePreview(imageUri)
                    dataHasChanged = true
                    getImageUploadURL()
                } catch (e: Exception) {
                    imageFilePath = null
                    imageUri = null
                    imageMimeType = null
                    Timber.e(e, "Unable to retrieve photo data returned from gallery intent")
                }
            }
        } else if (requestCode == Constants.REQUEST_CODE_BIO) {
            if (resultCode == RESULT_OK && data != null) {
                val returnedBio = data.getStringExtra("Bio")
                profile.bio = returnedBio
                binding.bioValue.text = returnedBio
                dataHasChanged = true
            }
        } else if (requestCode == Constants.REQUEST_CODE_EMAIL) {
            // When another address became primary, profile.emailAddress is updated so the sort and
            // status labels move the primary marker to it.
            if (resultCode == Constants.RESULT_CODE_CHANGED_TO_PRIMARY && data != null) {
                val primaryEmail = data.getStringExtra("EmailAddress")
                profile.emailAddress = primaryEmail
                setUpEmailList()
            } else if (resultCode == Constants.RESULT_CODE_DELETED) {
                setUpEmailList()
            }
        }
    }

    private fun setImagePreview(filePath: String?) {
        // Guards against a path that was turned into the literal text "null" as well as a null or
        // blank one.
        if (filePath.isNullOrBlank() || filePath == "null") {
            Timber.e("path is invalid, unable to set image preview")
            return
        }

        try {
            // Picasso needs a file scheme to load from disk, so a bare path such as "/a/b.jpg"
            // becomes "file:/a/b.jpg"; a path already starting with "file:" is used as is.
            val fileUri = if (filePath.startsWith("file:")) filePath else "file:$filePath"
            val picasso = PicassoHttp.getInstance(applicationContext)
            picasso?.load(fileUri)?.into(binding.avatar.avatarLayout.imageViewReference)
        } catch (e: Exception) {
            Timber.e(e, "Failed to load image preview")
        }
    }

    private fun setImagePreview(fileUri: Uri?) {
        if (fileUri == null) {
            Timber.e("FileUri is invalid, unable to set image preview")
            return
        }

        try {
            val picasso = PicassoHttp.getInstance(this)
            picasso?.load(fileUri)?.into(binding.avatar.avatarLayout.imageViewReference)
        } catch (e: Exception) {
            Timber.e(e, "Failed to load image preview")
        }
    }

    private fun saveProfileChanges() {
        // The save cannot continue until the upload URL arrives; the loading dialog stays up and
        // GetImageUploadURLTask resumes the save through uploadImage.
        if (isRequestingImageUploadURL) {
            userHasRequestedSave = true
            val fragment = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageSaving))
            fragment.show(supportFragmentManager, "LoadingDialogFragment")
            return
        }

        // Step order: upload a pending image first, then refresh the version when emails changed,
        // then push the profile. The first two steps end by calling this method again, which falls
        // through to the next step.
        if (!imageUploadURL.isNullOrBlank() && (!imageFilePath.isNullOrBlank() || imageUri != null)) {
            uploadImage()
        } else if (updateVersionCodeBeforeSaving) {
            // Don't run this task unless the previous one has finished or been cancelled.
            if (getLatestVersionCodeTask == null || getLatestVersionCodeTask!!.status != AsyncTask.Status.RUNNING) {
                getLatestVersionCodeTask = GetLatestVersionCodeTask(WeakReference(this))
                getLatestVersionCodeTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            // Don't run this task unless the previous one has finished or been cancelled.
            if (updateProfileTask == null || updateProfileTask!!.status != AsyncTask.Status.RUNNING) {
                updateProfileTask = UpdateProfileTask(WeakReference(this), profile)
                updateProfileTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * The flag is set before the request, so the list is re-fetched on the next resume even if
     * this add fails.
     */
    private fun addEmail(email: String) {
        emailAddressesChanged = true

        // Don't run this task unless the previous one has finished or been cancelled.
        if (addEmailTask == null || addEmailTask!!.status != AsyncTask.Status.RUNNING) {
            addEmailTask = AddEmailTask(WeakReference(this), email)
            addEmailTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private fun getImageUploadURL() {
        // Don't run this task unless the previous one has finished or been cancelled.
        if (getImageUploadUrlTask == null || getImageUploadUrlTask!!.status != AsyncTask.Status.RUNNING) {
            // Only JPEG, PNG and GIF map to an extension, matched without regard to case, so
            // "IMAGE/PNG" yields "png"; any other type ends the attempt and no URL is requested.
            if (imageMimeType.isNullOrBlank()) {
                Timber.e("MIME type was invalid; cannot obtain image upload URL")
                return
            }

            val ext: String
            if (imageMimeType.equals("image/jpeg", ignoreCase = true)) {
                ext = "jpg"
            } else if (imageMimeType.equals("image/png", ignoreCase = true)) {
                ext = "png"
            } else if (imageMimeType.equals("image/gif", ignoreCase = true)) {
                ext = "gif"
            } else {
                Timber.e("Unrecognized MIME type; cannot obtain image upload URL: $imageMimeType")
                return
            }

            // Set before the task starts so that a save tapped at once sees the request as
            // pending.
            isRequestingImageUploadURL = true

            getImageUploadUrlTask = GetImageUploadURLTask(WeakReference(this), ext, imageMimeType!!)
            getImageUploadUrlTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private fun uploadImage() {
        if (imageUploadURL.isNullOrBlank()) {
            Timber.e("uploadImage() failed. imageUploadUrl is invalid.")
            return
        }
        if (imageMimeType.isNullOrBlank()) {
            Timber.e("uploadImage() failed. mimeType is invalid.")
            return
        }

        // Don't run this task unless the previous one has finished or been cancelled.
        if (uploadImageTask == null || uploadImageTask!!.status != AsyncTask.Status.RUNNING) {
            // The URL, path, Uri and MIME type are captured now, so later changes to these fields
            // do not affect an upload already running.
            uploadImageTask = UploadImageTask(WeakReference(this), profile, imageUploadURL!!, imageFilePath, imageUri, imageMimeType!!)
            uploadImageTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun onBackPressed() {
        // Back goes through the same prompt as the home button, so unsaved edits are never dropped
        // without asking.
        displayCancelPrompt()
    }

    private fun displayCancelPrompt() {
        if (dataHasChanged) {
            // The dialog is shown under the tag "YesNoDialogFragment", which closeDialog uses to
            // find and dismiss it before finishing or staying.
            val fragment = MultiButtonDialogFragment.newInstance()
            val args = Bundle()
            args.putInt("iconId", 0)
            args.putString("title", getString(android.R.string.cancel))
            args.putString("message", getString(R.string.DialogMessageConfirmCancelUnsavedChanges))
            args.putString("yesButtonText", getString(R.string.Yes))
            args.putString("noButtonText", getString(R.string.No))
            fragment.arguments = args
            fragment.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    closeDialog()
                    finish()
                }

                override fun onNegativeActionSelected() {
                    closeDialog()
                }

                override fun onNeutralActionSelected() {
                }
            })
            fragment.show(supportFragmentManager, "YesNoDialogFragment")
        } else {
            finish()
        }
    }

    private fun closeDialog() {
        try {
            val fragment = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
            if (fragment != null) {
                fragment.dismiss()
            }
        } catch (e: Exception) {
            Timber.w("Could not close dialog fragment")
        }
    }

    /* ACTIONBAR NAVIGATION STUFF */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        inflater.inflate(R.menu.profile_edit, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            displayCancelPrompt()
            return true
        }
        if (item.itemId == R.id.save) {
            // With no edits the save item just closes the screen without any network call.
            if (dataHasChanged) {
                saveProfileChanges()
            } else {
                finish()
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Pulls the account's profile from the API and, on success, redraws the email list from the
     * refreshed account data and clears emailAddressesChanged.
     */
    private inner class FetchEmailAddressesTask(private val ctxRef: WeakReference<Context>) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun onPreExecute() {
            super.onPreExecute()
            if (ctxRef.get() == null) {
                return
            }

            // The loading dialog is shown only when online, since doInBackground returns failure
            // at once when offline.
            if (ESApp.instance.isOnline) {
                val fragment = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoading))
                fragment.show(supportFragmentManager, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            if (!ESApp.instance.isOnline) {
                return NetworkResponse(false)
            }

            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            return ESAccountManager.pullProfileFromAPI(ctx)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            val ctx = ctxRef.get() ?: return

            // The dialog is dismissed allowing state loss because the result may arrive after the
            // activity has saved its state.
            val fragment = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
			fragment?.dismissAllowingStateLoss()

            if (resp.success) {
                setUpEmailList()
                emailAddressesChanged = false
            } else {
                Timber.e("FetchEmailAddressesTask failed: " + resp.statusCode)
                Extensions.toast(ctx, R.string.ErrorUnableToLoadProfileEmails)
            }
        }

    }

    /**
     * Pushes the edited profile to the API as the last save step and finishes the screen on
     * success.
     */
    private inner class UpdateProfileTask(private val ctxRef: WeakReference<Context>, private val p: UserProfile) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun onPreExecute() {
            super.onPreExecute()
            if (ctxRef.get() == null) {
                return
            }

            // An earlier save step may already show a loading dialog; a second one is added only
            // when none is visible.
            val fragment = supportFragmentManager.findFragmentByTag("LoadingDialogFragment")
            if (ESApp.instance.isOnline && (fragment == null || !fragment.isVisible)) {
                try {
                    val fragment = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageSaving))
                    fragment.show(supportFragmentManager, "LoadingDialogFragment")
                } catch (e: Exception) {
                    Timber.e(e, "Failed to show dialog")
                }
            }
        }

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            if (!ESApp.instance.isOnline) {
                // -999 is the code for being offline, which onPostExecute maps to the connection
                // error message.
                return NetworkResponse(false, -999)
            }

            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            return ESAccountManager.pushProfileToAPI(ctx, p)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            val ctx = ctxRef.get() ?: return

            val fragment = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
			fragment?.dismissAllowingStateLoss()

            if (resp.success) {
                Timber.v("Saved profile successfully")
                finish()
            } else {
                Timber.e("UpdateProfileTask failed: " + resp.statusCode)
                var errorMsg = getString(R.string.ErrorProfileFailedToUpdate)

                // Message choice: -999 from the offline check gives the connection message, -996
                // the internet permission message, 400 prefers the server's "message" field, and
                // anything else keeps the generic update failure.
                if (resp.statusCode == -999) {
                    errorMsg = getString(R.string.ErrorUnableToConnectFatal)
                } else if (resp.statusCode == -996) {
                    errorMsg = getString(R.string.ErrorPermissionDeniedInternet)
                } else if (resp.statusCode == 400) {
                    try {
                        // Prefer the error message returned by the API, if one was sent.
                        val data = resp.data
                        // The 400 body is parsed as JSON only when it is a non-blank string; a
                        // parse failure is logged and the generic message is kept.
                        if (data != null && data is String) {
                            if (data.isBlank()) {
                                Timber.e("Failed to parse error information from API, if any exists")
                            } else {
                                val jsonObject = JSONObject(data)
                                if (jsonObject.has("message") && !jsonObject.isNull("message")) {
                                    errorMsg = Tools.optString(jsonObject, "message") ?: errorMsg
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Timber.w(e, "Failed to parse error information from API, if any exists")
                    }
                }

                Extensions.toast(ctx, errorMsg)
            }
        }

    }

    /**
     * Pulls the server copy of the profile so the edited profile can take its version before being
     * pushed.
     */
    private inner class GetLatestVersionCodeTask(private val ctxRef: WeakReference<Context>) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun onPreExecute() {
            super.onPreExecute()
            if (ctxRef.get() == null) {
                return
            }

            val fragment = supportFragmentManager.findFragmentByTag("LoadingDialogFragment")
            if (ESApp.instance.isOnline && (fragment == null || !fragment.isVisible)) {
                val fragment = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageSaving))
                fragment.show(supportFragmentManager, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            if (!ESApp.instance.isOnline) {
                return NetworkResponse(false, -999)
            }

            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            return ESAccountManager.pullProfileFromAPI(ctx)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            val ctx = ctxRef.get() ?: return

            // On success the loading dialog is left up, since the save continues straight into the
            // next step.
            if (resp.success) {
                val myProfile = ESAccountManager.getMyProfile(ctx)
                if (myProfile != null) {
                    // If no stored profile is found, the version loaded in onCreate is kept and
                    // the save still continues.
                    profile.version = myProfile.version
                }
                // Cleared before recursing so saveProfileChanges moves on to UpdateProfileTask
                // instead of looping back here.
                updateVersionCodeBeforeSaving = false
                saveProfileChanges()
            } else {
                val fragment = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
				fragment?.dismissAllowingStateLoss()

                Timber.e("GetLatestVersionCodeTask failed: " + resp.statusCode)
                var errorMsgId = R.string.ErrorProfileFailedToUpdate

                if (resp.statusCode == -999) {
                    errorMsgId = R.string.ErrorUnableToConnectFatal
                } else if (resp.statusCode == -996) {
                    errorMsgId = R.string.ErrorPermissionDeniedInternet
                }

                Extensions.toast(ctx, getString(errorMsgId))
            }
        }

    }

    /**
     * Asks the server for an upload target URL for one image of the given extension and MIME type;
     * it runs with no dialog of its own, since it starts right after the image is picked.
     */
    private inner class GetImageUploadURLTask(private val ctxRef: WeakReference<Context>, private val extension: String, private val mimeType: String) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            if (!ESApp.instance.isOnline) {
                return NetworkResponse(false, -999)
            }

            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            // Without an auth token the request cannot be made, so it fails with no status code
            // set here.
            val tok = ESAccountManager.getToken(ctx, false) ?: return NetworkResponse(false)

            return NetworkDelegate.getProfileImageUploadUrl(ctx, tok.token, extension, mimeType)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            // Cleared before the context check, so a later save is not held back even if this
            // result is otherwise ignored.
            isRequestingImageUploadURL = false
            if (ctxRef.get() == null) {
                return
            }

            if (resp.success) {
                try {
                    val data = resp.data

                    if (data is String && data.isNotBlank()) {
                        val jsonObject = JSONObject(data)

                        // The upload URL is read from the "imageURL" field of the JSON response
                        // body.
                        imageUploadURL = Tools.optString(jsonObject, "imageURL")
                    } else {
                        Timber.e("GetImageUploadURLTask succeeded, but couldn't parse the response")
                    }
                } catch (e: Exception) {
                    Timber.e(e, "GetImageUploadURLTask succeeded, but couldn't parse the response")
                }
            } else {
                Timber.e("GetImageUploadURLTask failed: " + resp.statusCode)
                imageUploadURL = null
            }

            // Only when Save was pressed during the request does the result continue the save:
            // with a URL it uploads, without one it shows the update failure toast.
            if (userHasRequestedSave) {
                userHasRequestedSave = false
				val fragment = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
				fragment?.dismissAllowingStateLoss()
                if (imageUploadURL.isNullOrBlank()) {
                    Extensions.toast(this@ProfileEditActivity, R.string.ErrorProfileFailedToUpdate)
                } else {
                    uploadImage()
                }
            }
        }

    }

    /**
     * Registers an extra email address with the server using the account token and, on success,
     * adds it to the local list.
     */
    private inner class AddEmailTask(private val ctxRef: WeakReference<Context>, private val email: String) : AsyncTask<Void, Void, NetworkResponse>() {

        override fun onPreExecute() {
            super.onPreExecute()

            if (ESApp.instance.isOnline) {
                val fragment = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageAdding))
                fragment.show(supportFragmentManager, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            if (!ESApp.instance.isOnline) {
                return NetworkResponse(false, -999)
            }

            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            val tok = ESAccountManager.getToken(ctx, false)
            var token: String? = null
            if (tok != null) {
                token = tok.token
            }
            // A missing token and a blank token are treated alike: the request is skipped and
            // reported as a failure.
            return if (token.isNullOrBlank()) {
                Timber.e("Failed to acquire auth token")
                NetworkResponse(false)
            } else {
                NetworkDelegate.addEmailAddress(ctx, token, email)
			}
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            val ctx = ctxRef.get() ?: return

            val fragment = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
			fragment?.dismissAllowingStateLoss()

            if (resp.success) {
                // A new address changes the server's profile data, so the next save pulls the
                // current version first.
                updateVersionCodeBeforeSaving = true
                ESAccountManager.addEmailAddress(email, false)
                setUpEmailList()
            } else {
                Timber.e("AddEmailTask failed: " + resp.statusCode)
                val errorMsg: String
                if (resp.statusCode == -999) {
                    errorMsg = getString(R.string.ErrorNoConnection)
                } else if (resp.statusCode == -996) {
                    errorMsg = getString(R.string.ErrorPermissionDeniedInternet)
                } else if (resp.statusCode == 401) {
                    errorMsg = getString(R.string.ErrorInvalidSession)
                } else if (resp.statusCode == 409) {
                    // The [email] placeholder in the in-use message is replaced with the address
                    // that was rejected.
                    errorMsg = getString(R.string.ErrorEmailInUse).replace("[email]", email)
                } else {
                    errorMsg = getString(R.string.ErrorFailedToAdd)
                }

                Extensions.toast(ctx, errorMsg)
            }
        }

    }

    /**
     * Uploads the picked image with a PUT of its raw bytes to the upload URL, reporting percentage
     * progress for local files only.
     */
    private inner class UploadImageTask(private val ctxRef: WeakReference<Context>, private val p: UserProfile, private val uploadURL: String, private val filePath: String?, private val fileUri: Uri?, private val mimeType: String) : AsyncTask<Void, Int, NetworkResponse>() {

        override fun onPreExecute() {
            super.onPreExecute()

            if (ESApp.instance.isOnline) {
                // The camera and gallery buttons are hidden so no new image can be chosen while
                // this one uploads.
                Extensions.hide(binding.avatarTextContainer)
                Extensions.show(binding.avatarUploadProgressContainer)
                Extensions.hide(binding.camera)
                Extensions.hide(binding.gallery)
                // A file path has a known size, so the bar can be determinate; a content Uri is
                // shown as indeterminate.
                if (filePath != null) {
                    binding.avatarUploadProgressBar.isIndeterminate = false
                    binding.avatarUploadProgressBar.progress = 0
                    binding.avatarUploadProgressBar.max = 100
                } else if (fileUri != null) {
                    binding.avatarUploadProgressBar.isIndeterminate = true
                }
            }
        }

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            if (!ESApp.instance.isOnline) {
                return NetworkResponse(false, -999)
            }

            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            // A missing internet permission returns -996, which onPostExecute maps to the
            // permission error message.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                return NetworkResponse(false, -996)
            }

            var conn: HttpURLConnection? = null
            try {
                val url = URL(uploadURL)
                conn = url.openConnection() as HttpURLConnection
                conn!!.doOutput = true
                conn.requestMethod = "PUT"
                // The Expect header lets the server refuse the request before the body is sent;
                // the Content-Type must match the type given when the URL was requested.
                conn.addRequestProperty("Expect", "100-Continue")
                conn.addRequestProperty("Content-Type", mimeType)

                val inputStream: BufferedInputStream
                if (filePath != null) {
                    val file = File(filePath)
                    if (!file.exists()) {
                        Timber.e("UploadImageTask failed: file does not exist")
                        return NetworkResponse(false)
                    }

                    // Progress is computed in Long arithmetic: for a 2048-byte file, the first
                    // 1024-byte chunk publishes 50 and the second publishes 100.
                    val totalSize = file.length().toInt()
                    inputStream = BufferedInputStream(FileInputStream(file))
                    inputStream.use {
                        BufferedOutputStream(conn.outputStream).use { outputStream ->
                            val buffer = ByteArray(1024)

                            var c = inputStream.read(buffer)
                            var totalTransferred: Long = 0
                            while (c > 0) {
                                outputStream.write(buffer, 0, c)
                                totalTransferred += c.toLong()

                                publishProgress((100 * totalTransferred / totalSize).toInt())

                                c = inputStream.read(buffer)
                            }

                            outputStream.flush()
                        }
                    }
                } else if (fileUri != null) {
                    // openInputStream can return null for a provider with no data, which counts as
                    // a failed upload.
                    val fileStream = contentResolver.openInputStream(fileUri) ?: return NetworkResponse(false)

                    // We do not monitor transfer progress for FileUri requests at this time.
                    inputStream = BufferedInputStream(fileStream)
                    inputStream.use {
                        BufferedOutputStream(conn.outputStream).use { outputStream ->
                            val buffer = ByteArray(1024)

                            var c = inputStream.read(buffer)
                            while (c > 0) {
                                outputStream.write(buffer, 0, c)

                                c = inputStream.read(buffer)
                            }

                            outputStream.flush()
                        }
                    }
                }

                val responseCode = conn.responseCode
                // Any 2xx status counts as success; every other status is returned with its code
                // so the caller can log it.
                if (responseCode in 200..299) {
                    return NetworkResponse(true, responseCode)
                }
                Timber.e("Received unknown status code ($responseCode); request failed.")
                return NetworkResponse(false, responseCode)
            } catch (e: Exception) {
                Timber.e(e, "Error attempting to upload file to S3")
                return NetworkResponse(false)
            } finally {
				// The connection is released on every path, including the early returns inside the
				// try block.
				conn?.disconnect()
            }
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            val progress = values[0]
            if (progress != null) {
                binding.avatarUploadProgressBar.progress = progress
            }
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            val ctx = ctxRef.get() ?: return

            Extensions.hide(binding.avatarUploadProgressContainer)
            Extensions.show(binding.avatarTextContainer)
            if (resp.success) {
                // Store the public URL rather than the signed upload URL by stripping the query parameters.
                p.pictureUrl = uploadURL.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                // The upload state is cleared so the next saveProfileChanges skips the upload step
                // and goes on to the version check or the push.
                imageUploadURL = null
                imageFilePath = null
                imageMimeType = null
                binding.avatarTextValue.setText(R.string.PhotoUploadSuccessful)
                // The picker buttons stay hidden after success, since the save now carries on and
                // finishes the screen when it succeeds.
                Extensions.hide(binding.camera)
                Extensions.hide(binding.gallery)

                saveProfileChanges()
            } else {
                // On failure the buttons return (the camera only on devices that have one) so the
                // user can pick again.
                if (hasCamera) {
                    Extensions.show(binding.camera)
                }
                Extensions.show(binding.gallery)
                Timber.e("UploadImageTask failed: " + resp.statusCode)
                binding.avatarTextValue.setText(R.string.PhotoUploadFailed)
                // -999 and -996 come from this task's own checks; -998 is mapped to the invalid
                // session message, and any other code gets the generic update failure.
                val errorMsg = when (resp.statusCode) {
                    -999 -> getString(R.string.ErrorNoConnection)
                    -998 -> getString(R.string.ErrorInvalidSession)
                    -996 -> getString(R.string.ErrorPermissionDeniedInternet)
                    else -> getString(R.string.ErrorProfileFailedToUpdate)
                }

                Extensions.toast(ctx, errorMsg)
            }
        }

    }

}
