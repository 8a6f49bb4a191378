/*
 * Binds the conversations dashboard card, a FrameLayout root with two groups of children plus a
 * divider. One group is a conversations summary (icon, total, unread count, badge); the other is
 * the last message (avatar, name, timestamp, text, badge). bind resolves fifteen references. The
 * avatar is a nested layout, so it is wrapped by AvatarBinding.bind, which checks that subtree and
 * returns its own binding. Any missing view ends in a NullPointerException naming its id, and the
 * public fields are fixed once the constructor runs.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class DashboardCardConversationsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Holds a full AvatarBinding rather than a view. The avatar's photo, initials and favorite views
   * are reached through fields such as avatar.avatarLayoutPhoto, and avatar.getRoot() gives the
   * avatar view itself.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final TextView conversationsBadge;

  @NonNull
  public final LinearLayout conversationsCard;

  @NonNull
  public final RelativeLayout conversationsContainer;

  @NonNull
  public final ImageView conversationsIcon;

  @NonNull
  public final FrameLayout conversationsIconContainer;

  @NonNull
  public final TextView conversationsTotal;

  @NonNull
  public final TextView conversationsUnread;

  /**
   * Typed as a plain View, so bind accepts any view class under this id.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final RelativeLayout lastMessageContainer;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView messageBadge;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView timestamp;

  private DashboardCardConversationsBinding(@NonNull FrameLayout rootView,
      @NonNull AvatarBinding avatar, @NonNull TextView cardTitle,
      @NonNull TextView conversationsBadge, @NonNull LinearLayout conversationsCard,
      @NonNull RelativeLayout conversationsContainer, @NonNull ImageView conversationsIcon,
      @NonNull FrameLayout conversationsIconContainer, @NonNull TextView conversationsTotal,
      @NonNull TextView conversationsUnread, @NonNull View divider,
      @NonNull RelativeLayout lastMessageContainer, @NonNull TextView message,
      @NonNull TextView messageBadge, @NonNull TextView name, @NonNull TextView timestamp) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.cardTitle = cardTitle;
    this.conversationsBadge = conversationsBadge;
    this.conversationsCard = conversationsCard;
    this.conversationsContainer = conversationsContainer;
    this.conversationsIcon = conversationsIcon;
    this.conversationsIconContainer = conversationsIconContainer;
    this.conversationsTotal = conversationsTotal;
    this.conversationsUnread = conversationsUnread;
    this.divider = divider;
    this.lastMessageContainer = lastMessageContainer;
    this.message = message;
    this.messageBadge = messageBadge;
    this.name = name;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DashboardCardConversationsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DashboardCardConversationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build the root's layout params. Attaching happens below, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.dashboard_card_conversations, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DashboardCardConversationsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.avatar;
      // Fetched as a plain View because it is handed on to AvatarBinding.bind, which does its own
      // cast to AvatarLayout.
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      // A nested failure surfaces here, before the remaining ids are checked. If the avatar lacks
      // its photo, AvatarBinding.bind throws naming avatar_layout_photo, and a missing cardTitle
      // in the same tree is never reported. If the avatar view is not an AvatarLayout, a
      // ClassCastException is thrown instead.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.cardTitle;
      TextView cardTitle = rootView.findViewById(id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.conversationsBadge;
      TextView conversationsBadge = rootView.findViewById(id);
      if (conversationsBadge == null) {
        break missingId;
      }

      id = R.id.conversationsCard;
      LinearLayout conversationsCard = rootView.findViewById(id);
      if (conversationsCard == null) {
        break missingId;
      }

      id = R.id.conversationsContainer;
      RelativeLayout conversationsContainer = rootView.findViewById(id);
      if (conversationsContainer == null) {
        break missingId;
      }

      id = R.id.conversationsIcon;
      ImageView conversationsIcon = rootView.findViewById(id);
      if (conversationsIcon == null) {
        break missingId;
      }

      id = R.id.conversationsIconContainer;
      FrameLayout conversationsIconContainer = rootView.findViewById(id);
      if (conversationsIconContainer == null) {
        break missingId;
      }

      id = R.id.conversationsTotal;
      TextView conversationsTotal = rootView.findViewById(id);
      if (conversationsTotal == null) {
        break missingId;
      }

      id = R.id.conversationsUnread;
      TextView conversationsUnread = rootView.findViewById(id);
      if (conversationsUnread == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.lastMessageContainer;
      RelativeLayout lastMessageContainer = rootView.findViewById(id);
      if (lastMessageContainer == null) {
        break missingId;
      }

      // If more than one view in the tree shares an id, findViewById returns the first one it
      // finds, so each field binds to that first match.
      id = R.id.message;
      TextView message = rootView.findViewById(id);
      if (message == null) {
        break missingId;
      }

      id = R.id.messageBadge;
      TextView messageBadge = rootView.findViewById(id);
      if (messageBadge == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = rootView.findViewById(id);
      if (timestamp == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups. A root that is not a FrameLayout passes
      // every check and then throws ClassCastException.
      return new DashboardCardConversationsBinding((FrameLayout) rootView, binding_avatar, cardTitle,
          conversationsBadge, conversationsCard, conversationsContainer, conversationsIcon,
          conversationsIconContainer, conversationsTotal, conversationsUnread, divider,
          lastMessageContainer, message, messageBadge, name, timestamp);
    }
    // Reached only by a break, with id holding the first missing id in lookup order. For example,
    // a tree without divider and without name reports divider, because divider is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
