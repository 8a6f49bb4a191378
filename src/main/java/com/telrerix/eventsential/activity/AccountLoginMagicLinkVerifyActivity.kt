/*
 * Takes a login link code from the launching intent, exchanges it for a session on a background
 * task, then sends the user on to an event, an organization or the app loader. onCreate reads the
 * code and the optional event and tenant ids. In relogin mode it also captures the current
 * profile's id and name before it starts LoginTask. doInBackground logs in, rejects a relogin that
 * lands on another account, and pre-fetches org and selected-event details. onPostExecute then
 * refreshes the profile, fetches the catalog and picks the next screen; each success route clears
 * the task with finishAffinity.
 */
package com.telrerix.eventsential.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityAccountLoginMagiclinkVerifyBinding
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.SettingsManager
import java.lang.ref.WeakReference
import timber.log.Timber

/**
 * Verifies a user's "magic link" code and logs the user in.
 */
class AccountLoginMagicLinkVerifyActivity : BaseActivity() {

	private lateinit var binding: ActivityAccountLoginMagiclinkVerifyBinding

	/**
	 * Zero means no event was passed; the later "> 0" checks use this to skip event routing, and
	 * orgId works the same way.
	 */
	private var eventId: Long = 0
	private var orgId: Long = 0
	/**
	 * Read once here; the background task also reads it to decide whether to check which account
	 * the link belongs to.
	 */
	private var isReloginPrompt = false
	/**
	 * After login, the account id is compared to this case-insensitively; a mismatch fails the
	 * relogin.
	 */
	private var reloginUserId: String? = null
	private var reloginDisplayName: String? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = ActivityAccountLoginMagiclinkVerifyBinding.inflate(layoutInflater)
		setContentView(binding.root)
		setUpStatusBar(ContextCompat.getColor(this, R.color.MaterialBackgroundColor))

		val link: String? = intent.getStringExtra("LinkCode")
		eventId = intent.getLongExtra("EventID", 0)
		orgId = intent.getLongExtra("TenantID", 0)
		isReloginPrompt = SettingsManager.getUserMustRelogin(this)

		// A missing or blank code never reaches the network; the user gets a toast and the screen
		// closes.
		if (link == null || link.isBlank()) {
			toast(R.string.ErrorInvalidMagicLink, Toast.LENGTH_LONG)
			finish()
			return
		}
		if (isReloginPrompt) {
			val profile = ESAccountManager.getMyProfile(this)
			// Without the old profile there is nothing to compare the new account against, so the
			// prompt closes without logging in.
			if (profile == null) {
				Timber.e("Unable to locate user's existing profile data; closing relogin prompt")
				finish()
				return
			}
			reloginUserId = profile.id
			reloginDisplayName = "${profile.givenName} ${profile.familyName}"
		}

		// The task reaches the activity only through this weak reference and gives up if it has
		// been collected; the thread pool executor lets the task run alongside other AsyncTasks.
		LoginTask(WeakReference(this), link).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
	}

	/**
	 * Picks one of three routes from the nullable local and API selection flags, and "== true"
	 * treats null as false. For example, with isSelected true and 0 cached nav rows it goes to the
	 * loader, and with 12 rows it opens EventMainActivity directly.
	 */
	private fun openEvent(event: Event) {
		val hasRegistrantStatus = event.isSelected
		val hasApiSelectedStatus = event.isSelectedInApi

		if (hasRegistrantStatus == true) {
			val navItemCount = ESApp.getInstance().daoSession.navMenuItemDao.queryBuilder()
					.where(NavMenuItemDao.Properties.EventId.eq(event.id))
					.count()

			if (navItemCount == 0L) {
				//No nav menu cached - go to the EventLoaderActivity so the nav menu items
				//are loaded before the EventMainActivity is opened.
				val eventLoaderIntent = Intent(this, EventLoaderActivity::class.java)
				eventLoaderIntent.putExtra("EventID", eventId)
				eventLoaderIntent.putExtra("ContextEventID", eventId)
				// The event is selected locally but the API reports it unselected, so the loader
				// is told to force an update.
				if (hasApiSelectedStatus == false) {
					eventLoaderIntent.putExtra("SchemaChangeForceUpdate", true)
				}
				startActivity(eventLoaderIntent)
			} else {
				ESApp.getInstance().selectedEvent = event
				Analytics.logEvent_event_entered(event)

				val eventIntent = Intent(this, EventMainActivity::class.java)
				eventIntent.putExtra("EventID", eventId)
				eventIntent.putExtra("ContextEventID", eventId)
				eventIntent.putExtra("OverrideTransition", "Slide")
				startActivity(eventIntent)
			}
		} else if (hasApiSelectedStatus == true) {
			//Selected in the API but not locally - let the EventLoaderActivity handle it
			val eventLoaderIntent = Intent(this, EventLoaderActivity::class.java)
			eventLoaderIntent.putExtra("EventID", eventId)
			eventLoaderIntent.putExtra("ContextEventID", eventId)
			eventLoaderIntent.putExtra("OverrideTransition", "Slide")
			startActivity(eventLoaderIntent)
		} else {
			//This event hasn't been selected by the account; open the regular selection activity
			val eventSelectionIntent = Intent(this, EventSelectionActivity::class.java)
			eventSelectionIntent.putExtra("EventID", eventId)
			eventSelectionIntent.putExtra("OverrideTransition", "Slide")
			startActivity(eventSelectionIntent)
		}
		// Removes this activity and those below it in the task, so Back does not return to the
		// login flow.
		finishAffinity()
	}

	private fun openOrg(tenant: Tenant) {
		// A null hasBologna counts as false. When it is true, selectedOrg is left unset and the
		// loader activity takes over.
		if (tenant.hasBologna != null && tenant.hasBologna!!) {
			val intent = Intent(this, OrgLoaderActivity::class.java)
			intent.putExtra("TenantID", orgId)
			startActivity(intent)
			finishAffinity()
			return
		}
		ESApp.getInstance().selectedOrg = tenant
		val intent = Intent(this, EventsActivity::class.java)
		intent.putExtra("TenantID", orgId)
		intent.putExtra("ContextTenantID", orgId)
		startActivity(intent)
		finishAffinity()
	}

	private fun restartAppState() {
		val intent = Intent(this, AppLoaderActivity::class.java)
		// The app loader becomes the root of a fresh task, and everything that was stacked before
		// it is cleared.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
		startActivity(intent)
		finishAffinity()
	}

	@SuppressLint("StaticFieldLeak")
	private inner class LoginTask(
			private val ctxRef: WeakReference<Context>,
			private val linkCode: String
	) : AsyncTask<Void, Void, NetworkResponse>() {

		/**
		 * Set on the worker thread and read in onPostExecute to choose the "logged in as a
		 * different user" message.
		 */
		private var reloginFailed = false

		override fun doInBackground(vararg voids: Void?): NetworkResponse {
			if (!ESApp.getInstance().isOnline) {
				// -999 is the offline marker that onPostExecute maps to the no-connection message.
				return NetworkResponse(false, -999)
			}
			val ctx = ctxRef.get() ?: return NetworkResponse(false)

			val resp = ESAccountManager.login(ctx, null, null, linkCode, null)
			if (resp.success) {
				if (isReloginPrompt) {
					//Make sure the magic link used for relogin is associated with the user
					//who had been previously logged in.
					val account = ESAccountManager.getAccountInfo(ctx)
					// Runs after the login itself succeeded. A null account, a blank id or a
					// different id turns the result into a failure.
					if (account == null || account.id.isNullOrBlank() || !account.id.equals(reloginUserId, ignoreCase = true)) {
						reloginFailed = true
						return NetworkResponse(false)
					}
				}

				//Pre-fetch any org and/or event details
				if (orgId > 0) {
					ESApp.getInstance().fetchOrganizationDetails(orgId, null)
				}
				val selectedEvent = ESApp.getInstance().selectedEvent
				if (selectedEvent != null) {
					ESApp.getInstance().fetchEventDetails(
							null,
							selectedEvent.id!!,
							selectedEvent.isPreview,
							selectedEvent.previewCode,
							selectedEvent.lastVersion,
							false,
							selectedEvent.catchUpFrom,
							selectedEvent.caughtUpThrough
					)
				}
			}
			return resp
		}

		override fun onPostExecute(resp: NetworkResponse?) {
			super.onPostExecute(resp)
			// If the activity is gone, the result is dropped without any routing or messages.
			val ctx = ctxRef.get() ?: return

			if (resp != null && resp.success) {
				ESAccountManager.updateProfile(applicationContext, null)
				if (isReloginPrompt) {
					ESAccountManager.logSuccessfulRelogin(ctx)
				}

				Timber.v("Fetching organization catalog")
				ESApp.getInstance().fetchOrganizationCatalog(applicationContext, null)

				val profile = ESAccountManager.getMyProfile(ctx)
				if (profile != null) {
					this@AccountLoginMagicLinkVerifyActivity.toast(
							getString(R.string.MagicLinkVerifySuccessToast)
									.replace("[name]", profile.givenName!!)
					)
				}

				// eventId takes precedence over orgId. If the matching row is not in the local
				// database, control falls through to restartAppState.
				if (eventId > 0) {
					val event = ESApp.getInstance().daoSession.eventDao.load(eventId)
					if (event != null) {
						openEvent(event)
						return
					}
				} else if (orgId > 0) {
					val tenant = ESApp.getInstance().daoSession.tenantDao.load(orgId)
					if (tenant != null) {
						openOrg(tenant)
						return
					}
				}
				restartAppState()

			} else {
				Timber.e("Magic link verification failed: ${resp?.statusCode}")
				val errMsg = if (reloginFailed) {
					val displayName = reloginDisplayName ?: getString(R.string.ReloginUserLoggedInAsDifferentUserDefaultName)
					// The "[name]" token is matched case-insensitively, and a generic name is used
					// when none was captured.
					getString(R.string.ReloginUserLoggedInAsDifferentUser).replace("[name]", displayName, true)
				} else if (resp != null) {
					// The range is inclusive, so codes 400 through 404 show the failure toast and
					// restart the app flow. Every other failure only shows a toast, and this
					// screen stays open.
					if (resp.statusCode in 400..404) {
						ctx.toast(R.string.MagicLinkVerifyFailure, Toast.LENGTH_LONG)
						restartAppState()
						return
					} else if (resp.statusCode == -999) {
						getString(R.string.ErrorNoConnection)
					} else if (resp.statusCode == -996) {
						getString(R.string.ErrorPermissionDeniedInternet)
					} else {
						getString(R.string.ErrorServiceUnavailable)
					}
				} else {
					getString(R.string.ErrorNoConnection)
				}
				ctx.toast(errMsg, Toast.LENGTH_LONG)
			}
		}
	}
}
