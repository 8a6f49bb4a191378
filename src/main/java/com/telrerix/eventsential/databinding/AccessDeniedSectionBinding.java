/*
 * Binds the access-denied section layout to typed fields for its two text views and lock image.
 * The inflate overloads build the view tree and pass its root to bind. bind looks up each child by
 * id and stops with an exception at the first one it cannot find.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class AccessDeniedSectionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView largeText;

  @NonNull
  public final ImageView lock;

  @NonNull
  public final TextView smallText;

  private AccessDeniedSectionBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView largeText, @NonNull ImageView lock, @NonNull TextView smallText) {
    this.rootView = rootView;
    this.largeText = largeText;
    this.lock = lock;
    this.smallText = smallText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccessDeniedSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AccessDeniedSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater take layout params from it
    // while still returning the inflated root rather than the parent; attaching is then done by
    // hand below.
    View root = inflater.inflate(R.layout.access_denied_section, parent, false);
    if (attachToParent) {
      // With attachToParent true and a null parent, this call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AccessDeniedSectionBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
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

      return new AccessDeniedSectionBinding((RelativeLayout) rootView, largeText, lock,
          smallText);
    }
    // Lookups run in a fixed order and id holds the one that failed, so if both lock and smallText
    // are absent, the message names lock and smallText is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
