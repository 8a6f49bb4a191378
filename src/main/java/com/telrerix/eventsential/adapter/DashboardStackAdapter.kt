/*
 * Drives an endlessly repeating RecyclerView of dashboard cards for one event, where each
 * DashboardItem's itemType picks one of six card holders or a blank one. getItemCount reports
 * Int.MAX_VALUE whenever the list is non-empty, and every position is folded back into the list
 * with a modulo, so the same items cycle for as long as the user scrolls. Each holder's bindResult
 * gathers its data from the item's JSON, from greenDAO tables or from the Twitter Kit, fills its
 * views, and stores ids or content as view tags. The holders' click listeners read those tags back
 * at tap time to start detail activities. The branding colors, the date formatters set to the
 * event's timezone, the tinted disclosure arrow and the user's roles are computed once at
 * construction and shared by every holder.
 */
package com.telrerix.eventsential.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccessDeniedActivity
import com.telrerix.eventsential.activity.AppointmentDetailActivity
import com.telrerix.eventsential.activity.ConversationDetailActivity
import com.telrerix.eventsential.activity.EventConversationsActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.LeaderboardActivity
import com.telrerix.eventsential.activity.PromotedPostDetailActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.TimelinePostDetailActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.DashboardItem
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.SearchTimeline
import com.twitter.sdk.android.tweetui.TimelineResult
import com.twitter.sdk.android.tweetui.TweetView
import com.twitter.sdk.android.tweetui.UserTimeline

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.Locale

import org.json.JSONObject

import timber.log.Timber

/**
 * items is held by reference, so addItem and clear change the very list the caller passed in. ctx
 * supplies resources and also starts every detail activity the cards open.
 */
class DashboardStackAdapter(
    val ctx: Context,
    val event: Event,
    val items: ArrayList<DashboardItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Values of DashboardItem.itemType. getItemViewType returns them unchanged and
     * onCreateViewHolder maps each to its card layout; any other value, including a null type read
     * as 0, gets the blank layout.
     */
    private val TYPE_PROMOTED_POST = 1
    private val TYPE_AGENDA = 2
    private val TYPE_CONVERSATIONS = 3
    private val TYPE_LATEST_TWEET = 4
    private val TYPE_LATEST_TIMELINE_POST = 5
    private val TYPE_HIGHLIGHTS = 6

    private val inflater = LayoutInflater.from(ctx)
    /**
     * The event's color, used to tint icons, spinners, arrows and relative-time text across all
     * cards.
     */
    private var brandingColor = event.brandingColor
    /**
     * A lighter variant made by Tools.blendColor with white at weight 0.2, used only to tint the
     * background behind each card title.
     */
    private var lightBrandingColor = Tools.blendColor(brandingColor, Color.WHITE, 0.2f)
    /**
     * One drawable instance shared by every highlights row that shows an arrow. It is tinted once
     * in init, so changing its filter anywhere would recolor all those rows at once.
     */
    private var disclosureArrow = AppCompatResources.getDrawable(ctx, R.drawable.ic_disclosure)
    /**
     * Read once per adapter. The highlights card checks restricted sessions and exhibitors against
     * this set, so a change in roles only shows up in a newly created adapter.
     */
    private var userRoles: HashSet<String> = Tools.getUserRoles(event.id)
    private val dfDate = DateFormat.getDateInstance(DateFormat.SHORT)
    private val dfTime = DateFormat.getTimeInstance(DateFormat.SHORT)
    /**
     * The pattern E gives the short day-of-week name in the device's default locale, for example a
     * three-letter weekday abbreviation in English.
     */
    private val dfDayOfWeek = SimpleDateFormat("E", Locale.getDefault())
    /**
     * A fixed 360 dp converted to pixels. It is passed to withMaxSize as the size limit for
     * promoted images and timeline photos.
     */
    private val screenWidth = Tools.convertDipsIntoPx(ctx, 360)

    init {
        disclosureArrow?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        // All three formatters share the event's display timezone, so session and appointment
        // times read in event-local time whatever zone the device is in. Tools.getTimeZoneLabel
        // later labels those times from dfTime's zone.
        val eventDisplayTimezone = Tools.getEventDisplayTimezone(ctx, event)
        dfDate.timeZone = eventDisplayTimezone
        dfTime.timeZone = eventDisplayTimezone
        dfDayOfWeek.timeZone = eventDisplayTimezone
    }

    /**
     * Each view type gets a fresh holder with its own card layout. RecyclerView reuses a holder
     * only for items of the same type, so bindResult runs again on holders that already show
     * another item of that type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_PROMOTED_POST -> PromotedPostHolder(inflater.inflate(R.layout.dashboard_card_promoted, parent, false))
            TYPE_AGENDA -> AgendaHolder(inflater.inflate(R.layout.dashboard_card_agenda, parent, false))
            TYPE_CONVERSATIONS -> ConversationsHolder(inflater.inflate(R.layout.dashboard_card_conversations, parent, false))
            TYPE_LATEST_TWEET -> LatestTweetHolder(inflater.inflate(R.layout.dashboard_card_tweet, parent, false))
            TYPE_LATEST_TIMELINE_POST -> TimelinePostHolder(inflater.inflate(R.layout.dashboard_card_timeline_post, parent, false))
            TYPE_HIGHLIGHTS -> HighlightsHolder(inflater.inflate(R.layout.dashboard_card_highlights, parent, false))
            else -> EmptyHolder(inflater.inflate(R.layout.blank, parent, false))
        }
    }

    /**
     * The type is resolved again from the position. The is-checks only guard against a holder of
     * an unexpected class, and a mismatch skips binding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        // Folds the huge virtual position back into the list: with 3 items, position 7 binds
        // items[1]. items is not empty here, because getItemCount returns 0 for an empty list and
        // then no positions exist.
        val i = position % items.size
        when (viewType) {
            TYPE_PROMOTED_POST -> {
                if (holder is PromotedPostHolder) {
                    holder.bindResult(items[i])
                }
            }
            TYPE_AGENDA -> {
                if (holder is AgendaHolder) {
                    holder.bindResult(items[i])
                }
            }
            TYPE_CONVERSATIONS -> {
                if (holder is ConversationsHolder) {
                    holder.bindResult(items[i])
                }
            }
            TYPE_LATEST_TWEET -> {
                if (holder is LatestTweetHolder) {
                    holder.bindResult(items[i])
                }
            }
            TYPE_LATEST_TIMELINE_POST -> {
                if (holder is TimelinePostHolder) {
                    holder.bindResult(items[i])
                }
            }
            TYPE_HIGHLIGHTS -> {
                if (holder is HighlightsHolder) {
                    holder.bindResult(items[i])
                }
            }
            else -> {
                if (holder is EmptyHolder) {
                    holder.bindResult(items[i])
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val i = position % items.size
        // A null itemType becomes 0, which no card uses, so such items fall through to
        // EmptyHolder.
        return items[i].itemType ?: 0
    }

    override fun getItemId(position: Int): Long {
        val i = position % items.size
        // Derived from the wrapped item's hashCode, so positions that map to the same item report
        // the same id; with 3 items, positions 1 and 4 do.
        return items[i].hashCode().toLong()
    }

    /**
     * With an index, the item is inserted there and later items shift right, so index 0 puts it
     * first; ArrayList.add throws IndexOutOfBoundsException for an index above the current size.
     * notifyDataSetChanged is needed because every virtual position may now map to a different
     * item.
     */
    fun addItem(item: DashboardItem, index: Int? = null) {
        if (index != null) {
            items.add(index, item)
        } else {
            items.add(item)
        }
        notifyDataSetChanged()
    }

    /**
     * After this getItemCount drops to 0, which keeps the modulo lookups from ever dividing by a
     * zero list size.
     */
    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // Int.MAX_VALUE positions let the list scroll almost without end while the modulo repeats
        // the items. An empty list has to report 0 because every position lookup divides by
        // items.size.
        return if (items.isEmpty()) 0 else Int.MAX_VALUE
    }

    /**
     * Shows the first promoted post from the item's JSON as either an image or a blurb, and routes
     * taps either to a web page or to a text detail screen.
     */
    inner class PromotedPostHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val cardView: RelativeLayout = itemView.findViewById(R.id.card)
        private val label: TextView = itemView.findViewById(R.id.cardTitle)
        private val text: TextView = itemView.findViewById(R.id.textContent)
        private val image: ImageView = itemView.findViewById(R.id.imageContent)

        private var item: DashboardItem? = null

        fun bindResult(item: DashboardItem) {
            this@PromotedPostHolder.item = item

            val json: JSONObject
            try {
                // contentJson has to parse as a JSON object. On failure the bind logs, removes the
                // click listener so a reused card cannot open an earlier post, and returns.
                json = JSONObject(item.contentJson)
            } catch (e: Exception) {
                Timber.e("Failed to inflate dashboard item: could not parse JSON content: ${item.contentJson}")
                cardView.setOnClickListener(null)
                return
            }

            //if there is a promoted post, get its data
            //if not, just bind the card itself, sans content
            var name: String? = null
            var blurb: String? = null
            var content: String? = null
            var url: String? = null
            var iconUrl: String? = null

            // Only posts[0] is used. A missing or empty array, or a first entry that is not an
            // object, leaves all five values null, so the card shows the default title and has no
            // tap action.
            val posts = json.optJSONArray("posts")
            if (posts != null && posts.length() > 0) {
                val post = posts.optJSONObject(0)
                if (post != null) {
                    name = Tools.optString(post, "title")
                    blurb = Tools.optString(post, "blurb")
                    content = Tools.optString(post, "content")
                    url = Tools.optString(post, "url")
                    // adURL supplies the card image, while title, blurb, content and url feed the
                    // label, text and click target.
                    iconUrl = Tools.optString(post, "adURL")
                }
            }

            // A blank or missing title falls back to the generic promoted-post title from
            // resources.
            if (!name.isNullOrBlank()) {
                label.text = name
            } else {
                label.text = ctx.getString(R.string.DashboardCardTitlePromotedPost)
            }

            // The text null is also rejected as a URL. With an image URL the image replaces the
            // blurb; the blurb appears only when there is no usable image URL and the blurb itself
            // is not blank.
            if (!iconUrl.isNullOrBlank() && iconUrl != "null") {
                val picasso = PicassoHttp.getInstance(ctx)
                // Picasso loads asynchronously into the image view; withMaxSize(screenWidth) is
                // applied to the URL before the request is made.
                picasso
                    ?.load(iconUrl.withMaxSize(screenWidth))
                    ?.into(image)

                image.show()
                text.hide()

            } else {
                if (!blurb.isNullOrBlank()) {
                    text.text = blurb
                    text.show()
                    image.hide()
                }
            }

            // A url takes precedence over content, so a post with both opens the web view. The
            // values are stored as view tags rather than captured, and the listener reads them
            // back at tap time.
            if (!url.isNullOrBlank()) {
                cardView.setTag(R.id.url, url)
                cardView.setTag(R.id.name, name)
                cardView.setOnClickListener { view ->
                    try {
                        val url = view.getTag(R.id.url) as String
                        // A null name tag, as when the post had no title, falls back to the
                        // default promoted-post title for the opened screen.
                        val name = view.getTag(R.id.name) as? String ?: ctx.getString(R.string.DashboardCardTitlePromotedPost)
                        val intent = Intent(ctx, WebViewActivity::class.java)
                        // WebViewActivity is told to load a URL and is given the post title for
                        // its header.
                        intent.putExtra("ContentType", "URL")
                        intent.putExtra("URL", url)
                        intent.putExtra("Title", name)
                        ctx.startActivity(intent)
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to open promoted post link")
                    }
                }
            } else if (!content.isNullOrBlank()) {
                // Only posts without a url but with content reach this branch; tapping opens the
                // promoted-post detail screen for that text.
                cardView.setTag(R.id.content, content)
                cardView.setTag(R.id.name, name)
                cardView.setOnClickListener { view ->
                    try {
                        val textBlob = view.getTag(R.id.content) as String
                        val name = view.getTag(R.id.name) as? String ?: ctx.getString(R.string.DashboardCardTitlePromotedPost)
                        val intent = Intent(ctx, PromotedPostDetailActivity::class.java)
                        // The text blob is handed over through ContentStash instead of an intent
                        // extra, so it has to be stashed before startActivity runs.
                        ContentStash.setActiveTextBlob(textBlob)
                        intent.putExtra("Title", name)
                        intent.putExtra("EventID", event.id)
                        intent.putExtra("ContextEventID", event.id)
                        ctx.startActivity(intent)
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to open promoted post detail")
                    }
                }
            } else {
                // With neither link nor content the card has no tap action, which also removes a
                // listener left on this reused holder by an earlier item.
                cardView.setOnClickListener(null)
            }
        }

    }

    /**
     * Shows the session or appointment attached to the item, with its time range and how soon it
     * starts, or a message when the item carries neither.
     */
    inner class AgendaHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val cardTitle: TextView = itemView.findViewById(R.id.cardTitle)

        private val messageContainer: RelativeLayout = itemView.findViewById(R.id.messageContainer)
        private val message: TextView = itemView.findViewById(R.id.message)
        private val messageDisclosure: ImageView = itemView.findViewById(R.id.messageDisclosure)

        private val agendaContainer: RelativeLayout = itemView.findViewById(R.id.agendaContainer)
        private val title: TextView = itemView.findViewById(R.id.agendaTitle)
        private val subtitle: TextView = itemView.findViewById(R.id.agendaSubtitle)
        private val relativeTime: TextView = itemView.findViewById(R.id.agendaRelativeTime)
        private val disclosure: ImageView = itemView.findViewById(R.id.agendaDisclosure)

        private var item: DashboardItem? = null

        fun bindResult(item: DashboardItem) {
            this@AgendaHolder.item = item

            // The title background is tinted with the lighter branding color; every card holder
            // repeats this on each bind.
            cardTitle.background.setColorFilter(lightBrandingColor, PorterDuff.Mode.SRC_ATOP)
            cardTitle.setOnClickListener { view ->
            }

            // Taken once so the session and appointment branches compare against the same instant.
            val now = Date()

            // if this card is populated by an appointment or session,
            // show its title/time data
            // but if not (because the event hasn't started),
            // then show some friendly text
            if (item.session == null && item.appointment == null) {
                this.agendaContainer.hide()
                // contentJson doubles as a marker here. Exactly past_only shows the finished
                // message with no arrow; anything else shows the empty-agenda message, whose tap
                // switches the main activity to the schedule screen.
                if (item.contentJson == "past_only") {
                    messageContainer.show()
                    messageDisclosure.hide()
                    message.showText(ctx.getString(R.string.DashboardCardAgendaFinished))
                } else {
                    messageContainer.show()
                    messageDisclosure.show()
                    messageDisclosure.setColorFilter(brandingColor)
                    message.showText(ctx.getString(R.string.DashboardCardAgendaEmpty))
                    messageContainer.setOnClickListener{
                        // When ctx is not an EventMainActivity the cast gives null and the tap
                        // does nothing.
                        val mainActivity = ctx as? EventMainActivity
                        mainActivity?.selectItem("screen://schedule")
                    }
                }
                return
            }

            // From here on the card shows an actual agenda entry, so the message row is hidden and
            // the entry row shown.
            messageContainer.hide()
            agendaContainer.show()

            // for the agenda, we will have to assemble the primary text,
            // subtitle text, and relative time text ourselves:

            val session = item.session
            val appt = item.appointment

            val primaryText: String
            val subtitleText: String
            val relativeTimeText: String

            // A session wins when the item carries both a session and an appointment.
            if (session != null) {
                primaryText = session.name.trim()
                // Builds weekday, short date, start and end time joined by an en dash, and the
                // zone label, then appends a comma and the location when the location is set and
                // is not the text null.
                subtitleText =
                    "${dfDayOfWeek.format(session.startTime)} ${dfDate.format(session.startTime)}, " +
                    "${dfTime.format(session.startTime)} &ndash; ${dfTime.format(session.endTime)} " +
                    "${Tools.getTimeZoneLabel(dfTime.timeZone, session.startTime)}" +
                    (if (!session.location.isNullOrBlank() && session.location != "null") { ", ${session.location}" } else { "" })
                // Anything whose start is already past reads as happening now, whatever its end
                // time. Otherwise DateUtils renders the gap at one-minute resolution; a start 90
                // minutes ahead gives an hour-level phrase such as in 1 hour.
                relativeTimeText =
                    if (session.startTime.before(now)) {
                        ctx.getString(R.string.DashboardCardAgendaHappeningNow)
                    } else {
                        val ms2 = 1000L * 60
                        val relative = DateUtils.getRelativeTimeSpanString(session.startTime.time, now.time, ms2)
                        relative.toString()
                    }
                // Exactly one id tag is set and the other is cleared, so a reused holder never
                // keeps an id from its previous item.
                this.agendaContainer.setTag(R.id.sessionId, session.id)
                this.agendaContainer.setTag(R.id.appointmentId, null)
            } else if (appt != null) {
                // Appointments follow the same layout and timing rules as sessions, with the id
                // stored under its own tag.
                primaryText = appt.name.trim()
                subtitleText =
                    "${dfDayOfWeek.format(appt.startTime)} ${dfDate.format(appt.startTime)}, " +
                    "${dfTime.format(appt.startTime)} &ndash; ${dfTime.format(appt.endTime)} " +
                    "${Tools.getTimeZoneLabel(dfTime.timeZone, appt.startTime)}" +
                    (if (!appt.location.isNullOrBlank() && appt.location != "null") { ", ${appt.location}" } else { "" })
                relativeTimeText =
                    if (appt.startTime.before(now)) {
                        ctx.getString(R.string.DashboardCardAgendaHappeningNow)
                    } else {
                        val ms2 = 1000L * 60
                        val relative = DateUtils.getRelativeTimeSpanString(appt.startTime.time, now.time, ms2)
                        relative.toString()
                    }
                this.agendaContainer.setTag(R.id.appointmentId, appt.id)
                this.agendaContainer.setTag(R.id.sessionId, null)
            } else {
                Timber.e("Agenda item was neither a session nor an appointment!")
                return
            }

            title.text = primaryText
            // The subtitle contains the &ndash; entity, so it has to go through Tools.fromHtml to
            // show as a dash.
            subtitle.text = Tools.fromHtml(subtitleText)
            relativeTime.text = relativeTimeText

            // apply the event's branding color
            relativeTime.setTextColor(brandingColor)
            disclosure.setColorFilter(brandingColor)

            // The listener reads the tags back at tap time. A session tagged as locked opens
            // AccessDeniedActivity with the name and instructions tags instead of the session
            // detail; with no locked tag present the flag defaults to false.
            this.agendaContainer.setOnClickListener { view ->
                try {
                    val sessionId = view.getTag(R.id.sessionId) as? Long
                    val appointmentId = view.getTag(R.id.appointmentId) as? Long
                    val locked = view.getTag(R.id.locked) as? Boolean ?: false
                    if (sessionId != null) {
                        if (locked) {
                            val name = view.getTag(R.id.name) as? String ?: ""
                            val instructions = view.getTag(R.id.instructions) as? String
                            // The instructions tag may be null, in which case the Subtitle extra
                            // carries null.
                            val intent = Intent(ctx, AccessDeniedActivity::class.java)
                            intent.putExtra("Title", name)
                            intent.putExtra("Subtitle", instructions)
                            ctx.startActivity(intent)
                        } else {
                            val intent = Intent(ctx, SessionDetailActivity::class.java)
                            intent.putExtra("SessionID", sessionId)
                            intent.putExtra("ContextEventID", event.id)
                            ctx.startActivity(intent)
                        }
                    } else if (appointmentId != null) {
                        // Appointments have no locked check and always open their detail screen.
                        val intent = Intent(ctx, AppointmentDetailActivity::class.java)
                        intent.putExtra("AppointmentID", appointmentId)
                        intent.putExtra("ContextEventID", event.id)
                        ctx.startActivity(intent)
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Failed to open agenda item detail")
                }
            }

        }

    }

    /**
     * Shows the newest incoming message of the event with its sender and unread badge, and below
     * it overall conversation counts whose row opens the conversations list.
     */
    inner class ConversationsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val cardTitle: TextView = itemView.findViewById(R.id.cardTitle)

        private val lastMessageContainer: RelativeLayout = itemView.findViewById(R.id.lastMessageContainer)
        private val avatar: AvatarLayout = itemView.findViewById(R.id.avatar)
        private val messageBadge: TextView = itemView.findViewById(R.id.messageBadge)
        private val timestamp: TextView = itemView.findViewById(R.id.timestamp)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val message: TextView = itemView.findViewById(R.id.message)
        private val divider: View = itemView.findViewById(R.id.divider)

        private val conversationsContainer: RelativeLayout = itemView.findViewById(R.id.conversationsContainer)
        private val conversationsIcon: ImageView = itemView.findViewById(R.id.conversationsIcon)
        private val conversationsBadge: TextView = itemView.findViewById(R.id.conversationsBadge)
        private val conversationsTotal: TextView = itemView.findViewById(R.id.conversationsTotal)
        private val conversationsUnread: TextView = itemView.findViewById(R.id.conversationsUnread)

        private var item: DashboardItem? = null

        fun bindResult(item: DashboardItem) {
            this@ConversationsHolder.item = item

            cardTitle.background.setColorFilter(lightBrandingColor, PorterDuff.Mode.SRC_ATOP)
            cardTitle.setOnClickListener { view ->
            }

            // show the most recent message from folks besides the user
            // that isn't associated with a muted conversation
            val message = ESApp.getInstance().daoSession.messageDao.queryBuilder()
                .where(
                    MessageDao.Properties.EventId.eq(event.id),
                    MessageDao.Properties.IsOutgoing.eq(false),
                    MessageDao.Properties.OtherPartyId.notIn(ESAccountManager.getMutedUsersList())
                )
                .orderDesc(MessageDao.Properties.SentOn)
                .limit(1)
                .unique()

            // The query above keeps one incoming, unmuted message of this event, the newest by
            // SentOn. With none, both the preview row and its divider are hidden and only the
            // counts remain.
            if (message != null) {
                lastMessageContainer.show()
                divider.show()
                var senderProfile: EventUserProfile? = null
                // The lookup can throw when the sender matches more than one profile; that is
                // logged and the row falls back to the no-profile branch below.
                try {
                    senderProfile = Tools.locateEventUserProfile(ESApp.getInstance().daoSession, event.id, message.otherPartyId)
                } catch (e: Exception) {
                    Timber.e("Sender social profile was not unique")
                }
                if (senderProfile != null) {
                    avatar.show()
                    avatar.setAvatar(
                        senderProfile.profile.pictureUrl,
                        senderProfile.profile.givenName,
                        senderProfile.profile.familyName,
                        brandingColor,
                        ESAccountManager.isFavoriteEmailHash(senderProfile.profile.emailHash)
                    )
                    // The display name is the given name and family name joined by one space.
                    name.text = "${senderProfile.profile.givenName} ${senderProfile.profile.familyName}"
                    this.message.text = message.content

                    // update the count of messages that the user hasn't read
                    val qb = ESApp.getInstance().daoSession.messageDao.queryBuilder()
                    // Unread means incoming from this sender with IsRead false or null, so
                    // messages never marked either way count too. For example, three such rows
                    // give a badge of 3, while zero hides the badge.
                    qb.where(
                        MessageDao.Properties.EventId.eq(event.id),
                        MessageDao.Properties.IsOutgoing.eq(false),
                        MessageDao.Properties.OtherPartyId.eq(senderProfile.profile.id),
                        qb.or(MessageDao.Properties.IsRead.isNull(), MessageDao.Properties.IsRead.eq(false))
                    )
                    val unreadCount = qb.count()
                    if (unreadCount > 0L) {
                        messageBadge.text = unreadCount.toString()
                        messageBadge.show()
                    } else {
                        messageBadge.hide()
                    }

                    // Second resolution with abbreviated units; FORMAT_NUMERIC_DATE makes older
                    // messages show a numeric date instead of words.
                    val timestampText = DateUtils.getRelativeTimeSpanString(message.sentOn.time, Date().time, DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_NUMERIC_DATE)
                    timestamp.text = timestampText

                    // The sender's profile id is stored as a tag, cast back to String on tap and
                    // passed on as UserID.
                    lastMessageContainer.setTag(R.id.userId, senderProfile.profile.id)
                    lastMessageContainer.setOnClickListener { view ->
                        try {
                            val otherPartyId = view.getTag(R.id.userId) as String
                            val intent = Intent(ctx, ConversationDetailActivity::class.java)
                            intent.putExtra("UserID", otherPartyId)
                            intent.putExtra("EventID", event.id)
                            intent.putExtra("ContextEventID", event.id)
                            ctx.startActivity(intent)
                        } catch (e: Exception) {
                            Timber.e(e, "Failed to open conversation item detail")
                        }
                    }

                } else {
                    // Without a profile the avatar keeps its space but is invisible, and the row
                    // no longer opens a conversation.
                    avatar.makeInvisible()
                    lastMessageContainer.setOnClickListener(null)
                }
            } else {
                lastMessageContainer.hide()
                divider.hide()
            }

            // send the user to a list of conversations
            val conversations = ESAccountManager.getConversationsForEvent(event.id)

            // This counts conversations, not messages. For example, three conversations with 2, 0
            // and 5 unread messages give a total of 3, two unread conversations and a badge of 7.
            val totalMsgCount = conversations.size
            var unreadConversationCount = 0
            var unreadMessageCount = 0
            for (convo in conversations) {
                if (convo.unreadMessageCount > 0) {
                    unreadMessageCount += convo.unreadMessageCount
                    unreadConversationCount++
                }
            }

            conversationsIcon.setColorFilter(brandingColor)

            // The [n] placeholder in these string resources is replaced as plain text rather than
            // through format arguments.
            var countText = ctx.getString(R.string.DirectoryConversationsTotal)
            countText = countText.replace("[n]", totalMsgCount.toString())
            conversationsTotal.text = countText

            countText = ctx.getString(R.string.DirectoryConversationsUnread)
            countText = countText.replace("[n]", unreadConversationCount.toString())
            conversationsUnread.text = countText

            // The badge sums unread messages across all conversations and is hidden when there are
            // none.
            if (unreadMessageCount > 0) {
                conversationsBadge.text = unreadMessageCount.toString()
                conversationsBadge.show()
            } else {
                conversationsBadge.hide()
            }

            // The counts row always opens the event's conversation list, whether or not any
            // conversations exist.
            conversationsContainer.setOnClickListener { view ->
                try {
                    val intent = Intent(ctx, EventConversationsActivity::class.java)
                    intent.putExtra("EventID", event.id)
                    intent.putExtra("ContextEventID", event.id)
                    ctx.startActivity(intent)
                } catch (e: Exception) {
                    Timber.e(e, "Failed to open conversations list")
                }
            }

        }

    }

    /**
     * Fetches the newest tweet for the event's configured search or user timeline and shows it in
     * a TweetView, hiding the whole card when nothing can be loaded.
     */
    inner class LatestTweetHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val container: LinearLayout = itemView.findViewById(R.id.container)
        val tweetStub: FrameLayout = itemView.findViewById(R.id.tweetStub)
        private val cardTitle: TextView = itemView.findViewById(R.id.cardTitle)
        val loading: ProgressBar = itemView.findViewById(R.id.loading)

        private var item: DashboardItem? = null

        fun bindResult(newItem: DashboardItem) {
            item = newItem

            cardTitle.background.setColorFilter(lightBrandingColor, PorterDuff.Mode.SRC_ATOP)
            cardTitle.setOnClickListener { view ->
            }

            // The progress spinner is tinted with the branding color. Card and spinner are shown
            // first and stay visible until a callback arrives.
            val ind = loading.indeterminateDrawable
            ind.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            container.show()
            loading.show()

            try {
                // The timeline type is compared ignoring case, so Search or SEARCH also select the
                // search timeline, and the keyword is used as the query.
                if (!event.twitterTimelineType.isNullOrBlank() && event.twitterTimelineType.equals("search", true)) {
                    val searchTimeline = SearchTimeline.Builder()
                        .query(event.twitterTimelineKeyword)
                        .build()
                    // The request runs asynchronously and success keeps only the first item. The
                    // stub is emptied before adding, so rebinding this holder does not stack
                    // several tweet views.
                    searchTimeline.next(null, object : Callback<TimelineResult<Tweet>>() {
                        override fun success(result: Result<TimelineResult<Tweet>>) {
                            loading.hide()
                            val tweet = result.data.items.firstOrNull()
                            if (tweet != null) {
                                tweetStub.removeAllViews()
                                tweetStub.addView(TweetView(ctx, tweet))
                            } else {
                                container.hide()
                            }
                        }

                        // A failed request logs and hides the whole card rather than leaving the
                        // spinner running.
                        override fun failure(exception: TwitterException) {
                            Timber.e(exception, "Unable to load latest tweet")
                            container.hide()
                        }
                    })
                } else if (!event.twitterTimelineType.isNullOrBlank() && event.twitterTimelineType.equals("user", true)) {
                    if (event.twitterTimelineKeyword.isNullOrBlank()) {
                        container.hide()
                    }
                    val userTimeline = UserTimeline.Builder()
                        .screenName(event.twitterTimelineKeyword.replace("@", ""))
                        .includeReplies(event.twitterTimelineIncludeReplies ?: true)
                        .includeRetweets(event.twitterTimelineIncludeRetweets ?: true)
                        .build()
                    userTimeline.next(1L, object : Callback<TimelineResult<Tweet>>() {
                        override fun success(result: Result<TimelineResult<Tweet>>) {
                            loading.hide()
                            val tweet = result.data.items.firstOrNull()
                            if (tweet != null) {
                                tweetStub.removeAllViews()
                                tweetStub.addView(TweetView(ctx, tweet))
                            } else {
                                container.hide()
                            }
                        }

                        override fun failure(exception: TwitterException) {
                            Timber.e(exception, "Unable to load latest tweet")
                            container.hide()
                        }
                    })
                }
            } catch (e: Exception) {
                Timber.e(e, "Unable to load latest tweet")
                container.hide()
            }
        }
    }

    /**
     * Shows one timeline post embedded in the item's JSON, with author, relative time, text and an
     * optional photo, and opens the post detail after making sure the post is stored locally.
     */
    inner class TimelinePostHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val cardView: CardView = itemView.findViewById(R.id.cardView)
        private val cardTitle: TextView = itemView.findViewById(R.id.cardTitle)

        private val contentContainer: RelativeLayout = itemView.findViewById(R.id.mainContent)
        private val avatar: AvatarLayout = itemView.findViewById(R.id.avatar)
        private val timestamp: TextView = itemView.findViewById(R.id.timestamp)
        private val authorName: TextView = itemView.findViewById(R.id.name)
        private val content: TextView = itemView.findViewById(R.id.message)
        private val photo: ImageView = itemView.findViewById(R.id.photo)

        private var item: DashboardItem? = null

        fun bindResult(item: DashboardItem) {
            this@TimelinePostHolder.item = item

            cardTitle.background.setColorFilter(lightBrandingColor, PorterDuff.Mode.SRC_ATOP)
            cardTitle.setOnClickListener { view ->
            }

            val root: JSONObject
            val jPost: JSONObject
            val jsonProfile: JSONObject
            // contentJson needs a post object holding a poster object; getJSONObject throws when
            // either is missing, and the bind stops after logging.
            try {
                root = JSONObject(item.contentJson)
                jPost = root.getJSONObject("post")
                jsonProfile = jPost.getJSONObject("poster")
            } catch (e: Exception) {
                Timber.e(e, "Failed to load dashboard item: could not parse JSON content")
                return
            }

            // The TimelinePost entity is filled from JSON fields in constructor order. Missing
            // numbers read as 0 and missing booleans as false through the opt calls, and the last
            // argument is always false here.
            val post = TimelinePost(
                Tools.optString(jPost, "id"),
                jPost.optLong("eventID"),
                Tools.optString(jsonProfile, "userID"),
                Tools.optString(jPost, "content"),
                Tools.optString(jPost, "photoURL"),
                null,
                null,
                null,
                Tools.parseDateString(Tools.optString(jPost, "postedOn")),
                jPost.optLong("timestamp"),
                Tools.parseDateString(Tools.optString(jPost, "latestContentOn")),
                jPost.optInt("commentsCount"),
                jPost.optInt("likesCount"),
                jPost.optBoolean("likedByUser"),
                jPost.optBoolean("isRemoved"),
                false
            )

            // The author's profile comes from the same poster object that supplied the post's user
            // id.
            val profile = Tools.parseProfile(jsonProfile)

            // A photo switches the card title to the photo variant and makes the photo itself a
            // tap target; without one the photo is hidden and the plain post title is used.
            if (!post.photoUrl.isNullOrBlank()) {
                this.photo.show()
                val picasso = PicassoHttp.getInstance(ctx)
                // The photo URL goes through withMaxSize with screenWidth as both limits.
                picasso?.load(post.photoUrl.withMaxSize(screenWidth, screenWidth))?.into(this.photo)
                this.photo.setTag(R.id.post, post)
                photo.setOnClickListener { view ->
                    val newPost = view.getTag(R.id.post) as? TimelinePost
                    // The post is read back from the tag, and the tap is ignored when the tag
                    // holds no TimelinePost.
                    if (newPost == null) { return@setOnClickListener }

                    // find any local, cached version of this post
                    val dao = ESApp.getInstance().daoSession.timelinePostDao
                    var feedPost: TimelinePost? = null
                    try {
                        // unique() throws when more than one row matches; that is logged and
                        // treated like no match.
                        feedPost = dao.queryBuilder()
                            .where(TimelinePostDao.Properties.Id.eq(newPost.id))
                            .unique()
                    } catch (e: Exception) {
                        Timber.e("Timeline post was not unique!")
                    }
                    // Only a post not already stored is written, so a cached copy is not
                    // overwritten by the dashboard JSON, and a row with this id exists before the
                    // detail screen opens.
                    if (feedPost == null) {
                        dao.insertOrReplace(newPost)
                    }

                    try {
                        val intent = Intent(ctx, TimelinePostDetailActivity::class.java)
                        intent.putExtra("PostID", newPost.id)
                        intent.putExtra("ContextEventID", event.id)
                        // Refresh is always true, and the detail screen gets only the post id and
                        // event id.
                        intent.putExtra("Refresh", true)
                        ctx.startActivity(intent)
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to open timeline post detail")
                    }
                }
                cardTitle.text = ctx.getString(R.string.DashboardCardTitleTimelinePhoto)
            } else {
                this.photo.hide()
                cardTitle.text = ctx.getString(R.string.DashboardCardTitleTimelinePost)
            }

            this.avatar.setAvatar(
                profile.pictureUrl,
                profile.givenName,
                profile.familyName,
                brandingColor,
                ESAccountManager.isFavoriteEmailHash(profile.emailHash)
            )

            // Posts dated in the future are clamped to now; a post stamped 30 seconds ahead by
            // clock skew renders as zero seconds ago rather than in 30 seconds.
            val now = Date().time
            var then = post.postedOn.time
            val interval = 1000L
            // Abbreviated units and a numeric date for older posts, the same flags as the
            // conversations card.
            val flags = DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_NUMERIC_DATE
            then = if (then > now) { now } else { then }
            this.timestamp.text =
                DateUtils.getRelativeTimeSpanString(then, now, interval, flags)

            // The author's given name and family name are joined by one space.
            this.authorName.text = profile.givenName + " " + profile.familyName

            // Blank post text hides the text view, so a photo-only post shows just the photo.
            if (!post.content.isNullOrBlank()) {
                this.content.show()
                this.content.text = post.content
            } else {
                this.content.hide()
            }

            // This listener repeats the photo listener step for step, so tapping anywhere in the
            // post opens the same detail; a change to the lookup or the extras has to be made in
            // both.
            this.contentContainer.setTag(R.id.post, post)
            contentContainer.setOnClickListener { view ->
                val newPost = view.getTag(R.id.post) as? TimelinePost
                if (newPost == null) { return@setOnClickListener }

                // find any local, cached version of this post
                val dao = ESApp.getInstance().daoSession.timelinePostDao
                var feedPost: TimelinePost? = null
                try {
                    feedPost = dao.queryBuilder()
                        .where(TimelinePostDao.Properties.Id.eq(newPost.id))
                        .unique()
                } catch (e: Exception) {
                    Timber.e("Timeline post was not unique!")
                }
                if (feedPost == null) {
                    dao.insertOrReplace(newPost)
                }

                try {
                    val intent = Intent(ctx, TimelinePostDetailActivity::class.java)
                    intent.putExtra("PostID", newPost.id)
                    intent.putExtra("ContextEventID", event.id)
                    intent.putExtra("Refresh", true)
                    ctx.startActivity(intent)
                } catch (e: Exception) {
                    Timber.e(e, "Failed to open timeline post detail")
                }
            }
        }
    }

    /**
     * Lists several leaderboard highlights in one card: the container item first, then its
     * innerItems, each as an inflated row that opens LeaderboardActivity.
     */
    inner class HighlightsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var containerItem: DashboardItem? = null

        fun bindResult(containerItem: DashboardItem) {
            this.containerItem = containerItem

            // The views are looked up on every bind rather than cached in fields like the other
            // holders do.
            val cardTitle = itemView.findViewById<TextView>(R.id.cardTitle)
            cardTitle.background.setColorFilter(lightBrandingColor, PorterDuff.Mode.SRC_ATOP)
            cardTitle.setOnClickListener { view ->
            }

            val itemsContainer: LinearLayout = itemView.findViewById(R.id.itemsContainer)

            // This local list shadows the adapter's items, so lastIndex below counts highlight
            // rows only. A container with two inner items gives three rows, with dividers under
            // the first two.
            val items = ArrayList<DashboardItem>()
            items.add(containerItem)
            containerItem.innerItems?.let { items.addAll(it) }

            // Rows from an earlier bind are removed first, since the same holder is rebound with
            // other items.
            itemsContainer.removeAllViews()
            for ((i, item) in items.withIndex()) {
                // try to parse item-specific JSON
                val json = try {
                    // An item whose JSON does not parse gets no row at all, through the continue.
                    JSONObject(item.contentJson)
                } catch (e: Exception) {
                    Timber.e(e, "Failed to load dashboard item: could not parse JSON content")
                    null
                } ?: continue

                // create a view to fill this leaderboard item
                val leader = inflater.inflate(R.layout.dashboard_card_highlights_item, null, false) as RelativeLayout
                val avatar = leader.findViewById<AvatarLayout>(R.id.avatar)
                val title = leader.findViewById<TextView>(R.id.title)
                val subtitle = leader.findViewById<TextView>(R.id.subtitle)
                val icon = leader.findViewById<ImageView>(R.id.icon)
                val label = leader.findViewById<TextView>(R.id.label)
                val divider = leader.findViewById<View>(R.id.divider)
                val selectionArrow: ImageView? = leader.findViewById(R.id.selectionArrow)
                val lock: ImageView? = leader.findViewById(R.id.lock)

                // populate the view with the appropriate data
                avatar.hide()
                divider.showIf(i != (items.lastIndex))

                // the label names the leaderboard this item belongs to
                val headline = when {
                    // The first matching substring of the item id picks the headline, so an id
                    // with several keys takes the earliest case, and an id with none gets an empty
                    // string.
                    item.id.contains("MostSelectedSession") -> {
                        // [Session] is replaced with the event's singular term for sessions; the
                        // exhibitor case below does the same for [Exhibitor].
                        ctx.getString(R.string.DashboardCardTitleMostSelectedSession).replace("[Session]", EventTerminologyHelper.getSessionName(ESApp.getInstance(), EventTerminologyHelper.TerminologyStyle.SINGULAR))
                    }
                    item.id.contains("MostDiscussedSession") -> {
                        ctx.getString(R.string.DashboardCardTitleMostDiscussedSession).replace("[Session]", EventTerminologyHelper.getSessionName(ESApp.getInstance(), EventTerminologyHelper.TerminologyStyle.SINGULAR))
                    }
                    item.id.contains("MostLikedSession") -> {
                        ctx.getString(R.string.DashboardCardTitleMostLikedSession).replace("[Session]", EventTerminologyHelper.getSessionName(ESApp.getInstance(), EventTerminologyHelper.TerminologyStyle.SINGULAR))
                    }
                    item.id.contains("MostSelectedExhibitor") -> {
                        ctx.getString(R.string.DashboardCardTitleMostSelectedExhibitor).replace("[Exhibitor]", EventTerminologyHelper.getExhibitorName(ESApp.getInstance(), EventTerminologyHelper.TerminologyStyle.SINGULAR))
                    }
                    item.id.contains("TopContributor") -> {
                        ctx.getString(R.string.DashboardCardTitleTopContributor)
                    }
                    else -> ""
                }
                label.showText(headline)
                label.setTextColor(brandingColor)
                // Icons key on shorter substrings than the headlines, with Session tested first;
                // with no match the icon keeps the image from the freshly inflated layout.
                val drawable: Drawable? = if (item.id.contains("Session")) {
                    AppCompatResources.getDrawable(ctx, R.drawable.cus_gradhat)
                } else if (item.id.contains("Contributor")) {
                    AppCompatResources.getDrawable(ctx, R.drawable.nav_topcontributor)
                } else if (item.id.contains("Exhibitor")) {
                    AppCompatResources.getDrawable(ctx, R.drawable.nav_exhibitors)
                } else {
                    null
                }
                icon.setColorFilter(brandingColor)
                if (drawable != null) {
                    icon.setImageDrawable(drawable)
                }
                // Sessions and exhibitors read items[0] of the JSON; contributors read leaders[0]
                // in the branch below.
                if (item.id.contains("Session") || item.id.contains("Exhibitor")) {
                    val entities = json.optJSONArray("items")
                    if (entities != null && entities.length() > 0) {
                        val entity = entities.optJSONObject(0)
                        if (entity != null) {
                            // the entity's nested ID
                            val id = entity.optLong("id")
                            val type = Tools.optString(entity, "type")
                            // the entity's nested name
                            val entityName = Tools.optString(entity, "name")
                            // The name from the JSON is shown first and is replaced below when the
                            // entity is found in the local database.
                            title.showText(entityName)
                            // These tags, together with the itemId tag set later, are what the
                            // row's tap handler forwards to LeaderboardActivity.
                            leader.setTag(R.id.itemType, type)
                            leader.setTag(R.id.content, json.toString())
                            var mayProceed = true
                            val visibility = Tools.optString(entity, "visibility")
                            // An entity is open when visibility is missing, blank or Visible in
                            // any case. Otherwise it is open only if it lists no access
                            // requirements or the user holds at least one listed role, so
                            // requirements Staff and VIP with roles containing VIP open it.
                            if (!visibility.isNullOrBlank() && !visibility.equals("Visible", true)) {
                                try {
                                    // Cleared before the checks, so an exception partway through
                                    // leaves the entity locked.
                                    mayProceed = false
                                    val accessRequirements = entity.optJSONArray("accessRequirements")
                                    if (accessRequirements == null || accessRequirements.length() <= 0) {
                                        mayProceed = true
                                    } else {
                                        // check if the current user's roles overlap
                                        // with the session's requirements
                                        val len = accessRequirements.length()
                                        // The labeled break stops at the first matching role;
                                        // later requirements are not checked.
                                        nextRequirement@ for (it in 0 until len) {
                                            val role = Tools.optString(accessRequirements, it)
                                            if (userRoles.contains(role)) {
                                                mayProceed = true
                                                break@nextRequirement
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    Timber.e(e, "Failed to check user roles against restricted item $entityName")
                                }
                            }

                            // Open rows show the shared tinted arrow and locked rows show a lock
                            // in its place. Both views may be absent from the layout, hence the
                            // null-aware calls.
                            if (mayProceed) {
                                selectionArrow?.show()
                                selectionArrow?.setImageDrawable(disclosureArrow)
                                lock?.makeInvisible()
                            } else {
                                selectionArrow?.makeInvisible()
                                lock?.show()
                            }
                            // A missing id reads as 0 through optLong, so only a positive id with
                            // a type leads to a local lookup.
                            if (type != null && id > 0) {
                                if (type == "Session") {
                                    // load returns null for an id not stored locally; then the
                                    // JSON name stays and the subtitle is left untouched.
                                    val session = ESApp.getInstance().daoSession.sessionDao.load(id)
                                    if (session != null) {
                                        val sessionName = session.name.trim()
                                        title.showText(sessionName)
                                        val subtitleText =
                                            "${dfDayOfWeek.format(session.startTime)} ${dfDate.format(session.startTime)}, " +
                                            "${dfTime.format(session.startTime)} &ndash; ${dfTime.format(session.endTime)} " +
                                            "${Tools.getTimeZoneLabel(dfTime.timeZone, session.startTime)}" +
                                            (if (!session.location.isNullOrBlank() && session.location != "null") { ", ${session.location}" } else { "" })
                                        // The subtitle has the same layout as the agenda card and
                                        // goes through Tools.fromHtml for the en dash entity.
                                        subtitle.showText(Tools.fromHtml(subtitleText))
                                    }
                                } else if (type == "Exhibitor") {
                                    var str: String
                                    val exhibitor = ESApp.getInstance().daoSession.exhibitorDao.load(id)
                                    if (exhibitor != null) {
                                        val exhibitorName = exhibitor.name.trim()
                                        title.showText(exhibitorName)
                                        // The booth line fills [Booth] with the event's term for a
                                        // booth and [boothNumber] with the number; a blank booth
                                        // hides the subtitle.
                                        val boothNumber = exhibitor.booth
                                        if (!boothNumber.isNullOrBlank()) {
                                            str = ctx.getString(R.string.ExhibitorBooth)
                                            str = str.replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(ctx))
                                            str = str.replace("[boothNumber]", boothNumber ?: "")
                                            subtitle.showText(str)
                                        } else {
                                            subtitle.hide()
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // sessions and exhibitors show an icon rather than an avatar
                    avatar.hide()
                } else if (item.id.contains("Contributor")) {
                    // Contributors take leaders[0], showing its name, its score as a likes count
                    // and its picture.
                    val leadersJSONArray = json.optJSONArray("leaders")
                    if (leadersJSONArray != null && leadersJSONArray.length() > 0) {
                        val leaderJson = leadersJSONArray.optJSONObject(0)
                        if (leaderJson != null) {
                            // -1 marks a missing score, which hides the subtitle; a score of 12
                            // fills [n] with 12.
                            val likesCount = leaderJson.optInt("score", -1)
                            val leaderProfile = leaderJson.optJSONObject("poster")
                            if (leaderProfile != null) {
                                val first = Tools.optString(leaderProfile, "givenName")
                                val last = Tools.optString(leaderProfile, "familyName")
                                title.showText("$first $last")
                                if (likesCount >= 0) {
                                    val str = ctx.getString(R.string.LeaderboardScoreLikes)
                                    subtitle.showText(str.replace("[n]", likesCount.toString()))
                                } else {
                                    subtitle.hide()
                                }

                                // use the leader's name and an associated avatar/
                                // picture URL to show the most likely leader:
                                val pictureURL = Tools.optString(leaderProfile, "pictureURL")
                                // This setAvatar overload also takes a pixel size for the
                                // initials, read from a dimension resource.
                                val initialsSize = ctx.resources.getDimension(R.dimen.dashboard_initials_size).toInt()
                                avatar.setAvatar(pictureURL, first, last, initialsSize, brandingColor)
                                avatar.show()
                                // Contributor rows tag a fixed type rather than one taken from the
                                // JSON.
                                leader.setTag(R.id.itemType, "Contributor")
                                leader.setTag(R.id.content, json.toString())
                            }
                        }
                    }
                }

                leader.setTag(R.id.itemId, item.id)
                // The handler casts all three tags to non-null String. A row that never got
                // itemType and content tags, such as one with no entity in its JSON, throws here,
                // so the catch logs and nothing opens.
                leader.setOnClickListener { view ->
                    try {
                        val intent = Intent(ctx, LeaderboardActivity::class.java)
                        val itemId = view.getTag(R.id.itemId) as String
                        val itemType = view.getTag(R.id.itemType) as String
                        val itemContent = view.getTag(R.id.content) as String
                        // The row's id, type and whole JSON go to the leaderboard screen, along
                        // with the event id under both event keys.
                        intent.putExtra("id", itemId)
                        intent.putExtra("EventID", event.id)
                        intent.putExtra("ContextEventID", event.id)
                        intent.putExtra("ContentType", itemType)
                        intent.putExtra("Content", itemContent)
                        ctx.startActivity(intent)
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to open leaderboard")
                    }
                }

                // Each row is added in list order, so the container item always appears at the top
                // of the card.
                itemsContainer.addView(leader)

            }

        }

    }

    /**
     * Backs the blank layout used for unrecognized or null item types; binding only records the
     * item and draws nothing.
     */
    inner class EmptyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var item: DashboardItem? = null
        fun bindResult(item: DashboardItem) {
            this@EmptyHolder.item = item
        }

    }

}
