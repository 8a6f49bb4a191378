/*
 * Holds eleven child views of one listitem_exhibitors row, rooted in a RelativeLayout, as public
 * final fields. The inflate overloads inflate the layout resource and delegate to bind, and bind
 * can also be called on a view that already exists. bind looks the ids up in a fixed order and
 * stops at the first one missing, throwing a NullPointerException that names it, so a returned
 * binding has no null field. getRoot returns the RelativeLayout that bind was given.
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

public final class ListitemExhibitorsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * backgroundBottom, backgroundTop, divider and topPadding are typed as plain View, so their
   * lookups accept any view class and only a missing id can fail them.
   */
  @NonNull
  public final View backgroundBottom;

  @NonNull
  public final View backgroundTop;

  @NonNull
  public final RelativeLayout content;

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
  public final TextView sectionHeader;

  @NonNull
  public final ImageView selectionArrow;

  @NonNull
  public final View topPadding;

  /**
   * Private, so instances exist only through bind; the references are stored unchecked because
   * bind has already rejected nulls.
   */
  private ListitemExhibitorsBinding(@NonNull RelativeLayout rootView, @NonNull View backgroundBottom,
      @NonNull View backgroundTop, @NonNull RelativeLayout content, @NonNull View divider,
      @NonNull TextView exhibitorDetails, @NonNull TextView exhibitorName,
      @NonNull ImageView exhibitorToggle, @NonNull TextView featured, @NonNull TextView sectionHeader,
      @NonNull ImageView selectionArrow, @NonNull View topPadding) {
    this.rootView = rootView;
    this.backgroundBottom = backgroundBottom;
    this.backgroundTop = backgroundTop;
    this.content = content;
    this.divider = divider;
    this.exhibitorDetails = exhibitorDetails;
    this.exhibitorName = exhibitorName;
    this.exhibitorToggle = exhibitorToggle;
    this.featured = featured;
    this.sectionHeader = sectionHeader;
    this.selectionArrow = selectionArrow;
    this.topPadding = topPadding;
  }

  /**
   * Returns the RelativeLayout passed to bind, the same object on every call.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root element's layout attributes are not turned into LayoutParams.
   */
  @NonNull
  public static ListitemExhibitorsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemExhibitorsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching is requested, so the parent only shapes
    // LayoutParams here.
    View root = inflater.inflate(R.layout.listitem_exhibitors, parent, false);
    // parent must be non-null when attachToParent is true; the view is added before bind, so it
    // stays attached if bind throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run from backgroundBottom through topPadding and cannot be reordered without changing
   * which id the exception reports. Example: if featured, the eighth lookup, is missing, the first
   * seven succeed and sectionHeader, selectionArrow and topPadding are never looked up. TextView
   * and ImageView fields fail with ClassCastException if their id holds a view of another class.
   */
  @NonNull
  public static ListitemExhibitorsBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with its id kept in id.
    int id;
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
      RelativeLayout content = rootView.findViewById(id);
      if (content == null) {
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

      id = R.id.sectionHeader;
      TextView sectionHeader = rootView.findViewById(id);
      if (sectionHeader == null) {
        break missingId;
      }

      id = R.id.selectionArrow;
      ImageView selectionArrow = rootView.findViewById(id);
      if (selectionArrow == null) {
        break missingId;
      }

      id = R.id.topPadding;
      View topPadding = rootView.findViewById(id);
      if (topPadding == null) {
        break missingId;
      }

      // Reached only after all eleven lookups found a view; the cast throws ClassCastException if
      // rootView is not a RelativeLayout.
      return new ListitemExhibitorsBinding((RelativeLayout) rootView, backgroundBottom, backgroundTop,
          content, divider, exhibitorDetails, exhibitorName, exhibitorToggle, featured,
          sectionHeader, selectionArrow, topPadding);
    }
    // Names only the first missing id, e.g. "com.telrerix.eventsential:id/featured".
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id is reported, so fixing it may surface the next one on the
    // following call.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
