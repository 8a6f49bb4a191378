/*
 * Binds the listitem_checkable_for_listview layout to a holder with one CheckBox under a
 * FrameLayout root. It has the same shape as ListitemCheckableBinding but inflates a different
 * layout resource. bind looks the CheckBox up by id and either builds the holder or throws a
 * NullPointerException naming the missing id.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ListitemCheckableForListviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CheckBox checkBox;

  private ListitemCheckableForListviewBinding(@NonNull FrameLayout rootView,
      @NonNull CheckBox checkBox) {
    this.rootView = rootView;
    this.checkBox = checkBox;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemCheckableForListviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the full form with a null parent, so the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemCheckableForListviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here; the branch below adds the root only on request, and then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.listitem_checkable_for_listview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemCheckableForListviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.checkBox;
      // The id is stored before the lookup so that the error path names checkBox when it is
      // absent.
      CheckBox checkBox = rootView.findViewById(id);
      if (checkBox == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout; another root type throws
      // ClassCastException.
      return new ListitemCheckableForListviewBinding((FrameLayout) rootView, checkBox);
    }
    // The resource name, not the raw integer, goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
