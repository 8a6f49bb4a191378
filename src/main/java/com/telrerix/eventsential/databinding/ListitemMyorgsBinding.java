/*
 * Gives typed access to the organization list item: a RelativeLayout root with background strips,
 * a LinearLayout content block, a divider, a rounded icon, name text, a selection arrow, a
 * checkbox toggle and a top padding view. Callers get it from inflate, which creates the hierarchy
 * and delegates to bind, or by calling bind on an existing root. bind resolves the nine ids in
 * order and either returns a fully populated binding or throws before constructing anything.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.makeramen.roundedimageview.RoundedImageView;
import com.telrerix.eventsential.R;

public final class ListitemMyorgsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View backgroundBottom;

  @NonNull
  public final View backgroundTop;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final View divider;

  /**
   * Typed as the roundedimageview library's RoundedImageView. The view under this id must be that
   * class or a subclass, or the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final RoundedImageView icon;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView selectionArrow;

  /**
   * Typed as a CheckBox, so the layout must declare a CheckBox or subclass under this id, and its
   * checked state can be read or set through this field.
   */
  @NonNull
  public final CheckBox toggle;

  @NonNull
  public final View topPadding;

  private ListitemMyorgsBinding(@NonNull RelativeLayout rootView,
      @NonNull View backgroundBottom, @NonNull View backgroundTop, @NonNull LinearLayout content,
      @NonNull View divider, @NonNull RoundedImageView icon, @NonNull TextView name,
      @NonNull ImageView selectionArrow, @NonNull CheckBox toggle, @NonNull View topPadding) {
    this.rootView = rootView;
    this.backgroundBottom = backgroundBottom;
    this.backgroundTop = backgroundTop;
    this.content = content;
    this.divider = divider;
    this.icon = icon;
    this.name = name;
    this.selectionArrow = selectionArrow;
    this.toggle = toggle;
    this.topPadding = topPadding;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemMyorgsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemMyorgsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout parameters here. Attaching happens below, and only when
    // requested, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.listitem_myorgs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemMyorgsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Example: if icon exists but selectionArrow and toggle are both absent, the block exits at
    // selectionArrow's check with id still set to R.id.selectionArrow. toggle is never looked up
    // in that case.
    missingId: {
      id = R.id.backgroundBottom;
      View backgroundBottom = rootView.findViewById(id);
      if (backgroundBottom == null) {
        break missingId;
      }

      id = R.id.backgroundTop;
      View backgroundTop = rootView.findViewById(id);
      if (backgroundTop == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.icon;
      RoundedImageView icon = rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.selectionArrow;
      ImageView selectionArrow = rootView.findViewById(id);
      if (selectionArrow == null) {
        break missingId;
      }

      id = R.id.toggle;
      CheckBox toggle = rootView.findViewById(id);
      if (toggle == null) {
        break missingId;
      }

      id = R.id.topPadding;
      View topPadding = rootView.findViewById(id);
      if (topPadding == null) {
        break missingId;
      }

      return new ListitemMyorgsBinding((RelativeLayout) rootView, backgroundBottom, backgroundTop,
          content, divider, icon, name, selectionArrow, toggle, topPadding);
    }
    // Runs only after a break, with id holding the view that failed. The resulting message carries
    // the full resource name of that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
