/*
 * Binds the contact-search screen: a search box and search button, instruction and no-items text
 * views, a list view and the nested toolbar binding. inflate builds the tree from the layout, and
 * bind looks each child up by id in a fixed order. bind builds the binding only once every lookup
 * succeeds; otherwise it throws with the first absent view's resource name.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityContactSearchBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView instructions;

  @NonNull
  public final ListView listView;

  @NonNull
  public final TextView noItems;

  @NonNull
  public final AppCompatImageButton search;

  @NonNull
  public final EditText searchBox;

  @NonNull
  public final ToolbarBinding toolbar;

  private ActivityContactSearchBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView instructions, @NonNull ListView listView, @NonNull TextView noItems,
      @NonNull AppCompatImageButton search, @NonNull EditText searchBox,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.instructions = instructions;
    this.listView = listView;
    this.noItems = noItems;
    this.search = search;
    this.searchBox = searchBox;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContactSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContactSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when the caller asks to attach, so the returned root stays the
    // layout's own top view; the manual addView below then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_contact_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContactSearchBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Each failed check breaks out with id still set to the view just sought. For example, if only
    // searchBox is absent, the checks for instructions through search pass and the message names
    // searchBox.
    missingId: {
      id = R.id.instructions;
      TextView instructions = rootView.findViewById(id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.noItems;
      TextView noItems = rootView.findViewById(id);
      if (noItems == null) {
        break missingId;
      }

      id = R.id.search;
      AppCompatImageButton search = rootView.findViewById(id);
      if (search == null) {
        break missingId;
      }

      id = R.id.searchBox;
      EditText searchBox = rootView.findViewById(id);
      if (searchBox == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      // Any exception from the nested toolbar bind propagates unchanged.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The cast requires the layout's top element to be a RelativeLayout; otherwise a
      // ClassCastException is thrown here.
      return new ActivityContactSearchBinding((RelativeLayout) rootView, instructions, listView,
          noItems, search, searchBox, binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
