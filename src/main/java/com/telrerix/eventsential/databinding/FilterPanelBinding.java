/*
 * Binds the filter_panel layout, whose root is a FilterPanelContainer, to typed fields for its
 * buttons, list and top bar. Inflate passes the new root to bind, which looks up each child by id
 * and stops with a NullPointerException naming the first id not found.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.FilterPanelContainer;
import com.telrerix.eventsential.layout.NestedScrollingListView;

public final class FilterPanelBinding implements ViewBinding {
  @NonNull
  private final FilterPanelContainer rootView;

  @NonNull
  public final AppCompatButton filterClearButton;

  @NonNull
  public final AppCompatButton filterCloseButton;

  @NonNull
  public final NestedScrollingListView filterListView;

  /**
   * Same object as the root: bind casts the root into this field rather than looking it up, so
   * this field and getRoot always return the same container.
   */
  @NonNull
  public final FilterPanelContainer filterPanelContent;

  @NonNull
  public final FrameLayout filterTopBar;

  private FilterPanelBinding(@NonNull FilterPanelContainer rootView,
      @NonNull AppCompatButton filterClearButton, @NonNull AppCompatButton filterCloseButton,
      @NonNull NestedScrollingListView filterListView,
      @NonNull FilterPanelContainer filterPanelContent, @NonNull FrameLayout filterTopBar) {
    this.rootView = rootView;
    this.filterClearButton = filterClearButton;
    this.filterCloseButton = filterCloseButton;
    this.filterListView = filterListView;
    this.filterPanelContent = filterPanelContent;
    this.filterTopBar = filterTopBar;
  }

  @Override
  @NonNull
  public FilterPanelContainer getRoot() {
    return rootView;
  }

  @NonNull
  public static FilterPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true the parent must be non-null, since addView is called on it. The
   * parent is also passed to the inflater with attachment off, where it only shapes layout params,
   * so the binding's root is the panel and not the parent.
   */
  @NonNull
  public static FilterPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.filter_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilterPanelBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.filterClearButton;
      AppCompatButton filterClearButton = rootView.findViewById(id);
      if (filterClearButton == null) {
        break missingId;
      }

      id = R.id.filterCloseButton;
      AppCompatButton filterCloseButton = rootView.findViewById(id);
      if (filterCloseButton == null) {
        break missingId;
      }

      id = R.id.filterListView;
      NestedScrollingListView filterListView = rootView.findViewById(id);
      if (filterListView == null) {
        break missingId;
      }

      // There is no id lookup and no null check here, because the cast reuses rootView. A root of
      // another type throws ClassCastException at this point, after the first three lookups,
      // instead of being reported as a missing view.
      FilterPanelContainer filterPanelContent = (FilterPanelContainer) rootView;

      id = R.id.filterTopBar;
      FrameLayout filterTopBar = rootView.findViewById(id);
      if (filterTopBar == null) {
        break missingId;
      }

      return new FilterPanelBinding((FilterPanelContainer) rootView, filterClearButton,
          filterCloseButton, filterListView, filterPanelContent, filterTopBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
