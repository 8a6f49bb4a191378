/*
 * Shows a screen for reporting a timeline post or comment and optionally muting its author, then
 * sends the report in the background. onCreate reads the item id, content type and author from the
 * intent. It then loads the event's social participation record and fills the title, instructions
 * and not-approved text for that type. The submit button passes the chosen reason and mute flag to
 * sendReport, which mutes locally and starts SendReportTask only for approved participants. The
 * task calls the account manager off the main thread. On success it marks the item and its
 * snapshot copies as reported in the local database.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityFlagContentBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.setColor
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import java.lang.ref.WeakReference
import timber.log.Timber

class ReportContentActivity : EventBaseActivity() {
    private lateinit var binding: ActivityFlagContentBinding
    /**
     * Intent values default to empty strings, so the later checks use isBlank rather than null
     * checks.
     */
    private var itemId = ""
    /**
     * Raw type string from the intent; it is cleared when it is not one of the two known values,
     * so the validity check treats it like a missing one.
     */
    private var intentContentType = ""
    private var authorId = ""
    private var authorName = ""
    private var contentType = ContentType.UNKNOWN
    /**
     * Built in steps: first the [type] placeholder is filled for the content type, then the [name]
     * placeholder only when an author id is present.
     */
    private var notApprovedMessage: String? = null
    private var socialParticipation: SocialParticipation? = null
    /**
     * Kept so that a second submit while a report is still running does not start another task.
     */
    private var sendReportTask: SendReportTask? = null
    private enum class ContentType { TIMELINE_POST, TIMELINE_COMMENT, UNKNOWN }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFlagContentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val event = ESApp.getInstance().selectedEvent
        // contextInvalid comes from the base activity. Without a selected event there is no id to
        // look up the participation record by, so the screen closes at once.
        if (contextInvalid || event == null) { finish(); return }
        itemId = intent.getStringExtra("id") ?: ""
        intentContentType = intent.getStringExtra("ContentType") ?: ""
        authorId = intent.getStringExtra("UserID") ?: ""
        authorName = intent.getStringExtra("Name") ?: ""
        if (itemId.isBlank()) Timber.e("Item ID is empty")
        // Maps the intent string to the enum: "TimelinePost" gives TIMELINE_POST,
        // "TimelineComment" gives TIMELINE_COMMENT, and anything else, such as "Photo", gives
        // UNKNOWN with the raw string cleared.
        if (intentContentType.isBlank()) { Timber.e("Content type is null or empty"); contentType = ContentType.UNKNOWN }
        else if (intentContentType == "TimelinePost") contentType = ContentType.TIMELINE_POST
        else if (intentContentType == "TimelineComment") contentType = ContentType.TIMELINE_COMMENT
        else { Timber.e("Unrecognized content type: $intentContentType"); contentType = ContentType.UNKNOWN; intentContentType = "" }
        // A blank id, or a blank or unrecognized type, closes the screen after an error toast.
        if (itemId.isBlank() || intentContentType.isBlank()) { Timber.e("Item information is invalid, can't proceed"); toast(R.string.ErrorUnableToLoadItem); finish() }
        if (authorName.isBlank()) authorName = getString(R.string.ReportContentAuthorNameGeneric)
        notApprovedMessage = getString(R.string.ReportContentNotApproved)
        val brandingColor = this.brandingColor
        val bar = setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, true)
        try {
            // The catch treats any failure, such as more than one row matching the event id, as
            // having no record. That hides the reason choices further down.
            socialParticipation = ESApp.getInstance().daoSession.socialParticipationDao.queryBuilder()
                .where(SocialParticipationDao.Properties.EventId.eq(event.id)).unique()
        } catch (e: Exception) {
            Timber.e(e, "Social participation record was not unique!")
            socialParticipation = null
        }
        // Each branch fills the same [type] placeholder in the title, instructions and
        // not-approved text with the word for a post, a comment or a generic item.
        when (contentType) {
            ContentType.TIMELINE_POST -> {
                var s = getString(R.string.ReportContentTitle).replace("[type]", getString(R.string.ReportContentTypePost))
                binding.title.text = s
                bar?.title = s
                s = getString(R.string.ReportContentInstructions).replace("[type]", getString(R.string.ReportContentTypePost))
                binding.instructions.text = s
                notApprovedMessage = getString(R.string.ReportContentNotApproved).replace("[type]", getString(R.string.ReportContentTypePost))
            }
            ContentType.TIMELINE_COMMENT -> {
                var s = getString(R.string.ReportContentTitle).replace("[type]", getString(R.string.ReportContentTypeComment))
                binding.title.text = s
                bar?.title = s
                s = getString(R.string.ReportContentInstructions).replace("[type]", getString(R.string.ReportContentTypeComment))
                binding.instructions.text = s
                notApprovedMessage = getString(R.string.ReportContentNotApproved).replace("[type]", getString(R.string.ReportContentTypeComment))
            }
            else -> {
                var s = getString(R.string.ReportContentTitle).replace("[type]", getString(R.string.ReportContentTypeGeneric))
                binding.title.text = s
                bar?.title = s
                s = getString(R.string.ReportContentInstructions).replace("[type]", getString(R.string.ReportContentTypeGeneric))
                binding.instructions.text = s
                notApprovedMessage = getString(R.string.ReportContentNotApproved).replace("[type]", getString(R.string.ReportContentTypeGeneric))
            }
        }
        // Without an author id there is no one to mute, so the checkbox is hidden and the
        // not-approved text is not assigned here.
        if (authorId.isBlank()) binding.mute.hide() else {
            binding.mute.show()
            binding.mute.text = getString(R.string.ReportContentMuteUser).replace("[name]", authorName)
            binding.mute.setColor(brandingColor)
            notApprovedMessage = notApprovedMessage?.replace("[name]", authorName)
            binding.notApproved.text = notApprovedMessage
        }
        // Only approved participants can file a report. Everyone else, including a missing record,
        // sees the not-approved text and a button that only applies the mute choice.
        if (socialParticipation?.isApproved == true) {
            binding.instructions.show(); binding.reasonGroup.show(); binding.notApproved.hide(); binding.submit.setText(R.string.ReportContentSubmit)
        } else { binding.instructions.hide(); binding.reasonGroup.hide(); binding.notApproved.show(); binding.submit.setText(R.string.ReportContentMuteButton) }
        val colorStateList = ColorStateList.valueOf(brandingColor)
        ViewCompat.setBackgroundTintList(binding.submit, colorStateList)
        // buttonTintList on radio buttons needs API 21, so older devices keep the default tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            binding.reasonSpam.buttonTintList = colorStateList
            binding.reasonInappropriate.buttonTintList = colorStateList
            binding.reasonOther.buttonTintList = colorStateList
        }
        ViewCompat.setBackgroundTintList(binding.muteInfo, colorStateList)
        binding.muteInfoIcon.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        binding.muteInfoText.setTextColor(brandingColor)
        // Maps the checked radio button to the reason string sent to the server. When nothing is
        // checked the id is -1, which falls through to Other.
        binding.submit.setOnClickListener { sendReport(when (binding.reasonGroup.checkedRadioButtonId) { binding.reasonSpam.id -> "Spam"; binding.reasonInappropriate.id -> "Inappropriate content"; else -> "Other" }, binding.mute.isChecked) }
        binding.cancel.setOnClickListener { finish() }
    }
    override fun onResume() { super.onResume(); if (contextInvalid) finish() }
    /**
     * Muting is applied locally before any network work, so it takes effect even when no report is
     * sent. The activity finishes right after starting the task, and result handling then depends
     * on the weak context reference.
     */
    private fun sendReport(reason: String, muteUser: Boolean) {
        if (muteUser) { ESAccountManager.setIsMuted(authorId, authorName, true); toast(R.string.ReportContentMuteSuccessful) }
        if (socialParticipation?.isApproved != true) { finish(); return }
        // A task that has finished, or was never started, is replaced; one that is still running
        // is left alone.
        if (sendReportTask?.status != AsyncTask.Status.RUNNING) { sendReportTask = SendReportTask(ctxRef = WeakReference(this), itemId = itemId, type = contentType, reason = reason); sendReportTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) }
        finish()
    }
    /**
     * Captures the item id, type and reason at submit time. As an inner class it also reaches the
     * activity's fragment manager and strings for the loading dialog and messages.
     */
    private inner class SendReportTask(private val ctxRef: WeakReference<Context>, private val itemId: String, private val type: ContentType, private val reason: String) : AsyncTask<Void, Void, NetworkResponse>() {
        /**
         * Skips the loading dialog when the context has already been collected.
         */
        override fun onPreExecute() { super.onPreExecute(); if (ctxRef.get() == null) return; LoadingDialogFragment.newInstance(getString(R.string.DialogMessageSendingReport)).show(supportFragmentManager, "LoadingDialogFragment") }
        override fun doInBackground(vararg params: Void?): NetworkResponse {
            // The offline check comes first, so an offline device gets -999 even when the context
            // is gone.
            if (!ESApp.getInstance().isOnline) return NetworkResponse(false, -999)
            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            // An unknown type produces a failed response without any network call.
            return when (type) {
                ContentType.TIMELINE_POST -> ESAccountManager.reportTimelinePost(ctx, itemId, reason)
                ContentType.TIMELINE_COMMENT -> ESAccountManager.reportTimelineComment(ctx, itemId, reason)
                else -> NetworkResponse(false)
            }
        }
        override fun onPostExecute(resp: NetworkResponse?) {
            super.onPostExecute(resp)
            // If the context has been collected, nothing is dismissed, shown or stored.
            val ctx = ctxRef.get() ?: return
            (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?)?.dismissAllowingStateLoss()
            if (resp != null && resp.success) {
                ctx.toast(R.string.ReportContentSuccessful)
                when (type) {
                    // Marks the live post and every snapshot row with the same post id as
                    // reported. updateInTx writes all snapshot rows in one transaction and is
                    // skipped when the list is empty.
                    ContentType.TIMELINE_POST -> { ESApp.getInstance().daoSession.timelinePostDao.load(itemId)?.also { it.hasBeenReportedByUser = true; ESApp.getInstance().daoSession.timelinePostDao.update(it) }; ESApp.getInstance().daoSession.timelineSnapshotPostDao.apply { val s = queryBuilder().where(TimelineSnapshotPostDao.Properties.PostId.eq(itemId)).list(); if (s.isNotEmpty()) updateInTx(s.onEach { it.hasBeenReportedByUser = true }) } }
                    // Same as the post case, keyed by comment id across the live comment and its
                    // snapshot rows.
                    ContentType.TIMELINE_COMMENT -> { ESApp.getInstance().daoSession.timelineCommentDao.load(itemId)?.also { it.hasBeenReportedByUser = true; ESApp.getInstance().daoSession.timelineCommentDao.update(it) }; ESApp.getInstance().daoSession.timelineSnapshotCommentDao.apply { val s = queryBuilder().where(TimelineSnapshotCommentDao.Properties.CommentId.eq(itemId)).list(); if (s.isNotEmpty()) updateInTx(s.onEach { it.hasBeenReportedByUser = true }) } }
                    else -> Unit
                }
                // Only success closes the screen from here; failures just show a toast.
                finish()
            } else if (resp != null) {
                // -999 offline, -998 not logged in, -996 blocked by OS permission
                ctx.toast(
                    when (resp.statusCode) {
                        -999 -> getString(R.string.ErrorNoConnection)
                        -998 -> getString(R.string.ErrorInvalidSession)
                        -996 -> getString(R.string.ErrorPermissionDeniedInternet)
                        else -> getString(R.string.ErrorServiceUnavailable)
                    }
                )
            } else {
                // A null response is treated like an unknown status code.
                ctx.toast(R.string.ErrorServiceUnavailable)
            }
        }
    }
    /**
     * The toolbar's up arrow closes the screen the same way cancel does.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean { return if (item.itemId == android.R.id.home) { finish(); true } else super.onOptionsItemSelected(item) }
}
