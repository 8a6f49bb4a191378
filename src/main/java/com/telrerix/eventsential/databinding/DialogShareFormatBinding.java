/*
 * Binds the dialog_share_format layout's two choice buttons, two example TextViews, a message
 * TextView and a divider View to typed fields. Callers either inflate the layout or bind an
 * existing tree. bind resolves all six children by ID in field order and only then constructs the
 * holder, so no partially bound instance is created. A missing child produces a
 * NullPointerException whose message carries its resource name.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class DialogShareFormatBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final AppCompatButton buttonFormatted;

  public final AppCompatButton buttonPlaintext;

  /**
   * Typed only as View, so any widget under R.id.divider satisfies the lookup.
   */
  public final View divider;

  public final TextView exampleFormatted;

  public final TextView examplePlaintext;

  public final TextView message;

  private DialogShareFormatBinding(FrameLayout rootView, AppCompatButton buttonFormatted,
      AppCompatButton buttonPlaintext, View divider, TextView exampleFormatted,
      TextView examplePlaintext, TextView message) {
    this.rootView = rootView;
    this.buttonFormatted = buttonFormatted;
    this.buttonPlaintext = buttonPlaintext;
    this.divider = divider;
    this.exampleFormatted = exampleFormatted;
    this.examplePlaintext = examplePlaintext;
    this.message = message;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShareFormatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShareFormatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so that a requested attach happens through parent.addView, which requires
    // parent to be non-null in that case.
    View root = inflater.inflate(R.layout.dialog_share_format, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShareFormatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The order of checks decides which ID is reported: with exampleFormatted and message both
    // missing, the message names exampleFormatted.
    missingId: {
      id = R.id.buttonFormatted;
      AppCompatButton buttonFormatted = rootView.findViewById(id);
      if (buttonFormatted == null) {
        break missingId;
      }

      id = R.id.buttonPlaintext;
      AppCompatButton buttonPlaintext = rootView.findViewById(id);
      if (buttonPlaintext == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.exampleFormatted;
      TextView exampleFormatted = rootView.findViewById(id);
      if (exampleFormatted == null) {
        break missingId;
      }

      id = R.id.examplePlaintext;
      TextView examplePlaintext = rootView.findViewById(id);
      if (examplePlaintext == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = rootView.findViewById(id);
      if (message == null) {
        break missingId;
      }

      return new DialogShareFormatBinding((FrameLayout) rootView, buttonFormatted, buttonPlaintext,
          divider, exampleFormatted, examplePlaintext, message);
    }
    // Example: a missing buttonPlaintext yields the fixed prefix followed by its
    // package:id/buttonPlaintext resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
