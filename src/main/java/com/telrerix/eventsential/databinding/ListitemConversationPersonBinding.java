/*
 * Holds the views of one conversation-list row: an avatar holder, a badge inside its container,
 * and the message, name and timestamp text. The two inflate overloads create the row and pass it
 * to bind, which finds each child by id in declaration order and stops at the first one that is
 * absent. That id is reported by resource name in a NullPointerException, so every field of a
 * returned holder is non-null.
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

public final class ListitemConversationPersonBinding implements ViewBinding {
  /**
   * Outer view of the row; bind casts the given view to RelativeLayout, so the layout's outer
   * element must be of that type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final TextView badge;

  /**
   * The container around badge is bound on its own, so callers can show or hide the badge as a
   * whole rather than just its text.
   */
  @NonNull
  public final FrameLayout badgeContainer;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView timestamp;

  private ListitemConversationPersonBinding(@NonNull RelativeLayout rootView,
      @NonNull AvatarBinding avatar, @NonNull TextView badge, @NonNull FrameLayout badgeContainer,
      @NonNull TextView message, @NonNull TextView name, @NonNull TextView timestamp) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.badge = badge;
    this.badgeContainer = badgeContainer;
    this.message = message;
    this.name = name;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemConversationPersonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemConversationPersonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflated row as the return value; attaching, when asked, happens with
    // addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.listitem_conversation_person, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemConversationPersonBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id set to the view that was missing, which
    // skips the constructor and reaches the throw below.
    missingId: {
      id = R.id.avatar;
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      // The avatar view is wrapped in its own binding right away, so its inner views are reached
      // through avatar rather than through this row.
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

      return new ListitemConversationPersonBinding((RelativeLayout) rootView, binding_avatar, badge,
          badgeContainer, message, name, timestamp);
    }
    // The numeric id becomes a readable resource name, so the message names the missing view
    // instead of showing a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
