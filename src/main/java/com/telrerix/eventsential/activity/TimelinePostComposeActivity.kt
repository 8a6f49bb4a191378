/*
 * Lets the user write a timeline post for the selected event, optionally with one photo taken by
 * the camera or picked from the gallery, and optionally tagged with a session. Choosing a photo
 * stores either a file path (camera) or a content URI (gallery) and at once starts
 * GetImageUploadURLTask, which fetches an upload URL and asset ID. Publishing goes through
 * postToTimeline, which may run several times. With a photo but no URL it waits for or requests
 * one, and with a URL it starts UploadImageTask. After a successful upload that task clears the
 * photo fields and calls postToTimeline again, which then runs PostToTimelineTask with the stored
 * asset ID. The flags isRequestingImageUploadUrl and userHasRequestedSave, shared between the
 * activity and the tasks on the main thread, let a publish request made while the URL is still
 * loading continue once it arrives.
 */
package com.telrerix.eventsential.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityTimelinePostComposeBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.isVisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools
import org.json.JSONObject
import timber.log.Timber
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
import java.util.HashSet
import java.util.Locale
import java.util.UUID

/**
 * Photo state is held by two fields, imageFilePath (camera) and imageUri (gallery), and
 * onActivityResult sets one and nulls the other. The three inner tasks read and write the
 * activity's fields and views directly in their main-thread callbacks.
 */
class TimelinePostComposeActivity : EventBaseActivity() {
    /**
     * Set once in onCreate; it decides whether the camera row is shown, both initially and after a
     * photo is deleted.
     */
    private var hasCamera: Boolean = false
    private var imageUri: Uri? = null
    /**
     * Set by createImageFile before the camera starts, so it already holds a path while the camera
     * app is open; it is cleared again if the capture is cancelled.
     */
    private var imageFilePath: String? = null
    private var imageMimeType: String? = null
    /**
     * Comes from the upload-URL response and is sent with the post; it stays null when no photo
     * was used.
     */
    private var uploadedImageAssetId: Long? = null
    /**
     * Cached once fetched, so getImageUploadUrl does nothing while it is set. It is cleared after
     * a successful upload, a failed request or a photo delete.
     */
    private var imageUploadUrl: String? = null
    /**
     * Zero means no session is tagged; onCreate and the session picker set it, and the untag
     * prompt resets it to 0.
     */
    private var taggedEventItemId: Long = 0
    private var taggedEventItemName: String? = null
    /**
     * Null until onCreateOptionsMenu runs, which is why every use of it goes through a safe call.
     */
    private var publish: MenuItem? = null
    private var isRequestingImageUploadUrl: Boolean = false // to prevent duplicate image upload URL requests
    private var getImageUploadURLTask: GetImageUploadURLTask? = null
    private var uploadImageTask: UploadImageTask? = null
    private var postToTimelineTask: PostToTimelineTask? = null
    /**
     * Set when the user publishes before the upload URL has arrived;
     * GetImageUploadURLTask.onPostExecute reads it to decide whether to go straight on to
     * uploadImage.
     */
    private var userHasRequestedSave: Boolean = false
    private lateinit var binding: ActivityTimelinePostComposeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTimelinePostComposeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Checked straight after setContentView so that an invalid context ends the screen before
        // any extras, profile or database are read.
        if (contextInvalid) {
            finish()
            return
        }

        var toolbar = findViewById<Toolbar>(R.id.toolbar)
        val brandingColor = brandingColor
        setUpActionBar(toolbar, brandingColor, true)

        // A positive ID from the launching intent pre-tags a session; when absent it defaults to 0
        // (untagged).
        taggedEventItemId = intent.getLongExtra("EventItemID", 0)
        taggedEventItemName = intent.getStringExtra("SessionName")

        // FEATURE_CAMERA_ANY is tried first, then the back and front camera features, so any one
        // of the three enables the camera row.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            hasCamera = true
        }

        if (!hasCamera) {
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                hasCamera = true
            }
        }

        if (hasCamera) {
            binding.cameraRow.show()
        } else {
            binding.cameraRow.hide()
        }

        // A pre-tagged session is labelled in this order: the name passed in the intent, then the
        // name loaded from the local session table by ID, then a generic placeholder. Only the
        // untagged case wires the row to open the session picker.
        if (taggedEventItemId > 0) {
            if (!taggedEventItemName.isNullOrBlank()) {
                binding.sessionLabel.text = taggedEventItemName
            } else {
                val session = ESApp.instance.daoSession!!.sessionDao.load(taggedEventItemId)
                if (session != null) {
                    binding.sessionLabel.text = session.name
                } else {
                    // The string resource holds a "[session]" token that is replaced with the
                    // event's own singular session term in lower case.
                    var placeholder = getString(R.string.TimelinePostComposeTagSessionNoName)
                    val terminology = EventTerminologyHelper.getSessionName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.SINGULAR)
                    placeholder = placeholder.replace("[session]", terminology.lowercase(Locale.getDefault()))
                    binding.sessionLabel.text = placeholder
                }
            }
            binding.sessionLabel.setTextColor(brandingColor)
        } else {
            var placeholder = getString(R.string.TimelinePostComposeTagSession)
            val terminology = EventTerminologyHelper.getSessionName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.SINGULAR)
            placeholder = placeholder.replace("[session]", terminology.lowercase(Locale.getDefault()))
            binding.sessionLabel.text = placeholder

            binding.sessionRow.setOnClickListener {
                val i = Intent(this@TimelinePostComposeActivity, SessionPickerActivity::class.java)
                startActivityForResult(i, ACTIVITY_PICK_SESSION)
            }
        }

        // Without a profile there is no avatar to show, so the screen closes instead of opening a
        // composer with missing identity.
        val myProfile = ESAccountManager.getMyProfile(this)
        if (myProfile == null) {
            Timber.e("Unable to load user's profile; aborting")
            finish()
            return
        }

        binding.avatar.avatarLayout.setAvatar(myProfile.displayPictureUrl, myProfile.givenName, myProfile.familyName, brandingColor)
        binding.avatar.avatarLayout.show()

        binding.sessionClear.setOnClickListener { displayUntagSessionPrompt() }

        binding.cameraRow.setOnClickListener { dispatchCamera() }

        binding.galleryRow.setOnClickListener { dispatchGallery() }

        binding.photoDelete.setOnClickListener { displayPhotoDeletePrompt() }
    }

    override fun onStart() {
        super.onStart()
        // The view is logged only when an event is selected; with none it is silently skipped.
        val event = ESApp.instance.selectedEvent
        if (event != null) {
            Analytics.logView_timeline_posting(event)
        }
    }

    override fun onResume() {
        super.onResume()

        // Repeats the onCreate check on every resume, so returning to the screen after the context
        // became invalid closes it.
        if (contextInvalid) {
            finish()
            return
        }
    }

    /**
     * Does nothing unless some app can handle the capture intent and the target file could be
     * created. The camera writes straight into that file through a FileProvider content URI, and
     * onActivityResult later reads it through imageFilePath.
     */
    private fun dispatchCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        if (cameraIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = this.createImageFile()
            } catch (ex: IOException) {
                Timber.e(ex, "Failed to create photo file on disk.")
            }

            if (photoFile != null) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, ESApp.instance.packageName + ".fileprovider", photoFile))
                startActivityForResult(cameraIntent, ACTIVITY_CAPTURE_PHOTO_FROM_CAMERA)
            }
        }
    }

    /**
     * Offers a chooser over two ways of picking an image: ACTION_GET_CONTENT as the main intent
     * and ACTION_PICK on the media store as an extra initial intent. Both come back under the
     * gallery request code.
     */
    private fun dispatchGallery() {
        val getIntent = Intent()
        getIntent.setType("image/*")
        getIntent.setAction(Intent.ACTION_GET_CONTENT)

        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickIntent.setType("image/*")

        var chooserIntent = Intent.createChooser(getIntent, this.getString(R.string.PhotoGalleryChooserTitle))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(pickIntent))
        startActivityForResult(chooserIntent, ACTIVITY_CAPTURE_PHOTO_FROM_GALLERY)
    }

    /**
     * Creates an empty .jpg in an "images" folder under the app's private files directory. The
     * prefix is "JPEG_", a second-resolution timestamp and "_", and createTempFile appends its own
     * unique characters, so two captures in the same second still get different files. As a side
     * effect it records the path and the JPEG MIME type for the later upload.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val cacheDir = File(filesDir, "/images")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        val image = File.createTempFile(imageFileName, ".jpg", cacheDir)

        imageFilePath = image.absolutePath
        imageMimeType = "image/jpeg"

        return image
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Timber.v("onActivityResult($requestCode, $resultCode, $data)")

        // Dispatches on the request code: camera photo, gallery photo or session pick. Any other
        // code is ignored, and so is a cancelled gallery or session result.
        if (requestCode == ACTIVITY_CAPTURE_PHOTO_FROM_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // On success the camera has filled the file made by createImageFile, so the
                    // stored path is the photo. The URI is cleared so that UploadImageTask reads
                    // from the file.
                    if (!imageFilePath.isNullOrBlank()) {
                        imageUri = null
                        setImagePreview(imageFilePath)
                        // The upload URL is requested as soon as a photo is chosen, not at publish
                        // time, so it is often ready before the user presses publish.
                        getImageUploadUrl()
                    }
                } catch (ex: Exception) {
                    imageFilePath = null
                    imageUri = null
                    imageMimeType = null
                    Timber.e(ex, "Unable to retrieve photo data returned from camera intent")
                }
            } else {
                // no photo was taken, so forget the file prepared for it
                imageFilePath = null
                imageMimeType = null
            }
        } else if (requestCode == ACTIVITY_CAPTURE_PHOTO_FROM_GALLERY) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    // A gallery result arrives only as a content URI. Its MIME type, taken from
                    // the content resolver, later decides the file extension sent to the server.
                    val i = data.data
                    if (i != null) {
                        imageUri = i
                        imageFilePath = null
                        imageMimeType = contentResolver.getType(i)
                        Timber.v("Image URI: $i / MIME type: $imageMimeType")

                        setImagePreview(imageUri)
                        getImageUploadUrl()
                    }
                } catch (ex: Exception) {
                    imageFilePath = null
                    imageUri = null
                    imageMimeType = null
                    Timber.e(ex, "Unable to retrieve photo data returned from gallery intent")
                }
            }
        } else if (requestCode == ACTIVITY_PICK_SESSION) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The picker returns the chosen session's ID and name. The clear button is shown
                // so the user can untag it through displayUntagSessionPrompt.
                taggedEventItemId = data.getLongExtra("SessionID", 0)
                taggedEventItemName = data.getStringExtra("SessionName")
                binding.sessionLabel.text = taggedEventItemName
                binding.sessionLabel.setTextColor(brandingColor)
                binding.sessionClear.show()
            }
        }
    }

    private fun setImagePreview(filePath: String?) {
        // Rejects the literal text "null" as well as null or blank input, so a path that was
        // turned into a string from a null value does not reach Picasso.
        if (filePath.isNullOrBlank() || filePath == "null") {
            Timber.e("FilePath is invalid, unable to set image preview")
            return
        }

        try {
            // A bare path gets a "file:" scheme so that Picasso loads it as a local file; for
            // example "/data/x.jpg" becomes "file:/data/x.jpg" and a path already starting with
            // "file:" is left as is.
            val path = if (filePath.startsWith("file:")) filePath else "file:$filePath"
            PicassoHttp.getInstance(applicationContext)?.load(path)?.into(binding.photo)

            // Once a preview is shown, the camera and gallery rows are hidden, which limits the
            // post to one photo until it is deleted.
            binding.photoContainer.show()
            binding.sessionSeparator.hide()
            binding.cameraSeparator.hide()
            binding.cameraRow.hide()
            binding.galleryRow.hide()
        } catch (e: Exception) {
            Timber.e(e, "Failed to load image preview")
        }
    }

    /**
     * Gallery counterpart of the path overload. Picasso loads the content URI directly, and the
     * layout changes are the same as for a file path.
     */
    private fun setImagePreview(fileUri: Uri?) {
        if (fileUri == null) {
            Timber.e("FileUri is invalid, unable to set image preview")
            return
        }

        try {
            PicassoHttp.getInstance(applicationContext)?.load(fileUri)?.into(binding.photo)

            binding.photoContainer.show()
            binding.sessionSeparator.hide()
            binding.cameraSeparator.hide()
            binding.cameraRow.hide()
            binding.galleryRow.hide()
        } catch (e: Exception) {
            Timber.e(e, "Failed to load image preview")
        }
    }

    /**
     * Runs only when no URL is cached, no request is in flight and no URL task is running. It maps
     * the MIME type to an extension, case-insensitively, so "IMAGE/PNG" gives "png". Any type
     * other than JPEG, PNG or GIF, or a missing type, returns without starting a task.
     * postToTimeline relies on this: it detects a failed start because isRequestingImageUploadUrl
     * is still false afterwards.
     */
    private fun getImageUploadUrl() {
        if (!imageUploadUrl.isNullOrBlank()) {
            Timber.d("We already have an image upload URL, so not requesting another one.")
            return
        }
        if (isRequestingImageUploadUrl) {
            Timber.d("Already requesting an image upload URL, so not requesting another one.")
            return
        }
        if (getImageUploadURLTask?.status != AsyncTask.Status.RUNNING) {
            val mimeType = imageMimeType
            if (mimeType.isNullOrBlank()) {
                Timber.e("MIME type was invalid; cannot obtain image upload URL")
                return
            }

            // determine the appropriate file extension (only common image file types supported)
            var extension: String
            if (mimeType.equals("image/jpeg", ignoreCase = true)) {
                extension = "jpg"
            } else if (mimeType.equals("image/png", ignoreCase = true)) {
                extension = "png"
            } else if (mimeType.equals("image/gif", ignoreCase = true)) {
                extension = "gif"
            } else {
                Timber.e("Unrecognized MIME type; cannot obtain image upload URL: $imageMimeType")
                return
            }

            // The task's onPreExecute runs on this main thread inside executeOnExecutor, so
            // isRequestingImageUploadUrl is already true when this method returns.
            getImageUploadURLTask = GetImageUploadURLTask(WeakReference(this), extension, mimeType)
            getImageUploadURLTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Needs both a cached upload URL and a MIME type. The task gets whichever source is set, file
     * path or content URI. A second call while an upload is running is ignored.
     */
    private fun uploadImage() {
        val uploadUrl: String = imageUploadUrl ?: ""
        val mimeType: String = imageMimeType ?: ""
        if (uploadUrl.isBlank() || mimeType.isBlank()) {
            Timber.e("uploadImage() failed. Upload URL or MIME type are invalid.")
            return
        }

        if (uploadImageTask?.status != AsyncTask.Status.RUNNING) {
            uploadImageTask = UploadImageTask(WeakReference(this), uploadUrl, imageFilePath, imageUri, mimeType)
            uploadImageTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Re-entrant publish step, called first from the confirm dialog and again by UploadImageTask
     * after the photo is stored. An empty or blank message stops it with a toast before any
     * control is disabled. If a URL request is in flight, it only marks the save as pending. With
     * a photo it requests a URL or starts the upload. Only with no photo left does it send the
     * post.
     */
    private fun postToTimeline() {
        val currentEvent = ESApp.instance.selectedEvent
        if (currentEvent == null) {
            return
        }

        val message = binding.content.text.toString()
        val valid = message.isNotBlank()
        if (!valid) {
            toast(R.string.ErrorEnterAMessage)
            return
        }

        // These are disabled before any upload or post starts. Only the failure paths enable them
        // again; on success the activity finishes.
        binding.photoDelete.isEnabled = false
        publish?.isEnabled = false

        // The running GetImageUploadURLTask sees userHasRequestedSave when it finishes and carries
        // on to uploadImage, so nothing more is done here.
        if (isRequestingImageUploadUrl) {
            userHasRequestedSave = true
            return
        }

        // check if there are any images to upload first
        if (!imageFilePath.isNullOrBlank() || imageUri != null) {
            if (imageUploadUrl.isNullOrBlank()) {
                Timber.v("No image upload URL ready; requesting one...")
                userHasRequestedSave = true
                getImageUploadUrl()
                // If getImageUploadUrl returned without starting a task (unsupported MIME type,
                // for instance), no callback will ever enable the controls again, so it is done
                // here with a toast.
                if (!isRequestingImageUploadUrl) {
                    userHasRequestedSave = false
                    toast(R.string.ErrorTimelinePhotoUploadURLObtainFailed, Toast.LENGTH_LONG)
                    binding.photoDelete.isEnabled = true
                    publish?.isEnabled = true
                }
            } else {
                uploadImage()
            }
            return
        }

        // Reached only when no photo is pending. After an upload, uploadedImageAssetId still holds
        // the asset from the URL response, so the post refers to the uploaded image; without a
        // photo it stays null.
        if (postToTimelineTask?.status != AsyncTask.Status.RUNNING) {
            postToTimelineTask = PostToTimelineTask(WeakReference(this), currentEvent.id, binding.content.text.toString(), uploadedImageAssetId, taggedEventItemId)
            postToTimelineTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Confirms discarding the draft. "Yes" finishes with RESULT_CANCELED and "No" only closes the
     * dialog. Every prompt in this class uses the same fragment tag, which is how each listener
     * finds the dialog to dismiss.
     */
    private fun displayCancelPrompt() {
        val dialog = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putInt("iconId", 0)
        args.putString("title", this.getString(android.R.string.cancel))
        args.putString("message", this.getString(R.string.DialogMessageConfirmCancelTimelinePost))
        args.putString("yesButtonText", this.getString(R.string.Yes))
        args.putString("noButtonText", this.getString(R.string.No))
        dialog.arguments = args
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                try {
                    val f = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    f?.dismiss()
                } catch (ex: Exception) {
                    Timber.w("Could not close dialog fragment")
                }

                this@TimelinePostComposeActivity.setResult(Activity.RESULT_CANCELED)
                this@TimelinePostComposeActivity.finish()
            }

            override fun onNegativeActionSelected() {
                try {
                    val f = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    f?.dismiss()
                } catch (ex: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
            }

            override fun onNeutralActionSelected() {}
        })
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    /**
     * Title and message replace "[Session]" and "[session]" with the event's session term, the
     * second one lower-cased. Confirming resets the tag to 0/null, restores the placeholder label
     * in the primary text colour and hides the clear button.
     */
    private fun displayUntagSessionPrompt() {
        val dialog = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putInt("iconId", 0)
        var title = this.getString(R.string.DialogTitleConfirmUntagSession)
        title = title.replace("[Session]", EventTerminologyHelper.getSessionName(this, EventTerminologyHelper.TerminologyStyle.SINGULAR))
        args.putString("title", title)
        var message = this.getString(R.string.DialogMessageConfirmUntagSession)
        message = message.replace("[session]", EventTerminologyHelper.getSessionName(this, EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(Locale.getDefault()))
        args.putString("message", message)
        args.putString("yesButtonText", this.getString(R.string.Yes))
        args.putString("noButtonText", this.getString(R.string.No))
        dialog.arguments = args
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                try {
                    val f = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    f?.dismiss()
                } catch (ex: Exception) {
                    Timber.w("Could not close dialog fragment")
                }

                taggedEventItemId = 0
                taggedEventItemName = null

                var placeholder = getString(R.string.TimelinePostComposeTagSession)
                val terminology = EventTerminologyHelper.getSessionName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.SINGULAR)
                placeholder = placeholder.replace("[session]", terminology.lowercase(Locale.getDefault()))
                binding.sessionLabel.text = placeholder
                binding.sessionLabel.setTextColor(ContextCompat.getColor(this@TimelinePostComposeActivity, R.color.MaterialPrimaryTextColor))

                binding.sessionClear.hide()
            }

            override fun onNegativeActionSelected() {
                try {
                    val f = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    f?.dismiss()
                } catch (ex: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
            }

            override fun onNeutralActionSelected() {}
        })
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    /**
     * Ignored while the upload progress bar is visible, so a photo cannot be removed mid-upload.
     */
    private fun displayPhotoDeletePrompt() {
        if (binding.photoUploadProgressContainer.isVisible()) {
            return
        }

        val dialog = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putInt("iconId", 0)
        args.putString("title", this.getString(R.string.DialogTitleConfirmDeleteTimelinePhoto))
        args.putString("message", this.getString(R.string.DialogMessageConfirmDeleteTimelinePhoto))
        args.putString("yesButtonText", this.getString(R.string.Yes))
        args.putString("noButtonText", this.getString(R.string.No))
        dialog.arguments = args
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                try {
                    val f = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    f?.dismiss()
                } catch (ex: Exception) {
                    Timber.w("Could not close dialog fragment")
                }

                // The URL and asset ID are cleared together with the photo. Otherwise
                // getImageUploadUrl would skip the next photo because a URL is cached, and the old
                // asset could be attached to the post.
                imageFilePath = null
                imageUri = null
                imageMimeType = null
                imageUploadUrl = null
                uploadedImageAssetId = null

                binding.photo.setImageDrawable(null)
                binding.photoContainer.hide()
                binding.sessionSeparator.show()

                // The camera row and its separator come back only on devices where a camera was
                // detected; the gallery row always returns.
                if (hasCamera) {
                    binding.cameraRow.show()
                    binding.cameraSeparator.show()
                }

                binding.galleryRow.show()
            }

            override fun onNegativeActionSelected() {
                try {
                    val f = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    f?.dismiss()
                } catch (ex: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
            }

            override fun onNeutralActionSelected() {}
        })
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    /**
     * Publishing always passes through this confirmation; only the positive button calls
     * postToTimeline.
     */
    private fun displayPostPrompt() {
        val dialog = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putInt("iconId", 0)
        args.putString("title", this.getString(R.string.DialogTitleConfirmSubmitTimelinePost))
        args.putString("message", this.getString(R.string.DialogMessageConfirmSubmitTimelinePost))
        args.putString("yesButtonText", this.getString(R.string.DialogSubmitTimelinePostOKButton))
        args.putString("noButtonText", this.getString(android.R.string.cancel))
        dialog.arguments = args
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                try {
                    val f = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    f?.dismiss()
                } catch (ex: Exception) {
                    Timber.w("Could not close dialog fragment")
                }

                this@TimelinePostComposeActivity.postToTimeline()
            }

            override fun onNegativeActionSelected() {
                try {
                    val f = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    f?.dismiss()
                } catch (ex: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
            }

            override fun onNeutralActionSelected() {}
        })
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        this.displayCancelPrompt()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        val inflater = menuInflater
        inflater.inflate(R.menu.timeline_post, menu)
        // Kept so that postToTimeline and the task callbacks can disable and re-enable publishing.
        publish = menu.findItem(R.id.post)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            this.displayCancelPrompt()
            return true
        }

        if (item.itemId == R.id.post) {
            this.displayPostPrompt()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Fetches an upload URL and asset ID for a photo with the given extension and MIME type. The
     * context is held weakly, and a collected context ends the background step with a failure. The
     * response data is expected to be a JSON string with "assetID" and "imageURL".
     */
    private inner class GetImageUploadURLTask(private val ctxRef: WeakReference<Context>, private val extension: String, private val mimeType: String) : AsyncTask<Void, Void, NetworkResponse>() {
        override fun onPreExecute() {
            super.onPreExecute()
            // Runs on the main thread before the background work, and postToTimeline depends on
            // that. The flag goes back to false in onPostExecute.
            isRequestingImageUploadUrl = true
        }

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            if (!ESApp.instance.isOnline()) {
                // An offline device fails at once with a fixed status code and no network call.
                return NetworkResponse(false, -999)
            }

            val token = ESAccountManager.getToken(ctx, false)
            if (token == null) {
                Timber.e("Can't request image upload URL: token is null")
                return NetworkResponse(false)
            }

            // the event is needed to access the event ID (which is required by the API)
            val event = ESApp.instance.selectedEvent
            if (event == null) {
                Timber.e("Can't request image upload URL: selected event is null")
                return NetworkResponse(false)
            }

            return NetworkDelegate.getTimelineImageUploadUrl(ctx, token.token, event.id, extension, mimeType)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            val ctx = ctxRef.get() ?: return

            isRequestingImageUploadUrl = false

            if (resp.success) {
                try {
                    // Non-string data becomes "", so a missing body follows the same failure path
                    // as an empty one.
                    val r = resp.data as? String ?: ""
                    if (r.isNullOrBlank()) {
                        Timber.e("GetImageUploadURLTask succeeded, but couldn't parse the response")
                        restoreControls(ctx)
                        return
                    }

                    val resp = JSONObject(r)
                    // optLong gives 0 when "assetID" is absent, so the asset ID is then 0 and not
                    // null.
                    uploadedImageAssetId = resp.optLong("assetID")
                    imageUploadUrl = Tools.optString(resp, "imageURL")

                    // Continues a publish that was waiting for this URL. With a URL it goes on to
                    // upload, and with an empty "imageURL" it re-enables the controls. When no
                    // publish is waiting, the URL is only cached.
                    if (userHasRequestedSave) {
                        userHasRequestedSave = false
                        if (imageUploadUrl.isNullOrBlank()) {
                            restoreControls(ctx)
                        } else {
                            uploadImage()
                        }
                    }
                } catch (ex: Exception) {
                    Timber.e(ex, "GetImageUploadURLTask succeeded, but couldn't parse the response")
                    restoreControls(ctx)
                }
            } else {
                Timber.e("GetImageUploadURLTask failed: " + resp.statusCode)
                userHasRequestedSave = false

                // tell user the upload URL could not be obtained
                ctx.toast(R.string.ErrorTimelinePhotoUploadURLObtainFailed, Toast.LENGTH_LONG)
                // Clearing the URL lets the next publish or photo choice request a fresh one.
                imageUploadUrl = null

                binding.photoDelete.isEnabled = true
                publish?.isEnabled = true
            }
        }

        /**
         * Shared end for a successful response that cannot be used: drops the pending save, shows
         * the same error toast as a failed request and re-enables delete and publish.
         */
        private fun restoreControls(ctx: Context) {
            userHasRequestedSave = false
            ctx.toast(R.string.ErrorTimelinePhotoUploadURLObtainFailed, Toast.LENGTH_LONG)
            binding.photoDelete.isEnabled = true
            publish?.isEnabled = true
        }
    }

    /**
     * Sends the photo bytes in one HTTP PUT to the upload URL, with the photo's MIME type as
     * Content-Type. It reads from the file path if one is set and otherwise from the content URI.
     * Progress is reported only for files, because their length is known beforehand.
     */
    private inner class UploadImageTask(private val ctxRef: WeakReference<Context>, private val uploadUrl: String, private val filePath: String?, private val fileUri: Uri?, private val mimeType: String) : AsyncTask<Void, Int, NetworkResponse>() {
        override fun onPreExecute() {
            super.onPreExecute()

            // The progress container appears only when online; offline, doInBackground fails at
            // once and onPostExecute hides it again.
            if (ESApp.instance.isOnline()) {
                binding.photoUploadProgressContainer.show()

                // A file has a known length, so the bar shows 0–100 percent. A content URI has no
                // length read here, so the bar spins indeterminately.
                if (filePath != null) {
                    binding.photoUploadProgressBar.isIndeterminate = false
                    binding.photoUploadProgressBar.progress = 0
                    binding.photoUploadProgressBar.max = 100
                } else if (fileUri != null) {
                    binding.photoUploadProgressBar.isIndeterminate = true
                }
            }
        }

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            if (!ESApp.instance.isOnline()) {
                return NetworkResponse(false, -999)
            }

            // A missing INTERNET permission ends the upload with its own fixed status code before
            // any connection is opened.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                return NetworkResponse(false, -996)
            }

            var conn: HttpURLConnection? = null
            try {
                val urlConnection = URL(uploadUrl).openConnection()
                conn = urlConnection as HttpURLConnection
                conn.doOutput = true
                conn.setRequestMethod("PUT")
                conn.addRequestProperty("Content-Type", mimeType)
                // The "Expect: 100-Continue" header asks the server to accept the headers before
                // the body is streamed.
                conn.addRequestProperty("Expect", "100-Continue")

                if (filePath != null) {
                    val file = File(filePath)
                    if (!file.exists()) {
                        Timber.e("UploadImageTask failed: file does not exist")
                        return NetworkResponse(false)
                    }

                    // The file length is read once before streaming and is the divisor for the
                    // progress percentage.
                    val lengthOfFile = file.length().toInt()
                    BufferedInputStream(FileInputStream(file)).use { inStream ->
                        BufferedOutputStream(conn.outputStream).use { outStream ->
                            var buf = ByteArray(1024)
                            var bytesRead = inStream.read(buf)
                            var totalBytesWritten: Long = 0
                            // Copies 1024-byte chunks until read returns -1 and reports the
                            // integer percentage after each chunk. For example, a 2500-byte file
                            // reports 40 (102400/2500 truncated), then 81 (204800/2500), then 100.
                            // An empty file writes nothing and reports no progress.
                            while (bytesRead > 0) {
                                outStream.write(buf, 0, bytesRead)
                                totalBytesWritten += bytesRead.toLong()
                                this.publishProgress((100 * totalBytesWritten / lengthOfFile).toInt())
                                bytesRead = inStream.read(buf)
                            }
                            outStream.flush()
                        }
                    }
                } else if (fileUri != null) {
                    // The content resolver opens the gallery URI; a null stream ends the upload as
                    // a failure without sending a body.
                    val fileStream = this@TimelinePostComposeActivity.contentResolver.openInputStream(fileUri)
                    if (fileStream == null) {
                        return NetworkResponse(false)
                    }

                    BufferedInputStream(fileStream).use { inStream ->
                        BufferedOutputStream(conn.outputStream).use { outStream ->
                            var buf = ByteArray(1024)
                            var bytesRead = inStream.read(buf)
                            while (bytesRead > 0) {
                                outStream.write(buf, 0, bytesRead)
                                bytesRead = inStream.read(buf)
                            }
                            outStream.flush()
                        }
                    }
                }

                // Reading the response code finishes the request. Any 2xx counts as success, and
                // any other code is returned as a failure with that code.
                val responseCode = conn.responseCode
                if (responseCode in 200..299) {
                    return NetworkResponse(true, responseCode)
                } else {
                    // unknown status code means the request failed
                    Timber.e("Received unknown status code ($responseCode); request failed.")
                    return NetworkResponse(false, responseCode)
                }
            } catch (ex: Exception) {
                Timber.e(ex, "Error attempting to upload file to S3")
                return NetworkResponse(false)
            } finally {
                // Runs on every path, including early returns, so the connection is always
                // released.
                conn?.disconnect()
            }
        }

        override fun onProgressUpdate(vararg progress: Int?) {
            super.onProgressUpdate(*progress)

            val ctx = ctxRef.get() ?: return

            // Only the first value from publishProgress is used, and a null becomes 0.
            binding.photoUploadProgressBar.progress = progress[0] ?: 0
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)

            val ctx = ctxRef.get() ?: return
            binding.photoUploadProgressContainer.hide()

            // On success the photo fields are cleared but uploadedImageAssetId is kept. The
            // repeated postToTimeline call therefore finds no photo and posts with the uploaded
            // asset.
            if (resp.success) {
                Timber.v("Image uploaded successfully!")

                // now post the saved image to the timeline
                imageUploadUrl = null
                imageUri = null
                imageFilePath = null
                imageMimeType = null

                this@TimelinePostComposeActivity.postToTimeline()
            } else {
                // does not matter where the error is, outcome will be the same (failed upload)
                Timber.e("UploadImageTask failed: " + resp.statusCode)
                ctx.toast(R.string.ErrorTimelinePostFailed)

                // On failure the photo fields stay as they were, so publishing again retries the
                // upload with the same cached URL.
                binding.photoUploadProgressContainer.hide()
                binding.photoDelete.isEnabled = true
                publish?.isEnabled = true
            }
        }
    }

    /**
     * Sends the post text, optional photo asset and session ID for the event. On success it
     * records the generated post ID as pending and returns it to the caller. A zero session ID is
     * passed through unchanged as the untagged value.
     */
    private inner class PostToTimelineTask(private val ctxRef: WeakReference<Context>, private val eventId: Long, private val content: String, private val photoAssetId: Long?, private val eventItemId: Long?) : AsyncTask<Void, Void, NetworkResponse>() {
        /**
         * Generated once per task, so the same ID is sent to the server, stored as pending and
         * returned as "PostID".
         */
        private val postId: String = UUID.randomUUID().toString()

        override fun onPreExecute() {
            super.onPreExecute()

            val pd = this@TimelinePostComposeActivity.supportFragmentManager.findFragmentByTag("LoadingDialogFragment")
            // The loading dialog is shown only when online and not already visible, so a repeated
            // publish does not stack two dialogs.
            if (ESApp.instance.isOnline() && (pd == null || !pd.isVisible)) {
                LoadingDialogFragment.newInstance(this@TimelinePostComposeActivity.getString(R.string.DialogMessageSendingTimelinePost)).show(this@TimelinePostComposeActivity.supportFragmentManager, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg voids: Void): NetworkResponse {
            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            if (!ESApp.instance.isOnline()) {
                return NetworkResponse(false, -999)
            }

            // The offline check is repeated here because connectivity can change between
            // onPreExecute and the background work.
            return ESAccountManager.postToTimeline(ctx, eventId, postId, content, photoAssetId, eventItemId)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)

            val ctx = ctxRef.get() ?: return

            // The loading dialog is dismissed allowing state loss, because this callback can run
            // after the activity state has been saved.
            val pd = this@TimelinePostComposeActivity.supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            pd?.dismissAllowingStateLoss()

            if (resp.success) {
                // remember the post ID as pending
                val postIDs = SettingsManager.getPendingTimelinePostIds(ctx, eventId)
                val postIDSet = HashSet<String>()
                postIDSet.addAll(postIDs)
                postIDSet.add(postId)
                SettingsManager.setPendingTimelinePostIds(ctx, eventId, postIDSet)

                this@TimelinePostComposeActivity.toast(R.string.TimelinePostSentSuccessfully)

                // The caller receives RESULT_OK with the new post's ID under "PostID", and the
                // composer closes.
                val resultData = Intent()
                resultData.putExtra("PostID", postId)
                this@TimelinePostComposeActivity.setResult(Activity.RESULT_OK, resultData)
                this@TimelinePostComposeActivity.finish()
            } else {
                this@TimelinePostComposeActivity.toast(R.string.ErrorTimelinePostFailed)
                Timber.e("PostToTimelineTask failed: " + resp.statusCode)

                // After a failed post, delete and publish are enabled again. The upload fields
                // were already cleared, so a retry posts again with the same asset ID and without
                // a new upload.
                binding.photoDelete.isEnabled = true
                publish?.isEnabled = true
            }
        }
    }

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; each must be distinct
     * so that the three results are told apart.
     */
    companion object {
        private const val ACTIVITY_CAPTURE_PHOTO_FROM_CAMERA = 1002
        private const val ACTIVITY_CAPTURE_PHOTO_FROM_GALLERY = 1003
        private const val ACTIVITY_PICK_SESSION = 1006
    }
}
