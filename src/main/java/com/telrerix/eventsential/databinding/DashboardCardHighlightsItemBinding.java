/*
 * Binds one highlights item row: a RelativeLayout root holding an icon, title, subtitle and label
 * texts, lock and selection-arrow images, a divider and a nested avatar. bind checks eight ids in
 * order, wrapping the avatar with AvatarBinding.bind as soon as it is found. It returns the
 * binding only if every lookup succeeds. The topContributorContainer field needs no lookup because
 * it is the root itself.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class DashboardCardHighlightsItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final View divider;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView label;

  @NonNull
  public final ImageView lock;

  @NonNull
  public final ImageView selectionArrow;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * Same object as rootView and getRoot(): two names reach one view, so changes made through
   * either affect both.
   */
  @NonNull
  public final RelativeLayout topContributorContainer;

  private DashboardCardHighlightsItemBinding(@NonNull RelativeLayout rootView,
      @NonNull AvatarBinding avatar, @NonNull View divider, @NonNull ImageView icon,
      @NonNull TextView label, @NonNull ImageView lock, @NonNull ImageView selectionArrow,
      @NonNull TextView subtitle, @NonNull TextView title,
      @NonNull RelativeLayout topContributorContainer) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.divider = divider;
    this.icon = icon;
    this.label = label;
    this.lock = lock;
    this.selectionArrow = selectionArrow;
    this.subtitle = subtitle;
    this.title = title;
    this.topContributorContainer = topContributorContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DashboardCardHighlightsItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DashboardCardHighlightsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent only sets layout params for the root. Attaching is done by
    // hand, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.dashboard_card_highlights_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DashboardCardHighlightsItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.avatar;
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      // Runs before the other lookups. A broken avatar subtree throws from AvatarBinding.bind with
      // that subtree's missing id, and the ids checked later in this method are never reached.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.divider;
      // Bound as a plain View, so any view class with this id is accepted.
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = rootView.findViewById(id);
      if (label == null) {
        break missingId;
      }

      id = R.id.lock;
      ImageView lock = rootView.findViewById(id);
      if (lock == null) {
        break missingId;
      }

      id = R.id.selectionArrow;
      ImageView selectionArrow = rootView.findViewById(id);
      if (selectionArrow == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = rootView.findViewById(id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // Taken from the root, not looked up, so it cannot be missing. A root that is not a
      // RelativeLayout throws ClassCastException here, after all eight lookups have passed.
      RelativeLayout topContributorContainer = (RelativeLayout) rootView;

      return new DashboardCardHighlightsItemBinding((RelativeLayout) rootView, binding_avatar, divider, icon,
          label, lock, selectionArrow, subtitle, title, topContributorContainer);
    }
    // Only a break reaches this. For example, with lock missing, id is R.id.lock and the message
    // ends in id/lock, even when selectionArrow is missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
