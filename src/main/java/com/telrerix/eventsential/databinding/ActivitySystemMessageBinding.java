/*
 * Wraps the system message layout, whose only required child is an included modal, and exposes
 * that include as a nested binding under a FrameLayout root.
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

public final class ActivitySystemMessageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SystemMessageModalBinding modal;

  private ActivitySystemMessageBinding(@NonNull FrameLayout rootView,
      @NonNull SystemMessageModalBinding modal) {
    this.rootView = rootView;
    this.modal = modal;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySystemMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySystemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; when attachToParent is true, the root is added afterwards, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_system_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySystemMessageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With a single lookup, the break path can only report R.id.modal.
    missingId: {
      id = R.id.modal;
      View modal = rootView.findViewById(id);
      if (modal == null) {
        break missingId;
      }
      // The modal's own children are resolved by SystemMessageModalBinding.bind; this class does
      // not check them itself.
      SystemMessageModalBinding binding_modal = SystemMessageModalBinding.bind(modal);

      // Throws ClassCastException if the root is not a FrameLayout, after the modal has already
      // been bound.
      return new ActivitySystemMessageBinding((FrameLayout) rootView, binding_modal);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
