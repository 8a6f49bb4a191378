/*
 * Binds the highlights dashboard card: a FrameLayout root with a title text, the card's
 * LinearLayout, and a LinearLayout that holds the items. bind looks up the three children in field
 * order and returns a binding only when all are found; otherwise it throws naming the first
 * missing id. This class binds only the items container itself, not anything later placed inside
 * it.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class DashboardCardHighlightsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final LinearLayout highlightsCard;

  @NonNull
  public final LinearLayout itemsContainer;

  private DashboardCardHighlightsBinding(@NonNull FrameLayout rootView,
      @NonNull TextView cardTitle, @NonNull LinearLayout highlightsCard,
      @NonNull LinearLayout itemsContainer) {
    this.rootView = rootView;
    this.cardTitle = cardTitle;
    this.highlightsCard = highlightsCard;
    this.itemsContainer = itemsContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DashboardCardHighlightsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DashboardCardHighlightsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params for the root, but the inflater never attaches. The flag
    // triggers addView here instead, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dashboard_card_highlights, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DashboardCardHighlightsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.cardTitle;
      TextView cardTitle = rootView.findViewById(id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.highlightsCard;
      LinearLayout highlightsCard = rootView.findViewById(id);
      if (highlightsCard == null) {
        break missingId;
      }

      id = R.id.itemsContainer;
      LinearLayout itemsContainer = rootView.findViewById(id);
      if (itemsContainer == null) {
        break missingId;
      }

      // The cast comes after the lookups, so a non-FrameLayout root throws ClassCastException only
      // once every child has been found.
      return new DashboardCardHighlightsBinding((FrameLayout) rootView, cardTitle, highlightsCard,
          itemsContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
