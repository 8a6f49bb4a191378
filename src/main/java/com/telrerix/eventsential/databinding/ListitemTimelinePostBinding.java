/*
 * Binds the listitem_timeline_post card: author name and avatar, text and photo content, like and
 * comment controls with their totals and labels, a progress bar, and two preview comments. inflate
 * creates the tree from the layout and delegates to bind. bind looks up each id in a fixed order
 * under the FrameLayout root and wraps authorPhoto in an AvatarBinding and comment1 and comment2
 * in ListitemTimelineCommentBinding. It then passes all of it to the private constructor. The
 * comment bindings are built inside this bind, so a comment view lacking one of its own ids makes
 * this bind fail too, with that inner id in the message.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.AspectRatioImageView;

public final class ListitemTimelinePostBinding implements ViewBinding {
  /**
   * The root is kept private and typed as FrameLayout; callers reach it through getRoot, which
   * returns this exact object.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView authorName;

  @NonNull
  public final AvatarBinding authorPhoto;

  @NonNull
  public final LinearLayout card;

  /**
   * This preview comment is built by ListitemTimelineCommentBinding.bind on the comment1 view. It
   * has its own content, flag, photo and timestamp fields, separate from the post's fields of the
   * same names.
   */
  @NonNull
  public final ListitemTimelineCommentBinding comment1;

  /**
   * The second preview comment is built the same way from the comment2 view.
   */
  @NonNull
  public final ListitemTimelineCommentBinding comment2;

  @NonNull
  public final ImageView commentButton;

  @NonNull
  public final ImageView commentButtonBackground;

  @NonNull
  public final LinearLayout commentButtonContainer;

  @NonNull
  public final TextView commentLabel;

  @NonNull
  public final TextView commentTotal;

  @NonNull
  public final TextView content;

  @NonNull
  public final ImageView flag;

  @NonNull
  public final View interactionsBottomDivider;

  @NonNull
  public final View interactionsTopDivider;

  @NonNull
  public final ImageView likeButton;

  @NonNull
  public final ImageView likeButtonBackground;

  @NonNull
  public final LinearLayout likeButtonContainer;

  @NonNull
  public final TextView likeLabel;

  @NonNull
  public final TextView likeTotal;

  @NonNull
  public final TextView oldContentIndicator;

  /**
   * This is a custom image view type. bind assigns the findViewById result to this type, so a
   * plain ImageView with the photoContent id throws ClassCastException instead of breaking out.
   */
  @NonNull
  public final AspectRatioImageView photoContent;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView taggedContent;

  @NonNull
  public final TextView timestamp;

  private ListitemTimelinePostBinding(@NonNull FrameLayout rootView, @NonNull TextView authorName,
      @NonNull AvatarBinding authorPhoto, @NonNull LinearLayout card,
      @NonNull ListitemTimelineCommentBinding comment1,
      @NonNull ListitemTimelineCommentBinding comment2, @NonNull ImageView commentButton,
      @NonNull ImageView commentButtonBackground, @NonNull LinearLayout commentButtonContainer,
      @NonNull TextView commentLabel, @NonNull TextView commentTotal, @NonNull TextView content,
      @NonNull ImageView flag, @NonNull View interactionsBottomDivider,
      @NonNull View interactionsTopDivider, @NonNull ImageView likeButton,
      @NonNull ImageView likeButtonBackground, @NonNull LinearLayout likeButtonContainer,
      @NonNull TextView likeLabel, @NonNull TextView likeTotal,
      @NonNull TextView oldContentIndicator, @NonNull AspectRatioImageView photoContent,
      @NonNull ProgressBar progress, @NonNull TextView taggedContent,
      @NonNull TextView timestamp) {
    this.rootView = rootView;
    this.authorName = authorName;
    this.authorPhoto = authorPhoto;
    this.card = card;
    this.comment1 = comment1;
    this.comment2 = comment2;
    this.commentButton = commentButton;
    this.commentButtonBackground = commentButtonBackground;
    this.commentButtonContainer = commentButtonContainer;
    this.commentLabel = commentLabel;
    this.commentTotal = commentTotal;
    this.content = content;
    this.flag = flag;
    this.interactionsBottomDivider = interactionsBottomDivider;
    this.interactionsTopDivider = interactionsTopDivider;
    this.likeButton = likeButton;
    this.likeButtonBackground = likeButtonBackground;
    this.likeButtonContainer = likeButtonContainer;
    this.likeLabel = likeLabel;
    this.likeTotal = likeTotal;
    this.oldContentIndicator = oldContentIndicator;
    this.photoContent = photoContent;
    this.progress = progress;
    this.taggedContent = taggedContent;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemTimelinePostBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes give no layout params until the card is added
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemTimelinePostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach false lets the inflater build the root's layout params while
    // still returning the FrameLayout root rather than the parent. When attachToParent is true,
    // parent must be non-null for addView.
    View root = inflater.inflate(R.layout.listitem_timeline_post, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemTimelinePostBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id".
    int id;
    // Each id is checked in turn. On the first null, the block is left with id naming that view,
    // which skips the constructor and every later lookup.
    missingId: {
      id = R.id.authorName;
      TextView authorName = rootView.findViewById(id);
      if (authorName == null) {
        break missingId;
      }

      id = R.id.authorPhoto;
      View authorPhoto = rootView.findViewById(id);
      if (authorPhoto == null) {
        break missingId;
      }
      // The avatar subtree is bound right after its null check, so AvatarBinding.bind always gets
      // a found view.
      AvatarBinding binding_authorPhoto = AvatarBinding.bind(authorPhoto);

      id = R.id.card;
      LinearLayout card = rootView.findViewById(id);
      if (card == null) {
        break missingId;
      }

      id = R.id.comment1;
      View comment1 = rootView.findViewById(id);
      if (comment1 == null) {
        break missingId;
      }
      // This runs the comment layout's own bind on this subtree, so its four ids are looked up
      // from comment1 down. A missing one throws with that id and ends this bind early.
      ListitemTimelineCommentBinding binding_comment1 = ListitemTimelineCommentBinding.bind(comment1);

      id = R.id.comment2;
      View comment2 = rootView.findViewById(id);
      if (comment2 == null) {
        break missingId;
      }
      // The same happens for comment2; each preview is found by its own id and gets its own
      // binding.
      ListitemTimelineCommentBinding binding_comment2 = ListitemTimelineCommentBinding.bind(comment2);

      id = R.id.commentButton;
      ImageView commentButton = rootView.findViewById(id);
      if (commentButton == null) {
        break missingId;
      }

      id = R.id.commentButtonBackground;
      ImageView commentButtonBackground = rootView.findViewById(id);
      if (commentButtonBackground == null) {
        break missingId;
      }

      id = R.id.commentButtonContainer;
      LinearLayout commentButtonContainer = rootView.findViewById(id);
      if (commentButtonContainer == null) {
        break missingId;
      }

      id = R.id.commentLabel;
      TextView commentLabel = rootView.findViewById(id);
      if (commentLabel == null) {
        break missingId;
      }

      id = R.id.commentTotal;
      TextView commentTotal = rootView.findViewById(id);
      if (commentTotal == null) {
        break missingId;
      }

      // The ids content, flag and timestamp also occur inside the comment views, and this search
      // covers the whole post tree. findViewById returns the first match in its depth-first walk,
      // so which view these post-level fields get depends on the order of views in the layout.
      id = R.id.content;
      TextView content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.flag;
      ImageView flag = rootView.findViewById(id);
      if (flag == null) {
        break missingId;
      }

      id = R.id.interactionsBottomDivider;
      View interactionsBottomDivider = rootView.findViewById(id);
      if (interactionsBottomDivider == null) {
        break missingId;
      }

      id = R.id.interactionsTopDivider;
      View interactionsTopDivider = rootView.findViewById(id);
      if (interactionsTopDivider == null) {
        break missingId;
      }

      id = R.id.likeButton;
      ImageView likeButton = rootView.findViewById(id);
      if (likeButton == null) {
        break missingId;
      }

      id = R.id.likeButtonBackground;
      ImageView likeButtonBackground = rootView.findViewById(id);
      if (likeButtonBackground == null) {
        break missingId;
      }

      id = R.id.likeButtonContainer;
      LinearLayout likeButtonContainer = rootView.findViewById(id);
      if (likeButtonContainer == null) {
        break missingId;
      }

      id = R.id.likeLabel;
      TextView likeLabel = rootView.findViewById(id);
      if (likeLabel == null) {
        break missingId;
      }

      id = R.id.likeTotal;
      TextView likeTotal = rootView.findViewById(id);
      if (likeTotal == null) {
        break missingId;
      }

      id = R.id.oldContentIndicator;
      TextView oldContentIndicator = rootView.findViewById(id);
      if (oldContentIndicator == null) {
        break missingId;
      }

      id = R.id.photoContent;
      AspectRatioImageView photoContent = rootView.findViewById(id);
      if (photoContent == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.taggedContent;
      TextView taggedContent = rootView.findViewById(id);
      if (taggedContent == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = rootView.findViewById(id);
      if (timestamp == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so a root of any other type throws ClassCastException
      // after all lookups succeed.
      return new ListitemTimelinePostBinding((FrameLayout) rootView, authorName, binding_authorPhoto,
          card, binding_comment1, binding_comment2, commentButton, commentButtonBackground,
          commentButtonContainer, commentLabel, commentTotal, content, flag,
          interactionsBottomDivider, interactionsTopDivider, likeButton, likeButtonBackground,
          likeButtonContainer, likeLabel, likeTotal, oldContentIndicator, photoContent, progress,
          taggedContent, timestamp);
    }
    // This line is reached only through a break. getResourceName yields package:type/entry form,
    // for example com.telrerix.eventsential:id/likeTotal when likeTotal is absent. Failures inside
    // the nested comment binds throw from their own code and never reach this line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
