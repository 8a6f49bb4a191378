/*
 * Binds the navigation_menu_org layout: a RelativeLayout root that also serves as the drawer
 * container, holding a banner image and a ListView for the menu. inflate passes the inflated tree
 * to bind, which checks the two child ids in order and throws with the name of the first missing
 * one.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class NavigationMenuOrgBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView adbanner;

  /**
   * The same object as rootView, taken from the root cast and not looked up.
   */
  @NonNull
  public final RelativeLayout drawerContainer;

  @NonNull
  public final ListView navMenu;

  private NavigationMenuOrgBinding(@NonNull RelativeLayout rootView, @NonNull ImageView adbanner,
      @NonNull RelativeLayout drawerContainer, @NonNull ListView navMenu) {
    this.rootView = rootView;
    this.adbanner = adbanner;
    this.drawerContainer = drawerContainer;
    this.navMenu = navMenu;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationMenuOrgBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationMenuOrgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; adding the view is left to the branch below,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.navigation_menu_org, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationMenuOrgBinding bind(@NonNull View rootView) {
    int id;
    // The adbanner lookup runs first, so if it and nav_menu are both absent the message names
    // adbanner.
    missingId: {
      id = R.id.adbanner;
      ImageView adbanner = (ImageView) rootView.findViewById(id);
      if (adbanner == null) {
        break missingId;
      }

      // No check needed, as the root is the drawer container; a root of another type throws
      // ClassCastException.
      RelativeLayout drawerContainer = (RelativeLayout) rootView;

      // The lookup uses the nav_menu id, and the result is stored in the navMenu field.
      id = R.id.nav_menu;
      ListView navMenu = (ListView) rootView.findViewById(id);
      if (navMenu == null) {
        break missingId;
      }

      return new NavigationMenuOrgBinding((RelativeLayout) rootView, adbanner, drawerContainer,
          navMenu);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
