/*
 * Shows the selected event's one-to-one conversations in a list and decides what the compose
 * button does from login state, role-based profile access and social approval. onResume loads the
 * stored participation, rebuilds the list from ESAccountManager and asks ESApp to fetch messages,
 * while a broadcast receiver registered only between onResume and onPause rebuilds the list again
 * when a successful update for the same event arrives. Tapping a row opens the conversation in a
 * ConversationDetailActivity, or in an existing ConversationDetailFragment in tablet mode. A
 * background approval check shows a loading dialog and reports the outcome with a toast.
 */
package com.telrerix.eventsential.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.AsyncTask
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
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
import com.telrerix.eventsential.activity.EventMessageComposePickerActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.FragmentConversationsBinding
import com.telrerix.eventsential.dialog.AlertDialogFragment
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.Message
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.dao.UserRoleDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.Conversation
import com.telrerix.eventsential.model.SocialProfileContainer
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools
import timber.log.Timber
import java.lang.ref.WeakReference
import java.util.Date

class EventConversationsFragment : BaseFragment() {
    /**
     * View binding, non-null only between onCreateView and onDestroyView; the binding getter
     * throws outside that window.
     */
    private var _binding: FragmentConversationsBinding? = null
    private val binding get() = _binding!!
    /**
     * Created once in onCreate and registered or unregistered on every resume and pause.
     */
    private var receiver: MessagesUpdateReceiver? = null
    /**
     * Loaded from the DAO for the selected event on resume, and only when logged in; its approval
     * flag picks the compose action.
     */
    private var socialParticipation: SocialParticipation? = null
    /**
     * Kept so a second approval check is not started while one is still running.
     */
    private var checkApprovalTask: CheckApprovalTask? = null
    /**
     * Backing list shared with the adapter, so it is refilled in place rather than replaced.
     */
    private var conversations: ArrayList<Conversation>? = null
    private var adapter: ConversationsAdapter? = null
    /**
     * When set, appended to the list on every rebuild so it survives reloads until
     * removeTemporaryConversationForUserId clears it.
     */
    private var tempComposeConversation: Conversation? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
        // One receiver instance is reused so the same object can be unregistered in onPause.
        receiver = MessagesUpdateReceiver()
    }

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentConversationsBinding.inflate(inflater, container, false)
        return binding.root
    }

    public override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (lifecycleActivity == null) {
            return
        }
    }

    public override fun onStart() {
        super.onStart()
        val evt = ESApp.instance.selectedEvent
        if (evt != null) {
            Analytics.logView_conversationPeopleForEvent(evt)
        }
    }

    public override fun onResume() {
        super.onResume()
        val activity = lifecycleActivity ?: return
        // Registered here and unregistered in onPause, so reloads from broadcasts only happen
        // while the view and binding exist.
        activity.registerReceiver(receiver, IntentFilter("RD_Palermo_Messages"))
        val evt = ESApp.instance.selectedEvent ?: return
        val act = lifecycleActivity as? AppCompatActivity
        if (act != null) {
            val ab = act.supportActionBar
            if (ab != null) {
                ab.setTitle(getString(R.string.ActivityTitleConversations))
                ab.subtitle = evt.name
            }
        }
        // Tints the compose button with the branding colour each time the screen resumes.
        binding.compose.backgroundTintList = ColorStateList.valueOf(brandingColor)
        // When logged out the field keeps whatever value it already had.
        if (ESAccountManager.isLoggedIn(activity)) {
            socialParticipation = ESApp.instance.daoSession.socialParticipationDao.load(evt.id)
        }
        // The list is built from stored data first; the fetch below can later bring fresh
        // messages, handled by the receiver.
        loadConversations()
        ESApp.instance.fetchEventMessages(activity, evt.id)
    }

    public override fun onPause() {
        if (lifecycleActivity != null) {
            lifecycleActivity!!.unregisterReceiver(receiver)
        }
        super.onPause()
    }

    public override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results with data are handled; a blank or missing UserID is ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                Constants.REQUEST_CODE_CHOOSE_RECIPIENT -> {
                    val recipientUserId = data.getStringExtra("UserID")
                    if (recipientUserId == null || recipientUserId.isBlank()) {
                        return
                    }
                    openConversation(recipientUserId, true)
                }
            }
        }
    }

    /**
     * Rebuilds the list and rebinds the compose button; safe to call repeatedly because it refills
     * the existing list and adapter.
     */
    private fun loadConversations() {
        val activity = lifecycleActivity ?: return
        val evt = ESApp.instance.selectedEvent ?: return
        var accessAllowed = true
        // With a profile access role set, access needs a UserRole row for this event whose roleId
        // matches, e.g. roles [A, X] with required role X allows it; with no required role access
        // is always allowed.
        if (!evt.profileAccessRoleId.isNullOrBlank()) {
            accessAllowed =
                ESApp.instance.daoSession.userRoleDao.queryBuilder().where(
                    UserRoleDao.Properties.EventId.eq(evt.id)
                ).list().map { it.roleId }
                    .contains(evt.profileAccessRoleId)
        }
        binding.listView.show()
        binding.noItems.hide()
        // Logged-out users see a message instead of the list, and compose leads to the login
        // screen.
        if (!ESAccountManager.isLoggedIn(activity)) {
            binding.listView.hide()
            binding.noItems.show()
            binding.noItems.setText(R.string.ConversationsNotLoggedIn)
            binding.compose.setOnClickListener { openAccountSalesPitch("Messaging") }
        } else {
            // Order of checks: missing profile access wins over approval, and only approved users
            // get the recipient picker.
            if (!accessAllowed) {
                binding.compose.setOnClickListener { displayNoProfileAccessPrompt() }
            } else {
                if (socialParticipation?.isApproved ?: false) {
                    binding.compose.setOnClickListener {
                        val intent = Intent(lifecycleActivity, EventMessageComposePickerActivity::class.java)
                        intent.putExtra("ContextEventID", evt.id)
                        // Started from the activity with the recipient request code, returning a
                        // UserID extra.
                        activity.startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_RECIPIENT)
                    }
                } else {
                    binding.compose.setOnClickListener { displayApprovalPrompt() }
                }
            }
            var conversations = ESAccountManager.getConversationsForEvent(evt.id)
            // The first load creates the list; later loads clear and refill the same instance so
            // the adapter stays bound to it.
            if (this.conversations == null) {
                this.conversations = ArrayList(conversations)
            } else {
                this.conversations!!.clear()
                this.conversations!!.addAll(conversations)
            }
            if (tempComposeConversation != null) {
                this.conversations!!.add(tempComposeConversation!!)
            }
            // Sorted after the temporary conversation is added so it lands in its timestamp
            // position.
            this.conversations!!.sortWith(ConversationsComparator())
            if (this.conversations != null && this.conversations!!.isNotEmpty()) {
                // The adapter is created once and afterwards only notified, because it already
                // holds this list.
                if (adapter == null) {
                    adapter = ConversationsAdapter(
                        activity,
                        R.layout.listitem_conversation_person,
                        this.conversations!!
                    )
                    binding.listView.adapter = adapter
                } else {
                    adapter!!.notifyDataSetChanged()
                }
                binding.listView.onItemClickListener =
                    AdapterView.OnItemClickListener { parent, view, position, id ->
                        val otherUserID = view.tag as? String ?: return@OnItemClickListener
                        if (otherUserID.isBlank()) {
                            return@OnItemClickListener
                        }
                        // In tablet mode the tapped row becomes the adapter's selected id before
                        // the conversation opens.
                        if (ESApp.instance.isTabletMode) {
                            adapter?.selectedId = otherUserID
                            adapter?.notifyDataSetChanged()
                        }
                        openConversation(otherUserID, false)
                    }
                binding.noItems.hide()
                binding.listView.show()
            } else {
                // An empty list, after merging the temporary conversation, shows the no-items
                // text.
                binding.listView.hide()
                binding.noItems.show()
                binding.noItems.setText(R.string.ConversationsNoItems)
            }
        }
    }

    /**
     * Opens a conversation with userId; isCompose true means it came from the recipient picker and
     * may not yet exist in the list.
     */
    fun openConversation(userId: String, isCompose: Boolean) {
        val activity = lifecycleActivity ?: return
        val eventID = ESApp.instance.selectedEvent?.id ?: return
        // Phones, and tablets without a ConversationDetailFragment on screen, always open a
        // separate detail activity.
        if (!ESApp.instance.isTabletMode || fragmentManager == null || fragmentManager!!.findFragmentByTag("ConversationDetailFragment") !is ConversationDetailFragment) {
            var intent = Intent(lifecycleActivity, ConversationDetailActivity::class.java)
            intent.putExtra("UserID", userId)
            intent.putExtra("EventID", eventID)
            startActivity(intent)
        } else {
            val fm = fragmentManager ?: return
            val detail = fm.findFragmentByTag("ConversationDetailFragment") as ConversationDetailFragment?
            if (detail == null || conversations == null || adapter == null) {
                var intent = Intent(lifecycleActivity, ConversationDetailActivity::class.java)
                intent.putExtra("UserID", userId)
                intent.putExtra("EventID", eventID)
                startActivity(intent)
                return
            }
            // For a new compose, a placeholder row is added when no existing conversation matches,
            // so the pane and list agree.
            if (isCompose) {
                var found = false
                for (c in conversations!!) {
                    if (c.otherUserProfile?.userId == userId) {
                        Timber.d("Existing conversation found in list")
                        found = true
                        break
                    }
                }
                if (!found) {
                    // The placeholder needs the user's event profile; without one nothing opens.
                    val profile = Tools.locateEventUserProfile(
                        ESApp.instance.daoSession,
                        eventID,
                        userId
                    )
                    if (profile == null) {
                        Timber.e("Unable to find profile $userId")
                        return
                    }
                    Timber.d("Adding conversation to list")
                    // Placeholder dated now with zero unread and no messages, so the comparator
                    // puts it among the newest; the next rebuild drops it because it is not stored
                    // in tempComposeConversation.
                    conversations!!.add(Conversation(
                        SocialProfileContainer(profile),
                        Date(),
                        0,
                        ArrayList<Message>()
                    ))
                    conversations!!.sortWith(ConversationsComparator())
                }
                detail.setContent(userId, null, eventID)
                adapter!!.selectedId = userId
                adapter!!.notifyDataSetChanged()
            } else {
                // For an existing conversation the list is rebuilt after the pane changes.
                detail.setContent(userId, null, eventID)
                loadConversations()
            }
        }
    }

    /**
     * Opens the login screen with the feature name and event id as extras.
     */
    private fun openAccountSalesPitch(messageType: String) {
        val activity = lifecycleActivity ?: return
        val evt = ESApp.instance.selectedEvent ?: return
        val intent = Intent(activity, AccountLoginMagicLinkActivity::class.java)
        intent.putExtra("LoginMessage", messageType)
        intent.putExtra("EventID", evt.id)
        startActivity(intent)
    }

    /**
     * Offers a check-status button whose negative action starts the background approval check; the
     * other buttons only close the dialog.
     */
    private fun displayApprovalPrompt() {
        val fm = fragmentManager ?: return
        val dialog = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putInt("iconId", 0)
        args.putString("title", getString(R.string.DialogUnapprovedTitle))
        args.putString("message", getString(R.string.DialogUnapprovedMessageMessaging))
        args.putString("yesButtonText", getString(android.R.string.ok))
        args.putString("noButtonText", getString(R.string.DialogUnapprovedCheckStatus))
        dialog.arguments = args
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            override fun onNegativeActionSelected() {
                checkApprovalStatus()
            }

            override fun onNeutralActionSelected() {}
            override fun onPositiveActionSelected() {}
        })
        dialog.show(fm, "YesNoDialogFragment")
    }

    /**
     * Starts a new check only when none exists or the previous one is no longer running, so
     * repeated taps during a check are ignored.
     */
    private fun checkApprovalStatus() {
        val activity = lifecycleActivity ?: return
        val eventID = ESApp.instance.selectedEvent?.id ?: return
        if (checkApprovalTask == null || checkApprovalTask!!.status != AsyncTask.Status.RUNNING) {
            checkApprovalTask =
                CheckApprovalTask(
                    WeakReference<Context?>(activity),
                    eventID
                )
            checkApprovalTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private fun displayNoProfileAccessPrompt() {
        val fm = fragmentManager ?: return
        val dialog = AlertDialogFragment.newInstance()
        val args = Bundle()
        args.putInt("iconId", 0)
        args.putString("title", getString(R.string.DialogCantComposeMessageNoProfileAccessTitle))
        args.putString("message", getString(R.string.DialogCantComposeMessageNoProfileAccessMessage))
        dialog.arguments = args
        dialog.show(fm, "AlertDialogFragment")
    }

    /**
     * Clears the temporary compose conversation only when its non-null user id equals userId.
     */
    fun removeTemporaryConversationForUserId(userId: String?) {
        if (tempComposeConversation?.otherUserProfile?.userId != null && tempComposeConversation?.otherUserProfile?.userId == userId) {
            tempComposeConversation = null
        }
    }

    /**
     * Reloads only when the fragment is attached, an event is selected, the broadcast's EventID
     * matches it and Success is true.
     */
    inner class MessagesUpdateReceiver : BroadcastReceiver() {
        public override fun onReceive(context: Context, intent: Intent) {
            if (lifecycleActivity == null || ESApp.instance.selectedEvent == null) {
                return
            }
            // A missing EventID reads as 0 and then fails the match.
            val eventID = intent.getLongExtra("EventID", 0)
            if (eventID == ESApp.instance.selectedEvent?.id) {
                val isSuccess = intent.getBooleanExtra("Success", false)
                if (isSuccess) {
                    loadConversations()
                }
            }
        }
    }

    /**
     * Row views cached on each list row under the viewHolder tag key to avoid repeated lookups.
     */
    private class ConversationViewHolder constructor(
        val name: TextView,
        val timestamp: TextView,
        val message: TextView,
        val avatar: AvatarLayout,
        val badgeContainer: FrameLayout,
        val badge: TextView
    )

    /**
     * Refreshes social participation from the API off the main thread, then re-reads it from the
     * DAO to report approval.
     */
    private inner class CheckApprovalTask internal constructor(
        private val ctxRef: WeakReference<Context?>,
        private val eventId: Long
    ) : AsyncTask<Void?, Void?, NetworkResponse>() {
        /**
         * The loading dialog is shown by tag so onPostExecute can find and dismiss it.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val fm = fragmentManager ?: return
            val message = getString(R.string.DialogMessageCheckingApprovalStatus)
            val dialog = LoadingDialogFragment.newInstance(message)
            dialog.show(fm, "LoadingDialogFragment")
        }

        protected override fun doInBackground(vararg params: Void?): NetworkResponse {
            // A collected context gives a plain failure, and being offline gives status -999
            // without calling the API.
            val ctx = ctxRef.get() ?: return NetworkResponse(false)
            if (!ESApp.instance.isOnline) {
                return NetworkResponse(false, -999)
            }
            return ESAccountManager.pullSocialParticipationFromAPI(ctx, eventId)
        }

        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            val ctx = ctxRef.get() ?: return
            val fm = fragmentManager
            // Dismisses with state loss allowed, since the result may arrive after state was
            // saved.
            val dlg = fm?.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
            dlg?.dismissAllowingStateLoss()
            // Success means the API call worked; approval is then decided by the participation
            // stored for this event.
            if (resp.success) {
                val sp = ESApp.instance.daoSession.socialParticipationDao.load(eventId)
                if (sp?.isApproved ?: false) {
                    loadConversations()
                    ctx.toast(R.string.ApprovedForSocialFeatures)
                } else {
                    ctx.toast(R.string.NotYetApprovedForSocialFeatures)
                }
            } else {
                // Failure codes map to messages: -999, -998 and -996 have their own text and every
                // other code falls back to the service-unavailable message.
                val statusMessage = when (resp.statusCode) {
                    -999 -> ctx.getString(R.string.ErrorNoConnection)
                    -998 -> ctx.getString(R.string.ErrorInvalidSession)
                    -996 -> ctx.getString(R.string.ErrorPermissionDeniedInternet)
                    else -> ctx.getString(R.string.ErrorServiceUnavailable)
                }
                ctx.toast(statusMessage)
            }
        }
    }

    /**
     * ArrayAdapter over the fragment's conversation list that binds each row's name, relative
     * time, latest message, unread badge and avatar.
     */
    private inner class ConversationsAdapter internal constructor(
        private val ctx: Context,
        private val resource: Int,
        items: ArrayList<Conversation>
    ) : ArrayAdapter<Conversation>(ctx,
        resource, items) {
        private val inflater: LayoutInflater
        /**
         * Reused across rows to build the display name; cleared before each use.
         */
        private val sb = StringBuilder(0)
        /**
         * The user id chosen in tablet mode, set before notifyDataSetChanged.
         */
        var selectedId: String? = null

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var item: Conversation? = null
            var root: ViewGroup
            var holder: ConversationViewHolder
            var nameTv: TextView
            var timestampTv: TextView
            var messageTv: TextView
            var avatarImage: AvatarLayout
            var badgeContainer: FrameLayout
            var badgeTv: TextView
            // Any failure to fetch the item returns an empty view instead of crashing the list.
            try {
                item = getItem(position)
            } catch (ex: NullPointerException) {
                Timber.e("List item was null (position: $position)")
                return if (lifecycleActivity != null) View(lifecycleActivity) else View(
                    ESApp.instance.applicationContext
                )
            } catch (ex: IndexOutOfBoundsException) {
                Timber.e(ex, "Index out of bounds")
                return RelativeLayout(ctx)
            } catch (ex: Exception) {
                Timber.e(ex, "Unknown exception")
                return RelativeLayout(ctx)
            }
            // New rows wrap the inflated layout in a RelativeLayout; a recycled view that is not
            // one yields an empty layout.
            if (convertView == null) {
                root = RelativeLayout(ctx)
                inflater.inflate(resource, root, true)
            } else {
                root = (convertView as? RelativeLayout) ?: return RelativeLayout(ctx)
            }
            // The holder uses a keyed tag so the plain tag stays free for the user id read by the
            // click listener.
            if (root.getTag(R.id.viewHolder) != null) {
                holder = root.getTag(R.id.viewHolder) as ConversationViewHolder
                nameTv = holder.name
                timestampTv = holder.timestamp
                messageTv = holder.message
                avatarImage = holder.avatar
                badgeContainer = holder.badgeContainer
                badgeTv = holder.badge
            } else {
                nameTv = root.findViewById(R.id.name)
                timestampTv = root.findViewById(R.id.timestamp)
                messageTv = root.findViewById(R.id.message)
                avatarImage = root.findViewById(R.id.avatar)
                badgeContainer = root.findViewById(R.id.badgeContainer)
                badgeTv = root.findViewById(R.id.badge)
                holder = ConversationViewHolder(nameTv, timestampTv, messageTv, avatarImage, badgeContainer, badgeTv)
                root.setTag(R.id.viewHolder, holder)
            }
            var first: String?
            var last: String?
            var img: String?
            var directoryProfile = item?.otherUserProfile?.eventProfile
            // The event directory profile is preferred, the organisation profile is the fallback,
            // and a row with neither is hidden.
            val profile = directoryProfile?.profile
            val orgProfile = item?.otherUserProfile?.orgProfile
            var emailHash: String?
            var userId: String?
            if (profile != null) {
                first = profile.givenName
                last = profile.familyName
                img = profile.pictureUrl
                emailHash = profile.emailHash
                userId = profile.id
            } else if (orgProfile != null) {
                first = orgProfile.givenName
                last = orgProfile.familyName
                img = orgProfile.pictureUrl
                emailHash = orgProfile.emailHash
                userId = orgProfile.userId
            } else {
                Timber.e("Unable to locate user profile")
                root.hide()
                return root
            }
            sb!!.setLength(0)
            // Name is given and family name joined by one space.
            nameTv.text = sb!!.append(first).append(" ").append(last).toString()
            val now = Date().time
            var latestTimestamp = item!!.latestMessageTimestamp
            var then: Long
            // A conversation with no messages uses now, which the next step turns into now minus 1
            // ms.
            then = if (latestTimestamp != null) {
                latestTimestamp.getTime()
            } else {
                now
            }
            // Keep the timestamp strictly in the past so it is shown as relative time
            then = if (then < now) then else now - 1
            val ago = DateUtils.getRelativeTimeSpanString(
                then,
                now,
                DateUtils.SECOND_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE or DateUtils.FORMAT_ABBREV_ALL
            )
            timestampTv.text = ago
            // Preview is the message with the largest timestamp; with no messages the value is
            // null.
            val recent = item!!.messages!!.maxByOrNull { it.getTimestamp() }
            messageTv.showText(recent?.content)
            // The badge appears only for a positive unread count, e.g. 3 shows "3", and 0 hides
            // the container.
            if (item!!.unreadMessageCount > 0) {
                badgeTv.showText(item!!.unreadMessageCount.toString())
                badgeContainer.show()
            } else {
                badgeContainer.hide()
            }
            // The avatar uses the picture URL, the initials from the name, the branding colour and
            // a favourite flag looked up by email hash.
            avatarImage.setAvatar(
                img,
                first,
                last,
                brandingColor,
                ESAccountManager.isFavoriteEmailHash(
                    emailHash
                )
            )
            // Read back as view.tag by the list click listener to open this conversation.
            root.setTag(userId)
            return root
        }

        init {
            inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }
    }

    // Newest conversations first; conversations without a timestamp come before dated ones
    private inner class ConversationsComparator internal constructor() : Comparator<Conversation> {
        /**
         * Example: c0 at 10:00 and c1 at 11:00 gives c1.compareTo(c0) > 0, so c0 sorts after c1.
         */
        override fun compare(c0: Conversation, c1: Conversation): Int {
            when {
                c0.latestMessageTimestamp != null && c1.latestMessageTimestamp != null -> {
                    return c1.latestMessageTimestamp!!.compareTo(c0.latestMessageTimestamp!!)
                }
                c0.latestMessageTimestamp != null && c1.latestMessageTimestamp == null -> {
                    return 1
                }
                c0.latestMessageTimestamp == null && c1.latestMessageTimestamp != null -> {
                    return -1
                }
                else -> {
                    return 0
                }
            }
        }
    }
}
