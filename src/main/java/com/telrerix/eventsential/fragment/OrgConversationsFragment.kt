/*
 * Shows the selected organization's conversations as a sortable list and sends taps and the
 * compose button to the right next screen. onResume registers a receiver for the
 * "RD_Palermo_Messages" action and reloads the list from ESAccountManager; onPause unregisters it,
 * so refreshes arrive only while the fragment is resumed. loadConversations refills the shared
 * conversations list, and updateListContent sorts that list in place before creating or notifying
 * the adapter that wraps it. A picked user, from a row tag or the compose picker's result, goes to
 * openConversationThreadPicker, which checks stored messages to choose between a direct
 * conversation screen and a thread picker.
 */
package com.telrerix.eventsential.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccountLoginMagicLinkActivity
import com.telrerix.eventsential.activity.ConversationDetailActivity
import com.telrerix.eventsential.activity.OrgConversationThreadPickerActivity
import com.telrerix.eventsential.activity.OrgMessageComposePickerActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.FragmentConversationsBinding
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.Conversation
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText

import java.util.Collections
import java.util.Date

import timber.log.Timber

class OrgConversationsFragment : BaseFragment(){

	/**
	 * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
	 */
	private val binding get() = _binding!!
	private var _binding: FragmentConversationsBinding? = null
	/**
	 * The adapter is built on this same instance, so it is cleared and refilled, never replaced,
	 * for notifyDataSetChanged to see new rows.
	 */
	private var conversations: ArrayList<Conversation> = ArrayList()
	private var adapter: ConversationsAdapter? = null
	/**
	 * False means most recent first, which is the order until a sort menu item is chosen.
	 */
	private var sortByName = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
		// Created once per fragment instance because onResume and onPause must register and
		// unregister the same object.
		receiver = MessagesUpdateReceiver()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		_binding = FragmentConversationsBinding.inflate(inflater, container, false)
		return binding.root
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		// Known contacts are fetched only when an activity is attached, the user is logged in and
		// an organization is selected.
		val activity = lifecycleActivity ?: return
		if (!ESAccountManager.isLoggedIn(activity)) {
			return
		}

		val currentOrg = ESApp.instance.selectedOrg
		if (currentOrg != null) {
			ESAccountManager.fetchKnownContacts(activity, currentOrg.id)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		if (resultCode != Activity.RESULT_OK
				|| data == null) {
			return
		}

		// The picked user's id comes back under "UserID"; a result without it is ignored.
		if (requestCode == LAUNCH_NEW_MESSAGE_PICK_USER) {
			val userId = data.getStringExtra("UserID")
            if (userId != null) {
                openConversationThreadPicker(userId)
            }
		}
	}

	override fun onStart() {
		super.onStart()

		val currentOrg = ESApp.instance.selectedOrg
		if (currentOrg != null) {
			Analytics.logView_conversationPeopleForBologna(currentOrg)
		}
	}

	override fun onResume() {
		super.onResume()

		val activity = lifecycleActivity ?: return

		// Registering before the selected-org early return keeps it paired with onPause, where
		// unregisterReceiver would throw for a receiver that was never registered.
		activity.registerReceiver(receiver, IntentFilter("RD_Palermo_Messages"))
        val currentOrg = ESApp.instance.selectedOrg ?: return

		if (activity is AppCompatActivity) {
			val actionbar = activity.supportActionBar
			if (actionbar != null) {
				actionbar.title = getString(R.string.ActivityTitleConversations)
				actionbar.subtitle = currentOrg.name
			}
		}

		// The compose button is tinted with the branding color on every resume.
		val newMessageColor = ColorStateList.valueOf(brandingColor)
		binding.compose.backgroundTintList = newMessageColor

		loadConversations()
	}

	override fun onPause() {
		lifecycleActivity?.unregisterReceiver(receiver)

		super.onPause()
	}

	override fun onDestroyView() {
		super.onDestroyView()

		// Cleared with the binding so the next view gets a fresh adapter instead of notifying one
		// attached to a destroyed list.
		adapter = null
		_binding = null
	}

	private lateinit var receiver: MessagesUpdateReceiver

	inner class MessagesUpdateReceiver : BroadcastReceiver() {

		override fun onReceive(context: Context, intent: Intent) {
			if (lifecycleActivity == null
				|| ESApp.instance.selectedOrg == null) {
				return
			}

			// A broadcast without TenantID reads as 0, so it only matches if the selected
			// organization's id is 0.
			val tenantId = intent.getLongExtra("TenantID", 0)
			if (tenantId != ESApp.instance.selectedOrg?.id
				|| !intent.getBooleanExtra("Success", false)) {
				return
			}

			loadConversations()
		}

	}

	private fun loadConversations() {
		val activity = lifecycleActivity ?: return
        val selectedOrg = ESApp.instance.selectedOrg ?: return

		// When logged out, the list is replaced by a notice and compose opens the login prompt
		// with "Messaging" as its message type.
		if (!ESAccountManager.isLoggedIn(activity)) {
			binding.listView.hide()
			binding.noItems.show()
			binding.noItems.setText(R.string.ConversationsNotLoggedIn)

			binding.compose.setOnClickListener { _: View ->
				openLoginPrompt("Messaging")
			}

			return
		}

		// Activity and organization are read again at click time, since either can change after
		// this listener is set.
		binding.compose.setOnClickListener { _: View ->
			val currentActivity = lifecycleActivity ?: return@setOnClickListener
            val org = ESApp.instance.selectedOrg ?: return@setOnClickListener

			val intent = Intent(currentActivity, OrgMessageComposePickerActivity::class.java)
			intent.putExtra("ContextTenantID", org.id)
			// Launched with the request code that onActivityResult checks for.
			currentActivity.startActivityForResult(intent, LAUNCH_NEW_MESSAGE_PICK_USER)
		}

		conversations.clear()
		conversations.addAll(ESAccountManager.getConversationsForOrg(selectedOrg.id))
		updateListContent()
	}

	private fun updateListContent() {
		val activity = lifecycleActivity ?: return

		// Sorting in place on each call lets a sort menu choice reorder rows without reloading
		// from ESAccountManager.
		Collections.sort(conversations, ConversationsComparator())

		if (conversations.isNotEmpty()) {
			// The adapter is created once per view; later calls only notify it.
			if (adapter == null) {
				adapter = ConversationsAdapter(activity,
					R.layout.listitem_conversation_person, conversations)
				binding.listView.adapter = adapter
			} else {
				adapter?.notifyDataSetChanged()
			}

			binding.listView.setOnItemClickListener { _: AdapterView<*>, view: View, _: Int, _: Long ->
				// Each row is tagged with the other party's user id
				val userId = view.tag as? String
				// Rows whose profile or names are missing have a null tag from getView, so tapping
				// them does nothing.
				if (userId.isNullOrBlank()) {
					return@setOnItemClickListener
				}

				openConversationThreadPicker(userId)
			}

			binding.noItems.hide()
			binding.listView.show()
		} else {
			binding.listView.hide()
			binding.noItems.show()
			binding.noItems.setText(R.string.ConversationsNoItems)
		}
	}

	private fun openLoginPrompt(messageType: String) {
		if (lifecycleActivity == null) {
			return
		}

		val currentOrg = ESApp.instance.selectedOrg ?: return

		val intent = Intent(lifecycleActivity, AccountLoginMagicLinkActivity::class.java)
		intent.putExtra("LoginMessage", messageType)
		intent.putExtra("TenantID", currentOrg.id)
		startActivity(intent)
	}

	private fun openConversationThreadPicker(userId: String) {
        if (ESApp.instance.selectedOrg == null) {
            return
        }

        val currentOrg = ESApp.instance.selectedOrg!!
        if (userId.isBlank()) {
            return
        }

        // Only active events of this organization with HasSocial set count toward existing
        // threads.
        val currentOrgEvents = ESApp.instance.daoSession.eventDao.queryBuilder().where(
            EventDao.Properties.TenantId.eq(currentOrg.id),
            EventDao.Properties.IsActive.eq(true),
            EventDao.Properties.HasSocial.eq(true)
        ).list()
        // Used only for its key set of event ids; duplicate ids collapse into one key.
        val currentOrgEventsHashMap = HashMap<Long, Boolean>()
        currentOrgEvents.forEach {
            currentOrgEventsHashMap[it.id] = true
        }

        // Looks for any stored message with this user in one of those events.
        val query = ESApp.instance.daoSession.messageDao.queryBuilder()
        val conversation = query.where(
            MessageDao.Properties.OtherPartyId.eq(userId),
            MessageDao.Properties.EventId.`in`(currentOrgEventsHashMap.keys)
        ).list()

        // With no stored messages, a new conversation opens directly under "TenantID"; otherwise
        // the thread picker gets "ContextTenantID".
        if (conversation.isEmpty()) {
			val intent = Intent(lifecycleActivity, ConversationDetailActivity::class.java)
			intent.putExtra("UserID", userId)
			intent.putExtra("TenantID", currentOrg.id)
			startActivity(intent)

			return
		}

		val intent = Intent(lifecycleActivity, OrgConversationThreadPickerActivity::class.java)
		intent.putExtra("UserID", userId)
		intent.putExtra("ContextTenantID", currentOrg.id)
		startActivity(intent)
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.conversations_org, menu)

		super.onCreateOptionsMenu(menu, inflater)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Both sort items only flip the flag and re-sort the already loaded list.
		if (item.itemId == R.id.sortName) {
			sortByName = true
			updateListContent()
			return true
		} else if (item.itemId == R.id.sortRecent) {
			sortByName = false
			updateListContent()
			return true
		}

		return super.onOptionsItemSelected(item)
	}

	private inner class ConversationsComparator : Comparator<Conversation> {

		override fun compare(lhs: Conversation, rhs: Conversation): Int {
			// Recent mode applies only when at least one timestamp exists; if both are null it
			// falls through to the name order. Example: A at 10:00, B with none, C at 9:00 sorts
			// as A, C, B.
			if (!sortByName
				&& (lhs.latestMessageTimestamp != null
						|| rhs.latestMessageTimestamp != null)) {
				if (lhs.latestMessageTimestamp != null
					&& rhs.latestMessageTimestamp == null) {
					return -1
				} else if (lhs.latestMessageTimestamp == null
					&& rhs.latestMessageTimestamp != null) {
					return 1
				}

				// Comparing rhs to lhs gives newest first; both timestamps are non-null by this
				// point.
				return rhs.latestMessageTimestamp?.compareTo(lhs.latestMessageTimestamp!!) ?: 0
			}

			// An org profile wins whenever present, even if its family name is null, which then
			// sorts as "" before any real name.
			val lhsName = if (lhs.otherUserProfile?.orgProfile != null) {
				lhs.otherUserProfile?.orgProfile?.familyName ?: ""
			} else if (lhs.otherUserProfile?.eventProfile != null) {
				lhs.otherUserProfile?.eventProfile?.profile?.familyName ?: ""
			} else {
				""
			}
			val rhsName = if (rhs.otherUserProfile?.orgProfile != null) {
				rhs.otherUserProfile?.orgProfile?.familyName ?: ""
			} else if (rhs.otherUserProfile?.eventProfile != null) {
				rhs.otherUserProfile?.eventProfile?.profile?.familyName ?: ""
			} else {
				""
			}

			// Family names compare case-insensitively; ties fall back to the user id so equal
			// names keep a stable order.
			var diff = lhsName.compareTo(rhsName, ignoreCase = true)
			if (diff == 0) {
				val lhsUserId = lhs.otherUserProfile?.userId ?: ""
				val rhsUserId = rhs.otherUserProfile?.userId ?: ""
				diff = lhsUserId.compareTo(rhsUserId, ignoreCase = true)
			}

			return diff
		}

	}

	private inner class ConversationsAdapter(private val ctx: Context, private val resource: Int, items: ArrayList<Conversation>) : ArrayAdapter<Conversation>(ctx, resource, items) {

		private val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		/**
		 * Reused for every row and reset before each use.
		 */
		private val sb = StringBuilder(0)

		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			// A failing lookup yields an empty placeholder row instead of crashing the list.
			try {
				getItem(position)
			} catch (npe: NullPointerException) {
				Timber.e(npe, "List item was null (position: $position)")
				return RelativeLayout(ctx)
			} catch (iob: IndexOutOfBoundsException) {
				Timber.e(iob, "Index out of bounds")
				return RelativeLayout(ctx)
			} catch (e: Exception) {
				Timber.e(e, "Unknown exception")
				return RelativeLayout(ctx)
			}

			val item: Conversation? = getItem(position)

			val localView: RelativeLayout
			// Each row wraps the inflated layout in a RelativeLayout; a recycled view of any other
			// type is replaced by a blank one.
			if (convertView == null) {
				localView = RelativeLayout(ctx)
				inflater.inflate(resource, localView, true)
			} else {
				if (convertView !is RelativeLayout) {
					return RelativeLayout(ctx)
				}

				localView = convertView
			}

			if (item == null) {
				return RelativeLayout(ctx)
			}

			val holder: ConversationViewHolder
			val avatar: AvatarLayout
			val name: TextView
			val timestamp: TextView
			val message: TextView
			val badgeContainer: FrameLayout
			val badge: TextView

			// The holder lives under the R.id.viewHolder key, apart from the plain tag that
			// carries the user id.
			if (localView.getTag(R.id.viewHolder) != null) {
				holder = localView.getTag(R.id.viewHolder) as ConversationViewHolder
				avatar = holder.avatar
				name = holder.name
				timestamp = holder.timestamp
				message = holder.message
				badgeContainer = holder.badgeContainer
				badge = holder.badge
			} else {
				avatar = localView.findViewById(R.id.avatar)
				name = localView.findViewById(R.id.name)
				timestamp = localView.findViewById(R.id.timestamp)
				message = localView.findViewById(R.id.message)
				badgeContainer = localView.findViewById(R.id.badgeContainer)
				badge = localView.findViewById(R.id.badge)

				holder = ConversationViewHolder(name, timestamp, message, badgeContainer, badge, avatar)
				localView.setTag(R.id.viewHolder, holder)
			}

			// Recycled rows are cleared first so early returns below never show a previous
			// person's name, time, badge or tag.
			localView.tag = null
			name.text = ""
			timestamp.text = ""
			badgeContainer.hide()
			if (item.otherUserProfile == null) {
				return localView
			}

			var favorite = false
			var firstName: String? = null
			var lastName: String? = null
			var pictureUrl: String? = null

			// Event profile values, when present, overwrite the org profile values; its favorite
			// flag comes from the email hash instead.
			if (item.otherUserProfile?.orgProfile != null) {
				favorite = item.otherUserProfile?.orgProfile?.isFavorite == true
				firstName = item.otherUserProfile?.orgProfile?.givenName
				lastName = item.otherUserProfile?.orgProfile?.familyName
				pictureUrl = item.otherUserProfile?.orgProfile?.pictureUrl
			}

			val eventProfile = item.otherUserProfile?.eventProfile
			if (eventProfile != null) {
				favorite = ESAccountManager.isFavoriteEmailHash(eventProfile.profile.emailHash)
				firstName = eventProfile.profile.givenName
				lastName = eventProfile.profile.familyName
				pictureUrl = eventProfile.profile.pictureUrl
			}

			if (firstName.isNullOrBlank()
				&& lastName.isNullOrBlank()) {
				Timber.e("Unable to locate user profile")
				return localView
			}

			sb.setLength(0)
			// Trimming drops the separator when one name is missing: "A" plus a null last name
			// gives "A " and then "A".
			name.text = sb.append(firstName.orEmpty()).append(" ").append(lastName.orEmpty()).toString().trim()

			val currentTimestamp = Date().time
			// A conversation without a timestamp is treated as epoch 0.
			var messageTimestamp = item.latestMessageTimestamp?.time ?: 0
			// A timestamp at or after now is pulled to 1 ms before now, so the relative text
			// always describes the past.
			if (messageTimestamp >= currentTimestamp) {
				messageTimestamp = currentTimestamp - 1 // Keep the message time strictly in the past
			}

			val ts = DateUtils.getRelativeTimeSpanString(messageTimestamp, currentTimestamp,
				DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_ABBREV_RELATIVE)
			timestamp.showText(ts)

			// Zero or negative counts keep the badge hidden.
			if (item.unreadMessageCount > 0) {
				badge.text = item.unreadMessageCount.toString()
				badgeContainer.show()
			} else {
				badgeContainer.hide()
			}

			avatar.setAvatar(pictureUrl, firstName, lastName, brandingColor, favorite)
			// The item click listener reads this tag to know which user to open.
			localView.tag = item.otherUserProfile?.userId

			return localView
		}

	}

	companion object {
		/**
		 * Shared by the compose launch and the onActivityResult check.
		 */
		private const val LAUNCH_NEW_MESSAGE_PICK_USER = 1010
	}

}

/**
 * Caches a row's subviews so recycled rows skip repeated findViewById calls.
 */
private class ConversationViewHolder
	(val name: TextView,
	val timestamp: TextView,
	val message: TextView,
	val badgeContainer: FrameLayout,
	val badge: TextView,
	val avatar: AvatarLayout)
