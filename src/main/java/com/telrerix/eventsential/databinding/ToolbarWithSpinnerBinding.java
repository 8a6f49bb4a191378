/*
 * Binds the toolbar-with-spinner layout, whose root is a Toolbar containing a ProgressBar. inflate
 * delegates to bind. bind requires only the progress spinner child and exposes the root twice,
 * once as the private root and once as the public toolbar field, both pointing at the same object.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ToolbarWithSpinnerBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  /**
   * Found anywhere under the toolbar by R.id.progress_spinner; findViewById searches the root and
   * all its descendants.
   */
  @NonNull
  public final ProgressBar progressSpinner;

  @NonNull
  public final Toolbar toolbar;

  private ToolbarWithSpinnerBinding(@NonNull Toolbar rootView, @NonNull ProgressBar progressSpinner,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.progressSpinner = progressSpinner;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarWithSpinnerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarWithSpinnerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.toolbar_with_spinner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarWithSpinnerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This is the only required child. If it is absent, id still holds R.id.progress_spinner
      // when the block is left, and the thrown message names that resource.
      id = R.id.progress_spinner;
      ProgressBar progressSpinner = rootView.findViewById(id);
      if (progressSpinner == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root of the wrong type throws
      // ClassCastException here instead of the missing-id exception.
      Toolbar toolbar = (Toolbar) rootView;

      return new ToolbarWithSpinnerBinding((Toolbar) rootView, progressSpinner, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
