/*
 * Wraps the directory screen's layout, whose root is a RelativeLayout, and holds direct references
 * to its list, main content frame, empty-state text and a nested snackbar binding. Either inflate
 * overload creates the view tree and hands it to bind, which looks each child up by id once, so
 * callers read the public fields instead of repeating findViewById. bind throws as soon as a
 * required view is absent, so a returned instance has every field set.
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

public final class FragmentDirectoryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView listView;

  @NonNull
  public final FrameLayout mainContent;

  @NonNull
  public final TextView noItems;

  @NonNull
  public final SnackbarBinding snackbar;

  private FragmentDirectoryBinding(@NonNull RelativeLayout rootView, @NonNull ListView listView,
      @NonNull FrameLayout mainContent, @NonNull TextView noItems,
      @NonNull SnackbarBinding snackbar) {
    this.rootView = rootView;
    this.listView = listView;
    this.mainContent = mainContent;
    this.noItems = noItems;
    this.snackbar = snackbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDirectoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDirectoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets the parent supply layout parameters for the root, while attaching
    // is left to the explicit addView below, which needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_directory, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDirectoryBinding bind(@NonNull View rootView) {
    // id holds the last id looked up, so breaking out of the labeled block leaves the missing
    // view's id here for the error message.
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

      id = R.id.snackbar;
      View snackbar = rootView.findViewById(id);
      if (snackbar == null) {
        break missingId;
      }
      // The snackbar view is bound through its own binding class, so its children are reached as
      // fields of snackbar.
      SnackbarBinding binding_snackbar = SnackbarBinding.bind(snackbar);

      return new FragmentDirectoryBinding((RelativeLayout) rootView, listView, mainContent, noItems,
          binding_snackbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
