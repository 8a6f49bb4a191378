/*
 * Shows one conversation with another user, scoped either to an event or to an organization, and
 * keeps it in step with the server. The arguments or setContent fix the user, event and org ids.
 * initializeList then loads stored messages from greenDAO into the shared messages list, which
 * MessagesAdapter renders and which a "load more" sentinel row may head. While the fragment is
 * resumed, a Timer triggers pollForNewerMessages every updateInterval ms, scrolling to the top
 * runs pollForOlderMessages, and the send button adds a pending row before SendMessageTask posts
 * it. The three AsyncTasks merge their results back into messages on the UI thread, and messageIds
 * drops duplicates by id.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.ViewCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.SocialProfileActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.FragmentConversationdetailBinding
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Message
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.ConversationMessage
import com.telrerix.eventsential.model.PackedConversationSet
import com.telrerix.eventsential.model.SocialProfileContainer
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import org.greenrobot.greendao.DaoException
import org.greenrobot.greendao.query.Query

import timber.log.Timber

/**
 * Network polling, marking as read and sending all require exactly one of eventId and orgId to be
 * set; initializeList uses the org only when eventId is not positive.
 */
class ConversationDetailFragment : BaseFragment() {

    // Data
    private var userId: String? = null
    /**
     * Zero means no event; setContent maps null or non-positive ids to 0, and a positive value
     * takes precedence over orgId in initializeList.
     */
    private var eventId: Long = 0
    private var orgId: Long = 0
    /**
     * Backing list shared with MessagesAdapter; when showLoadMoreIndicator is true, index 0 holds
     * the sentinel row and the real messages follow in ascending time order.
     */
    private val messages = ArrayList<ConversationMessage>()
    /**
     * Ids already present in messages; every insert path checks it, so a message returned by two
     * polls appears only once.
     */
    private val messageIds = HashSet<String>()
    /**
     * Set in onResume from the local participation record; while either flag is set, the send
     * button stays disabled whatever the input.
     */
    private var iAmUnapproved = false
    private var iHaveDisabledMessaging = false

    // View references
    private var _binding: FragmentConversationdetailBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws.
     */
    private val binding get() = _binding!!

    // List pagination
    private var showLoadMoreIndicator = true

    // Data retrieval
    private var otherUserProfile: SocialProfileContainer? = null
    /**
     * Guards the scroll listener so that one scroll burst starts only one older-page request;
     * cleared when pollForOlderMessages declines or when GetOlderMessagesTask finishes.
     */
    private var isLoadingMore = false
    private var adapter: MessagesAdapter? = null
    private var updateTask: TimerTask? = null
    private var updateTimer: Timer? = null
    /**
     * Milliseconds between newer-message polls: 20000 ms, so three polls a minute while resumed.
     */
    private val updateInterval: Long = 20000
    /**
     * Timer callbacks run on the timer's own thread, so UpdateDataTask hands its work to this
     * handler and the list and view changes run on the handler's thread.
     */
    private val updateHandler = Handler()
    private var getOlderMessagesTask: GetOlderMessagesTask? = null
    private var getNewerMessagesTask: GetNewerMessagesTask? = null
    /**
     * Built lazily in initializeList and then reused; setContent clears it so that a change of
     * user, event or org rebuilds the filter.
     */
    private var qryMessages: Query<Message?>? = null
    private var _nextPageUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the ids are read here; the list itself is loaded by onResume, which calls
        // setContent while messages is empty.
        arguments?.let {
            userId = it.getString(KEY_USER_ID)
            eventId = it.getLong(KEY_EVENT_ID)
            orgId = it.getLong(KEY_ORG_ID)
        }

        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentConversationdetailBinding.inflate(inflater, container, false)

        // Because the list stacks from the bottom, reaching index 0 means the user has scrolled up
        // to the oldest loaded row, where the sentinel sits.
        binding.listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (showLoadMoreIndicator) {
                    if (visibleItemCount != 0 && firstVisibleItem == 0) {
                        if (!isLoadingMore) {
                            isLoadingMore = true
                            pollForOlderMessages()
                        }
                    }
                }
            }

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
        })
        binding.listView.isStackFromBottom = true
        binding.messageInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Flips the enabled state only on empty/non-empty transitions: typing the first
            // character into an empty box enables send, and deleting the last one disables it.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (iAmUnapproved || iHaveDisabledMessaging) {
                    binding.send.isEnabled = false
                } else {
                    if (s.isNotEmpty() && !binding.send.isEnabled) {
                        binding.send.isEnabled = true
                    } else if (s.isEmpty() && binding.send.isEnabled) {
                        binding.send.isEnabled = false
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        binding.send.setOnClickListener { sendMessage() }

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        val ds = ESApp.instance.daoSession

        if (eventId > 0) {
            // unique() expects at most one participation row per event.
            val part = ds.socialParticipationDao.queryBuilder().where(SocialParticipationDao.Properties.EventId.eq(eventId)).unique()
            // The user counts as unapproved unless a row exists and isApproved is explicitly true,
            // so a missing row and a null flag both block sending.
            iAmUnapproved = !(part != null && part.isApproved != null && part.isApproved!!)
            // Unlike approval, messaging counts as disabled only when the option is explicitly
            // false; a null option leaves it on.
            iHaveDisabledMessaging = part != null && part.messagingOption != null && !part.messagingOption!!
        } else {
            iAmUnapproved = false
            iHaveDisabledMessaging = false
        }

        if (iAmUnapproved) {
            binding.send.isEnabled = false
            // Clearing the text also fires the text watcher, which keeps send disabled because one
            // of the flags is set.
            binding.messageInput.setText("")
            binding.messageInput.setHint(R.string.ConversationInputHintUnapproved)
        } else if (iHaveDisabledMessaging) {
            binding.send.isEnabled = false
            binding.messageInput.setText("")
            binding.messageInput.setHint(R.string.ConversationInputHintMessagingDisabled)
        } else {
            // Resyncs the button with the current input, since the flags may have changed after
            // the last text change.
            if (!binding.send.isEnabled && binding.messageInput.text.toString().isNotEmpty()) {
                binding.send.isEnabled = true
            } else if (binding.send.isEnabled && binding.messageInput.text.toString().isEmpty()) {
                binding.send.isEnabled = false
            }
        }

        // A fresh Timer is made on each resume because onPause cancels the old one, and a
        // cancelled Timer cannot schedule again. The daemon flag keeps it from holding the process
        // alive, and the zero delay makes the first poll run at once.
        updateTask = UpdateDataTask()
        updateTimer = Timer("updateTimer", true)
        updateTimer!!.scheduleAtFixedRate(updateTask, 0, updateInterval)

        // The first resume after creation loads from the arguments; later resumes keep the
        // existing list and rely on polling.
        if (messages.isEmpty()) {
            setContent(userId, orgId, eventId)
        }
    }

    override fun onPause() {
        if (updateTimer != null) {
            // Stops future UpdateDataTask runs and drops cancelled tasks; a callback already
            // posted to updateHandler can still run.
            updateTimer!!.cancel()
            updateTimer!!.purge()
        }
        updateTimer = null
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is unusable after this, so later code must not touch views until
        // onCreateView runs again.
        _binding = null
    }

    /**
     * Reloads the whole conversation from the local database, resetting messages, messageIds and
     * the sentinel. It returns early and leaves the list as it was when the activity is gone, the
     * event or org record is missing, userId is empty, or no profile of the other user is found.
     */
    private fun initializeList() {
        val ctx = lifecycleActivity ?: return
        val bgColor: Int
        var event: Event? = null

        // ** Load event or organization data **
        var org: Tenant? = null
        // An event id takes precedence; the org branch runs only when no event is set, and it
        // needs a positive orgId.
        if (eventId > 0) {
            event = ESApp.instance.daoSession.eventDao.load(eventId)
            if (event == null) {
                Timber.e("Event %d was not found", eventId)
                return
            }
            Analytics.logView_conversationDetailForEvent(event)
            bgColor = event.brandingColor
        } else {
            if (orgId <= 0)
                return
            org = ESApp.instance.daoSession.tenantDao.load(orgId)
            if (org == null) {
                Timber.e("Organization %d was not found", orgId)
                return
            }
            Analytics.logView_conversationDetailForBologna(org)
            bgColor = org.brandingColor
        }

        // ** Load user data **
        if (userId.isNullOrEmpty()) {
            // With no conversation partner the conversation UI is hidden and nothing is queried.
            binding.container.hide()
            return
        } else {
            binding.container.show()
        }

        otherUserProfile = null
        // Tries the event profile first, then the org profile when there is none; eventProfile
        // logs and returns null when eventId is 0.
        try {
            if (eventId > 0)
                otherUserProfile = eventProfile
            if (otherUserProfile == null && orgId > 0)
                otherUserProfile = orgProfile
        } catch (e: DaoException) {
            Timber.e("Social profile was not unique")
            otherUserProfile = null
        }

        if (otherUserProfile == null) {
            Timber.e("Failed to load user's profile")
            if (eventId > 0)
                ctx.toast(R.string.ErrorUnableToLoadProfileInEventConversation, Toast.LENGTH_LONG)
            else
                ctx.toast(R.string.ErrorUnableToLoadProfile)
            return
        }

        // ** Update branding **
        ViewCompat.setBackgroundTintList(binding.send, ColorStateList.valueOf(bgColor))

        // ** Update title and subtitle **
        if (!ESApp.instance.isTabletMode) {
            // In phone mode the action bar shows the other user's given and family name, taken
            // from the event profile or else the org profile, with the event or org name as
            // subtitle.
            val toolbar = (ctx as? AppCompatActivity)?.supportActionBar
            if (toolbar != null) {
                var name: String? = null
                if (otherUserProfile!!.eventProfile != null) {
                    name = otherUserProfile!!.eventProfile!!.profile?.givenName.toString() + " " + otherUserProfile!!.eventProfile!!.profile?.familyName
                } else if (otherUserProfile!!.orgProfile != null) {
                    name = otherUserProfile!!.orgProfile!!.givenName.toString() + " " + otherUserProfile!!.orgProfile!!.familyName
                }

                toolbar.title = name

                if (event != null) {
                    toolbar.subtitle = event.name
                } else if (org != null) {
                    toolbar.subtitle = org.name
                }
            }
        }

        // ** Load any prior messages **
        if (qryMessages == null) {
            // Org threads are those with the tenant id and no event (null or 0), so event threads
            // of the same org are excluded; ordering by SentOn gives oldest first, matching the
            // bottom-stacked list.
            if (eventId > 0 || orgId > 0) {
                val qb = ESApp.instance.daoSession.messageDao.queryBuilder()
                qb.where(MessageDao.Properties.OtherPartyId.eq(userId))
                if (eventId > 0) {
                    qb.where(MessageDao.Properties.EventId.eq(eventId))
                } else {
                    qb.where(MessageDao.Properties.TenantId.eq(orgId))
                    qb.whereOr(MessageDao.Properties.EventId.isNull(), MessageDao.Properties.EventId.eq(0L))
                }
                qb.orderAsc(MessageDao.Properties.SentOn)
                qryMessages = qb.build()
            }
        }

        // A null query, when neither id is positive, gives an empty list.
        val tmp = qryMessages?.list() ?: ArrayList()

        messageIds.clear()
        messages.clear()

        // The sentinel is shown only when stored messages exist; with none there is no oldest
        // timestamp for pollForOlderMessages to page from.
        showLoadMoreIndicator = tmp.isNotEmpty()
        if (showLoadMoreIndicator) {
            // Placeholder row recognised by its id in insertOlderMessages and MessagesAdapter; all
            // its other fields are null.
            val loadMoreItem = Message("__ID_LOAD_MORE", null, null, null, null, null, null, null, null)
            messages.add(ConversationMessage(loadMoreItem))
        }

        for (m in tmp) {
            messageIds.add(m!!.id)
            messages.add(ConversationMessage(m))
        }
        updateAdapter()

        // In tablet mode the fragment tagged ConversationsFragment is asked to drop its temporary
        // conversation for this user once real messages exist.
        if (messages.isNotEmpty()) { // Do we have any messages?
            if (ESApp.instance.isTabletMode) {
                val frag = fragmentManager?.findFragmentByTag("ConversationsFragment") as EventConversationsFragment?
                frag?.removeTemporaryConversationForUserId(userId)
            }
        }

        if (messages.isNotEmpty()) {
            markMessagesAsRead()
        }

        // Record the date on which this conversation was last viewed
        if (orgId > 0 && otherUserProfile != null && otherUserProfile!!.orgProfile != null) {
            // Only the org profile records when the conversation was last viewed, and the date is
            // written straight back with update.
            otherUserProfile!!.orgProfile!!.lastViewedConversation = Date()
            ESApp.instance.daoSession.tenantSocialProfileDao.update(otherUserProfile!!.orgProfile)
            Timber.v("Updated last-viewed conversation timestamp")
        }

        // Cancel already-displayed notifications
        val groupId = if (eventId > 0) "E=[eventId]/S=[senderId]".replace("[eventId]", eventId.toString() + "").replace("[senderId]", userId.toString() + "")
        else "O=[orgId]/S=[senderId]".replace("[orgId]", orgId.toString() + "").replace("[senderId]", userId.toString() + "")
        // Cancels the notification whose tag is built from the scope and the sender: eventId 42
        // and userId "u7" give "E=42/S=u7", and orgId 9 gives "O=9/S=u7".
        NotificationManagerCompat.from(ctx).cancel(groupId, Constants.NOTIFICATION_ID_MESSAGES)
    }

    /**
     * Creates the adapter once over the live messages list; later calls only notify it, because
     * the adapter reads that same list.
     */
    private fun updateAdapter() {
        val ctx = lifecycleActivity ?: return
        if (adapter == null) {
            adapter = MessagesAdapter(ctx, R.layout.listitem_conversation_message, messages)
            binding.listView.adapter = adapter
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Merges a page of older messages directly below the sentinel. A blank nextPageUrl ends
     * paging, and the sentinel is removed first so the insert index drops to 0. Example:
     * [sentinel, m5, m6] with toInsert [m3, m1] and a page URL becomes [sentinel, m1, m3, m5, m6].
     */
    private fun insertOlderMessages(toInsert: List<Message?>, nextPageUrl: String?) {
        var shouldUpdate = false

        // Remove the old "load more" item if we're up-to-date
        if (nextPageUrl.isNullOrBlank()) {
            _nextPageUrl = null
            showLoadMoreIndicator = false

            // Reads index 0, which is where initializeList places the sentinel.
            val lastMessage = messages[0]
            if (lastMessage.message?.id == "__ID_LOAD_MORE") {
                messages.removeAt(0)
                shouldUpdate = true
            }
        }

        // Insert new messages
        if (toInsert.isNotEmpty()) {
            // The sorted block goes straight after the sentinel, which places it before every row
            // already shown.
            Collections.sort(toInsert, MessagesComparator())

            val msgs = ArrayList<ConversationMessage>()
            for (m in toInsert) {
                if (!messageIds.contains(m!!.id)) {
                    msgs.add(ConversationMessage(m))
                    messageIds.add(m.id)
                }
            }
            messages.addAll(if (showLoadMoreIndicator) 1 else 0, msgs)
            shouldUpdate = true
            // Marks the stored rows as read, not only the ones shown.
            markMessagesAsRead()
        }

        if (shouldUpdate) {
            updateAdapter()
        }
    }

    /**
     * Appends messages newer than the last row shown. A positive discontinuity instead reloads
     * everything from the database through initializeList, and the fetched messages are not
     * inserted here.
     */
    private fun insertNewerMessages(toInsert: List<Message?>?, discontinuity: Long?) {
        if (discontinuity != null && discontinuity > 0) {
            Timber.v("Discontinuity detected at %d; resetting conversation history", discontinuity)

            initializeList()
            return
        }

        if (!toInsert.isNullOrEmpty()) {
            Collections.sort(toInsert, MessagesComparator())

            val msgs = ArrayList<ConversationMessage>()
            for (m in toInsert) {
                if (!messageIds.contains(m!!.id)) {
                    msgs.add(ConversationMessage(m))
                    messageIds.add(m.id)
                }
            }
            if (msgs.isNotEmpty()) {
                messages.addAll(msgs)

                updateAdapter()
                // Scrolls to the newest row only when something was actually added, so an empty
                // poll does not move the user's view.
                binding.listView.smoothScrollToPosition(messages.size - 1)
            }
        }
    }

    /**
     * Requests the page older than the first real message. No request is made unless userId is
     * set, exactly one of eventId and orgId is set, and a non-zero oldest timestamp exists.
     */
    private fun pollForOlderMessages() {
        val ctx = lifecycleActivity ?: return

        val oldestTimestamp: Long? = try {
            // Skips the sentinel: when it is shown, the oldest real message is at index 1 and at
            // least two rows are needed, so [sentinel, m1, m2] gives m1's timestamp.
            if (if (showLoadMoreIndicator) messages.size > 1 else messages.isNotEmpty()) {
                messages[if (showLoadMoreIndicator) 1 else 0].message?.timestamp
            } else null
        } catch (e: Exception) {
            Timber.e(e, "Failed to calculate oldest message timestamp")
            null
        }

        if (!userId.isNullOrEmpty() && (eventId <= 0 || orgId <= 0) && (eventId != 0L || orgId != 0L) && (oldestTimestamp ?: 0L) != 0L) {
            // Only a newly started task keeps isLoadingMore true until its onPostExecute; if a
            // task is already running, the flag is cleared below.
            if (getOlderMessagesTask == null || getOlderMessagesTask!!.status != AsyncTask.Status.RUNNING) {
                getOlderMessagesTask = GetOlderMessagesTask(
                        WeakReference(ctx),
                        if (orgId > 0) orgId else null,
                        if (eventId > 0) eventId else null,
                        userId!!,
                        oldestTimestamp,
                        _nextPageUrl
                )
                getOlderMessagesTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                return
            }
        }

        isLoadingMore = false
    }

    /**
     * Called on each timer tick. It uses the last row's timestamp as the "since" bound, and that
     * row can be a pending sent message. The tick is skipped when the same scope checks as
     * pollForOlderMessages fail or a previous request is still running.
     */
    private fun pollForNewerMessages() {
        val ctx = lifecycleActivity ?: return

        val newestTimestamp: Long? = try {
            if (messages.isNotEmpty()) messages[messages.size - 1].message?.timestamp else null
        } catch (e: Exception) {
            Timber.e(e, "Failed to calculate latest message timestamp")
            null
        }

        if (userId.isNullOrEmpty() || !(eventId <= 0 || orgId <= 0) || !(eventId != 0L || orgId != 0L) || newestTimestamp == null || newestTimestamp == 0L) return

        if (getNewerMessagesTask == null || getNewerMessagesTask!!.status != AsyncTask.Status.RUNNING) {
            getNewerMessagesTask = GetNewerMessagesTask(
                    WeakReference(ctx),
                    if (orgId > 0) orgId else null,
                    if (eventId > 0) eventId else null,
                    userId!!,
                    newestTimestamp
            )
            getNewerMessagesTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Persists isRead = true for every unread stored message in this conversation, with the same
     * scope filter as initializeList; the local list below shadows the messages field, which is
     * left untouched.
     */
    private fun markMessagesAsRead() {
        if (userId.isNullOrEmpty() || (eventId == 0L && orgId == 0L) || (eventId > 0 && orgId > 0)) return

        val ds = ESApp.instance.daoSession

        val dao = ds.messageDao
        val qb = dao.queryBuilder()
        qb.where(MessageDao.Properties.OtherPartyId.eq(userId), MessageDao.Properties.IsRead.eq(false))

        if (eventId > 0) qb.where(MessageDao.Properties.EventId.eq(eventId))
        else qb.where(MessageDao.Properties.TenantId.eq(orgId)).whereOr(MessageDao.Properties.EventId.isNull(), MessageDao.Properties.EventId.eq(0L))

        val messages = qb.list()

        for (m in messages) {
            m!!.isRead = true
        }

        // One transaction writes all updated rows back; an empty result writes nothing.
        dao.insertOrReplaceInTx(messages)
    }

    /**
     * Optimistic send: the message is shown at once as PENDING under a fresh UUID, and
     * SendMessageTask later sets it to SUCCESSFUL or FAILED. Nothing is added when the activity,
     * the profile, a single scope, the text or connectivity is missing.
     */
    private fun sendMessage() {
        val ctx = lifecycleActivity ?: return

        val op = otherUserProfile ?: return

        if (userId.isNullOrEmpty() || (eventId == 0L && orgId == 0L) || (eventId > 0 && orgId > 0)) return

        // The event profile's option wins when it is set, otherwise the org profile's is used, and
        // a missing org option counts as allowed. Example: a null event option and a null
        // orgProfile give true, while an explicit false in the option checked first blocks the
        // send.
        val otherPartyAllowsMessages = if (op.eventProfile?.profile?.messagingOption != null) op.eventProfile?.profile?.messagingOption
        else if (op.orgProfile?.messagingOption == null) true
        else op.orgProfile?.messagingOption
        if (otherPartyAllowsMessages != true) {
            ctx.toast(R.string.ErrorUserHasDisabledMessaging)
            return
        }

        val content = binding.messageInput.text.toString()
        if (content.isEmpty()) return

        if (!ESApp.instance.isOnline) {
            ctx.toast(R.string.ErrorUnableToConnectFatal)
            return
        }

        // The input is cleared before the request so a second tap cannot resend the same text; the
        // text watcher then disables send.
        binding.messageInput.setText("")

        val msgGuid = UUID.randomUUID().toString()
        val m = Message(msgGuid, userId, if (orgId > 0) orgId else null, if (eventId > 0) eventId else null, true, content, Date(), null, true)

        messages.add(ConversationMessage(m, ConversationMessage.Status.PENDING))
        // Registering the id lets insertNewerMessages skip a polled message that carries the same
        // id.
        messageIds.add(msgGuid)
        adapter?.notifyDataSetChanged()
        binding.listView.smoothScrollToPosition(messages.size - 1)

        SendMessageTask(WeakReference(ctx), m).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Only event conversations open a profile screen; in org scope a tap on the avatar does
     * nothing.
     */
    private fun openOtherUserSocialProfile() {
        val ctx = lifecycleActivity ?: return

        if (eventId > 0) {
            val i = Intent(ctx, SocialProfileActivity::class.java)
            i.putExtra("UserID", userId)
            i.putExtra("EventID", eventId)
            i.putExtra("HideSendMessageButton", true)
            startActivity(i)
        }
    }

    /**
     * Public entry point for switching the conversation, also used by onResume. Null or
     * non-positive ids become 0. Clearing adapter and qryMessages makes initializeList build a new
     * adapter and query for the new scope.
     */
    fun setContent(userId: String?, orgId: Long?, eventId: Long?) {
        this.userId = userId
        this.orgId = if (orgId != null && orgId > 0) orgId else 0
        this.eventId = if (eventId != null && eventId > 0) eventId else 0

        otherUserProfile = null
        adapter = null
        qryMessages = null
        initializeList()
    }

    /**
     * Null when no event is set or Tools.locateEventUserProfile finds nothing; a null userId is
     * passed as an empty string.
     */
    private val eventProfile: SocialProfileContainer?
        get() {
            if (eventId == 0L) {
                Timber.e("Expected event record, but none was set.")
                return null
            }
            val ds = ESApp.instance.daoSession
            return Tools.locateEventUserProfile(ds, eventId, userId ?: "")?.let { SocialProfileContainer(it) } ?: run {
                Timber.v("Found no event profile")
                null
            }
        }

    /**
     * Looks up the other user's profile in this org by user id and tenant id; any exception,
     * including several matching rows, is logged and treated as not found.
     */
    private val orgProfile: SocialProfileContainer?
        get() {
            if (orgId == 0L) {
                Timber.e("Expected organization record, but none was set.")
                return null
            }
            try {
                val p = ESApp.instance.daoSession.tenantSocialProfileDao
                        .queryBuilder()
                        .where(TenantSocialProfileDao.Properties.UserId.eq(userId), TenantSocialProfileDao.Properties.TenantId.eq(orgId))
                        .unique()
                if (p != null) return SocialProfileContainer(p)
            } catch (e: Exception) {
                Timber.e(e, "Failed to load org user profile")
            }
            Timber.v("Found no org profile")
            return null
        }

    /**
     * Scheduled by onResume. It only forwards work to updateHandler and catches exceptions there,
     * so a failed poll is logged and later ticks still run.
     */
    private inner class UpdateDataTask : TimerTask() {
        override fun run() {
            updateHandler.post {
                try {
                    pollForNewerMessages()
                } catch (e: Exception) {
                    Timber.w(e, "Error updating data")
                }
            }
        }
    }

    /**
     * Renders each ConversationMessage as a RelativeLayout that wraps the inflated row; outgoing,
     * incoming and sentinel rows share one layout and differ only in which children are visible.
     */
    private inner class MessagesAdapter(
            private val ctx: Context,
            private val resource: Int,
            items: ArrayList<ConversationMessage>
    ) : ArrayAdapter<ConversationMessage>(ctx, resource, items) {

        private val inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        private val df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)

        /**
         * No row is clickable; only the avatar has its own listener.
         */
        override fun isEnabled(position: Int): Boolean {
            return false
        }

        /**
         * Returns an empty RelativeLayout when the item cannot be read, is null, or convertView
         * has an unexpected type, so a bad row renders blank instead of throwing.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val cm: ConversationMessage?

            try {
                cm = getItem(position)
            } catch (e: NullPointerException) {
                Timber.e(e, "List item was null (position: %d)", position)
                return RelativeLayout(ctx)
            } catch (e: IndexOutOfBoundsException) {
                Timber.e(e, "Index out of bounds")
                return RelativeLayout(ctx)
            } catch (e: Exception) {
                Timber.e(e, "Unknown exception")
                return RelativeLayout(ctx)
            }

            val m = cm?.message

            val view: RelativeLayout
            val holder: MessageViewHolder
            if (convertView == null) {
                // New rows inflate the layout into a RelativeLayout container with attachToRoot
                // true, and that container is the unit that gets recycled.
                view = RelativeLayout(context)
                inflater.inflate(resource, view, true)
            } else {
                if (convertView is RelativeLayout)
                    view = convertView
                else
                    return RelativeLayout(ctx)
            }
            if (m == null) {
                return RelativeLayout(ctx)
            }

            var mReceived: TextView
            var mSent: TextView
            var dReceived: TextView
            var dSent: TextView
            var errFailed: TextView
            var progressSending: ProgressBar
            var progressLoading: ProgressBar
            var avatar: AvatarLayout

            // The holder is cached under the R.id.viewHolder tag so findViewById runs once per row
            // view, and the avatar listener is attached only at that point.
            if (view.getTag(R.id.viewHolder) != null) {
                holder = view.getTag(R.id.viewHolder) as MessageViewHolder

                mReceived = holder.receivedMessage
                mSent = holder.sentMessage
                dReceived = holder.receivedTimestamp
                dSent = holder.sentTimestamp
                errFailed = holder.failed
                progressSending = holder.sendingSpinner
                progressLoading = holder.loadingSpinner
                avatar = holder.avatar
            } else {
                mReceived = view.findViewById(R.id.receivedMessage)
                mSent = view.findViewById(R.id.sentMessage)
                dReceived = view.findViewById(R.id.receivedTimestamp)
                dSent = view.findViewById(R.id.sentTimestamp)
                errFailed = view.findViewById(R.id.failed)
                progressSending = view.findViewById(R.id.sendingSpinner)
                progressLoading = view.findViewById(R.id.loadingSpinner)
                avatar = view.findViewById(R.id.avatar)
                avatar.setOnClickListener { openOtherUserSocialProfile() }

                holder = MessageViewHolder(mReceived, mSent, dReceived, dSent, errFailed, progressSending, progressLoading, avatar)
                view.setTag(R.id.viewHolder, holder)
            }

            // Recycled rows keep the previous row's visibility, so every child is hidden before
            // the ones this row needs are shown.
            avatar.hide()

            mReceived.hide()
            mSent.hide()
            dReceived.hide()
            dSent.hide()
            errFailed.hide()
            progressSending.hide()
            progressLoading.hide()

            // The sentinel row shows only the loading spinner.
            if (!m.id.isNullOrBlank() && m.id == "__ID_LOAD_MORE") {
                progressLoading.show()
            } else if (m.isOutgoing) {
                mSent.show()
                mSent.text = m.content

                // The sent time appears only after success; a pending row shows the spinner and a
                // failed row shows the error text.
                when (cm!!.status) {
                    ConversationMessage.Status.PENDING -> progressSending.show()
                    ConversationMessage.Status.FAILED -> errFailed.show()
                    ConversationMessage.Status.SUCCESSFUL -> {
                        dSent!!.text = df.format(m.sentOn)
                        dSent.show()
                    }
                }
            } else {
                avatar!!.show()
                mReceived!!.show()
                dReceived!!.show()

                // The avatar comes from the event profile, else the org profile, else a
                // placeholder; only the event profile is checked against favourite email hashes.
                val op = otherUserProfile
                if (op != null) {
                    val ep = op.eventProfile
                    val op_ = op.orgProfile
                    if (ep != null)
                        avatar!!.setAvatar(ep.profile!!.pictureUrl, ep.profile!!.givenName, ep.profile!!.familyName, brandingColor, ESAccountManager.isFavoriteEmailHash(ep.profile!!.emailHash))
                    else if (op_ != null)
                        avatar!!.setAvatar(op_.pictureUrl, op_.givenName, op_.familyName, brandingColor, false)
                    else
                        avatar!!.setAvatar(R.drawable.nophoto)
                } else {
                    avatar!!.setAvatar(R.drawable.nophoto)
                }

                mReceived!!.text = m.content
                dReceived!!.text = df.format(m.sentOn)
            }

            return view
        }
    }

    /**
     * Plain holder for a row's child views, stored on the row as a tag.
     */
    private class MessageViewHolder(
            val receivedMessage: TextView,
            val sentMessage: TextView,
            val receivedTimestamp: TextView,
            val sentTimestamp: TextView,
            val failed: TextView,
            val sendingSpinner: ProgressBar,
            val loadingSpinner: ProgressBar,
            val avatar: AvatarLayout
    )

    /**
     * Fetches one page of messages older than olderThan, or from explicitUrl when given, for
     * whichever of orgId and eventId is positive, checking the org first.
     */
    private inner class GetOlderMessagesTask(
            private val ctxRef: WeakReference<Context>,
            private val orgId: Long?,
            private val eventId: Long?,
            private val otherUserId: String,
            private val olderThan: Long?,
            private val explicitUrl: String?
    ) : AsyncTask<Void?, Void?, NetworkResponse>() {

        /**
         * When offline it returns failure with status -999 without a request; when the context has
         * been collected it returns a plain failure.
         */
        override fun doInBackground(vararg voids: Void?): NetworkResponse {
            if (!ESApp.instance.isOnline) {
                return NetworkResponse(false, -999)
            }
            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            return if (orgId != null && orgId > 0) {
                ESAccountManager.getOrganizationMessageThread(ctx, orgId, otherUserId, null, olderThan, explicitUrl)
            } else if (eventId != null && eventId > 0) {
                ESAccountManager.getEventMessageThread(ctx, eventId, otherUserId, null, olderThan, explicitUrl)
            } else NetworkResponse(false)
        }

        /**
         * Runs on the UI thread. isLoadingMore is cleared before anything else, so a later scroll
         * can try again even when the context is gone.
         */
        override fun onPostExecute(resp: NetworkResponse?) {
            super.onPostExecute(resp)
            isLoadingMore = false

            if (ctxRef.get() == null) return

            try {
                if (resp != null && resp.success) {
                    val packedConversationSet = resp.data as PackedConversationSet?
                    if (packedConversationSet != null && packedConversationSet.conversations.isNotEmpty()) {
                        // The response must hold exactly one thread; more than one is logged and
                        // handled like a failure.
                        if (packedConversationSet.conversations.size == 1) {
                            val tmp = packedConversationSet.conversations[0]
                            insertOlderMessages(tmp.messages, tmp.nextPageUrl)
                            return
                        } else if (packedConversationSet.conversations.size > 1) {
                            Timber.e("An unexpected number of conversation threads was found in the API response in GetOlderMessagesTask: %d", packedConversationSet.conversations.size)
                        }
                    }
                } else {
                    Timber.e("Failed to check for older messages")
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to parse response in GetOlderMessagesTask")
            }
            // Every path that did not return above ends paging: an empty insert with a null URL
            // removes the sentinel and clears showLoadMoreIndicator, so scrolling up stops
            // requesting.
            insertOlderMessages(ArrayList(), null)
        }
    }

    /**
     * Fetches messages newer than since for the org or the event, checking the org first.
     */
    private inner class GetNewerMessagesTask(
            private val ctxRef: WeakReference<Context>,
            private val orgId: Long?,
            private val eventId: Long?,
            private val otherUserId: String,
            private val since: Long?
    ) : AsyncTask<Void?, Void?, NetworkResponse>() {

        override fun doInBackground(vararg voids: Void?): NetworkResponse {
            if (!ESApp.instance.isOnline) {
                return NetworkResponse(false, -999)
            }
            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            return if (orgId != null && orgId > 0) {
                ESAccountManager.getOrganizationMessageThread(ctx, orgId, otherUserId, since, null, null)
            } else if (eventId != null && eventId > 0) {
                ESAccountManager.getEventMessageThread(ctx, eventId, otherUserId, since, null, null)
            } else NetworkResponse(false)
        }

        /**
         * Unlike the older-page task, failures and unexpected thread counts are only logged and
         * leave the list unchanged; the next timer tick retries.
         */
        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            if (ctxRef.get() == null) return

            try {
                if (resp.success) {
                    val packedConversationSet = resp.data as PackedConversationSet?
                    if (packedConversationSet != null && packedConversationSet.conversations.isNotEmpty()) {
                        if (packedConversationSet.conversations.size == 1) {
                            val tmp = packedConversationSet.conversations[0]
                            insertNewerMessages(tmp.messages, tmp.discontinuity)
                        } else if (packedConversationSet.conversations.size > 1) {
                            Timber.e("An unexpected number of conversation threads was found in the API response in GetNewerMessagesTask: %d", packedConversationSet.conversations.size)
                        }
                    }
                } else {
                    Timber.e("Failed to check for newer messages")
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to parse response in GetNewerMessagesTask")
            }
        }
    }

    /**
     * Posts one pending message; the message itself carries the tenant id, the event id, the other
     * party and the client-made id used to find its row again.
     */
    private inner class SendMessageTask(
            private val ctxRef: WeakReference<Context>,
            private val msg: Message
    ) : AsyncTask<Void?, Void?, NetworkResponse>() {

        override fun doInBackground(vararg voids: Void?): NetworkResponse {
            if (!ESApp.instance.isOnline)
                return NetworkResponse(false, -999)

            val ctx = ctxRef.get() ?: return NetworkResponse(false)

            val ogId = msg.tenantId
            val evId = msg.eventId
            val otherUserId = msg.otherPartyId
            val msgGuid = msg.id
            val msgContent = msg.content

            return ESAccountManager.sendMessageToUser(ctx, ogId, evId, otherUserId, msgGuid, msgContent)
        }

        /**
         * Finds the row by message id, ignoring case; if several rows match, the last one wins.
         */
        override fun onPostExecute(resp: NetworkResponse) {
            super.onPostExecute(resp)
            val ctx = ctxRef.get() ?: return

            var ent: ConversationMessage? = null
            for (cm in messages) {
                if (cm.message != null && cm.message?.id.equals(msg.id, ignoreCase = true)) {
                    ent = cm
                }
            }

            if (ent != null) {
                if (resp.success) {
                    ent.status = ConversationMessage.Status.SUCCESSFUL
                    try {
                        // On success the server's copy replaces the local message; if data is not
                        // a Message, the local copy stays but the status is still SUCCESSFUL.
                        ent.message = resp.data as Message
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to retrieve API copy of sent message")
                    }
                } else {
                    ent.status = ConversationMessage.Status.FAILED
                }
                updateAdapter()

                if (!userId.isNullOrBlank() && ESApp.instance.isTabletMode) {
                    val frag = fragmentManager?.findFragmentByTag("ConversationsFragment") as EventConversationsFragment?
                    frag?.removeTemporaryConversationForUserId(userId)
                }

                // The broadcast is sent only when the row was found, and it carries the message's
                // scope.
                ESApp.instance.sendUpdateBroadcast("RD_Palermo_Messages", msg.tenantId, msg.eventId, true)
            }

            // The error toast is shown even when the row is gone: 400 maps to the
            // disabled-messaging text, 401 to an invalid session, and anything else to a generic
            // failure.
            if (!resp.success) {
                Timber.e("SendMessageTask failed: %d", resp.statusCode)

                when (resp.statusCode) {
                    400 -> ctx.toast(R.string.ErrorUserHasDisabledMessaging)
                    401 -> ctx.toast(R.string.ErrorInvalidSession)
                    else -> ctx.toast(R.string.ErrorFailedToSendMessage)
                }
            }
        }
    }

    /**
     * Orders by timestamp ascending with null timestamps first, so timestamps null, 7, 3 sort to
     * null, 3, 7; null messages themselves are not accepted.
     */
    private inner class MessagesComparator : Comparator<Message?> {
        override fun compare(a: Message?, b: Message?): Int {
            if (a!!.timestamp == null && b!!.timestamp == null)
                return 0
            if (a.timestamp == null)
                return -1
            return if (b!!.timestamp == null) 1 else a.timestamp!!.compareTo(b.timestamp!!)
        }
    }

    companion object {
        /**
         * Argument keys read in onCreate; the org id is stored under "TenantID".
         */
        private const val KEY_USER_ID = "UserID"
        private const val KEY_EVENT_ID = "EventID"
        private const val KEY_ORG_ID = "TenantID"
    }
}
