/*
 * Gives typed access to the person picker layout's children: a ListView, a FrameLayout, a TextView
 * and an included toolbar. Both inflate overloads end in bind, which checks each required child by
 * id in a fixed order and either builds the holder or throws naming the first absent id.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityPersonPickerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView listView;

  @NonNull
  public final FrameLayout mainContent;

  @NonNull
  public final TextView noItems;

  @NonNull
  public final ToolbarBinding toolbar;

  private ActivityPersonPickerBinding(@NonNull RelativeLayout rootView, @NonNull ListView listView,
      @NonNull FrameLayout mainContent, @NonNull TextView noItems,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.listView = listView;
    this.mainContent = mainContent;
    this.noItems = noItems;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPersonPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root without container layout params, and false keeps the addView
    // branch below from running.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPersonPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params here; attaching happens below, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_person_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPersonPickerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.listView;
      ListView listView = rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.mainContent;
      FrameLayout mainContent = rootView.findViewById(id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.noItems;
      TextView noItems = rootView.findViewById(id);
      if (noItems == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      // The toolbar is found as a plain View and wrapped with ToolbarBinding.bind; the field keeps
      // that binding, not the view.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      return new ActivityPersonPickerBinding((RelativeLayout) rootView, listView, mainContent,
          noItems, binding_toolbar);
    }
    // Reached only by a break, with id left at the failing lookup: if listView and mainContent
    // resolve but noItems does not, the message names R.id.noItems.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
