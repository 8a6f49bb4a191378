/*
 * Holds eight child views of one listitem_feed row, rooted in a RelativeLayout, as public final
 * fields. The inflate overloads inflate the layout resource and pass its root to bind; bind can
 * also wrap an existing view. bind checks each id in a fixed order and throws a
 * NullPointerException naming the first one absent, so no field of a returned binding is null.
 * getRoot returns the RelativeLayout that bind received.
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

public final class ListitemFeedBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View backgroundBottom;

  @NonNull
  public final View backgroundTop;

  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final View divider;

  @NonNull
  public final ImageView selectionArrow;

  @NonNull
  public final TextView timestamp;

  @NonNull
  public final TextView title;

  @NonNull
  public final View topPadding;

  /**
   * Private, so bind is the only producer; the arguments are stored unchecked because bind has
   * already found each one.
   */
  private ListitemFeedBinding(@NonNull RelativeLayout rootView, @NonNull View backgroundBottom,
      @NonNull View backgroundTop, @NonNull RelativeLayout content, @NonNull View divider,
      @NonNull ImageView selectionArrow, @NonNull TextView timestamp, @NonNull TextView title,
      @NonNull View topPadding) {
    this.rootView = rootView;
    this.backgroundBottom = backgroundBottom;
    this.backgroundTop = backgroundTop;
    this.content = content;
    this.divider = divider;
    this.selectionArrow = selectionArrow;
    this.timestamp = timestamp;
    this.title = title;
    this.topPadding = topPadding;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root element's layout attributes are ignored during inflation.
   */
  @NonNull
  public static ListitemFeedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemFeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the parent only supplies LayoutParams; attaching is done by
    // addView below.
    View root = inflater.inflate(R.layout.listitem_feed, parent, false);
    // Requires a non-null parent when attachToParent is true; the row is added before bind, so it
    // stays attached if bind throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * findViewById searches the whole tree, so any view carrying these ids can be bound. Example: if
   * title, the seventh lookup, is absent, the message names title and topPadding is never checked.
   * timestamp, title and selectionArrow fail with ClassCastException if their id holds a view of
   * another class.
   */
  @NonNull
  public static ListitemFeedBinding bind(@NonNull View rootView) {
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

      id = R.id.selectionArrow;
      ImageView selectionArrow = rootView.findViewById(id);
      if (selectionArrow == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = rootView.findViewById(id);
      if (timestamp == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.topPadding;
      View topPadding = rootView.findViewById(id);
      if (topPadding == null) {
        break missingId;
      }

      // Reached only when all eight views were found; the root must be a RelativeLayout or this
      // cast throws.
      return new ListitemFeedBinding((RelativeLayout) rootView, backgroundBottom, backgroundTop,
          content, divider, selectionArrow, timestamp, title, topPadding);
    }
    // Reports the failing id by resource name, e.g. "com.telrerix.eventsential:id/title".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
