/*
 * Binds the activity_fragmentstub layout. inflate builds the tree and hands its root to bind,
 * which requires a FrameLayout with ID fragmentStub and a toolbar view, wrapping the toolbar in a
 * ToolbarBinding. If either view is missing, bind throws, so a returned binding always has both.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityFragmentstubBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout fragmentStub;

  @NonNull
  public final ToolbarBinding toolbar;

  private ActivityFragmentstubBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout fragmentStub, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.fragmentStub = fragmentStub;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFragmentstubBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFragmentstubBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets parent supply layout params, while
    // attachment happens once, below.
    View root = inflater.inflate(R.layout.activity_fragmentstub, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFragmentstubBinding bind(@NonNull View rootView) {
    // id keeps the last attempted ID, so the exception after the labeled block names the view that
    // was not found, checking fragmentStub before toolbar.
    int id;
    missingId: {
      id = R.id.fragmentStub;
      FrameLayout fragmentStub = rootView.findViewById(id);
      if (fragmentStub == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The root must be a RelativeLayout; any other root type fails this cast with
      // ClassCastException.
      return new ActivityFragmentstubBinding((RelativeLayout) rootView, fragmentStub,
          binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
