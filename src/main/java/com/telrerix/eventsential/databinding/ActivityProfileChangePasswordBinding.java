/*
 * Gives typed access to the change-password layout's children: three EditText inputs, three
 * Material TextInputLayouts, five TextViews, two AppCompatButtons, a ScrollView and an included
 * toolbar. inflate produces the tree and bind resolves each child by id in alphabetical order,
 * building the holder or throwing for the first id not found.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputLayout;
import com.telrerix.eventsential.R;

public final class ActivityProfileChangePasswordBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView changePassNote;

  @NonNull
  public final AppCompatButton changePasswordButton;

  @NonNull
  public final TextView forgotPassNote;

  @NonNull
  public final EditText newPassConfirmInput;

  /**
   * Typed as the Material TextInputLayout, so the view under this id must be that class or a
   * subclass.
   */
  @NonNull
  public final TextInputLayout newPassConfirmLayout;

  @NonNull
  public final TextView newPassConfirmNote;

  @NonNull
  public final EditText newPassInput;

  @NonNull
  public final TextInputLayout newPassLayout;

  @NonNull
  public final TextView newPassNote;

  @NonNull
  public final EditText oldPassInput;

  @NonNull
  public final TextInputLayout oldPassLayout;

  @NonNull
  public final TextView oldPassNote;

  @NonNull
  public final AppCompatButton resetPasswordButton;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Parameters are in the same alphabetical order as bind's lookups. Three EditText and three
   * TextInputLayout parameters sit among them, so exchanging, say, oldPassInput and newPassInput
   * would compile and bind the wrong fields.
   */
  private ActivityProfileChangePasswordBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView changePassNote, @NonNull AppCompatButton changePasswordButton,
      @NonNull TextView forgotPassNote, @NonNull EditText newPassConfirmInput,
      @NonNull TextInputLayout newPassConfirmLayout, @NonNull TextView newPassConfirmNote,
      @NonNull EditText newPassInput, @NonNull TextInputLayout newPassLayout,
      @NonNull TextView newPassNote, @NonNull EditText oldPassInput,
      @NonNull TextInputLayout oldPassLayout, @NonNull TextView oldPassNote,
      @NonNull AppCompatButton resetPasswordButton, @NonNull ScrollView scrollView,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.changePassNote = changePassNote;
    this.changePasswordButton = changePasswordButton;
    this.forgotPassNote = forgotPassNote;
    this.newPassConfirmInput = newPassConfirmInput;
    this.newPassConfirmLayout = newPassConfirmLayout;
    this.newPassConfirmNote = newPassConfirmNote;
    this.newPassInput = newPassInput;
    this.newPassLayout = newPassLayout;
    this.newPassNote = newPassNote;
    this.oldPassInput = oldPassInput;
    this.oldPassLayout = oldPassLayout;
    this.oldPassNote = oldPassNote;
    this.resetPasswordButton = resetPasswordButton;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
  }

  /**
   * Covariant override: ViewBinding declares a View return, and bind's cast guarantees this root
   * is a RelativeLayout.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attach: the root gets no container layout params, and the addView branch
    // is skipped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lets the inflater pick fitting layout params without attaching; addView below
    // does the attaching and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_profile_change_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileChangePasswordBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Alphabetical lookup order means the confirmation fields are checked before the new and old
    // ones, so the reported id is the first missing in that order, not necessarily in layout
    // order.
    missingId: {
      id = R.id.changePassNote;
      TextView changePassNote = rootView.findViewById(id);
      if (changePassNote == null) {
        break missingId;
      }

      id = R.id.changePasswordButton;
      AppCompatButton changePasswordButton = rootView.findViewById(id);
      if (changePasswordButton == null) {
        break missingId;
      }

      id = R.id.forgotPassNote;
      TextView forgotPassNote = rootView.findViewById(id);
      if (forgotPassNote == null) {
        break missingId;
      }

      id = R.id.newPassConfirmInput;
      // findViewById is generic; the cast to EditText happens on this assignment, so a view of
      // another class under this id throws ClassCastException rather than reaching the break.
      EditText newPassConfirmInput = rootView.findViewById(id);
      if (newPassConfirmInput == null) {
        break missingId;
      }

      id = R.id.newPassConfirmLayout;
      TextInputLayout newPassConfirmLayout = rootView.findViewById(id);
      if (newPassConfirmLayout == null) {
        break missingId;
      }

      id = R.id.newPassConfirmNote;
      TextView newPassConfirmNote = rootView.findViewById(id);
      if (newPassConfirmNote == null) {
        break missingId;
      }

      id = R.id.newPassInput;
      EditText newPassInput = rootView.findViewById(id);
      if (newPassInput == null) {
        break missingId;
      }

      id = R.id.newPassLayout;
      TextInputLayout newPassLayout = rootView.findViewById(id);
      if (newPassLayout == null) {
        break missingId;
      }

      id = R.id.newPassNote;
      TextView newPassNote = rootView.findViewById(id);
      if (newPassNote == null) {
        break missingId;
      }

      id = R.id.oldPassInput;
      EditText oldPassInput = rootView.findViewById(id);
      if (oldPassInput == null) {
        break missingId;
      }

      id = R.id.oldPassLayout;
      TextInputLayout oldPassLayout = rootView.findViewById(id);
      if (oldPassLayout == null) {
        break missingId;
      }

      id = R.id.oldPassNote;
      TextView oldPassNote = rootView.findViewById(id);
      if (oldPassNote == null) {
        break missingId;
      }

      id = R.id.resetPasswordButton;
      AppCompatButton resetPasswordButton = rootView.findViewById(id);
      if (resetPasswordButton == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      // The toolbar is resolved last and wrapped by ToolbarBinding.bind only after all fourteen
      // other views were found.
      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // Casting the root to RelativeLayout fails for any other root class even when every child
      // was found.
      return new ActivityProfileChangePasswordBinding((RelativeLayout) rootView, changePassNote,
          changePasswordButton, forgotPassNote, newPassConfirmInput, newPassConfirmLayout,
          newPassConfirmNote, newPassInput, newPassLayout, newPassNote, oldPassInput,
          oldPassLayout, oldPassNote, resetPasswordButton, scrollView, binding_toolbar);
    }
    // Reached only by a break; if everything through newPassNote resolves but oldPassInput is
    // missing, id is R.id.oldPassInput and the exception names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
