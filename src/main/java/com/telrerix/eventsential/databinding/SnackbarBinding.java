/*
 * Wraps the snackbar layout's root LinearLayout and its button and label so callers get typed
 * views without repeated lookups. Either inflate overload inflates the layout and passes the new
 * root to bind, which finds each required child by id, fails on the first one absent, and stores
 * the results in final fields.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class SnackbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton button;

  @NonNull
  public final TextView label;

  /**
   * This is the same object as the root view: bind casts the root instead of searching for a child
   * with this id.
   */
  @NonNull
  public final LinearLayout snackbar;

  private SnackbarBinding(@NonNull LinearLayout rootView, @NonNull AppCompatButton button,
      @NonNull TextView label, @NonNull LinearLayout snackbar) {
    this.rootView = rootView;
    this.button = button;
    this.label = label;
    this.snackbar = snackbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SnackbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SnackbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets the parent supply layout parameters without adding
    // the view. Attaching, when asked for, happens explicitly below, so a true flag with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.snackbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SnackbarBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so breaking out of this block leaves it holding the first
    // missing view's id. For example, a layout without R.id.label exits here with id equal to
    // R.id.label, and the exception names that resource.
    missingId: {
      id = R.id.button;
      AppCompatButton button = rootView.findViewById(id);
      if (button == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = rootView.findViewById(id);
      if (label == null) {
        break missingId;
      }

      LinearLayout snackbar = (LinearLayout) rootView;

      return new SnackbarBinding((LinearLayout) rootView, button, label, snackbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
