/*
 * Binds the navigation_menu_item layout, whose FrameLayout root is the only view exposed, through
 * getRoot.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class NavigationMenuItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private NavigationMenuItemBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationMenuItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationMenuItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // bind does no id lookups, so the binding is just the inflated root cast to FrameLayout.
    View root = inflater.inflate(R.layout.navigation_menu_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationMenuItemBinding bind(@NonNull View rootView) {
    // With no child lookups there is nothing else to catch a null root, so it is checked here
    // before it is stored.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new NavigationMenuItemBinding((FrameLayout) rootView);
  }
}
