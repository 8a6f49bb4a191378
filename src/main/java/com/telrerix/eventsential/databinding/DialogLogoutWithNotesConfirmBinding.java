/*
 * Binds the two buttons of dialog_logout_with_notes_confirm, cancel and logOutAndDelete, to fields
 * of an immutable holder rooted at a FrameLayout. It follows the same inflate-then-bind path as
 * DialogLogoutWithNotesBinding but has no export button. bind throws a NullPointerException naming
 * the first of the two IDs not found.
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

public final class DialogLogoutWithNotesConfirmBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final AppCompatButton cancel;

  public final AppCompatButton logOutAndDelete;

  private DialogLogoutWithNotesConfirmBinding(FrameLayout rootView, AppCompatButton cancel,
      AppCompatButton logOutAndDelete) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.logOutAndDelete = logOutAndDelete;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLogoutWithNotesConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLogoutWithNotesConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied after inflation through addView, never by the inflater, so the
    // returned binding's root is the layout root in both cases.
    View root = inflater.inflate(R.layout.dialog_logout_with_notes_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLogoutWithNotesConfirmBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labeled block lets each failed lookup jump straight to the error path with id still
    // holding the ID that was not found.
    missingId: {
      id = R.id.cancel;
      AppCompatButton cancel = rootView.findViewById(id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.logOutAndDelete;
      AppCompatButton logOutAndDelete = rootView.findViewById(id);
      if (logOutAndDelete == null) {
        break missingId;
      }

      // Both buttons were found by this point; a root that is not a FrameLayout would fail this
      // cast with ClassCastException.
      return new DialogLogoutWithNotesConfirmBinding((FrameLayout) rootView, cancel,
          logOutAndDelete);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
