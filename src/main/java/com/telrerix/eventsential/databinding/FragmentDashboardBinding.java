/*
 * Binds the fragment_dashboard layout to typed references, including a nested binding for an
 * included promoted-post card. inflate creates the tree and passes its root to bind. bind looks up
 * each required id in turn and builds the nested binding as soon as its container is found. It
 * throws with the resource name of the first id it cannot resolve.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.rd.PageIndicatorView;
import com.telrerix.eventsential.R;
import com.yuyakaido.android.cardstackview.CardStackView;

/**
 * Dashboard page view binder
 */
public final class FragmentDashboardBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout dashboardContainer;

  /**
   * Holds a binding object, not a view. bind finds the view with the promotedPost id and wraps it
   * with DashboardCardPromotedBinding.bind, so that card's inner views are reached through this
   * field.
   */
  @NonNull
  public final DashboardCardPromotedBinding promotedPost;

  /**
   * Found by id beneath the root, so it is a different object from the RelativeLayout returned by
   * getRoot.
   */
  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final CardStackView stack2;

  @NonNull
  public final PageIndicatorView stack2Indicator;

  @NonNull
  public final CardStackView stack3;

  @NonNull
  public final PageIndicatorView stack3Indicator;

  private FragmentDashboardBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout dashboardContainer, @NonNull DashboardCardPromotedBinding promotedPost,
      @NonNull NestedScrollView scrollView, @NonNull CardStackView stack2,
      @NonNull PageIndicatorView stack2Indicator, @NonNull CardStackView stack3,
      @NonNull PageIndicatorView stack3Indicator) {
    this.rootView = rootView;
    this.dashboardContainer = dashboardContainer;
    this.promotedPost = promotedPost;
    this.scrollView = scrollView;
    this.stack2 = stack2;
    this.stack2Indicator = stack2Indicator;
    this.stack3 = stack3;
    this.stack3Indicator = stack3Indicator;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that the returned view is the layout's own RelativeLayout.
    // Attachment is done below with addView, which needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.dashboardContainer;
      LinearLayout dashboardContainer = rootView.findViewById(id);
      if (dashboardContainer == null) {
        break missingId;
      }

      id = R.id.promotedPost;
      // Kept as a plain View because the nested bind call that follows receives it as its own
      // root.
      View promotedPost = rootView.findViewById(id);
      if (promotedPost == null) {
        break missingId;
      }
      // Runs before scrollView and the two stacks are checked, so whatever the nested bind does
      // with the card happens even if a later lookup here then fails.
      DashboardCardPromotedBinding binding_promotedPost = DashboardCardPromotedBinding.bind(promotedPost);

      id = R.id.scrollView;
      NestedScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.stack2;
      CardStackView stack2 = rootView.findViewById(id);
      if (stack2 == null) {
        break missingId;
      }

      id = R.id.stack2Indicator;
      PageIndicatorView stack2Indicator = rootView.findViewById(id);
      if (stack2Indicator == null) {
        break missingId;
      }

      id = R.id.stack3;
      CardStackView stack3 = rootView.findViewById(id);
      if (stack3 == null) {
        break missingId;
      }

      id = R.id.stack3Indicator;
      PageIndicatorView stack3Indicator = rootView.findViewById(id);
      if (stack3Indicator == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only here, so a root of another type fails with
      // ClassCastException after all lookups have passed.
      return new FragmentDashboardBinding((RelativeLayout) rootView, dashboardContainer,
          binding_promotedPost, scrollView, stack2, stack2Indicator, stack3, stack3Indicator);
    }
    // id still holds the lookup that returned null, and getResourceName turns it into its
    // package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
