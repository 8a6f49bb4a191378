/*
 * Binds the my orgs layout: a RelativeLayout root with a FloatingActionButton add, a TextView
 * noItems and an ESRecyclerView orgs. inflate expands R.layout.fragment_myorgs and hands the root
 * to bind. bind checks add, noItems and orgs in that order and throws a NullPointerException
 * naming the first id it cannot find.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.ESRecyclerView;

public final class FragmentMyorgsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton add;

  @NonNull
  public final TextView noItems;

  /**
   * Declared with the ESRecyclerView type, so the view under R.id.orgs must be that class or a
   * subclass, or the assignment from findViewById fails with a ClassCastException.
   */
  @NonNull
  public final ESRecyclerView orgs;

  private FragmentMyorgsBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton add, @NonNull TextView noItems, @NonNull ESRecyclerView orgs) {
    this.rootView = rootView;
    this.add = add;
    this.noItems = noItems;
    this.orgs = orgs;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMyorgsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMyorgsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with parent for layout params but not attached; addView attaches when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_myorgs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMyorgsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.add;
      FloatingActionButton add = rootView.findViewById(id);
      if (add == null) {
        break missingId;
      }

      id = R.id.noItems;
      TextView noItems = rootView.findViewById(id);
      if (noItems == null) {
        break missingId;
      }

      id = R.id.orgs;
      ESRecyclerView orgs = rootView.findViewById(id);
      if (orgs == null) {
        break missingId;
      }

      return new FragmentMyorgsBinding((RelativeLayout) rootView, add, noItems, orgs);
    }
    // With add present but both noItems and orgs absent, id holds R.id.noItems here, because the
    // block is left at the first failed check.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
