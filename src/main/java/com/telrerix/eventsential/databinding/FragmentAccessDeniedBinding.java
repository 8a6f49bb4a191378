/*
 * Binds the fragment_access_denied layout, a LinearLayout root with two texts, a lock image and a
 * scroll view, to typed fields. Inflate passes the root to bind, which requires all four children
 * and otherwise throws a NullPointerException naming the first missing id.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class FragmentAccessDeniedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView largeText;

  @NonNull
  public final ImageView lock;

  @NonNull
  public final TextView smallText;

  @NonNull
  public final ScrollView smallTextScrollView;

  private FragmentAccessDeniedBinding(@NonNull LinearLayout rootView, @NonNull TextView largeText,
      @NonNull ImageView lock, @NonNull TextView smallText,
      @NonNull ScrollView smallTextScrollView) {
    this.rootView = rootView;
    this.largeText = largeText;
    this.lock = lock;
    this.smallText = smallText;
    this.smallTextScrollView = smallTextScrollView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAccessDeniedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Set attachToParent only with a non-null parent, because addView is called on it. The parent is
   * given to the inflater with attachment off, so it supplies layout params while the layout root
   * is what gets bound.
   */
  @NonNull
  public static FragmentAccessDeniedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_access_denied, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAccessDeniedBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Because the block ends in a return, falling past it only happens through a break, so id
    // names the lookup that failed. Checks run in the order largeText, lock, smallText,
    // smallTextScrollView.
    missingId: {
      id = R.id.largeText;
      TextView largeText = rootView.findViewById(id);
      if (largeText == null) {
        break missingId;
      }

      id = R.id.lock;
      ImageView lock = rootView.findViewById(id);
      if (lock == null) {
        break missingId;
      }

      id = R.id.smallText;
      TextView smallText = rootView.findViewById(id);
      if (smallText == null) {
        break missingId;
      }

      id = R.id.smallTextScrollView;
      ScrollView smallTextScrollView = rootView.findViewById(id);
      if (smallTextScrollView == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; the lookups above do not check the root's type.
      return new FragmentAccessDeniedBinding((LinearLayout) rootView, largeText, lock, smallText,
          smallTextScrollView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
