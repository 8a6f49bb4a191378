/*
 * Lets the user write a comment on the timeline post named by the "PostID" argument and send it
 * from the options menu. Sending runs in an AsyncTask on the shared thread pool. On success it
 * toasts and finishes the host activity; on failure it toasts an error and keeps the typed text.
 * displayCancelPrompt handles leaving: with nothing entered it finishes at once, otherwise it asks
 * for confirmation in a yes/no dialog. The avatar is refreshed from the user's own profile on each
 * resume.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast

import timber.log.Timber

class TimelineCommentComposeFragment : BaseFragment() {

	/**
	 * Kept so that tapping post again while a send is still running starts nothing new.
	 */
	private var postCommentTask: PostCommentTask? = null

	private lateinit var avatar: AvatarLayout
	private lateinit var content: EditText
	/**
	 * Any value above zero counts as an unsaved change in hasUnsavedChanges.
	 */
	private var taggedEventItemId: Long = 0

	private var menu: Menu? = null

	private var postId: String? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (arguments != null) {
			postId = arguments?.getString("PostID")
		}
		setHasOptionsMenu(true)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		if (container == null) {
			return View(lifecycleActivity)
		}
		val root = inflater.inflate(R.layout.fragment_timeline_comment_compose, container, false)
		avatar = root.findViewById(R.id.avatar)
		content = root.findViewById(R.id.content)
		return root
	}

	override fun onStart() {
		super.onStart()
		val selectedEvent = ESApp.instance.selectedEvent
		if (selectedEvent != null) {
			Analytics.logView_timeline_commenting(selectedEvent)
		}
	}

	override fun onResume() {
		super.onResume()

		val lifecycleActivity = lifecycleActivity ?: return
		val myProfile = ESAccountManager.getMyProfile(lifecycleActivity)
		if (myProfile == null) {
			// With no own profile, the avatar is made invisible rather than left showing old data.
			avatar.makeInvisible()
		} else {
			avatar.setAvatar(myProfile.displayPictureUrl, myProfile.givenName, myProfile.familyName, brandingColor)
			avatar.show()
		}
	}

	fun hasUnsavedChanges(): Boolean {
		// Null text is treated as blank, so whitespace-only text is not a change. For example, "
		// " with taggedEventItemId 0 returns false.
		return (!(content.text?.isBlank() ?: true)) || taggedEventItemId > 0
	}

	fun displayCancelPrompt() {
		if (!hasUnsavedChanges()) {
			dismiss()
			return
		}
		// Without a fragment manager, no prompt is shown and the screen stays open.
		val fm = fragmentManager ?: return

		val fragment = MultiButtonDialogFragment.newInstance()
		val args = Bundle()
		args.putInt("iconId", 0)
		args.putString("title", getString(android.R.string.cancel))
		args.putString("message", getString(R.string.DialogMessageConfirmCancelTimelinePost))
		args.putString("yesButtonText", getString(R.string.Yes))
		args.putString("noButtonText", getString(R.string.No))
		fragment.arguments = args
		fragment.setListener(object : MultiButtonDialogFragmentListener {

			// Yes closes the dialog, found by the same tag it was shown under, and then finishes
			// the compose activity. This discards the text.
			override fun onPositiveActionSelected() {
				try {
					(fragmentManager?.findFragmentByTag("YesNoDialogFragment")
							as? MultiButtonDialogFragment)?.dismiss()
				} catch (e: Exception) {
					Timber.w("Could not close dialog fragment")
				}
				
				dismiss()
			}

			// No only closes the dialog, so the user returns to the unsent comment.
			override fun onNegativeActionSelected() {
				try {
					(fragmentManager?.findFragmentByTag("YesNoDialogFragment")
							as? MultiButtonDialogFragment)?.dismiss()
				} catch (e: Exception) {
					Timber.w("Could not close dialog fragment")
				}
			}

			override fun onNeutralActionSelected(){ }
		})
		// This tag must match the one both listener callbacks use to find and dismiss the dialog.
		fragment.show(fm, "YesNoDialogFragment")
	}


	private fun dismiss() {
		lifecycleActivity?.finish()
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.timeline_comment, menu)
		this.menu = menu
		setUpMenu()
		super.onCreateOptionsMenu(menu, inflater)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == R.id.post) {
			// This checks length, not blankness, so whitespace-only text is posted. Empty text
			// falls through to the default handling.
			if (content.text.toString().length > 0) {
				postComment(content.text.toString())
				return true
			}
		}
		return super.onOptionsItemSelected(item)
	}

	private fun setUpMenu() {
		if (menu == null || lifecycleActivity == null) {
			return
		}
	}

	private fun postComment(comment: String) {
		val lifecycleActivity = lifecycleActivity ?: return
		val postId = postId ?: return
		// A new task starts when none exists or the last one is pending or finished. A running
		// task blocks duplicates.
		if (postCommentTask == null || postCommentTask!!.status != AsyncTask.Status.RUNNING) {
			postCommentTask = PostCommentTask(lifecycleActivity, postId, comment)
			postCommentTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
		}
	}

	private inner class PostCommentTask(private val ctx: Context, private val postId: String, private val comment: String) : AsyncTask<Void, Void, NetworkResponse>() {

		override fun doInBackground(vararg voids: Void): NetworkResponse {
			Timber.v("PostCommentTask#doInBackground")
			if (!ESApp.instance.isOnline) {
				// When offline, it skips the network call and returns a failure with status code
				// -999, which onPostExecute logs and reports with the error toast.
				return NetworkResponse(false, -999)
			}
			return ESAccountManager.postTimelineComment(ctx, postId, comment)
		}

		/**
		 * Runs on the main thread after the background call. If the fragment has lost its activity
		 * by then, the toast and finish are skipped.
		 */
		override fun onPostExecute(resp: NetworkResponse) {
			super.onPostExecute(resp)
			Timber.v("PostCommentTask#onPostExecute")
			if (resp.success) {
				lifecycleActivity?.toast(R.string.TimelineCommentPosted)
				lifecycleActivity?.finish()
			} else {
				Timber.e("PostCommentTask failed: ${resp.statusCode}")
				lifecycleActivity?.toast(R.string.ErrorTimelineCommentPostFailed)
			}
		}
	}
}
