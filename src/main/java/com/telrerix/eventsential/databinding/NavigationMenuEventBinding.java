/*
 * Wraps the navigation_menu_event layout, whose root is itself the menu ListView, so navMenu and
 * getRoot return the same object.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

import java.util.Objects;

public final class NavigationMenuEventBinding implements ViewBinding {
  @NonNull
  private final ListView rootView;

  @NonNull
  public final ListView navMenu;

  private NavigationMenuEventBinding(@NonNull ListView rootView, @NonNull ListView navMenu) {
    this.rootView = rootView;
    this.navMenu = navMenu;
  }

  @Override
  @NonNull
  public ListView getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationMenuEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationMenuEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.navigation_menu_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationMenuEventBinding bind(@NonNull View rootView) {
    // A null root fails here with a NullPointerException whose message is rootView, rather than
    // later at the cast.
    Objects.requireNonNull(rootView, "rootView");

    // There is no findViewById here because the root is the menu, so a root that is not a ListView
    // throws ClassCastException.
    ListView navMenu = (ListView) rootView;

    return new NavigationMenuEventBinding((ListView) rootView, navMenu);
  }
}
