/*
 * Binds the list_control_panel_item_selected layout, whose whole tree is a single TextView. Unlike
 * the other holders, bind performs no id lookups: it rejects a null root and then stores the root
 * twice, as both rootView and item.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ListControlPanelItemSelectedBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView item;

  private ListControlPanelItemSelectedBinding(@NonNull TextView rootView, @NonNull TextView item) {
    this.rootView = rootView;
    this.item = item;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListControlPanelItemSelectedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListControlPanelItemSelectedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_control_panel_item_selected, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListControlPanelItemSelectedBinding bind(@NonNull View rootView) {
    // Fails with a plain "rootView" message rather than a missing-view message, since there are no
    // child ids to report.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // item is the root itself; the cast throws ClassCastException if the layout root is not a
    // TextView.
    TextView item = (TextView) rootView;

    // Both arguments are the same object, so item and getRoot always refer to one view.
    return new ListControlPanelItemSelectedBinding((TextView) rootView, item);
  }
}
