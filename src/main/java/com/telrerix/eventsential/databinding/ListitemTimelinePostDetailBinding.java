/*
 * Binds the listitem_timeline_post_detail layout: author, text and photo content, like and comment
 * controls, and a likes area with a NotifyingLinearLayout of photos. inflate creates the tree and
 * delegates to bind. bind checks each id in a fixed order, wraps authorPhoto in an AvatarBinding,
 * and passes everything to the private constructor. Unlike the other views, container is not
 * looked up: it is the LinearLayout root itself, so container and getRoot return the same object.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.AspectRatioImageView;
import com.telrerix.eventsential.layout.NotifyingLinearLayout;

/**
 * Its child references are public and final, set once in the private constructor; getRoot is its
 * only ViewBinding method.
 */
public final class ListitemTimelinePostDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView authorName;

  @NonNull
  public final AvatarBinding authorPhoto;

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

  /**
   * This is the same object as rootView. bind fills it with the cast root rather than a
   * findViewById result, so it is never a separate child.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView content;

  @NonNull
  public final ImageView flag;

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
  public final LinearLayout likesContainer;

  /**
   * This is a custom layout type. bind assigns the findViewById result to it, so a view of another
   * class with the likesPhotosContainer id throws ClassCastException instead of breaking out.
   */
  @NonNull
  public final NotifyingLinearLayout likesPhotosContainer;

  @NonNull
  public final AspectRatioImageView photoContent;

  @NonNull
  public final TextView taggedContent;

  @NonNull
  public final TextView timestamp;

  private ListitemTimelinePostDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView authorName, @NonNull AvatarBinding authorPhoto,
      @NonNull ImageView commentButton, @NonNull ImageView commentButtonBackground,
      @NonNull LinearLayout commentButtonContainer, @NonNull TextView commentLabel,
      @NonNull TextView commentTotal, @NonNull LinearLayout container, @NonNull TextView content,
      @NonNull ImageView flag, @NonNull View interactionsTopDivider, @NonNull ImageView likeButton,
      @NonNull ImageView likeButtonBackground, @NonNull LinearLayout likeButtonContainer,
      @NonNull TextView likeLabel, @NonNull TextView likeTotal,
      @NonNull LinearLayout likesContainer, @NonNull NotifyingLinearLayout likesPhotosContainer,
      @NonNull AspectRatioImageView photoContent, @NonNull TextView taggedContent,
      @NonNull TextView timestamp) {
    this.rootView = rootView;
    this.authorName = authorName;
    this.authorPhoto = authorPhoto;
    this.commentButton = commentButton;
    this.commentButtonBackground = commentButtonBackground;
    this.commentButtonContainer = commentButtonContainer;
    this.commentLabel = commentLabel;
    this.commentTotal = commentTotal;
    this.container = container;
    this.content = content;
    this.flag = flag;
    this.interactionsTopDivider = interactionsTopDivider;
    this.likeButton = likeButton;
    this.likeButtonBackground = likeButtonBackground;
    this.likeButtonContainer = likeButtonContainer;
    this.likeLabel = likeLabel;
    this.likeTotal = likeTotal;
    this.likesContainer = likesContainer;
    this.likesPhotosContainer = likesPhotosContainer;
    this.photoContent = photoContent;
    this.taggedContent = taggedContent;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemTimelinePostDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes give no layout params until it is added to a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemTimelinePostDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the inflater returns the LinearLayout root that bind needs. The optional
    // attach is done afterwards with addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.listitem_timeline_post_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemTimelinePostDetailBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id".
    int id;
    // Lookups stop at the first missing id, which stays in id for the message below. Later ids go
    // unchecked, even ones that are also missing.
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
      // The avatar subtree is bound only once its root view has been found.
      AvatarBinding binding_authorPhoto = AvatarBinding.bind(authorPhoto);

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

      // There is no lookup for container: the root is cast directly. A root that is not a
      // LinearLayout throws ClassCastException here, before content and the later ids are checked.
      LinearLayout container = (LinearLayout) rootView;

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

      id = R.id.likesContainer;
      LinearLayout likesContainer = rootView.findViewById(id);
      if (likesContainer == null) {
        break missingId;
      }

      id = R.id.likesPhotosContainer;
      NotifyingLinearLayout likesPhotosContainer = rootView.findViewById(id);
      if (likesPhotosContainer == null) {
        break missingId;
      }

      id = R.id.photoContent;
      // photoContent is typed as AspectRatioImageView, so a plain ImageView with this id throws
      // ClassCastException at this assignment.
      AspectRatioImageView photoContent = rootView.findViewById(id);
      if (photoContent == null) {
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

      // The same root is cast again for rootView, so rootView and container hold one object.
      return new ListitemTimelinePostDetailBinding((LinearLayout) rootView, authorName,
          binding_authorPhoto, commentButton, commentButtonBackground, commentButtonContainer,
          commentLabel, commentTotal, container, content, flag, interactionsTopDivider, likeButton,
          likeButtonBackground, likeButtonContainer, likeLabel, likeTotal, likesContainer,
          likesPhotosContainer, photoContent, taggedContent, timestamp);
    }
    // This line is reached only through a break. getResourceName gives package:type/entry form,
    // for example com.telrerix.eventsential:id/likesContainer when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
