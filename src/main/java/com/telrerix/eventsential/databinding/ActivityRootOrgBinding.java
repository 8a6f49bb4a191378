/*
 * Binds the root org layout: a DrawerLayout root holding an optional fragment container and an
 * optional included toolbar. bind casts the root and looks up both children without requiring
 * them. It wraps the toolbar in a ToolbarBinding only when the toolbar exists, so a missing child
 * becomes a null field.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityRootOrgBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  /**
   * The root cast to DrawerLayout, so it is never null and is the same object getRoot returns.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @Nullable
  public final FrameLayout mainFragmentStub;

  /**
   * Unlike the Toolbar field in ActivityRootEventBinding, this one is a nested binding over an
   * included layout, and it is null when that include is absent.
   */
  @Nullable
  public final ToolbarBinding toolbar;

  private ActivityRootOrgBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawerLayout,
      @Nullable FrameLayout mainFragmentStub, @Nullable ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.mainFragmentStub = mainFragmentStub;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRootOrgBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRootOrgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_root_org, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRootOrgBinding bind(@NonNull View rootView) {
    // Child views are optional here, so missing views are passed on as null.
    DrawerLayout drawerLayout = (DrawerLayout) rootView;

    FrameLayout mainFragmentStub = rootView.findViewById(R.id.mainFragmentStub);

    View toolbar = rootView.findViewById(R.id.toolbar);
    ToolbarBinding binding_toolbar;
    // Only a found view is handed to ToolbarBinding.bind; when the toolbar is absent, the field is
    // set to null instead.
    if (toolbar != null) {
      binding_toolbar = ToolbarBinding.bind(toolbar);
    } else {
      binding_toolbar = null;
    }

    // The cast fails with ClassCastException if the root is not a DrawerLayout; both missing
    // children are simply passed on as null.
    return new ActivityRootOrgBinding((DrawerLayout) rootView, drawerLayout, mainFragmentStub,
        binding_toolbar);
  }
}
