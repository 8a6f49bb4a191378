/*
 * Binds the conversation-thread picker list item: a RelativeLayout root holding a nested avatar
 * layout, a badge text inside its own FrameLayout container, and text views for message, person
 * name, timestamp and title. The avatar is exposed as its own AvatarBinding rather than as a plain
 * view, so its inner views are reached through that object. bind checks each id in turn and builds
 * the nested binding as soon as the avatar view is found.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ListitemOrgConversationThreadPickerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Nested binding, built in bind by passing the view found under R.id.avatar to
   * AvatarBinding.bind.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final TextView badge;

  @NonNull
  public final FrameLayout badgeContainer;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView personName;

  @NonNull
  public final TextView timestamp;

  @NonNull
  public final TextView title;

  private ListitemOrgConversationThreadPickerBinding(@NonNull RelativeLayout rootView,
      @NonNull AvatarBinding avatar, @NonNull TextView badge, @NonNull FrameLayout badgeContainer,
      @NonNull TextView message, @NonNull TextView personName, @NonNull TextView timestamp,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.badge = badge;
    this.badgeContainer = badgeContainer;
    this.message = message;
    this.personName = personName;
    this.timestamp = timestamp;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemOrgConversationThreadPickerBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemOrgConversationThreadPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.listitem_org_conversation_thread_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemOrgConversationThreadPickerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.avatar;
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      // The nested bind runs before badge and the later ids are checked, so any exception it
      // raises escapes first and hides views missing further down. Only the binding made from the
      // avatar view is kept, not the raw view.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.badge;
      TextView badge = rootView.findViewById(id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.badgeContainer;
      FrameLayout badgeContainer = rootView.findViewById(id);
      if (badgeContainer == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = rootView.findViewById(id);
      if (message == null) {
        break missingId;
      }

      id = R.id.personName;
      TextView personName = rootView.findViewById(id);
      if (personName == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = rootView.findViewById(id);
      if (timestamp == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // Every lookup, including the nested avatar binding, has succeeded by this point; the cast
      // requires a RelativeLayout root.
      return new ListitemOrgConversationThreadPickerBinding((RelativeLayout) rootView, binding_avatar,
          badge, badgeContainer, message, personName, timestamp, title);
    }
    // Reached only through a break, so id names the first of the avatar, badge, badgeContainer,
    // message, personName, timestamp and title views that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
