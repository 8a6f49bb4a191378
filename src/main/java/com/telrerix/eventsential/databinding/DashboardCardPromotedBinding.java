/*
 * Binds the promoted dashboard card: a FrameLayout root, a RelativeLayout card inside it, a title
 * text, and an image view and a text view for the card content. bind resolves four children by id
 * and takes container straight from the root, then builds the binding. A missing child ends in a
 * NullPointerException naming it.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class DashboardCardPromotedBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout card;

  @NonNull
  public final TextView cardTitle;

  /**
   * Not a separate child: bind sets it to the root, so container and getRoot() return the same
   * FrameLayout.
   */
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final ImageView imageContent;

  @NonNull
  public final TextView textContent;

  private DashboardCardPromotedBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout card, @NonNull TextView cardTitle, @NonNull FrameLayout container,
      @NonNull ImageView imageContent, @NonNull TextView textContent) {
    this.rootView = rootView;
    this.card = card;
    this.cardTitle = cardTitle;
    this.container = container;
    this.imageContent = imageContent;
    this.textContent = textContent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DashboardCardPromotedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DashboardCardPromotedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent shapes only the root's layout params. The flag controls the manual addView below,
    // which needs a non-null parent when true.
    View root = inflater.inflate(R.layout.dashboard_card_promoted, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DashboardCardPromotedBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.card;
      RelativeLayout card = rootView.findViewById(id);
      if (card == null) {
        break missingId;
      }

      id = R.id.cardTitle;
      TextView cardTitle = rootView.findViewById(id);
      if (cardTitle == null) {
        break missingId;
      }

      // The cast sits between lookups, so a root of the wrong type throws ClassCastException after
      // card and cardTitle are found but before imageContent is checked.
      FrameLayout container = (FrameLayout) rootView;

      id = R.id.imageContent;
      ImageView imageContent = rootView.findViewById(id);
      if (imageContent == null) {
        break missingId;
      }

      id = R.id.textContent;
      TextView textContent = rootView.findViewById(id);
      if (textContent == null) {
        break missingId;
      }

      return new DashboardCardPromotedBinding((FrameLayout) rootView, card, cardTitle, container,
          imageContent, textContent);
    }
    // Reached only after a break, with id set to the first missing child. For example, it is
    // R.id.imageContent when both content views are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
