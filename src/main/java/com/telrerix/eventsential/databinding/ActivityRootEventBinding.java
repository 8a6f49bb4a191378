/*
 * Binds the root event layout, whose root is a DrawerLayout and whose other views are all
 * optional. bind looks up each child with findViewById and keeps whatever it finds, passing null
 * for the rest. It never throws for a missing child, unlike the bindings above that require their
 * views. The included dynamic header is wrapped in a DynamicHeaderContentBinding only when
 * present. Callers must null-check every field except drawerLayout.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.telrerix.eventsential.R;

/**
 * Instances come only from bind, because the constructor is private.
 */
public final class ActivityRootEventBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @Nullable
  public final ImageView adbanner;

  @Nullable
  public final AppBarLayout appBarLayout;

  @Nullable
  public final CollapsingToolbarLayout collapsingToolbarLayout;

  @Nullable
  public final CoordinatorLayout coordinatorLayout;

  /**
   * The root itself after a cast, so it is never null and is the same object getRoot returns.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  /**
   * A nested binding over the included header, or null when that include is absent.
   */
  @Nullable
  public final DynamicHeaderContentBinding dynamicHeaderContainer;

  @Nullable
  public final FrameLayout mainFragmentStub;

  @Nullable
  public final FrameLayout scrollingContainer;

  /**
   * Typed as the AndroidX Toolbar view itself rather than a ToolbarBinding, so it is used directly
   * as a view.
   */
  @Nullable
  public final Toolbar toolbar;

  private ActivityRootEventBinding(@NonNull DrawerLayout rootView, @Nullable ImageView adbanner,
      @Nullable AppBarLayout appBarLayout,
      @Nullable CollapsingToolbarLayout collapsingToolbarLayout,
      @Nullable CoordinatorLayout coordinatorLayout, @NonNull DrawerLayout drawerLayout,
      @Nullable DynamicHeaderContentBinding dynamicHeaderContainer,
      @Nullable FrameLayout mainFragmentStub, @Nullable FrameLayout scrollingContainer,
      @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.adbanner = adbanner;
    this.appBarLayout = appBarLayout;
    this.collapsingToolbarLayout = collapsingToolbarLayout;
    this.coordinatorLayout = coordinatorLayout;
    this.drawerLayout = drawerLayout;
    this.dynamicHeaderContainer = dynamicHeaderContainer;
    this.mainFragmentStub = mainFragmentStub;
    this.scrollingContainer = scrollingContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRootEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it after
   * inflation.
   */
  @NonNull
  public static ActivityRootEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_root_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRootEventBinding bind(@NonNull View rootView) {
    // Every child view is optional here, so missing views are passed on as null.
    ImageView adbanner = rootView.findViewById(R.id.adbanner);

    AppBarLayout appBarLayout = rootView.findViewById(R.id.appBarLayout);

    CollapsingToolbarLayout collapsingToolbarLayout =
        rootView.findViewById(R.id.collapsingToolbarLayout);

    CoordinatorLayout coordinatorLayout = rootView.findViewById(R.id.coordinatorLayout);

    // The cast throws ClassCastException if the root is not a DrawerLayout; after it, drawerLayout
    // and rootView refer to one object.
    DrawerLayout drawerLayout = (DrawerLayout) rootView;

    // Fetched as a plain View because it is the root of an included layout that gets its own
    // binding.
    View dynamicHeaderContainer = rootView.findViewById(R.id.dynamicHeaderContainer);
    DynamicHeaderContentBinding binding_dynamicHeaderContainer;
    // Only a found view is passed to DynamicHeaderContentBinding.bind, so a missing header leaves
    // the field null instead of being bound.
    if (dynamicHeaderContainer != null) {
      binding_dynamicHeaderContainer = DynamicHeaderContentBinding.bind(dynamicHeaderContainer);
    } else {
      binding_dynamicHeaderContainer = null;
    }

    FrameLayout mainFragmentStub = rootView.findViewById(R.id.mainFragmentStub);

    FrameLayout scrollingContainer = rootView.findViewById(R.id.scrollingContainer);

    Toolbar toolbar = rootView.findViewById(R.id.toolbar);

    // No lookup here stops construction. For example, a layout holding only the drawer yields a
    // binding whose other fields are all null.
    return new ActivityRootEventBinding((DrawerLayout) rootView, adbanner, appBarLayout,
        collapsingToolbarLayout, coordinatorLayout, drawerLayout, binding_dynamicHeaderContainer,
        mainFragmentStub, scrollingContainer, toolbar);
  }
}
