/*
 * Binds the single booth TextView of the listitem_exhibitordetail_booth layout to its LinearLayout
 * root, inflating the layout first when one of the inflate overloads is used. bind makes one
 * lookup and throws if it fails, so a returned binding never holds a null booth.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ListitemExhibitordetailBoothBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView booth;

  private ListitemExhibitordetailBoothBinding(@NonNull LinearLayout rootView,
      @NonNull TextView booth) {
    this.rootView = rootView;
    this.booth = booth;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemExhibitordetailBoothBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemExhibitordetailBoothBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent only supplies LayoutParams; addView follows when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.listitem_exhibitordetail_booth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemExhibitordetailBoothBinding bind(@NonNull View rootView) {
    // With only one view there is no labeled block or id variable; R.id.booth goes straight to
    // both the lookup and the name resolution.
    TextView booth = rootView.findViewById(R.id.booth);
    if (booth == null) {
      String missingId = rootView.getResources().getResourceName(R.id.booth);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root must be a LinearLayout, otherwise this cast throws ClassCastException.
    return new ListitemExhibitordetailBoothBinding((LinearLayout) rootView, booth);
  }
}
