/*
 * Collects a help request from a form, sends it, then uploads any picked image attachments and
 * reports the uploaded file URLs back to the server. send() validates the form and starts
 * SendReportTask, whose successful response supplies per-attachment upload URLs. uploadAttachments
 * then starts one UploadAttachmentTask per file, and the task numbered last calls notifyAPI, which
 * starts NotifyAPITask, shows the success toast and finishes the activity. The attachments and
 * uploadedFileUrls lists are activity state shared by these steps, and all three tasks show and
 * dismiss one progress dialog under the "LoadingDialogFragment" tag.
 */
package com.telrerix.eventsential.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.webkit.MimeTypeMap

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityContactUsBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.UserProfile
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.FileAttachment
import com.telrerix.eventsential.model.FileAttachmentUploadUrl
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

import timber.log.Timber

class ContactUsActivity : BaseActivity() {
    private lateinit var binding: ActivityContactUsBinding

    // Working data
    private var profile : UserProfile? = null
    /**
     * Held so send() can ignore a second tap while a report is RUNNING; a finished or
     * never-started task is simply replaced.
     */
    private var sendReportTask : SendReportTask? = null
    /**
     * Grows by one entry per picked image in onActivityResult and is not cleared here;
     * SendReportTask receives this same list, and server upload URL entries are matched against it
     * by index.
     */
    private var attachments = ArrayList<FileAttachment>()
    /**
     * Filled by each successful UploadAttachmentTask on the main thread; notifyAPI hands this list
     * itself to NotifyAPITask, so it must already hold every successful URL when the last-numbered
     * upload finishes.
     */
    private var uploadedFileUrls = ArrayList<String>()

    /**
     * Sends the help request with values captured in send(), so later form edits do not change
     * what is sent. As an inner class it reaches binding, supportFragmentManager and finish()
     * directly; the WeakReference is only checked before the network call and in onPostExecute.
     */
    private inner class SendReportTask(private val ctxRef: WeakReference<Context>,
                                       private val org: Tenant?,
                                       private val event: Event?,
                                       private val subject: String,
                                       private val message: String,
                                       private val givenName: String?,
                                       private val familyName: String?,
                                       private val emailAddress: String?,
                                       private val deviceInfo: String,
                                       private val attachments: List<FileAttachment>): AsyncTask<Void, Void, NetworkResponse>() {

        override fun onPreExecute() {
            super.onPreExecute()

            // Lock UI while we're waiting and show a progress dialog.
            binding.send.isEnabled = false

            // The tag is shared by all three tasks, so a dialog still visible from an earlier step
            // is reused instead of stacking a second one; none is shown when offline because
            // doInBackground will fail at once.
            val prevDialog = supportFragmentManager.findFragmentByTag("LoadingDialogFragment")
            if (ESApp.instance.isOnline() && (prevDialog == null || !prevDialog.isVisible)) {
                val message = getString(R.string.DialogMessageSending)
                LoadingDialogFragment.newInstance(message).show(supportFragmentManager, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg voids: Void?): NetworkResponse {
            // Check internet status
            if (!ESApp.instance.isOnline()) {
                // Fails fast with status -999 when the app reports no connection; onPostExecute
                // then takes the failure branch, toasts and re-enables Send.
                return NetworkResponse(false, -999)
            }

            // Stays a failed response if the activity has already been collected, so onPostExecute
            // sees a failure too.
            var result = NetworkResponse(false)

            val ctx = ctxRef.get()
            if (ctx != null) {
                // Runs on a worker thread; when attachments were included the response data is
                // expected to be a JSON string body.
                result = NetworkDelegate.sendHelpRequest(ctx, org, event, subject, message, givenName, familyName, emailAddress, deviceInfo, attachments)
            }

            return result
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)

            // Returns without dismissing the dialog or re-enabling the button when the activity is
            // gone.
            val ctx = ctxRef.get() ?: return

            // Dismissed before branching so the upload tasks can show their own per-file dialog
            // under the same tag.
            val dialog = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            dialog?.dismissAllowingStateLoss()

            if (resp.success) {
                // Do we need to upload any file attachments first?
                if (attachments.isNotEmpty()) {
                    // Any failure while parsing the body or building the upload list lands in the
                    // catch below, which still reports success because the request itself was
                    // accepted.
                    try {
                        val uploads = ArrayList<FileAttachmentUploadUrl>()

                        // Loop through the list and create our FileAttachmentUploadUrl objects.
                        // We need the unique upload URLs for each file so we can start uploading them.
                        val json = resp.data as? String ?: throw Exception("API didn't return a response body!")
                        if (json != null) {
                            // The body is expected to hold helpRequestID and an
                            // authorizedUploadUrls array whose entries line up by index with the
                            // attachments list; optString gives an empty string when the ID is
                            // absent, which notifyAPI later treats as blank.
                            val resObj = JSONObject(json)
                            val helpRequestID = resObj.optString("helpRequestID")
                            val fileUrlsArray = resObj.optJSONArray("authorizedUploadUrls") ?: throw Exception("API didn't return any file upload URLs!")
                            (0..fileUrlsArray.length()).forEach { i ->
                                val fileUrlsObj = fileUrlsArray.optJSONObject(i)
                                // optJSONObject returns null for a missing or non-object entry,
                                // and the ?.let skips it without touching the attachments list.
                                fileUrlsObj?.let {
                                    val uploadUrl = Tools.optString(fileUrlsObj, "authorizedUploadURL")
                                    val fileUrl = Tools.optString(fileUrlsObj, "fileURL")
                                    // An entry missing either URL is logged and dropped, so
                                    // uploads can be shorter than attachments; the remaining
                                    // entries keep their original attachment pairing by index.
                                    if (uploadUrl.isNullOrBlank() || fileUrl.isNullOrBlank()) {
                                        Timber.e("Failed to retrieve full upload URLs for file: ${attachments[i].localContentUri}")
                                    } else {
                                        uploads.add(FileAttachmentUploadUrl(
                                                attachments[i],
                                                uploadUrl,
                                                fileUrl))
                                    }
                                }
                            }

                            // Only when every entry was dropped does control fall to the catch; a
                            // partial list still uploads.
                            if (uploads.isEmpty()) throw Exception("API didn't return any complete file upload URLs!")
                            // Hands control to the upload chain; this task neither toasts nor
                            // finishes on this path, that is left to notifyAPI after the
                            // last-numbered upload.
                            uploadAttachments(uploads, helpRequestID, subject)
                        }
                    } catch (ex: Exception) {
                        // Something went terribly wrong during file upload process, but we'll still show success
                        // since the request was successfully sent to the helpdesk.
                        Timber.e(ex, "Failed to upload file attachments")

                        // The subject is the localized label chosen in send(), so comparing it
                        // with the same string resource selects the technical support message.
                        if (subject == getString(R.string.HelpContactUsTypeTechnicalSupport)) {
                            Extensions.toast(ctx, R.string.ContactUsTechSupportRequestSuccessful)
                        } else {
                            Extensions.toast(ctx, R.string.ContactUsRequestSuccessful)
                        }

                        // Ends the activity on this path without any upload being started.
                        finish()
                    }
                } else {
                    // With no attachments the request is complete here; the success message is
                    // picked by subject as in the catch above.
                    if (subject == getString(R.string.HelpContactUsTypeTechnicalSupport)) {
                        Extensions.toast(ctx, R.string.ContactUsTechSupportRequestSuccessful)
                    } else {
                        Extensions.toast(ctx, R.string.ContactUsRequestSuccessful)
                    }

                    finish()
                }
            } else {
                // Failure also covers the -999 offline result and a lost context; Send is enabled
                // again so the user can retry with the same form.
                Extensions.toast(ctx, R.string.ErrorContactUsFailed)
                Timber.e("SendReportTask failed: ${resp.statusCode}")

                // Unlock UI now that we're done with our task
                binding.send.isEnabled = true
            }
        }
    }

    /**
     * Uploads one attachment by streaming its content URI as a PUT body to its authorized upload
     * URL. fileNumber is 1-based and totalFiles is the upload list size, both set by
     * uploadAttachments; fileNumber == totalFiles marks the task that calls notifyAPI.
     */
    private inner class UploadAttachmentTask(private val ctxRef: WeakReference<Context>,
                                             private val attachmentUpload: FileAttachmentUploadUrl,
                                             private val fileNumber: Int,
                                             private val totalFiles: Int,
                                             private val helpRequestId: String,
                                             private val subject: String): AsyncTask<Void, Int, NetworkResponse>() {

        override fun onPreExecute() {
            super.onPreExecute()

            val prevDialog = supportFragmentManager.findFragmentByTag("LoadingDialogFragment")
            if (ESApp.instance.isOnline() && (prevDialog == null || !prevDialog.isVisible)) {
                // Fills the localized template, e.g. file 2 of 3 replaces [num] with 2 and [total]
                // with 3.
                val message = getString(R.string.DialogMessageSendingAttachments)
                                    .replace("[num]", fileNumber.toString())
                                        .replace("[total]", totalFiles.toString())
                LoadingDialogFragment.newInstance(message).show(supportFragmentManager, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg voids: Void?): NetworkResponse {
            // Check internet status
            if (!ESApp.instance.isOnline()) {
                return NetworkResponse(false, -999)
            }

            // A collected activity gives a failed response with the default status and opens no
            // connection.
            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            // Verify we've been granted permissions from the user
            val permResult = ContextCompat.checkSelfPermission(ctx, Manifest.permission.INTERNET)
            // Returns status -996 when the INTERNET permission check does not report granted; no
            // connection is opened.
            if (permResult != PackageManager.PERMISSION_GRANTED) {
                return NetworkResponse(false, -996)
            }

            // Stays failed if the content stream is null or anything throws; only a 2xx code sets
            // success.
            var response = NetworkResponse(false)

            // Try uploading attachment to S3
            var connection: HttpURLConnection? = null
            var contentStream: InputStream? = null
            try {
                val url = URL(attachmentUpload.authorizedUploadUrl)
                connection = url.openConnection() as HttpURLConnection
                // doOutput must be set before the output stream is requested, since the PUT
                // carries a body.
                connection.doOutput = true
                connection.requestMethod = "PUT"
                connection.addRequestProperty("Content-Type", attachmentUpload.attachment.contentType)
                // Asks the server to answer the headers with 100 Continue before the body is sent,
                // per HTTP/1.1.
                connection.addRequestProperty("Expect", "100-Continue")

                // Opened through the ContentResolver because the picker returns a content URI, not
                // a file path; a null stream means nothing is sent and the response stays failed.
                val `in` = ctx.contentResolver.openInputStream(attachmentUpload.attachment.localContentUri)
                // Kept outside the try block so finally can close it even if copying throws.
                contentStream = `in`
                if (`in` != null) {
                    val inStream = BufferedInputStream(`in`)
                    val outStream = BufferedOutputStream(connection.outputStream)
                    // Copies in 1024-byte chunks until read returns -1 at end of stream; e.g. a
                    // 2500-byte image is written as 1024, 1024 and 452 bytes.
                    val buffer = ByteArray(1024)
                    var readBytes = inStream.read(buffer)
                    while (readBytes > 0) {
                        outStream.write(buffer, 0, readBytes)
                        readBytes = inStream.read(buffer)
                    }
                    // Flushing and closing the output completes the body before responseCode is
                    // read, which waits for the server reply.
                    outStream.flush()
                    outStream.close()
                    inStream.close()

                    val responseCode = connection.responseCode
                    when (responseCode) {
                        in 200..299 -> {
                            response = NetworkResponse(true, responseCode)
                        }
                        else -> {
                            Timber.e("Received unknown status code ($responseCode); request failed.")
                            response = NetworkResponse(false, responseCode)
                        }
                    }
                }
            } catch (ex: Exception) {
                Timber.e(ex, "Error attempting to upload file to S3")
            } finally {
                // Runs on every path, including early failure after the connection was opened.
                connection?.disconnect()
                try {
                    contentStream?.close()
                } catch (ex: Exception) {
                    Timber.w(ex, "Could not close attachment input stream")
                }
            }

            return response

        }

        /**
         * Runs on the main thread, so adding to uploadedFileUrls here does not race with the other
         * upload tasks.
         */
        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)

            // Nothing is recorded when the activity is gone, so notifyAPI is not reached from this
            // task either.
            if (ctxRef.get() == null) return

            val dialog = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment
            dialog?.dismissAllowingStateLoss()

            if (resp.success) {
                Timber.v("Attachment uploaded successfully!")

                // Add the uploaded file URL to our list of successfully uploaded files
                uploadedFileUrls.add(attachmentUpload.fileUrl)

                // Let the API know we successfully uploaded files if current file is the last (or only) in the list
                if (fileNumber == totalFiles) {
                    // Safe to call from the last-numbered task because execute() runs AsyncTasks
                    // one at a time on the serial executor, so earlier uploads have already added
                    // their URLs by now.
                    notifyAPI(helpRequestId, subject)
                }
            } else {
                Timber.e("Attachment upload failed")

                // The last-numbered task still calls notifyAPI on failure so earlier successes get
                // reported; notifyAPI stops by itself when the list is empty.
                if (fileNumber == totalFiles) {
                    notifyAPI(helpRequestId, subject)
                }
            }
        }
    }

    /**
     * Tells the server which uploaded file URLs belong to the help request; fileUrls is the
     * activity's uploadedFileUrls list, not a copy made here.
     */
    private inner class NotifyAPITask(private val ctxRef: WeakReference<Context>, private val helpRequestId: String, private val fileUrls: List<String>): AsyncTask<Void, Void, NetworkResponse>() {

        /**
         * execute() calls this synchronously, so the button and dialog change before notifyAPI
         * goes on to finish().
         */
        override fun onPreExecute() {
            super.onPreExecute()

            // Lock UI while we're waiting and show a progress dialog.
            binding.send.isEnabled = false

            val dialog = supportFragmentManager.findFragmentByTag("LoadingDialogFragment")
            if (ESApp.instance.isOnline() && (dialog == null || !dialog.isVisible)) {
                val message = getString(R.string.DialogMessageSendingAttachmentsNotifyingAPI)
                LoadingDialogFragment.newInstance(message).show(supportFragmentManager, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg voids: Void?): NetworkResponse {
            // Check internet status
            if (!ESApp.instance.isOnline()) {
                // Same -999 offline result as the other tasks; onPostExecute ignores it.
                return NetworkResponse(false, -999)
            }

            var result = NetworkResponse(false)

            val ctx = ctxRef.get()
            if (ctx != null) {
                result = NetworkDelegate.notifyAPIOfHelpRequestFileUploads(ctx, helpRequestId, fileUrls)
            }

            return result
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)

            // The activity has usually been finished by notifyAPI already; this check only stops
            // work once the reference has been collected.
            if (ctxRef.get() == null) return

            // The server response is ignored here; the user was already notified of success in notifyAPI(),
            // and no error is shown if this call fails.

            // Close loading dialog
            val dialog = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            dialog?.dismissAllowingStateLoss()
        }
    }

    /**
     * Builds the form: heading by selected event, name and email inputs shown only without a
     * stored profile, button listeners, and branding tints.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate and bind to layout views
        binding = ActivityContactUsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Setup ActionBar
        val actionBar = findViewById<Toolbar>(R.id.toolbar)
        setUpActionBar(actionBar, getBrandingColor(), true)

        // Show correct subheader depending on whether an event is selected
        if (ESApp.instance.selectedEvent != null) {
            // The heading depends only on whether an event is selected app-wide, not on anything
            // in this form.
            Extensions.showText(binding.heading, getString(R.string.HelpContactUsHeadingEvent))
        } else {
            Extensions.showText(binding.heading, getString(R.string.HelpContactUsHeadingYearRound))
        }

        // If user is logged in, grab their profile.
        profile = ESAccountManager.getMyProfile(this)

        // Set visibility of name/email fields depending on whether the user is logged in
        Extensions.showIf(binding.nameContainer, profile == null)
        // A stored profile hides the name and email inputs; send() then reads those values from
        // the profile instead.
        Extensions.showIf(binding.emailLayout, profile == null)

        // Setup buttons
        binding.addAttachment.setOnClickListener { addAttachment() }
        binding.send.setOnClickListener { send() }
        binding.cancel.setOnClickListener { displayCancelPrompt() }

        // Apply branding color to "Send" button and radio group buttons.
        val brandingColor = getBrandingColor()
        // A single-color state list, so the tint is the same in every button state.
        val colorStateList = ColorStateList.valueOf(brandingColor)
        ViewCompat.setBackgroundTintList(binding.send, colorStateList)

        // buttonTintList on compound buttons exists from Lollipop, so older devices keep the
        // default radio colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            binding.typeFeedback.buttonTintList = colorStateList
            binding.typeTechnicalSupport.buttonTintList = colorStateList
            binding.typeContentError.buttonTintList = colorStateList
            binding.typeBugReport.buttonTintList = colorStateList
            binding.typeOther.buttonTintList = colorStateList
        }
    }

    /**
     * Both intents ask only for images; ACTION_GET_CONTENT is the chooser's main target and the
     * gallery ACTION_PICK is added through EXTRA_INITIAL_INTENTS, so both sets of apps are listed.
     * The pick returns to onActivityResult under REQUEST_CODE_ATTACHMENT.
     */
    private fun addAttachment() {
        // Offer both a content picker and the gallery picker in one chooser
        val getPhotoIntent = Intent()
        getPhotoIntent.type = "image/*";
        getPhotoIntent.action = Intent.ACTION_GET_CONTENT;

        val getDocumentIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        getDocumentIntent.type = "image/*"

        val chooserIntent = Intent.createChooser(getPhotoIntent, getString(R.string.HelpContactUsAddAttachment));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(getDocumentIntent));
        startActivityForResult(chooserIntent, Constants.REQUEST_CODE_ATTACHMENT);
    }

    /**
     * Only the attachment request code is handled, and resultCode is not checked; a cancelled pick
     * arrives with null data or a null URI and adds nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Timber.v("onActivityResult ($requestCode, $resultCode)")

        when (requestCode) {
            // Picture chosen for attachment
            Constants.REQUEST_CODE_ATTACHMENT -> {
                // Any exception from the resolver or list update is logged and shown as a toast
                // instead of crashing the activity.
                try {
                    if (data != null) {
                        val fileUri = data.data
                        if (fileUri != null) {
                            // Grab the MIME type of the file
                            val mime = contentResolver.getType(fileUri)
                            // Derive the file extension from the MIME type
                            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)

                            // mime is null when the resolver does not know the type, and the
                            // extension lookup then gives null too; both are stored as they are.
                            Timber.v("File URI: $fileUri / MIME type: $mime")

                            // Add file to list of attachments
                            attachments.add(FileAttachment(extension, mime, fileUri))

                            // Update our heading label to reflect number of attachments so far (but only if there are actually any)
                            if (attachments.isNotEmpty()) {
                                // The [n] placeholder gets the new count, e.g. the third picked
                                // image shows 3.
                                Extensions.showText(binding.attachmentsLabel, getString(R.string.HelpContactUsAttachments).replace("[n]", attachments.size.toString()))
                            } else {
                                Extensions.hide(binding.attachmentsLabel)
                            }
                        }
                    }
                } catch (ex: Exception) {
                    Timber.e(ex, "Unable to load attachment from chooser intent")
                    Extensions.toast(this, R.string.ErrorFailedToAddAttachment)
                }
            }
        }
    }

    /**
     * Checks run in order message, name, email, each stopping with its own toast; only then is the
     * subject chosen and the report task started.
     */
    private fun send() {
        // Grab any required message from user
        val message = binding.message.text.toString().trim()

        // Message is required
        if (message.isBlank()) {
            Extensions.toast(this, R.string.ErrorEnterAMessage)
            return
        }

        // Are we pulling our user profile info from local storage or from the form?
        val profile = this.profile
        // With a profile, its values are used even when null, and the null-or-blank checks below
        // then block the send.
        val fname = if (profile != null) profile.givenName else binding.firstNameInput.text.toString().trim()
        val lname = if (profile != null) profile.familyName else binding.lastNameInput.text.toString().trim()
        val email = if (profile != null) profile.emailAddress else binding.emailInput.text.toString().trim()

        // First/last name is required
        if (fname.isNullOrBlank() || lname.isNullOrBlank()) {
            Extensions.toast(this, R.string.HelpContactUsNameRequired)
            return
        }

        // Email address is required and must be a valid address
        if (email.isNullOrBlank()) {
            Extensions.toast(this, R.string.HelpContactUsEmailRequired)
            return
        } else if (!email.contains("@") || !email.contains(".")) {
            Extensions.toast(this, R.string.ErrorInvalidEmail)
            return
        }

        // Type of request
        val subject = when {
            // Radio buttons are tested in this order and an unselected group falls to Other; the
            // localized label becomes the subject sent to the server and the key for picking the
            // success toast.
            binding.typeFeedback.isChecked -> getString(R.string.HelpContactUsTypeFeedback)
            binding.typeTechnicalSupport.isChecked -> getString(R.string.HelpContactUsTypeTechnicalSupport)
            binding.typeContentError.isChecked -> getString(R.string.HelpContactUsTypeContentError)
            binding.typeBugReport.isChecked -> getString(R.string.HelpContactUsTypeBugReport)
            else -> getString(R.string.HelpContactUsTypeOther)
        }

        // Grab user agent (device description)
        val deviceInfo = NetworkDelegate.getUserAgent(this)

        // Initiate request for help
        if (sendReportTask == null || sendReportTask!!.status != AsyncTask.Status.RUNNING) {
            // The attachments list is passed by reference, so it must not change while the request
            // is in flight.
            this.sendReportTask = SendReportTask(WeakReference(this),
                                                 ESApp.instance.selectedOrg,
                                                 ESApp.instance.selectedEvent,
                                                 subject,
                                                 message,
                                                 fname,
                                                 lname,
                                                 email,
                                                 deviceInfo,
                                                 attachments)
            // Runs on the thread pool executor, unlike the upload and notify tasks, which use
            // execute() and the serial executor.
            sendReportTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Shared by the Cancel button, back press and the toolbar home item. The emptiness check also
     * reads the name and email inputs when they are hidden for a logged-in user.
     */
    private fun displayCancelPrompt() {
        // Close without prompting if the user hasn't entered any info yet
        if (binding.message.text.isNullOrBlank() && attachments.isEmpty() &&
            binding.firstNameInput.text.isNullOrBlank() && binding.lastNameInput.text.isNullOrBlank() && binding.emailInput.text.isNullOrBlank()) {
            finish()
        } else {
            val respDialog = MultiButtonDialogFragment.newInstance()

            val args = Bundle()
            // The arguments bundle carries the title, message and button labels under these keys;
            // iconId 0 is passed for the icon.
            args.putInt("iconId", 0)
            args.putString("title", getString(android.R.string.cancel))
            args.putString("message", getString(R.string.DialogMessageConfirmCancelGeneric))
            args.putString("yesButtonText", getString(R.string.Yes))
            args.putString("noButtonText", getString(R.string.No))

            respDialog.arguments = args

            respDialog.setListener(object: MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    try {
                        // The prompt is shown under "YesNoDialogFragment" below, so this lookup
                        // finds it to dismiss before the activity finishes.
                        val prevDialog = supportFragmentManager.findFragmentByTag("YesNoDialogFragment")
                        if (prevDialog != null) {
                            (prevDialog as? MultiButtonDialogFragment)?.dismiss()
                        }
                    } catch (ex: Exception) {
                        Timber.w("Could not close dialog fragment")
                    }

                    finish()
                }

                // Only the prompt closes; the form keeps its input.
                override fun onNegativeActionSelected() {
                    try {
                        val prevDialog = supportFragmentManager.findFragmentByTag("YesNoDialogFragment")
                        if (prevDialog != null) {
                            (prevDialog as? MultiButtonDialogFragment)?.dismiss()
                        }
                    } catch (ex: Exception) {
                        Timber.w("Could not close dialog fragment")
                    }
                }

                override fun onNeutralActionSelected() {
                }
            })

            respDialog.show(supportFragmentManager, "YesNoDialogFragment")
        }
    }

    /**
     * fileCount numbers uploads from 1, e.g. three uploads get 1/3, 2/3 and 3/3, and only the task
     * numbered 3 calls notifyAPI. execute() queues them on the serial executor, so they run one
     * after another in list order.
     */
    private fun uploadAttachments(uploadFiles: List<FileAttachmentUploadUrl>, helpRequestId: String, subject: String) {
        // Loop through the full URLs and start uploading files
        var fileCount = 0
        for (uploadFile in uploadFiles) {
            fileCount++

            val task = UploadAttachmentTask(WeakReference(this), uploadFile, fileCount, uploadFiles.size, helpRequestId, subject)
            task.execute()
        }
    }

    /**
     * Reached only from the last-numbered upload's onPostExecute; both guards return before any
     * toast or finish.
     */
    private fun notifyAPI(helpRequestId: String?, subject: String?) {
        Timber.d("Notifying API of ${uploadedFileUrls.size} uploaded files for help request ID $helpRequestId")

        // Sanity checks first
        if (helpRequestId.isNullOrBlank()) {
            // Blank also covers the empty string optString gives when helpRequestID was absent.
            Timber.e("Unable to notify API, no help request ID defined")
            return
        }

        // Empty when every upload failed.
        if (uploadedFileUrls.isEmpty()) {
            Timber.e("Unable to notify API, no file URLs defined")
            return
        }

        // Let's do it
        val task = NotifyAPITask(WeakReference(this), helpRequestId, uploadedFileUrls)
        // The toast and finish() follow at once without waiting for the server reply, which
        // NotifyAPITask ignores anyway.
        task.execute()

        // Notify user so they know everything succeeded
        if (subject == getString(R.string.HelpContactUsTypeTechnicalSupport)) {
            Extensions.toast(this, R.string.ContactUsTechSupportRequestSuccessful)
        } else {
            Extensions.toast(this, R.string.ContactUsRequestSuccessful)
        }

        finish()
    }

    /**
     * Back goes through the same prompt as Cancel instead of closing the activity directly.
     */
    override fun onBackPressed() {
        displayCancelPrompt()
    }

    /**
     * Only the toolbar home item is handled here; other items fall through to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                displayCancelPrompt()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
