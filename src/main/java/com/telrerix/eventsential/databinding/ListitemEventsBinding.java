/*
 * Binds the views of one event card in a list: badge and caption text, the card and its inner
 * container, a logo that keeps an aspect ratio, and a status image. inflate creates the item from
 * its layout and bind checks each child by id, throwing a NullPointerException that names the
 * first one missing. The outer FrameLayout is exposed twice, once through getRoot and once as the
 * root field.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.AspectRatioImageView;

public final class ListitemEventsBinding implements ViewBinding {
  /**
   * The outer element must be a FrameLayout, because bind casts the given view to that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView badge;

  @NonNull
  public final TextView caption;

  @NonNull
  public final CardView card;

  @NonNull
  public final LinearLayout cardContainer;

  /**
   * Uses the app's AspectRatioImageView, so R.id.logo must point at a view of that class, not a
   * plain ImageView.
   */
  @NonNull
  public final AspectRatioImageView logo;

  /**
   * Same object as rootView: bind fills it by casting the root view rather than by an id lookup,
   * so it can never be missing.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final ImageView status;

  private ListitemEventsBinding(@NonNull FrameLayout rootView, @NonNull TextView badge,
      @NonNull TextView caption, @NonNull CardView card, @NonNull LinearLayout cardContainer,
      @NonNull AspectRatioImageView logo, @NonNull FrameLayout root, @NonNull ImageView status) {
    this.rootView = rootView;
    this.badge = badge;
    this.caption = caption;
    this.card = card;
    this.cardContainer = cardContainer;
    this.logo = logo;
    this.root = root;
    this.status = status;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemEventsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the item has no layout params until it is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemEventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps root as the event item rather than the parent; with attachToParent true, parent
    // must not be null for addView.
    View root = inflater.inflate(R.layout.listitem_events, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemEventsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.badge;
      TextView badge = rootView.findViewById(id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.caption;
      TextView caption = rootView.findViewById(id);
      if (caption == null) {
        break missingId;
      }

      id = R.id.card;
      CardView card = rootView.findViewById(id);
      if (card == null) {
        break missingId;
      }

      id = R.id.cardContainer;
      LinearLayout cardContainer = rootView.findViewById(id);
      if (cardContainer == null) {
        break missingId;
      }

      id = R.id.logo;
      AspectRatioImageView logo = rootView.findViewById(id);
      if (logo == null) {
        break missingId;
      }

      // Assigned between lookups but never breaks the block; it throws ClassCastException if the
      // root is not a FrameLayout, before status is checked.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.status;
      ImageView status = rootView.findViewById(id);
      if (status == null) {
        break missingId;
      }

      // rootView is cast again for the root slot, so getRoot() and root always hold the same view.
      return new ListitemEventsBinding((FrameLayout) rootView, badge, caption, card, cardContainer,
          logo, root, status);
    }
    // The last id assigned before the break names the view that was not found, and that name goes
    // into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
