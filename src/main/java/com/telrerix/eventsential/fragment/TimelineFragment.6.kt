package com.telrerix.eventsential.fragment

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.EventDirectoryEntry
import com.telrerix.eventsential.greendao.TimelineSnapshotComment
import com.telrerix.eventsential.greendao.TimelineSnapshotPost
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.model.PackedTimelineSnapshotPost
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIfNot
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import timber.log.Timber

class TimelineFragment : BaseFragment() {

    /**
     * Author profiles are keyed by user ID. Any post or comment whose author is not in this map is
     * hidden rather than drawn without a name.
     */
    private val socialProfiles = ConcurrentHashMap<String, EventUserProfile>()

    private var myUserId: String? = null
    private var isLoggedIn: Boolean = false

    private var screenWidth: Int = 0

    private var likeButtonOn: Drawable? = null
    private var likeButtonOff: Drawable? = null
    private var commentButtonOff: Drawable? = null

    private var actionBackgroundOn: Drawable? = null
    private var actionBackgroundOff: Drawable? = null

    private var postAuthorTextSize: Int = 0
    private var commentAuthorTextSize: Int = 0

    /**
     * List adapter for timeline posts. Each row is a FrameLayout holding the inflated item layout,
     * and its child views are cached in a holder stored as a view tag.
     */
    private inner class TimelineAdapter(
        private val ctx: Context,
        private val resource: Int,
        private val event: Event?,
        private val inflater: LayoutInflater,
        private val sb: StringBuilder,
    ) : ArrayAdapter<PackedTimelineSnapshotPost>(ctx, resource) {

        /**
         * Binds one row. Views are recycled, so every branch must set each visibility, tag and
         * listener it relies on, or the previous row's state stays visible.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // One `now` is taken per bind, so the post and both comment timestamps are measured
            // against the same instant.
            val now = Date().time

            // Without an event nothing can be bound, so each row becomes an empty placeholder.
            if (event == null)
                return FrameLayout(ctx) // Placeholder

            val layout: FrameLayout
            val item: PackedTimelineSnapshotPost?
            val post: TimelineSnapshotPost?
            val comments: List<TimelineSnapshotComment>?
            try {
                // Any failure reading the item yields an empty placeholder instead of crashing the
                // list.
                item = getItem(position) as PackedTimelineSnapshotPost?
                post = item?.post
                comments = item?.comments
            } catch (e: NullPointerException) {
                Timber.e(e, "List item was null (position: $position)")
                return FrameLayout(ctx) // Placeholder
            } catch (e: IndexOutOfBoundsException) {
                Timber.e(e, "Index out of bounds")
                return FrameLayout(ctx) // Placeholder
            } catch (e: Exception) {
                Timber.e(e, "Unknown exception")
                return FrameLayout(ctx) // Placeholder
            }

            // Only FrameLayouts are reused. Any other recycled view type gets a placeholder.
            if (convertView == null) {
                layout = FrameLayout(ctx)
                inflater.inflate(resource, layout, true)
            } else {
                try {
                    layout = convertView as FrameLayout
                } catch (ex: ClassCastException) {
                    return FrameLayout(ctx) // Placeholder
                }
            }

            val card: LinearLayout
            val authorPhoto: AvatarLayout
            val name: TextView
            val timestamp: TextView
            val taggedContent: TextView
            val content: TextView
            val photoContent: ImageView
            val flag: ImageView
            val likeButtonContainer: LinearLayout
            val likeButton: ImageView
            val likeButtonBackground: ImageView
            val commentButtonContainer: LinearLayout
            val commentButton: ImageView
            val commentButtonBackground: ImageView
            val likeLabel: TextView
            val likeTotal: TextView
            val commentLabel: TextView
            val commentTotal: TextView
            val comment1: RelativeLayout
            val comment2: RelativeLayout
            val comment1Photo: AvatarLayout
            val comment1Content: TextView
            val comment1Timestamp: TextView
            val comment1Flag: ImageView
            val comment2Photo: AvatarLayout
            val comment2Content: TextView
            val comment2Timestamp: TextView
            val comment2Flag: ImageView
            val interactionsBottomDivider: View
            val oldContentIndicator: TextView
            val loading: ProgressBar

            // The holder is created once, on first inflation. Later binds of a recycled layout
            // reuse it and skip all view lookups.
            if (layout.getTag(R.id.viewHolder) != null) {
                val holder = layout.getTag(R.id.viewHolder) as PostViewHolder
                card = holder.card
                authorPhoto = holder.authorPhoto
                name = holder.name
                timestamp = holder.timestamp
                taggedContent = holder.taggedContent
                content = holder.content
                photoContent = holder.photoContent
                flag = holder.flag
                likeButtonContainer = holder.likeButtonContainer
                likeButton = holder.likeButton
                likeButtonBackground = holder.likeButtonBackground
                commentButtonContainer = holder.commentButtonContainer
                commentButton = holder.commentButton
                commentButtonBackground = holder.commentButtonBackground
                likeLabel = holder.likeLabel
                likeTotal = holder.likeTotal
                commentLabel = holder.commentLabel
                commentTotal = holder.commentTotal
                comment1 = holder.comment1
                comment2 = holder.comment2
                comment1Photo = holder.comment1Photo
                comment1Content = holder.comment1Content
                comment1Timestamp = holder.comment1Timestamp
                comment1Flag = holder.comment1Flag
                comment2Photo = holder.comment2Photo
                comment2Content = holder.comment2Content
                comment2Timestamp = holder.comment2Timestamp
                comment2Flag = holder.comment2Flag
                interactionsBottomDivider = holder.interactionsBottomDivider
                oldContentIndicator = holder.oldContentIndicator
                loading = holder.loading
            } else {
                card = layout.findViewById(R.id.card)
                authorPhoto = layout.findViewById(R.id.authorPhoto)
                name = layout.findViewById(R.id.authorName)
                timestamp = layout.findViewById(R.id.timestamp)
                taggedContent = layout.findViewById(R.id.taggedContent)
                content = layout.findViewById(R.id.content)
                photoContent = layout.findViewById(R.id.photoContent)
                flag = layout.findViewById(R.id.flag)
                likeButtonContainer = layout.findViewById(R.id.likeButtonContainer)
                likeButton = layout.findViewById(R.id.likeButton)
                likeButtonBackground = layout.findViewById(R.id.likeButtonBackground)
                commentButtonContainer = layout.findViewById(R.id.commentButtonContainer)
                commentButton = layout.findViewById(R.id.commentButton)
                commentButtonBackground = layout.findViewById(R.id.commentButtonBackground)
                likeLabel = layout.findViewById(R.id.likeLabel)
                likeTotal = layout.findViewById(R.id.likeTotal)
                commentLabel = layout.findViewById(R.id.commentLabel)
                commentTotal = layout.findViewById(R.id.commentTotal)
                comment1 = layout.findViewById(R.id.comment1)
                comment2 = layout.findViewById(R.id.comment2)
                comment1Photo = comment1.findViewById(R.id.photo)
                comment1Content = comment1.findViewById(R.id.content)
                comment1Timestamp = comment1.findViewById(R.id.timestamp)
                comment1Flag = comment1.findViewById(R.id.flag)
                comment2Photo = comment2.findViewById(R.id.photo)
                comment2Content = comment2.findViewById(R.id.content)
                comment2Timestamp = comment2.findViewById(R.id.timestamp)
                comment2Flag = comment2.findViewById(R.id.flag)
                interactionsBottomDivider = layout.findViewById(R.id.interactionsBottomDivider)
                oldContentIndicator = layout.findViewById(R.id.oldContentIndicator)
                loading = layout.findViewById(R.id.progress)

                // Cache references for later
                val interactionsTopDivider: View = layout.findViewById(R.id.interactionsTopDivider)
                // The top divider is looked up only to be stored in the holder. It is not used in
                // this bind.
                layout.setTag(
                    R.id.viewHolder,
                    PostViewHolder(
                        card, authorPhoto, name, timestamp, taggedContent, content, photoContent,
                        flag, likeButtonContainer, likeButton, likeButtonBackground,
                        commentButtonContainer, commentButton, commentButtonBackground, likeLabel,
                        likeTotal, commentLabel, commentTotal, comment1, comment2, comment1Photo,
                        comment1Content, comment1Timestamp, comment1Flag, comment2Photo,
                        comment2Content, comment2Timestamp, comment2Flag, interactionsTopDivider,
                        interactionsBottomDivider, oldContentIndicator, loading
                    )
                )
            }

            // A missing post leaves the layout exactly as it was recycled.
            if (post == null)
                return layout

            val postId = post.postId

            // Posts with this ID are not real posts. They stand for the "load more" row, which
            // shows only the spinner and hides the card.
            if (postId == "__ID_LOAD_MORE") {
                loading.show()
                card.hide()

                return layout
            }

            // This ID marks the old-content divider row. The spinner is hidden here as well
            // because the recycled view may have been a load-more row.
            if (postId == "__ID_OLD_CONTENT") {
                oldContentIndicator.show()
                loading.hide()
                card.hide()

                return layout
            }

            // A normal post must clear both special-row indicators, since the recycled view may
            // have been one of those rows.
            loading.hide()
            oldContentIndicator.hide()

            val profile: EventUserProfile? = socialProfiles[post.userId]

            // Without the author's profile the post can't be rendered, so hide the card
            if (profile == null) {
                Timber.e("Missing social profile ID ${post.userId} for post $postId")
                card.hide()
                return layout
            }

            card.show()

            // The post ID is stored on the row so click handlers can find out which post was
            // tapped.
            layout.setTag(R.id.postId, postId)

            authorPhoto.setAvatar(
                profile.profile.pictureUrl,
                profile.profile.givenName,
                profile.profile.familyName,
                postAuthorTextSize,
                brandingColor,
                ESAccountManager.isFavoriteEmailHash(profile.profile.emailHash)
            )
            // Click handlers receive only the view, so the user ID travels with it as a tag.
            authorPhoto.setTag(R.id.userId, profile.profile.id)
            authorPhoto.setOnClickListener { v -> onAuthorPhotoClick(this@TimelineFragment, v) }

            name.text = "${profile.profile.givenName} ${profile.profile.familyName}"
            name.setTag(R.id.userId, profile.profile.id)
            name.setOnClickListener { v -> onAuthorNameClick(this@TimelineFragment, v) }

            var timestampValue = post.postedOn.time
            // A post time later than the local clock is clamped to now, so the relative span never
            // reads as a future time. Comment times below are not clamped.
            if (timestampValue > now) {
                // Using now as upper bound
                timestampValue = now
            }
            timestamp.text = DateUtils.getRelativeTimeSpanString(
                timestampValue,
                now,
                DateUtils.SECOND_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_NUMERIC_DATE
            )

            // The text is cleared as well as hidden, so a recycled row never keeps a previous
            // post's tag label.
            if (post.eventItemName == null || post.eventItemName.isBlank()) {
                taggedContent.text = ""
                taggedContent.makeInvisible()
            } else {
                taggedContent.text = post.eventItemName
                taggedContent.setTextColor(brandingColor)
                taggedContent.setTag(R.id.eventItemId, post.eventItemId)
                taggedContent.setOnClickListener { v -> onTaggedContentClick(this@TimelineFragment, v) }
                taggedContent.show()
            }

            content.showText(post.content)

            if (post.photoUrl == null || post.photoUrl.isBlank()) {
                photoContent.hide()
            } else {
                // The inline image is requested at screen width by half screen width. For example,
                // 1080 px wide asks for 1080x540.
                PicassoHttp.getInstance(ctx)?.load(
                    post.photoUrl.withMaxSize(screenWidth, screenWidth / 2)
                )?.error(R.drawable.image_loading_failed)
                    ?.placeholder(R.drawable.photo_loading_placeholder)
                    ?.into(photoContent)

                // The URL stored for the tap handler is different from the inline one. It allows
                // twice the screen width (1080 becomes 2160) and adds a quality of 85.
                var photoUrl = post.photoUrl.withMaxSize(screenWidth * 2)
                photoUrl += "&quality=85"
                photoContent.setTag(R.id.url, photoUrl)
                photoContent.setOnClickListener { v -> onPhotoClick(this@TimelineFragment, v) }
                photoContent.show()
            }

            // The flag is hidden on the user's own post or on a post already reported. Both the
            // login state and a non-null user ID are required before the match counts as "own".
            flag.showIfNot(
                (isLoggedIn && myUserId != null && myUserId == post.userId)
                    || post.hasBeenReportedByUser == true
            )
            // The listener captures this row's post and profile. It is set again on every bind so
            // a recycled view never acts on the previous post.
            flag.setOnClickListener { v -> onPostFlagClick(this@TimelineFragment, postId, profile, v) }

            // Signed-out users and users not approved for this event's social features see the off
            // state, and tapping opens sign-in rather than liking.
            if (!isLoggedIn || !ESAccountManager.isApprovedForSocialFeatures(event.id)) {
                likeButton.setImageDrawable(likeButtonOff)
                likeButtonBackground.setImageDrawable(actionBackgroundOff)
                likeButtonContainer.setOnClickListener { v -> onLikeSignInClick(this@TimelineFragment, v) }
            } else if (post.likedByUser != null && post.likedByUser == true) {
                likeButton.setImageDrawable(likeButtonOn)
                likeButtonBackground.setImageDrawable(actionBackgroundOn)
                likeButtonContainer.setOnClickListener { v -> onUnlikeClick(this@TimelineFragment, v) }
            } else {
                likeButton.setImageDrawable(likeButtonOff)
                likeButtonBackground.setImageDrawable(actionBackgroundOff)
                likeButtonContainer.setOnClickListener { v -> onLikeClick(this@TimelineFragment, v) }
            }
            likeLabel.setTextColor(brandingColor)
            likeTotal.setTextColor(brandingColor)
            likeButtonContainer.setTag(R.id.postId, postId)
            // The `[n]` placeholder in the string resource is replaced with the like count.
            likeTotal.text = getString(R.string.TimelinePostInteractionTotal)
                .replace("[n]", post.likesCount.toString())

            if (!isLoggedIn || !ESAccountManager.isApprovedForSocialFeatures(event.id)) {
                commentButton.setImageDrawable(commentButtonOff)
                commentButtonBackground.setImageDrawable(actionBackgroundOff)
                commentButtonContainer.setOnClickListener { v -> onCommentSignInClick(this@TimelineFragment, v) }
            } else {
                // The comment button always uses the off drawable. Only the click handler depends
                // on sign-in and approval.
                commentButton.setImageDrawable(commentButtonOff)
                commentButtonBackground.setImageDrawable(actionBackgroundOff)
                commentButtonContainer.setOnClickListener { v -> onCommentClick(this@TimelineFragment, postId, v) }
            }
            commentLabel.setTextColor(brandingColor)
            commentTotal.setTextColor(brandingColor)
            commentButtonContainer.setTag(R.id.postId, postId)
            // The total shows `visibleComments` rather than the number of comments attached to the
            // item. It shows 0 when there are no comments.
            commentTotal.text = getString(R.string.TimelinePostInteractionTotal).replace(
                "[n]",
                if (comments != null) item?.visibleComments.toString() else "0"
            )

            // At most the first two comments are rendered. The bottom divider is shown only when
            // at least the first comment rendered.
            if (comments != null && comments.isNotEmpty()) {
                // Render comment 1
                val commentProfile1 = socialProfiles[comments[0].userId]
                if (commentProfile1 == null) {
                    Timber.e("Missing social profile ID ${comments[0].userId} for comment ID ${comments[0].commentId}")
                    comment1.hide()
                } else {
                    comment1.show()
                    comment1Photo.setAvatar(
                        commentProfile1.profile.pictureUrl,
                        commentProfile1.profile.givenName,
                        commentProfile1.profile.familyName,
                        commentAuthorTextSize,
                        brandingColor,
                        ESAccountManager.isFavoriteEmailHash(commentProfile1.profile.emailHash)
                    )
                    comment1Photo.setTag(R.id.userId, commentProfile1.profile.id)
                    comment1Photo.setOnClickListener { v -> onComment1PhotoClick(this@TimelineFragment, v) }
                    // One builder is shared by every row this adapter binds, so it must be emptied
                    // before each comment string is built.
                    sb.setLength(0)
                    // The author name is wrapped in bold and the comment text follows it inside
                    // the same HTML string.
                    sb.append("<b>").append(commentProfile1.profile.givenName).append(" ")
                        .append(commentProfile1.profile.familyName).append(":</b> ")
                        .append(comments[0].content)
                    comment1Content.text = Tools.fromHtml(sb.toString())
                    comment1Timestamp.text = DateUtils.getRelativeTimeSpanString(
                        comments[0].postedOn.time,
                        now,
                        DateUtils.SECOND_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_NUMERIC_DATE
                    )
                    comment1.setTag(R.id.postId, postId)
                    comment1.setOnClickListener { v -> onComment1Click(this@TimelineFragment, v) }
                    comment1Flag.showIfNot(
                        (isLoggedIn && myUserId != null && myUserId == comments[0].userId)
                            || comments[0].hasBeenReportedByUser == true
                    )
                    // The listener captures the first comment object directly, not an index, so it
                    // acts on this comment alone.
                    comment1Flag.setOnClickListener { v -> onComment1FlagClick(this@TimelineFragment, comments[0], v) }

                    interactionsBottomDivider.show()
                }
            } else {
                comment1.hide()
                interactionsBottomDivider.hide()
            }

            // With zero or one comment, the second slot is hidden and binding ends here.
            if (comments == null || comments.size <= 1) {
                comment2.hide()
                return layout
            }

            // Render comment 2
            val commentProfile2 = socialProfiles[comments[1].userId]
            // The second comment is shown only if its author's profile, and the entry inside it,
            // are both present. Otherwise only that slot is hidden.
            val entry: EventDirectoryEntry? = commentProfile2?.profile
            if (entry == null) {
                Timber.e("Missing social profile ID ${comments[1].userId} for comment ID ${comments[1].commentId}")
                comment2.hide()
                return layout
            }

            comment2.show()
            comment2Photo.setAvatar(
                entry.pictureUrl,
                entry.givenName,
                entry.familyName,
                commentAuthorTextSize,
                brandingColor,
                ESAccountManager.isFavoriteEmailHash(entry.emailHash)
            )
            comment2Photo.setTag(R.id.userId, entry.id)
            comment2Photo.setOnClickListener { v -> onComment2PhotoClick(this@TimelineFragment, v) }
            sb.setLength(0)
            sb.append("<b>").append(entry.givenName).append(" ")
                .append(entry.familyName).append(":</b> ")
                .append(comments[1].content)
            comment2Content.text = Tools.fromHtml(sb.toString())
            comment2Timestamp.text = DateUtils.getRelativeTimeSpanString(
                comments[1].postedOn.time,
                now,
                DateUtils.SECOND_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_NUMERIC_DATE
            )
            comment2.setTag(R.id.postId, postId)
            comment2.setOnClickListener { v -> onComment2Click(this@TimelineFragment, v) }

            comment2Flag.showIfNot(
                (isLoggedIn && myUserId != null && myUserId == comments[1].userId)
                    || comments[1].hasBeenReportedByUser == true
            )
            // As with the first comment, the listener captures the second comment object itself.
            comment2Flag.setOnClickListener { v -> onComment2FlagClick(this@TimelineFragment, comments[1], v) }

            interactionsBottomDivider.show()

            return layout
        }
    }
}
