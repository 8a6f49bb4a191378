/*
 * Wraps the activity_eventloader layout, exposing an optional backdrop image and an included modal
 * as an EventLoaderModalBinding. inflate produces the tree and bind resolves the two children.
 * Only a missing modal aborts binding, with a NullPointerException naming it; the root must be a
 * FrameLayout.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityEventloaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Null whenever the inflated tree has no view with this id, because bind stores this lookup
   * without checking it. Callers must test it before use.
   */
  @Nullable
  public final ImageView backdrop;

  @NonNull
  public final EventLoaderModalBinding modal;

  private ActivityEventloaderBinding(@NonNull FrameLayout rootView, @Nullable ImageView backdrop,
      @NonNull EventLoaderModalBinding modal) {
    this.rootView = rootView;
    this.backdrop = backdrop;
    this.modal = modal;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEventloaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEventloaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. Attaching is done separately, and needs a non-null
    // parent when requested.
    View root = inflater.inflate(R.layout.activity_eventloader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEventloaderBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    // The backdrop is optional and may be null.
    int id;
    missingId: {
      id = R.id.backdrop;
      ImageView backdrop = rootView.findViewById(id);

      // Reassigning id here means the throw below can only ever name modal, since the backdrop
      // lookup has no failure path.
      id = R.id.modal;
      View modal = rootView.findViewById(id);
      if (modal == null) {
        break missingId;
      }
      EventLoaderModalBinding binding_modal = EventLoaderModalBinding.bind(modal);

      // Reached once modal is found. The cast throws ClassCastException if the root is not a
      // FrameLayout.
      return new ActivityEventloaderBinding((FrameLayout) rootView, backdrop, binding_modal);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
