/*
 * A form where a logged-in user writes a message to one exhibitor, chosen by the "ExhibitorID"
 * intent extra. onCreate finishes with a toast when the exhibitor record can't be loaded or the
 * user isn't logged in, and otherwise wires the Send and Cancel buttons. Send starts a SendTask,
 * which shows a loading dialog, gets a token and calls NetworkDelegate in the background, then on
 * the main thread closes the dialog and either finishes with a success toast or re-enables Send.
 * Back, Up and Cancel all go through displayCancelPrompt, which asks for confirmation only when
 * the message has text.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.content.res.ColorStateList
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityExhibitorContactBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.UserProfile
import com.telrerix.eventsential.model.FileAttachment
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions.toast
import java.lang.ref.WeakReference
import java.util.Locale
import timber.log.Timber

class ExhibitorContactActivity : BaseActivity() {

    private lateinit var binding: ActivityExhibitorContactBinding
    private var sendTask: SendTask? = null
    private var exhibitorId: Long = 0

    private var _exhibitor: Exhibitor? = null
    /**
     * Loaded from the DAO on first read and cached; if the load yields null, each later read
     * queries again. exhibitorId must be set before the first read, or the wrong id gets cached.
     */
    private val exhibitor: Exhibitor?
        get() {
            if (_exhibitor == null) {
                _exhibitor =
                    ESApp.instance.daoSession.exhibitorDao.load(exhibitorId)
            }
            return _exhibitor
        }
    private var profile: UserProfile? = null
    private var attachments: ArrayList<FileAttachment> = ArrayList()
    private var uploadedFileUrls: ArrayList<String> = ArrayList()


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityExhibitorContactBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Defaults to 0 when the extra is missing; the null check below finishes the activity if
        // no record is found for the id.
        exhibitorId = intent.getLongExtra("ExhibitorID", 0)
        if (exhibitor == null) {
            Timber.e("Failed to locate exhibitor record")
            toast(this, R.string.ErrorFailedToLoadExhibitorContactForm)
            finish()
            return
        }
        if (!ESAccountManager.isLoggedIn(this)) {
            Timber.e("User is not logged in")
            toast(this, R.string.ErrorLoginRequired)
            finish()
            return
        }
        setUpActionBar(findViewById(R.id.toolbar), brandingColor, true)
        // Fills the case-sensitive "[exhibitor]" placeholder with the event's singular exhibitor
        // term in lowercase.
        binding.instructions.text = getString(R.string.ExhibitorContactFormInstructions).replace(
            "[exhibitor]",
            EventTerminologyHelper.getExhibitorName(
                this,
                EventTerminologyHelper.TerminologyStyle.SINGULAR
            ).lowercase(Locale.getDefault()), false)

        binding.send.setOnClickListener {
            send()
        }
        binding.cancel.setOnClickListener {
            displayCancelPrompt()
        }
        ViewCompat.setBackgroundTintList(
            binding.send,
            ColorStateList.valueOf(brandingColor)
        )
    }


    private fun send() {
        // Prevents double sends: a new task starts only when none exists or the previous one is
        // not RUNNING, so taps during a send are ignored.
        if (sendTask == null || sendTask?.status != AsyncTask.Status.RUNNING) {
            // The trimmed message is captured now, so edits made after tapping Send are not sent;
            // the activity is held weakly so the task doesn't keep it alive.
            sendTask = SendTask(WeakReference(this), exhibitorId, binding.message.text.toString().trim())
            sendTask
                ?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }


    private fun displayCancelPrompt () {
        // An empty or blank message closes the form at once with no prompt.
        if (binding.message.text.isNullOrBlank()) {
            finish()
            return
        }
        val yesNoDialogFragment = MultiButtonDialogFragment.newInstance()
        val dialogArgs = Bundle()
        dialogArgs.putInt("iconId", 0)
        dialogArgs.putString("title", getString(android.R.string.cancel))
        dialogArgs.putString("message", getString(R.string.DialogMessageConfirmCancelGeneric))
        dialogArgs.putString("yesButtonText", getString(R.string.Yes))
        dialogArgs.putString("noButtonText", getString(R.string.No))
        yesNoDialogFragment.arguments = dialogArgs
        // Yes dismisses the dialog by its tag and closes the form; No only dismisses it, keeping
        // the typed message; the neutral action does nothing.
        yesNoDialogFragment.listener = object :
            MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                try {
                    val f =
                        supportFragmentManager.findFragmentByTag("YesNoDialogFragment")
                    (f as? MultiButtonDialogFragment)?.dismiss()
                } catch (e: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
                finish()
            }
            override fun onNegativeActionSelected() {
                try {
                    val f =
                        supportFragmentManager.findFragmentByTag("YesNoDialogFragment")
                    (f as? MultiButtonDialogFragment)?.dismiss()
                } catch (e: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
            }
            override fun onNeutralActionSelected() {
            }
        }
        // This tag must match the one the listener looks up to dismiss the dialog.
        yesNoDialogFragment.show(
            supportFragmentManager,
            "YesNoDialogFragment"
        )
    }



    /**
     * Inner class so it can reach binding, supportFragmentManager, exhibitor and finish().
     * doInBackground returns status -999 when offline and -998 when no token is available.
     */
    private inner class SendTask(
        private val ctxRef: WeakReference<Context>,
        private val id: Long,
        private val comments: String
    )
        : AsyncTask<Void, Void, NetworkResponse>() {
        override fun onPreExecute() {
            super.onPreExecute()
            // Send stays disabled until onPostExecute; it is re-enabled only on failures other
            // than -998.
            binding.send.isEnabled = false
            val lockScreenFragment = supportFragmentManager.findFragmentByTag("LoadingDialogFragment")
            // The dialog is skipped when offline, because doInBackground then returns -999 at
            // once, and when one is already visible.
            if (ESApp.instance.isOnline &&
                (lockScreenFragment == null || !lockScreenFragment.isVisible)) {
                // Only display the loading dialog while the device is online.
                val text = getString(R.string.DialogMessageSending)
                val loadingDialog = LoadingDialogFragment.newInstance(text)
                loadingDialog.show(supportFragmentManager, "LoadingDialogFragment")
            }
        }

        override fun doInBackground(vararg params: Void): NetworkResponse {
            if (!ESApp.instance.isOnline) {
                return NetworkResponse(false, -999)
            }
            // If the activity has been collected, a plain failure is returned without a network
            // call.
            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            val token = ESAccountManager.getToken(ctx, false)?.token
                ?: return NetworkResponse(false, -998)
            return NetworkDelegate.sendExhibitorContactRequest(ctx, token, id, comments)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            // With the activity gone there is nowhere to show results, so nothing else runs.
            val ctx = ctxRef.get() ?: return
            val loadingDialog =
                supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            loadingDialog?.dismissAllowingStateLoss()
            if (resp.success) {
                var text = getString(R.string.ExhibitorContactFormSuccess)
                // If the exhibitor can't be loaded, "[exhibitorName]" is replaced with an empty
                // string rather than failing.
                val name = exhibitor?.name ?: ""
                text = text.replace("[exhibitorName]", name, false)
                toast(ctx, text)
                finish()
                return
            }
            // -998 means no login token, so the form closes; every other code, -999 (offline)
            // included, shows the generic error and leaves the form open for a retry.
            when (resp.statusCode) {
                -998 -> {
                    toast(ctx, R.string.ErrorLoginRequired)
                    Timber.e("SendTask failed because the user isn't logged in")
                    finish()
                }
                else -> {
                    toast(ctx, R.string.ErrorExhibitorContactFormSendFailed)
                    Timber.e("SendTask failed: ${resp.statusCode}")
                    binding.send.isEnabled = true
                }
            }
        }
    }


    /**
     * Back goes through the same confirmation as Cancel instead of closing directly.
     */
    override fun onBackPressed() {
        displayCancelPrompt()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up behaves like Cancel and consumes the event.
        if (item.itemId == android.R.id.home) {
            displayCancelPrompt()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
