/*
 * Binds the checkBox and headingLabel views of one listitem_filter row to its FrameLayout root.
 * The inflate overloads inflate the layout resource and pass its root to bind, which looks up both
 * ids and throws for the first one missing, so a returned binding holds no null.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ListitemFilterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final TextView headingLabel;

  private ListitemFilterBinding(@NonNull FrameLayout rootView, @NonNull CheckBox checkBox,
      @NonNull TextView headingLabel) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.headingLabel = headingLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching; addView runs only when attachToParent is true and then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.listitem_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Example: if checkBox is missing, the block exits at once, headingLabel is never looked up, and
   * the message names checkBox even if headingLabel is also absent.
   */
  @NonNull
  public static ListitemFilterBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with its id kept in id.
    int id;
    missingId: {
      id = R.id.checkBox;
      CheckBox checkBox = rootView.findViewById(id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.headingLabel;
      TextView headingLabel = rootView.findViewById(id);
      if (headingLabel == null) {
        break missingId;
      }

      return new ListitemFilterBinding((FrameLayout) rootView, checkBox, headingLabel);
    }
    // id still holds the id that failed, resolved here to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
