/*
 * Wraps the activity_eventselection layout, exposing an optional backdrop image and an included
 * modal as an EventSelectionModalBinding. inflate builds the tree and bind resolves both children.
 * A missing modal is the only case that stops binding, with a NullPointerException naming it; the
 * root must be a FrameLayout.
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

public final class ActivityEventselectionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Null whenever the tree has no view with this id, since bind keeps this lookup result
   * unchecked. Test it before use.
   */
  @Nullable
  public final ImageView backdrop;

  @NonNull
  public final EventSelectionModalBinding modal;

  private ActivityEventselectionBinding(@NonNull FrameLayout rootView,
      @Nullable ImageView backdrop, @NonNull EventSelectionModalBinding modal) {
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
  public static ActivityEventselectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEventselectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params. Attaching, when requested, is done below and requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_eventselection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEventselectionBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    // The backdrop is optional and may be null.
    int id;
    missingId: {
      id = R.id.backdrop;
      ImageView backdrop = rootView.findViewById(id);

      // Overwriting id here leaves modal as the only id the throw can report, because the backdrop
      // lookup never breaks.
      id = R.id.modal;
      View modal = rootView.findViewById(id);
      if (modal == null) {
        break missingId;
      }
      EventSelectionModalBinding binding_modal = EventSelectionModalBinding.bind(modal);

      // Reached once modal is found. The cast fails with ClassCastException if the root is not a
      // FrameLayout.
      return new ActivityEventselectionBinding((FrameLayout) rootView, backdrop, binding_modal);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
