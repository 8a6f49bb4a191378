/*
 * Wraps the activity_eventauth_addemail layout so callers reach its children through fourteen
 * typed final fields instead of repeated id lookups. Both inflate overloads build the view tree
 * and hand its root to bind. bind finds each child by id in a fixed order and throws a
 * NullPointerException naming the first one that is absent. Only when every lookup succeeds does
 * it call the private constructor. The toolbar child is wrapped in its own ToolbarBinding, so its
 * inner views are reached through that object rather than directly. Instances only hold view
 * references and keep no other state.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class ActivityEventauthAddemailBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton addEmailButton;

  @NonNull
  public final ProgressBar addEmailSpinner;

  @NonNull
  public final EditText emailInput;

  @NonNull
  public final LinearLayout inputForm;

  @NonNull
  public final TextView inputHeader;

  @NonNull
  public final TextView instructionsHeader;

  @NonNull
  public final TextView instructionsText;

  @NonNull
  public final AppCompatButton resendButton;

  @NonNull
  public final ProgressBar resendSpinner;

  /**
   * Holds a nested binding rather than a View, so code reaches the toolbar's children through this
   * object's own fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final AppCompatButton verifyButton;

  @NonNull
  public final RelativeLayout verifyForm;

  @NonNull
  public final TextView verifyHeader;

  @NonNull
  public final ProgressBar verifySpinner;

  /**
   * Private, so instances come only from bind after every required child has been found non-null.
   * That is what lets each field honour its NonNull annotation.
   */
  private ActivityEventauthAddemailBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton addEmailButton, @NonNull ProgressBar addEmailSpinner,
      @NonNull EditText emailInput, @NonNull LinearLayout inputForm,
      @NonNull TextView inputHeader, @NonNull TextView instructionsHeader,
      @NonNull TextView instructionsText, @NonNull AppCompatButton resendButton,
      @NonNull ProgressBar resendSpinner, @NonNull ToolbarBinding toolbar,
      @NonNull AppCompatButton verifyButton, @NonNull RelativeLayout verifyForm,
      @NonNull TextView verifyHeader, @NonNull ProgressBar verifySpinner) {
    this.rootView = rootView;
    this.addEmailButton = addEmailButton;
    this.addEmailSpinner = addEmailSpinner;
    this.emailInput = emailInput;
    this.inputForm = inputForm;
    this.inputHeader = inputHeader;
    this.instructionsHeader = instructionsHeader;
    this.instructionsText = instructionsText;
    this.resendButton = resendButton;
    this.resendSpinner = resendSpinner;
    this.toolbar = toolbar;
    this.verifyButton = verifyButton;
    this.verifyForm = verifyForm;
    this.verifyHeader = verifyHeader;
    this.verifySpinner = verifySpinner;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEventauthAddemailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEventauthAddemailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false even when a parent is given. The parent then only supplies
    // layout params. Attaching is done separately below, so bind always receives the layout's own
    // root rather than the parent that inflate would return when attaching.
    View root = inflater.inflate(R.layout.activity_eventauth_addemail, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEventauthAddemailBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    // Every failed check breaks out of this block to the throw below, which skips the constructor
    // call. Because the lookups run in a fixed order, only the first missing id is reported even
    // if several are absent.
    missingId: {
      id = R.id.addEmailButton;
      AppCompatButton addEmailButton = rootView.findViewById(id);
      if (addEmailButton == null) {
        break missingId;
      }

      id = R.id.addEmailSpinner;
      ProgressBar addEmailSpinner = rootView.findViewById(id);
      if (addEmailSpinner == null) {
        break missingId;
      }

      id = R.id.emailInput;
      EditText emailInput = rootView.findViewById(id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.inputForm;
      LinearLayout inputForm = rootView.findViewById(id);
      if (inputForm == null) {
        break missingId;
      }

      id = R.id.inputHeader;
      TextView inputHeader = rootView.findViewById(id);
      if (inputHeader == null) {
        break missingId;
      }

      id = R.id.instructionsHeader;
      TextView instructionsHeader = rootView.findViewById(id);
      if (instructionsHeader == null) {
        break missingId;
      }

      id = R.id.instructionsText;
      TextView instructionsText = rootView.findViewById(id);
      if (instructionsText == null) {
        break missingId;
      }

      id = R.id.resendButton;
      AppCompatButton resendButton = rootView.findViewById(id);
      if (resendButton == null) {
        break missingId;
      }

      id = R.id.resendSpinner;
      ProgressBar resendSpinner = rootView.findViewById(id);
      if (resendSpinner == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Only the presence of the toolbar is checked here. It is looked up as a plain View and
      // reaches ToolbarBinding.bind only after the null check, so that call never receives null.
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.verifyButton;
      AppCompatButton verifyButton = rootView.findViewById(id);
      if (verifyButton == null) {
        break missingId;
      }

      id = R.id.verifyForm;
      RelativeLayout verifyForm = rootView.findViewById(id);
      if (verifyForm == null) {
        break missingId;
      }

      id = R.id.verifyHeader;
      TextView verifyHeader = rootView.findViewById(id);
      if (verifyHeader == null) {
        break missingId;
      }

      id = R.id.verifySpinner;
      ProgressBar verifySpinner = rootView.findViewById(id);
      if (verifySpinner == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. The root is cast last, so a missing child is
      // reported before a root that is not a RelativeLayout fails with ClassCastException.
      return new ActivityEventauthAddemailBinding((RelativeLayout) rootView, addEmailButton,
          addEmailSpinner, emailInput, inputForm, inputHeader, instructionsHeader, instructionsText,
          resendButton, resendSpinner, binding_toolbar, verifyButton, verifyForm, verifyHeader,
          verifySpinner);
    }
    // getResourceName turns the int id into its full resource name. For example, a missing
    // verifySpinner yields a message ending in a name of the form package:id/verifySpinner.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
