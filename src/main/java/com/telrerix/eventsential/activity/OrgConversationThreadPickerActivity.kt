/*
 * Shows one person's conversation threads within an organization and opens the one the user taps.
 * onCreate checks the "UserID" and "ContextTenantID" extras and puts the person's name in the
 * title. onResume rebuilds the threads from the local database through loadThreads, and
 * buildThread turns each message group into a row. There is one row for the organization's
 * messages that have no event, and one for each active social event that has messages. The threads
 * list is the adapter's backing list, so it is refilled in place and the inner adapter reads
 * personName from the activity.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.ActivityOrgConversationThreadPickerBinding
import com.telrerix.eventsential.databinding.ListitemOrgConversationThreadPickerBinding
import com.telrerix.eventsential.greendao.Message
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.model.OrgConversationThread
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast

import java.util.Date

/**
 * Lists the conversation threads with one person ("UserID") in the organization ("ContextTenantID")
 * and in its social events; the chosen thread opens in ConversationDetailActivity.
 */
class OrgConversationThreadPickerActivity : BaseActivity() {
    private lateinit var binding: ActivityOrgConversationThreadPickerBinding
    private var userId: String? = null
    private var orgId: Long = 0
    private var personName: String? = null
    /**
     * Refilled in place by loadThreads, because the ArrayAdapter keeps this same list and would
     * not see a replaced one.
     */
    private val threads = ArrayList<OrgConversationThread>()
    private var adapter: ThreadAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOrgConversationThreadPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (contextInvalid) {
            finish()
            return
        }
        userId = intent.getStringExtra("UserID")
        orgId = intent.getLongExtra("ContextTenantID", 0L)
        // getLongExtra returns the default 0 when the extra is absent, so 0 means no organization
        // was given.
        if (userId.isNullOrBlank() || orgId == 0L) {
            toast(R.string.ErrorUnableToLoadConversation)
            finish()
            return
        }

        // The other person's name, from the profile behind their conversation in this organization.
        val profile = ESAccountManager.getConversationsForOrg(orgId)
                .firstOrNull { it.otherUserProfile?.userId == userId }
                ?.otherUserProfile
        // An event profile takes precedence over an organization profile; with no matching
        // conversation, the name and therefore the title stay null.
        personName = if (profile?.eventProfile != null) {
            "${profile.eventProfile.profile.givenName} ${profile.eventProfile.profile.familyName}"
        } else if (profile?.orgProfile != null) {
            "${profile.orgProfile.givenName} ${profile.orgProfile.familyName}"
        } else null

        val actionBar = setUpActionBar(binding.toolbar.toolbar, brandingColor, false)
        actionBar?.title = personName

        // Positions map straight onto threads, which holds the rows in the order shown; getOrNull
        // ignores a position past the end.
        binding.listView.setOnItemClickListener { _, _, position, _ ->
            threads.getOrNull(position)?.let { openThread(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        if (contextInvalid) {
            finish()
            return
        }
        // Unread counts change once a thread has been read.
        loadThreads()
    }

    private fun loadThreads() {
        // If the tenant row is missing, this returns before clearing the list, so the previous
        // rows and the loading state remain.
        val org = ESApp.instance.daoSession.tenantDao.load(orgId) ?: return
        val messageDao = ESApp.instance.daoSession.messageDao
        threads.clear()

        // The organization's own thread: messages with no event.
        val orgMessages = messageDao.queryBuilder().where(
                MessageDao.Properties.OtherPartyId.eq(userId),
                MessageDao.Properties.TenantId.eq(orgId),
                MessageDao.Properties.EventId.isNull).list()
        buildThread(null, org.name, org.logoUrl, org.brandingColor, orgMessages)?.let { threads.add(it) }

        // One thread per active social event of the organization (the events OrgConversationsFragment
        // looked in before opening this screen).
        val events = ESApp.instance.daoSession.eventDao.queryBuilder().where(
                EventDao.Properties.TenantId.eq(orgId),
                EventDao.Properties.IsActive.eq(true),
                EventDao.Properties.HasSocial.eq(true)).list()
        // Event threads filter only by event id and person, not by tenant id as the organization
        // thread does.
        for (e in events) {
            val messages = messageDao.queryBuilder().where(
                    MessageDao.Properties.OtherPartyId.eq(userId),
                    MessageDao.Properties.EventId.eq(e.id)).list()
            buildThread(e.id, e.name, e.logoUrl, e.brandingColor, messages)?.let { threads.add(it) }
        }
        // Newest first; a thread whose latest message has no date gets Date(0) from buildThread
        // and sorts last.
        threads.sortByDescending { it.latestMessageDate }

        binding.loading.hide()
        binding.listView.show()
        // The first load creates the adapter; later resumes only notify it, because the list
        // instance is shared.
        if (adapter == null) {
            adapter = ThreadAdapter(this, threads)
            binding.listView.adapter = adapter
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * A thread row from its messages, or null when there are none.
     */
    private fun buildThread(threadId: Long?, name: String?, logoUrl: String?, color: Int?, messages: List<Message>): OrgConversationThread? {
        // A message without sentOn counts as time 0, so it is latest only if no message has a
        // date; an empty list gives null and no row. Unread counts every message whose isRead is
        // not true, so with one read and two null messages the count is 2.
        val latest = messages.maxByOrNull { it.sentOn?.time ?: 0L } ?: return null
        return OrgConversationThread(threadId,
                name ?: "",
                logoUrl ?: "",
                color ?: brandingColor,
                latest.content ?: "",
                latest.sentOn ?: Date(0),
                latest.isOutgoing == true,
                messages.count { it.isRead != true }.toLong())
    }

    private fun openThread(thread: OrgConversationThread) {
        val intent = Intent(this, ConversationDetailActivity::class.java)
        intent.putExtra("UserID", userId)
        // A null threadId marks the organization thread, which opens by "TenantID"; event threads
        // open by "EventID".
        if (thread.threadId != null) {
            intent.putExtra("EventID", thread.threadId!!)
        } else {
            intent.putExtra("TenantID", orgId)
        }
        startActivity(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class ThreadAdapter(private val ctx: Context, items: List<OrgConversationThread>)
        : ArrayAdapter<OrgConversationThread>(ctx, R.layout.listitem_org_conversation_thread_picker, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = if (convertView == null) {
                // The binding is kept in the row's tag so a recycled convertView reuses it without
                // inflating again.
                ListitemOrgConversationThreadPickerBinding.inflate(LayoutInflater.from(ctx), parent, false).also { it.root.tag = it }
            } else {
                convertView.tag as ListitemOrgConversationThreadPickerBinding
            }
            val thread = getItem(position) ?: return row.root
            row.title.text = thread.threadName
            row.personName.showText(personName)
            row.message.showText(thread.latestMessageContent)
            val now = Date().time
            // Keep the time strictly in the past.
            val time = minOf(thread.latestMessageDate.time, now - 1)
            row.timestamp.showText(DateUtils.getRelativeTimeSpanString(time, now,
                    DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_ABBREV_RELATIVE))
            if (thread.unreadMessageCount > 0) {
                row.badge.text = thread.unreadMessageCount.toString()
                row.badgeContainer.show()
            } else {
                row.badgeContainer.hide()
            }
            // A blank logo URL is passed as null.
            row.avatar.root.setAvatar(thread.logoUrl.ifBlank { null }, thread.threadName, null, thread.brandingColor)
            return row.root
        }
    }
}
