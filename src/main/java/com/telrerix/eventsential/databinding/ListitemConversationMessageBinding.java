/*
 * Wraps one inflated conversation-message row so callers reach its eight child views, including a
 * nested avatar binding, through final fields instead of repeated lookups. Both inflate overloads
 * end in bind, which looks up each view by id in a fixed order and builds the holder only when
 * every lookup succeeds. If a lookup returns null, the id of that first missing view is turned
 * into its resource name and thrown inside a NullPointerException. A layout edit that drops or
 * renames a required view therefore fails on the first bind rather than later when the view is
 * used.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ListitemConversationMessageBinding implements ViewBinding {
  /**
   * Top view of the row, which getRoot returns; bind casts the view it is given to RelativeLayout,
   * so the layout's outer element must be one or the cast throws.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Holder for the avatar views, built by AvatarBinding.bind from the view found under
   * R.id.avatar.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final TextView failed;

  @NonNull
  public final ProgressBar loadingSpinner;

  @NonNull
  public final TextView receivedMessage;

  @NonNull
  public final TextView receivedTimestamp;

  @NonNull
  public final ProgressBar sendingSpinner;

  @NonNull
  public final TextView sentMessage;

  @NonNull
  public final TextView sentTimestamp;

  private ListitemConversationMessageBinding(@NonNull RelativeLayout rootView,
      @NonNull AvatarBinding avatar, @NonNull TextView failed,
      @NonNull ProgressBar loadingSpinner, @NonNull TextView receivedMessage,
      @NonNull TextView receivedTimestamp, @NonNull ProgressBar sendingSpinner,
      @NonNull TextView sentMessage, @NonNull TextView sentTimestamp) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.failed = failed;
    this.loadingSpinner = loadingSpinner;
    this.receivedMessage = receivedMessage;
    this.receivedTimestamp = receivedTimestamp;
    this.sendingSpinner = sendingSpinner;
    this.sentMessage = sentMessage;
    this.sentTimestamp = sentTimestamp;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemConversationMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the row gets no layout params from a container until someone
    // adds it to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemConversationMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false: with true, LayoutInflater would return the parent rather
    // than the row, and bind needs the row itself. The parent is still passed so the row's layout
    // params are built for that container. When attachToParent is true, parent must not be null,
    // or addView throws.
    View root = inflater.inflate(R.layout.listitem_conversation_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemConversationMessageBinding bind(@NonNull View rootView) {
    // id always holds the id of the last lookup, so after a break it names exactly the view that
    // was not found.
    int id;
    missingId: {
      id = R.id.avatar;
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      // The avatar holder is built as soon as its view is found, before any of the later views are
      // checked.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.failed;
      TextView failed = rootView.findViewById(id);
      if (failed == null) {
        break missingId;
      }

      id = R.id.loadingSpinner;
      ProgressBar loadingSpinner = rootView.findViewById(id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.receivedMessage;
      TextView receivedMessage = rootView.findViewById(id);
      if (receivedMessage == null) {
        break missingId;
      }

      id = R.id.receivedTimestamp;
      TextView receivedTimestamp = rootView.findViewById(id);
      if (receivedTimestamp == null) {
        break missingId;
      }

      id = R.id.sendingSpinner;
      ProgressBar sendingSpinner = rootView.findViewById(id);
      if (sendingSpinner == null) {
        break missingId;
      }

      id = R.id.sentMessage;
      TextView sentMessage = rootView.findViewById(id);
      if (sentMessage == null) {
        break missingId;
      }

      id = R.id.sentTimestamp;
      TextView sentTimestamp = rootView.findViewById(id);
      if (sentTimestamp == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded, so every field of the new holder is
      // non-null.
      return new ListitemConversationMessageBinding((RelativeLayout) rootView, binding_avatar,
          failed, loadingSpinner, receivedMessage, receivedTimestamp, sendingSpinner, sentMessage,
          sentTimestamp);
    }
    // getResourceName turns the numeric id into its package:type/entry name; for example, a
    // missing sentTimestamp view is reported with a name ending in id/sentTimestamp.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
