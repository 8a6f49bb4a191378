/*
 * Binds the tablet split view layout: two FrameLayout containers, a divider view, an image view
 * named adbanner and an included toolbar with spinner, all under a RelativeLayout root. inflate
 * loads the layout and delegates to bind. bind finds each child by ID in a fixed order, wraps the
 * toolbar in its own binding and constructs the instance only if every view is present. A missing
 * view ends in a NullPointerException naming the first ID not found.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityTabletSplitviewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView adbanner;

  @NonNull
  public final FrameLayout detailFragmentStub;

  @NonNull
  public final FrameLayout mainFragmentStub;

  @NonNull
  public final View tabletDivider;

  /**
   * A nested binding over the included toolbar; the toolbar's views are reached through it rather
   * than through fields of this class.
   */
  @NonNull
  public final ToolbarWithSpinnerBinding toolbar;

  private ActivityTabletSplitviewBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView adbanner, @NonNull FrameLayout detailFragmentStub,
      @NonNull FrameLayout mainFragmentStub, @NonNull View tabletDivider,
      @NonNull ToolbarWithSpinnerBinding toolbar) {
    this.rootView = rootView;
    this.adbanner = adbanner;
    this.detailFragmentStub = detailFragmentStub;
    this.mainFragmentStub = mainFragmentStub;
    this.tabletDivider = tabletDivider;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTabletSplitviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so XML layout parameters on the root have no container to resolve
    // against, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTabletSplitviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_tablet_splitview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTabletSplitviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Order matters only for reporting: if both stubs are absent, detailFragmentStub is looked up
    // first and is the ID named.
    missingId: {
      id = R.id.adbanner;
      ImageView adbanner = rootView.findViewById(id);
      if (adbanner == null) {
        break missingId;
      }

      id = R.id.detailFragmentStub;
      FrameLayout detailFragmentStub = rootView.findViewById(id);
      if (detailFragmentStub == null) {
        break missingId;
      }

      id = R.id.mainFragmentStub;
      FrameLayout mainFragmentStub = rootView.findViewById(id);
      if (mainFragmentStub == null) {
        break missingId;
      }

      id = R.id.tabletDivider;
      View tabletDivider = rootView.findViewById(id);
      if (tabletDivider == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      // Runs after the divider check, so a missing tabletDivider is reported before anything
      // inside the toolbar is examined.
      ToolbarWithSpinnerBinding binding_toolbar = ToolbarWithSpinnerBinding.bind(toolbar);

      // The RelativeLayout cast comes last, so a root of another type gives a ClassCastException
      // instead of the missing-view message.
      return new ActivityTabletSplitviewBinding((RelativeLayout) rootView, adbanner,
          detailFragmentStub, mainFragmentStub, tabletDivider, binding_toolbar);
    }
    // Converts the failing id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
