/*
 * Binds the views of the fragment_timeline layout, whose root must be a RelativeLayout. inflate
 * creates the tree from that layout, optionally adds it to a parent, and hands the root to bind.
 * bind looks up seven required children by id in a fixed order and passes them to the private
 * constructor. No child is wrapped in a nested binding: each field is the view itself, typed as
 * the class the lookup assigns it to. If a lookup comes back null, bind throws a
 * NullPointerException naming that id.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telrerix.eventsential.R;

public final class FragmentTimelineBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as the Material FloatingActionButton, so the view under R.id.fabCompose must be that
   * class or a subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final FloatingActionButton fabCompose;

  @NonNull
  public final ListView listView;

  @NonNull
  public final FrameLayout mainContent;

  @NonNull
  public final TextView newActivityButton;

  @NonNull
  public final FrameLayout newActivityButtonContainer;

  @NonNull
  public final TextView noItems;

  /**
   * The AndroidX SwipeRefreshLayout is stored like the other views, with no listener or state set
   * by this class.
   */
  @NonNull
  public final SwipeRefreshLayout refresh;

  private FragmentTimelineBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton fabCompose, @NonNull ListView listView,
      @NonNull FrameLayout mainContent, @NonNull TextView newActivityButton,
      @NonNull FrameLayout newActivityButtonContainer, @NonNull TextView noItems,
      @NonNull SwipeRefreshLayout refresh) {
    this.rootView = rootView;
    this.fabCompose = fabCompose;
    this.listView = listView;
    this.mainContent = mainContent;
    this.newActivityButton = newActivityButton;
    this.newActivityButtonContainer = newActivityButtonContainer;
    this.noItems = noItems;
    this.refresh = refresh;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTimelineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTimelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_timeline, parent, false);
    // parent.addView needs a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTimelineBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fabCompose;
      FloatingActionButton fabCompose = rootView.findViewById(id);
      if (fabCompose == null) {
        break missingId;
      }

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

      id = R.id.newActivityButton;
      TextView newActivityButton = rootView.findViewById(id);
      if (newActivityButton == null) {
        break missingId;
      }

      // For example, if the first four lookups succeed and newActivityButtonContainer is absent,
      // id is left at R.id.newActivityButtonContainer, and noItems and refresh are never looked
      // up.
      id = R.id.newActivityButtonContainer;
      FrameLayout newActivityButtonContainer = rootView.findViewById(id);
      if (newActivityButtonContainer == null) {
        break missingId;
      }

      id = R.id.noItems;
      TextView noItems = rootView.findViewById(id);
      if (noItems == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = rootView.findViewById(id);
      if (refresh == null) {
        break missingId;
      }

      return new FragmentTimelineBinding((RelativeLayout) rootView, fabCompose, listView,
          mainContent, newActivityButton, newActivityButtonContainer, noItems, refresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
