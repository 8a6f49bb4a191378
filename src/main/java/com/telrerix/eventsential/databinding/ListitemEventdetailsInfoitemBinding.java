/*
 * Binds the views of one event-details info row: a divider, two label fields, a selection arrow
 * and a spacer. The inflate overloads create the row and pass it to bind, which looks the views up
 * by id and builds the holder straight away. Unlike the other row bindings, it has no labelled
 * missing-view block and never throws for an absent child.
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

public final class ListitemEventdetailsInfoitemBinding implements ViewBinding {
  /**
   * Outer view of the row; bind's cast requires the layout's outer element to be a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * divider and spacer are plain View, so only generic View methods are available on them.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView label1;

  @NonNull
  public final ImageView selectionArrow;

  @NonNull
  public final View spacer;

  private ListitemEventdetailsInfoitemBinding(@NonNull RelativeLayout rootView,
      @NonNull View divider, @NonNull TextView label, @NonNull TextView label1,
      @NonNull ImageView selectionArrow, @NonNull View spacer) {
    this.rootView = rootView;
    this.divider = divider;
    this.label = label;
    this.label1 = label1;
    this.selectionArrow = selectionArrow;
    this.spacer = spacer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemEventdetailsInfoitemBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation with no parent; the caller adds the row to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemEventdetailsInfoitemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is inflated unattached so that root is the row; if attachToParent is true, parent
    // must be non-null for addView.
    View root = inflater.inflate(R.layout.listitem_eventdetails_infoitem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemEventdetailsInfoitemBinding bind(@NonNull View rootView) {
    // None of these views is required, so no missing-view check is made.
    View divider = rootView.findViewById(R.id.divider);
    TextView label = rootView.findViewById(R.id.label);
    TextView label1 = rootView.findViewById(R.id.label);
    ImageView selectionArrow = rootView.findViewById(R.id.selectionArrow);
    View spacer = rootView.findViewById(R.id.spacer);
    // The cast is the only step here that can fail: a root that is not a RelativeLayout throws
    // ClassCastException.
    return new ListitemEventdetailsInfoitemBinding((RelativeLayout) rootView, divider, label,
        label1, selectionArrow, spacer);
  }
}
