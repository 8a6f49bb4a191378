/*
 * Binds the listitem_related_exhibitor row layout to typed references for its eight child views.
 * Both inflate overloads build the view tree and pass its root to bind. bind looks up each child
 * by ID and creates an immutable instance only when all of them are found, so every public field
 * is non-null once an instance exists. If a child is absent, binding stops with a
 * NullPointerException that names the first missing ID in lookup order.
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

public final class ListitemRelatedExhibitorBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView exhibitorDetails;

  @NonNull
  public final TextView exhibitorName;

  @NonNull
  public final ImageView exhibitorToggle;

  @NonNull
  public final TextView featured;

  @NonNull
  public final ImageView selectionArrow;

  @NonNull
  public final View spacer;

  /**
   * Only bind calls this constructor, and only after every lookup has returned a non-null view.
   */
  private ListitemRelatedExhibitorBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout container, @NonNull View divider, @NonNull TextView exhibitorDetails,
      @NonNull TextView exhibitorName, @NonNull ImageView exhibitorToggle,
      @NonNull TextView featured, @NonNull ImageView selectionArrow, @NonNull View spacer) {
    this.rootView = rootView;
    this.container = container;
    this.divider = divider;
    this.exhibitorDetails = exhibitorDetails;
    this.exhibitorName = exhibitorName;
    this.exhibitorToggle = exhibitorToggle;
    this.featured = featured;
    this.selectionArrow = selectionArrow;
    this.spacer = spacer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemRelatedExhibitorBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater builds no layout params for the root, and the returned row is
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemRelatedExhibitorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so a given parent only supplies layout params for the root.
    // Any attaching happens below, which makes the inflated root, not the parent, the view that
    // gets bound.
    View root = inflater.inflate(R.layout.listitem_related_exhibitor, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemRelatedExhibitorBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block while id still holds the ID it was searching for.
    // For example, if divider is absent, container has already been found, id equals R.id.divider,
    // and the message names divider.
    missingId: {
      id = R.id.container;
      RelativeLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.exhibitorDetails;
      TextView exhibitorDetails = rootView.findViewById(id);
      if (exhibitorDetails == null) {
        break missingId;
      }

      id = R.id.exhibitorName;
      TextView exhibitorName = rootView.findViewById(id);
      if (exhibitorName == null) {
        break missingId;
      }

      id = R.id.exhibitorToggle;
      ImageView exhibitorToggle = rootView.findViewById(id);
      if (exhibitorToggle == null) {
        break missingId;
      }

      id = R.id.featured;
      TextView featured = rootView.findViewById(id);
      if (featured == null) {
        break missingId;
      }

      id = R.id.selectionArrow;
      ImageView selectionArrow = rootView.findViewById(id);
      if (selectionArrow == null) {
        break missingId;
      }

      id = R.id.spacer;
      View spacer = rootView.findViewById(id);
      if (spacer == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a RelativeLayout; any other root type throws
      // ClassCastException here after all lookups pass.
      return new ListitemRelatedExhibitorBinding((RelativeLayout) rootView, container, divider,
          exhibitorDetails, exhibitorName, exhibitorToggle, featured, selectionArrow, spacer);
    }
    // getResourceName turns the numeric ID into its package:type/entry name so the error message
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
