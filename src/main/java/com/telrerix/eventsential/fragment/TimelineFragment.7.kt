/*
 * Shows timeline posts as list rows and connects each row's taps to actions such as opening a
 * profile, photo, event item or post, reporting content, and liking or commenting. The adapter's
 * getView reuses or inflates a row and then attaches listeners. Most of those listeners read ids
 * from view tags when tapped instead of capturing them. Login state and approval decide, when the
 * row is drawn, whether like and comment taps act or show an account pitch or an approval prompt.
 * Comment report handlers look up commenter names in a shared profile map at tap time.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.telrerix.eventsential.R
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.model.PackedTimelineSnapshotPost
import java.util.concurrent.ConcurrentHashMap

class TimelineFragment : BaseFragment() {

    /**
     * Commenter profiles keyed by user id; the comment flag handlers read this map only when
     * tapped, so a profile added after the row was drawn is still found.
     */
    private val socialProfiles = ConcurrentHashMap<String, EventUserProfile>()
    /**
     * Checked both when a row is drawn, through canInteract, and again inside handlers when
     * tapped, to choose between the real action and the account pitch.
     */
    private var isLoggedIn = false

    /**
     * Both constructors use the row_timeline_post layout; the second builds the adapter over the
     * given list instead of an empty one.
     */
    private inner class TimelineAdapter : ArrayAdapter<PackedTimelineSnapshotPost> {
        constructor(context: Context) : super(context, R.layout.row_timeline_post)

        constructor(context: Context, itemList: MutableList<PackedTimelineSnapshotPost>) : super(context, R.layout.row_timeline_post, itemList)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled convertView keeps the listeners and tags of the row it last showed.
            // Inflating with attachToRoot false lets the list attach the row itself.
            val card = convertView ?: LayoutInflater.from(context).inflate(R.layout.row_timeline_post, parent, false)
            // With no item at this position the row is returned unchanged, old listeners included.
            val packedPost = getItem(position) ?: return card
            val postId = packedPost.post.postId
            val authorProfile = packedPost.profile
            // Liking and commenting need a logged-in, approved user
            val canInteract = isLoggedIn && isApproved
            with (card) {
                // The author id is stored as a tag and read back at tap time; a missing or blank
                // id makes the tap do nothing.
                findViewById<AvatarLayout>(R.id.photo).setTag(R.id.userId, authorProfile.profile.id)
                findViewById<AvatarLayout>(R.id.photo).setOnClickListener {
                    val userId = it.getTag(R.id.userId) as? String
                    if (userId?.isNotBlank() == true) { openProfile(userId) }
                }

                findViewById<TextView>(R.id.name).setTag(R.id.userId, authorProfile.profile.id)
                findViewById<TextView>(R.id.name).setOnClickListener {
                    val userId = it.getTag(R.id.userId) as? String
                    if (userId?.isNotBlank() == true) { openProfile(userId) }
                }

                findViewById<TextView>(R.id.body).setOnClickListener {
                    // The safe cast yields null for anything but a Long tag, so an Int tag or a
                    // value of 0 or less leaves the tap without effect.
                    val eventItemId = it.getTag(R.id.eventItemId) as? Long
                    if (eventItemId?.let { it > 0 } == true) { openEventItem(eventItemId) }
                }

                findViewById<ImageView>(R.id.photoBody).setOnClickListener {
                    val url = it.getTag(R.id.url) as? String
                    if (url?.isNotBlank() == true) { openPhoto(url) }
                }

                findViewById<ImageView>(R.id.flag).setOnClickListener {
                    if (isLoggedIn) {
                        // The reported name is given and family name joined by a space, for
                        // example "Ana" and "Ruiz" give "Ana Ruiz".
                        reportContent(
                            postId,
                            "TimelinePost",
                            authorProfile.profile.id,
                            "${authorProfile.profile.givenName} ${authorProfile.profile.familyName}"
                        )
                    } else {
                        openAccountSalesPitch("ReportContent")
                    }
                }

                // Four outcomes: logged out opens the "LikeOrComment" pitch, logged in but
                // unapproved shows the approval prompt, an approved user on a liked post unlikes,
                // otherwise likes.
                findViewById<LinearLayout>(R.id.likeButtonContainer).also { likeButtonContainer ->
                    likeButtonContainer.setTag(R.id.postId, postId)
                    if (!canInteract) {
                        likeButtonContainer.setOnClickListener {
                            if (isLoggedIn) {
                                displayApprovalPrompt()
                            } else {
                                openAccountSalesPitch("LikeOrComment")
                            }
                        }
                    } else if (packedPost.isLiked) {
                        likeButtonContainer.setOnClickListener {
                            // The id comes from the row's postId tag, set above when the row was
                            // drawn.
                            unlikePost(it.getTag(R.id.postId) as String)
                        }
                    } else {
                        likeButtonContainer.setOnClickListener {
                            // Reads the same postId tag as the unlike handler; the hard cast
                            // relies on that tag having been set in this bind.
                            likePost(it.getTag(R.id.postId) as String)
                        }
                    }
                }

                // Same gating as the like button but with no liked state: approved logged-in users
                // open the comment screen for this post id, others get the prompt or the pitch.
                findViewById<ImageView>(R.id.commentButton).also { commentButton ->
                    if (canInteract) {
                        commentButton.setOnClickListener {
                            openCommentActivity(postId)
                        }
                    }
                    else {
                        commentButton.setOnClickListener {
                            if (isLoggedIn) {
                                displayApprovalPrompt()
                            } else {
                                openAccountSalesPitch("LikeOrComment")
                            }
                        }
                    }
                }

                // Each comment slot gets handlers only when that many comments exist; with zero or
                // one comment the unused slots' flags lose the handler of a recycled row's comment.
                val firstCommentRowContainer = findViewById<RelativeLayout>(R.id.comment1)

                // getOrNull returns null for a post with no comments, so this block is skipped and
                // only the flag's listener is cleared.
                packedPost.comments.getOrNull(0)?.let { c ->
                    firstCommentRowContainer.findViewById<AvatarLayout>(R.id.commentPhoto).setOnClickListener {
                        val userId = it.getTag(R.id.userId) as? String
                        if (userId?.isNotBlank() == true) { openProfile(userId) }
                    }

                    // Tapping the comment row opens the post whose id is tagged on the row; a
                    // missing tag does nothing.
                    firstCommentRowContainer.setOnClickListener {
                        val commentPostId = it.getTag(R.id.postId) as? String
                        if (commentPostId != null) { openPost(commentPostId) }
                    }

                    firstCommentRowContainer.findViewById<ImageView>(R.id.flag).setOnClickListener {
                        // The commenter's profile is looked up at tap time; if it is not in
                        // socialProfiles the tap does nothing, not even the account pitch.
                        val profile = socialProfiles[c.userId]?.profile
                        if (profile != null) {
                            if (isLoggedIn) {
                                reportContent(
                                    c.commentId,
                                    "TimelineComment",
                                    profile.id,
                                    "${profile.givenName} ${profile.familyName}"
                                )
                            } else {
                                openAccountSalesPitch("ReportContent")
                            }
                        }
                    }
                } ?: firstCommentRowContainer.findViewById<ImageView>(R.id.flag).setOnClickListener(null)

                val secondCommentRowContainer = findViewById<RelativeLayout>(R.id.comment2)

                // The second slot repeats the first with index 1, so it is filled only when the
                // post has at least two comments.
                packedPost.comments.getOrNull(1)?.let { c ->
                    secondCommentRowContainer.findViewById<AvatarLayout>(R.id.commentPhoto).setOnClickListener {
                        val userId = it.getTag(R.id.userId) as? String
                        if (userId?.isNotBlank() == true) { openProfile(userId) }
                    }

                    secondCommentRowContainer.setOnClickListener {
                        val commentPostId = it.getTag(R.id.postId) as? String
                        if (commentPostId != null) { openPost(commentPostId) }
                    }

                    secondCommentRowContainer.findViewById<ImageView>(R.id.flag).setOnClickListener {
                        val profile = socialProfiles[c.userId]?.profile
                        if (profile != null) {
                            if (isLoggedIn) {
                                reportContent(
                                    c.commentId,
                                    "TimelineComment",
                                    profile.id,
                                    "${profile.givenName} ${profile.familyName}"
                                )
                            } else {
                                openAccountSalesPitch("ReportContent")
                            }
                        }
                    }
                } ?: secondCommentRowContainer.findViewById<ImageView>(R.id.flag).setOnClickListener(null)
            }
            // The same view is returned whether it was recycled or freshly inflated.
            return card
        }
    }

    /**
     * Holds direct references to every view in one post row, including the two comment slots each
     * with photo, content, timestamp and flag, plus the like and comment controls, the dividers,
     * the old-content indicator and a loading bar.
     */
    private class PostViewHolder(
        val card: LinearLayout,
        val authorPhoto: AvatarLayout,
        val name: TextView,
        val timestamp: TextView,
        val taggedContent: TextView,
        val content: TextView,
        val photoContent: ImageView,
        val flag: ImageView,
        val likeButtonContainer: LinearLayout,
        val likeButton: ImageView,
        val likeButtonBackground: ImageView,
        val commentButtonContainer: LinearLayout,
        val commentButton: ImageView,
        val commentButtonBackground: ImageView,
        val likeLabel: TextView,
        val likeTotal: TextView,
        val commentLabel: TextView,
        val commentTotal: TextView,
        val comment1: RelativeLayout,
        val comment2: RelativeLayout,
        val comment1Photo: AvatarLayout,
        val comment1Content: TextView,
        val comment1Timestamp: TextView,
        val comment1Flag: ImageView,
        val comment2Photo: AvatarLayout,
        val comment2Content: TextView,
        val comment2Timestamp: TextView,
        val comment2Flag: ImageView,
        val interactionsTopDivider: View,
        val interactionsBottomDivider: View,
        val oldContentIndicator: TextView,
        val loading: ProgressBar
    )
}
