/*
 * Binds the listitem_alerts layout to a holder with twelve typed child views under a
 * RelativeLayout root. inflate creates the row tree and calls bind, which looks up each child by
 * id in a fixed order and builds the holder only after all twelve are found. The first missing id
 * stops the search and becomes the message of a NullPointerException. Several fields are typed
 * only as View, so their specific class is not fixed by this holder.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ListitemAlertsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView alertDatestamp;

  @NonNull
  public final ImageView alertImportant;

  @NonNull
  public final TextView alertTitle;

  @NonNull
  public final ImageView alertUnread;

  /**
   * Typed as plain View, so callers need a cast to use any subclass methods on it.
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
  public final FrameLayout iconContainer;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final ImageView selectionArrow;

  @NonNull
  public final View topPadding;

  private ListitemAlertsBinding(@NonNull RelativeLayout rootView, @NonNull TextView alertDatestamp,
      @NonNull ImageView alertImportant, @NonNull TextView alertTitle,
      @NonNull ImageView alertUnread, @NonNull View backgroundBottom, @NonNull View backgroundTop,
      @NonNull RelativeLayout content, @NonNull View divider, @NonNull FrameLayout iconContainer,
      @NonNull ProgressBar progress, @NonNull ImageView selectionArrow, @NonNull View topPadding) {
    this.rootView = rootView;
    this.alertDatestamp = alertDatestamp;
    this.alertImportant = alertImportant;
    this.alertTitle = alertTitle;
    this.alertUnread = alertUnread;
    this.backgroundBottom = backgroundBottom;
    this.backgroundTop = backgroundTop;
    this.content = content;
    this.divider = divider;
    this.iconContainer = iconContainer;
    this.progress = progress;
    this.selectionArrow = selectionArrow;
    this.topPadding = topPadding;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemAlertsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the row root comes back detached and without parent-based layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemAlertsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false; attaching is left to the branch below so the root is added at most
    // once.
    View root = inflater.inflate(R.layout.listitem_alerts, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemAlertsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The id is assigned before each lookup; a break then leaves id naming the view that was not
      // found.
      id = R.id.alertDatestamp;
      TextView alertDatestamp = rootView.findViewById(id);
      if (alertDatestamp == null) {
        break missingId;
      }

      id = R.id.alertImportant;
      ImageView alertImportant = rootView.findViewById(id);
      if (alertImportant == null) {
        break missingId;
      }

      id = R.id.alertTitle;
      TextView alertTitle = rootView.findViewById(id);
      if (alertTitle == null) {
        break missingId;
      }

      id = R.id.alertUnread;
      ImageView alertUnread = rootView.findViewById(id);
      if (alertUnread == null) {
        break missingId;
      }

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

      // content is declared as RelativeLayout, so the view with this id must be a RelativeLayout
      // or a subclass.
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

      id = R.id.iconContainer;
      FrameLayout iconContainer = rootView.findViewById(id);
      if (iconContainer == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.selectionArrow;
      ImageView selectionArrow = rootView.findViewById(id);
      if (selectionArrow == null) {
        break missingId;
      }

      // topPadding is the last check; if it alone were absent, eleven lookups would succeed and
      // the error would still name topPadding.
      id = R.id.topPadding;
      View topPadding = rootView.findViewById(id);
      if (topPadding == null) {
        break missingId;
      }

      // Every lookup returned a view, so the holder is built; the cast requires the row root to be
      // a RelativeLayout.
      return new ListitemAlertsBinding((RelativeLayout) rootView, alertDatestamp, alertImportant,
          alertTitle, alertUnread, backgroundBottom, backgroundTop, content, divider, iconContainer,
          progress, selectionArrow, topPadding);
    }
    // getResourceName yields the package:type/name string for the id, so the message names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
