/*
 * Binds the views of the dashboard_card_timeline_post layout to typed fields so callers reach them
 * without repeated lookups. Either inflate overload creates the view tree and hands its root to
 * bind. bind finds each required child by ID, wraps the avatar subtree in its own AvatarBinding,
 * and builds an immutable holder. A missing child stops binding with a NullPointerException naming
 * that ID, so a layout edit that drops or renames one of these IDs fails at bind time rather than
 * at first use.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.AspectRatioImageView;

public final class DashboardCardTimelinePostBinding implements ViewBinding {
  private final FrameLayout rootView;

  /**
   * Nested binding for the avatar subtree, built by passing the view found under R.id.avatar to
   * AvatarBinding.bind.
   */
  public final AvatarBinding avatar;

  public final TextView cardTitle;

  public final CardView cardView;

  public final RelativeLayout mainContent;

  public final TextView message;

  public final TextView name;

  public final AspectRatioImageView photo;

  public final TextView timestamp;

  private DashboardCardTimelinePostBinding(FrameLayout rootView, AvatarBinding avatar,
      TextView cardTitle, CardView cardView, RelativeLayout mainContent, TextView message,
      TextView name, AspectRatioImageView photo, TextView timestamp) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.cardTitle = cardTitle;
    this.cardView = cardView;
    this.mainContent = mainContent;
    this.message = message;
    this.name = name;
    this.photo = photo;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DashboardCardTimelinePostBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout params from the XML are not applied; use the
    // three-argument overload when a container is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DashboardCardTimelinePostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when attaching is requested, so the parent only
    // supplies layout params and the add happens explicitly below; passing true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.dashboard_card_timeline_post, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DashboardCardTimelinePostBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its ID in id before checking, so on the first null the break leaves id
    // naming exactly that view, and later views are not searched.
    missingId: {
      id = R.id.avatar;
      View avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.cardTitle;
      TextView cardTitle = rootView.findViewById(id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.cardView;
      CardView cardView = rootView.findViewById(id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.mainContent;
      RelativeLayout mainContent = rootView.findViewById(id);
      if (mainContent == null) {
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

      id = R.id.photo;
      AspectRatioImageView photo = rootView.findViewById(id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = rootView.findViewById(id);
      if (timestamp == null) {
        break missingId;
      }

      // The cast requires the inflated layout's root to be a FrameLayout; any other root type
      // throws ClassCastException here.
      return new DashboardCardTimelinePostBinding((FrameLayout) rootView, binding_avatar, cardTitle,
          cardView, mainContent, message, name, photo, timestamp);
    }
    // For example, a layout without cardTitle exits with id equal to R.id.cardTitle, giving a
    // message that ends in a resource name of the form package:id/cardTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
