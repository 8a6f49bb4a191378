/*
 * Binds the custom list layout: a list view, an empty-state text view and an included control
 * panel that gets its own ListControlPanelBinding. bind finds each view by ID in order, hands the
 * panel view to ListControlPanelBinding.bind, and throws a NullPointerException naming the first
 * missing ID. The inflate overloads feed their root into bind.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class FragmentCustomListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * A nested binding for the included panel, so callers reach its views through this field rather
   * than by ID.
   */
  @NonNull
  public final ListControlPanelBinding controlPanel;

  @NonNull
  public final ListView listView;

  @NonNull
  public final TextView noItems;

  private FragmentCustomListBinding(@NonNull RelativeLayout rootView,
      @NonNull ListControlPanelBinding controlPanel, @NonNull ListView listView,
      @NonNull TextView noItems) {
    this.rootView = rootView;
    this.controlPanel = controlPanel;
    this.listView = listView;
    this.noItems = noItems;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCustomListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCustomListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done after inflation. With attachToParent true, parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.fragment_custom_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCustomListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.controlPanel;
      // Found as a plain View because only its binding, not the view itself, is stored.
      View controlPanel = rootView.findViewById(id);
      if (controlPanel == null) {
        break missingId;
      }
      // Binding the panel before the remaining lookups means any failure inside the panel's own
      // bind is raised ahead of a missing listView or noItems.
      ListControlPanelBinding binding_controlPanel = ListControlPanelBinding.bind(controlPanel);

      id = R.id.listView;
      ListView listView = (ListView) rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.noItems;
      TextView noItems = (TextView) rootView.findViewById(id);
      if (noItems == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only here, after every child has been found.
      return new FragmentCustomListBinding((RelativeLayout) rootView, binding_controlPanel,
          listView, noItems);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
