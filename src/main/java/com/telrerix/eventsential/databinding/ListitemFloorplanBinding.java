/*
 * Holds eight child views of one listitem_floorplan row, rooted in a RelativeLayout, as public
 * final fields. The inflate overloads inflate the layout resource and delegate to bind, and bind
 * can also wrap a view that already exists. bind checks each id in a fixed order and throws a
 * NullPointerException naming the first one absent, so a returned binding has no null field.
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

public final class ListitemFloorplanBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View backgroundBottom;

  @NonNull
  public final View backgroundTop;

  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final ImageView disclosure;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView sectionHeader;

  @NonNull
  public final View topPadding;

  /**
   * Private, so instances come only from bind, which has already rejected nulls before calling
   * here.
   */
  private ListitemFloorplanBinding(@NonNull RelativeLayout rootView, @NonNull View backgroundBottom,
      @NonNull View backgroundTop, @NonNull RelativeLayout content, @NonNull ImageView disclosure,
      @NonNull View divider, @NonNull TextView label, @NonNull TextView sectionHeader,
      @NonNull View topPadding) {
    this.rootView = rootView;
    this.backgroundBottom = backgroundBottom;
    this.backgroundTop = backgroundTop;
    this.content = content;
    this.disclosure = disclosure;
    this.divider = divider;
    this.label = label;
    this.sectionHeader = sectionHeader;
    this.topPadding = topPadding;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root element's layout attributes are not applied as LayoutParams.
   */
  @NonNull
  public static ListitemFloorplanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemFloorplanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false; the parent only supplies LayoutParams and attaching is done
    // below.
    View root = inflater.inflate(R.layout.listitem_floorplan, parent, false);
    // parent must be non-null when attachToParent is true; the view is added before bind, so it
    // stays attached if bind throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order runs backgroundBottom, backgroundTop, content, disclosure, divider, label,
   * sectionHeader, topPadding. Example: if disclosure and label are both missing, the fourth
   * lookup fails first and the message names disclosure. The views typed as plain View accept any
   * class; the others throw ClassCastException if their id holds a different class.
   */
  @NonNull
  public static ListitemFloorplanBinding bind(@NonNull View rootView) {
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

      id = R.id.disclosure;
      ImageView disclosure = rootView.findViewById(id);
      if (disclosure == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = rootView.findViewById(id);
      if (label == null) {
        break missingId;
      }

      id = R.id.sectionHeader;
      TextView sectionHeader = rootView.findViewById(id);
      if (sectionHeader == null) {
        break missingId;
      }

      id = R.id.topPadding;
      View topPadding = rootView.findViewById(id);
      if (topPadding == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; the root must be a RelativeLayout or this
      // cast throws.
      return new ListitemFloorplanBinding((RelativeLayout) rootView, backgroundBottom, backgroundTop,
          content, disclosure, divider, label, sectionHeader, topPadding);
    }
    // id holds the first id that failed, turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
