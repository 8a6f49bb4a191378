/*
 * Binds the three AppCompatButton children of the dialog_logout_with_notes layout, with IDs
 * cancel, export and logOutAndDelete, to final fields. inflate creates the tree and bind resolves
 * each button by ID in that order. The holder is only built once all three are found; otherwise a
 * NullPointerException names the first missing ID.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class DialogLogoutWithNotesBinding implements ViewBinding {
  private final FrameLayout rootView;

  /**
   * R.id.cancel and R.id.logOutAndDelete are the same resource IDs that
   * DialogLogoutWithNotesConfirmBinding looks up, since R.id values are shared across the app's
   * layouts.
   */
  public final AppCompatButton cancel;

  public final AppCompatButton export;

  public final AppCompatButton logOutAndDelete;

  private DialogLogoutWithNotesBinding(FrameLayout rootView, AppCompatButton cancel,
      AppCompatButton export, AppCompatButton logOutAndDelete) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.export = export;
    this.logOutAndDelete = logOutAndDelete;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLogoutWithNotesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLogoutWithNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, then added to parent only on request; with a null parent the root keeps
    // no layout params from a container.
    View root = inflater.inflate(R.layout.dialog_logout_with_notes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLogoutWithNotesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.cancel;
      AppCompatButton cancel = rootView.findViewById(id);
      if (cancel == null) {
        break missingId;
      }

      // export is checked second, so when both export and logOutAndDelete are absent the exception
      // names export.
      id = R.id.export;
      AppCompatButton export = rootView.findViewById(id);
      if (export == null) {
        break missingId;
      }

      id = R.id.logOutAndDelete;
      AppCompatButton logOutAndDelete = rootView.findViewById(id);
      if (logOutAndDelete == null) {
        break missingId;
      }

      return new DialogLogoutWithNotesBinding((FrameLayout) rootView, cancel, export,
          logOutAndDelete);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
