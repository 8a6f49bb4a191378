/*
 * Wraps the activity_exhibitor_contact layout: two buttons, an instruction text, a Material text
 * input with its surrounding layout, and an included toolbar exposed as a ToolbarBinding. inflate
 * builds the tree and passes its root to bind. bind checks the six ids in order and throws a
 * NullPointerException naming the first missing one; otherwise it builds the binding around a
 * LinearLayout root.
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

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telrerix.eventsential.R;

public final class ActivityExhibitorContactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton cancel;

  @NonNull
  public final TextView instructions;

  /**
   * The editable text field, found by its own id independently of messageLayout. bind does not
   * check that one sits inside the other.
   */
  @NonNull
  public final TextInputEditText message;

  /**
   * The TextInputLayout looked up under messageLayout. Any hint or error display it offers is
   * reached through this reference, separately from the edit text.
   */
  @NonNull
  public final TextInputLayout messageLayout;

  @NonNull
  public final AppCompatButton send;

  /**
   * Nested binding for the included toolbar; its child views are reached through this object's
   * fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Private, so only bind creates instances, and only after all six lookups succeed.
   */
  private ActivityExhibitorContactBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton cancel, @NonNull TextView instructions,
      @NonNull TextInputEditText message, @NonNull TextInputLayout messageLayout,
      @NonNull AppCompatButton send, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.instructions = instructions;
    this.message = message;
    this.messageLayout = messageLayout;
    this.send = send;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExhibitorContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExhibitorContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that bind receives the layout root. A given parent only
    // supplies layout params.
    View root = inflater.inflate(R.layout.activity_exhibitor_contact, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; otherwise this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExhibitorContactBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    // A break skips the constructor and leaves id at the failing lookup. Because the checks run
    // from cancel to toolbar, an absent cancel is reported even if send is also absent.
    missingId: {
      id = R.id.cancel;
      AppCompatButton cancel = rootView.findViewById(id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.instructions;
      TextView instructions = rootView.findViewById(id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.message;
      TextInputEditText message = rootView.findViewById(id);
      if (message == null) {
        break missingId;
      }

      id = R.id.messageLayout;
      TextInputLayout messageLayout = rootView.findViewById(id);
      if (messageLayout == null) {
        break missingId;
      }

      id = R.id.send;
      AppCompatButton send = rootView.findViewById(id);
      if (send == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Only the presence of the toolbar is checked here. ToolbarBinding.bind is called after the
      // null check, so it never gets null.
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The root is cast last, so a missing child is reported before a non-LinearLayout root fails
      // with ClassCastException.
      return new ActivityExhibitorContactBinding((LinearLayout) rootView, cancel, instructions,
          message, messageLayout, send, binding_toolbar);
    }
    // The exception names the view by its resource name, for example one of the form
    // package:id/messageLayout, which is easier to trace than the int id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
